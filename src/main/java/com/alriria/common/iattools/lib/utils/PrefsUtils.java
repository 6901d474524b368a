/*
 * Gives access to one private SharedPreferences file named by PREFS_NAME. The file can be read
 * directly, or changed through a callback that receives an editor.
 */
package com.alriria.common.iattools.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.arch.core.util.Function;

public class PrefsUtils {
    public static final String PREFS_NAME = "SBD_AUTOMOTIVE_FIRMWARE_PREFS";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void editPrefs(Context context, Function<SharedPreferences.Editor, Void> editConsumer) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            // The callback makes its changes on the editor, and apply then writes them as one
            // batch. A null context skips both, so the callback does not run.
            editConsumer.apply(editor);
            editor.apply();
        }
    }
}

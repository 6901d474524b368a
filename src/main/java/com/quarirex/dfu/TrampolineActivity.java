/*
 * Finishes itself in onCreate, so it closes as soon as it is launched.
 */
package com.quarirex.dfu;

import android.app.Activity;
import android.os.Bundle;

public class TrampolineActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTaskRoot();
        finish();
    }
}

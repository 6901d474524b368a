package com.alriria.facom.iattools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.stubs.device.StandInTool;
import com.alriria.stubs.server.FirmwareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the app under Robolectric the way Android does, from the
 * manifest's launcher activity, with the stand-in tool (stubs/device) advertising nearby and the
 * firmware replacement server (stubs/server) running on this machine, prints the texts on each screen it reaches and writes a PNG of its
 * window to target/start/. With -Dstart.accept=true it ticks the boxes and presses the enabled
 * button of the terms screen, as a person would, and follows the app to the next screen.
 * Run: mvn -B -q test -Dtest=AppStart [-Dstart.accept=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInTool.Gatt.class)
public class AppStart {
    private StandInTool tool;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FirmwareServer server = new FirmwareServer(0, new File(System.getProperty("basedir"), "stubs/server/firmware"))) {
            PrefsUtils.editPrefs(context, prefs -> {
                prefs.putString("firmware_list_url", server.url("firmwares.json"));
                return null;
            });
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = open(launch, 1);
            if (Boolean.getBoolean("start.accept")) {
                press(activity.getWindow().getDecorView());
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) open(next, 2);
            }
        }
    }

    private Activity open(Intent intent, int step) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        tool.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + step + ": " + type.getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("basedir"), "target/start/screen" + step + "-" + type.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to " + file.getAbsolutePath());
        return activity;
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[" : "  ") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    /** Ticks every unticked box, then clicks the first enabled button that is not a box. */
    private void press(View root) {
        tick(root);
        shadowOf(Looper.getMainLooper()).idle();
        Button button = findEnabledButton(root);
        if (button != null) button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tick(View view) {
        if (view instanceof CompoundButton && !((CompoundButton) view).isChecked()) view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tick(((ViewGroup) view).getChildAt(i));
        }
    }

    private Button findEnabledButton(View view) {
        if (view instanceof Button && !(view instanceof CompoundButton) && view.isEnabled() && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findEnabledButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

package com.alriria.common.iattools.lib.activities;

import static com.quarirex.toolbox.ToolboxFixture.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ble.DeviceRecord;
import app.resources2.ResourceIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.stubs.device.StandInTool;
import com.quarirex.toolbox.ToolboxFixture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app as a person has it after adding the stand-in tool: the tool is in the toolbox and
 * connected, the terms are accepted, and the app is started from its launcher.
 */
public class AppWithTool {
    public final StandInTool tool;
    public final DeviceRecord<ToolSettings> record;
    public final BaseMainActivity main;
    public final ActivityController<BaseMainActivity> mainController;

    public AppWithTool(StandInTool tool) throws Exception {
        ToolboxFixture.start();
        this.tool = tool;
        record = ToolboxFixture.scanFor(tool);
        ToolboxFixture.connect(record);
        await(Application.getDeviceManager().getToolbox().addDevice(record));
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtils.editPrefs(context, e -> {
            e.putBoolean("TERMS_AND_PRIVACY_AGREE", true);
            return null;
        });
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity legal = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        mainController = Robolectric.buildActivity(BaseMainActivity.class, started(legal, BaseMainActivity.class)).setup().visible();
        main = mainController.get();
        settle(() -> false, 300);
    }

    public AppWithTool() throws Exception {
        this(new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55"));
    }

    /** The tool header's info button, as a person taps it. */
    public ToolInfoActivity openToolInfo() {
        return openToolInfoScreen().get();
    }

    public ActivityController<ToolInfoActivity> openToolInfoScreen() {
        main.findViewById(ResourceIds.iv_info).performClick();
        ActivityController<ToolInfoActivity> info = Robolectric.buildActivity(ToolInfoActivity.class, started(main, ToolInfoActivity.class)).setup().visible();
        settle(() -> false, 300);
        return info;
    }

    /** Builds the activity that from started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().visible().get();
    }

    /** The intent from started last, checking it is for the expected class. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but started " + intent);
        }
        return intent;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean settle(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Taps the shown text as a person does: the nearest view around it that takes clicks. */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen");
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle(() -> false, 50);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() == View.GONE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The drawer entry with this title, opened through the menu button. */
    public void openDrawerEntry(String... path) {
        main.findViewById(ResourceIds.ic_facom_menu).performClick();
        for (String text : path) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tapText(main.findViewById(ResourceIds.nav_view), text);
        }
    }

    /** The alert shown under tag, once it is there. */
    public static AlertDialogFragment alert(FragmentActivity activity, String tag) {
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        return (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}

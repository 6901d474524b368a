/*
 * Drives CalibrationManager.checkCalibration with hand-built records for device 42 and reads back
 * the alert shown, whether the callback ran and whether the device stays due. All checks share one
 * activity and manager. The last test calls CalibrationCalculator directly for its levels.
 */
package com.alriria.common.iattools.lib.utils.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.resources2.ResourceIds;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.database.entity.JobTimestamps;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.pairing.ToolSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CalibrationManagerTest {
    /**
     * One day in milliseconds, used to place calibration dates and to move a stored timestamp
     * back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final CalibrationManager manager = new CalibrationManager();
    private boolean done;

    /**
     * Sets clicks as the cycle count, clickLimit as the click count and overloads through
     * setTorqueRange, so each test picks which rule fires.
     */
    private static TighteningRecord tool(int clicks, int clickLimit, long calibrationDue, int overloads) {
        ToolSettings settings = new ToolSettings();
        settings.setCycleCount(clicks);
        settings.setClickCount(clickLimit);
        settings.setCalibrationDue(calibrationDue);
        settings.setTorqueRange(overloads);
        return new TighteningRecord(42, "Wrench 42", new Date(), 1, settings);
    }

    /** Runs the check before a job, as the job screens do, and returns the alert shown (or null). */
    private Dialog check(TighteningRecord tool) {
        // The callback sets done, so false after the check means the job is still held behind an
        // alert.
        done = false;
        manager.checkCalibration(tool, activity, activity.getSupportFragmentManager(), () -> done = true);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CALIBRATION_NOTIFICATION_TAG");
        return alert == null ? null : alert.getDialog();
    }

    private static String text(Dialog alert, int id) {
        return ((TextView) alert.findViewById(id)).getText().toString();
    }

    private static void clickOk(Dialog alert) {
        // Clicking OK runs the callback, as the first test shows; idling lets that finish before
        // the caller looks.
        alert.findViewById(ResourceIds.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void warnsOnceAndKeepsTheToolDueUntilTheWarningIsSeen() {
        // 96 of 100 clicks is past the 95 mark (level 5) and 20 days out is level 6, so the click
        // warning wins. Its message names the 95% threshold, not 96.
        Dialog alert = check(tool(96, 100, System.currentTimeMillis() + 20 * DAY, 0));
        assertEquals("Calibration soon", text(alert, ResourceIds.title_txt));
        assertEquals("Wrench 42 has used 95% of its clicks before calibration.", text(alert, ResourceIds.message_txt));
        assertFalse(done);
        clickOk(alert);
        assertTrue(done);
        // Confirming the alert alone does not clear the due state; only updateLastShown records
        // it.
        assertTrue(manager.isDue(42, activity));

        manager.updateLastShown(activity, 42);
        assertFalse(manager.isDue(42, activity));
        // With the warning recorded, 97 clicks raises no alert and the callback runs straight
        // away.
        assertNull(check(tool(97, 100, System.currentTimeMillis() + 20 * DAY, 0)));
        assertTrue(done);
    }

    /** An overload is "due" the first day and "overdue" when it is still there on a later day. */
    @Test
    public void anOverloadedToolIsWarnedAgainAsOverdueOnALaterDay() {
        // Zero clicks and a date 90 days out leave only the overload to raise an alert.
        TighteningRecord overloaded = tool(0, 100, System.currentTimeMillis() + 90 * DAY, 1);
        Dialog alert = check(overloaded);
        assertEquals("Calibration due", text(alert, ResourceIds.title_txt));
        clickOk(alert);
        assertNull(check(overloaded));

        // Moving the stored modified time back one day and reinserting it makes the next check
        // behave as on a later day.
        JobTimestamps dates = fresh.db.getCalibrationNotificationDao().findByDeviceId(42);
        dates.setModifiedTime(dates.getModifiedTime() - DAY);
        fresh.db.getCalibrationNotificationDao().insert(dates);
        assertEquals("Calibration overdue", text(check(overloaded), ResourceIds.title_txt));
    }

    /** Levels, most urgent first: 1 past the click limit, 2 date passed, 3 at the limit, 4 due tomorrow, 5 at 95 %, 6 within a month, 7 at 80 %, 8 within two months, 9 none. */
    @Test
    public void levelsFollowTheClickCountAndTheCalibrationDate() {
        CalibrationCalculator levels = new CalibrationCalculator();
        // With a limit of 100: 101 is past it (1) and 100 is at it (3). 95 and 80 reach the 95%
        // and 80% marks (5, 7), and 79 is below both (9).
        int[] byClicks = {levels.getLevelStatus(101, 100), levels.getLevelStatus(100, 100), levels.getLevelStatus(95, 100),
                levels.getLevelStatus(80, 100), levels.getLevelStatus(79, 100)};
        assertEquals("[1, 3, 5, 7, 9]", java.util.Arrays.toString(byClicks));
        long now = System.currentTimeMillis();
        // A day ago and now both count as passed (2), tomorrow is 4, 20 days is within a month
        // (6), 45 is within two months (8), and 90 days gives no level (9).
        int[] byDate = {levels.getLevelFor(now - DAY), levels.getLevelFor(now), levels.getLevelFor(now + DAY),
                levels.getLevelFor(now + 20 * DAY), levels.getLevelFor(now + 45 * DAY), levels.getLevelFor(now + 90 * DAY)};
        assertEquals("[2, 2, 4, 6, 8, 9]", java.util.Arrays.toString(byDate));
    }
}

/*
 * These Robolectric tests cover the settings screen, opened either from the tool info screen's
 * settings link or from the main screen's drawer, on an app with one stored tool set up by
 * AppWithTool. A test sets dropdowns by shown position and the tolerance by text, then checks
 * whether save is enabled. After saving or resetting, it checks the indexes stored in preferences,
 * the tool record's click count and its calibration due date, and that the screen finishes. The
 * due date is expected at the calibration start plus the chosen number of months. The fixture is
 * stopped after each test.
 */
package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.activities.AppWithTool.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.customviews.FormDropDown;
import com.alriria.stubs.device.StandInTool;
import com.quarirex.toolbox.ToolboxFixture;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The settings screen, opened from the tool info screen's settings link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class BaseSettingsActivityTest {

    @After
    public void tearDown() {
        ToolboxFixture.stop();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The short settle after setSelection lets the spinner's selection callback run on the main
     * looper before the next step.
     */
    private static void choose(BaseSettingsActivity settings, int dropDown, int shownPosition) {
        ((FormDropDown) settings.findViewById(dropDown)).getSpinner().setSelection(shownPosition);
        settle(() -> false, 50);
    }

    private static void tolerance(BaseSettingsActivity settings, String value) {
        ((EditText) settings.findViewById(ResourceIds.ib_tolerance).findViewById(ResourceIds.et_input)).setText(value);
    }

    @Test
    public void savedSettingsReachTheToolRecordAndTheScreensThatShowThem() throws Exception {
        AppWithTool app = new AppWithTool();
        ActivityController<ToolInfoActivity> infoScreen = app.openToolInfoScreen();
        ToolInfoActivity info = infoScreen.get();
        info.findViewById(ResourceIds.settings_container).performClick();
        // The settings screen built from the intent the info screen started.
        BaseSettingsActivity settings = AppWithTool.next(info, BaseSettingsActivity.class);

        choose(settings, ResourceIds.dd_calibration_period, 1);   // 3 Months
        // Shown position 1 is stored as CLICK_COUNT 2, as asserted below, because the shown list
        // omits the hidden heading.
        choose(settings, ResourceIds.dd_click_count, 1);          // 1000 (the hidden heading is not shown)
        choose(settings, ResourceIds.dd_units_measurement, 1);    // lbf.ft
        tolerance(settings, "5");
        settings.findViewById(ResourceIds.btn_save_preferences).performClick();
        ToolSettings payload = app.record.getPayload();
        // Calendar.add clamps to the month's end, so a start on 31 January gives a due date of 30
        // April.
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(payload.getCalibrationStart());
        due.add(Calendar.MONTH, 3);
        // Waits until the tool record holds both new values; the assertions below then check them
        // exactly.
        settle(() -> payload.getCalibrationDue() == due.getTimeInMillis() && payload.getClickCount() == 1000, 5000);

        SharedPreferences prefs = PrefsUtils.getPrefs(settings);
        assertEquals(1, prefs.getInt("CALIBRATION_PERIOD", -1));
        assertEquals(2, prefs.getInt("CLICK_COUNT", -1));
        assertEquals(1, prefs.getInt("UNITS_MEASUREMENT", -1));
        assertEquals(5, prefs.getInt("TOLERANCE", -1));
        assertTrue(settings.isFinishing());
        assertEquals(1000, payload.getClickCount());
        assertEquals(due.getTimeInMillis(), payload.getCalibrationDue());

        // Pausing and resuming the info screen makes it show the saved values again, checked
        // below.
        infoScreen.pause().resume();
        settle(() -> false, 300);
        assertEquals("3 Months", text(info, ResourceIds.tv_calibration_period));
        assertTrue(text(info, ResourceIds.tv_clicks_count).endsWith("/ 1000 clicks"));
        assertEquals("5%", text(info, ResourceIds.tv_tolerance_value));
        assertEquals("lbf.ft", text(info, ResourceIds.tv_default_unit_value));
    }

    private static BaseSettingsActivity openFromDrawer(AppWithTool app) {
        // Opens the wrench options section, then its settings entry, in the main screen's drawer.
        app.openDrawerEntry(app.main.getString(StringIds.wrench_options), app.main.getString(StringIds.wrench_settings));
        return AppWithTool.next(app.main, BaseSettingsActivity.class);
    }

    @Test
    public void saveIsOfferedOnlyForAChangeWithAToleranceFrom1To10() throws Exception {
        BaseSettingsActivity settings = openFromDrawer(new AppWithTool());
        TextView save = settings.findViewById(ResourceIds.btn_save_preferences);
        // Nothing has changed yet, so save starts disabled.
        assertFalse(save.isEnabled());
        // the default click count, the list's last entry, is shown at its height
        View clicks = ((FormDropDown) settings.findViewById(ResourceIds.dd_click_count)).getSpinner();
        assertEquals("5000", ((TextView) clicks.findViewById(ResourceIds.label)).getText().toString());
        assertTrue(clicks.getHeight() > 0);

        // Each of above 10, zero and empty must keep save disabled.
        for (String refused : new String[]{"11", "0", ""}) {
            tolerance(settings, refused);
            assertFalse(refused, save.isEnabled());
        }
        tolerance(settings, "1");
        assertTrue(save.isEnabled());
        // 10 is within range, yet save stays off until another field changes, as the next two
        // lines show.
        tolerance(settings, "10");
        assertFalse(save.isEnabled());
        choose(settings, ResourceIds.dd_units_measurement, 2);
        assertTrue(save.isEnabled());
    }

    @Test
    public void anOutOfRangeToleranceIsNotOfferedOverChangedSettings() throws Exception {
        AppWithTool app = new AppWithTool();
        // A stored tolerance of 4 makes the screen open with changed settings; 11 must still
        // disable save.
        PrefsUtils.editPrefs(app.main, e -> {
            e.putInt("TOLERANCE", 4);
            return null;
        });
        BaseSettingsActivity settings = openFromDrawer(app);
        tolerance(settings, "11");
        assertFalse(settings.findViewById(ResourceIds.btn_save_preferences).isEnabled());
    }

    @Test
    public void resetDefaultsStoresTheDefaultsAndAppliesThemToTheTool() throws Exception {
        AppWithTool app = new AppWithTool();
        // Non-default values in every setting, plus a tool record with other click count and due
        // date, so the reset has something to change.
        PrefsUtils.editPrefs(app.main, e -> {
            e.putInt("CALIBRATION_PERIOD", 0);
            e.putInt("CLICK_COUNT", 1);
            e.putInt("UNITS_MEASUREMENT", 2);
            e.putInt("TOLERANCE", 4);
            return null;
        });
        app.record.getPayload().setClickCount(500);
        app.record.getPayload().setCalibrationDue(0);
        BaseSettingsActivity settings = openFromDrawer(app);
        TextView reset = settings.findViewById(ResourceIds.btn_keep_defaults);
        assertEquals(settings.getString(StringIds.reset_defaults), reset.getText().toString());
        // The tolerance field shows the stored 4, so the screen reads its values from preferences.
        assertEquals("4", ((EditText) settings.findViewById(ResourceIds.ib_tolerance).findViewById(ResourceIds.et_input)).getText().toString());

        reset.performClick();
        ToolSettings payload = app.record.getPayload();
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(payload.getCalibrationStart());
        due.add(Calendar.MONTH, 12);
        // Reset must give the tool a 12-month period and 5000 clicks, while preferences get the
        // indexes asserted below.
        settle(() -> payload.getCalibrationDue() == due.getTimeInMillis() && payload.getClickCount() == 5000, 5000);

        SharedPreferences prefs = PrefsUtils.getPrefs(settings);
        assertEquals(3, prefs.getInt("CALIBRATION_PERIOD", -1));
        assertEquals(7, prefs.getInt("CLICK_COUNT", -1));
        assertEquals(0, prefs.getInt("UNITS_MEASUREMENT", -1));
        assertEquals(10, prefs.getInt("TOLERANCE", -1));
        assertEquals(5000, payload.getClickCount());
        assertEquals(due.getTimeInMillis(), payload.getCalibrationDue());
        assertTrue(settings.isFinishing());
    }
}

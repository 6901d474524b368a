package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.activities.AppWithTool.alert;
import static com.alriria.common.iattools.lib.activities.AppWithTool.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.JobSetting;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.stubs.device.StandInTool;
import com.quarirex.toolbox.ToolboxFixture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The tool info screen, opened from the tool header of the main screen with the stand-in tool added. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class ToolInfoActivityTest {

    /**
     * Stops the toolbox fixture after each test, so the next one starts without it.
     */
    @After
    public void tearDown() {
        ToolboxFixture.stop();
    }

    /**
     * Reads the current text of the TextView with that id.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabsShowWhatTheToolReports() throws Exception {
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        // Counters are 20 little-endian bytes with the click count at offset 16; 1234 is stored
        // there as D2 04 00 00.
        tool.set("statistics", "counters", ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(16, 1234).array());
        // A battery byte of 20 is expected to select the 25 battery icon.
        tool.set("battery", "battery", new byte[]{20});
        ToolboxFixture.calibratedInNovember2023(tool);
        ToolInfoActivity info = new AppWithTool(tool).openToolInfo();
        // Waits up to 5000 ms for the counters to reach the screen, since the other fields are
        // read in the same pass.
        settle(() -> text(info, ResourceIds.tv_clicks_count).startsWith("1234"), 5000);

        // The calibration time is in seconds, multiplied by 1000 for the milliseconds Date takes.
        assertEquals(DateFormats.formatDate(new Date(1700000000L * 1000)), text(info, ResourceIds.tv_last_calibration_date));
        // Shown with 5000 as the second placeholder value.
        assertEquals(info.getString(StringIds.click_count_placeholder, 1234, 5000), text(info, ResourceIds.tv_clicks_count));
        assertEquals("FACOM Torque Wrench S", text(info, ResourceIds.tv_tool_name));
        assertEquals("1.2", text(info, ResourceIds.tv_firmware));
        assertEquals("B", text(info, ResourceIds.tv_hardware_version_value));
        // The serial number is the tool's address without its colons.
        assertEquals("001122334455", text(info, ResourceIds.tv_serial_number_value));
        assertEquals(info.getString(StringIds.small_wrench_size), text(info, ResourceIds.tv_wrench_size_value));
        ImageView battery = info.findViewById(ResourceIds.iv_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(ResourceDrawables.ic_main_header_battery_25, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    /** Turned with the reset question open, the screen shows the tool again, without the question. */
    @Test
    public void aTurnedScreenShowsTheToolAgainWithoutItsQuestion() throws Exception {
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        tool.set("statistics", "counters", ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(16, 1234).array());
        // The controller is kept so the screen can be recreated with the question open.
        ActivityController<ToolInfoActivity> screen = new AppWithTool(tool).openToolInfoScreen();
        screen.get().findViewById(ResourceIds.reset_tool_container).performClick();
        // Waits until the reset question is shown.
        alert(screen.get(), "alert_reset");

        // Recreation stands for turning the phone; the screen must read the tool again and must
        // not bring back the question.
        ToolInfoActivity info = screen.recreate().get();
        settle(() -> text(info, ResourceIds.tv_clicks_count).startsWith("1234"), 5000);

        assertEquals(info.getString(StringIds.click_count_placeholder, 1234, 5000), text(info, ResourceIds.tv_clicks_count));
        assertEquals("001122334455", text(info, ResourceIds.tv_serial_number_value));
        assertNull(info.getSupportFragmentManager().findFragmentByTag("alert_reset"));
    }

    @Test
    public void resetSendsTheResetCommandsToTheTool() throws Exception {
        AppWithTool app = new AppWithTool();
        ToolInfoActivity info = app.openToolInfo();

        info.findViewById(ResourceIds.reset_tool_container).performClick();
        alert(info, "alert_reset").getDialog().findViewById(ResourceIds.positive_button).performClick();
        // Waits for the sequence command. The torque command is checked as well, as both are
        // expected once the wait ends.
        settle(() -> app.tool.get("sequence", "command") != null && app.tool.get("sequence", "command")[0] == (byte) 0xE2, 5000);

        assertArrayEquals(new byte[]{0x2B}, app.tool.get("torque", "torque_command"));
        assertArrayEquals(new byte[]{(byte) 0xE2}, app.tool.get("sequence", "command"));
    }

    @Test
    public void resetOfADroppedToolReconnectsAndAsksBeforeSending() throws Exception {
        AppWithTool app = new AppWithTool();
        ToolInfoActivity info = app.openToolInfo();
        // Scan and connect permissions are granted so the screen can reconnect once the link
        // drops.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        app.tool.dropLink();
        // The check-for-updates entry being disabled is taken as the sign that the screen saw the
        // drop.
        settle(() -> !info.findViewById(ResourceIds.tv_check_for_updates).isEnabled(), 5000);

        info.findViewById(ResourceIds.reset_tool_container).performClick();
        // Confirming the connect question reconnects, but nothing is sent until reset itself is
        // confirmed.
        alert(info, "alert_connected").getDialog().findViewById(ResourceIds.positive_button).performClick();
        assertTrue(app.tool.isConnected());
        assertNull(app.tool.get("torque", "torque_command"));
        alert(info, "alert_reset").getDialog().findViewById(ResourceIds.positive_button).performClick();
        settle(() -> app.tool.get("torque", "torque_command") != null, 5000);

        assertArrayEquals(new byte[]{0x2B}, app.tool.get("torque", "torque_command"));
    }

    @Test
    public void forgetRemovesTheToolItsPageAndItsJobLinks() throws Exception {
        AppWithTool app = new AppWithTool();
        long id = app.record.getPairingState();
        SmartConnectDB db = SmartConnectDB.getInstance(app.main);
        JobSchedule job = new JobSchedule();
        job.setJobName("Job 1");
        job.setType(1);
        job.setJobData("[]");
        job.setJobDataVersion("1");
        // Job id 7 is what the link below points to, by its value "7".
        job.setJobId(7);
        db.getJobHistoryDao().insert(job);
        JobSetting link = new JobSetting();
        // The link is keyed by the tool's id as a string, the same key checked after forgetting.
        link.setKey(String.valueOf(id));
        link.setValue("7");
        link.setCategory("1");
        db.getCurrentDeviceJobDao().insert(link);
        ToolInfoActivity info = app.openToolInfo();

        info.findViewById(ResourceIds.forget_tool_container).performClick();
        alert(info, "forget_tool_dialog").getDialog().findViewById(ResourceIds.positive_button).performClick();
        // Pausing and resuming main makes it show its tools again, without the forgotten one.
        app.mainController.pause().resume();
        settle(() -> false, 300);

        assertTrue(info.isFinishing());
        // The tool header's info button is gone from main once no tool is left.
        assertNull(app.main.findViewById(ResourceIds.iv_info));
        assertNull(Application.getDeviceManager().getToolbox().findDeviceById(id));
        assertNull(db.getCurrentDeviceJobDao().findByDeviceId(String.valueOf(id)));
    }

    @Test
    public void theManualAndSettingsLinksOpenTheirTargets() throws Exception {
        ToolInfoActivity info = new AppWithTool().openToolInfo();

        info.findViewById(ResourceIds.user_manual_container).performClick();
        Intent manual = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        // The manual opens in a viewer at the URL string the screen uses for this wrench.
        assertEquals(Uri.parse(info.getString(StringIds.url_manual_prod_s)), manual.getData());

        info.findViewById(ResourceIds.settings_container).performClick();
        // The settings entry opens the settings screen, whose keep-defaults button reads
        // reset_defaults.
        BaseSettingsActivity settings = AppWithTool.next(info, BaseSettingsActivity.class);
        assertEquals(info.getString(StringIds.reset_defaults), ((TextView) settings.findViewById(ResourceIds.btn_keep_defaults)).getText().toString());
    }
}

package com.alriria.common.iattools.lib.utils.calibration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ble.DeviceRecord;
import app.resources2.ResourceIds;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.stubs.device.StandInTool;
import com.quarirex.toolbox.ToolboxFixture;

import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The calibration rules on the dates TorqueDeviceHandler reads from the tool when it connects. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class CalibrationFromToolTest {
    @Rule public FreshDatabase fresh = new FreshDatabase();

    @After
    public void tearDown() {
        // Stopping the fixture after each test keeps a started fixture from carrying into the next
        // one.
        ToolboxFixture.stop();
    }

    @Test
    public void aToolCalibratedInNovember2023IsOverdue() throws Exception {
        ToolboxFixture.start();
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        ToolboxFixture.calibratedInNovember2023(tool);
        DeviceRecord<ToolSettings> record = ToolboxFixture.scanFor(tool);
        ToolboxFixture.connect(record);

        // Expected due date: the stored time, given in seconds and turned into milliseconds, plus
        // 12 calendar months. Calendar does the adding so month lengths and the local time zone
        // match.
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(1700000000L * 1000);
        due.add(Calendar.MONTH, 12);
        assertEquals(due.getTimeInMillis(), record.getPayload().getCalibrationDue());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TighteningRecord item = new TighteningRecord(record.getPairingState(), "Wrench 7", record.getLastConnectDate(), 1, record.getPayload());
        // No callback is passed, so only the alert that is shown gets checked.
        new CalibrationManager().checkCalibration(item, activity, activity.getSupportFragmentManager(), null);
        // The dialog fragment is committed through the main looper, so the looper has to run
        // before the lookup by tag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CALIBRATION_NOTIFICATION_TAG");
        assertEquals("Calibration overdue", ((TextView) alert.getDialog().findViewById(ResourceIds.title_txt)).getText().toString());
        assertEquals("Wrench 7 is overdue for calibration.", ((TextView) alert.getDialog().findViewById(ResourceIds.message_txt)).getText().toString());
    }
}

/*
 * Connects a StandInTool through ToolboxFixture and puts a quick-torque job on it by writing its
 * characteristics. The tool then logs tightenings, HistoryUtils.readHistory runs, and the test
 * checks the rows left in the database's notification table. quickTorqueOnTheTool saves the job
 * with TestJobs, then writes identification, value and command in that order. The first test reads
 * twice, so a repeated read must not add rows.
 */
package com.alriria.common.iattools.lib.database.history;

import static com.quarirex.toolbox.ToolboxFixture.await;
import static org.junit.Assert.assertEquals;

import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.TestJobs;
import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.stubs.device.StandInTool;
import com.quarirex.toolbox.ToolboxFixture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Importing the tool's tightening log over BLE into job_event_history, as ToolJobFragment starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class HistoryUtilsTest {
    /**
     * A new database file for each test, so row counts start from zero.
     */
    @Rule public FreshDatabase fresh = new FreshDatabase();

    @After
    public void tearDown() {
        // Stops the fixture that each test starts itself.
        ToolboxFixture.stop();
    }

    /** The tool runs a quick-torque job of 12.5 N.m that the app wrote to it as ToolJobFragment does. */
    private static Job quickTorqueOnTheTool(FreshDatabase fresh, DeviceRecord<ToolSettings> record) throws Exception {
        Job job = TestJobs.save(fresh.db, TestJobs.quickTorque("Wheel nuts", 12.5), record.getPairingState());
        // Identification is 8 big-endian bytes: a fixed int, then the job's serial, which the
        // history rows later carry as their name.
        await(record.toDevice().writeCharacteristicByUuid("sequence", "identification", ByteBuffer.allocate(8).putInt(0x101).putInt((int) job.getSerial()).array()));
        // The step, little-endian: index 0, target 12500 (12.5 N.m in thousandths), a zero short,
        // then the bytes 0, 1, 0.
        await(record.toDevice().writeCharacteristicByUuid("sequence", "value", ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(12500)
                .putShort((short) 0).put((byte) 0).put((byte) 1).put((byte) 0).array()));
        // These command bytes, 0x52 and 0, are the same ones ToolJobFragmentTest waits for when a
        // quick-torque job starts.
        await(record.toDevice().writeCharacteristicByUuid("sequence", "command", new byte[]{0x52, 0}));
        return job;
    }

    @Test
    public void twoTighteningsOnTheToolBecomeTwoEventsOfTheirJobOnce() throws Exception {
        ToolboxFixture.start();
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        DeviceRecord<ToolSettings> record = ToolboxFixture.scanFor(tool);
        ToolboxFixture.connect(record);
        Job job = quickTorqueOnTheTool(fresh, record);
        // Two tightenings, at 12.6 and 13.9 N.m in thousandths, with no angle.
        tool.tighten(12600, 0);
        tool.tighten(13900, 0);
        List<Float> progress = new ArrayList<>();

        // Both reads report their progress into the same list; the second read of an unchanged log
        // must add no rows.
        await(HistoryUtils.readHistory(record, progress::add), 10000);
        await(HistoryUtils.readHistory(record, progress::add), 10000);

        assertEquals(List.of(2f, 1f), progress);
        List<JobRecord> rows = new ArrayList<>(fresh.db.getNotificationDao().getAll());
        // Sorted by run time, so row 0 is the 12.6 N.m tightening.
        rows.sort(Comparator.comparing(JobRecord::getLastRunAt));
        assertEquals(2, rows.size());
        // Achieved torques in tenths: 12600 thousandths becomes 126, and 13900 becomes 139.
        int[] achieved = {126, 139};
        for (int i = 0; i < 2; i++) {
            assertEquals("Wheel nuts", rows.get(i).getPayload());
            assertEquals(String.valueOf(job.getSerial()), rows.get(i).getName());
            assertEquals("1", rows.get(i).getSource());
            TighteningResult result = SequenceConverter.parseHistory(rows.get(i)).get(0);
            // The 12.5 N.m target comes back in tenths as 125 through getPeakTorque, while
            // getTargetTorque carries the achieved value.
            assertEquals(125, (int) result.getPeakTorque());
            assertEquals(achieved[i], (int) result.getTargetTorque());
            assertEquals(10, result.getRotations());
            assertEquals("00:11:22:33:44:55", rows.get(i).getDetail());
        }
    }

    /** A quick tightening turned through an angle, and so logged with one, is kept as well. */
    @Test
    public void aQuickTighteningTurnedThroughAnAngleIsKept() throws Exception {
        ToolboxFixture.start();
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        DeviceRecord<ToolSettings> record = ToolboxFixture.scanFor(tool);
        ToolboxFixture.connect(record);
        quickTorqueOnTheTool(fresh, record);
        // 150 is an angle in tenths, as ToolJobFragmentTest's tighten scales degrees by ten.
        tool.tighten(12600, 150);

        await(HistoryUtils.readHistory(record, progress -> { }), 10000);

        assertEquals(1, fresh.db.getNotificationDao().getAll().size());
        // The row keeps the achieved 12.6 N.m as 126 even with the angle.
        assertEquals(126, (int) SequenceConverter.parseHistory(fresh.db.getNotificationDao().getAll().get(0)).get(0).getTargetTorque());
    }
}

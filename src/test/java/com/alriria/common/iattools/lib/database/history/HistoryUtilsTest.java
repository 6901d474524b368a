package com.alriria.common.iattools.lib.database.history;

import static com.quarirex.toolbox.ToolboxFixture.await;
import static org.junit.Assert.assertEquals;

import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.stubs.device.StandInTool;
import com.quarirex.toolbox.ToolboxFixture;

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
    @Rule public FreshDatabase fresh = new FreshDatabase();

    @After
    public void tearDown() {
        ToolboxFixture.stop();
    }

    @Test
    public void twoTighteningsOnTheToolBecomeTwoHistoryRows() throws Exception {
        ToolboxFixture.start();
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        DeviceRecord<ToolSettings> record = ToolboxFixture.scanFor(tool);
        ToolboxFixture.connect(record);
        tool.tighten(12500, 905);
        tool.tighten(30000, 450);
        List<Float> progress = new ArrayList<>();

        await(HistoryUtils.readHistory(record, progress::add), 10000);

        assertEquals(List.of(2f, 1f), progress);
        List<JobRecord> rows = new ArrayList<>(fresh.db.getNotificationDao().getAll());
        rows.sort(Comparator.comparing(JobRecord::getName));
        assertEquals(2, rows.size());
        int[][] expected = {{1250, 905}, {3000, 450}};
        for (int i = 0; i < 2; i++) {
            TighteningResult result = SequenceConverter.parseHistory(rows.get(i)).get(0);
            assertEquals(expected[i][0], (int) result.getPeakTorque());
            assertEquals(expected[i][1], (int) result.getMaxAngle());
            assertEquals("00:11:22:33:44:55", rows.get(i).getDetail());
        }
    }
}

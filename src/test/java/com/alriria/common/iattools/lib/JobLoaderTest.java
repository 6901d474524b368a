/*
 * JobLoader's export is checked here with two reports: the jobs created and the tool's event
 * history, each written as a CSV file. Jobs are saved through TestJobs.save, and events are
 * inserted straight into the notification DAO. export then builds a JobLoader around a ViewCalls
 * proxy and blocks until onResult, whose first argument is a success flag and whose third is the
 * written file's path. The tests check the column layout, filtering by job type and creation date,
 * and that a missing folder gives a failure with no file.
 */
package com.alriria.common.iattools.lib;

import static com.alriria.common.iattools.lib.TestJobs.quickTorque;
import static com.alriria.common.iattools.lib.TestJobs.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JobLoaderTest {
    /**
     * One day in milliseconds (86 400 000), used to place creation dates relative to now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    /**
     * await removes the recorded arguments, so this one proxy can take several exports within a
     * test.
     */
    private final ViewCalls screen = new ViewCalls();
    /**
     * The exported CSV files are written into the app's cache folder.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** Runs the report screen's export (report 0 events, 1 jobs) and returns its callback's result. */
    private Object[] export(File dir, int report, int type, Date from, Date to) throws InterruptedException {
        new JobLoader(fresh.db, screen.as(JobLoadCallback.class), RuntimeEnvironment.getApplication().getResources(), dir)
                .load(report, type, from, to);
        return screen.await("onResult");
    }

    private List<String> exportLines(int report, int type, Date from, Date to) throws Exception {
        Object[] result = export(dir, report, type, from, to);
        // Checking the flag first makes a failed export fail here rather than on reading a null
        // path.
        assertEquals(true, result[0]);
        // The file's first line is the header, so a report with n rows has n + 1 lines.
        return Files.readAllLines(Paths.get((String) result[2]));
    }

    /** A tightening imported from the tool, stored as HistoryUtils stores it. */
    private void addEvent(Job job, double peakTorqueTenthsNm) {
        // Peak torque is stored in tenths of a newton metre: 1205 comes out as 120.5 in the
        // export.
        TighteningResult result = new TighteningResult();
        result.setPeakTorque(peakTorqueTenthsNm);
        JobRecord event = new JobRecord();
        event.setName(String.valueOf(job.getSerial()));
        event.setPayload(job.getName());
        event.setSource(String.valueOf(job.getType()));
        event.setCategory("1");
        event.setMessage("SN-0042");
        event.setVersion(new Date().getTime());
        // The tag holds a JSON array of one tightening result.
        event.setTag(new Gson().toJson(Collections.singletonList(result)));
        fresh.db.getNotificationDao().insert(event);
    }

    private static String[] cells(String line) {
        // A limit of -1 keeps trailing empty cells. The default split would drop them, and the
        // column counts compared against the header would differ.
        return line.split(",", -1);
    }

    @Test
    public void exportsTheJobsCreatedAndEventHistoryReports() throws Exception {
        Job job = save(fresh.db, quickTorque("Wheel nuts", 120), 42);
        addEvent(job, 1205);

        List<String> jobs = exportLines(1, 0, null, null);
        // Header plus the one job row; type 0 with no dates still lets the type-1 quick-torque job
        // through.
        assertEquals(2, jobs.size());
        assertEquals(cells(jobs.get(0)).length, cells(jobs.get(1)).length);
        String[] row = cells(jobs.get(1));
        assertArrayEquals(new String[]{String.valueOf(job.getSerial()), "Wheel nuts", "Quick torque"}, Arrays.copyOf(row, 3));
        // Torque 120 is written as 120.0, followed by the task's "N.m" label.
        assertArrayEquals(new String[]{"0", "", "Torque", "120.0", "N.m", "CW", "Yes", ""}, Arrays.copyOfRange(row, 4, 12));

        List<String> events = exportLines(0, 0, null, null);
        assertEquals(2, events.size());
        assertEquals(cells(events.get(0)).length, cells(events.get(1)).length);
        row = cells(events.get(1));
        assertArrayEquals(new String[]{String.valueOf(job.getSerial()), "Wheel nuts", "Quick torque"}, Arrays.copyOf(row, 3));
        assertEquals("SN-0042", row[5]);
        // The event's 1205 tenths appear as 120.5; the test looks for it anywhere in the row
        // rather than at a fixed column.
        assertTrue(Arrays.asList(row).contains("120.5"));
        assertEquals("Yes", row[24]);
    }

    /** Reports keep only the chosen job type and creation dates. */
    @Test
    public void reportsKeepOnlyTheChosenTypeAndDates() throws Exception {
        Job old = quickTorque("Old", 50);
        old.setCreateTime(new Date(System.currentTimeMillis() - 10 * DAY));
        // Explicit serials 1 and 2 keep the three saved jobs apart without waiting between saves.
        old.setSerial(1);
        save(fresh.db, old, 42);
        Job multiPass = quickTorque("Multi", 60);
        multiPass.setType(3);
        multiPass.setSerial(2);
        save(fresh.db, multiPass, 42);
        Job recent = save(fresh.db, quickTorque("Recent", 70), 42);

        // From one day ago to now, type 1: Old is dropped by date and Multi by type, which leaves
        // only Recent.
        List<String> jobs = exportLines(1, 1, new Date(System.currentTimeMillis() - DAY), new Date());
        assertEquals(2, jobs.size());
        assertEquals("Recent", cells(jobs.get(1))[1]);
        addEvent(old, 500);
        addEvent(recent, 700);
        // Both events belong to type-1 jobs and no dates are given, so header plus 2 rows gives 3.
        assertEquals(3, exportLines(0, 1, null, null).size());
        // No event belongs to the type-3 job, yet the header line is still written.
        assertEquals(1, exportLines(0, 3, null, null).size());
    }

    @Test
    public void exportToAMissingFolderFailsWithoutAFile() throws Exception {
        // The nested folder does not exist, so the loader reports false and no path.
        Object[] result = export(new File(dir, "no/such/folder"), 1, 0, null, null);
        assertEquals(false, result[0]);
        assertNull(result[2]);
    }
}

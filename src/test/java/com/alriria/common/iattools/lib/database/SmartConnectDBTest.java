/*
 * Builds a current database through FreshDatabase, stores one job, then uses raw SQLite to turn
 * the closed file into a version 1 file by dropping calibration_notification and setting its
 * version to 1. Reopening through FreshDatabase then runs the app's migrations on that file. The
 * job must still be there, and the recreated table must accept a row and return it.
 */
package com.alriria.common.iattools.lib.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.JobTimestamps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartConnectDBTest {
    @Rule
    public FreshDatabase fresh = new FreshDatabase();

    /** A version 1 file (no calibration_notification) goes through both migrations and passes Room's schema check. */
    @Test
    public void upgradesAVersion1FileKeepingItsJobs() throws Exception {
        JobSchedule job = new JobSchedule();
        job.setJobId(1);
        job.setJobName("Hub");
        job.setJobData("[]");
        job.setJobDataVersion("1");
        fresh.db.getJobHistoryDao().insert(job);
        // The database is closed before a raw SQLite handle opens the same file.
        fresh.db.close();
        String path = RuntimeEnvironment.getApplication().getDatabasePath("smart_connect_db").getPath();
        try (SQLiteDatabase file = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
            file.execSQL("DROP TABLE calibration_notification");
            // setVersion sets SQLite's user_version, the number Room reads as the file's schema
            // version.
            file.setVersion(1);
        }

        SmartConnectDB db = fresh.reopen();
        assertEquals("Hub", db.getJobHistoryDao().findById(1).getJobName());
        JobTimestamps dates = new JobTimestamps();
        dates.setLabel("42");
        dates.setFailureTime(5);
        db.getCalibrationNotificationDao().insert(dates);
        // The row stored with label "42" is found by device id 42.
        assertEquals(5, db.getCalibrationNotificationDao().findByDeviceId(42).getFailureTime());
    }
}

/*
 * Room database for the app, handed out by getInstance as one lazily built process-wide instance.
 * The abstract DAO getters are implemented by the subclass Room generates. The two Migration
 * objects step an on-disk database from schema version 1 to 3, first creating and then extending
 * the calibration_notification table.
 */
package com.alriria.common.iattools.lib.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.alriria.common.iattools.lib.database.dao.CalibrationNotificationDao;
import com.alriria.common.iattools.lib.database.dao.CurrentDeviceJobDao;
import com.alriria.common.iattools.lib.database.dao.JobDao;
import com.alriria.common.iattools.lib.database.dao.JobHistoryDao;
import com.alriria.common.iattools.lib.database.dao.JobDeviceHistoryDao;
import com.alriria.common.iattools.lib.database.dao.RecordDao;
import com.alriria.common.iattools.lib.database.dao.SessionDao;

public abstract class SmartConnectDB extends RoomDatabase {
    private static SmartConnectDB INSTANCE;

    /**
     * Read only when getInstance first builds the instance; changing it afterwards has no effect
     * because INSTANCE is then reused.
     */
    public static boolean inMemory = false;

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // Creates the table keyed by a TEXT device_id, with nine NOT NULL integer columns.
            // CalibrationNotificationDaoImpl reads and writes these column names.
            database.execSQL("CREATE TABLE `calibration_notification` (`device_id` TEXT NOT NULL, `date_click_80` INTEGER NOT NULL,"
                    + "`date_click_95` INTEGER NOT NULL,"
                    + "`date_click_100` INTEGER NOT NULL,"
                    + "`date_click_overdue` INTEGER NOT NULL,"
                    + "`date_2months` INTEGER NOT NULL,"
                    + "`date_1month` INTEGER NOT NULL,"
                    + "`date_day_before` INTEGER NOT NULL,"
                    + "`date_overdue` INTEGER NOT NULL,"
                    + "`date_overload` INTEGER NOT NULL,"
                    + " PRIMARY KEY(`device_id`))");

        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // SQLite requires a default when a NOT NULL column is added, so rows that existed at
            // version 2 get 0 here.
            database.execSQL("ALTER TABLE `calibration_notification` ADD `date_last_info_screen` INTEGER NOT NULL DEFAULT 0;");

        }
    };



    public abstract JobDeviceHistoryDao getDeviceDao();

    public abstract JobDao getJobDao();

    public abstract RecordDao getNotificationDao();

    public abstract SessionDao getSettingsDao();

    public abstract CurrentDeviceJobDao getCurrentDeviceJobDao();

    public abstract JobHistoryDao getJobHistoryDao();

    public abstract CalibrationNotificationDao getCalibrationNotificationDao();

    public static SmartConnectDB getInstance(Context context) {
        if (INSTANCE == null) {
            // The in-memory path adds neither migrations nor main-thread queries, so it starts
            // from the current schema and its data lasts only as long as the process.
            if (inMemory) {
                INSTANCE = (SmartConnectDB) Room.inMemoryDatabaseBuilder(context.getApplicationContext(),
                        SmartConnectDB.class).build();
            } else {
                RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(),
                        SmartConnectDB.class, "smart_connect_db");
                // Permits queries on the main thread, which Room otherwise rejects with an
                // exception.
                builder.allowMainThreadQueries();
                builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3);
                INSTANCE = (SmartConnectDB) builder.build();
            }
        }

        return INSTANCE;
    }
}

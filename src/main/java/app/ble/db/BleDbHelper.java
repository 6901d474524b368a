/*
 * Creates and migrates the SQLite schema for stored Bluetooth LE devices, a single ble_device
 * table at schema version 3. A fresh install runs onCreate with the full column set. An existing
 * database at version 1 or 2 runs onUpgrade, which adds the columns introduced since. SQL errors
 * in either step are caught and logged, so they do not reach the code opening the database.
 */
package app.ble.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BleDbHelper extends SQLiteOpenHelper {



    public BleDbHelper(Context context) {
        // Version 3 must match the newest migration in onUpgrade; raising it needs a new case
        // there and the new columns in onCreate.
        super(context, "htas_ble_database", null, 3);
        Log.d("BleDbHelper", "DatabaseHelper init");

    }



    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            Log.d("BleDbHelper","DB Creation start");
            // The unique pair of unique_id and ble_address rejects a second row with both equal.
            // Rows that set neither column take the defaults '0' and '0:0:0:0:0:0' and so count as
            // duplicates of each other.
            String BLE_DEVICE_TABLE_SQL_CREATE =
                    "create table ble_device(" +
                            "_id INTEGER PRIMARY KEY," +
                            "ble_address TEXT DEFAULT '0:0:0:0:0:0'," +
                            "last_connect_date INTEGER," +
                            "model_name TEXT NOT NULL," +
                            "user_label TEXT," +
                            "manuf_name TEXT," +
                            "serial_id  TEXT DEFAULT '0'," +
                            "firmware_id TEXT," +
                            "hardware_id TEXT," +
                            "system_id TEXT," +
                            "pti_code TEXT DEFAULT '0'," +
                            "unique_id TEXT DEFAULT '0'," +
                            "uuid_string TEXT NOT NULL," +
                            "cloud_id TEXT," +
                            "dirty_ind INTEGER DEFAULT 1," +
                            "create_date INTEGER," +
                            "upd_date INTEGER," +
                            "adv_name TEXT," +
                            "features TEXT," +
                            "categories TEXT," +
                            "image_name TEXT," +
                            "provisioned BOOLEAN DEFAULT 0," +
                            "provisioning_user_token blob," +
                            "provisioning_uid blob," +
                            "custom_attrs text, " +
                            "unique (unique_id, ble_address)" +
                            ")";

            sqLiteDatabase.execSQL(BLE_DEVICE_TABLE_SQL_CREATE);

            Log.d("BleDbHelper", "DB Created");
        } catch (SQLException ex) {
            // Not rethrown, so a failed create shows only in the log.
            Log.e("BleDbHelper", "DB Exception", ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: oldVersion 1 runs case 1 and then case 2, adding four columns; oldVersion 2
        // adds only custom_attrs.
        switch (oldVersion) {
            case 1:
                // All three statements share one try, so a failure skips the rest of this step,
                // while case 2 still runs.
                try {
                    // adding provisioning fields
                    db.execSQL("ALTER TABLE ble_device ADD COLUMN provisioned BOOLEAN DEFAULT 0");

                    db.execSQL("ALTER TABLE ble_device ADD COLUMN provisioning_user_token blob");

                    db.execSQL("ALTER TABLE ble_device ADD COLUMN provisioning_uid blob");

                } catch (Exception e) {
                    Log.e("BleLibDatabaseHelper", "db error ", e);
                }
                // falls through: a version 1 database also needs the version 2 migration
            case 2:
                try {
                    // adding customAttrs
                    db.execSQL("ALTER TABLE ble_device ADD COLUMN custom_attrs TEXT");
                } catch (Exception e) {
                    Log.e("BleLibDatabaseHelper", "db error ", e);
                }
        }

    }
}

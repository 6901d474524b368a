/*
 * Implements CalibrationNotificationDao over Room against the calibration_notification table. The
 * constructor prepares one insert adapter and two reusable delete statements. insert and each
 * delete run in their own transaction, and findByDeviceId maps the single matching row back into a
 * JobTimestamps. JobTimestamps fields map to columns by position: label goes to device_id, then
 * startTime through expiresTime go to the ten date columns in their declared order.
 */
package com.alriria.common.iattools.lib.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alriria.common.iattools.lib.database.entity.JobTimestamps;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CalibrationNotificationDaoImpl implements CalibrationNotificationDao {
    private final RoomDatabase __db;

    // Builds and binds the INSERT statement once and reuses it for every insert call.
    private final EntityInsertionAdapter<JobTimestamps> __insertionAdapterOfJobTimestamps;

    // Shared statements are acquired per call and must be released afterwards so the next call can
    // reuse them.
    private final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceId;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public CalibrationNotificationDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfJobTimestamps = new EntityInsertionAdapter<JobTimestamps>(__db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, inserting a device_id that already exists replaces the whole
                // old row instead of failing on the primary key.
                return "INSERT OR REPLACE INTO `calibration_notification` (`device_id`,`date_click_80`,`date_click_95`,`date_click_100`,`date_click_overdue`,`date_2months`,`date_1month`,`date_day_before`,`date_overdue`,`date_overload`,`date_last_info_screen`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, JobTimestamps value) {
                // Column 1 is the only slot with a null branch; every other slot receives a long
                // through bindLong.
                if (value.getLabel() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getLabel());
                }

                // Slot order must match the column list above: startTime goes to date_click_80,
                // endTime to date_click_95, and so on up to expiresTime to date_last_info_screen.
                stmt.bindLong(2, value.getStartTime());
                stmt.bindLong(3, value.getEndTime());
                stmt.bindLong(4, value.getLastRunTime());
                stmt.bindLong(5, value.getNextRunTime());
                stmt.bindLong(6, value.getSuccessTime());
                stmt.bindLong(7, value.getFailureTime());
                stmt.bindLong(8, value.getRetryTime());
                stmt.bindLong(9, value.getCreatedTime());
                stmt.bindLong(10, value.getModifiedTime());
                stmt.bindLong(11, value.getExpiresTime());
            }
        };
        this.__preparedStmtOfDeleteByDeviceId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM calibration_notification WHERE device_id =?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM calibration_notification";
                return _query;
            }
        };
    }

    @Override
    public long insert(JobTimestamps jobTimestamps) {
        __db.assertNotSuspendingTransaction();
        // The transaction wraps the single insert. If insertAndReturnId throws,
        // setTransactionSuccessful is skipped and endTransaction in finally rolls back.
        __db.beginTransaction();
        try {
            // Returns the SQLite rowid of the inserted or replacing row.
            long _result = __insertionAdapterOfJobTimestamps.insertAndReturnId(jobTimestamps);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByDeviceId(long deviceId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDeviceId.acquire();
        int _argIndex = 1;
        // The long is bound against the TEXT device_id column. SQLite applies the column's text
        // affinity to the parameter, so 42 matches a stored '42'.
        _stmt.bindLong(_argIndex, deviceId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released after the transaction ends, including on failure, so the shared statement
            // is returned for reuse.
            __preparedStmtOfDeleteByDeviceId.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Deletes every row unconditionally; an already empty table is not an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public JobTimestamps findByDeviceId(long deviceId) {
        final String _sql = "SELECT * FROM calibration_notification WHERE device_id =?";
        // The query object is taken from Room's pool sized for one argument and goes back through
        // release in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, deviceId);
        __db.assertNotSuspendingTransaction();
        // false skips copying the cursor into memory, and null means no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each lookup throws IllegalArgumentException if its column is absent, so a schema
            // without date_last_info_screen fails here instead of returning partial data.
            final int _cursorIndexOfdeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
            final int _cursorIndexOfdateClick80 = CursorUtil.getColumnIndexOrThrow(_cursor, "date_click_80");
            final int _cursorIndexOfdateClick95 = CursorUtil.getColumnIndexOrThrow(_cursor, "date_click_95");
            final int _cursorIndexOfdateClick100 = CursorUtil.getColumnIndexOrThrow(_cursor, "date_click_100");
            final int _cursorIndexOfdateClickoverdue = CursorUtil.getColumnIndexOrThrow(_cursor, "date_click_overdue");
            final int _cursorIndexOfdate2Months = CursorUtil.getColumnIndexOrThrow(_cursor, "date_2months");
            final int _cursorIndexOfdate1Month = CursorUtil.getColumnIndexOrThrow(_cursor, "date_1month");
            final int _cursorIndexOfdateDayBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "date_day_before");
            final int _cursorIndexOfdateOverdue = CursorUtil.getColumnIndexOrThrow(_cursor, "date_overdue");
            final int _cursorIndexOfdateOverload = CursorUtil.getColumnIndexOrThrow(_cursor, "date_overload");
            final int _cursorIndexOfDateLastInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "date_last_info_screen");
            final JobTimestamps _result;
            // Only the first row is read; device_id is the primary key, so at most one row
            // matches.
            if (_cursor.moveToFirst()) {
                _result = new JobTimestamps();
                final String _tmpLabel;
                if (_cursor.isNull(_cursorIndexOfdeviceId)) {
                    _tmpLabel = null;
                } else {
                    _tmpLabel = _cursor.getString(_cursorIndexOfdeviceId);
                }
                _result.setLabel(_tmpLabel);
                // Reverses the bind order of the insert adapter, so a row written and then read
                // returns the same values in the same fields.
                _result.setStartTime(_cursor.getLong(_cursorIndexOfdateClick80));
                _result.setEndTime(_cursor.getLong(_cursorIndexOfdateClick95));
                _result.setLastRunTime(_cursor.getLong(_cursorIndexOfdateClick100));
                _result.setNextRunTime(_cursor.getLong(_cursorIndexOfdateClickoverdue));
                _result.setSuccessTime(_cursor.getLong(_cursorIndexOfdate2Months));
                _result.setFailureTime(_cursor.getLong(_cursorIndexOfdate1Month));
                _result.setRetryTime(_cursor.getLong(_cursorIndexOfdateDayBefore));
                _result.setCreatedTime(_cursor.getLong(_cursorIndexOfdateOverdue));
                _result.setModifiedTime(_cursor.getLong(_cursorIndexOfdateOverload));
                _result.setExpiresTime(_cursor.getLong(_cursorIndexOfDateLastInfo));
            } else {
                // A device with no row returns null rather than an empty object.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        // This DAO needs no type converters.
        return Collections.emptyList();
    }
}

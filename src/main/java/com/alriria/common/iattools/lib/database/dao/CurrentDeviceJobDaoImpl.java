/*
 * Implements CurrentDeviceJobDao over Room for the current_device_job table, which links a device
 * id to a job uuid. insert and deleteByDeviceId each run in their own transaction, through a
 * prepared adapter and a shared statement. findByDeviceId reads one link row into a JobSetting,
 * and findJobByDeviceId joins through the link to return the linked job row as a JobSchedule.
 * JobSetting fields map by position: key to device_id, value to job_uuid, category to
 * job_data_version, lastModified to create_date and flags to create_id.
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

import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.JobSetting;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CurrentDeviceJobDaoImpl implements CurrentDeviceJobDao {
    private final RoomDatabase __db;

    // Prepared once in the constructor and reused for every insert.
    private final EntityInsertionAdapter<JobSetting> __insertionAdapterOfCurrentDeviceJob;

    // Acquired and released per call; it must be released even when the delete throws.
    private final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceId;

    public CurrentDeviceJobDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCurrentDeviceJob = new EntityInsertionAdapter<JobSetting>(__db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, a new link overwrites any row that conflicts on a unique key
                // instead of failing.
                return "INSERT OR REPLACE INTO `current_device_job` (`device_id`,`job_uuid`,`job_data_version`,`create_date`,`create_id`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, JobSetting value) {
                // Each of the three string fields binds SQL NULL when it is null. The two numeric
                // fields go straight through bindLong.
                if (value.getKey() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getKey());
                }
                if (value.getValue() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getValue());
                }
                if (value.getCategory() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCategory());
                }
                // lastModified fills create_date and flags fills create_id; findByDeviceId reads
                // them back from the same columns.
                stmt.bindLong(4, value.getLastModified());
                stmt.bindLong(5, value.getFlags());
            }
        };
        this.__preparedStmtOfDeleteByDeviceId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM current_device_job WHERE device_id=?";
                return _query;
            }
        };
    }

    @Override
    public long insert(JobSetting currentDeviceJob) {
        __db.assertNotSuspendingTransaction();
        // On an exception setTransactionSuccessful is skipped, so endTransaction in finally rolls
        // the insert back.
        __db.beginTransaction();
        try {
            // The result is the rowid SQLite assigns to the inserted or replacing row.
            long _result = __insertionAdapterOfCurrentDeviceJob.insertAndReturnId(currentDeviceJob);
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
        // This method takes a long, whereas both finders take a String device id; the value is
        // bound as an integer parameter.
        _stmt.bindLong(_argIndex, deviceId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released after the transaction closes so the next delete can acquire the shared
            // statement.
            __preparedStmtOfDeleteByDeviceId.release(_stmt);
        }
    }

    @Override
    public JobSetting findByDeviceId(String deviceId) {
        // LIMIT 1 stops after the first matching link row.
        final String _sql = "SELECT * FROM current_device_job  WHERE current_device_job.device_id=? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null id binds NULL, and device_id=NULL is never true in SQL, so the query finds no row
        // and the method returns null.
        if (deviceId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, deviceId);
        }
        __db.assertNotSuspendingTransaction();
        // false skips copying the cursor into memory, and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes are resolved by name, so the column order of SELECT * does not matter; a
            // missing column throws IllegalArgumentException.
            final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
            final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final JobSetting _result;
            // An empty result leaves the method returning null.
            if (_cursor.moveToFirst()) {
                _result = new JobSetting();
                final String _tmpDeviceId;
                if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                    _tmpDeviceId = null;
                } else {
                    _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                }
                // Each text column is checked with isNull first, so a SQL NULL becomes a null
                // field.
                _result.setKey(_tmpDeviceId);
                final String _tmpJobId;
                if (_cursor.isNull(_cursorIndexOfJobId)) {
                    _tmpJobId = null;
                } else {
                    _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
                }
                _result.setValue(_tmpJobId);
                final String _tmpVersion;
                if (_cursor.isNull(_cursorIndexOfVersion)) {
                    _tmpVersion = null;
                } else {
                    _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                }
                _result.setCategory(_tmpVersion);
                _result.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
                // create_id is read as an int into flags, pairing with the bindLong used on
                // insert.
                _result.setFlags(_cursor.getInt(_cursorIndexOfFlags));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public JobSchedule findJobByDeviceId(String deviceId) {
        // The inner join keeps only jobs that some current_device_job row links to this device.
        // With no ORDER BY, LIMIT 1 returns whichever joined row SQLite yields first.
        final String _sql = "SELECT job.* FROM job INNER JOIN current_device_job ON job.job_uuid = current_device_job.job_uuid WHERE current_device_job.device_id=? LIMIT 1";
        // Pool-backed query sized for the single device id argument.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (deviceId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, deviceId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Fourteen job columns are resolved by name, and the absence of any one of them
            // throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfAssignedTo = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_to");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfJobDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "job_desc");
            final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");
            final JobSchedule _result;
            if (_cursor.moveToFirst()) {
                _result = new JobSchedule();
                _result.setJobId(_cursor.getLong(_cursorIndexOfId));
                _result.setAssignedTo(_cursor.getInt(_cursorIndexOfAssignedTo));
                final String _tmpJobName;
                if (_cursor.isNull(_cursorIndexOfJobName)) {
                    _tmpJobName = null;
                } else {
                    _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                }
                // job_name, job_desc, job_data, job_data_version and last_history_uuid follow the
                // same isNull-then-getString pattern; the remaining columns are read without a
                // null check.
                _result.setJobName(_tmpJobName);
                final String _tmpJobDesc;
                if (_cursor.isNull(_cursorIndexOfJobDesc)) {
                    _tmpJobDesc = null;
                } else {
                    _tmpJobDesc = _cursor.getString(_cursorIndexOfJobDesc);
                }
                _result.setJobDesc(_tmpJobDesc);
                // is_active is stored as an integer; any nonzero value becomes true, so 1 and 2
                // both mean enabled.
                _result.setEnabled(_cursor.getInt(_cursorIndexOfActive) != 0);
                _result.setPriority(_cursor.getInt(_cursorIndexOfPriority));
                final String _tmpJobData;
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _tmpJobData = null;
                } else {
                    _tmpJobData = _cursor.getString(_cursorIndexOfData);
                }
                _result.setJobData(_tmpJobData);
                final String _tmpJobDataVersion;
                if (_cursor.isNull(_cursorIndexOfVersion)) {
                    _tmpJobDataVersion = null;
                } else {
                    _tmpJobDataVersion = _cursor.getString(_cursorIndexOfVersion);
                }
                _result.setJobDataVersion(_tmpJobDataVersion);
                // The remaining numeric columns are read with getInt or getLong to match their
                // setters, with no null check.
                _result.setType(_cursor.getInt(_cursorIndexOfType));
                _result.setCreateDate(_cursor.getLong(_cursorIndexOfCreateDate));
                _result.setCreateId(_cursor.getInt(_cursorIndexOfCreateId));
                _result.setUpdateDate(_cursor.getLong(_cursorIndexOfUpdateDate));
                _result.setUpdateId(_cursor.getInt(_cursorIndexOfUpdateId));
                final String _tmpLastHistoryUuid;
                if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                    _tmpLastHistoryUuid = null;
                } else {
                    _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                }
                _result.setLastHistoryUuid(_tmpLastHistoryUuid);
            } else {
                // No link for the device, or no job matching the link, returns null.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the query is returned to Room's pool even if mapping
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed by these queries.
        return Collections.emptyList();
    }
}

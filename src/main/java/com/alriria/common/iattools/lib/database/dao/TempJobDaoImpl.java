/*
 * Reads and writes temp_job rows for TempJob objects through one RoomDatabase. The constructor
 * builds an insertion adapter and an update adapter, each pairing fixed SQL with a bind method
 * that copies TempJob getters into numbered placeholders; insert and update run those adapters
 * inside their own transactions. findById runs a separate query by job name and copies the newest
 * matching row back into a new TempJob, or returns null.
 */
package com.alriria.common.iattools.lib.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alriria.common.iattools.lib.database.entity.TempJob;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TempJobDaoImpl implements SessionDao {
    // Shared by both adapters and all three public methods, so every statement runs on this
    // database and inside the transactions opened on it.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<TempJob> __insertionAdapterOfTempJob;

    private final EntityDeletionOrUpdateAdapter<TempJob> __updateAdapterOfTempJob;

    public TempJobDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTempJob = new EntityInsertionAdapter<TempJob>(__db) {
            @Override
            public String createQuery() {
                // OR FAIL: a job_uuid that already exists makes the insert throw a constraint
                // error instead of overwriting the stored row.
                return "INSERT OR FAIL INTO `temp_job` (`job_uuid`,`job_name`,`is_active`,`job_data`,`job_data_version`,`type`,`create_date`,`create_id`,`update_date`,`update_id`,`last_history_uuid`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Placeholder numbers must follow the column order in createQuery, job_uuid at 1
            // through last_history_uuid at 11; reordering one side silently stores values in the
            // wrong columns.
            @Override
            public void bind(SupportSQLiteStatement stmt, TempJob value) {
                stmt.bindLong(1, value.getJobUuid());
                // Null strings are bound as SQL NULL through bindNull instead of bindString.
                if (value.getJobName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getJobName());
                }
                final int _tmp;
                // The boolean becomes 1 or 0; findById reads it back by testing for non-zero.
                _tmp = value.isActive() ? 1 : 0;
                stmt.bindLong(3, _tmp);
                if (value.getJobData() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getJobData());
                }
                if (value.getJobDataVersion() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getJobDataVersion());
                }
                // Primitive fields are always bound as numbers, so one never set is stored as 0.
                stmt.bindLong(6, value.getType());
                stmt.bindLong(7, value.getCreateDate());
                stmt.bindLong(8, value.getCreateId());
                stmt.bindLong(9, value.getUpdateDate());
                stmt.bindLong(10, value.getUpdateId());
                if (value.getLastHistoryUuid() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getLastHistoryUuid());
                }
            }
        };
        this.__updateAdapterOfTempJob = new EntityDeletionOrUpdateAdapter<TempJob>(__db) {
            @Override
            public String createQuery() {
                // Both job_uuid placeholders, 1 and 12, receive getJobUuid, so an update rewrites
                // every other column but never moves a row to a new key; a key with no stored row
                // matches nothing and changes nothing without an error.
                return "UPDATE OR ABORT `temp_job` SET `job_uuid` = ?,`job_name` = ?,`is_active` = ?,`job_data` = ?,`job_data_version` = ?,`type` = ?,`create_date` = ?,`create_id` = ?,`update_date` = ?,`update_id` = ?,`last_history_uuid` = ? WHERE `job_uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TempJob value) {
                stmt.bindLong(1, value.getJobUuid());
                if (value.getJobName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getJobName());
                }
                final int _tmp;
                _tmp = value.isActive() ? 1 : 0;
                stmt.bindLong(3, _tmp);
                if (value.getJobData() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getJobData());
                }
                if (value.getJobDataVersion() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getJobDataVersion());
                }
                stmt.bindLong(6, value.getType());
                stmt.bindLong(7, value.getCreateDate());
                stmt.bindLong(8, value.getCreateId());
                stmt.bindLong(9, value.getUpdateDate());
                stmt.bindLong(10, value.getUpdateId());
                if (value.getLastHistoryUuid() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getLastHistoryUuid());
                }
                stmt.bindLong(12, value.getJobUuid());
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM temp_job WHERE job_uuid = ?";
                return _query;
            }
        };
    }

    // No type converters are needed because every bound field is a long, int, boolean or String.
    // The returned list is Collections.emptyList, which cannot be modified.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    // Returns the new row's rowid from insertAndReturnId. If the insert throws,
    // setTransactionSuccessful is skipped, and endTransaction in finally rolls back before the
    // exception reaches the caller.
    @Override
    public long insert(final TempJob tempJobImport) {
        // Fails fast when called inside a suspending Room transaction, before any transaction is
        // opened here.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final long _result = __insertionAdapterOfTempJob.insertAndReturnId(tempJobImport);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // The changed-row count from handle is dropped, so a caller cannot tell an update of a missing
    // key from a successful one; a failure rolls back as in insert.
    @Override
    public void update(final TempJob tempJobImport) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfTempJob.handle(tempJobImport);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Filters on job_name, not job_uuid: with two rows named a created at 100 and 200, ORDER BY
    // create_date DESC LIMIT 1 returns the one created at 200. A null jobName binds NULL, and
    // job_name = NULL is never true in SQL, so the result is then null.
    @Override
    public TempJob findById(final String jobName) {
        final String _sql = "SELECT * FROM temp_job WHERE job_name = ? ORDER BY create_date DESC LIMIT 1";
        // Acquired from Room's pool for exactly one argument, matching the single placeholder;
        // release in finally returns it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (jobName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, jobName);
        }
        __db.assertNotSuspendingTransaction();
        // No cancellation signal is passed; the cursor is closed in finally even if a lookup or
        // getter below throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are located by name, so the order of SELECT * does not matter; a missing
            // column throws before any row is read, even on an empty result.
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfJobData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfJobDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");
            final TempJob _result;
            // LIMIT 1 yields at most one row; an empty result leaves the answer null.
            if (_cursor.moveToFirst()) {
                final String _tmpJobName;
                if (_cursor.isNull(_cursorIndexOfJobName)) {
                    _tmpJobName = null;
                } else {
                    _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                }
                final String _tmpJobData;
                if (_cursor.isNull(_cursorIndexOfJobData)) {
                    _tmpJobData = null;
                } else {
                    _tmpJobData = _cursor.getString(_cursorIndexOfJobData);
                }
                final String _tmpJobDataVersion;
                if (_cursor.isNull(_cursorIndexOfJobDataVersion)) {
                    _tmpJobDataVersion = null;
                } else {
                    _tmpJobDataVersion = _cursor.getString(_cursorIndexOfJobDataVersion);
                }
                final String _tmpLastHistoryUuid;
                if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                    _tmpLastHistoryUuid = null;
                } else {
                    _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                }
                _result = new TempJob();
                final long _tmpJobUuid;
                _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                _result.setJobUuid(_tmpJobUuid);
                _result.setJobName(_tmpJobName);
                final boolean _tmpActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfActive);
                // Any non-zero value counts as active, so a stored 2 gives true.
                _tmpActive = _tmp != 0;
                _result.setActive(_tmpActive);
                _result.setJobData(_tmpJobData);
                _result.setJobDataVersion(_tmpJobDataVersion);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result.setType(_tmpType);
                final long _tmpCreateDate;
                _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
                _result.setCreateDate(_tmpCreateDate);
                final int _tmpCreateId;
                _tmpCreateId = _cursor.getInt(_cursorIndexOfCreateId);
                _result.setCreateId(_tmpCreateId);
                final long _tmpUpdateDate;
                _tmpUpdateDate = _cursor.getLong(_cursorIndexOfUpdateDate);
                _result.setUpdateDate(_tmpUpdateDate);
                final int _tmpUpdateId;
                _tmpUpdateId = _cursor.getInt(_cursorIndexOfUpdateId);
                _result.setUpdateId(_tmpUpdateId);
                _result.setLastHistoryUuid(_tmpLastHistoryUuid);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs on success and on failure; after release the statement may be handed to another
            // query and must not be used.
            _cursor.close();
            _statement.release();
        }
    }
}

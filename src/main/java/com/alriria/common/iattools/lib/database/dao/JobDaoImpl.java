/*
 * Maps rows of the SQLite table job to JobSchedule objects and back, on top of the RoomDatabase
 * passed to the constructor. Writes use two entity adapters and one shared delete statement, all
 * built once in the constructor, and each write runs in its own transaction. Reads take a pooled
 * RoomSQLiteQuery, bind arguments, open a cursor and copy every column into a fresh JobSchedule,
 * then close the cursor and release the query in a finally block. Two summary queries left-join
 * the favs table and wrap each row in a JobEntry that also carries the matched favorite id. Every
 * DAO method runs synchronously and first checks that it is not inside a suspending transaction.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alriria.common.iattools.lib.database.converter.DateConverter;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.model.JobEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements JobHistoryDao with hand-bound SQL against the job table. The class keeps no mutable
 * state of its own beyond the reusable statements, so concurrent callers rely on the database's
 * own locking and on the statement pooling done by the Room helper classes.
 */
public final class JobDaoImpl implements JobHistoryDao {
    /**
     * Shared handle used by every method to open cursors, run transactions and make the
     * suspending-transaction check. All three statement objects below are bound to this same
     * database.
     */
    private final RoomDatabase db;

    /**
     * Compiles the INSERT once and reuses it on later calls. Its bind method must fill all
     * fourteen placeholders in the column order written in createQuery, or values land in the
     * wrong columns.
     */
    private final EntityInsertionAdapter<JobSchedule> insertionAdapterOfJobSchedule;

    /**
     * Runs the UPDATE for one entity at a time. The statement has fifteen placeholders: fourteen
     * new column values followed by the key used in the WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter<JobSchedule> updateAdapterOfJobSchedule;

    /**
     * Reusable DELETE keyed by job_uuid. The caller must acquire it, bind it and release it in a
     * finally block, as delete does, so that the shared compiled statement is free for the next
     * call.
     */
    private final SharedSQLiteStatement preparedStmtOfDelete;

    /**
     * Builds the three write statements but compiles no SQL yet; the SQL strings are only
     * requested when a statement is first used. The constructor therefore runs no query and does
     * not need an open transaction.
     */
    public JobDaoImpl(final RoomDatabase __db) {
        this.db = __db;
        this.insertionAdapterOfJobSchedule = new EntityInsertionAdapter<JobSchedule>(__db) {
            @Override
            public String createQuery() {
                // OR FAIL makes SQLite stop this statement with a constraint error, which surfaces
                // as an exception, when a constraint such as a duplicate key is violated. The
                // exception skips setTransactionSuccessful in insert, so the transaction is rolled
                // back. The job_uuid value is always taken from the entity, never left for SQLite
                // to choose.
                return "INSERT OR FAIL INTO `job` (`job_uuid`,`assigned_to`,`job_name`,`job_desc`,`is_active`,`priority`,`job_data`,`job_data_version`,`type`,`create_date`,`create_id`,`update_date`,`update_id`,`last_history_uuid`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                             final JobSchedule value) {
                // Placeholders are 1-based and follow the column list of the INSERT: 1 job_uuid, 2
                // assigned_to, and so on up to 14 last_history_uuid. Adding a column means
                // changing the SQL, this bind method and every reader below together.
                statement.bindLong(1, value.getJobId());
                statement.bindLong(2, value.getAssignedTo());
                // Nullable String fields are bound as SQL NULL rather than as text, because
                // passing a null String to bindString is not allowed. Primitive fields such as
                // priority and the dates are always bound as numbers, so they can never be stored
                // as NULL from here.
                if (value.getJobName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getJobName());
                }
                if (value.getJobDesc() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getJobDesc());
                }
                // The boolean is stored as an integer, 1 for enabled and 0 for disabled. The
                // readers turn it back with a not-zero test.
                final int _tmp = value.isEnabled() ? 1 : 0;
                statement.bindLong(5, _tmp);
                // priority, type, the dates and the creator and updater ids come from primitive
                // getters and are always bound with bindLong; int values widen to long without
                // loss.
                statement.bindLong(6, value.getPriority());
                if (value.getJobData() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getJobData());
                }
                if (value.getJobDataVersion() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getJobDataVersion());
                }
                statement.bindLong(9, value.getType());
                statement.bindLong(10, value.getCreateDate());
                statement.bindLong(11, value.getCreateId());
                statement.bindLong(12, value.getUpdateDate());
                statement.bindLong(13, value.getUpdateId());
                if (value.getLastHistoryUuid() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getLastHistoryUuid());
                }
            }
        };
        this.updateAdapterOfJobSchedule = new EntityDeletionOrUpdateAdapter<JobSchedule>(__db) {
            @Override
            public String createQuery() {
                // Rewrites every column of the row whose job_uuid equals the entity's id,
                // including job_uuid itself. Because placeholders 1 and 15 both come from
                // getJobId, the key cannot be changed through this statement. OR ABORT makes a
                // constraint failure throw and undo this statement.
                return "UPDATE OR ABORT `job` SET `job_uuid` = ?,`assigned_to` = ?,`job_name` = ?,`job_desc` = ?,`is_active` = ?,`priority` = ?,`job_data` = ?,`job_data_version` = ?,`type` = ?,`create_date` = ?,`create_id` = ?,`update_date` = ?,`update_id` = ?,`last_history_uuid` = ? WHERE `job_uuid` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                             final JobSchedule value) {
                // Placeholders 1 to 14 repeat the INSERT's order exactly, so the two bind bodies
                // must be kept in step when a column changes.
                statement.bindLong(1, value.getJobId());
                statement.bindLong(2, value.getAssignedTo());
                if (value.getJobName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getJobName());
                }
                if (value.getJobDesc() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getJobDesc());
                }
                // Same 1 and 0 encoding as the insert path, so a row written by either statement
                // reads back with the same enabled flag.
                final int _tmp = value.isEnabled() ? 1 : 0;
                statement.bindLong(5, _tmp);
                statement.bindLong(6, value.getPriority());
                if (value.getJobData() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getJobData());
                }
                if (value.getJobDataVersion() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getJobDataVersion());
                }
                statement.bindLong(9, value.getType());
                statement.bindLong(10, value.getCreateDate());
                statement.bindLong(11, value.getCreateId());
                statement.bindLong(12, value.getUpdateDate());
                statement.bindLong(13, value.getUpdateId());
                if (value.getLastHistoryUuid() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getLastHistoryUuid());
                }
                // Position 15 is the WHERE key. With id 42 the statement ends with WHERE job_uuid
                // = 42, and a row with another id is never touched.
                statement.bindLong(15, value.getJobId());
            }
        };
        this.preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes by key only; the other fields of the entity passed to delete are
                // ignored. If no row has that id, nothing is removed and no error is raised.
                return "DELETE FROM job WHERE job_uuid = ?";
            }
        };
    }

    /**
     * Reports no type converters for this DAO. Dates are turned into longs by calling
     * DateConverter directly in getSummariesBetween, not through a registered converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts one row and returns the row id that SQLite reports for it. The single statement is
     * wrapped in a transaction so that a failure leaves the table unchanged and any open outer
     * transaction sees a consistent result.
     */
    @Override
    public long insert(final JobSchedule entity) {
        // Room throws here if this blocking call is made from inside a suspending transaction,
        // which would otherwise risk a deadlock on the connection that transaction holds.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Binds the entity through the adapter above, executes it and returns the inserted row
            // id. A constraint failure throws out of this line before the transaction is marked
            // successful.
            final long _result = this.insertionAdapterOfJobSchedule.insertAndReturnId(entity);
            // Marking success must come after the insert and before endTransaction. Without it,
            // endTransaction rolls the insert back even though no exception was thrown.
            this.db.setTransactionSuccessful();
            return _result;
        } finally {
            // Commits if the transaction was marked successful and rolls back otherwise. Running
            // it in finally means a thrown insert can never leave the transaction open.
            this.db.endTransaction();
        }
    }

    /**
     * Writes every field of the entity over the row with the same job_uuid. A missing row is not
     * reported: the update affects zero rows, and the count returned by handle is not passed back
     * to the caller.
     */
    @Override
    public void update(final JobSchedule entity) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // handle binds all fifteen placeholders and executes the statement once. It returns
            // the number of changed rows, which is 0 or 1 for one key.
            this.updateAdapterOfJobSchedule.handle(entity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * Removes the row whose job_uuid matches the entity's id and returns nothing, so the caller
     * cannot tell whether a row existed.
     */
    @Override
    public void delete(final JobSchedule entity) {
        this.db.assertNotSuspendingTransaction();
        // Acquiring returns the shared compiled statement, or a new one if it is already in use.
        // It is bound before the transaction starts because binding does not touch the table.
        final SupportSQLiteStatement _stmt = this.preparedStmtOfDelete.acquire();
        _stmt.bindLong(1, entity.getJobId());
        this.db.beginTransaction();
        try {
            // Runs the DELETE inside the transaction; the returned row count is not used.
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            // endTransaction has to run before release, so the statement is handed back only after
            // the delete has been committed or rolled back.
            this.db.endTransaction();
            // Handing the statement back in finally keeps it reusable even when the delete throws;
            // skipping release would force a new statement on the next call.
            this.preparedStmtOfDelete.release(_stmt);
        }
    }

    /**
     * Looks up one job by its key. Returns null when no row matches; when several rows match, only
     * the first row the cursor returns is mapped.
     */
    @Override
    public JobSchedule findById(final long jobSchedId) {
        final String _sql = "SELECT * FROM job WHERE job_uuid = ?";
        // Takes a pooled query object sized for one argument. It must be released after use, which
        // the finally block does once the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, jobSchedId);
        this.db.assertNotSuspendingTransaction();
        // false asks the helper not to copy the cursor into memory first, and null means the query
        // cannot be cancelled. The cursor stays open until the finally block.
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            // Column positions are resolved once by name before reading rows. If SELECT * ever
            // stopped returning one of these columns, this call throws instead of reading a wrong
            // column.
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfAssignedTo = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_to");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfJobDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "job_desc");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfJobData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfJobDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");

            JobSchedule _result = null;
            // moveToFirst is false for an empty result, which makes the method return null. Only
            // the first row is read even if more exist.
            if (_cursor.moveToFirst()) {
                _result = new JobSchedule();
                final long _tmpJobUuid;
                // job_uuid is read as a long, matching how getJobId is bound on insert and update.
                _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                _result.setJobId(_tmpJobUuid);
                final int _tmpAssignedTo;
                _tmpAssignedTo = _cursor.getInt(_cursorIndexOfAssignedTo);
                _result.setAssignedTo(_tmpAssignedTo);
                final String _tmpJobName;
                // A NULL column yields a null String field. Reading it with getString without the
                // check is not relied on, so an absent name stays null instead of taking some
                // placeholder value.
                if (_cursor.isNull(_cursorIndexOfJobName)) {
                    _tmpJobName = null;
                } else {
                    _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                }
                _result.setJobName(_tmpJobName);
                final String _tmpJobDesc;
                if (_cursor.isNull(_cursorIndexOfJobDesc)) {
                    _tmpJobDesc = null;
                } else {
                    _tmpJobDesc = _cursor.getString(_cursorIndexOfJobDesc);
                }
                _result.setJobDesc(_tmpJobDesc);
                final boolean _tmpIsActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                // Any nonzero stored value counts as enabled; for example 1 and 2 both give true,
                // and only 0 gives false.
                _tmpIsActive = _tmp != 0;
                _result.setEnabled(_tmpIsActive);
                final int _tmpPriority;
                _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                _result.setPriority(_tmpPriority);
                final String _tmpJobData;
                if (_cursor.isNull(_cursorIndexOfJobData)) {
                    _tmpJobData = null;
                } else {
                    _tmpJobData = _cursor.getString(_cursorIndexOfJobData);
                }
                _result.setJobData(_tmpJobData);
                final String _tmpJobDataVersion;
                if (_cursor.isNull(_cursorIndexOfJobDataVersion)) {
                    _tmpJobDataVersion = null;
                } else {
                    _tmpJobDataVersion = _cursor.getString(_cursorIndexOfJobDataVersion);
                }
                _result.setJobDataVersion(_tmpJobDataVersion);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result.setType(_tmpType);
                final long _tmpCreateDate;
                // Dates come back as raw longs copied straight into the entity; no conversion
                // happens on this read path.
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
                final String _tmpLastHistoryUuid;
                if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                    _tmpLastHistoryUuid = null;
                } else {
                    _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                }
                _result.setLastHistoryUuid(_tmpLastHistoryUuid);
            } else {
                _result = null;
            }
            // Holds either the fully filled entity or null when no row matched.
            return _result;
        } finally {
            // Closing the cursor before releasing the query is required, because release puts the
            // query object back into a shared pool for reuse.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the newest job whose job_name matches the given LIKE pattern, or null if none match.
     * A null pattern is bound as NULL, and LIKE NULL is never true, so null always returns null.
     */
    @Override
    public JobSchedule findByCode(final String jobCode) {
        // LIKE treats % and _ in the argument as wildcards and, in SQLite, ignores ASCII case by
        // default: the pattern ab% matches both abc and ABx. ORDER BY create_date DESC with LIMIT
        // 1 picks the most recently created match; which row wins a tie on create_date is not
        // fixed.
        final String _sql = "SELECT * FROM job WHERE job_name LIKE ? ORDER BY create_date DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Binding NULL instead of a String keeps the argument count at one, which is what the
        // acquired query was sized for.
        if (jobCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, jobCode);
        }
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfAssignedTo = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_to");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfJobDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "job_desc");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfJobData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfJobDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");

            JobSchedule _result = null;
            // Because of the ORDER BY and LIMIT 1, the first row is the newest match and the only
            // one returned.
            if (_cursor.moveToFirst()) {
                _result = new JobSchedule();
                final long _tmpJobUuid;
                _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                _result.setJobId(_tmpJobUuid);
                final int _tmpAssignedTo;
                _tmpAssignedTo = _cursor.getInt(_cursorIndexOfAssignedTo);
                _result.setAssignedTo(_tmpAssignedTo);
                final String _tmpJobName;
                if (_cursor.isNull(_cursorIndexOfJobName)) {
                    _tmpJobName = null;
                } else {
                    _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                }
                _result.setJobName(_tmpJobName);
                final String _tmpJobDesc;
                if (_cursor.isNull(_cursorIndexOfJobDesc)) {
                    _tmpJobDesc = null;
                } else {
                    _tmpJobDesc = _cursor.getString(_cursorIndexOfJobDesc);
                }
                _result.setJobDesc(_tmpJobDesc);
                final boolean _tmpIsActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                _tmpIsActive = _tmp != 0;
                _result.setEnabled(_tmpIsActive);
                final int _tmpPriority;
                _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                _result.setPriority(_tmpPriority);
                final String _tmpJobData;
                if (_cursor.isNull(_cursorIndexOfJobData)) {
                    _tmpJobData = null;
                } else {
                    _tmpJobData = _cursor.getString(_cursorIndexOfJobData);
                }
                _result.setJobData(_tmpJobData);
                final String _tmpJobDataVersion;
                if (_cursor.isNull(_cursorIndexOfJobDataVersion)) {
                    _tmpJobDataVersion = null;
                } else {
                    _tmpJobDataVersion = _cursor.getString(_cursorIndexOfJobDataVersion);
                }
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
                final String _tmpLastHistoryUuid;
                if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                    _tmpLastHistoryUuid = null;
                } else {
                    _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                }
                _result.setLastHistoryUuid(_tmpLastHistoryUuid);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every job whose job_name matches the LIKE pattern, in whatever order SQLite yields
     * them, since the query has no ORDER BY. An empty list, never null, is returned when nothing
     * matches or the pattern is null.
     */
    @Override
    public List<JobSchedule> findByTitle(final String jobCode) {
        // Same wildcard and case rules as findByCode, but with no limit and no ordering.
        final String _sql = "SELECT * FROM job WHERE job_name like ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (jobCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, jobCode);
        }
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfAssignedTo = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_to");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfJobDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "job_desc");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfJobData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfJobDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");

            // getCount only sizes the list up front; the loop below decides how many items are
            // actually added.
            final List<JobSchedule> _result = new ArrayList<JobSchedule>(_cursor.getCount());
            // moveToNext starts before the first row, so every row, including the first, is
            // visited once; an empty cursor skips the loop entirely.
            while (_cursor.moveToNext()) {
                final JobSchedule _item;
                _item = new JobSchedule();
                final long _tmpJobUuid;
                _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                _item.setJobId(_tmpJobUuid);
                final int _tmpAssignedTo;
                _tmpAssignedTo = _cursor.getInt(_cursorIndexOfAssignedTo);
                _item.setAssignedTo(_tmpAssignedTo);
                final String _tmpJobName;
                if (_cursor.isNull(_cursorIndexOfJobName)) {
                    _tmpJobName = null;
                } else {
                    _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                }
                _item.setJobName(_tmpJobName);
                final String _tmpJobDesc;
                if (_cursor.isNull(_cursorIndexOfJobDesc)) {
                    _tmpJobDesc = null;
                } else {
                    _tmpJobDesc = _cursor.getString(_cursorIndexOfJobDesc);
                }
                _item.setJobDesc(_tmpJobDesc);
                final boolean _tmpIsActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                _tmpIsActive = _tmp != 0;
                _item.setEnabled(_tmpIsActive);
                final int _tmpPriority;
                _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                _item.setPriority(_tmpPriority);
                final String _tmpJobData;
                if (_cursor.isNull(_cursorIndexOfJobData)) {
                    _tmpJobData = null;
                } else {
                    _tmpJobData = _cursor.getString(_cursorIndexOfJobData);
                }
                _item.setJobData(_tmpJobData);
                final String _tmpJobDataVersion;
                if (_cursor.isNull(_cursorIndexOfJobDataVersion)) {
                    _tmpJobDataVersion = null;
                } else {
                    _tmpJobDataVersion = _cursor.getString(_cursorIndexOfJobDataVersion);
                }
                _item.setJobDataVersion(_tmpJobDataVersion);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                final long _tmpCreateDate;
                _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
                _item.setCreateDate(_tmpCreateDate);
                final int _tmpCreateId;
                _tmpCreateId = _cursor.getInt(_cursorIndexOfCreateId);
                _item.setCreateId(_tmpCreateId);
                final long _tmpUpdateDate;
                _tmpUpdateDate = _cursor.getLong(_cursorIndexOfUpdateDate);
                _item.setUpdateDate(_tmpUpdateDate);
                final int _tmpUpdateId;
                _tmpUpdateId = _cursor.getInt(_cursorIndexOfUpdateId);
                _item.setUpdateId(_tmpUpdateId);
                final String _tmpLastHistoryUuid;
                if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                    _tmpLastHistoryUuid = null;
                } else {
                    _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                }
                _item.setLastHistoryUuid(_tmpLastHistoryUuid);
                // Each row produces a new JobSchedule; items in the list are never shared or
                // reused.
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns all jobs, newest create_date first. Returns an empty list for an empty table. The
     * whole table is loaded into memory at once.
     */
    @Override
    public List<JobSchedule> getAll() {
        final String _sql = "SELECT * FROM job ORDER BY create_date DESC";
        // Zero arguments, so no bind calls follow.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfAssignedTo = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_to");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfJobDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "job_desc");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfJobData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfJobDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");

            // The list is sized from the cursor's row count to avoid growth while copying.
            final List<JobSchedule> _result = new ArrayList<JobSchedule>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final JobSchedule _item;
                _item = new JobSchedule();
                final long _tmpJobUuid;
                _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                _item.setJobId(_tmpJobUuid);
                final int _tmpAssignedTo;
                _tmpAssignedTo = _cursor.getInt(_cursorIndexOfAssignedTo);
                _item.setAssignedTo(_tmpAssignedTo);
                final String _tmpJobName;
                if (_cursor.isNull(_cursorIndexOfJobName)) {
                    _tmpJobName = null;
                } else {
                    _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                }
                _item.setJobName(_tmpJobName);
                final String _tmpJobDesc;
                if (_cursor.isNull(_cursorIndexOfJobDesc)) {
                    _tmpJobDesc = null;
                } else {
                    _tmpJobDesc = _cursor.getString(_cursorIndexOfJobDesc);
                }
                _item.setJobDesc(_tmpJobDesc);
                final boolean _tmpIsActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                _tmpIsActive = _tmp != 0;
                _item.setEnabled(_tmpIsActive);
                final int _tmpPriority;
                _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                _item.setPriority(_tmpPriority);
                final String _tmpJobData;
                if (_cursor.isNull(_cursorIndexOfJobData)) {
                    _tmpJobData = null;
                } else {
                    _tmpJobData = _cursor.getString(_cursorIndexOfJobData);
                }
                _item.setJobData(_tmpJobData);
                final String _tmpJobDataVersion;
                if (_cursor.isNull(_cursorIndexOfJobDataVersion)) {
                    _tmpJobDataVersion = null;
                } else {
                    _tmpJobDataVersion = _cursor.getString(_cursorIndexOfJobDataVersion);
                }
                _item.setJobDataVersion(_tmpJobDataVersion);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                final long _tmpCreateDate;
                _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
                _item.setCreateDate(_tmpCreateDate);
                final int _tmpCreateId;
                _tmpCreateId = _cursor.getInt(_cursorIndexOfCreateId);
                _item.setCreateId(_tmpCreateId);
                final long _tmpUpdateDate;
                _tmpUpdateDate = _cursor.getLong(_cursorIndexOfUpdateDate);
                _item.setUpdateDate(_tmpUpdateDate);
                final int _tmpUpdateId;
                _tmpUpdateId = _cursor.getInt(_cursorIndexOfUpdateId);
                _item.setUpdateId(_tmpUpdateId);
                final String _tmpLastHistoryUuid;
                if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                    _tmpLastHistoryUuid = null;
                } else {
                    _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                }
                _item.setLastHistoryUuid(_tmpLastHistoryUuid);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns one JobEntry per row of job whose type is in typeIds, newest first, each with the id
     * of a matching favs row or null. A null typeIds list throws on size before any query runs.
     */
    @Override
    public List<JobEntry> getSummaries(final List<Integer> typeIds) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Only fav_uuid is taken from favs, renamed favoriteId, so the job_uuid column read below
        // is the one from job; selecting f.* would put a second job_uuid in the result.
        _stringBuilder.append("SELECT j.*, f.fav_uuid as favoriteId ");
        _stringBuilder.append("FROM job as j ");
        // The left outer join keeps jobs that have no favs row; those get a NULL favoriteId. If
        // favs holds several rows for one job, that job appears once per favs row.
        _stringBuilder.append(
                "left outer join favs as f on j.job_uuid = f.job_uuid where j.type in (");
        // The IN list is built to match the list's length, so the SQL text differs for every list
        // size.
        final int _inputSize = typeIds.size();
        // Appends one placeholder per id, separated by commas: for three ids the clause reads
        // j.type in (?,?,?). For an empty list it reads in (), which SQLite accepts and which
        // matches no row, giving an empty result.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") ORDER BY j.create_date DESC");
        final String _sql = _stringBuilder.toString();
        // Argument count equals the number of ids; with three ids the pooled query is acquired for
        // three bindings.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Ids are bound in list order starting at index 1. A null entry binds NULL, and type =
        // NULL is never true, so null ids add no rows.
        for (final Integer _item : typeIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfAssignedTo = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_to");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfJobDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "job_desc");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfJobData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfJobDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");
            // Resolved from the alias given in the SELECT; the alias and this lookup must stay
            // identical.
            final int _cursorIndexOfFavoriteId = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteId");

            // Sized from the cursor; each row adds one JobEntry.
            final List<JobEntry> _result = new ArrayList<JobEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final JobEntry _item_1;
                final JobSchedule _tmpJob;
                // A JobSchedule is built unless all fourteen job columns are NULL. Since the rows
                // come from job, a job row is normally present; the all-NULL case leaves the
                // entry's job null.
                if (!(_cursor.isNull(_cursorIndexOfJobUuid) && _cursor.isNull(_cursorIndexOfAssignedTo) && _cursor.isNull(_cursorIndexOfJobName) && _cursor.isNull(_cursorIndexOfJobDesc) && _cursor.isNull(_cursorIndexOfIsActive) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfJobData) && _cursor.isNull(_cursorIndexOfJobDataVersion) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfCreateDate) && _cursor.isNull(_cursorIndexOfCreateId) && _cursor.isNull(_cursorIndexOfUpdateDate) && _cursor.isNull(_cursorIndexOfUpdateId) && _cursor.isNull(_cursorIndexOfLastHistoryUuid))) {
                    _tmpJob = new JobSchedule();
                    final long _tmpJobUuid;
                    _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                    _tmpJob.setJobId(_tmpJobUuid);
                    final int _tmpAssignedTo;
                    _tmpAssignedTo = _cursor.getInt(_cursorIndexOfAssignedTo);
                    _tmpJob.setAssignedTo(_tmpAssignedTo);
                    final String _tmpJobName;
                    if (_cursor.isNull(_cursorIndexOfJobName)) {
                        _tmpJobName = null;
                    } else {
                        _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                    }
                    _tmpJob.setJobName(_tmpJobName);
                    final String _tmpJobDesc;
                    if (_cursor.isNull(_cursorIndexOfJobDesc)) {
                        _tmpJobDesc = null;
                    } else {
                        _tmpJobDesc = _cursor.getString(_cursorIndexOfJobDesc);
                    }
                    _tmpJob.setJobDesc(_tmpJobDesc);
                    final boolean _tmpIsActive;
                    final int _tmp;
                    _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                    _tmpIsActive = _tmp != 0;
                    _tmpJob.setEnabled(_tmpIsActive);
                    final int _tmpPriority;
                    _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                    _tmpJob.setPriority(_tmpPriority);
                    final String _tmpJobData;
                    if (_cursor.isNull(_cursorIndexOfJobData)) {
                        _tmpJobData = null;
                    } else {
                        _tmpJobData = _cursor.getString(_cursorIndexOfJobData);
                    }
                    _tmpJob.setJobData(_tmpJobData);
                    final String _tmpJobDataVersion;
                    if (_cursor.isNull(_cursorIndexOfJobDataVersion)) {
                        _tmpJobDataVersion = null;
                    } else {
                        _tmpJobDataVersion = _cursor.getString(_cursorIndexOfJobDataVersion);
                    }
                    _tmpJob.setJobDataVersion(_tmpJobDataVersion);
                    final int _tmpType;
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    _tmpJob.setType(_tmpType);
                    final long _tmpCreateDate;
                    _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
                    _tmpJob.setCreateDate(_tmpCreateDate);
                    final int _tmpCreateId;
                    _tmpCreateId = _cursor.getInt(_cursorIndexOfCreateId);
                    _tmpJob.setCreateId(_tmpCreateId);
                    final long _tmpUpdateDate;
                    _tmpUpdateDate = _cursor.getLong(_cursorIndexOfUpdateDate);
                    _tmpJob.setUpdateDate(_tmpUpdateDate);
                    final int _tmpUpdateId;
                    _tmpUpdateId = _cursor.getInt(_cursorIndexOfUpdateId);
                    _tmpJob.setUpdateId(_tmpUpdateId);
                    final String _tmpLastHistoryUuid;
                    if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                        _tmpLastHistoryUuid = null;
                    } else {
                        _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                    }
                    _tmpJob.setLastHistoryUuid(_tmpLastHistoryUuid);
                } else {
                    // Reached only when every job column in the row is NULL.
                    _tmpJob = null;
                }
                // The wrapper is always created, even when its job is null, so the result has one
                // entry per joined row.
                _item_1 = new JobEntry();
                final Long _tmpFavoriteId;
                if (_cursor.isNull(_cursorIndexOfFavoriteId)) {
                    _tmpFavoriteId = null;
                } else {
                    _tmpFavoriteId = _cursor.getLong(_cursorIndexOfFavoriteId);
                }
                // The entry's setJobId receives the favorites id, not job_uuid; the job's own key
                // is inside the nested JobSchedule. A null here means the job has no matching favs
                // row.
                _item_1.setJobId(_tmpFavoriteId);
                _item_1.setJob(_tmpJob);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same join and type filter as getSummaries, limited to jobs whose create_date lies between
     * the two dates, both ends included, newest first.
     */
    @Override
    public List<JobEntry> getSummariesBetween(final List<Integer> typeIds, final Date startDate,
                                              final Date endDate) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT j.*, f.fav_uuid as favoriteId ");
        _stringBuilder.append("FROM job as j ");
        _stringBuilder.append(
                "left outer join favs as f on j.job_uuid = f.job_uuid where j.type in (");
        final int _inputSize = typeIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // BETWEEN includes both bounds, so a job created exactly at startDate or endDate is
        // returned. If startDate is later than endDate, no row matches.
        _stringBuilder.append(") and j.create_date between ");
        _stringBuilder.append("?");
        _stringBuilder.append(" and ");
        _stringBuilder.append("?");
        _stringBuilder.append(" ORDER BY j.create_date DESC");
        final String _sql = _stringBuilder.toString();
        // Type placeholders plus the two date bounds. With typeIds [1, 2], argCount is 4: types at
        // 1 and 2, start at 3, end at 4.
        final int _argCount = 0 + _inputSize + 1 + 1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final Integer _item : typeIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // Index of the start bound, just after the type ids; for two ids it is 3.
        _argIndex = 1 + _inputSize;
        // Date bounds are compared against the long stored in create_date. The stored value and
        // the one DateConverter.toTimestamp produces must use the same unit, or the range
        // compares mismatched numbers.
        final Long _tmp = DateConverter.toTimestamp(startDate);
        // When the conversion yields null, NULL is bound. A BETWEEN test with a NULL bound is
        // never true, so the whole result is then empty.
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        // Index of the end bound, the last placeholder; for two ids it is 4.
        _argIndex = 1 + _inputSize + 1;
        final Long _tmp_1 = DateConverter.toTimestamp(endDate);
        if (_tmp_1 == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp_1);
        }
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfAssignedTo = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_to");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfJobDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "job_desc");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfJobData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfJobDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");
            // Present because the SELECT renames fav_uuid; it is read after the job columns for
            // each row.
            final int _cursorIndexOfFavoriteId = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteId");

            final List<JobEntry> _result = new ArrayList<JobEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final JobEntry _item_1;
                final JobSchedule _tmpJob;
                // Same all-NULL guard as in getSummaries: the entry gets a null job only when
                // every job column is NULL.
                if (!(_cursor.isNull(_cursorIndexOfJobUuid) && _cursor.isNull(_cursorIndexOfAssignedTo) && _cursor.isNull(_cursorIndexOfJobName) && _cursor.isNull(_cursorIndexOfJobDesc) && _cursor.isNull(_cursorIndexOfIsActive) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfJobData) && _cursor.isNull(_cursorIndexOfJobDataVersion) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfCreateDate) && _cursor.isNull(_cursorIndexOfCreateId) && _cursor.isNull(_cursorIndexOfUpdateDate) && _cursor.isNull(_cursorIndexOfUpdateId) && _cursor.isNull(_cursorIndexOfLastHistoryUuid))) {
                    _tmpJob = new JobSchedule();
                    final long _tmpJobUuid;
                    _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                    _tmpJob.setJobId(_tmpJobUuid);
                    final int _tmpAssignedTo;
                    _tmpAssignedTo = _cursor.getInt(_cursorIndexOfAssignedTo);
                    _tmpJob.setAssignedTo(_tmpAssignedTo);
                    final String _tmpJobName;
                    if (_cursor.isNull(_cursorIndexOfJobName)) {
                        _tmpJobName = null;
                    } else {
                        _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                    }
                    _tmpJob.setJobName(_tmpJobName);
                    final String _tmpJobDesc;
                    if (_cursor.isNull(_cursorIndexOfJobDesc)) {
                        _tmpJobDesc = null;
                    } else {
                        _tmpJobDesc = _cursor.getString(_cursorIndexOfJobDesc);
                    }
                    _tmpJob.setJobDesc(_tmpJobDesc);
                    final boolean _tmpIsActive;
                    final int _tmp_2;
                    _tmp_2 = _cursor.getInt(_cursorIndexOfIsActive);
                    _tmpIsActive = _tmp_2 != 0;
                    _tmpJob.setEnabled(_tmpIsActive);
                    final int _tmpPriority;
                    _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                    _tmpJob.setPriority(_tmpPriority);
                    final String _tmpJobData;
                    if (_cursor.isNull(_cursorIndexOfJobData)) {
                        _tmpJobData = null;
                    } else {
                        _tmpJobData = _cursor.getString(_cursorIndexOfJobData);
                    }
                    _tmpJob.setJobData(_tmpJobData);
                    final String _tmpJobDataVersion;
                    if (_cursor.isNull(_cursorIndexOfJobDataVersion)) {
                        _tmpJobDataVersion = null;
                    } else {
                        _tmpJobDataVersion = _cursor.getString(_cursorIndexOfJobDataVersion);
                    }
                    _tmpJob.setJobDataVersion(_tmpJobDataVersion);
                    final int _tmpType;
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    _tmpJob.setType(_tmpType);
                    final long _tmpCreateDate;
                    _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
                    _tmpJob.setCreateDate(_tmpCreateDate);
                    final int _tmpCreateId;
                    _tmpCreateId = _cursor.getInt(_cursorIndexOfCreateId);
                    _tmpJob.setCreateId(_tmpCreateId);
                    final long _tmpUpdateDate;
                    _tmpUpdateDate = _cursor.getLong(_cursorIndexOfUpdateDate);
                    _tmpJob.setUpdateDate(_tmpUpdateDate);
                    final int _tmpUpdateId;
                    _tmpUpdateId = _cursor.getInt(_cursorIndexOfUpdateId);
                    _tmpJob.setUpdateId(_tmpUpdateId);
                    final String _tmpLastHistoryUuid;
                    if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                        _tmpLastHistoryUuid = null;
                    } else {
                        _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                    }
                    _tmpJob.setLastHistoryUuid(_tmpLastHistoryUuid);
                } else {
                    _tmpJob = null;
                }
                _item_1 = new JobEntry();
                final Long _tmpFavoriteId;
                if (_cursor.isNull(_cursorIndexOfFavoriteId)) {
                    _tmpFavoriteId = null;
                } else {
                    _tmpFavoriteId = _cursor.getLong(_cursorIndexOfFavoriteId);
                }
                // As in getSummaries, the favorites id, not the job key, goes into the entry's
                // setJobId; the job key stays in the nested JobSchedule.
                _item_1.setJobId(_tmpFavoriteId);
                _item_1.setJob(_tmpJob);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Finds some job whose name matches the pattern but whose key differs from jobSchedId, or null
     * if there is none. With no ORDER BY, which match comes back when several exist is not fixed.
     */
    @Override
    public JobSchedule findByIdAndTitle(final long jobSchedId, final String jobCode) {
        // The key test uses <>, so the row with id jobSchedId is excluded even if its name
        // matches. A null name pattern yields no rows and hence null.
        final String _sql = "SELECT * FROM job WHERE job_name LIKE ?  AND job_uuid <> ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (jobCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, jobCode);
        }
        // The argument order follows the SQL: the name pattern at 1, the excluded key at 2.
        _argIndex = 2;
        // The key is bound as a long, matching how job_uuid is written by the adapters.
        _statement.bindLong(_argIndex, jobSchedId);
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfAssignedTo = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_to");
            final int _cursorIndexOfJobName = CursorUtil.getColumnIndexOrThrow(_cursor, "job_name");
            final int _cursorIndexOfJobDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "job_desc");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfJobData = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data");
            final int _cursorIndexOfJobDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "job_data_version");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final int _cursorIndexOfLastHistoryUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "last_history_uuid");

            JobSchedule _result = null;
            // Only the first matching row is mapped, since LIMIT 1 allows at most one.
            if (_cursor.moveToFirst()) {
                _result = new JobSchedule();
                final long _tmpJobUuid;
                _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                _result.setJobId(_tmpJobUuid);
                final int _tmpAssignedTo;
                _tmpAssignedTo = _cursor.getInt(_cursorIndexOfAssignedTo);
                _result.setAssignedTo(_tmpAssignedTo);
                final String _tmpJobName;
                if (_cursor.isNull(_cursorIndexOfJobName)) {
                    _tmpJobName = null;
                } else {
                    _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
                }
                _result.setJobName(_tmpJobName);
                final String _tmpJobDesc;
                if (_cursor.isNull(_cursorIndexOfJobDesc)) {
                    _tmpJobDesc = null;
                } else {
                    _tmpJobDesc = _cursor.getString(_cursorIndexOfJobDesc);
                }
                _result.setJobDesc(_tmpJobDesc);
                final boolean _tmpIsActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                _tmpIsActive = _tmp != 0;
                _result.setEnabled(_tmpIsActive);
                final int _tmpPriority;
                _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                _result.setPriority(_tmpPriority);
                final String _tmpJobData;
                if (_cursor.isNull(_cursorIndexOfJobData)) {
                    _tmpJobData = null;
                } else {
                    _tmpJobData = _cursor.getString(_cursorIndexOfJobData);
                }
                _result.setJobData(_tmpJobData);
                final String _tmpJobDataVersion;
                if (_cursor.isNull(_cursorIndexOfJobDataVersion)) {
                    _tmpJobDataVersion = null;
                } else {
                    _tmpJobDataVersion = _cursor.getString(_cursorIndexOfJobDataVersion);
                }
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
                final String _tmpLastHistoryUuid;
                if (_cursor.isNull(_cursorIndexOfLastHistoryUuid)) {
                    _tmpLastHistoryUuid = null;
                } else {
                    _tmpLastHistoryUuid = _cursor.getString(_cursorIndexOfLastHistoryUuid);
                }
                _result.setLastHistoryUuid(_tmpLastHistoryUuid);
            } else {
                _result = null;
            }
            // Either the matching entity or null; the caller gets no count of how many other jobs
            // matched.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}

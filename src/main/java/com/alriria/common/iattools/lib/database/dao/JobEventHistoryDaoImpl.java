/*
 * Maps JobRecord objects to and from job_event_history rows. Inserts and batch updates each run
 * inside a transaction, through two adapters built once in the constructor that share bindRecord
 * for positions 1 to 16. Every read acquires a pooled RoomSQLiteQuery, turns each cursor row into
 * a JobRecord with readRecord and releases the query in a finally block. getSummariesBetween
 * builds its SQL at call time, because the IN list grows with the number of job types, and pairs
 * each record with the favourite id from the joined favs table.
 */
package com.alriria.common.iattools.lib.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alriria.common.iattools.lib.database.converter.DateConverter;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.model.LogRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Room-style DAO over the job_event_history table. JobRecord fields are bound in the order of
 * its parcel, which is the table's column order.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JobEventHistoryDaoImpl implements RecordDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<JobRecord> __insertionAdapterOfJobRecord;

    private final EntityDeletionOrUpdateAdapter<JobRecord> __updateAdapterOfJobRecord;

    // The column order in both adapters' queries must match positions 1 to 16 in bindRecord, since
    // both bind through it.
    public JobEventHistoryDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfJobRecord = new EntityInsertionAdapter<JobRecord>(__db) {
            @Override
            public String createQuery() {
                // nullif lets an id of 0 take the next autoincrement value.
                return "INSERT OR ABORT INTO `job_event_history` (`history_uuid`,`job_uuid`,`device_id`,`job_start_time`,`job_tot_time`,`job_history_data`,`job_history_data_version`,`create_date`,`create_id`,`last_log_id`,`last_job_index`,`device_serial_id`,`device_unique_id`,`job_name`,`job_type`,`session_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, JobRecord value) {
                bindRecord(stmt, value);
            }
        };
        this.__updateAdapterOfJobRecord = new EntityDeletionOrUpdateAdapter<JobRecord>(__db) {
            @Override
            public String createQuery() {
                // The key appears twice: history_uuid is set from position 1 and matched at
                // position 17, both from getId, so this query updates a row in place and never
                // moves it to another key.
                return "UPDATE OR ABORT `job_event_history` SET `history_uuid` = ?,`job_uuid` = ?,`device_id` = ?,`job_start_time` = ?,`job_tot_time` = ?,`job_history_data` = ?,`job_history_data_version` = ?,`create_date` = ?,`create_id` = ?,`last_log_id` = ?,`last_job_index` = ?,`device_serial_id` = ?,`device_unique_id` = ?,`job_name` = ?,`job_type` = ?,`session_id` = ? WHERE `history_uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, JobRecord value) {
                bindRecord(stmt, value);
                // A record whose id matches no row changes nothing and adds 0 to the count
                // updateAll returns.
                stmt.bindLong(17, value.getId());
            }
        };
    }

    // Binds SQL NULL for a null string instead of passing null to bindString; every String field
    // of a record goes through here.
    private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    // Positions 1 to 16 follow the column list in both queries.
    private static void bindRecord(SupportSQLiteStatement stmt, JobRecord value) {
        // The getters do not share their columns' names, so any change here must be mirrored in
        // readRecord: position 2 writes getName to job_uuid, and readRecord reads job_uuid back
        // through setName.
        stmt.bindLong(1, value.getId());
        bindString(stmt, 2, value.getName());
        bindString(stmt, 3, value.getOwner());
        stmt.bindLong(4, value.getCreatedAt());
        stmt.bindLong(5, value.getUpdatedAt());
        bindString(stmt, 6, value.getTag());
        bindString(stmt, 7, value.getCategory());
        stmt.bindLong(8, value.getVersion());
        stmt.bindLong(9, value.getStatus());
        stmt.bindLong(10, value.getLastRunAt());
        stmt.bindLong(11, value.getErrorCode());
        bindString(stmt, 12, value.getMessage());
        bindString(stmt, 13, value.getDetail());
        bindString(stmt, 14, value.getPayload());
        bindString(stmt, 15, value.getSource());
        bindString(stmt, 16, value.getReference());
    }

    // Columns are looked up by name, so the extra logId column of the summaries is skipped.
    private static JobRecord readRecord(Cursor cursor) {
        final JobRecord _item = new JobRecord();
        // getColumnIndexOrThrow throws when a column is absent, so every query whose rows come
        // here must select all sixteen columns, as SELECT * and e.* do.
        _item.setId(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "history_uuid")));
        _item.setName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "job_uuid")));
        _item.setOwner(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "device_id")));
        _item.setCreatedAt(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "job_start_time")));
        _item.setUpdatedAt(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "job_tot_time")));
        _item.setTag(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "job_history_data")));
        _item.setCategory(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "job_history_data_version")));
        _item.setVersion(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "create_date")));
        _item.setStatus(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "create_id")));
        _item.setLastRunAt(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "last_log_id")));
        _item.setErrorCode(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "last_job_index")));
        _item.setMessage(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "device_serial_id")));
        _item.setDetail(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "device_unique_id")));
        _item.setPayload(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "job_name")));
        _item.setSource(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "job_type")));
        _item.setReference(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "session_id")));
        return _item;
    }

    private List<JobRecord> queryRecords(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and without a cancellation signal; this method
        // owns the cursor until the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<JobRecord> _result = new ArrayList<JobRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(readRecord(_cursor));
            }
            return _result;
        } finally {
            // Closing and releasing happen even when readRecord throws; after release the
            // statement goes back to Room's pool and must not be touched.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insert(final JobRecord job) {
        __db.assertNotSuspendingTransaction();
        // If insertAndReturnId throws, for example when the OR ABORT insert hits a constraint,
        // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
        __db.beginTransaction();
        try {
            final long _result = __insertionAdapterOfJobRecord.insertAndReturnId(job);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int updateAll(final JobRecord... records) {
        __db.assertNotSuspendingTransaction();
        int _total = 0;
        __db.beginTransaction();
        try {
            // handleMultiple runs the UPDATE once per record and sums the rows changed: three
            // records of which two exist give 2. A throw on any record skips
            // setTransactionSuccessful, so none of the updates are kept.
            _total += __updateAdapterOfJobRecord.handleMultiple(records);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    // The id is text; SQLite compares it to the integer key as a number. No match gives null.
    @Override
    public JobRecord findByUuid(final String id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM job_event_history WHERE history_uuid = ? LIMIT 1", 1);
        // A null id binds NULL, and history_uuid = NULL is never true in SQL, so a null id always
        // yields null.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        final List<JobRecord> _result = queryRecords(_statement);
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public List<JobRecord> getAll() {
        return queryRecords(RoomSQLiteQuery.acquire("SELECT * FROM job_event_history ORDER BY create_date DESC", 0));
    }

    @Override
    public List<LogRecord> getSummaries(final List<Integer> jobIds) {
        return getSummariesBetween(jobIds, null, null);
    }

    /**
     * Events whose job_type is one of the given types, newest first. logId is the favourite id
     * of the event's job, or null when the job is no favourite. With both dates, only events
     * whose create_date lies between them (both ends included) are returned.
     */
    @Override
    public List<LogRecord> getSummariesBetween(final List<Integer> jobIds, final Date startIn, final Date endIn) {
        // The range needs both dates: with only one of them the date filter is dropped entirely,
        // not applied on one side.
        final boolean _range = startIn != null && endIn != null;
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT e.*, f.fav_uuid as logId FROM job_event_history as e ");
        _stringBuilder.append("left outer join favs as f on e.job_uuid = f.job_uuid where e.job_type in (");
        // jobIds must not be null, as size() is called on it; an empty list gives in (), which
        // SQLite accepts and which matches no row.
        final int _inputSize = jobIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(_range ? ") and e.create_date between ? and ?" : ")");
        _stringBuilder.append(" ORDER BY e.create_date DESC");
        // The argument count must equal the placeholders written above: three types with both
        // dates give 3 + 2 = 5.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + (_range ? 2 : 0));
        int _argIndex = 1;
        for (final Integer _item : jobIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // Dates follow the type placeholders: with types [4, 7] the start goes to position 3 and
        // the end to position 4, in the order of "between ? and ?".
        if (_range) {
            // create_date is compared with the values DateConverter.toTimestamp gives, so the
            // column must hold timestamps in that same form.
            _statement.bindLong(_argIndex, DateConverter.toTimestamp(startIn));
            _statement.bindLong(_argIndex + 1, DateConverter.toTimestamp(endIn));
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Looked up once before the loop; throws when the query lacks the alias, so the SELECT
            // must keep "as logId".
            final int _cursorIndexOfLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "logId");
            final List<LogRecord> _result = new ArrayList<LogRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LogRecord _item_1 = new LogRecord();
                // The isNull check keeps events without a favourite at null; getLong alone would
                // give 0 for them.
                _item_1.setLogId(_cursor.isNull(_cursorIndexOfLogId) ? null : _cursor.getLong(_cursorIndexOfLogId));
                _item_1.setRecord(readRecord(_cursor));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // JobRecord holds only strings and numbers, so no type converters are needed.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

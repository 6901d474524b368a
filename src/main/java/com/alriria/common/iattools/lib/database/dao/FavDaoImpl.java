/*
 * Reads and writes JobStats rows in the favs table through Room's runtime helpers. It offers an
 * upsert that returns the row id, a single-row lookup by job_uuid, a full list ordered by
 * create_date, and a delete by fav_uuid. The constructor compiles the insert adapter and the
 * shared delete statement once against the given RoomDatabase, and the methods reuse them. Writes
 * run inside a transaction that commits only when setTransactionSuccessful is reached. Reads take
 * a pooled RoomSQLiteQuery and release it, with the cursor, in a finally block, mapping columns by
 * name into new JobStats objects.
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

import com.alriria.common.iattools.lib.database.entity.JobStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class FavDaoImpl implements JobDao {
    /**
     * Every query, statement and transaction runs on this database, and the adapters built in the
     * constructor are bound to it as well.
     */
    private final RoomDatabase __db;

    /**
     * Built once in the constructor, so every insert call rebinds the same INSERT OR REPLACE
     * statement instead of preparing new SQL.
     */
    private final EntityInsertionAdapter<JobStats> __insertionAdapterOfJobStats;

    /**
     * Holds one compiled DELETE: acquire hands it out and release gives it back, so repeated calls
     * can reuse it rather than recompiling.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public FavDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfJobStats = new EntityInsertionAdapter<JobStats>(__db) {
            @Override
            public void bind(SupportSQLiteStatement stmt, JobStats value) {
                // Binding is positional. Fav id, job id, create date, create id, update date and
                // update id go into fav_uuid, job_uuid, create_date, create_id, update_date and
                // update_id in that order, so this getter order must follow the column list in
                // createQuery.
                stmt.bindLong(1, value.getFavId());
                stmt.bindLong(2, value.getJobId());
                stmt.bindLong(3, value.getCreateDate());
                stmt.bindLong(4, value.getCreateId());
                stmt.bindLong(5, value.getUpdateDate());
                stmt.bindLong(6, value.getUpdateId());
            }

            @Override
            public String createQuery() {
                // nullif stores a fav id of 0 as NULL in fav_uuid. OR REPLACE removes any row that
                // clashes on a unique key before inserting, so writing an existing key overwrites
                // it instead of throwing.
                return "INSERT OR REPLACE INTO `favs` (`fav_uuid`,`job_uuid`,`create_date`,`create_id`,`update_date`,`update_id`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        // The update adapter is built but never kept.
        new EntityDeletionOrUpdateAdapter<JobStats>(__db) {
            @Override
            public void bind(SupportSQLiteStatement stmt, JobStats value) {
                stmt.bindLong(1, value.getFavId());
                stmt.bindLong(2, value.getJobId());
                stmt.bindLong(3, value.getCreateDate());
                stmt.bindLong(4, value.getCreateId());
                stmt.bindLong(5, value.getUpdateDate());
                stmt.bindLong(6, value.getUpdateId());
                // The seventh value fills the WHERE clause, so the target row is found by its own
                // fav id in fav_uuid.
                stmt.bindLong(7, value.getFavId());
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `favs` SET `fav_uuid` = ?,`job_uuid` = ?,`create_date` = ?,`create_id` = ?,`update_date` = ?,`update_id` = ? WHERE `fav_uuid` = ?";
            }
        };
        // The same DELETE text serves every deleteById call, and only the bound value changes
        // between calls.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM favs WHERE fav_uuid = ?";
                return _query;
            }
        };
    }

    @Override
    public long insert(final JobStats item) {
        // Throws if called from inside a suspending transaction, where this blocking call can't
        // take part.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // insertAndReturnId runs the insert and returns the row id SQLite reports for it. With
            // OR REPLACE, writing a key that already exists removes the old row, and the id
            // returned belongs to the new one.
            long _result = __insertionAdapterOfJobStats.insertAndReturnId(item);
            // Without this mark, endTransaction in the finally block rolls the insert back, which
            // is what happens when insertAndReturnId throws.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public JobStats findById(final long jobId) {
        // job_uuid holds the value JobStats carries as jobId, not its favId.
        final String _sql = "SELECT * FROM favs WHERE job_uuid = ?";
        // Takes a pooled query with one bind slot, and release in the finally block hands it back
        // to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, jobId);
        __db.assertNotSuspendingTransaction();
        // Passing false asks for the live cursor rather than a copied one, and null means the
        // query has no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so their order in the table doesn't matter, but a
            // missing column throws here.
            final int _cursorIndexOfFavUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_uuid");
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            final JobStats _result;
            // Only the first matching row is read. Further rows with the same job_uuid are
            // ignored, and no match returns null.
            if (_cursor.moveToFirst()) {
                _result = new JobStats();
                final long _tmpFavUuid;
                _tmpFavUuid = _cursor.getLong(_cursorIndexOfFavUuid);
                _result.setFavId(_tmpFavUuid);
                final long _tmpJobUuid;
                _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                _result.setJobId(_tmpJobUuid);
                final long _tmpCreateDate;
                _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
                _result.setCreateDate(_tmpCreateDate);
                final int _tmpCreateId;
                _tmpCreateId = _cursor.getInt(_cursorIndexOfCreateId);
                _result.setCreateId(_tmpCreateId);
                final long _tmpUpdateDate;
                _tmpUpdateDate = _cursor.getLong(_cursorIndexOfUpdateDate);
                _result.setUpdateDate(_tmpUpdateDate);
                final long _tmpUpdateId;
                _tmpUpdateId = _cursor.getLong(_cursorIndexOfUpdateId);
                _result.setUpdateId(_tmpUpdateId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the query released on every path, including when a column
            // lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<JobStats> getAll() {
        // Rows come back with the largest create_date first.
        final String _sql = "SELECT * FROM favs order by create_date desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfFavUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_uuid");
            final int _cursorIndexOfJobUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "job_uuid");
            final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
            final int _cursorIndexOfCreateId = CursorUtil.getColumnIndexOrThrow(_cursor, "create_id");
            final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "update_date");
            final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
            // Presized to the row count, so an empty table gives an empty list, never null.
            final List<JobStats> _result = new ArrayList<JobStats>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while (_cursor.moveToNext()) {
                final JobStats _item;
                _item = new JobStats();
                final long _tmpFavUuid;
                _tmpFavUuid = _cursor.getLong(_cursorIndexOfFavUuid);
                _item.setFavId(_tmpFavUuid);
                final long _tmpJobUuid;
                _tmpJobUuid = _cursor.getLong(_cursorIndexOfJobUuid);
                _item.setJobId(_tmpJobUuid);
                final long _tmpCreateDate;
                _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
                _item.setCreateDate(_tmpCreateDate);
                final int _tmpCreateId;
                _tmpCreateId = _cursor.getInt(_cursorIndexOfCreateId);
                _item.setCreateId(_tmpCreateId);
                final long _tmpUpdateDate;
                _tmpUpdateDate = _cursor.getLong(_cursorIndexOfUpdateDate);
                _item.setUpdateDate(_tmpUpdateDate);
                final long _tmpUpdateId;
                _tmpUpdateId = _cursor.getLong(_cursorIndexOfUpdateId);
                _item.setUpdateId(_tmpUpdateId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteById(final long jobId) {
        __db.assertNotSuspendingTransaction();
        // The statement stays checked out from acquire until release in the finally block, so
        // binding and execution happen while it is held.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The argument fills the fav_uuid condition of the DELETE.
        _stmt.bindLong(_argIndex, jobId);
        __db.beginTransaction();
        try {
            // The count of affected rows is discarded, so deleting an id that isn't present
            // completes without error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release runs after endTransaction and even when the delete throws, so the shared
            // statement is always handed back.
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    /**
     * Returns an empty list because no type converters are needed: every column is bound and read
     * as a plain number.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

/*
 * Inserts JobInfo values into job_device_history through a Room insertion adapter built once per
 * database. Each insert binds six values and runs in its own transaction, which commits only if
 * the insert succeeds.
 */
package com.alriria.common.iattools.lib.database.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alriria.common.iattools.lib.database.entity.JobInfo;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class JobDeviceHistoryDaoImpl implements JobDeviceHistoryDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<JobInfo> __insertionAdapterOfJobInfo;

    public JobDeviceHistoryDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfJobInfo = new EntityInsertionAdapter<JobInfo>(__db) {
            @Override
            public void bind(SupportSQLiteStatement stmt, JobInfo value) {
                // Title, description, owner and group bind to positions 1 to 4. Each binds as NULL
                // when its getter returns null and as text otherwise.
                if (value.getTitle() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getTitle());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDescription());
                }
                if (value.getOwner() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getOwner());
                }
                if (value.getGroup() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getGroup());
                }
                // createdAt and priority bind as integers to positions 5 and 6, so all six
                // placeholders in the query get a value.
                stmt.bindLong(5, value.getCreatedAt());
                stmt.bindLong(6, value.getPriority());
            }

            @Override
            public String createQuery() {
                // OR FAIL stops the statement on a constraint violation and raises an error rather
                // than replacing an existing row.
                return "INSERT OR FAIL INTO `job_device_history` (`job_device_history_uuid`,`job_uuid`,`jobDataVersion`,`device_id`,`create_date`,`create_id`) VALUES (?,?,?,?,?,?)";
            }
        };
    }

    @Override
    public void insert(final JobInfo device) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls
            // the transaction back.
            __insertionAdapterOfJobInfo.insert(device);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * No type converters are registered for this DAO.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

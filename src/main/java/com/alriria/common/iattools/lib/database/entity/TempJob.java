/*
 * Room entity mapped to the temp_job table, one object per row, with job_uuid as primary key.
 * Column names come from the @ColumnInfo annotations; type has none, so its column is named after
 * the field. TempJobDaoImpl reads and writes these fields only through the getters and setters,
 * using the same column names.
 */
package com.alriria.common.iattools.lib.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "temp_job")
public class TempJob {
    /**
     * The key is supplied by the caller, since autoGenerate is not set. A new object keeps jobUuid
     * 0, so inserting two objects whose key was never set makes the second insert fail on the
     * duplicate key.
     */
    @PrimaryKey
    @ColumnInfo(name = "job_uuid")
    long jobUuid;

    @ColumnInfo(name = "job_name")
    String jobName;

    /**
     * New rows start inactive; the DAO stores this as 1 or 0 in is_active.
     */
    @ColumnInfo(name = "is_active")
    boolean active = false;

    @ColumnInfo(name = "job_data")
    String jobData;

    @ColumnInfo(name = "job_data_version")
    String jobDataVersion;

    int type;

    @ColumnInfo(name = "create_date")
    long createDate;

    @ColumnInfo(name = "create_id")
    int createId;

    @ColumnInfo(name = "update_date")
    long updateDate;

    @ColumnInfo(name = "update_id")
    int updateId;

    @ColumnInfo(name = "last_history_uuid")
    String lastHistoryUuid;

    public TempJob() {
    }

    public long getCreateDate() {
        return createDate;
    }

    public int getCreateId() {
        return createId;
    }

    public String getJobData() {
        return jobData;
    }

    public String getJobDataVersion() {
        return jobDataVersion;
    }

    public long getJobUuid() {
        return jobUuid;
    }

    public String getLastHistoryUuid() {
        return lastHistoryUuid;
    }

    public String getJobName() {
        return jobName;
    }

    public int getType() {
        return type;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public int getUpdateId() {
        return updateId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setCreateId(int createId) {
        this.createId = createId;
    }

    public void setJobData(String jobData) {
        this.jobData = jobData;
    }

    public void setJobDataVersion(String jobDataVersion) {
        this.jobDataVersion = jobDataVersion;
    }

    public void setJobUuid(long jobUuid) {
        this.jobUuid = jobUuid;
    }

    public void setLastHistoryUuid(String lastHistoryUuid) {
        this.lastHistoryUuid = lastHistoryUuid;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setUpdateId(int updateId) {
        this.updateId = updateId;
    }
}

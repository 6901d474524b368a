package com.alriria.common.iattools.lib.database.entity;

/**
 * One row of the favs table; each field holds one column (favId is fav_uuid, jobId is job_uuid,
 * createDate is create_date, createId is create_id, updateDate is update_date, updateId is
 * update_id). Nothing derives updateDate from createDate; callers set each one. updateId and
 * createId start at 0.
 */
public class JobStats
{
    long favId;
    long jobId;
    long createDate;
    int createId;
    long updateDate;
    long updateId;

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public int getCreateId() {
        return createId;
    }

    public void setCreateId(int createId) {
        this.createId = createId;
    }

    public long getJobId() {
        return jobId;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setFavId(long favId) {
        this.favId = favId;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public long getUpdateId() {
        return updateId;
    }

    public long getFavId() {
        return favId;
    }
}

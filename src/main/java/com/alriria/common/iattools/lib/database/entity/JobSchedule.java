/*
 * Mutable holder for one job definition, read and written only through getters and setters that do
 * nothing beyond a single field read or write. Two fields have non-default starting values; all
 * others begin at 0 or null until set.
 */
package com.alriria.common.iattools.lib.database.entity;

/**
 * One row of the job table; each field holds one column (jobName is job_name, jobId is job_uuid).
 * jobName, jobDesc, jobData (the steps as JSON) and jobDataVersion are kept as raw strings and
 * never parsed here. No value is checked.
 */
public class JobSchedule {
    long jobId;
    String jobData;
    String jobDataVersion;
    String jobDesc;
    String lastHistoryUuid;
    String jobName;
    /**
     * updateDate and createDate are long while updateId, createId and assignedTo are int; setting
     * one never changes another, so callers must keep dates and ids in step themselves.
     */
    long updateDate;
    int updateId;
    int assignedTo;
    int type;
    int createId;
    long createDate;
    /**
     * Starts true, so a new schedule is enabled unless setEnabled(false) is called.
     */
    boolean enabled = true;
    /**
     * Starts at 1 rather than 0, so a schedule whose priority is never set reads 1 from
     * getPriority.
     */
    int priority = 1;

    public JobSchedule() {
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public int getUpdateId() {
        return updateId;
    }

    public int getAssignedTo() {
        return assignedTo;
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

    public String getJobDesc() {
        return jobDesc;
    }

    public long getJobId() {
        return jobId;
    }

    public String getLastHistoryUuid() {
        return lastHistoryUuid;
    }

    public String getJobName() {
        return jobName;
    }

    public int getPriority() {
        return priority;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAssignedTo(int assignedTo) {
        this.assignedTo = assignedTo;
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

    public void setJobDesc(String jobDesc) {
        this.jobDesc = jobDesc;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setLastHistoryUuid(String lastHistoryUuid) {
        this.lastHistoryUuid = lastHistoryUuid;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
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

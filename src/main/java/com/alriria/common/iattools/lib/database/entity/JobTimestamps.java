/*
 * Mutable holder for a label and ten long time values of a job: start, end, last and next run,
 * success, failure, retry, created, modified and expiry. Every value is set and read
 * independently, and no method compares or orders them, so nothing keeps start before end or
 * nextRunTime after lastRunTime. Unset times read 0 and the label reads null.
 */
package com.alriria.common.iattools.lib.database.entity;

public class JobTimestamps
{
    String label;
    long startTime;
    long endTime;
    long lastRunTime;
    long nextRunTime;
    long successTime;
    long failureTime;
    long retryTime;
    long createdTime;
    long modifiedTime;
    /**
     * Stored as given; no method checks it against another time, so an expired value is not
     * detected by this class.
     */
    long expiresTime;

    public JobTimestamps() {
    }

    public long getEndTime() {
        return endTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public long getFailureTime() {
        return failureTime;
    }

    public String getLabel() {
        return label;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public long getRetryTime() {
        return retryTime;
    }

    public long getNextRunTime() {
        return nextRunTime;
    }

    public long getSuccessTime() {
        return successTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public void setFailureTime(long failureTime) {
        this.failureTime = failureTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setRetryTime(long retryTime) {
        this.retryTime = retryTime;
    }

    public void setNextRunTime(long nextRunTime) {
        this.nextRunTime = nextRunTime;
    }

    public void setSuccessTime(long successTime) {
        this.successTime = successTime;
    }
}

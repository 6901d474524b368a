package com.alriria.common.iattools.lib.database.entity;

/**
 * durationMs is set independently of the timestamps; for example, startedAt 1000 and finishedAt
 * 4000 yield 3000 only if the caller sets it. Count and status start at 0.
 */
public class JobStats
{
    long jobId;
    long startedAt;
    long finishedAt;
    int status;
    long durationMs;
    long count;

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public long getCount() {
        return count;
    }

    public long getJobId() {
        return jobId;
    }
}

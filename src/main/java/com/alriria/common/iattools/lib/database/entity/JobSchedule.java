package com.alriria.common.iattools.lib.database.entity;

/**
 * Schedule holder. startTime, endTime, tz and cron are kept as raw strings and never parsed here.
 * Retry and runCount are not checked against maxRetry or repeat.
 */
public class JobSchedule {
    long jobId;
    String startTime;
    String endTime;
    String tz;
    String label;
    String cron;
    long lastRun;
    int retry;
    int repeat;
    int maxRetry;
    int runCount;
    long nextRun;
    /**
     * A new schedule starts enabled; callers must disable it explicitly.
     */
    boolean enabled = true;
    /**
     * Backs getPriority and setPriority, which start at 1 rather than 0.
     */
    int priority1 = 1;

    public JobSchedule() {
    }

    public long getLastRun() {
        return lastRun;
    }

    public int getRetry() {
        return retry;
    }

    public int getRepeat() {
        return repeat;
    }

    public long getNextRun() {
        return nextRun;
    }

    public int getRunCount() {
        return runCount;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTz() {
        return tz;
    }

    public long getJobId() {
        return jobId;
    }

    public String getLabel() {
        return label;
    }

    public String getCron() {
        return cron;
    }

    public int getPriority() {
        return priority1;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setNextRun(long nextRun) {
        this.nextRun = nextRun;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public void setPriority(int priority) {
        this.priority1 = priority;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public void setLastRun(long lastRun) {
        this.lastRun = lastRun;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }
}

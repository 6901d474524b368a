/*
 * Pairs a JobSchedule with a Long job id through plain getters and setters; either may be null,
 * and no check ties the id to the schedule.
 */
package com.alriria.common.iattools.lib.database.model;

import com.alriria.common.iattools.lib.database.entity.JobSchedule;

public class JobEntry {
    private JobSchedule job;
    private Long jobId;

    public Long getJobId() {
        return jobId;
    }

    public JobSchedule getJob() {
        return job;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public void setJob(JobSchedule job) {
        this.job = job;
    }
}

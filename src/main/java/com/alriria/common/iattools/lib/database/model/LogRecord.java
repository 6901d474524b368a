/*
 * Holds a JobRecord together with a Long log id in a plain holder; the setters store values as
 * given, and nothing checks that the two match.
 */
package com.alriria.common.iattools.lib.database.model;

import com.alriria.common.iattools.lib.database.entity.JobRecord;

public class LogRecord {
    private JobRecord record;
    private Long logId;

    public JobRecord getRecord() {
        return record;
    }

    public Long getLogId() {
        return logId;
    }

    public void setRecord(JobRecord record) {
        this.record = record;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }
}

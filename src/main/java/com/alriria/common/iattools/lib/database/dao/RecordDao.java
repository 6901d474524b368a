/*
 * Declares JobRecord access: lookup by string uuid, listing all, a varargs batch update returning
 * an int, LogRecord summaries for job ids optionally within two dates, and insert.
 */
package com.alriria.common.iattools.lib.database.dao;

import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.model.LogRecord;

import java.util.Date;
import java.util.List;

public interface RecordDao {
    JobRecord findByUuid(String id);
    List<JobRecord> getAll();
    int updateAll(JobRecord... records);
    List<LogRecord> getSummaries(List<Integer> jobIds);
    List<LogRecord> getSummariesBetween(List<Integer> jobIds, final Date startIn, final Date endIn);
    public long insert(JobRecord job);
}

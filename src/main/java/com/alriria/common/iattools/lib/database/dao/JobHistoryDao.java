/*
 * Declares access to JobSchedule records: lookups by title, id, code, or id with title, and a full
 * list. It also builds JobEntry summaries for job ids, with or without a date range, and offers
 * insert returning a long, update and delete.
 */
package com.alriria.common.iattools.lib.database.dao;

import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.model.JobEntry;

import java.util.Date;
import java.util.List;

public interface JobHistoryDao {
    List<JobSchedule> findByTitle(String title);
    JobSchedule findByIdAndTitle(long id, String title);
    JobSchedule findById(long id);
    JobSchedule findByCode(String code);
    List<JobSchedule> getAll();
    List<JobEntry> getSummaries(List<Integer> jobIds);
    List<JobEntry> getSummariesBetween(List<Integer> jobIds, final Date startIn, final Date endIn);
    public long insert(JobSchedule job);
    void update(JobSchedule job);
    void delete(JobSchedule job);
}

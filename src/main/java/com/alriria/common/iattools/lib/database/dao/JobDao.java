/*
 * Storage contract for JobStats rows: insert, list all, and find or delete by a long id.
 */
package com.alriria.common.iattools.lib.database.dao;

import com.alriria.common.iattools.lib.database.entity.JobStats;

import java.util.List;

public interface JobDao {

    long insert(JobStats job);

    List<JobStats> getAll();

    JobStats findById(long uuid);

    void deleteById(long uuid);
}

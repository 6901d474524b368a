package com.alriria.common.iattools.lib.database.dao;

import com.alriria.common.iattools.lib.database.entity.TempJob;

/**
 * Access to the temp_job table, which holds the job being worked on.
 */
public interface SessionDao {

    long insert(TempJob tempJobImport);

    void update(TempJob tempJobImport);

    /**
     * Looks up by job name; returns null when no row matches.
     */
    TempJob findById(String jobName);
}

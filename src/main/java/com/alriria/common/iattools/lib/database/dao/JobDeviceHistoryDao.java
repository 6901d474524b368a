/*
 * Contract for writing one JobInfo into the device history store.
 */
package com.alriria.common.iattools.lib.database.dao;

import com.alriria.common.iattools.lib.database.entity.JobInfo;

public interface JobDeviceHistoryDao {
    public void insert(JobInfo device);
}

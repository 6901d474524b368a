package com.alriria.common.iattools.lib.database.dao;

import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.JobSetting;

public interface CurrentDeviceJobDao {

    /**
     * Returns the row id from insertAndReturnId in CurrentDeviceJobDaoImpl.
     */
    long insert(JobSetting currentDeviceJob);

    void deleteByDeviceId(long deviceId);

    /**
     * Returns null when no row matches, including when deviceId is null.
     */
    JobSetting findByDeviceId(String deviceId);

    // Job currently assigned to the given device, joined through current_device_job
    JobSchedule findJobByDeviceId(String deviceId);
}

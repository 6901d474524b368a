/*
 * Storage contract for one JobTimestamps row per device id: lookup, insert, and deletion by id or
 * in full.
 */
package com.alriria.common.iattools.lib.database.dao;

import com.alriria.common.iattools.lib.database.entity.JobTimestamps;

public interface CalibrationNotificationDao {

    JobTimestamps findByDeviceId(long deviceId);

    long insert(JobTimestamps jobTimestamps);

    void deleteAll();

    void deleteByDeviceId(long deviceId);

}

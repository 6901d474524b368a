/*
 * quickTorque builds a type-1 favourite with a single torque task. save hands any job to
 * JobSaveController.saveJob for a device and blocks until the controller calls refreshList.
 */
package com.alriria.common.iattools.lib;

import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TorqueSpec;

import java.util.ArrayList;
import java.util.Collections;

/** Jobs as the job screens build them, saved the way they save them. */
public class TestJobs {
    /** A quick-torque favourite: one group, one bolt, one torque task in Nm. */
    public static Job quickTorque(String name, double torqueNm) {
        TorqueSpec task = new TorqueSpec();
        task.setMinTorque(torqueNm);
        // "N.m" is the unit label that JobLoader's export writes after the torque.
        task.setLabel("N.m");
        TaskGroup group = new TaskGroup();
        // The lists are mutable ArrayLists, not the fixed singleton lists, so the controllers and
        // tests can change them.
        group.setBolts(new ArrayList<>(Collections.singletonList(new Bolt(new ArrayList<>(Collections.singletonList(task))))));
        Job job = new Job();
        job.setName(name);
        job.setType(1);
        job.setFavorite(true);
        job.setTasks(new ArrayList<>(Collections.singletonList(group)));
        return job;
    }

    public static Job save(SmartConnectDB db, Job job, long deviceId) throws InterruptedException {
        // Each save uses its own ViewCalls, so it never consumes or overwrites calls recorded on a
        // caller's proxy.
        ViewCalls screen = new ViewCalls();
        new JobSaveController(db, screen.as(JobListView.class)).saveJob(job, deviceId);
        screen.await("refreshList");
        return job;
    }
}

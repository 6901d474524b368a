/*
 * Loads job history and event records for a history screen and can mark a past job to be started
 * again. Each database action runs on a DatabaseExecutor that has this object as its listener.
 * loadJobs rebuilds the job list, and onComplete then shows it. loadEvents and markJobForRestart
 * pass tags that onMessage compares to call showEvents or onJobUpdated. getJobs and getEvents
 * return whichever list the last finished load stored.
 */
package com.alriria.common.iattools.lib;

import android.os.Message;

import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.database.DatabaseExecutor;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.JobSetting;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobHistoryController implements DatabaseExecutor.ResultListener {

    private final JobHistoryView view;
    private SmartConnectDB database;
    private DatabaseExecutor worker;
    private ArrayList<Job> jobs = new ArrayList<>();
    private List<JobRecord> events = new ArrayList<>();

    public JobHistoryController(SmartConnectDB database, JobHistoryView view) {
        this.database = database;
        this.view = view;
        worker = new DatabaseExecutor(database, this);
    }

    @Override
    public void onComplete() {
        view.showJobs(jobs);
    }

    @Override
    public void onMessage(Message msg) {
        // The strings compared here are the tags that loadEvents and markJobForRestart pass to
        // runAsyncWithMessage; any other message is ignored.
        if(msg.obj.toString().equals("update_job")) view.onJobUpdated();
        if(msg.obj.toString().equals("get_events")) view.showEvents(events);
    }

    public void loadEvents(){
        worker.runAsyncWithMessage(() -> {
            // The field is replaced on the worker, and the get_events message then hands it to the
            // view.
            events = database.getNotificationDao().getAll();
        }, "get_events");
    }


    public void loadJobs() {

        // A new list is filled on the worker and then replaces the one returned by getJobs.
        worker.runAsync(() -> {
            List<JobSchedule> list = database.getJobHistoryDao().getAll();

            ArrayList<Job> loaded = new ArrayList<>();

            for (JobSchedule js : list) {
                Job job = new Job();

                job.setSerial(js.getJobId());
                // The schedule's jobName, type and jobDataVersion become the job's name,
                // type and description (the version).
                job.setName(js.getJobName());
                job.setType(js.getType());
                job.setDescription(js.getJobDataVersion());
                job.setCreateTime(new Date(js.getCreateDate()));
                job.setUpdateTime(new Date(js.getUpdateDate()));
                job.setTasks(SequenceConverter.parseSequences(js, false));

                // A job is marked as a favorite when getJobDao has a row for its id.
                if (database.getJobDao().findById(js.getJobId())!= null) job.setFavorite(true);

                loaded.add(job);
            }
            jobs = loaded;
        });

    }

    /**
     * Builds a summary from the toolbox device with this id, passing a fixed 1 as the fourth
     * argument. An unknown id returns null.
     */
    public TighteningRecord getJobSummary(long deviceId) {
        DeviceRecord<ToolSettings> dev = Application.getDeviceManager().getToolbox().findDeviceById(deviceId);
        if (dev!= null) {
            TighteningRecord tr = new TighteningRecord(
                    dev.getPairingState(),
                    dev.getUserLabel(),
                    dev.getLastConnectDate(),
                    1,
                    dev.getPayload().getMeta());
            return tr;
        }
        return null;
    }

    public List<JobRecord> getEvents() {
        return  events;
    }

    public ArrayList<Job> getJobs () {
        return jobs;
    }

    /**
     * Points device serial at history job jobId. It reuses the device's JobSetting keyed by the
     * serial, or makes a new one with flags 1. It then stores the job id and that schedule's data
     * version, and sets START_NEW_JOB_FROM_HISTORY.
     */
    public void markJobForRestart(long serial, long jobId) {
        worker.runAsyncWithMessage(() -> {
            JobSchedule schedule = database.getJobHistoryDao().findById(jobId);
            JobSetting historyJob = database.getCurrentDeviceJobDao().findByDeviceId(String.valueOf(serial));
            if (historyJob == null) {
                historyJob = new JobSetting();
                historyJob.setFlags(1);
            }
            historyJob.setLastModified(new Date().getTime());
            historyJob.setKey(String.valueOf(serial));
            historyJob.setValue(String.valueOf(jobId));
            historyJob.setCategory(schedule.getJobDataVersion());
            database.getCurrentDeviceJobDao().insert(historyJob);
            PrefsUtils.editPrefs(view.getContext(), editor -> {
                editor.putBoolean("START_NEW_JOB_FROM_HISTORY", true);
                return null;
            });
        }, "update_job");
    }
}

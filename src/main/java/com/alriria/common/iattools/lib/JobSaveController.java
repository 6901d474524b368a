/*
 * Writes jobs to the schedule table and keeps their favorite records and device links in step,
 * with all database work run on a DatabaseExecutor. saveJob inserts or updates a schedule, adjusts
 * its data version, adds or deletes the favorite record and links the job to a device.
 * createJobFromFavorite makes a new schedule under a unique name. After detachView the start
 * methods do nothing and the callbacks return early. generateDefaultName numbers default job
 * names.
 */
package com.alriria.common.iattools.lib;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.alriria.common.iattools.lib.database.DatabaseExecutor;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.JobSetting;
import com.alriria.common.iattools.lib.database.entity.JobStats;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.utils.UniqueNameGenerator;

import java.util.Date;

public class JobSaveController implements DatabaseExecutor.ResultListener {

    private Gson gson;
    private SmartConnectDB database;
    private JobListView view;
    private DatabaseExecutor worker;

    public JobSaveController(SmartConnectDB database, JobListView view) {
        this.database = database;
        this.view = view;
        gson = new Gson();
        worker = new DatabaseExecutor(database, this);

        gson = new Gson();
    }


    private boolean isViewAttached() {
        return view != null;
    }

    /**
     * Removes the JobStats row for the job id if there is one; the delete uses the row's own
     * favId.
     */
    private void deleteJobRecord(long serial) {
        JobStats record = database.getJobDao().findById(serial);
        if (record != null) {
            database.getJobDao().deleteById(record.getFavId());
        }
    }

    /**
     * Inserts a JobSetting that links a device (key) to a job serial (value), with label as the
     * category and flags 1.
     */
    private void addJobLink(long serial, String label, long deviceId) {
        JobSetting job = new JobSetting();
        job.setLastModified(new Date().getTime());
        job.setFlags(1);
        job.setCategory(label);
        job.setValue(String.valueOf(serial));
        job.setKey(String.valueOf(deviceId));
        database.getCurrentDeviceJobDao().insert(job);
    }

    /**
     * Creates the JobStats row for serial with attr as its creator, or hands over to
     * updateJobRecord if the row already exists. The two methods call back into each other only if
     * the row appears or disappears between their checks.
     */
    private void saveJobRecord(int attr, long serial) {
        if (database.getJobDao().findById(serial) == null) {
            JobStats record = new JobStats();

            record.setCreateDate(new Date().getTime());
            record.setUpdateDate(new Date().getTime());
            record.setJobId(serial);
            record.setCreateId(attr);

            database.getJobDao().insert(record);
        } else {
            updateJobRecord(attr, serial);
        }
    }

    private void updateJobRecord(int attr, long serial) {
        JobStats record = database.getJobDao().findById(serial);

        if (record == null) {
            saveJobRecord(attr, serial);
            return;
        }
        // create_date and create_id are kept. Only update_id and update_date change.
        record.setCreateDate(record.getCreateDate());
        record.setUpdateDate(new Date().getTime());
        record.setCreateId(record.getCreateId());
        record.setUpdateId(attr);
        record.setJobId(serial);

        database.getJobDao().insert(record);
    }

    @Override
    public void onComplete() {
        // Once detachView has cleared the view, executor callbacks do nothing.
        if (!isViewAttached()) {
            return;
        }
        view.hideProgress();
        view.showEmpty();
        view.refreshList();
    }

    @Override
    public void onMessage(Message msg) {
        if (!isViewAttached()) {
            return;
        }
        view.hideProgress();
    }

    public void createJobFromFavorite(Job job, long device) {
        if (isViewAttached()) {
            view.showProgress(false);
            worker.runAsync(() -> {
                Log.d("createJobFromFavorite", "" + job.getSerial());
                JobSchedule record = new JobSchedule();
                record.setJobName(new UniqueNameGenerator().generateUniqueName(job.getName(), database));
                record.setType(job.getType());
                record.setEnabled(true);
                record.setCreateDate(new Date().getTime());
                record.setUpdateDate(new Date().getTime());
                Log.d("JSON", gson.toJson(SequenceConverter.toToolSteps(job)));
                record.setJobData(gson.toJson(SequenceConverter.toToolSteps(job)));
                record.setJobDataVersion("1");
                // The id is the current time in whole seconds, so 5,999 ms becomes 5.
                record.setJobId(new Date().getTime() / 1000L);
                // The value that insert returns becomes the job serial in the device link,
                // labelled with version 1.
                addJobLink(database.getJobHistoryDao().insert(record), record.getJobDataVersion(), device);
            });
        }
    }

    /**
     * Saves the job as a schedule on the worker and afterwards writes the final id back into job.
     */
    public void saveJob(Job job, long device) {
        if (isViewAttached()) {
            view.showProgress(false);
            worker.runAsync(new Runnable() {
                @Override
				public void run() {
                    JobSchedule record = new JobSchedule();
                    record.setJobName(job.getName());
                    record.setType(job.getType());
                    if (job.getCreateTime() != null)
                        record.setCreateDate(job.getCreateTime().getTime());
                    else
                        record.setCreateDate(new Date().getTime());

                    // A nonzero serial marks an existing job, so its update date moves to now; a
                    // new job's update date equals its create date.
                    if (job.getSerial() != 0L)
                        record.setUpdateDate(new Date().getTime());
                    else
                        record.setUpdateDate(record.getCreateDate());

                    record.setJobId(job.getSerial());
                    Log.d("JSON",gson.toJson(SequenceConverter.toToolSteps(job )));
                    record.setJobData(gson.toJson(SequenceConverter.toToolSteps(job)));
                    JobSchedule lastjob = database.getJobHistoryDao().findById(job.getSerial());
                    record.setJobDataVersion("1");
                    // Bump the version only when the steps changed
                    if (job.getDescription()!=null ) {
                        if (lastjob != null) {
                            // jobData holds the steps of toToolSteps, so comparing it detects
                            // step changes.
                            if(!lastjob.getJobData().equals(record.getJobData())) {
                                record.setJobDataVersion(String.valueOf(Integer.parseInt(job.getDescription()) + 1));
                            } else {
                                record.setJobDataVersion(job.getDescription());
                            }
                        } else {
                            record.setJobDataVersion(String.valueOf(Integer.parseInt(job.getDescription()) + 1));
                        }
                    }

                    long serial;
                    // With no stored schedule a new row is inserted, under a seconds-based id when
                    // the serial is 0, or under the given serial otherwise. An existing schedule
                    // is updated under its own id.
                    if (lastjob == null) {
                        if (job.getSerial() == 0) {
                            record.setJobId(new Date().getTime() / 1000L);
                        } else {
                            record.setJobId(job.getSerial());
                        }
                        database.getJobHistoryDao().insert(record);
                        serial = record.getJobId();
                    } else {
                        record.setJobId(lastjob.getJobId());
                        database.getJobHistoryDao().update(record);
                        serial = record.getJobId();
                    }
                    // The favorite flag decides whether the JobStats row is created or updated
                    // with attr 1, or removed.
                    if (job.isFavorite()) {
                        saveJobRecord(1, serial);
                    } else {
                        deleteJobRecord(serial);
                    }
                    job.setSerial(serial);
                    addJobLink(job.getSerial(), record.getJobDataVersion(), device);
                }
            });
        }
    }

    /**
     * Flips only the in-memory flag; saveJob later reads it to add or delete the favorite record.
     */
    public void saveFavorite(Job job) {
        if (isViewAttached()) {
            job.setFavorite(!job.isFavorite());
        }
    }

    public void detachView() {
        view = null;
    }


    public JobSchedule findSchedule(Job job) {
        return database.getJobHistoryDao().findByIdAndTitle(job.getSerial(), job.getName());
    }

    /**
     * Type 1 picks the quick-torque texts; any other type picks the sequence texts. The search
     * wraps the title text in % wildcards. For example, a stored name ending in the word 4 gives
     * the format argument 5. If no name matches, 1 is used.
     */
    public String generateDefaultName(Job job, Context context) {
        int mDefaultName = job.getType() == 1 ? app.resources2.StringIds.placeholder_fragment_form_quick_default_name : app.resources2.StringIds.placeholder_fragment_form_sequence_default_name;
        int mDefaultText = job.getType() == 1 ? app.resources2.StringIds.quick_torque : app.resources2.StringIds.default_name_title;
        JobSchedule job_last = database.getJobHistoryDao().findByCode("%" + context.getString(mDefaultText) + "%");
        if (job_last != null) {
            // Continue numbering after the last numbered default name
            String[] records = job_last.getJobName().split(" ");
            try {
                // Scans the words from the last towards the second; the first word is never
                // checked, and words with parentheses are skipped.
                for (int i = 1; i < records.length; i++) {
                    String lastRecord = records[records.length - i];
                    if (!lastRecord.contains("(") && !lastRecord.contains(")")) {
                        if (!lastRecord.isEmpty()) {
                            Integer res = Integer.parseInt(lastRecord);
                            return context.getString(mDefaultName,  res+1 );
                        }
                    }
                }
            } catch (Exception ex) {}
        }
        return context.getString(mDefaultName, 1);
    }
}

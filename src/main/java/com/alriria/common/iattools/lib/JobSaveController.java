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

/**
 * Saves jobs as JobSchedule rows, tracks favorites as JobStats rows, and links jobs to devices.
 */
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


    /**
     * detachView sets view to null, so public calls check this before showing progress.
     */
    private boolean isViewAttached() {
        return view != null;
    }

    private void deleteJobRecord(long serial) {
        JobStats record = database.getJobDao().findBySerial(serial);
        if (record != null) {
            database.getJobDao().deleteById(record.getId());
        }
    }

    private void addJobLink(long serial, String label, long deviceId) {
        JobSetting job = new JobSetting();
        job.setLastModified(new Date().getTime());
        job.setFlags(1);
        job.setCategory(label);
        job.setValue(String.valueOf(serial));
        job.setKey(String.valueOf(deviceId));
        database.getCurrentDeviceJobDao().save(job);
    }

    /**
     * Creates the stats row on first save and updates it afterwards. The two methods call each
     * other only when the lookup disagrees.
     */
    private void saveJobRecord(int attr, long serial) {
        if (database.getJobDao().findBySerial(serial) == null) {
            JobStats record = new JobStats();

            record.setCreatedAt(new Date().getTime());
            record.setUpdatedAt(new Date().getTime());
            record.setJobId(serial);
            record.setInitialValue(attr);

            database.getJobDao().save(record);
        } else {
            updateJobRecord(attr, serial);
        }
    }

    private void updateJobRecord(int attr, long serial) {
        JobStats record = database.getJobDao().findBySerial(serial);

        if (record == null) {
            saveJobRecord(attr, serial);
            return;
        }
        // createdAt and initialValue are kept. Only value and updatedAt change.
        record.setCreatedAt(record.getCreatedAt());
        record.setUpdatedAt(new Date().getTime());
        record.setInitialValue(record.getInitialValue());
        record.setValue(attr);
        record.setJobId(serial);

        database.getJobDao().save(record);
    }

    @Override
    public void onComplete() {
        view.hideProgress();
        view.showEmpty();
        view.refreshList();
    }

    @Override
    public void onMessage(Message msg) {
        view.hideProgress();
    }

    /**
     * Copies a favorite into a new schedule with a unique name and version "1".
     */
    public void createJobFromFavorite(Job job, long device) {
        if (isViewAttached()) {
            view.showProgress(false);
            worker.runAsync(() -> {
                Log.d("createJobFromFavorite", "" + job.getSerial());
                JobSchedule record = new JobSchedule();
                record.setCronExpression(new UniqueNameGenerator().generate(job.getName(), database));
                record.setMaxRuns(job.getType());
                record.setStatus(1);
                record.setNextRunTime(new Date().getTime());
                record.setLastRunTime(new Date().getTime());
                Log.d("JSON", gson.r(SequenceConverter.toToolSteps(job)));
                record.setStartTime(gson.r(SequenceConverter.toToolSteps(job)));
                record.setEndTime("1");
                // The id is the current time in whole seconds, e.g. 1,700,000,123,456 ms gives
                // 1,700,000,123.
                record.setJobId(new Date().getTime() / 1000L);
                addJobLink(database.getJobHistoryDao().insert(record), record.getEndTime(), device);
            });
        }
    }

    public void saveJob(Job job, long device) {
        if (isViewAttached()) {
            view.showProgress(false);
            // Inserts a new schedule or updates the one stored under the job's serial, then syncs
            // the favorite row and the device link.
            worker.runAsync(new Runnable() {
                @Override
				public void run() {
                    JobSchedule record = new JobSchedule();
                    record.setCronExpression(job.getName());
                    record.setMaxRuns(job.getType());
                    if (job.getCreateTime() != null)
                        record.setNextRunTime(job.getCreateTime().getTime());
                    else
                        record.setNextRunTime(new Date().getTime());

                    // A new job gets the same update time as its create time.
                    if (job.getSerial() != 0L)
                        record.setLastRunTime(new Date().getTime());
                    else
                        record.setLastRunTime(record.getNextRunTime());

                    record.setJobId(job.getSerial());
                    Log.d("JSON",gson.r(SequenceConverter.toToolSteps(job )));
                    record.setStartTime(gson.r(SequenceConverter.toToolSteps(job)));
                    JobSchedule lastjob = database.getJobHistoryDao().findById(job.getSerial());
                    record.setEndTime("1");
                    // Bump the version only when the steps changed
                    if (job.getDescription()!=null ) {
                        if (lastjob != null) {
                            // startTime holds the steps of toToolSteps, so comparing it detects
                            // step changes.
                            if(!lastjob.getStartTime().equals(record.getStartTime())) {
                                record.setEndTime(String.valueOf(Integer.parseInt(job.getDescription()) + 1));
                            }
                        } else {
                            record.setEndTime(String.valueOf(Integer.parseInt(job.getDescription()) + 1));
                        }
                    }

                    long serial;
                    if (lastjob == null) {
                        if (job.getSerial() == 0) {
                            record.setJobId(new Date().getTime() / 1000L);
                        } else {
                            record.setJobId(job.getSerial());
                        }
                        database.getJobHistoryDao().insert(record);
                        serial = record.getJobId();
                    } else {
                        // Updates keep the stored id even when the job's serial matches only by
                        // lookup.
                        record.setJobId(lastjob.getJobId());
                        database.getJobHistoryDao().update(record);
                        serial = record.getJobId();
                    }
                    if (job.isFavorite()) {
                        saveJobRecord(1, serial);
                    } else {
                        deleteJobRecord(serial);
                    }
                    // Writes the stored id back so the caller's Job refers to the saved row.
                    job.setSerial(serial);
                    addJobLink(job.getSerial(), record.getEndTime(), device);
                }
            });
        }
    }

    /**
     * Only flips the flag in memory. It is persisted on the next saveJob.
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
        return database.getJobHistoryDao().findByIdAndName(job.getSerial(), job.getName());
    }

    /**
     * Builds the next default name by incrementing the number at the end of the last matching
     * name. Falls back to 1.
     */
    public String generateDefaultName(Job job, Context context) {
        int mDefaultName = job.getType() == 1 ? app.resources2.StringIds.placeholder_fragment_form_quick_default_name : app.resources2.StringIds.placeholder_fragment_form_sequence_default_name;
        int mDefaultText = job.getType() == 1 ? app.resources2.StringIds.quick_torque : app.resources2.StringIds.default_name_title;
        JobSchedule job_last = database.getJobHistoryDao().findByNameLike("%" + context.getString(mDefaultText) + "%");
        if (job_last != null) {
            // Continue numbering after the last numbered default name
            String[] records = job_last.getCronExpression().split(" ");
            try {
                // Scans words from the end. The first word is never examined, because i stops
                // before records.length.
                for (int i = 1; i < records.length; i++) {
                    String lastRecord = records[records.length - i];
                    if (!lastRecord.contains("(") && !lastRecord.contains(")")) {
                        if (!lastRecord.isEmpty()) {
                            // The first word without parentheses must parse. Otherwise the empty
                            // catch falls through to 1.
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

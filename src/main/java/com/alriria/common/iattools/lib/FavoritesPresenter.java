/*
 * Loads the stored favorite jobs for a favorites screen, turns them into Schedule items, and lets
 * the screen filter, open, delete or assign them. Database work goes through the DatabaseExecutor
 * built in the constructor, with this presenter as its listener. loadFavorites fills favorites on
 * the worker and onComplete shows it. deleteFavorite and updateJob tag their tasks, and onMessage
 * maps each tag back to a view call. favorites is the state these paths share, and filterFavorites
 * and getFavorites read whatever was last published.
 */
package com.alriria.common.iattools.lib;

import android.os.Message;

import app.ble.DeviceRecord;

import com.google.gson.Gson;
import com.alriria.common.iattools.lib.database.DatabaseExecutor;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.JobSetting;
import com.alriria.common.iattools.lib.database.entity.JobStats;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.Schedule;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.quarirex.toolbox.BleToolboxManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoritesPresenter implements DatabaseExecutor.ResultListener {
    private FavoritesView view;
    private SmartConnectDB database;
    private final DatabaseExecutor taskRunner;
    /**
     * Last published favorites. loadFavorites replaces the whole list and never changes it in
     * place. It is empty until the first load finishes.
     */
    private ArrayList<Schedule> favorites;

    public FavoritesPresenter(SmartConnectDB database, FavoritesView view) {
        this.database = database;
        this.view = view;
        this.taskRunner = new DatabaseExecutor(database, this);
        this.favorites = new ArrayList<>();
    }

    /**
     * True while a view is attached. Where this is checked, a null view means the view calls are
     * skipped.
     */
    private boolean hasView() {
        return view != null;
    }

    /**
     * Hides progress and shows the last published full list of favorites, not any filtered result.
     */
    @Override
    public void onComplete() {
        view.hideProgress();
        if (hasView()) {
            view.showFavorites(favorites);
        }
    }

    /**
     * The tag is the string that deleteFavorite ("delete_fav") or updateJob ("update_job") passes
     * to runAsyncWithMessage. Any other tag is ignored.
     */
    @Override
    public void onMessage(Message message) {
        String cmd = message.obj.toString();
        if (cmd.equals("delete_fav")) {
            view.onFavoriteDeleted();
        } else if (cmd.equals("update_job")) {
            view.onJobUpdated();
        }
    }

    public void loadFavorites() {
        if (!hasView()) {
            return;
        }
        view.showProgress(false);
        // On the worker, each JobStats row is paired with its JobSchedule by job id. Three
        // favorite rows where one job has been deleted give two items.
        taskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                List<JobStats> stats = database.getJobDao().getAll();
                // A new list is filled and then replaces favorites, so a list returned earlier by
                // getFavorites keeps its old contents.
                ArrayList<Schedule> loaded = new ArrayList<>();
                for (JobStats stat : stats) {
                    // jobId holds the job id, as NavigationPresenter.saveFavorite writes it.
                    JobSchedule schedule = database.getJobHistoryDao().findById(stat.getJobId());
                    // A favorite row can outlive its job, and such rows are left out instead of
                    // failing.
                    if (schedule == null) {
                        continue;
                    }
                    Gson gson = new Gson();

                    Job job = new Job();
                    job.setName(schedule.getJobName());
                    job.setType(schedule.getType());
                    job.setSerial(schedule.getJobId());
                    job.setFavorite(true);
                    job.setCreateTime(new Date(schedule.getCreateDate()));
                    job.setTasks(SequenceConverter.parseSequences(schedule, false));

                    // The Schedule keeps the favorite row's own id and dates, plus the job's name,
                    // type and parsed tasks. toJobItem later treats getDuration() as this job id.
                    Schedule fav = new Schedule(stat.getFavId(), new Date(stat.getCreateDate()), new Date(stat.getUpdateDate()), stat.getJobId(), schedule.getJobName(), schedule.getType(), job.getTasks());
                    loaded.add(fav);
                }
                favorites = loaded;
            }
        });
    }

    /**
     * Looks the device up in the shared toolbox and returns null when no device has this id.
     * Unlike NavigationPresenter.findItem, it passes the payload's meta and also attaches the
     * payload and address.
     */
    public static TighteningRecord loadItem(long deviceId) {
        BleToolboxManager manager = Application.getDeviceManager();
        DeviceRecord<ToolSettings> deviceRecord = manager.getToolbox().findDeviceById(deviceId);
        TighteningRecord item = null;
        if (deviceRecord != null) {
            item = new TighteningRecord(deviceRecord.getPairingState(), deviceRecord.getUserLabel(), deviceRecord.getLastConnectDate(), 1, deviceRecord.getPayload().getMeta());
            item.setDevice(deviceRecord.getPayload());
            item.setNote(deviceRecord.getAddress());
        }
        return item;
    }

    /**
     * Keeps favorites whose end time lies in the closed range from start to end, so an end time
     * equal to start is kept. The result goes straight to the view and favorites is left
     * unchanged, so the next filter starts from the full list again.
     */
    public void filterFavorites(Date start, Date end) {
        if (!hasView()) {
            return;
        }
        ArrayList<Schedule> filters = new ArrayList<>();
        for (Schedule item : favorites) {
            if (item.getEndTime().compareTo(start) >= 0 && item.getEndTime().compareTo(end) <= 0) {
                filters.add(item);
            }
        }
        view.showFavorites(filters);
    }

    /**
     * Rebuilds a full Job from the job history row. It adds the priority, the version (as
     * description) and the update time, which loadFavorites leaves out. Returns null when the job
     * no longer exists, and runs on the calling thread.
     */
    public Job toJobItem(Schedule item) {
        JobSchedule schedule = database.getJobHistoryDao().findById(item.getDuration());
        Job job = null;
        if (schedule != null) {
            job = new Job();
            job.setTasks(SequenceConverter.parseSequences(schedule, false));
            job.setDescription(schedule.getJobDataVersion());
            job.setFavorite(true);
            job.setSerial(item.getDuration());
            job.setType(schedule.getType());
            job.setPriority(schedule.getPriority());
            job.setCreateTime(new Date(schedule.getCreateDate()));
            job.setUpdateTime(new Date(schedule.getUpdateDate()));
            job.setName(schedule.getJobName());
        }
        return job;
    }

    /**
     * Returns the list object itself, so changes made through it are seen by filterFavorites.
     */
    public ArrayList<Schedule> getFavorites() {
        return favorites;
    }

    /**
     * Finds the favorite row by job id and deletes it by that row's own fav id. A job that is not
     * a favorite changes nothing, but the "delete_fav" tag is passed either way.
     */
    public void deleteFavorite(long jobId) {
        taskRunner.runAsyncWithMessage(() -> {
            JobStats stats = database.getJobDao().findById(jobId);
            if (stats != null) {
                database.getJobDao().deleteById(stats.getFavId());
            }
        }, "delete_fav");
    }

    /**
     * Makes jobId the current job of the device: the key is the device id as a string, the value
     * is the job id string, and the category is the job's version. An existing setting is reused
     * with its flags kept, and a new one starts with flags 1.
     */
    public void updateJob(long deviceId, long jobId) {
        taskRunner.runAsyncWithMessage(() -> {
            JobSchedule schedule = database.getJobHistoryDao().findById(jobId);
            JobSetting setting = database.getCurrentDeviceJobDao().findByDeviceId(String.valueOf(deviceId));
            if (setting == null) {
                setting = new JobSetting();
                setting.setFlags(1);
            }
            setting.setLastModified(new Date().getTime());
            setting.setKey(String.valueOf(deviceId));
            setting.setValue(String.valueOf(jobId));
            setting.setCategory(schedule.getJobDataVersion());
            database.getCurrentDeviceJobDao().insert(setting);
        }, "update_job");
    }

    public void refreshFavorites() {
        if (hasView()) {
            view.onRefreshRequested();
        }
    }
}

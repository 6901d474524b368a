/*
 * Drives the main navigation screen. It builds one TighteningRecord per paired tool, attaches each
 * tool's current job, tracks the selected wrench, and handles menu choices, favorites and job
 * edits. loadFavorites builds the list on the DatabaseExecutor worker and publishes it in one
 * assignment, and onComplete pushes items to the view and marks the selection. The selection is
 * kept in a field and in preferences under "SELECTED_WRENCH_ID", where -1 means none. Each item's
 * getTimestamp serves as its tool id for selection and current-job lookups.
 */
package com.alriria.common.iattools.lib;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import app.ble.DeviceRecord;

import com.google.gson.Gson;
import com.alriria.common.iattools.R;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.database.DatabaseExecutor;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobInfo;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.JobSetting;
import com.alriria.common.iattools.lib.database.entity.JobStats;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.database.model.StepSetting;
import com.alriria.common.iattools.lib.database.model.ToolStep;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.Measurement;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.UniqueNameGenerator;
import com.alriria.common.iattools.lib.utils.sorting.DateComparator;
import com.quarirex.toolbox.BleToolboxManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NavigationPresenter implements DatabaseExecutor.ResultListener {
    private NavigationView2 view;
    private SmartConnectDB database;
    private final DatabaseExecutor taskRunner;
    /**
     * Replaced as a whole by loadFavorites on the worker, and volatile so the new list is seen by
     * other threads. Other methods change the items inside the current list in place.
     */
    private volatile ArrayList<TighteningRecord> items;
    private Gson gson;
    /**
     * Weak, so the presenter does not keep the Context alive. It may be cleared, which
     * setSelectedWrenchId checks.
     */
    private WeakReference<Context> contextRef;
    /**
     * -1 means no wrench is selected. Otherwise it should equal one item's getTimestamp.
     */
    private long selectedWrenchId = -1;

    public NavigationPresenter(SmartConnectDB db, NavigationView2 viewRef, final Context context) {
        this.database = db;
        this.view = viewRef;
        this.taskRunner = new DatabaseExecutor(db, this);
        this.items = new ArrayList<>();
        this.gson = new Gson();
        this.contextRef = new WeakReference<>(context);
        // Restores the selection saved by setSelectedWrenchId, or -1 if none is stored or
        // WrenchDeleter has removed it.
        selectedWrenchId = PrefsUtils.getPrefs(context).getLong("SELECTED_WRENCH_ID", -1);
    }

    /**
     * Sorts the current list in place with DateComparator, only while a view is attached and the
     * list is not empty.
     */
    private void sortItems() {
        if (!hasView()) {
            return;
        }
        if (items != null && items.size() > 0) {
            Collections.sort(items, new DateComparator());
        }
    }

    /**
     * Counterpart of saveFavorite for an existing row. The job id goes into jobId, which
     * FavoritesPresenter.loadFavorites reads back to find the schedule. createDate and createId are
     * written back unchanged.
     */
    private void updateFavorite(int deviceId, long jobId) {
        // With no row yet this falls back to saveFavorite, which then inserts because the row is
        // still missing.
        JobStats stats = database.getJobDao().findById(jobId);
        if (stats == null) {
            saveFavorite(deviceId, jobId);
            return;
        }
        stats.setCreateDate(stats.getCreateDate());
        stats.setUpdateDate(new Date().getTime());
        stats.setCreateId(stats.getCreateId());
        // The device making the change goes into updateId, while createId keeps the device that
        // first saved it.
        stats.setUpdateId(deviceId);
        stats.setJobId(jobId);
        database.getJobDao().insert(stats);
    }

    /**
     * Builds repeatFrequency rows from the first bolt only, with one StepSetting per
     * TorqueSpec. Example: repeatFrequency 3 and a bolt with 2 specs give 3 rows of 2 results. A
     * repeatFrequency of 0 or less gives an empty list, and an empty bolt list makes get(0) throw.
     */
    private List<List<StepSetting>> buildValueRows(TaskGroup taskGroup) {
        List<List<StepSetting>> groups = new ArrayList<>();
        Bolt bolt = taskGroup.getBolts().get(0);
        if (bolt != null) {
            Iterator<TorqueSpec> iter;
            for (int i = 0; i < taskGroup.getRepeatFrequency(); i++) {
                iter = bolt.getTasks().iterator();
                List<StepSetting> values = new ArrayList<>();
                while (iter.hasNext()) {
                    TorqueSpec torqueSpec = iter.next();
                    StepSetting result = new StepSetting();
                    // status carries the spec's group index, and only group 0 specs also keep
                    // their label.
                    result.setStatus(torqueSpec.getGroupIndex());
                    if (torqueSpec.getGroupIndex() == 0) {
                        result.setLabel(torqueSpec.getLabel());
                    }
                    // Each result starts at the spec's minimum torque.
                    result.setTorque(torqueSpec.getMinTorque());
                    values.add(result);
                }
                groups.add(values);
            }
        }
        return groups;
    }

    /**
     * Builds one ToolStep named "Form" per task group, in order. total comes from the start delay,
     * index from the repeat frequency, and groups from buildValueRows. A job with 2 groups of
     * repeat 3 gives 2 steps of 3 rows each. updateJob stores this list as the job's JSON data.
     */
    private List<ToolStep> buildForms(Job job) {
        List<ToolStep> toolSteps = new ArrayList<>();
        for (int i = 0; i < job.getTasks().size(); i++) {
            TaskGroup taskGroup = job.getTasks().get(i);
            ToolStep formData = new ToolStep();
            formData.setName("Form");
            formData.setTotal(taskGroup.getStartDelay());
            formData.setIndex(taskGroup.getRepeatFrequency());
            formData.setGroups(buildValueRows(taskGroup));
            toolSteps.add(formData);
        }
        return toolSteps;
    }

    private boolean hasView() {
        return view != null;
    }


    /**
     * Deletes by the stored row's fav id, so a job with no row is a no-op.
     */
    private void deleteFavorite(long jobId) {
        JobStats stats = database.getJobDao().findById(jobId);
        if (stats != null) {
            database.getJobDao().deleteById(stats.getFavId());

        }
    }

    /**
     * Inserts a new row only when none exists for jobId; otherwise it defers to updateFavorite.
     * Each method checks for the row first, so they call each other at most once. The device id
     * goes into createId and the job id into jobId.
     */
    private void saveFavorite(int deviceId, long jobId) {
        JobStats stats = database.getJobDao().findById(jobId);
        if (stats == null) {
            JobStats fav = new JobStats();
            fav.setCreateDate(new Date().getTime());
            fav.setUpdateDate(new Date().getTime());
            fav.setJobId(jobId);
            fav.setCreateId(deviceId);
            database.getJobDao().insert(fav);
            return;
        }
        updateFavorite(deviceId, jobId);

    }

    /**
     * Inserts a new JobSetting with flags 1 that makes the job the given device's current one. The
     * key is the device id, the value is the job serial, and the category is the job's
     * description, which holds its version.
     */
    public void recordHistory(Job job, long deviceId) {
        JobSetting setting = new JobSetting();
        setting.setLastModified(new Date().getTime());
        setting.setFlags(1);
        setting.setCategory(job.getDescription());
        setting.setValue(String.valueOf(job.getSerial()));
        setting.setKey(String.valueOf(deviceId));

        database.getCurrentDeviceJobDao().insert(setting);
    }

    /**
     * Bumps the version held in the description, e.g. "3" becomes "4". A non-numeric description
     * is left as is, and the schedule's jobDataVersion is set to "1".
     */
    public void updateJob(Job job) {

        String version = "1";
        try {
            version = String.valueOf(Integer.parseInt(job.getDescription()) + 1);
            job.setDescription(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version is bumped on the Job before the schedule is looked up. With no stored
        // schedule, only the in-memory description changes and the view is not refreshed.
        JobSchedule jobSchedule = database.getJobHistoryDao().findById(job.getSerial());
        if (jobSchedule != null) {
            jobSchedule.setPriority(job.getPriority());
            jobSchedule.setJobDataVersion(version);
            // The job data is rebuilt from the edited tasks through buildForms and stored as JSON.
            jobSchedule.setJobData(gson.toJson(buildForms(job)));
            jobSchedule.setUpdateDate(new Date().getTime());
            database.getJobHistoryDao().update(jobSchedule);

            // The active item is the wrench marked by markSelected. It gets the edited job so the
            // list shows it without a reload.
            for (TighteningRecord item : items) {
                if (item.isActive()) {
                    item.setJob(job);
                }
            }

            // Refreshes the view directly on the calling thread, since no worker task is involved.
            onComplete();
        }
    }

    /**
     * isFavorite is the wanted state. True saves or updates the row with device id 1, and false
     * deletes it. Runs on the calling thread.
     */
    public void toggleFavorite(Job item) {
        if (item.isFavorite()) {
            saveFavorite(1, item.getSerial());
            return;
        }
        deleteFavorite(item.getSerial());
    }

    /**
     * An empty list clears the view. Otherwise the list is shown and the selection re-marked.
     * showItems gets the same list object that markSelected then changes, so notifyDataChanged,
     * which follows in both cases, shows the active flags.
     */
    @Override
    public void onComplete() {
        if (!hasView()) {
            return;
        }
        view.hideProgress();
        if (items.isEmpty()) {
            view.clearItems();
        } else {
            view.showItems(getItems());
            markSelected();
        }
        view.notifyDataChanged();
    }

    /**
     * This presenter only queues plain runAsync tasks, so no tagged messages need handling.
     */
    @Override
    public void onMessage(Message message) {
    }

    /**
     * Copies a favorite job into a new stored job with a unique name, priority 1 and version "1".
     * It then makes that job the current job of record's tool and reloads the list. Skipped when
     * no view is attached.
     */
    public void createJobFromFavorite(final Job job, final TighteningRecord record) {
        if (!hasView()) {
            return;
        }
        taskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                Log.d("createJobFromFavorite", job.getSerial()+"");
                JobSchedule schedule = new JobSchedule();
                schedule.setJobName(new UniqueNameGenerator().generateUniqueName(job.getName(), database));
                schedule.setType(job.getType());
                schedule.setPriority(1);
                schedule.setCreateDate(new Date().getTime());
                schedule.setUpdateDate(new Date().getTime());
                Log.d("JSON", gson.toJson(SequenceConverter.toToolSteps(job)));
                schedule.setJobData(gson.toJson(SequenceConverter.toToolSteps(job)));
                schedule.setJobDataVersion("1");
                // The new job id is the current time in whole seconds, so 12345678 ms gives 12345.
                schedule.setJobId(new Date().getTime() / 1000);
                database.getJobHistoryDao().insert(schedule);
                // The record's timestamp is its tool id. The new job is read back by id so
                // recordHistory stores its version as the category.
                recordHistory(loadJobItem((int) schedule.getJobId()), record.getTimestamp());
                // Reloads on a second worker task so the tool shows its new job.
                loadFavorites();
            }
        });
    }

    /**
     * Afterwards, methods that check hasView skip their view calls, and loadFavorites still runs
     * but no longer sorts.
     */
    public void clearView() {
        this.view = null;
    }

    /**
     * Builds the item for the stored device with this id the way loadFavorites does, so a tool
     * added since the last load is found too. Returns null when no device has this id.
     */
    public TighteningRecord findItem(long deviceId) {
        DeviceRecord<ToolSettings> record = Application.getDeviceManager().getToolbox().findDeviceById(deviceId);
        return record == null ? null : new TighteningRecord(record.getPairingState(), record.getUserLabel(), record.getLastConnectDate(), 1, record.getPayload());
    }

    /**
     * Progress shows only when a view is attached, and the load itself runs either way.
     */
    public void loadFavorites() {
        if (hasView()) {
            view.showProgress(false);
        }
        taskRunner.runAsync(new Runnable() {
            @Override
            public void run() {
                // Built apart from the shared list and published once complete.
                final ArrayList<TighteningRecord> items = new ArrayList<>();
                /** Build an item for each device in the toolbox. */
                BleToolboxManager manager = Application.getDeviceManager();
                Map<String, DeviceRecord<ToolSettings>> devices = manager.getToolbox().getDevices();
                // Each paired device in the toolbox's map becomes one item.
                for (String target : devices.keySet()) {
                    DeviceRecord<ToolSettings> deviceRecord = devices.get(target);
                    Date lastConnectDate = devices.get(target).getLastConnectDate();
                    TighteningRecord item = new TighteningRecord(deviceRecord.getPairingState(), deviceRecord.getUserLabel(), deviceRecord.getLastConnectDate(), 1, deviceRecord.getPayload());
                    // passed mirrors the device's dirty flag, and note holds its address.
                    item.setPassed(deviceRecord.isDirty());
                    item.setNote(deviceRecord.getAddress());

                    Measurement measurement = new Measurement();
                    // The measurement holds the payload's unit.
                    measurement.setValue(deviceRecord.getPayload().getUnit());
                    item.setMeasurement(measurement);

                    items.add(item);
                }

                // Sorting depends on an attached view too, so with no view the map's iteration
                // order is kept.
                if (hasView() && items.size() > 0) {
                    Collections.sort(items, new DateComparator());
                }

                // With no stored selection, the first item after sorting is selected and saved.
                if (selectedWrenchId == -1 && items.size() > 0) {
                    setSelectedWrenchId(items.get(0).getTimestamp());
                }

                for (TighteningRecord item : items) {
                    /** Load the current job of this wrench. */
                    JobSchedule schedule = database.getCurrentDeviceJobDao().findJobByDeviceId(String.valueOf(item.getTimestamp()));
                    // Tools with no current job get no job set here.
                    if (schedule == null) {
                        continue;
                    }
                    Job job = new Job();
                    job.setSerial(schedule.getJobId());
                    job.setName(schedule.getJobName());
                    job.setType(schedule.getType());
                    job.setDescription(schedule.getJobDataVersion());
                    job.setCreateTime(new Date(schedule.getCreateDate()));

                    /** Mark this item as favorite if it is. */
                    JobStats stats = database.getJobDao().findById(job.getSerial());
                    // A JobStats row for the job id is what marks it as a favorite, as
                    // saveFavorite writes it.
                    if (stats != null) {
                        job.setFavorite(true);
                    }

                    List<TaskGroup> taskGroups = SequenceConverter.parseSequences(schedule, false);
                    job.setTasks(taskGroups);
                    job.setTrigger(new TaskMapper(0, 0, 0));

                    /** Associated job !! */
                    item.setJob(job);
                }
                NavigationPresenter.this.items = items;
            }
        });
    }

    /**
     * Builds a Job with its version as description and its parsed tasks, but sets no favorite flag
     * or trigger. Returns null when no job has this id.
     */
    public Job loadJobItem(int jobId) {
        JobSchedule jobSchedule = database.getJobHistoryDao().findById(jobId);
        if (jobSchedule != null) {
            Job job = new Job();
            job.setSerial(jobSchedule.getJobId());
            job.setName(jobSchedule.getJobName());
            job.setType(jobSchedule.getType());
            job.setDescription(jobSchedule.getJobDataVersion());
            job.setCreateTime(new Date(jobSchedule.getCreateDate()));
            job.setTasks(SequenceConverter.parseSequences(jobSchedule, false));
            return job;
        }
        return null;
    }

    public long getSelectedWrenchId() {
        return selectedWrenchId;
    }

    public ArrayList<TighteningRecord> getItems() {
        return items;
    }

    /**
     * Closes the drawer, then maps the chosen menu resource to an action and a message. The
     * add-product buttons open that screen and return without a message. Every other id ends in
     * showMessage, with "NOT A VALID ITEM" for unknown ids.
     */
    public void onNavItemSelected(final int resId, final String title) {
        if (!hasView()) {
            return;
        }

        view.closeDrawer();
        String message;
        final Analytics analytics = Analytics.getInstance();
        if (resId == R.id.tv_nav_header_btn || resId == R.id.ll_btn_add_product) {
            view.openAddProduct();
            return;
        }
        if (resId == R.drawable.ic_nav_menu_alert_history) {
            message = "ALERT HISTORY";
        } else if (resId == R.drawable.ic_nav_menu_wrench_options) {
            message = "WRENCH OPTIONS";
        } else if (resId == R.drawable.ic_nav_menu_sub_favorites) {
            analytics.logEvent(analytics.getTags().tags.wrenchOptionsFavorites);
            view.openFavorites();
            message = "FAVORITES";
        } else if (resId == R.drawable.ic_nav_menu_sub_calibration) {
            message = "CALIBRATION REQUEST";
        } else if (resId == R.drawable.ic_nav_menu_sub_converter) {
            message = "UNIT CONVERTER";
        } else if (resId == R.drawable.ic_nav_menu_app_settings) {
            analytics.logEvent(analytics.getTags().tags.wrenchOptionsSettings);
            view.openAppSettings();
            message = "APP SETTINGS";
        } else if (resId == R.drawable.ic_nav_menu_contact_us) {
            view.openContactUs();
            analytics.logEvent(analytics.getTags().tags.hamburgerMenuContactUs);
            message = "CONTACT US";
        } else if (resId == R.drawable.ic_nav_menu_feedback) {
            view.openFeedback();
            message = "FEEDBACK";
        } else if (resId == R.drawable.ic_nav_menu_terms) {
            // One terms entry covers two screens, told apart by comparing the title with the
            // localized strings. A title that matches neither opens nothing but still shows
            // "TERMS".
            if (title.equals(contextRef.get().getString(R.string.terms_of_use))) {
                view.openTermsOfUse();
                analytics.logEvent(analytics.getTags().tags.legalTermsOfUse);
            } else if (title.equals(contextRef.get().getString(R.string.privacy_policy))) {
                view.openPrivacyPolicy();
                analytics.logEvent(analytics.getTags().tags.legalPrivacyPolicy);
            }
            message = "TERMS";
        } else {
            message = "NOT A VALID ITEM";
        }
        view.showMessage(message);
    }


    /**
     * Saves the choice, marks the matching item active and redraws the current list.
     */
    public void selectWrench(long wrenchId) {
        setSelectedWrenchId(wrenchId);
        markSelected();
        view.showItems(items);
    }

    /**
     * Only closes the drawer and leaves the selection unchanged.
     */
    public void refreshSelection() {
        if (!hasView()) {
            return;
        }
        view.closeDrawer();
    }

    /**
     * Stores an alert as a JobInfo row: a random UUID as title, the given title as description,
     * device as owner and type as group. Runs on the calling thread.
     */
    public void logAlert(String type, String title, String device) {
        JobInfo info = new JobInfo();
        info.setTitle(UUID.randomUUID().toString());
        info.setCreatedAt(new Date().getTime());
        info.setPriority(1);
        info.setDescription(title);
        info.setOwner(device);
        info.setGroup(type);
        database.getDeviceDao().insert(info);
    }

    /**
     * Does nothing when there is no view, no items or no selection. Otherwise every item is
     * cleared and each item whose timestamp equals the selected id is set active, so a stale id
     * leaves none active.
     */
    public void markSelected() {
        if (hasView() && items.size() > 0 && selectedWrenchId != -1) {
            for (TighteningRecord item : items) {
                item.setActive(false);
                if (item.getTimestamp() == selectedWrenchId) {
                    item.setActive(true);
                }
            }
        }
    }

    /**
     * The field always changes. The preference is written only while the Context is still alive,
     * and otherwise the choice is not restored on the next construction.
     */
    public void setSelectedWrenchId(long selectedWrenchId) {
        this.selectedWrenchId = selectedWrenchId;
        if (contextRef != null && contextRef.get() != null) {
            PrefsUtils.editPrefs(contextRef.get(), editor -> {
                editor.putLong("SELECTED_WRENCH_ID", selectedWrenchId);
                return null;
            });
        }
    }
}

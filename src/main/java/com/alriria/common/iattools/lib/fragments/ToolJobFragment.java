package com.alriria.common.iattools.lib.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import app.ble.core.TaskExecutors;
import app.ble.device.BleDevice;
import app.ble.BleUtil2;
import app.ble.DeviceRecord;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.h_2;
import com.google.common.util.concurrent.j_2;
import com.google.common.util.concurrent.k;
import com.google.gson.Gson;
import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.FeedbackCallback;
import com.alriria.common.iattools.lib.activities.BaseFormActivity;
import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.activities.ToolInfoActivity;
import com.alriria.common.iattools.lib.ble.customattrs.PeripheralsMeta;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.history.HistoryUtils;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.listeners.FragmentStateListener;
import com.alriria.common.iattools.lib.listeners.JobEventListener;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.Measurement;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.pairing.TorqueDeviceHandler;
import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.BleUtil;
import com.alriria.common.iattools.lib.utils.CsvWriter;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.UnitConverter;
import com.alriria.common.iattools.lib.utils.WrenchDialogParams;
import com.alriria.common.iattools.lib.utils.WrenchSizes;
import com.alriria.common.iattools.lib.utils.adapters.AlertOptionAdapter;
import com.alriria.common.iattools.lib.utils.calibration.CalibrationManager;
import com.alriria.common.iattools.lib.utils.customviews.ContextMenuPopup;
import com.alriria.common.iattools.lib.utils.customviews.QuickTorqueEditMenu;
import com.alriria.common.iattools.lib.utils.customviews.TaskContextMenu;
import com.alriria.common.iattools.lib.utils.customviews.TaskFullContextMenu;
import com.alriria.common.iattools.lib.utils.customviews.WrenchHeaderView;
import com.alriria.common.iattools.lib.utils.customviews.WrenchJobListener;
import com.alriria.common.iattools.lib.utils.customviews.WrenchJobView;
import com.alriria.common.iattools.lib.utils.sorting.ByteArrayComparator;
import com.alriria.common.iattools.lib.utils.sorting.SortKeyComparator;
import com.quarirex.blelib.BleError.BleBondFinishedError;
import com.quarirex.toolbox.DeviceScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ToolJobFragment extends Fragment implements Handler.Callback, FeedbackCallback {

    /**
     * stateLock is static, so all instances share it around locateWrench.
     */
    private static final Object stateLock = new Object();
    static final String logTag = ToolJobFragment.class.getSimpleName();
    /**
     * The static byte arrays below are public and can be changed by any holder.
     */
    public static final byte[] statusCommand = new byte[]{(byte) 0x81};
    /**
     * autoReconnect is consumed once in G0 and is shared by all instances.
     */
    public static boolean autoReconnect = false;
    private LinearLayout container;
    private View statusView;
    private View jobView;
    private JobEventListener activityListener;
    private TighteningRecord tool;
    private boolean pendingConnect;
    private boolean pendingAuto;
    private int pendingRequestCode;
    private boolean pendingFlag;
    private static int permissionRequests = 0;
    private AlertImageDialogFragment connectingAlert;
    private AlertDialogFragment reconnectAlert;
    private AlertOptionsDialogFragment sizeAlert;
    private int toolType;
    private boolean locateWrench;
    final byte[] initBytes = new byte[]{0x18, 0x00};
    private ByteArrayComparator byteComparator = new ByteArrayComparator();
    private SortKeyComparator positionComparator = new SortKeyComparator();
    HashMap<Integer, Bolt> taskMap = new HashMap<>();
    /**
     * Clears every trace of a pending "start here": the locate flag, the pending index, and the
     * START_HERE_IS_ACTIVE pref. Used as the cancel action of the wrench dialogs.
     */
    private Runnable resetRunnable = () -> {
        locateWrench = false;
        activeTaskIndex = -1;
        PrefsUtils.edit(Application.getAppContext(), editor -> {
            editor.remove("START_HERE_IS_ACTIVE");
            return null;
        });
    };
    private boolean startNewFromHistory = false;
    private boolean jobEdited = false;
    private Handler handler;
    private int activeTaskIndex = -1;
    private int currentIndex = 0;
    /**
     * alertCount is static and only grows, so each "connect again" alert gets its own tag.
     */
    private static int alertCount = 0;
    private Handler uiHandler = new Handler();
    private int retryCount = 0;
    private boolean connecting = false;
    private final Object connectLock = new Object();
    private Job localJob;
    private final Object historyLock = new Object();
    private boolean cancelRequested = false;
    public static byte[] startCommand = new byte[]{(byte) 0xE0};
    public static byte[] stopCommand = new byte[]{(byte) 0xC8};
    private ContextMenuPopup popup;
    private ImageButton mainFab;
    int screenOffset;
    private AlertOptionsDialogFragment.OptionSelectListener wrenchSizeListener = (dialog, value) -> {
        setWrenchSize(value);
        dialog.dismiss();
    };

    private WrenchHeaderView.HeaderListener viewListener = new WrenchHeaderView.HeaderListener() {
        @Override
        public void onReconnect() {
            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getKeys().events.reconnect);
            retryCount = 0;
            connect(true, true, 0, false);
        }

        @Override
        public void onToolInfo() {
            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getKeys().events.toolInfo);
            Intent intent = new Intent(o(), ToolInfoActivity.class);
            intent.putExtra("extra_tool", tool);
            B1(intent);
        }
    };

    private final WrenchJobListener jobViewListener = new WrenchJobListener() {

        @Override
        public void onRestartJob() {
            if (o() != null) {
                o().runOnUiThread(() -> resetJobView());
            }
            if (tool.isConnected()) {
                startJob(tool.getJob(), 0, false);
            }
        }

        @Override
        public void onBeforeEdit(Runnable onSuccess, Runnable onCancel) {
            if (tool.isConnected()) {
                WrenchDialogParams params = new WrenchDialogParams();
                params.setOnConfirm(onSuccess);
                params.setOnCancel(() -> {
                    resetRunnable.run();
                    if (onCancel != null) {
                        onCancel.run();
                    }
                });
                params.setTitle(StringIds.overwrite_error);
                params.setMessage(StringIds.overwrite_error_description);
                BleUtil.checkAndRun(getDevice(), params, v(), A());
            } else {
                onSuccess.run();
            }
        }

        @Override
        public void onJobUpdated(Job job) {
            activityListener.onJobChanged(job);
        }

        @Override
        public void onTaskMenu(int groupIndex, int boltIndex, int taskType, View view, int offset, String label) {

            if (taskType == 2) {

                popup = new TaskFullContextMenu(v(), label);

            } else if (taskType == 3) {

                popup = new TaskContextMenu(v(), label);

            } else if (taskType == 1) {

                popup = new QuickTorqueEditMenu(v());
            }

            popup.setOnOptionSelected(option -> {

                Analytics analytics = Analytics.getInstance();

                if (option.equals("quick_torque_edit")) {
                    analytics.logEvent(analytics.getKeys().events.quickTorqueEdit);
                    if (getDevice() != null && getDevice().isConnected()) {
                        openEditJob(tool.getJob(), 0);
                    } else {
                        showEditOfflineAlert(taskType, 0);
                    }

                } else if (option.equals("start_here")) {
                    if (jobView instanceof WrenchJobView) {
                        int index = ((WrenchJobView) jobView).getSequenceIndex(groupIndex, offset, boltIndex);
                        activeTaskIndex = index;
                        if (tool.isConnected()) {
                            startHere(index);
                        } else {
                            retryCount = 0;
                            connect(true, true, index, true);
                        }
                        PrefsUtils.edit(o().getApplicationContext(), editor -> {
                            editor.putBoolean("START_HERE_IS_ACTIVE", true);
                            return null;
                        });
                    }
                    analytics.logEvent(analytics.getKeys().events.startHere);
                } else if (option.equals("reorder")) {
                    if (jobView instanceof WrenchJobView) {
                        if (getDevice() != null && getDevice().isConnected()) {
                            ((WrenchJobView) jobView).startReorder();
                        } else {
                            showReorderOfflineAlert();
                        }
                    }
                    analytics.logEvent(analytics.getKeys().events.reorder);
                } else if (option.equals("edit")) {
                    if (jobView instanceof WrenchJobView) {
                        if (getDevice() != null && getDevice().isConnected()) {
                            openEditJob(tool.getJob(), groupIndex);
                        } else {
                            showEditOfflineAlert(taskType, groupIndex);
                        }
                    }
                    analytics.logEvent(analytics.getKeys().events.edit);
                } else if (option.equals("delete")) {
                    if (jobView instanceof WrenchJobView) {
                        if (getDevice() != null && getDevice().isConnected()) {
                            ((WrenchJobView) jobView).deleteBolt(groupIndex, boltIndex);
                        } else {
                            showDeleteOfflineAlert(groupIndex, boltIndex);
                        }
                    }
                    analytics.logEvent(analytics.getKeys().events.delete);
                }
                popup.dismiss();
            });
            // A negative y offset of the anchor's height places the popup over the anchor instead
            // of below it.
            popup.showAsDropDown(view, 0, view.getHeight() * -1);
            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getKeys().events.taskMenuOpened);
        }
    };

    /**
     * The tool is passed as a parcelable argument. l0 leaves tool unset when there are no
     * arguments.
     */
    public static ToolJobFragment newInstance(TighteningRecord tool) {
        ToolJobFragment instance = new ToolJobFragment();
        Bundle args = new Bundle();
        args.putParcelable("tool", tool);
        instance.r1(args);
        return instance;
    }

    /**
     * connectingAlert is created here so it exists before any connect. checkConnection builds it
     * again before each attempt.
     */
    @Override
    public void i0(Context context) {
        super.i0(context);
        Activity activity = o();
        if (activity instanceof JobEventListener) {
            activityListener = (JobEventListener) activity;
        }
        createConnectingAlert();
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);
        if (t() != null) {
            tool = t().getParcelable("tool");
        }
    }

    @Nullable
    @Override
    public View p0(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceLayouts.fragment_product, container, false);
    }

    /**
     * Views are created and added before any startJob call, because startJob posts to jobView. The
     * pref flags read here are consumed once and then removed or reset.
     */
    @Override
    public void K0(View view, @Nullable Bundle savedInstanceState) {
        View rootView = S();
        if (rootView != null) {
            container = rootView.findViewById(ResourceIds.container);
            mainFab = rootView.findViewById(ResourceIds.main_fab);

            mainFab.setOnClickListener(v -> {
                showWrenchMenu();
                if (popup != null) {
                    popup.dismiss();
                }
            });

            loadToolType();
            createViews();
            addViews();
            alignFab();
            setToolImage(rootView);
            checkWrenchSize();


            startNewFromHistory = PrefsUtils.getPrefs(o().getApplicationContext()).
                    getBoolean("START_NEW_JOB_FROM_HISTORY", false);

            jobEdited = PrefsUtils.getPrefs(v()).getBoolean("JOB_EDITED", false);
            // LOCATE_WRENCH is saved by openEditJob and restored only for auto-connect tools.
            if (tool.isAutoConnect()) {
                locateWrench = PrefsUtils.getPrefs(v()).getBoolean("LOCATE_WRENCH", false);
                PrefsUtils.edit(v(), editor -> {
                    editor.remove("LOCATE_WRENCH");
                    return null;
                });
            }
            // After an edit, the edited job in the view is written to the wrench.
            if (jobEdited) {
                PrefsUtils.edit(v(), editor -> {
                    editor.remove("JOB_EDITED");
                    return null;
                });
                if (jobView != null && jobView instanceof WrenchJobView) {
                    startJob(((WrenchJobView) jobView).getJob(), 0, false);
                }

            } else {
                if (tool != null && tool.isConnected() && tool.isAutoConnect()) {
                    // After an offline edit, the job is rewritten instead of resumed.
                    boolean joBEditOffline = PrefsUtils.getPrefs(v()).getBoolean("JOB_EDITED_OFFLINE", false);
                    if (joBEditOffline) {
                        PrefsUtils.edit(v(), editor -> {
                            editor.putBoolean("JOB_EDITED_OFFLINE", false);
                            return null;
                        });
                    }
                    if (!joBEditOffline) {
                        readSequenceState(0, true, tool.getJob(), true);
                    } else {
                        startJob(tool.getJob(), 0, false);
                    }
                }
                disableLocateWrench();
            }
        }
    }

    private void loadToolType() {
        if (tool != null) {
            toolType = tool.getToolType();
        }
    }

    private View createStatusView() {
        if (toolType == 1) {
            return new WrenchHeaderView(v(), tool, viewListener);
        } else {
            return null;
        }
    }

    private View createJobView() {

        if (tool.getJob() != null) {
            if (toolType == 1) {
                return new WrenchJobView(v(), tool.getJob(), jobViewListener, tool);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private void createViews() {
        statusView = createStatusView();
        jobView = createJobView();
    }

    /**
     * The listener removes itself on the first layout, so each call adjusts the button once.
     * setConnectionState calls this again because the header's height may change.
     */
    private void alignFab() {
        if (statusView != null) {
            statusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    statusView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainFab.getLayoutParams();
                    // Centers the button on the header's bottom edge. For example, a 200 px header
                    // and a 56 px button give a top margin of 172.
                    params.topMargin = statusView.getHeight() - (mainFab.getHeight() / 2);
                    mainFab.setLayoutParams(params);
                    // screenOffset adds the action bar height and is passed to WrenchMenuFragment.
                    screenOffset = (int) (params.topMargin + getActionBarHeight());
                }
            });
        }
    }

    /**
     * Returns 0 when the action bar size attribute cannot be resolved.
     */
    private float getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (o() != null && o().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, J().getDisplayMetrics());
        return 0;
    }

    /**
     * If the asset read fails, the record is still saved without new meta.
     */
    private void setWrenchSize(String wrenchSize) {
        DeviceRecord<ToolSettings> device = Application.getInstance().getDeviceScanner().getRecord(tool.getId());
        DeviceScanner<ToolSettings> deviceManager = Application.getInstance().getDeviceScanner();

        if (device != null) {
            try {
                String json = CsvWriter.readAsset(v(), "peripherals_meta.json");
                ObjectMapper mapper = new ObjectMapper();
                PeripheralsMeta meta = mapper.r(json, PeripheralsMeta.class);
                device.getSettings().setMeta(meta.findBySize(wrenchSize).getMeta());
                tool.setWrenchSize(device.getSettings().getWrenchSize());
            } catch (IOException e) {
                e.printStackTrace();
            }
            deviceManager.saveRecord(device);
        }
    }

    /**
     * Asks for a size when none is stored. Any failure reading the record also leads to the size
     * prompt. The option values "0", "1" and "2" are passed to setWrenchSize.
     */
    private void checkWrenchSize() {
        if (tool != null && tool.getWrenchSize() == null) {
            try {
                DeviceRecord<ToolSettings> wrench = Application.getInstance().getDeviceScanner().getRecord(tool.getId());
                String size = wrench.getWrenchSize();
                setWrenchSize(size);
            } catch (Exception e) {
                Fragment prev = A().c("alert_wrench_size");
                if (prev != null && prev instanceof AlertDialogFragment) {
                    try {
                        ((AlertDialogFragment) prev).F1();
                    } catch (Exception e1) {
                    }
                }
                List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
                options.add(new AlertOptionAdapter.AlertOption("0", P(StringIds.wrench_size_small)));
                options.add(new AlertOptionAdapter.AlertOption("1", P(StringIds.wrench_size_medium)));
                options.add(new AlertOptionAdapter.AlertOption("2", P(StringIds.wrench_size_large)));
                AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(v());
                builder.setTitle(StringIds.select_wrench_size_title);
                builder.setMessage(StringIds.select_wrench_size_message);
                builder.setOptions(options);
                builder.setOptionListener(wrenchSizeListener);
                AlertOptionsDialogFragment alert = builder.create();
                alert.O1(A(), "alert_wrench_size");
            }
        }
    }

    private void setToolImage(View root) {
        ImageView toolIcon = root.findViewById(ResourceIds.iv_tool);
        if (toolIcon != null && tool != null) {
            if (tool.getModel() != null) {
                toolIcon.setImageResource(WrenchSizes.getImageRes(tool.getId()));
            }
        }
    }

    /**
     * Returns null when the scanner has no record for this tool or when the lookup fails.
     */
    final BleDevice getDevice() {
        BleDevice device = null;
        try {
            device = Application.getInstance().getDeviceScanner().getRecord(tool.getId()).getBleDevice();
        } catch (Exception e) {

        }
        return device;

    }

    private void addViews() {
        addStatusView();
        addJobView();
    }

    private void addStatusView() {
        if (statusView != null) {
            ViewGroup.LayoutParams reportLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            statusView.setLayoutParams(reportLayoutParams);
            container.addView(statusView);
        }
    }

    /**
     * A weight of 1 with height 0 makes the job view fill the space below the header.
     */
    private void addJobView() {
        if (jobView != null) {
            container.addView(jobView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            layoutParams.weight = 1f;
            jobView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The battery is shown only while the lifecycle is at least Lifecycle.State.STARTED. A
     * disconnect sets an empty Measurement.
     */
    private void updateBattery(boolean status) {
        if (status) {
            DeviceRecord<ToolSettings> toolDevice = Application.getInstance().getDeviceScanner().getRecord(tool.getId());
            if (toolDevice != null && toolDevice.getSettings() != null) {
                int battery = toolDevice.getSettings().getBatteryLevel();
                if (e().b().f(Lifecycle.State.STARTED)) {
                    Measurement measurement = new Measurement();
                    measurement.setLevel(battery);
                    if (statusView != null && statusView instanceof WrenchHeaderView) {
                        ((WrenchHeaderView) statusView).setBattery(measurement);

                    }
                }
            }
        } else {
            Measurement measurement = new Measurement();
            ((WrenchHeaderView) statusView).setBattery(measurement);
        }
    }

    /**
     * The screen stays on exactly while the tool is connected.
     */
    private void setConnectionState(boolean status) {
        tool.setConnected(status);
        View rootView = S();
        if (rootView != null) {
            rootView.setKeepScreenOn(status);
        }
        if (statusView instanceof WrenchHeaderView) {
            android.app.Activity activity = o();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    ((WrenchHeaderView) statusView).setConnection(status);
                    alignFab();
                });
            }
            updateBattery(status);
        }
    }

    /**
     * Locating needs a connection. If the tool is offline, the connect completes the locate
     * through the later job checks.
     */
    @Override
    public void onComplete() {
        synchronized (stateLock) {
            locateWrench = true;
        }
        if (tool != null && tool.isConnected()) {
            disableLocateWrench();
        } else {
            retryCount = 0;
            connect(true, true, 0, false);
        }
    }

    private void showDeleteOfflineAlert(int groupIndex, int boltIndex) {
        Fragment prev = A().c("alert_delete");
        if (prev != null && prev instanceof AlertDialogFragment) {
            try {
                ((AlertDialogFragment) prev).F1();
            } catch (Exception e) {
            }
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(v());
        builder.setTitle(StringIds.alert_title);
        builder.setMessage(StringIds.wrench_not_connected_changes_wont_reflect);
        builder.setCancelable(false);
        builder.setNegativeText("");
        builder.setPositiveButton(StringIds.continue_text);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onPositiveClick(@NonNull AlertDialogFragment dialogFragment) {
                dialogFragment.E1();
                ((WrenchJobView) jobView).deleteBolt(groupIndex, boltIndex);

            }

            @Override
            public void onNegativeClick(@NonNull AlertDialogFragment dialogFragment) {

            }
        });
        AlertDialogFragment alert = builder.create();
        alert.O1(o().j0(), "alert_delete");
    }

    /**
     * LOCATE_WRENCH is saved before the editor opens and locateWrench is cleared, so K0 can
     * restore it afterwards. Request code 1020.
     */
    private void openEditJob(Job job, int position) {
        Intent intent = new Intent(o(), BaseFormActivity.class);
        intent.putExtra("job_type", job.getJobType());
        intent.putExtra("job", job);
        intent.putExtra("job_id", job.getId());
        intent.putExtra("action_sequence", "edit");
        intent.putExtra("task_group_index", position);
        intent.putExtra("tool", tool);
        if ((BaseMainActivity) o() != null) {
            PrefsUtils.edit(o(), editor -> {
                editor.putBoolean("LOCATE_WRENCH", locateWrench);
                locateWrench = false;
                return null;
            });
            ((BaseMainActivity) o()).startActivityForResult(intent, 1020);
        }
    }

    /**
     * Counts tasks up to and including the first angle task. For example, types [0, 0, 1, 0] give
     * 3, and a bolt with no angle task gives its full size.
     */
    private int countTasksUntilAngle(List<TorqueSpec> taskList) {
        int count = 0;
        for (TorqueSpec task : taskList) {
            count++;
            if (task.getTaskType() == 1) {
                break;
            }
        }
        return count;
    }

    /**
     * The Parcel round trip gives a separate Job, so the unit and rounding changes do not reach
     * the caller's job.
     */
    private Job copyJob(Job job) {
        Parcel p = Parcel.obtain();
        job.writeToParcel(p, 0);
        p.setDataPosition(0);
        Job updateJob = Job.CREATOR.createFromParcel(p);
        setTaskUnits(updateJob, "N.m");
        return updateJob;
    }

    /**
     * This is the number of passes loadMultipassTasks and getMultipassTask iterate over.
     */
    private int getLongestPass() {
        int max = 0;
        for (TaskGroup group : tool.getJob().getTaskGroups()) {
            for (Bolt bolt : group.getBolts()) {
                int count = countTasksUntilAngle(bolt.getTasks());
                if (max < count) {
                    max = count;
                }
            }

        }
        return max;
    }

    private synchronized AlertImageDialogFragment showHistorySyncAlert() {
        if (!e().b().f(Lifecycle.State.STARTED)) {
            return null;
        }
        try {
            closeHistorySyncAlert();

            AlertImageDialogFragment.ImageBuilder alertBuilder = new AlertImageDialogFragment.ImageBuilder(v());
            alertBuilder.setTitle(StringIds.syncing_history);
            alertBuilder.setImage(ResourceDrawables.loading_indicator);
            alertBuilder.setMessageText("");
            alertBuilder.setNegativeText("");
            AlertImageDialogFragment alert = alertBuilder.create();
            alert.K1(false);
            alert.O1(o().j0(), "alert_history_sync");
            return alert;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean closeHistorySyncAlert() {
        try {
            Fragment f = o().j0().c("alert_history_sync");
            if (f != null) {
                ((AlertImageDialogFragment) f).F1();
            }
            return true;
        } catch (Exception e) {
            Log.e(logTag, "closeHistorySyncAlert()", e);
            return false;
        }
    }

    /**
     * The history sync starts 200 ms later. The sequence state and identification are read only
     * after the sync finishes, so readSequenceState's history lookup sees the synced records.
     */
    public void readLogs(AlertDialogFragment dialogFragment, boolean showAlert, boolean showImportAlert, int sequenceId) {
        Log.d("READ_LOGS", "reading logs");
        if (uiHandler == null) {
            uiHandler = new Handler();
        }

        if (tool == null) {

            if (dialogFragment != null) {
                dialogFragment.E1();
            }
            return;

        }

        if (showAlert) {

            AlertImageDialogFragment historyAlert = showHistorySyncAlert();
            uiHandler.postDelayed(() -> {

                Log.d("READ_LOG", "POST DELAYED");
                if (uiHandler != null && tool != null) {
                    HistoryUtils.syncHistory(Application.getInstance().getDeviceScanner().getRecord(tool.getId()), new ProgressForwarder(this, historyAlert))
                            .b(Exception.class, input -> {
                                Log.e(logTag, "History Sync Error 1", input);
                                return null;
                            }, BleUtil2.mainExecutor(v()))
                            .e(bytes -> {
                                if (!closeHistorySyncAlert()) {
                                    if (historyAlert != null) {
                                        historyAlert.F1();
                                    }
                                }
                                return bytes;
                            }, BleUtil2.mainExecutor(v()))
                            .e(bytes1 -> {
                                // Waits 500 ms after the history sync before reading the sequence
                                // state.
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                                readSequenceState(0, true, tool.getJob(), false);
                                checkIdentification(showImportAlert, sequenceId);
                                return null;
                            }, TaskExecutors.executor);
                }
            }, 200L);
        } else {
            checkExistingJob(sequenceId);
        }

        // dialogFragment.E1() runs on every path except the early tool == null return, which calls
        // it itself.
        if (dialogFragment != null) {
            dialogFragment.E1();
        }


    }

    private void createConnectingAlert() {
        AlertImageDialogFragment.ImageBuilder alertBuilder = new AlertImageDialogFragment.ImageBuilder(v());
        alertBuilder.setTitle(StringIds.connecting);
        alertBuilder.setImage(ResourceDrawables.loading_indicator);
        alertBuilder.setMessageText("");
        alertBuilder.setNegativeButton(StringIds.cancel);
        alertBuilder.setListener(new FragmentStateListener() {
            @Override
            public void onPositiveClick(@NonNull AlertImageDialogFragment dialogFragment) {
                dialogFragment.E1();
            }

            @Override
            public void onNegativeClick(@NonNull AlertImageDialogFragment dialogFragment) {
                locateWrench = false;
                synchronized (connectLock) {
                    connecting = false;
                }
                try {
                    synchronized (historyLock) {
                        cancelRequested = true;
                    }
                    getDevice().disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogFragment.E1();
            }
        });
        connectingAlert = alertBuilder.create();
    }

    /**
     * Returns a 1-based bolt number across all groups. For example, with groups of 3 and 2 bolts,
     * group 1, bolt 1 gives 3 + 1 + 1 = 5.
     */
    private int getWrenchBoltIndex(int groupIndex, int boltIndex) {
        int index = 0;
        for (int i = 0; i < groupIndex; i++) {
            index = index + tool.getJob().getTaskGroups().get(i).getBoltCount();
        }

        return index + boltIndex + 1;
    }

    private void showEditOfflineAlert(int taskType, int position) {

        Fragment prev = A().c("alert_edit");
        if (prev != null && prev instanceof AlertOptionsDialogFragment) {
            try {
                ((AlertOptionsDialogFragment) prev).F1();
            } catch (Exception e) {
            }
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(v());
        builder.setTitle(StringIds.alert_title);
        builder.setMessage(StringIds.wrench_not_connected_changes_wont_reflect);
        builder.setCancelable(false);
        builder.setNegativeText("");
        builder.setPositiveButton(StringIds.continue_text);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onPositiveClick(@NonNull AlertDialogFragment dialogFragment) {
                dialogFragment.E1();
                openEditJob(tool.getJob(), position);
                Analytics analytics = Analytics.getInstance();
                if (tool.getJob().getJobType() == 1) {
                    analytics.logEvent(analytics.getKeys().events.editOfflineSinglePass);
                } else {
                    analytics.logEvent(analytics.getKeys().events.editOffline);
                }
            }

            @Override
            public void onNegativeClick(@NonNull AlertDialogFragment dialogFragment) {

            }
        });
        AlertDialogFragment alert = builder.create();
        alert.O1(o().j0(), "alert_edit");
    }

    final void onReadJob(Job job, boolean showAlert, int connectionId, int sequenceId) {
        Log.d(logTag, "Result onReadJob " + job.getTaskGroups());

        // The stored product id is one less than connectionId. For example, connectionId 3 stores
        // "2".
        job.setProductId(String.valueOf(connectionId - 1));

        buildTaskGroups(job);
        setTaskUnits(job, TorqueDeviceHandler.torqueUnit);

        Gson gson = new Gson();

        // localJob holds the job this fragment shows, and the job read from the wrench is compared
        // against it.
        localJob = tool.getJob();

        if (localJob != null) {
            Log.d(logTag, "read LOCAL " + gson.r(SequenceConverter.convert(localJob)));
        }

        Log.d(logTag, "read ON WRENCH " + gson.r(SequenceConverter.convert(job)));

        if (localJob != null && isSameJob(job, localJob)) {
            disableLocateWrench();
            readCurrentIndex();
        } else {
            if (showAlert) {
                openEditJob(job, 0);
            } else {
                showImportJobAlert((int) job.getId(), true, connectionId, sequenceId);
            }
        }
        clearConnectingFlag();
    }

    /**
     * Units are compared first on the originals, because copyJob forces "N.m" on both copies. An
     * empty job skips the unit check instead of failing. Targets are then rounded on the copies,
     * so the jobs passed in stay unchanged.
     */
    private boolean isSameJob(Job product1, Job product2) {

        Gson gson = new Gson();

        try {
            String unit1 = product1.getTaskGroups().get(0).getBolts().get(0).getTasks().get(0).getUnit();
            String unit2 = product2.getTaskGroups().get(0).getBolts().get(0).getTasks().get(0).getUnit();
            if (!unit1.equals(unit2)) {
                return false;
            }
        } catch (Exception e) {

        }

        Job originalProduct = copyJob(product1);
        Job alternateProduct = copyJob(product2);

        // Rounding to one decimal lets small float differences match. For example, 12.34 and 12.3
        // both become 12.3.
        roundTaskValues(originalProduct);
        roundTaskValues(alternateProduct);

        String originalProductJson = gson.r(SequenceConverter.convert(originalProduct));
        String alternateProductJson = gson.r(SequenceConverter.convert(alternateProduct));

        return originalProductJson.equals(alternateProductJson);
    }

    private void roundTaskValues(Job job) {
        for (TaskGroup group : job.getTaskGroups()) {
            for (Bolt bolt : group.getBolts()) {
                for (TorqueSpec task : bolt.getTasks()) {
                    task.setTargetValue(Math.round(task.getTargetValue() * 10.0) / 10.0);
                }
            }
        }
    }

    /**
     * taskMap must hold keys 1..size with no gaps, because a missing key yields a null bolt.
     * Consecutive bolts with equal JSON share a group. For example, keys 1 and 2 equal and key 3
     * different give groups of 2 and 1 bolts.
     */
    private void buildTaskGroups(Job job) {
        int size = taskMap.keySet().size();
        List<TaskGroup> groups = new ArrayList<>();
        Gson gson = new Gson();
        Bolt lastBolt = null;
        TaskGroup group = null;
        // consecutive identical bolts are merged into one task group
        for (int i = 1; i <= size; i++) {
            if (lastBolt == null || !gson.r(taskMap.get(i)).equals(gson.r(lastBolt))) {
                lastBolt = taskMap.get(i);
                group = new TaskGroup();
                group.setGroupType(lastBolt.getGroupType());
                groups.add(group);
                group.setBolts(new ArrayList<>());
            }
            group.getBolts().add(taskMap.get(Integer.valueOf(i)));
            group.setBoltCount(group.getBolts().size());
        }
        job.setTaskGroups(groups);
        // A job with exactly one bolt becomes type 1 when it has a single task or its second task
        // is an angle task. An empty taskMap leaves the type unchanged.
        if (groups.size() == 1 && group.getBolts().size() == 1) {
            List<TorqueSpec> tasks = group.getBolts().get(0).getTasks();
            if (tasks.size() == 1) {
                job.setJobType(1);
            } else if (tasks.get(1).getTaskType() == 1) {
                job.setJobType(1);
            }
        }
    }

    private void readSequenceState(int sequenceId, boolean checkJob, Job job, boolean startJob) {
        getDevice().read("sequence", "index")
                .g((input) -> k.g((int) input[0]), TaskExecutors.executor)
                .g((input) -> getDevice().read("sequence", "identification").e((bytes) -> {

                    if (tool != null && tool.getJob() != null) {
                        // The job id is read from offset 4, where buildIdentificationBytes writes
                        // it. A different job, or a pending "start new from history" flag, forces
                        // the index to 0. The flag is cleared in memory and in prefs so it applies
                        // only once.
                        if (BleUtil2.toInt(bytes, 4, true) != tool.getJob().getId() || startNewFromHistory) {
                            startNewFromHistory = false;

                            if (o() != null) {
                                PrefsUtils.edit(o().getApplicationContext(), editor -> {
                                    editor.putBoolean("START_NEW_JOB_FROM_HISTORY", false);
                                    return null;
                                });
                            }

                            return k.g(0);
                        }
                    }

                    return k.g(input);

                }, AsyncTask.THREAD_POOL_EXECUTOR), TaskExecutors.executor).g((input) -> {

            // A positive wrench index means a job is in progress. The matching history record, if
            // any, is used to put the view back on the task to resume.
            if (checkJob && input != null && (int) input.get() > 0) {
                if (tool.getJob() != null) {
                    JobSchedule schedule = SmartConnectDB.getInstance(o()).getJobHistoryDao().findByJobId(tool.getJob().getId());
                    if (schedule != null) {
                        JobRecord record = SmartConnectDB.getInstance(o()).getNotificationDao().findById(schedule.getHistoryId());
                        // If there is a schedule but no history record, the job is restarted only
                        // when startJob was requested.
                        if (record == null) {
                            Log.d(logTag, "Result joeventhistory is null");
                            if (startJob) {
                                startJob(tool.getJob(), sequenceId, false);
                            }
                            return k.g(null);
                        }
                        String json = record.getData();
                        Gson gson = new Gson();
                        TighteningResult[] historyData = gson.fromJson(json, TighteningResult[].class);
                        if (historyData != null) {
                            Log.d(logTag, "Result historydata[0] is " + historyData[0].getSummary());
                            android.app.Activity activity = o();
                            if (activity != null) {
                                activity.runOnUiThread(() -> {
                                    if (jobView instanceof WrenchJobView) {
                                        WrenchJobView view = (WrenchJobView) jobView;
                                        TaskMapper task = getTaskAt(view.findResumeIndex(historyData));
                                        if (task != null) {
                                            view.setActiveTask(task.getGroupIndex(), task.getBoltIndex(), task.getTaskIndex());
                                            view.updateTask(task);
                                            Log.d("SETTASK", "1");
                                            job.setCurrentTask(task);
                                        }
                                    }
                                });
                            }
                        } else {
                            Log.d(logTag, "Result historydata is null");
                        }
                    } else {
                        Log.e(logTag, "Result job is empty, something terribly wrong");
                    }
                }
                return k.g(null);
            } else {
                if (startJob && tool.getJob() != null) {
                    // RESET_SCREEN is consumed here whether or not it was set. When it was set by
                    // a single-pass restart in handleMessage, this read does not restart the job a
                    // second time.
                    boolean resetScreen = PrefsUtils.getPrefs(Application.getAppContext()).getBoolean("RESET_SCREEN", false);
                    PrefsUtils.edit(Application.getAppContext(), editor -> {
                        editor.remove("RESET_SCREEN");
                        return null;
                    });
                    if (!resetScreen) {
                        startJob(tool.getJob(), sequenceId, false);
                        return k.g(null);
                    }
                    return k.g(null);
                } else {
                    return k.g(null);
                }
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR)
                .b(Exception.class, input -> {
                    Log.e(logTag, "Result Broke start job ", input);
                    getDevice().disconnect();
                    return null;
                }, BleUtil2.mainExecutor(v()));
    }

    /**
     * bytes[0] is a signed byte, so wrench indices above 127 turn negative. A position that maps
     * to no task rewrites the job from position 0.
     */
    private void readCurrentIndex() {
        getDevice().read("sequence", "index").e((bytes) -> {
            Log.v("index", "index read " + (int) bytes[0]);
            byte index = bytes[0];
            TaskMapper task = getTaskAt(index);
            tool.getJob().setCurrentTask(task);
            currentIndex = index;
            if (task != null) {
                View view = jobView;
                if (view != null) {
                    view.post(() -> {
                        if (jobView instanceof WrenchJobView) {
                            ((WrenchJobView) jobView).setCurrentIndex((int) index);
                            ((WrenchJobView) jobView).setActiveTask(task.getGroupIndex(), task.getBoltIndex(), task.getTaskIndex());
                        }
                    });
                }
            } else {
                startJob(tool.getJob(), 0, false);
            }
            return null;
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starting behind the current progress redraws the marker from 0. If the wrench status is 8,
     * the job is rewritten at this position. Otherwise only the position is sent, with 71 (0x47),
     * the same first byte startJob uses.
     */
    private void startHere(int position) {
        WrenchDialogParams params = new WrenchDialogParams();
        params.setOnConfirm(() -> {
            if (position < currentIndex) {
                ((WrenchJobView) jobView).setStartPosition(0);
            } else {
                ((WrenchJobView) jobView).setStartPosition(position);
            }

            TaskMapper task = getTaskAt(position);
            ((WrenchJobView) jobView).setActiveTask(task.getGroupIndex(), task.getBoltIndex(), task.getTaskIndex());
            tool.getJob().setCurrentTask(task);
            activeTaskIndex = -1;
            getDevice().read("sequence", "status").e((status) -> {
                // status 8: the wrench has finished the sequence
                if (status[0] == 8) {
                    startJob(tool.getJob(), position, true);
                } else {
                    byte[] start = new byte[]{71, (byte) position};
                    getDevice().write("sequence", "command", start).e((bytes) -> {
                        readLogs(null, true, false, position);
                        return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return null;
            }, TaskExecutors.executor);
        });
        params.setOnCancel(resetRunnable);
        params.setTitle(StringIds.overwrite_error);
        params.setMessage(StringIds.overwrite_error_description);
        BleUtil.checkAndRun(getDevice(), params, v(), A());
    }

    private void checkExistingJob(int position) {
        syncJobPosition(position, true);
    }

    /**
     * The firmware version defaults to 0.27 and is only logged. Float.parseFloat throws on a null
     * or non-numeric version.
     */
    private void syncJobPosition(int sequenceId, boolean checkJob) {

        if (v() != null && tool.getJob() != null) {

            DeviceRecord<ToolSettings> wrenchDevice = Application.getInstance().getDeviceScanner().getRecord(tool.getId());
            double version = 0.27;
            if (wrenchDevice != null) {

                String versionStr = wrenchDevice.getSettings().getFirmwareVersion();
                version = Float.parseFloat(versionStr);

            }

            Job job = tool.getJob();

            // This local shadows the currentIndex field and holds the current task's bolt index.
            int currentIndex = 0;
            final TaskMapper activeTask = job.getCurrentTask();
            if (activeTask != null) {
                currentIndex = activeTask.getBoltIndex();
            }

            Log.d(logTag, "Result Version, Position " + version + ", " + sequenceId + ", " + currentIndex);
            // A sequence id below the current bolt index reports a restart.
            if (sequenceId < currentIndex) {
                activityListener.onJobRestarted(job, tool.getId());
            }
            Log.d(logTag, "JOB TYPE " + tool.getJob().getJobType());
            Log.d(logTag, "checkExistingJob " + " " + checkJob);
            readSequenceState(sequenceId, checkJob, job, false);
        }
    }

    private void showWrenchMenu() {
        WrenchMenuFragment menuFragment = WrenchMenuFragment.newInstance(screenOffset, tool, this);
        menuFragment.O1(u(), WrenchMenuFragment.TAG);
        Analytics analytics = Analytics.getInstance();
        analytics.logEvent(analytics.getKeys().events.openMenu);
    }

    private void showReorderOfflineAlert() {
        Fragment prev = A().c("alert_edit");
        if (prev != null && prev instanceof AlertOptionsDialogFragment) {
            try {
                ((AlertOptionsDialogFragment) prev).F1();
            } catch (Exception e) {
            }
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(v());
        builder.setTitle(StringIds.alert_title);
        builder.setMessage(StringIds.wrench_not_connected_changes_wont_reflect);
        builder.setCancelable(false);
        builder.setNegativeText("");
        builder.setPositiveButton(StringIds.continue_text);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onPositiveClick(@NonNull AlertDialogFragment dialogFragment) {
                dialogFragment.E1();
                ((WrenchJobView) jobView).startReorder();
                PrefsUtils.edit(v(), editor -> {
                    editor.putBoolean("JOB_EDITED_OFFLINE", true);
                    return null;
                });
            }

            @Override
            public void onNegativeClick(@NonNull AlertDialogFragment dialogFragment) {

            }
        });
        AlertDialogFragment alert = builder.create();
        alert.O1(o().j0(), "alert_edit");
    }

    @Override
    public boolean handleMessage(Message message) {
        final Job job = tool.getJob();
        DeviceScanner.HandlerMessage hm = (DeviceScanner.HandlerMessage) message.obj;

        DeviceRecord<ToolSettings> record = Application.getInstance().getDeviceScanner().getRecord(tool.getId());
        // Messages for other devices are ignored by comparing device ids, because the handler is
        // registered with the shared device scanner.
        if (record == null || mainFab == null || hm.device == null || record.getDeviceId() != hm.device.getDeviceId()) {
            Log.d(logTag, "Result invalid handlemessage");
            return false;
        }

        // 10: connection closed, 17: connected
        if (message.what == 10) {
            Log.w(logTag, "handleMessage: BLE_CONNECTION_CLOSE");
            if (mainFab == null) {
                return false;
            }

            Fragment prev1 = A() != null ? A().c("alert_connected") : null;
            if (prev1 != null && prev1 instanceof AlertDialogFragment) {
                try {
                    ((AlertDialogFragment) prev1).F1();
                } catch (Exception e) {
                }
            }

            closeHistorySyncAlert();
            setConnectionState(false);

        } else if (message.what == 17) {
            setConnectionState(true);
        }

        // Sequence result, status and start events return true. Every other path returns false.
        if (message.what == TorqueDeviceHandler.SEQUENCE_RESULT_EVENT) {
            Log.d("wrench_status", "WRENCH_SEQUENCE_RESULT");
            onSequenceResult(hm, job);
            PrefsUtils.edit(o().getApplicationContext(), editor -> {
                editor.putBoolean("START_HERE_IS_ACTIVE", false);
                return null;
            });
            return true;
        } else if (message.what == TorqueDeviceHandler.SEQUENCE_STATUS_EVENT) {
            Log.d("wrench_status", "WRENCH_STATUS_RESULT");
            int sequenceStatus = (Byte) hm.payload;

            if (job != null && job.getJobType() != 1) {
                // This branch only reacts to the byte value -16 (0xF0 as a signed byte) while
                // there is local progress.
                if (sequenceStatus == -16 && currentIndex > 0) {
                    getDevice().read("sequence", "index").e((index) -> {
                        int current = index[0];
                        Log.d("START_HERE_INDEX", "Result current index " + current + " , " + sequenceStatus + " " + currentIndex);

                        // While a "start here" jump is active, the wrench's index is adopted as
                        // is. Otherwise an index at or below 0, or one that went backwards, counts
                        // as a finished job: the view resets, the position resyncs, and the review
                        // prompt gets its completion.
                        if (PrefsUtils.getPrefs(o().getApplicationContext()).getBoolean("START_HERE_IS_ACTIVE", false)) {
                            currentIndex = current;
                        } else if (current <= 0 || current < currentIndex) {
                            currentIndex = 0;
                            resetJobView();
                            syncJobPosition(0, false);
                            AppReviewPrompt.getInstance().onJobCompleted(A(), null, job.getJobType());
                        }

                        PrefsUtils.edit(o().getApplicationContext(), editor -> {
                            editor.putBoolean("START_HERE_IS_ACTIVE", false);
                            return null;
                        });
                        return null;

                    }, BleUtil2.callbackExecutor());
                }
            } else if (job != null && job.getJobType() == 1) {
                AppReviewPrompt.getInstance().onJobCompleted(A(), null, job.getJobType());
            }
            return true;

        } else if (message.what == TorqueDeviceHandler.SEQUENCE_START_EVENT) {
            Log.d("wrench_status", "WRENCH_SEQUENCE_STARTED");

            if (statusView instanceof WrenchHeaderView) {
                ((WrenchHeaderView) statusView).onSequenceStarted();
            }
            if (job == null) {
                return true;
            }

            int sequenceStatus = (Byte) hm.payload;
            onSequenceStarted(hm, job);
            // In a single-pass job, a start with status 0 after progress counts as a restart.
            // RESET_SCREEN is set so the following readSequenceState call does not send the job
            // again.
            if (job.getJobType() == 1 && currentIndex > 0 && sequenceStatus == 0) {
                PrefsUtils.edit(Application.getAppContext(), editor -> {
                    editor.putBoolean("RESET_SCREEN", true);
                    return null;
                });
                activityListener.onJobRestarted(job, tool.getId());
            } else if (job.getJobType() != 1) {
                // In a multi-task job, a start index below the local progress means the wrench
                // went back, so progress restarts.
                if (currentIndex > 0 && sequenceStatus < currentIndex) {
                    currentIndex = 0;
                    activityListener.onJobRestarted(job, tool.getId());
                }
            }
        } else if (job != null) {
            final WrenchHeaderView header = statusView instanceof WrenchHeaderView ? (WrenchHeaderView) statusView : null;
            final WrenchJobView jobView1 = jobView instanceof WrenchJobView ? (WrenchJobView) jobView : null;
            TaskMapper task = job.getCurrentTask();
            if (task != null) {
                try {
                    // Live torque and angle readings are ignored while IS_CONNECTING is set, so
                    // they cannot write into a job that is still being matched or loaded.
                    if (v() != null && !PrefsUtils.getPrefs(v()).getBoolean("IS_CONNECTING", false)) {


                        TaskGroup group = job.getTaskGroups().get(task.getGroupIndex());

                        Log.d(logTag, "Result task, bolt position " + task.getGroupIndex() + ", " + task.getBoltIndex() + ", " + group.getBolts().size());
                        Bolt bolt = group.getBolts().get(task.getBoltIndex());

                        if (message.what == TorqueDeviceHandler.TORQUE_EVENT) {

                            double torque = (float) hm.payload;
                            TorqueSpec mTask = bolt.getTasks().get(task.getTaskIndex());
                            // In a multipass job, a live torque reading that arrives while the
                            // current task is an angle task goes into the next task. That index is
                            // assumed to exist.
                            if (job.getJobType() == 3) {

                                if (mTask.getTaskType() == 1) {
                                    mTask = bolt.getTasks().get(task.getTaskIndex() + 1);

                                }
                            }
                            // Displayed values only grow within a task. A lower reading never
                            // replaces a peak already shown.
                            torque = Math.max(torque, mTask.getCurrentValue());
                            Log.d(logTag, "Result , Wrench Task NOT null $$$ " + torque + ", " + mTask.getTargetValue());
                            if (mTask.getTaskType() == 0 && mTask.getCurrentValue() != torque) {

                                mTask.setCurrentValue(torque);
                                header.setCurrentJobValue(UnitConverter.format(torque, mTask.getUnit()));
                                header.setTargetJobValue(UnitConverter.format(mTask.getTargetValue(), mTask.getUnit()));
                                header.setTorqueUnit(mTask.getUnit());
                                jobView1.updateTask(task);
                            } else {
                                header.setTorqueUnit(mTask.getUnit());
                            }
                        } else if (message.what == TorqueDeviceHandler.ANGLE_EVENT) {

                            double angle = (float) hm.payload;
                            Log.d(logTag, "Result , Wrench Angle NOT null $$$ " + angle);

                            if (angle > 0) {

                                try {
                                    // in a multipass sequence the angle task sits at the current task position
                                    int pos = job.getJobType() == 3 ? task.getTaskIndex() : task.getTaskIndex() + 1;
                                    // The angle is stored only when the slot at pos is an angle
                                    // task. In a multipass job, pos 0 would read index -1, which
                                    // throws and is caught below.
                                    if (bolt.getTasks().size() > pos && bolt.getTasks().get(pos).getTaskType() == 1) {
                                        TorqueSpec torque = bolt.getTasks().get(pos - 1);
                                        // if previous task is 0 ignore angle
                                        if (torque == null || torque.getCurrentValue() == 0) {
                                        } else {
                                            TorqueSpec mTask = bolt.getTasks().get(pos);
                                            angle = Math.max(angle, mTask.getCurrentValue());

                                            if (mTask.getCurrentValue() != angle) {
                                                mTask.setCurrentValue(angle);
                                                header.setAngle((float) angle, (int) mTask.getTargetValue());
                                                jobView1.updateTask(task);
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any error while applying a reading makes handleMessage return false instead
                    // of propagating.
                    Log.e("ProductFragment", e.getMessage(), e);
                    return false;
                }

            } else {
                Log.d(logTag, "Result invalid taskmapper is null");
                if (hm.payload != null) {

                    double val = (float) hm.payload;

                    header.setCurrentJobValue(UnitConverter.format(val, TorqueDeviceHandler.torqueUnit));
                    header.setTargetJobValue(UnitConverter.format(val, TorqueDeviceHandler.torqueUnit));
                    header.setTorqueUnit(TorqueDeviceHandler.torqueUnit);
                }
            }
        } else {
            if (hm.payload != null) {
                double val = (float) hm.payload;
                WrenchHeaderView header = statusView instanceof WrenchHeaderView ? (WrenchHeaderView) statusView : null;
                header.setCurrentJobValue(UnitConverter.format(val, TorqueDeviceHandler.torqueUnit));
                header.setTargetJobValue(UnitConverter.format(val, TorqueDeviceHandler.torqueUnit));
                header.setTorqueUnit(TorqueDeviceHandler.torqueUnit);
            }
        }
        return false;
    }

    private void setTaskUnits(Job job, String unit) {

        for (TaskGroup group : job.getTaskGroups()) {
            for (Bolt bolt : group.getBolts()) {
                for (TorqueSpec spec : bolt.getTasks()) {
                    spec.setUnit(unit);
                }
            }
        }
    }

    /**
     * Multipass jobs map the status byte to a position across passes. Other jobs map it to a bolt
     * number.
     */
    private void onSequenceStarted(DeviceScanner.HandlerMessage hm, Job job) {
        final Byte sequenceStatus = (Byte) hm.payload;
        if (tool.getJob() == null) {
            return;
        }
        TaskMapper task;
        if (tool.getJob().getJobType() == 3) {
            task = getMultipassTask(sequenceStatus);
        } else {
            task = getSequentialTask(sequenceStatus);
        }
        tool.getJob().setCurrentTask(task);
        if (task != null) {
            WrenchJobView jobView1 = jobView instanceof WrenchJobView ? (WrenchJobView) jobView : null;
            jobView1.setActiveTask(task.getGroupIndex(), task.getBoltIndex(), task.getTaskIndex());
            job.setCurrentTask(task);
        }
    }

    /**
     * Job type 3 uses multipass numbering. Every other type uses bolt numbering.
     */
    private TaskMapper getTaskAt(int position) {
        return tool.getJob().getJobType() == 3 ? getMultipassTask(position) : getSequentialTask(position);
    }

    /**
     * Positions here must follow the order loadMultipassTasks uses when writing to the wrench.
     * Torque tasks come pass by pass (pass i across every group and bolt), then angle tasks are
     * sorted with positionComparator. If either loop order changes without the other, the index
     * the wrench reports maps to the wrong task.
     */
    private TaskMapper getMultipassTask(int position) {
        int currentPosition = -1;
        int longestPass = getLongestPass();
        // angle tasks are collected here and sorted after all torque tasks
        List<TaskMapper> sortedTasks = new ArrayList<>();

        for (int i = 0; i < longestPass; i++) {
            int groupSize = tool.getJob().getTaskGroups().size();

            for (int j = 0; j < groupSize; j++) {
                TaskGroup group = tool.getJob().getTaskGroups().get(j);

                for (int k = 0; k < group.getBolts().size(); k++) {
                    Bolt bolt = group.getBolts().get(k);
                    // A bolt takes part in pass i only while i is below its count up to and
                    // including the first angle task. Shorter bolts drop out of later passes.
                    if (countTasksUntilAngle(bolt.getTasks()) > i) {

                        if (bolt.getTasks().get(i).getTaskType() == 0) {
                            currentPosition = currentPosition + 1;

                            if (currentPosition == position) {
                                return new TaskMapper(j, k, i);
                            }

                        } else {
                            sortedTasks.add(new TaskMapper(j, k, i));
                        }
                    }
                }
            }
        }

        Collections.sort(sortedTasks, positionComparator);
        // Angle tasks are numbered after all torque tasks. For example, with 5 torque tasks
        // currentPosition ends at 4, so position 6 gives sortIndex 1, the second sorted angle
        // task. This method never returns null: a position past the last angle task throws from
        // get, and selectNextTask relies on catching that.
        int sortIndex = position - currentPosition - 1;
        return sortedTasks.get(sortIndex);

    }

    /**
     * Sequential positions count bolts and always map to task index 0. Example: with bolt counts 2
     * and 3, position 3 gives group 1, bolt 1. Negative or past-the-end positions return null.
     */
    private TaskMapper getSequentialTask(int position) {
        int groupSize = tool.getJob().getTaskGroups().size();
        int boltPos = 0;
        for (int i = 0; i < groupSize; i++) {
            TaskGroup taskGroup = tool.getJob().getTaskGroups().get(i);
            // Whole groups before the position are skipped by adding their bolt counts.
            if (position >= (taskGroup.getBoltCount() + boltPos)) {
                boltPos = boltPos + taskGroup.getBoltCount();

            } else {
                for (int k = 0; k < taskGroup.getBoltCount(); k++) {

                    if (boltPos == position) {
                        return new TaskMapper(i, k, 0);
                    }
                    boltPos = boltPos + 1;
                }
            }
        }
        return null;
    }

    private void onSequenceResult(DeviceScanner.HandlerMessage hm, Job job) {
        if (tool.getJob() == null) {
            return;
        }
        final TorqueDeviceHandler.SequenceResult result = (TorqueDeviceHandler.SequenceResult) hm.payload;
        // The two bytes of statusCode are split: status[0] shifted right by 4 becomes the torque
        // status and status[1] the angle status. Bytes are signed in Java, so a status[0] with the
        // top bit set gives a negative status.
        final byte[] status = new byte[2];
        BleUtil2.putShort(result.statusCode, status, 0, false);
        final WrenchHeaderView header = statusView instanceof WrenchHeaderView ? (WrenchHeaderView) statusView : null;
        final WrenchJobView jobView1 = jobView instanceof WrenchJobView ? (WrenchJobView) jobView : null;
        // currentIndex advances on every result, even when no task matches the sequence id.
        currentIndex = currentIndex + 1;
        TaskMapper task;

        if (tool.getJob().getJobType() == 3) {
            task = getMultipassTask(result.sequenceId);
        } else {
            task = getSequentialTask(result.sequenceId);
        }
        if (task != null) {
            Bolt bolt = job.getTaskGroups().get(task.getGroupIndex()).getBolts().get(task.getBoltIndex());
            TorqueSpec taskSpec = bolt.getTasks().get(task.getTaskIndex());

            if (job.getJobType() == 3) {
                if (taskSpec.getTaskType() == 1) {
                    Log.d(logTag, "Result , Angle task NOT null ** " + result.torque + ", " + result.peakTorque + ", " + result.peakAngle);
                    // In multipass, an angle result also fills the torque task that follows it
                    // with peakTorque, unconditionally and without max.
                    taskSpec.setStatus(status[1]);
                    if (taskSpec.getCurrentValue() != result.angle) {
                        taskSpec.setCurrentValue(Math.max(result.angle, taskSpec.getCurrentValue()));
                        header.setAngle(result.angle, (int) taskSpec.getTargetValue());
                    }

                    TorqueSpec torque = bolt.getTasks().get(task.getTaskIndex() + 1);
                    torque.setStatus(status[0] >> 4);
                    if (torque.getCurrentValue() != result.peakTorque) {
                        torque.setCurrentValue(result.peakTorque);
                        header.setCurrentJobValue(UnitConverter.format(result.peakTorque, torque.getUnit()));
                        header.setTargetJobValue(UnitConverter.format(torque.getTargetValue(), torque.getUnit()));
                        header.setTorqueUnit(torque.getUnit());
                    }
                } else {
                    Log.d(logTag, "Result , Torque task NOT null ** " + result.torque + ", " + result.peakTorque + ", " + result.peakAngle);
                    taskSpec.setStatus(status[0] >> 4);
                    // A torque result is stored only when the wrench reports no peak angle.
                    if (taskSpec.getCurrentValue() != result.torque && result.peakAngle == 0) {
                        taskSpec.setCurrentValue(Math.max(result.torque, taskSpec.getCurrentValue()));
                        header.setCurrentJobValue(UnitConverter.format(result.torque, taskSpec.getUnit()));
                        header.setTargetJobValue(UnitConverter.format(taskSpec.getTargetValue(), taskSpec.getUnit()));
                        header.setTorqueUnit(taskSpec.getUnit());
                    }
                }
            } else {
                Log.d(logTag, "Result , Angle task NOT null ** " + result.torque + ", " + result.peakTorque + ", " + result.peakAngle);

                taskSpec.setStatus(status[0] >> 4);
                // When an angle was measured, the torque task shows peakTorque and overwrites any
                // higher earlier value. The angle goes into the following task if that task is an
                // angle task.
                if (result.peakAngle > 0) {
                    taskSpec.setCurrentValue(result.peakTorque);
                    header.setCurrentJobValue(UnitConverter.format(result.peakTorque, taskSpec.getUnit()));
                    header.setTargetJobValue(UnitConverter.format(taskSpec.getTargetValue(), taskSpec.getUnit()));
                    header.setTorqueUnit(taskSpec.getUnit());
                } else if (taskSpec.getCurrentValue() != result.torque) {
                    taskSpec.setCurrentValue(Math.max(result.torque, taskSpec.getCurrentValue()));
                    header.setCurrentJobValue(UnitConverter.format(result.torque, taskSpec.getUnit()));
                    header.setTargetJobValue(UnitConverter.format(taskSpec.getTargetValue(), taskSpec.getUnit()));
                    header.setTorqueUnit(taskSpec.getUnit());
                }


                try {
                    if (bolt.getTasks().size() > task.getTaskIndex() + 1 && bolt.getTasks().get(task.getTaskIndex() + 1).getTaskType() == 1) {
                        TorqueSpec angle = bolt.getTasks().get(task.getTaskIndex() + 1);
                        angle.setStatus(status[1]);
                        if (angle != null && angle.getCurrentValue() != result.angle) {
                            angle.setCurrentValue(Math.max(result.angle, angle.getCurrentValue()));
                            header.setAngle(result.angle, (int) angle.getTargetValue());
                        }
                    }

                } catch (Exception e) {
                    Log.e(logTag, "Error 1 " + e.toString(), e);
                }
            }
            jobView1.updateTask(task);
            // History is synced after every result. Errors are only logged.
            HistoryUtils.syncHistory(Application.getInstance().getDeviceScanner().getRecord(tool.getId()),

                    new HistoryUtils.ProgressListener() {
                        @Override
                        public void onProgress(float progress) {

                        }
                    })
                    .e(fileRecords -> null, BleUtil2.mainExecutor(v()))
                    .b(Exception.class, e3 -> {
                        Log.e(logTag, "History Sync Error 1", e3);
                        return null;
                    }, BleUtil2.mainExecutor(v()));
            selectNextTask(result);


        } else {
            Log.d(logTag, "Result , current task null ** " + result.torque);
        }
    }

    private void selectNextTask(TorqueDeviceHandler.SequenceResult sequenceResult) {
        TaskMapper nextTask = null;
        // A position past the end throws in getMultipassTask or returns null in getSequentialTask.
        // Both cases fall through to the wrap below.
        try {

            if (tool.getJob().getJobType() == 3) {
                nextTask = getMultipassTask(sequenceResult.sequenceId + 1);
            } else {
                nextTask = getSequentialTask(sequenceResult.sequenceId + 1);
            }
        } catch (Exception e) {
        }

        // After the last task, the current task wraps to position 0, but the view's active task is
        // not moved.
        if (nextTask == null) {
            if (tool.getJob().getJobType() == 3) {
                nextTask = getMultipassTask(0);
            } else {
                nextTask = getSequentialTask(0);
            }
            tool.getJob().setCurrentTask(nextTask);

        } else {
            WrenchJobView jobView1 = jobView instanceof WrenchJobView ? (WrenchJobView) jobView : null;
            jobView1.setActiveTask(nextTask.getGroupIndex(), nextTask.getBoltIndex(), nextTask.getTaskIndex());
            tool.getJob().setCurrentTask(nextTask);
        }
    }

    /**
     * The connecting flag is set under connectLock, and concurrent callers return at once. Every
     * completion path must reset it, or later connects are silently dropped.
     */
    private void checkConnection(boolean showAlert, boolean startJob, int sequenceId, boolean resetJob) {

        synchronized (connectLock) {
            if (connecting) {
                return;
            }
            connecting = true;
        }

        Context context = v();
        if (context == null) {
            return;
        }

        PrefsUtils.edit(context, (editor) -> {
            editor.putBoolean("IS_CONNECTING", true);
            return null;
        });

        // A pending "start here" index takes priority over sequenceId and forces the start-here
        // path.
        final int activeID = activeTaskIndex == -1 ? sequenceId : activeTaskIndex;
        final boolean startHereActive = activeTaskIndex != -1 ? true : resetJob;

        if (getDevice() != null) {
            createConnectingAlert();
            if (showAlert && !connectingAlert.d0()) {
                connectingAlert.O1(o().j0(), "alert_connecting");
            }
            synchronized (historyLock) {
                cancelRequested = false;
            }
            // A BleBondFinishedError gets one more connect attempt with the same timeout. A shown
            // alert allows the longer 10000 timeout.
            getDevice()
                    .connect(false, showAlert ? 10000 : 5000)
                    .c(BleBondFinishedError.class,
                            input -> getDevice().connect(false,
                                    showAlert ? 10000 :
                                            5000),
                            AsyncTask.THREAD_POOL_EXECUTOR)
                    .e(input -> {
                        synchronized (connectLock) {
                            connecting = false;
                        }
                        synchronized (historyLock) {
                            try {
                                // If the user cancelled while connecting, the link that just
                                // opened is closed again, and none of the job steps run.
                                if (cancelRequested) {

                                    getDevice().disconnect();

                                    return null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(logTag, "checkConnection: connected");

                        // With an alert, job checks wait for the user to confirm the connected
                        // alert. Without one, state and identification are read right away.
                        if (showAlert) {
                            connectingAlert.E1();
                            showConnectedAlert(startJob, activeID, startHereActive);
                        } else {

                            readSequenceState(0, true, tool.getJob(), false);
                            checkIdentification(startHereActive, activeID);
                        }
                        return null;

                    }, BleUtil2.callbackExecutor())
                    .e(input -> {
                        ((BaseMainActivity) o()).onToolConnected(tool);
                        return null;
                    }, BleUtil2.callbackExecutor())
                    .b(Exception.class, input -> {
                        Log.e(logTag, "Failed to connect", input);
                        synchronized (connectLock) {
                            connecting = false;
                        }
                        connectingAlert.E1();
                        if (showAlert) {
                            // A user cancel suppresses the "connect again" alert.
                            if (!cancelRequested) {
                                showConnectAgainAlert(startJob);
                            }
                        }
                        return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void clearConnectingFlag() {
        if (v() != null) {
            PrefsUtils.edit(v(), (editor) -> {
                editor.putBoolean("IS_CONNECTING", false);
                return null;

            });
        }
    }

    /**
     * Runs only while the lifecycle is at least Lifecycle.State.STARTED. The four arguments go to
     * checkConnection in order: show alert, start job, sequence id, reset job.
     */
    private void connect(boolean alertConnect, boolean alertConnectionFailed, int sequenceId, boolean startJob) {

        if (!e().b().f(Lifecycle.State.STARTED)) {
            return;
        }
        // Bluetooth scan and connect permissions are requested at runtime from Android 12 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (b.g.d.a_2.a(v(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || b.g.d.a_2.a(v(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            // The arguments are saved so F0 can replay the same connect once permission is
            // granted.
            pendingConnect = alertConnect;
            pendingAuto = alertConnectionFailed;
            pendingRequestCode = sequenceId;
            pendingFlag = startJob;

            // permissionRequests is static, so the permission prompt is shown at most twice per
            // process.
            if (permissionRequests < 2) {
                permissionRequests++;
                ActivityCompat.requestPermissions(o(),
                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        3000);
            }
        } else {
            Fragment showing = A().c("alert_connecting");

            if (showing != null && showing instanceof AlertImageDialogFragment) {
                try {
                    ((AlertImageDialogFragment) showing).F1();
                } catch (Exception e) {
                }
            }

            BluetoothAdapter adapter = ((BluetoothManager) o().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            if (adapter != null && adapter.isEnabled()) {
                checkConnection(alertConnect, alertConnectionFailed, sequenceId, startJob);
            } else {

                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(v());
                builder.setTitle(StringIds.pairing_Bluetooth_off_alert_title);
                builder.setPositiveButton(StringIds.pairing_Bluetooth_off_alert_enable);
                builder.setNegativeButton(StringIds.cancel);
                builder.setMessage(StringIds.pairing_Bluetooth_off_alert_message);
                builder.setListener(new FragmentActionListener() {
                    @Override
                    public void onPositiveClick(@NonNull AlertDialogFragment dialogFragment) {
                        adapter.enable();
                        dialogFragment.E1();
                        // The connect retry waits 200 ms after enabling Bluetooth.
                        uiHandler.postDelayed(
                                () -> checkConnection(alertConnect, alertConnectionFailed, sequenceId, startJob), 200);

                    }

                    @Override
                    public void onNegativeClick(@NonNull AlertDialogFragment dialogFragment) {
                        dialogFragment.E1();
                    }
                });
                AlertDialogFragment alert = builder.create();
                alert.O1(o().j0(), "ble_enable_alert");
            }
        }
    }

    @Override
    public void F0(int requestCode, String[] permissions, int[] grantResults) {
        // 3000 is the request code connect uses. A single denied permission blocks the replay.
        if (requestCode == 3000) {

            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                connect(pendingConnect, pendingAuto, pendingRequestCode, pendingFlag);
            }
        }
    }

    private void checkIdentification(boolean startHere, int sequenceId) {
        getDevice().read("sequence", "identification").a(new j_2<byte[]>() {
            @Override
            public void a(Throwable error) {
                Log.w(logTag, " identification onFailure: ", error);
            }

            @Override
            public void b(byte[] bytes) {
                // This mirrors buildIdentificationBytes. Bytes 0–2 go into the low three bytes of
                // userBytes, giving a 24-bit user id, and byte 3 becomes the product id (0–255).
                // The job id is read from offset 4.
                int wrenchJobId = BleUtil2.toInt(bytes, 4, true);
                byte[] userBytes = new byte[4];
                byte[] productBytes = new byte[4];
                if (bytes != null) {
                    System.arraycopy(bytes, 0, userBytes, 1, 3);
                    System.arraycopy(bytes, 3, productBytes, 3, 1);
                }
                int wrenchUserId = BleUtil2.toInt(userBytes, 0, true);
                int wrenchProductId = BleUtil2.toInt(productBytes, 0, true);
                if (tool.getJob() != null) {
                    int userId = PrefsUtils.getPrefs(v()).getInt("USER_ID", 0);
                    // A wrench with user and product both 0 is treated as holding no job, so the
                    // local job is written to it without asking.
                    if (wrenchUserId == 0 && wrenchProductId == 0) {
                        startJob(tool.getJob(), sequenceId, false);
                        clearConnectingFlag();
                        return;
                    }
                    // Same user: a matching job id and product id resumes where the wrench is, and
                    // any other combination rewrites the local job. Different user: the same job
                    // id with the same product is imported silently; anything else asks the user
                    // first.
                    if (userId == wrenchUserId) {
                        if (tool.getJob().getId() == wrenchJobId) {
                            if (wrenchProductId == Integer.parseInt(tool.getJob().getProductId())) {
                                if (startHere) {
                                    startHere(sequenceId);
                                }
                                disableLocateWrench();
                                readCurrentIndex();
                            } else {
                                startJob(tool.getJob(), sequenceId, false);
                                clearConnectingFlag();
                            }
                        } else {
                            startJob(tool.getJob(), sequenceId, false);
                            clearConnectingFlag();
                        }
                    } else {
                        long localJobId = tool.getJob().getId();
                        long serialId = wrenchJobId;
                        if (localJobId == serialId) {
                            if (wrenchProductId != Integer.parseInt(tool.getJob().getProductId())) {
                                showImportJobAlert(wrenchJobId, true, wrenchProductId, sequenceId);
                            } else {
                                importJobFromWrench(serialId, false, wrenchProductId, sequenceId);
                            }
                        } else {
                            showImportJobAlert(wrenchJobId, true, wrenchProductId, sequenceId);
                        }
                    }
                } else if (wrenchJobId != 0) {
                    showImportJobAlert(wrenchJobId, false, wrenchProductId, sequenceId);
                }
            }
        }, TaskExecutors.executor);
    }

    private void showConnectedAlert(boolean checkExistingJob, int sequenceId, boolean showImportAlert) {
        Fragment showing = A().c("alert_connected");
        if (showing != null && showing instanceof AlertDialogFragment) {
            try {
                ((AlertDialogFragment) showing).F1();
            } catch (Exception e) {

            }
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(v());
        builder.setTitle(StringIds.connnected);
        builder.setMessageText(tool.getName());
        builder.setCancelable(false);
        builder.setNegativeText("");
        builder.setPositiveButton(StringIds.ok);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onPositiveClick(@NonNull AlertDialogFragment dialogFragment) {
                CalibrationManager manager = new CalibrationManager();
                manager.checkCalibration(tool, v(), o().j0(), () -> readLogs(dialogFragment, checkExistingJob, showImportAlert, sequenceId));
                if (statusView instanceof WrenchHeaderView) {
                    ((WrenchHeaderView) statusView).onConnected();
                }

            }

            @Override
            public void onNegativeClick(@NonNull AlertDialogFragment dialogFragment) {

            }
        });
        AlertDialogFragment alert = builder.create();
        alert.O1(o().j0(), "alert_connected");
    }

    /**
     * Alerts are closed and the handler is removed before the superclass call. handler is nulled
     * so B0 does not remove it twice.
     */
    @Override
    public void J0() {
        if (reconnectAlert != null) {
            reconnectAlert.F1();
        }
        if (sizeAlert != null) {
            sizeAlert.F1();
        }
        if (connectingAlert != null) {
            try {
                connectingAlert.F1();
            } catch (Exception e) {

            }

        }
        if (Application.getInstance() != null && Application.getInstance().getDeviceScanner() != null && handler != null) {
            Application.getInstance().getDeviceScanner().removeHandler(handler);
        }
        handler = null;
        super.J0();
    }

    @Override
    public void B0() {
        super.B0();
        if (popup != null) {
            popup.dismiss();
        }
        Application.getInstance().getDeviceScanner().removeHandler(handler);
        handler = null;
    }

    /**
     * The handler is registered only when the device exists. Offline edits skip the auto-connect,
     * and the flag is reset so this happens once.
     */
    @Override
    public void G0() {
        super.G0();
        if (getDevice() != null) {
            handler = new android.os.Handler(this);

            boolean joBEditOffline = PrefsUtils.getPrefs(v()).getBoolean("JOB_EDITED_OFFLINE", false);
            if (joBEditOffline) {
                PrefsUtils.edit(v(), editor -> {
                    editor.putBoolean("JOB_EDITED_OFFLINE", false);
                    return null;
                });
            }
            closeConnectedAlert();
            Application.getInstance().getDeviceScanner().addHandler(handler);

            if (tool != null && getDevice().isConnected()) {
                setConnectionState(true);
                if (tool.isAutoConnect()) {
                    if (!jobEdited) {
                        // autoReconnect is consumed here, so only one instance re-reads the
                        // identification.
                        if (autoReconnect) {
                            autoReconnect = false;
                            CalibrationManager manager = new CalibrationManager();
                            manager.checkCalibration(tool, v(), o().j0(), () -> checkIdentification(false, 0));

                            if (statusView instanceof WrenchHeaderView) {
                                ((WrenchHeaderView) statusView).onConnected();
                            }

                        }

                    } else {
                        jobEdited = false;
                    }
                }

            } else {
                setConnectionState(false);
                if (tool != null && tool.isAutoConnect() && !joBEditOffline) {

                    connect(true, true, 0, false);

                }
            }
        }
        updateTolerance();
    }

    private void updateTolerance() {
        if (statusView instanceof WrenchHeaderView) {
            ((WrenchHeaderView) statusView).setTolerance(PrefsUtils.getPrefs(v()).getInt("TOLERANCE", 10));
        }
    }

    /**
     * reconnectAlert is built once and then reused. The listener keeps the showAlert value from
     * the first creation.
     */
    private synchronized void showConnectAgainAlert(boolean show) {
        Fragment prev = A().c("alert_connect_again");
        if (prev != null) {
            reconnectAlert = (AlertDialogFragment) prev;
            try {
                reconnectAlert.F1();
            } catch (Exception e) {

            }
        }
        createConnectAgainAlert(show);
        if (reconnectAlert != null && !reconnectAlert.d0()) {
            reconnectAlert.O1(o().j0(), "alert_connect_again" + alertCount++);
        }
    }

    private void createConnectAgainAlert(boolean showAlert) {
        if (reconnectAlert != null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(v());
        builder.setTitle(StringIds.unable_to_connect);
        builder.setMessage(StringIds.unable_To_connect_description);
        builder.setCancelable(false);
        builder.setNegativeButton(StringIds.cancel);
        builder.setPositiveButton(StringIds.pairing_alert_option);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onPositiveClick(@NonNull AlertDialogFragment dialogFragment) {
                dialogFragment.E1();
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getKeys().events.retryConnect);
                retryCount = retryCount + 1;
                analytics.logValue(analytics.getKeys().events.retryCount, String.valueOf(retryCount));
                connect(true, showAlert, 0, false);
            }

            @Override
            public void onNegativeClick(@NonNull AlertDialogFragment dialogFragment) {
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getKeys().events.cancelConnect);
                locateWrench = false;
                dialogFragment.E1();
            }
        });
        reconnectAlert = builder.create();
    }

    private void closeConnectedAlert() {
        try {
            Fragment c = o().j0().c("alert_connected");
            if (c != null && c instanceof AlertDialogFragment) {
                ((AlertDialogFragment) c).F1();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only pass indices 0–2 have codes. Later passes get 0.
     */
    byte getPassCode(int boltTaskId) {
        switch (boltTaskId) {
            case 0:
                return 0x41;
            case 1:
                return 0x42;
            case 2:
                return 0x43;
            default:
                return 0x00;
        }
    }

    /**
     * Matching ignores case. An unknown unit gives 0.
     */
    private byte getUnitByte(String unit) {
        byte unitByte = 0x00;
        if (unit.equalsIgnoreCase(TorqueSpec.getPrimaryUnit())) {
            unitByte = 0x01;
        } else if (unit.equalsIgnoreCase(TorqueSpec.getSecondaryUnit())) {
            unitByte = 0x02;
        } else if (unit.equalsIgnoreCase("kg.cm")) {
            unitByte = 0x03;
        }
        return unitByte;
    }

    /**
     * The first task of the first bolt sets the unit for the whole job. It is also stored in
     * TorqueDeviceHandler.torqueUnit, which formats readings with no task.
     */
    private h_2<Void> writeTorqueUnit(h_2<Void> chain) {
        final String unit = tool.getJob().getTaskGroups().get(0).getBolts().get(0).getTasks().get(0).getUnit();
        final byte[] unitBytes = new byte[]{getUnitByte(unit)};
        TorqueDeviceHandler.torqueUnit = unit;
        Log.d(logTag, "Send unit for Result 144275D7-D0A1-49CF-9C88-1486286D9C4A-> " + Arrays.toString(unitBytes));
        return chain.g((input) -> getDevice().write("torque", "unit", unitBytes), TaskExecutors.executor);
    }

    /**
     * Only the first bolt of each group is encoded. Every bolt in a group is written with the same
     * targets, which matches buildTaskGroups merging only identical consecutive bolts.
     */
    private h_2<Void> loadTasks() {
        int index = 0;
        h_2<Void> chain = k.g(null);
        // The unit write is chained onto the initial chain here. The returned chain starts from
        // that initial value, not from this call's result.
        writeTorqueUnit(chain);
        for (int i = 0; i < tool.getJob().getTaskGroups().size(); i++) {
            TaskGroup group = tool.getJob().getTaskGroups().get(i);
            // One buffer is shared by all tasks of the group's first bolt. A torque task fills
            // offsets 1–4 and an angle task fills offsets 5–6, so both survive. value[9] ends up
            // with the pass code of the last task.
            byte[] value = new byte[10];
            for (int j = 0; j < group.getBolts().get(0).getTasks().size(); j++) {

                TorqueSpec spec = group.getBolts().get(0).getTasks().get(j);
                Log.w(logTag, "loadTask: tasValue:" + spec.getTargetValue() + " taskType: " + spec.getTaskType());
                if (spec.getTaskType() == 0) {
                    // The (int) cast happens before Math.round, so the scaled value is truncated.
                    // For example, 12.3456 × 1000 = 12345.6 sends 12345, and an angle of 45.57 ×
                    // 10 sends 455.
                    BleUtil2.putInt(Math.round((int) (spec.getTargetValue() * 1_000)), value, 1, false);
                } else if (spec.getTaskType() == 1) {
                    BleUtil2.putShort(Math.round((int) (spec.getTargetValue() * 10)), value, 5, false);
                }
                value[7] = (byte) group.getGroupType();
                value[9] = tool.getJob().getJobType() == 3 ? getPassCode(j) : 0;

            }
            for (int j = 0; j < group.getBolts().size(); j++) {

                // value[0] is the 0-based write index and value[8] is that index plus 1. Example:
                // after a 2-bolt group, a 3-bolt group sends value[0] 2, 3, 4 and value[8] 3, 4,
                // 5.
                value[0] = (byte) index;
                index = index + 1;
                value[8] = (byte) index;
                // The clone keeps each queued write from seeing later changes to the shared value
                // buffer.
                final byte[] sendBytes = value.clone();
                Log.d(logTag, "Send val for Result 14441B47-D0A1-49CF-9C88-1486286D9C4A-> " + Arrays.toString(sendBytes));
                chain = chain.g((input) -> getDevice().write("sequence", "value", sendBytes), TaskExecutors.executor);
            }
        }
        return chain;
    }

    /**
     * Writes torque tasks pass by pass with consecutive indices, then appends all angle tasks at
     * the end in byteComparator order. getMultipassTask has to number tasks in this same order.
     */
    private h_2<Void> loadMultipassTasks() {


        int index = 0;
        int longestSequence = getLongestPass();
        h_2<Void> chain = k.g(null);
        final List<byte[]> sortedTasks = new ArrayList<>();
        chain = writeTorqueUnit(chain);

        for (int i = 0; i < longestSequence; i++) {
            int groupSize = tool.getJob().getTaskGroups().size();

            for (int j = 0; j < groupSize; j++) {
                TaskGroup group = tool.getJob().getTaskGroups().get(j);

                Bolt bolt = group.getBolts().get(0);
                if (countTasksUntilAngle(bolt.getTasks()) > i) {

                    byte[] value = new byte[10];
                    TorqueSpec spec = bolt.getTasks().get(i);
                    if (spec.getTaskType() == 0) {
                        BleUtil2.putInt(Math.round((int) (spec.getTargetValue() * 1_000)), value, 1, false);
                    } else if (spec.getTaskType() == 1) {
                        BleUtil2.putShort(Math.round((int) (spec.getTargetValue() * 10)), value, 5, false);
                        // An angle entry also carries the target of the task before it at offset
                        // 1. An angle at task index 0 would read index -1 and throw.
                        TorqueSpec currentTask = bolt.getTasks().get(i - 1);
                        BleUtil2.putInt(Math.round((int) (currentTask.getTargetValue() * 1_000)), value, 1, false);
                    }
                    value[7] = (byte) group.getGroupType();

                    // Angle tasks always get 0x43, the same byte getPassCode(2) returns. Torque
                    // tasks get the code for their pass index i.
                    value[9] = tool.getJob().getJobType() == 3 ? spec.getTaskType() == 1 ? (byte) 0x43 : getPassCode(i) : 0;
                    for (int k = 0; k < group.getBolts().size(); k++) {
                        // value[8] is the 1-based bolt number across the whole job, from
                        // getWrenchBoltIndex, not the write index.
                        value[8] = (byte) getWrenchBoltIndex(j, k);

                        // A clone is needed because value is changed for the next bolt while the
                        // lambda below still holds sendBytes. Angle clones get their index only
                        // after sorting.
                        final byte[] sendBytes = value.clone();
                        if (spec.getTaskType() == 1) {
                            sortedTasks.add(sendBytes);
                        } else {
                            sendBytes[0] = (byte) index;

                            chain = chain.g((input) -> getDevice().write("sequence", "value", sendBytes), TaskExecutors.executor);
                            index = index + 1;
                        }
                        Log.w(logTag, "loadMultipassTask: bytes " + Arrays.toString(sendBytes));
                    }
                }
            }
        }
        // angle tasks are written last, in sorted order
        Collections.sort(sortedTasks, byteComparator);
        for (int k = 0; k < sortedTasks.size(); k++) {

            byte[] sendBytes = sortedTasks.get(k);
            // Angle indices continue from the last torque index, so angle tasks always occupy the
            // highest slots.
            sendBytes[0] = (byte) index;
            chain = chain.g((input) -> getDevice().write("sequence", "value", sendBytes), TaskExecutors.executor);
            index = index + 1;
        }


        return chain;
    }

    final h_2<Void> readJobValues(long serial, Job localJob, boolean showImportAlert, int connectionId, int sequenceId) {
        h_2<Void> chain = k.g(null);
        chain
                .g((input) -> getDevice().read("sequence", "value"), TaskExecutors.executor).a(new CommandReadCallback(this, localJob, chain, serial, showImportAlert, connectionId, sequenceId), TaskExecutors.executor);
        return chain;
    }

    /**
     * taskMap is cleared before the read so buildTaskGroups sees only this import.
     */
    private void importJobFromWrench(long serialId, boolean showImportAlert, int connectionId, int sequenceId) {
        taskMap.clear();
        byte[] read_command = new byte[]{0x2e};
        getDevice().write("sequence", "command", read_command)
                .g((input) -> {
                    Job localJob = new Job();
                    localJob.setId(serialId);
                    return readJobValues(serialId, localJob, showImportAlert, connectionId, sequenceId);

                }, TaskExecutors.executor);
    }

    /**
     * The locate flag picks the dialog text. job_not_null adds an overwrite option when a local
     * job exists and a cancel option when it does not. IS_CONNECTING is cleared whichever option
     * is picked.
     */
    private void showImportJobAlert(int serial, boolean job_not_null, int connectionId, int sequenceId) {


        WrenchDialogParams dialogParams = new WrenchDialogParams();
        dialogParams.setOnConfirm(() -> {
            writeTolerance();
            Log.w(logTag, "showImportJobAlert: " + "!!!!");
            Fragment prev = A().c("alert_edit");
            if (prev != null && prev instanceof AlertOptionsDialogFragment) {
                try {
                    ((AlertOptionsDialogFragment) prev).F1();
                } catch (Exception e) {
                }
            }
            List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
            options.add(new AlertOptionAdapter.AlertOption("import_from_wrench", P(StringIds.reconnect_import_job_option)));
            if (job_not_null) {
                options.add(new AlertOptionAdapter.AlertOption("overwrite", P(StringIds.overwrite)));
            } else {
                options.add(new AlertOptionAdapter.AlertOption("cancel", P(StringIds.cancel)));
            }

            AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(v());
            builder.setTitle(StringIds.alert_title);
            builder.setMessage(StringIds.reconnect_import_job_message);
            builder.setCancelable(false);
            builder.setOptions(options);
            builder.setOptionListener((dialog, value) -> {
                if (value.equals("import_from_wrench")) {
                    Analytics analytics = Analytics.getInstance();
                    analytics.logEvent(analytics.getKeys().events.importFromWrench);
                    importJobFromWrench(serial, true, connectionId, 0);
                    dialog.dismiss();
                } else if (value.equals("overwrite")) {
                    Analytics analytics = Analytics.getInstance();
                    analytics.logEvent(analytics.getKeys().events.overwriteJob);
                    dialog.dismiss();
                    startJob(tool.getJob(), sequenceId, false);
                } else if (value.equals("cancel")) {
                    Analytics analytics = Analytics.getInstance();
                    analytics.logEvent(analytics.getKeys().events.cancelImport);
                    disableLocateWrench();
                    dialog.dismiss();
                }
                clearConnectingFlag();
            });
            AlertOptionsDialogFragment alert = builder.create();
            alert.K1(false);
            alert.O1(o().j0(), "alert_edit");
        });
        dialogParams.setOnCancel(resetRunnable);
        if (locateWrench) {
            dialogParams.setTitle(StringIds.locale_wrench_error);
            dialogParams.setMessage(StringIds.locale_wrench_error_description);
        } else {
            dialogParams.setTitle(StringIds.overwrite_error);
            dialogParams.setMessage(StringIds.overwrite_error_description);
        }

        BleUtil.checkAndRun(getDevice(), dialogParams, v(), A());
    }

    /**
     * Resets the view to this job and, after the overwrite dialog is confirmed, replaces the
     * wrench's sequence. The writes go in this order: deleteLastCommand, eraseCommand,
     * identification, tasks, date, statusCommand, startCommand. Keep that order when adding steps.
     */
    private void startJob(Job job, int position, boolean startHereCrash) {
        try {
            if (jobView instanceof WrenchJobView) {
                jobView.post(() -> ((WrenchJobView) jobView).setStartPosition(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final byte[] deleteLastCommand = new byte[]{(byte) 0x39};
        final byte[] eraseCommand = new byte[]{(byte) 0x4d};
        // This local statusCommand shadows the static field with a different value.
        final byte[] statusCommand = new byte[]{(byte) 0xE2};
        final byte[] dateCommand = new byte[4];
        final byte[] startCommand = new byte[]{(byte) 0x47, (byte) position};

        // The date is seconds since the epoch, truncated to int.
        BleUtil2.putInt((int) (new Date().getTime() / 1_000), dateCommand, 0, false);
        // A single-pass job replaces both bytes of startCommand, so position is not sent.
        if (job.getJobType() == 1) {
            startCommand[0] = (byte) 0x52;
            startCommand[1] = 0x00;
        }

        jobView.post(() -> {
            try {
                // Starting behind the current progress redraws the start marker from 0.
                if (position < currentIndex) {
                    ((WrenchJobView) jobView).setStartPosition(0);
                } else {
                    ((WrenchJobView) jobView).setStartPosition(position);
                }

            } catch (Exception e) {
            }

        });
        final TaskMapper task = getTaskAt(position);

        jobView.post(() -> {

            ((WrenchJobView) jobView).setActiveTask(task.getGroupIndex(), task.getBoltIndex(), task.getTaskIndex());
        });

        tool.getJob().setCurrentTask(task);
        // Any nonzero position counts as a "start here", and the logs are read again once the job
        // is running.
        final boolean isStartHere = position != 0 ? true : startHereCrash;
        // A pending "start here" index is cleared so a later connect does not reuse it.
        activeTaskIndex = -1;
        WrenchDialogParams dialogParams = new WrenchDialogParams();

        dialogParams.setOnConfirm(() -> {
            writeTolerance();
            getDevice().write("sequence", "command", deleteLastCommand).g((bytes5) -> getDevice().write("sequence", "command", eraseCommand), TaskExecutors.executor)
                    .g((bytes5) -> getDevice().write("sequence", "identification", buildIdentificationBytes()), TaskExecutors.executor)
                    .g((bytes5) -> {
                        if (tool.getJob().getJobType() == 3) {
                            return loadMultipassTasks();
                        } else {
                            return loadTasks();

                        }
                    }, TaskExecutors.executor)
                    .g((bytes5) -> getDevice().write("sequence", "date", dateCommand), TaskExecutors.executor)
                    .g((bytes5) -> getDevice().write("sequence", "command", statusCommand), TaskExecutors.executor)
                    .g((bytes4) -> getDevice().write("sequence", "command", startCommand), TaskExecutors.executor)
                    .e((bytes) -> {
                        Log.i(logTag, "startJob:onSuccess");
                        if (activityListener != null) {
                            activityListener.onJobStarted(String.valueOf(tool.getId()), String.valueOf(tool.getJob().getId()), tool.getJob().getProductId());
                        }

                        if (locateWrench) {
                            disableLocateWrench();
                        }
                        return null;

                    }, TaskExecutors.executor)
                    .e((bytes3) -> {
                        if (isStartHere) {
                            readLogs(null, true, false, position);
                        }

                        return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
        });

        dialogParams.setOnCancel(resetRunnable);

        dialogParams.setTitle(StringIds.overwrite_error);
        dialogParams.setMessage(StringIds.overwrite_error_description);

        BleUtil.checkAndRun(getDevice(), dialogParams, v(), A());
    }

    /**
     * Layout: bytes 0–3 hold (userId << 8) + productId and bytes 4–7 hold the job id, both written
     * with the same flag that checkIdentification and readSequenceState read back. The user id
     * defaults to 1 here but to 0 in checkIdentification.
     */
    private byte[] buildIdentificationBytes() {
        final byte[] bytes = new byte[8];

        int userId = 1;
        if (v() != null) {
            userId = PrefsUtils.getPrefs(v()).getInt("USER_ID", 1);
        }
        Log.d(logTag, "Result writing user id " + BleUtil2.toInt(bytes, 0, true));

        int productId = 0;
        try {
            productId = Integer.parseInt(tool.getJob().getProductId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: userId 5 and productId 2 give 5 × 256 + 2 = 1282. A productId of 256 or more
        // spills into the user bits, and userId keeps only its low 24 bits.
        int user = (userId << 8);
        int user_wrenchId = user + productId;
        BleUtil2.putInt(user_wrenchId, bytes, 0, true);

        BleUtil2.putInt((int) tool.getJob().getId(), bytes, 4, true);
        Log.d(logTag, "Result writing sequence id " + tool.getJob().getId() + ", " + BleUtil2.toInt(bytes, 4, true));
        return bytes;

    }

    /**
     * The tolerance pref defaults to 10. The cast to byte wraps values above 127 to negative
     * numbers.
     */
    private void writeTolerance() {
        byte[] torqueTolerance = new byte[]{(byte) PrefsUtils.getPrefs(v()).getInt("TOLERANCE", 10), 0x0A};
        getDevice().write("user", "tolerance", torqueTolerance);
    }

    /**
     * The flag is cleared under stateLock before the dialog, so a second call goes straight to the
     * else branch. IS_CONNECTING is cleared in the else branch and, in the first branch, only when
     * the user confirms.
     */
    private void disableLocateWrench() {
        synchronized (stateLock) {

            if (locateWrench) {

                locateWrench = false;
                byte[] disableId = new byte[]{0x00, 0x01, 0x0A, 0x0F};
                WrenchDialogParams disableParams = new WrenchDialogParams();
                disableParams.setOnConfirm(() -> {
                    getDevice().write("user", "user_command", disableId);
                    AppReviewPrompt.getInstance().onWrenchLocated(A());
                    clearConnectingFlag();

                });
                disableParams.setOnCancel(resetRunnable);
                disableParams.setTitle(StringIds.locale_wrench_error);
                disableParams.setMessage(StringIds.locale_wrench_error_description);

                BleUtil.checkAndRun(getDevice(), disableParams, v(), A());

            } else {
                clearConnectingFlag();
            }
        }
    }

    private void resetJobView() {
        if (jobView instanceof WrenchJobView) {
            WrenchJobView wrenchJobView = (WrenchJobView) jobView;
            wrenchJobView.resetProgress();
            wrenchJobView.setActiveTask(0, 0, 0);

        }
    }
}

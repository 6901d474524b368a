/*
 * Shows one paired wrench's header and job list, keeps a Bluetooth connection to it, writes the
 * job's tasks to the wrench, and turns the wrench's events into measured task values and a moving
 * selection. Setup starts from the tool argument and runs through createViews and addViews;
 * onResume then registers this fragment as a Handler.Callback with the device scanner and either
 * reconnects or resumes the running job. A connect runs connect → checkConnection, then either the
 * connected dialog and readLogs, or readSequenceState plus checkIdentification; these choose
 * between resuming, reprogramming through startJob, and importing the wrench's job through
 * importJobFromWrench. The current task is kept as the job's trigger (a TaskMapper) and in
 * currentIndex, while flags such as IS_CONNECTING, START_HERE_IS_ACTIVE and LOCATE_WRENCH live in
 * shared preferences. Most writes wait behind BleUtil.checkWrenchStatus, which gets the real
 * action as the negative action of a WrenchDialogParams.
 */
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import app.ble.core.TaskExecutors;
import app.ble.BleDevice;
import app.ble.BleUtil2;
import app.ble.DeviceRecord;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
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
     * Static, so all instances of the fragment share one lock. It pairs onComplete's setting of
     * locateWrench with the check-and-clear in disableLocateWrench, which is also reached from
     * future callbacks on executor threads, such as checkIdentification's success and startJob's
     * last steps. Because of the lock, the flag cannot be cleared between that check and the
     * disable request.
     */
    private static final Object stateLock = new Object();
    static final String logTag = ToolJobFragment.class.getSimpleName();
    /**
     * startJob declares a local statusCommand with a different byte, which shadows this field
     * inside that method, so the byte written there is the local one.
     */
    public static final byte[] statusCommand = new byte[]{(byte) 0x81};
    /**
     * autoReconnect is consumed once in onResume and is shared by all instances.
     */
    public static boolean autoReconnect = false;
    private LinearLayout container;
    private View statusView;
    private View jobView;
    private JobEventListener activityListener;
    private TighteningRecord tool;
    /**
     * pendingConnect, pendingAuto, pendingRequestCode and pendingFlag hold, in that order, the
     * four arguments of a connect call that was held back for Bluetooth permissions.
     * pendingRequestCode is the sequence id, not a permission request code; the real request code
     * is 3000.
     */
    private boolean pendingConnect;
    private boolean pendingAuto;
    private int pendingRequestCode;
    private boolean pendingFlag;
    /**
     * Static, so the count spans every instance for the life of the process. After two prompts,
     * connect returns without asking and without connecting until the permissions are granted some
     * other way.
     */
    private static int permissionRequests = 0;
    private AlertImageDialogFragment connectingAlert;
    private AlertDialogFragment reconnectAlert;
    private AlertOptionsDialogFragment sizeAlert;
    /**
     * Copied from tool.getSequence() by loadToolType. Only the value 1 produces a header and a job
     * view; for any other value statusView and jobView stay null and the instanceof checks around
     * them fail.
     */
    private int toolType;
    /**
     * Set by onComplete and restored from the LOCATE_WRENCH preference by onViewCreated. Cleared
     * by resetRunnable, the connecting dialog's detach callback, the reconnect dialog's close
     * callback, openEditJob and disableLocateWrench. showImportJobAlert reads it to pick its
     * dialog text, and startJob's success step calls disableLocateWrench when it is set.
     */
    private boolean locateWrench;
    final byte[] initBytes = new byte[]{0x18, 0x00};
    /**
     * byteComparator orders the angle-task records that loadMultipassTasks holds back and writes
     * last; positionComparator orders the angle TaskMappers that getMultipassTask holds back and
     * numbers after the torque tasks.
     */
    private ByteArrayComparator byteComparator = new ByteArrayComparator();
    private SortKeyComparator positionComparator = new SortKeyComparator();
    /**
     * Bolts read back from the wrench, keyed by 1-based bolt number. importJobFromWrench clears it
     * before a read, and buildTaskGroups walks keys 1 to size, so the keys must run without gaps.
     */
    HashMap<Integer, Bolt> taskMap = new HashMap<>();
    /**
     * Shared positive action of the status-check dialogs in this class. It drops locate mode,
     * forgets a pending start-here position and removes the START_HERE_IS_ACTIVE preference; it
     * writes nothing to the wrench itself.
     */
    private Runnable resetRunnable = () -> {
        locateWrench = false;
        activeTaskIndex = -1;
        PrefsUtils.editPrefs(Application.getInstance(), editor -> {
            editor.remove("START_HERE_IS_ACTIVE");
            return null;
        });
    };
    /**
     * Loaded from START_NEW_JOB_FROM_HISTORY in onViewCreated. When true, readSequenceState treats
     * the wrench's index as 0 once, then clears both this field and the preference.
     */
    private boolean startNewFromHistory = false;
    /**
     * Loaded from the JOB_EDITED preference. When it is set, onViewCreated restarts the job, and
     * the next onResume only clears it, skipping that resume's autoReconnect handling once.
     */
    private boolean jobEdited = false;
    private Handler handler;
    /**
     * Flat sequence position picked with the start_here menu option, or -1 for none.
     * checkConnection uses it in place of the sequenceId it was given and treats a set value as a
     * start-here request; startHere, startJob and resetRunnable put it back to -1.
     */
    private int activeTaskIndex = -1;
    /**
     * Last sequence position known for the wrench. onSequenceResult adds one per result,
     * readCurrentIndex and the status handler overwrite it with the index read from the wrench,
     * and the handlers reset it to 0 when the wrench goes back. startJob and startHere compare a
     * requested position with it: a position below it selects item 0 in the list instead.
     */
    private int currentIndex = 0;
    /**
     * Static counter appended to the reconnect dialog's tag, so each show uses a new tag,
     * alert_connect_again0, alert_connect_again1 and so on.
     */
    private static int alertCount = 0;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the fragment. readLogs and the Bluetooth-enable dialog use it for their 200 ms
     * delays.
     */
    private Handler uiHandler = new Handler();
    /**
     * Number of retry taps on the reconnect dialog since the last fresh attempt. It is logged as
     * an analytics parameter and reset by the header tap, onComplete and an offline start_here.
     */
    private int retryCount = 0;
    /**
     * Guard against overlapping checkConnection calls. It is set under connectLock before any work
     * and cleared on each exit of an attempt: no context, no device, a finished connect, a failed
     * connect, and the connecting dialog's detach callback.
     */
    private boolean connecting = false;
    private final Object connectLock = new Object();
    /**
     * Set by onReadJob to the tool's job at the moment the wrench's job arrives, and compared
     * there with that job.
     */
    private Job localJob;
    private final Object historyLock = new Object();
    /**
     * Set under historyLock by the connecting dialog's detach callback and reset at the start of
     * each checkConnection. When a connect finishes while it is set, the new connection is closed
     * at once and the rest of that step is skipped. A failed connect with it set shows no
     * reconnect dialog.
     */
    private boolean cancelRequested = false;
    /**
     * startJob declares its own local startCommand, which shadows this field there and carries the
     * requested start position as its second byte.
     */
    public static byte[] startCommand = new byte[]{(byte) 0xE0};
    public static byte[] stopCommand = new byte[]{(byte) 0xC8};
    private ContextMenuPopup popup;
    private ImageButton mainFab;
    /**
     * The floating button's top margin plus the action bar height, computed in alignFab and handed
     * to WrenchMenuFragment. It stays 0 until the header has been laid out.
     */
    int screenOffset;
    /**
     * Receives the option value from the wrench-size dialog built in checkWrenchSize, which is one
     * of "0", "1" or "2", and passes it to setWrenchSize as the PTI code to look up.
     */
    private AlertOptionsDialogFragment.OptionSelectListener wrenchSizeListener = (dialog, value) -> {
        setWrenchSize(value);
        dialog.dismiss();
    };

    private WrenchHeaderView.HeaderListener viewListener = new WrenchHeaderView.HeaderListener() {
        @Override
        public void onHeaderClicked() {
            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getTags().tags.tapToReconnect);
            // A header tap starts a fresh attempt, so the retry count restarts. connect(true,
            // true, 0, false) shows the connecting dialog and then the connected dialog, with
            // sequence 0 and no start-here.
            retryCount = 0;
            connect(true, true, 0, false);
        }

        @Override
        public void onInfoClicked() {
            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getTags().tags.twInfo);
            Intent intent = new Intent(getActivity(), ToolInfoActivity.class);
            intent.putExtra("extra_tool", tool);
            startActivity(intent);
        }
    };

    /**
     * Callbacks from the job list. The option-menu actions check the connection first and route
     * changes made while offline through confirmation dialogs.
     */
    private final WrenchJobListener jobViewListener = new WrenchJobListener() {

        @Override
        public void onDismiss() {
            // The view reset goes through runOnUiThread, while the restart below runs on the
            // calling thread. The wrench is reprogrammed from position 0 only while connected;
            // isPassed reads the flag that setConnectionState writes.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> resetJobView());
            }
            if (tool.isPassed()) {
                startJob(tool.getJob(), 0, false);
            }
        }

        @Override
        public void confirmAction(Runnable onSuccess, Runnable onCancel) {
            // While connected, the caller's onSuccess becomes the dialog's negative action, and
            // onCancel, preceded by resetRunnable, becomes its positive action; every
            // checkWrenchStatus call here uses the same layout. While disconnected, onSuccess runs
            // straight away and onCancel is never called.
            if (tool.isPassed()) {
                WrenchDialogParams params = new WrenchDialogParams();
                params.setNegativeAction(onSuccess);
                params.setPositiveAction(() -> {
                    resetRunnable.run();
                    if (onCancel != null) {
                        onCancel.run();
                    }
                });
                params.setTitleRes(StringIds.overwrite_error);
                params.setMessageRes(StringIds.overwrite_error_description);
                BleUtil.checkWrenchStatus(getDevice(), params, getContext(), getParentFragmentManager());
            } else {
                onSuccess.run();
            }
        }

        @Override
        public void onFavoriteChanged(Job job) {
            activityListener.onJobSelected(job);
        }

        @Override
        public void onOptionChosen(int groupIndex, int boltIndex, int taskType, View view, int offset, String label) {

            // Type 2 and type 3 menus show the given label, and type 1 shows the quick-torque
            // menu.
            if (taskType == 2) {

                popup = new TaskFullContextMenu(getContext(), label);

            } else if (taskType == 3) {

                popup = new TaskContextMenu(getContext(), label);

            } else if (taskType == 1) {

                popup = new QuickTorqueEditMenu(getContext());
            }

            popup.setItemClickListener(option -> {

                Analytics analytics = Analytics.getInstance();

                // Quick-torque jobs are edited at group 0. Offline, the same edit sits behind a
                // confirmation whose analytics event depends on whether the job's type is 1.
                if (option.equals("quick_torque_edit")) {
                    analytics.logEvent(analytics.getTags().tags.cardOptionsQtEdit);
                    if (getDevice() != null && getDevice().isConnected()) {
                        openEditJob(tool.getJob(), 0);
                    } else {
                        showEditOfflineAlert(taskType, 0);
                    }

                } else if (option.equals("start_here")) {
                    if (jobView instanceof WrenchJobView) {
                        // The flat position comes from the job view and is stored in
                        // activeTaskIndex, which checkConnection prefers over its own sequenceId
                        // if a connect happens before it is cleared.
                        int index = ((WrenchJobView) jobView).countItemsInRange(groupIndex, offset, boltIndex);
                        activeTaskIndex = index;
                        if (tool.isPassed()) {
                            startHere(index);
                        } else {
                            retryCount = 0;
                            // Offline, the start position travels the whole connect path.
                            // checkConnection gets resetJob true, so showConnectedAlert passes
                            // start-here on to readLogs, and checkIdentification finally calls
                            // startHere with this index if the wrench still holds the same user,
                            // serial and version.
                            connect(true, true, index, true);
                        }
                        // Marks start-here as active across components. While it is set, the
                        // status handler in handleMessage accepts the wrench's index as
                        // currentIndex instead of resetting; both the sequence-result and status
                        // handlers clear it.
                        PrefsUtils.editPrefs(getActivity().getApplicationContext(), editor -> {
                            editor.putBoolean("START_HERE_IS_ACTIVE", true);
                            return null;
                        });
                    }
                    analytics.logEvent(analytics.getTags().tags.cardOptionsStartHere);
                } else if (option.equals("reorder")) {
                    if (jobView instanceof WrenchJobView) {
                        // Without a connection, reorder goes through showReorderOfflineAlert,
                        // which also records JOB_EDITED_OFFLINE.
                        if (getDevice() != null && getDevice().isConnected()) {
                            ((WrenchJobView) jobView).enterReorderMode();
                        } else {
                            showReorderOfflineAlert();
                        }
                    }
                    analytics.logEvent(analytics.getTags().tags.cardOptionsReorder);
                } else if (option.equals("edit")) {
                    if (jobView instanceof WrenchJobView) {
                        if (getDevice() != null && getDevice().isConnected()) {
                            openEditJob(tool.getJob(), groupIndex);
                        } else {
                            showEditOfflineAlert(taskType, groupIndex);
                        }
                    }
                    analytics.logEvent(analytics.getTags().tags.cardOptionsEdit);
                } else if (option.equals("delete")) {
                    if (jobView instanceof WrenchJobView) {
                        // moveItem is the action this menu uses for delete. Without a connection
                        // it runs only after the continue button in showDeleteOfflineAlert.
                        if (getDevice() != null && getDevice().isConnected()) {
                            ((WrenchJobView) jobView).moveItem(groupIndex, boltIndex);
                        } else {
                            showDeleteOfflineAlert(groupIndex, boltIndex);
                        }
                    }
                    analytics.logEvent(analytics.getTags().tags.cardOptionsDelete);
                }
                popup.dismiss();
            });
            // A y offset of minus the anchor's height lifts the drop-down so its top lines up with
            // the anchor's top, covering the card row instead of opening below it.
            popup.showAsDropDown(view, 0, view.getHeight() * -1);
            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getTags().tags.cardOptions);
        }
    };

    /**
     * The tool is passed as a parcelable argument. onCreate leaves tool unset when there are no
     * arguments.
     */
    public static ToolJobFragment newInstance(TighteningRecord tool) {
        ToolJobFragment instance = new ToolJobFragment();
        Bundle args = new Bundle();
        args.putParcelable("tool", tool);
        instance.setArguments(args);
        return instance;
    }

    /**
     * activityListener stays null when the host activity does not implement JobEventListener. The
     * connecting dialog is built here so the field is set before the first connect or onStop;
     * checkConnection builds a fresh one for each attempt.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        if (activity instanceof JobEventListener) {
            activityListener = (JobEventListener) activity;
        }
        createConnectingAlert();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tool = getArguments().getParcelable("tool");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceLayouts.fragment_product, container, false);
    }

    /**
     * The order of the setup calls matters. toolType must be loaded before createViews picks view
     * classes from it, and the views must be in the container before alignFab waits for the
     * header's layout. setToolImage runs before checkWrenchSize, so meta filled in by
     * setWrenchSize does not change the icon until the view is built again. The preference flags
     * handled afterwards decide whether to restart the job on the wrench, resume it, or only
     * settle locate mode.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        View rootView = getView();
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


            startNewFromHistory = PrefsUtils.getPrefs(getActivity().getApplicationContext()).
                    getBoolean("START_NEW_JOB_FROM_HISTORY", false);

            jobEdited = PrefsUtils.getPrefs(getContext()).getBoolean("JOB_EDITED", false);
            // Only for an active tool: restores the locate-wrench state that openEditJob saved
            // before leaving, then removes the key so it applies to one return only.
            if (tool.isActive()) {
                locateWrench = PrefsUtils.getPrefs(getContext()).getBoolean("LOCATE_WRENCH", false);
                PrefsUtils.editPrefs(getContext(), editor -> {
                    editor.remove("LOCATE_WRENCH");
                    return null;
                });
            }
            // After an edit, the wrench is reprogrammed from position 0 with the job the list now
            // shows. The JOB_EDITED key is removed first, so a later view rebuild does not repeat
            // the restart.
            if (jobEdited) {
                PrefsUtils.editPrefs(getContext(), editor -> {
                    editor.remove("JOB_EDITED");
                    return null;
                });
                if (jobView != null && jobView instanceof WrenchJobView) {
                    startJob(((WrenchJobView) jobView).getJob(), 0, false);
                }

            } else {
                // For a connected, active tool, a reorder made offline reprograms the wrench with
                // the local job. Otherwise readSequenceState resumes from the wrench's position
                // and history, and restarts the job only when the wrench reports position 0
                // (unless RESET_SCREEN is set) or no history record exists. The offline flag is
                // reset to false as soon as it has been read.
                if (tool != null && tool.isPassed() && tool.isActive()) {
                    boolean joBEditOffline = PrefsUtils.getPrefs(getContext()).getBoolean("JOB_EDITED_OFFLINE", false);
                    if (joBEditOffline) {
                        PrefsUtils.editPrefs(getContext(), editor -> {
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
                // Runs on every path that is not an edit; with locateWrench false it only clears
                // IS_CONNECTING.
                disableLocateWrench();
            }
        }
    }

    /**
     * toolType stays 0 when there is no tool, which later gives no header and no job view.
     */
    private void loadToolType() {
        if (tool != null) {
            toolType = tool.getSequence();
        }
    }

    private View createStatusView() {
        if (toolType == 1) {
            return new WrenchHeaderView(getContext(), tool, viewListener);
        } else {
            return null;
        }
    }

    /**
     * A job view exists only for a tool that has a job and toolType 1; otherwise jobView is null
     * and addJobView adds nothing.
     */
    private View createJobView() {

        if (tool.getJob() != null) {
            if (toolType == 1) {
                return new WrenchJobView(getContext(), tool.getJob(), jobViewListener, tool);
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
     * Pins the floating button so its centre sits on the header's bottom edge. The listener waits
     * for a layout pass because heights are 0 before it, and removes itself so it runs once per
     * call; setConnectionState calls this again after each header change. Example: a 300 px header
     * and a 112 px button give a top margin of 300 - 56 = 244 px, and with a 168 px action bar
     * screenOffset becomes 412.
     */
    private void alignFab() {
        if (statusView != null) {
            statusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    statusView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainFab.getLayoutParams();
                    params.topMargin = statusView.getHeight() - (mainFab.getHeight() / 2);
                    mainFab.setLayoutParams(params);
                    screenOffset = (int) (params.topMargin + getActionBarHeight());
                }
            });
        }
    }

    /**
     * Resolves the theme's actionBarSize to pixels, or returns 0 when the fragment is detached or
     * the theme has no such attribute.
     */
    private float getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (getActivity() != null && getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        return 0;
    }

    /**
     * Looks the PTI code up in the bundled peripherals_meta.json, parsed with Jackson, and copies
     * the matching entry's meta into both the stored device record and the tool. An IOException is
     * only printed, and the record is saved after the try either way. Nothing happens when no
     * device record exists for the tool.
     */
    private void setWrenchSize(String wrenchSize) {
        DeviceRecord<ToolSettings> device = Application.getDeviceManager().getToolbox().findDeviceById(tool.getTimestamp());
        DeviceScanner<ToolSettings> deviceManager = Application.getDeviceManager().getToolbox();

        if (device != null) {
            try {
                String json = CsvWriter.readAssetText(getContext(), "peripherals_meta.json");
                ObjectMapper mapper = new ObjectMapper();
                PeripheralsMeta meta = mapper.readValue(json, PeripheralsMeta.class);
                device.getPayload().setMeta(meta.findDeviceByPtiCode(wrenchSize).getMeta());
                tool.setMeta(device.getPayload().getMeta());
            } catch (IOException e) {
                e.printStackTrace();
            }
            deviceManager.saveRecord(device);
        }
    }

    /**
     * Acts only when the tool has no meta yet. It first tries the PTI code stored on the device
     * record. Any exception on that path, including a missing record, falls back to asking the
     * user for a size, after dismissing an earlier dialog with the same tag if that dialog is an
     * AlertDialogFragment.
     */
    private void checkWrenchSize() {
        if (tool != null && tool.getMeta() == null) {
            try {
                DeviceRecord<ToolSettings> wrench = Application.getDeviceManager().getToolbox().findDeviceById(tool.getTimestamp());
                String size = wrench.getPtiCode();
                setWrenchSize(size);
            } catch (Exception e) {
                Fragment prev = getParentFragmentManager().findFragmentByTag("alert_wrench_size");
                if (prev != null && prev instanceof AlertDialogFragment) {
                    try {
                        ((AlertDialogFragment) prev).dismissAllowingStateLoss();
                    } catch (Exception e1) {
                    }
                }
                // The option values "0", "1" and "2" are what wrenchSizeListener passes to
                // setWrenchSize as the PTI code.
                List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
                options.add(new AlertOptionAdapter.AlertOption("0", getString(StringIds.wrench_size_small)));
                options.add(new AlertOptionAdapter.AlertOption("1", getString(StringIds.wrench_size_medium)));
                options.add(new AlertOptionAdapter.AlertOption("2", getString(StringIds.wrench_size_large)));
                AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(getContext());
                builder.setTitleRes(StringIds.select_wrench_size_title);
                builder.setMessageRes(StringIds.select_wrench_size_message);
                builder.setOptions(options);
                builder.setListener(wrenchSizeListener);
                AlertOptionsDialogFragment alert = builder.build();
                alert.show(getParentFragmentManager(), "alert_wrench_size");
            }
        }
    }

    /**
     * The icon is chosen from tool.getTimestamp(), the same value used throughout this class as
     * the device id, and only once the tool has meta.
     */
    private void setToolImage(View root) {
        ImageView toolIcon = root.findViewById(ResourceIds.iv_tool);
        if (toolIcon != null && tool != null) {
            if (tool.getMeta() != null) {
                toolIcon.setImageResource(WrenchSizes.getWrenchIconRes(tool.getTimestamp()));
            }
        }
    }

    /**
     * Any failure in the lookup chain, such as no record for tool.getTimestamp() or a null tool,
     * yields null instead of an exception.
     */
    final BleDevice getDevice() {
        BleDevice device = null;
        try {
            device = Application.getDeviceManager().getToolbox().findDeviceById(tool.getTimestamp()).toDevice();
        } catch (Exception e) {

        }
        return device;

    }

    /**
     * The header is added before the job view, so it sits above the list in the container.
     */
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

    private void addJobView() {
        if (jobView != null) {
            container.addView(jobView);
            // A height of 0 with weight 1 lets the list take whatever height the header leaves in
            // the LinearLayout.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            layoutParams.weight = 1f;
            jobView.setLayoutParams(layoutParams);
        }
    }

    /**
     * On connect, the battery value comes from the record payload's getUnit() and is shown only
     * once the fragment is at least STARTED. On disconnect, an empty Measurement clears the
     * display; that branch casts statusView without a check and relies on setConnectionState
     * calling it only inside its WrenchHeaderView check.
     */
    private void updateBattery(boolean status) {
        if (status) {
            DeviceRecord<ToolSettings> toolDevice = Application.getDeviceManager().getToolbox().findDeviceById(tool.getTimestamp());
            if (toolDevice != null && toolDevice.getPayload() != null) {
                int battery = toolDevice.getPayload().getUnit();
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    Measurement measurement = new Measurement();
                    measurement.setValue(battery);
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
     * isPassed is read throughout this class as "connected" and holds exactly this flag. The
     * header change and the FAB realignment are posted to the UI thread, while the battery update
     * runs on the caller's thread; with no activity, the header is not updated at all.
     */
    private void setConnectionState(boolean status) {
        tool.setPassed(status);
        View rootView = getView();
        if (rootView != null) {
            // The screen stays on only while the wrench is connected.
            rootView.setKeepScreenOn(status);
        }
        if (statusView instanceof WrenchHeaderView) {
            android.app.Activity activity = getActivity();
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
     * FeedbackCallback entry; showWrenchMenu passes this fragment to WrenchMenuFragment. It puts
     * the screen in locate mode. If connected, disableLocateWrench shows its dialog right away; if
     * not, a connect starts, and the later steps of that connect can call disableLocateWrench once
     * the wrench's job is known.
     */
    @Override
    public void onComplete() {
        synchronized (stateLock) {
            locateWrench = true;
        }
        if (tool != null && tool.isPassed()) {
            disableLocateWrench();
        } else {
            retryCount = 0;
            connect(true, true, 0, false);
        }
    }

    /**
     * Confirms a delete made without a connection; continue performs moveItem anyway. The negative
     * text is empty, and touching outside does not close the dialog.
     */
    private void showDeleteOfflineAlert(int groupIndex, int boltIndex) {
        Fragment prev = getParentFragmentManager().findFragmentByTag("alert_delete");
        if (prev != null && prev instanceof AlertDialogFragment) {
            try {
                ((AlertDialogFragment) prev).dismissAllowingStateLoss();
            } catch (Exception e) {
            }
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setTitle(StringIds.alert_title);
        builder.setMessage(StringIds.wrench_not_connected_changes_wont_reflect);
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText("");
        builder.setPositiveText(StringIds.continue_text);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(@NonNull AlertDialogFragment dialogFragment) {
                dialogFragment.dismiss();
                ((WrenchJobView) jobView).moveItem(groupIndex, boltIndex);

            }

            @Override
            public void onFragmentClosed(@NonNull AlertDialogFragment dialogFragment) {

            }
        });
        AlertDialogFragment alert = builder.create();
        alert.show(getActivity().getSupportFragmentManager(), "alert_delete");
    }

    /**
     * LOCATE_WRENCH is saved before the editor opens and locateWrench is cleared, so
     * onViewCreated can restore it afterwards. Request code 1020.
     */
    private void openEditJob(Job job, int position) {
        Intent intent = new Intent(getActivity(), BaseFormActivity.class);
        intent.putExtra("job_type", job.getType());
        intent.putExtra("job", job);
        intent.putExtra("job_id", job.getSerial());
        intent.putExtra("action_sequence", "edit");
        intent.putExtra("task_group_index", position);
        intent.putExtra("tool", tool);
        // The editor is launched through the host activity, so the result for request 1020 goes to
        // BaseMainActivity, not to this fragment.
        if ((BaseMainActivity) getActivity() != null) {
            PrefsUtils.editPrefs(getActivity(), editor -> {
                editor.putBoolean("LOCATE_WRENCH", locateWrench);
                locateWrench = false;
                return null;
            });
            ((BaseMainActivity) getActivity()).startActivityForResult(intent, 1020);
        }
    }

    /**
     * Counts tasks up to and including the first angle task (group index 1); with no angle task it
     * returns the list size. Example: torque, torque, angle, torque gives 3, and torque, torque
     * gives 2. getLongestPass and the multipass walks use this count as the number of passes a
     * bolt takes part in.
     */
    private int countTasksUntilAngle(List<TorqueSpec> taskList) {
        int count = 0;
        for (TorqueSpec task : taskList) {
            count++;
            if (task.getGroupIndex() == 1) {
                break;
            }
        }
        return count;
    }

    /**
     * Deep-copies the job by writing it to a Parcel and reading it back, then labels every task
     * "N.m" so later comparisons ignore units. The caller's job keeps its own labels.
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
     * Largest countTasksUntilAngle over all bolts of the tool's job, which is the number of
     * passes. Example: bolts needing 2 and 3 tasks up to their angle give 3.
     */
    private int getLongestPass() {
        int max = 0;
        for (TaskGroup group : tool.getJob().getTasks()) {
            for (Bolt bolt : group.getBolts()) {
                int count = countTasksUntilAngle(bolt.getTasks());
                if (max < count) {
                    max = count;
                }
            }

        }
        return max;
    }

    /**
     * Returns null without showing anything when the fragment is below STARTED or showing fails.
     * An older dialog with the same tag is closed first; the new one cannot be cancelled and has
     * an empty message and negative text.
     */
    private synchronized AlertImageDialogFragment showHistorySyncAlert() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return null;
        }
        try {
            closeHistorySyncAlert();

            AlertImageDialogFragment.ImageBuilder alertBuilder = new AlertImageDialogFragment.ImageBuilder(getContext());
            alertBuilder.setTitleRes(StringIds.syncing_history);
            alertBuilder.setImageResource(ResourceDrawables.loading_indicator);
            alertBuilder.setMessageText("");
            alertBuilder.setNegativeText("");
            AlertImageDialogFragment alert = alertBuilder.build();
            alert.setCancelable(false);
            alert.show(getActivity().getSupportFragmentManager(), "alert_history_sync");
            return alert;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false only when the lookup itself throws, for example when the fragment has no
     * activity; finding no dialog still counts as success. readLogs uses a false result to fall
     * back on dismissing its own handle.
     */
    private boolean closeHistorySyncAlert() {
        try {
            Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("alert_history_sync");
            if (f != null) {
                ((AlertImageDialogFragment) f).dismissAllowingStateLoss();
            }
            return true;
        } catch (Exception e) {
            Log.e(logTag, "closeHistorySyncAlert()", e);
            return false;
        }
    }

    /**
     * With showAlert, it shows the sync dialog, waits 200 ms, reads the wrench history and closes
     * the dialog. Then, on TaskExecutors.executor, it waits 500 ms more before readSequenceState
     * (history check, no restart) and checkIdentification, which decides whether to resume,
     * reprogram or import. Without showAlert it goes straight to checkExistingJob.
     */
    public void readLogs(AlertDialogFragment dialogFragment, boolean showAlert, boolean showImportAlert, int sequenceId) {
        Log.d("READ_LOGS", "reading logs");
        if (uiHandler == null) {
            uiHandler = new Handler();
        }

        // Without a tool there is nothing to read, so only the dialog is closed.
        if (tool == null) {

            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
            return;

        }

        if (showAlert) {

            AlertImageDialogFragment historyAlert = showHistorySyncAlert();
            uiHandler.postDelayed(() -> {

                Log.d("READ_LOG", "POST DELAYED");
                if (uiHandler != null && tool != null) {
                    HistoryUtils.readHistory(Application.getDeviceManager().getToolbox().findDeviceById(tool.getTimestamp()), new ProgressForwarder(this, historyAlert))
                            .catching(Exception.class, input -> {
                                // Errors are logged and turned into null, so the following steps
                                // still close the sync dialog and go on to the identification
                                // check.
                                Log.e(logTag, "History Sync Error 1", input);
                                return null;
                            }, BleUtil2.contextExecutor(getContext()))
                            .transform(bytes -> {
                                if (!closeHistorySyncAlert()) {
                                    if (historyAlert != null) {
                                        historyAlert.dismissAllowingStateLoss();
                                    }
                                }
                                return bytes;
                            }, BleUtil2.contextExecutor(getContext()))
                            .transform(bytes1 -> {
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
            // This path skips the history read and the identification check; checkExistingJob only
            // compares positions and restores the list from stored history.
            checkExistingJob(sequenceId);
        }

        // dialogFragment.dismiss() runs on every path except the early tool == null return, which
        // calls it itself.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }


    }

    /**
     * Builds a fresh connecting dialog on each call and replaces connectingAlert; checkConnection
     * calls it for each attempt.
     */
    private void createConnectingAlert() {
        AlertImageDialogFragment.ImageBuilder alertBuilder = new AlertImageDialogFragment.ImageBuilder(getContext());
        alertBuilder.setTitleRes(StringIds.connecting);
        alertBuilder.setImageResource(ResourceDrawables.loading_indicator);
        alertBuilder.setMessageText("");
        alertBuilder.setNegativeTextRes(StringIds.cancel);
        alertBuilder.setListener(new FragmentStateListener() {
            @Override
            public void onFragmentAttached(@NonNull AlertImageDialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }

            @Override
            public void onFragmentDetached(@NonNull AlertImageDialogFragment dialogFragment) {
                // This callback abandons the attempt. It leaves locate mode, frees the connect
                // guard and sets cancelRequested under historyLock before disconnecting, so a
                // connect that completes afterwards is closed again instead of going on.
                locateWrench = false;
                synchronized (connectLock) {
                    connecting = false;
                }
                try {
                    synchronized (historyLock) {
                        cancelRequested = true;
                    }
                    getDevice().disconnect2();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogFragment.dismiss();
            }
        });
        connectingAlert = alertBuilder.build();
    }

    /**
     * Converts a group and bolt to the wrench's 1-based bolt number by adding the repeat counts of
     * all earlier groups. Example: repeat counts 3 and 2 with group 1, bolt 0 give 3 + 0 + 1 = 4.
     */
    private int getWrenchBoltIndex(int groupIndex, int boltIndex) {
        int index = 0;
        for (int i = 0; i < groupIndex; i++) {
            index = index + tool.getJob().getTasks().get(i).getRepeatFrequency();
        }

        return index + boltIndex + 1;
    }

    /**
     * Confirms an edit made without a connection. Continue opens the editor for the given group
     * anyway and logs a quick-torque or a regular event, depending on whether the job's type is 1.
     */
    private void showEditOfflineAlert(int taskType, int position) {

        Fragment prev = getParentFragmentManager().findFragmentByTag("alert_edit");
        if (prev != null && prev instanceof AlertOptionsDialogFragment) {
            try {
                ((AlertOptionsDialogFragment) prev).dismissAllowingStateLoss();
            } catch (Exception e) {
            }
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setTitle(StringIds.alert_title);
        builder.setMessage(StringIds.wrench_not_connected_changes_wont_reflect);
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText("");
        builder.setPositiveText(StringIds.continue_text);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(@NonNull AlertDialogFragment dialogFragment) {
                dialogFragment.dismiss();
                openEditJob(tool.getJob(), position);
                Analytics analytics = Analytics.getInstance();
                if (tool.getJob().getType() == 1) {
                    analytics.logEvent(analytics.getTags().tags.editNoConnectionQtContinue);
                } else {
                    analytics.logEvent(analytics.getTags().tags.editNoConnectionContinue);
                }
            }

            @Override
            public void onFragmentClosed(@NonNull AlertDialogFragment dialogFragment) {

            }
        });
        AlertDialogFragment alert = builder.create();
        alert.show(getActivity().getSupportFragmentManager(), "alert_edit");
    }

    /**
     * Handles a job read back from the wrench. The bolts collected in taskMap are grouped, every
     * task is labelled with the unit TorqueDeviceHandler currently holds, and the result is
     * compared with the tool's job. A match resumes the running sequence. A mismatch either opens
     * the editor with the wrench's job (showAlert) or offers an import. IS_CONNECTING is cleared
     * at the end on every path.
     */
    final void onReadJob(Job job, boolean showAlert, int connectionId, int sequenceId) {
        Log.d(logTag, "Result onReadJob " + job.getTasks());

        // The job's version (its description) is one less than connectionId, the version byte of
        // the tool's identification, since saving bumps it by one. For example, 3 stores "2".
        job.setDescription(String.valueOf(connectionId - 1));

        buildTaskGroups(job);
        setTaskUnits(job, TorqueDeviceHandler.torqueUnit);

        Gson gson = new Gson();

        localJob = tool.getJob();

        if (localJob != null) {
            Log.d(logTag, "read LOCAL " + gson.toJson(SequenceConverter.toToolSteps(localJob)));
        }

        Log.d(logTag, "read ON WRENCH " + gson.toJson(SequenceConverter.toToolSteps(job)));

        // With no local job, this always counts as a mismatch.
        if (localJob != null && isSameJob(job, localJob)) {
            disableLocateWrench();
            readCurrentIndex();
        } else {
            if (showAlert) {
                openEditJob(job, 0);
            } else {
                showImportJobAlert((int) job.getSerial(), true, connectionId, sequenceId);
            }
        }
        clearConnectingFlag();
    }

    /**
     * First compares the unit label of the first task in both jobs; an empty job skips this check.
     * Then it compares the tool-step JSON of copies whose labels are all "N.m" and whose targets
     * are rounded to one decimal. Example: targets 25.04 and 25.0 both round to 25.0 and match,
     * while 25.06 rounds to 25.1 and does not.
     */
    private boolean isSameJob(Job product1, Job product2) {

        Gson gson = new Gson();

        try {
            String unit1 = product1.getTasks().get(0).getBolts().get(0).getTasks().get(0).getLabel();
            String unit2 = product2.getTasks().get(0).getBolts().get(0).getTasks().get(0).getLabel();
            if (!unit1.equals(unit2)) {
                return false;
            }
        } catch (Exception e) {

        }

        Job originalProduct = copyJob(product1);
        Job alternateProduct = copyJob(product2);

        roundTaskValues(originalProduct);
        roundTaskValues(alternateProduct);

        String originalProductJson = gson.toJson(SequenceConverter.toToolSteps(originalProduct));
        String alternateProductJson = gson.toJson(SequenceConverter.toToolSteps(alternateProduct));

        return originalProductJson.equals(alternateProductJson);
    }

    /**
     * Rounds each task's target (minTorque, which also holds angle targets) to one decimal.
     * Example: 12.345 × 10 = 123.45, which rounds to 123 and divides back to 12.3.
     */
    private void roundTaskValues(Job job) {
        for (TaskGroup group : job.getTasks()) {
            for (Bolt bolt : group.getBolts()) {
                for (TorqueSpec task : bolt.getTasks()) {
                    task.setMinTorque(Math.round(task.getMinTorque() * 10.0) / 10.0);
                }
            }
        }
    }

    /**
     * Rebuilds the job's groups from taskMap. Walking keys 1 to size, a bolt whose JSON differs
     * from the previous one opens a new group, whose start delay comes from that bolt's order;
     * each group's repeat count is its bolt count. Example: bolts A, A, B, A give groups [A, A],
     * [B], [A] with repeat counts 2, 1, 1. A job of one bolt is marked type 1 when it has one task
     * or its second task is an angle task.
     */
    private void buildTaskGroups(Job job) {
        int size = taskMap.keySet().size();
        List<TaskGroup> groups = new ArrayList<>();
        Gson gson = new Gson();
        Bolt lastBolt = null;
        TaskGroup group = null;
        // consecutive identical bolts are merged into one task group
        for (int i = 1; i <= size; i++) {
            if (lastBolt == null || !gson.toJson(taskMap.get(i)).equals(gson.toJson(lastBolt))) {
                lastBolt = taskMap.get(i);
                group = new TaskGroup();
                group.setStartDelay(lastBolt.getOrder());
                groups.add(group);
                group.setBolts(new ArrayList<>());
            }
            group.getBolts().add(taskMap.get(Integer.valueOf(i)));
            group.setRepeatFrequency(group.getBolts().size());
        }
        job.setTasks(groups);
        if (groups.size() == 1 && group.getBolts().size() == 1) {
            List<TorqueSpec> tasks = group.getBolts().get(0).getTasks();
            if (tasks.size() == 1) {
                job.setType(1);
            } else if (tasks.get(1).getGroupIndex() == 1) {
                job.setType(1);
            }
        }
    }

    /**
     * Restores the list position from the wrench in three steps. First it reads the index byte.
     * Next it reads the identification and forces the index to 0 if the serial at offset 4 differs
     * from the local job or a start from history is pending. Last, with checkJob and a positive
     * index, the job view places the selection from the job's last stored history record.
     * Otherwise, or with no record, startJob reprograms from sequenceId when startJob is true. Any
     * failure disconnects.
     */
    private void readSequenceState(int sequenceId, boolean checkJob, Job job, boolean startJob) {
        // The cast to int keeps the byte's sign, so an index of 128 or more reads as negative and
        // the positive check below treats it like 0.
        getDevice().readCharacteristicByUuid("sequence", "index")
                .transformAsync((input) -> Futures.immediateFuture((int) input[0]), TaskExecutors.executor)
                .transformAsync((input) -> getDevice().readCharacteristicByUuid("sequence", "identification").transform((bytes) -> {

                    if (tool != null && tool.getJob() != null) {
                        if (BleUtil2.readUnsignedInt(bytes, 4, true) != tool.getJob().getSerial() || startNewFromHistory) {
                            startNewFromHistory = false;

                            if (getActivity() != null) {
                                PrefsUtils.editPrefs(getActivity().getApplicationContext(), editor -> {
                                    editor.putBoolean("START_NEW_JOB_FROM_HISTORY", false);
                                    return null;
                                });
                            }

                            // Returning 0 sends the last step down the branch without history,
                            // which restarts the job when startJob is set.
                            return Futures.immediateFuture(0);
                        }
                    }

                    return Futures.immediateFuture(input);

                }, AsyncTask.THREAD_POOL_EXECUTOR), TaskExecutors.executor).transformAsync((input) -> {

            // input is the inner future returned by the previous step and is already complete, so
            // get() does not wait.
            if (checkJob && input != null && (int) input.get() > 0) {
                if (tool.getJob() != null) {
                    // The lookup goes from job serial to job schedule to the record of its last
                    // history uuid; the record's tag holds the results as a JSON array of
                    // TighteningResult.
                    JobSchedule schedule = SmartConnectDB.getInstance(getActivity()).getJobHistoryDao().findById(tool.getJob().getSerial());
                    if (schedule != null) {
                        JobRecord record = SmartConnectDB.getInstance(getActivity()).getNotificationDao().findByUuid(schedule.getLastHistoryUuid());
                        if (record == null) {
                            Log.d(logTag, "Result joeventhistory is null");
                            if (startJob) {
                                startJob(tool.getJob(), sequenceId, false);
                            }
                            return Futures.immediateFuture(null);
                        }
                        String json = record.getTag();
                        Gson gson = new Gson();
                        TighteningResult[] historyData = gson.fromJson(json, TighteningResult[].class);
                        if (historyData != null) {
                            Log.d(logTag, "Result historydata[0] is " + historyData[0].getProgramNumber());
                            android.app.Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> {
                                    if (jobView instanceof WrenchJobView) {
                                        WrenchJobView view = (WrenchJobView) jobView;
                                        // applyOptions returns a position for getTaskAt; the
                                        // trigger is set on the job passed in.
                                        TaskMapper task = getTaskAt(view.applyOptions(historyData));
                                        if (task != null) {
                                            view.updateRange(task.getTaskGroupPosition(), task.getBoltPosition(), task.getTaskPosition());
                                            view.scrollToItem(task);
                                            Log.d("SETTASK", "1");
                                            job.setTrigger(task);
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
                return Futures.immediateFuture(null);
            } else {
                if (startJob && tool.getJob() != null) {
                    // RESET_SCREEN is read and removed together; when it was set, the restart is
                    // skipped once. The sequence-start handler sets it when a quick-torque job
                    // starts again at 0 after progress.
                    boolean resetScreen = PrefsUtils.getPrefs(Application.getInstance()).getBoolean("RESET_SCREEN", false);
                    PrefsUtils.editPrefs(Application.getInstance(), editor -> {
                        editor.remove("RESET_SCREEN");
                        return null;
                    });
                    if (!resetScreen) {
                        startJob(tool.getJob(), sequenceId, false);
                        return Futures.immediateFuture(null);
                    }
                    return Futures.immediateFuture(null);
                } else {
                    return Futures.immediateFuture(null);
                }
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR)
                .catching(Exception.class, input -> {
                    // Any exception in the chain, including a failed read, closes the connection;
                    // this catch runs on the context executor.
                    Log.e(logTag, "Result Broke start job ", input);
                    getDevice().disconnect2();
                    return null;
                }, BleUtil2.contextExecutor(getContext()));
    }

    /**
     * Reads the wrench's current index and makes it both the trigger and currentIndex. A position
     * that maps to a task is shown through view.post. A position that maps to nothing, such as an
     * index past the last bolt of a sequential job, restarts the job from 0.
     */
    private void readCurrentIndex() {
        getDevice().readCharacteristicByUuid("sequence", "index").transform((bytes) -> {
            Log.v("index", "index read " + (int) bytes[0]);
            byte index = bytes[0];
            TaskMapper task = getTaskAt(index);
            tool.getJob().setTrigger(task);
            currentIndex = index;
            if (task != null) {
                View view = jobView;
                if (view != null) {
                    view.post(() -> {
                        if (jobView instanceof WrenchJobView) {
                            ((WrenchJobView) jobView).selectItem((int) index);
                            ((WrenchJobView) jobView).updateRange(task.getTaskGroupPosition(), task.getBoltPosition(), task.getTaskPosition());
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
     * Moves a running job to position. In the status-check dialog's negative action, the list
     * selects the position (or item 0 when it lies before currentIndex), and the trigger is set.
     * The wrench's sequence status then decides the rest: status 8 reprograms through startJob
     * with the start-here flag set. Any other value writes {71, position} (71 is 0x47, the same
     * first byte startJob uses) and syncs through readLogs.
     */
    private void startHere(int position) {
        WrenchDialogParams params = new WrenchDialogParams();
        params.setNegativeAction(() -> {
            if (position < currentIndex) {
                ((WrenchJobView) jobView).selectItem(0);
            } else {
                ((WrenchJobView) jobView).selectItem(position);
            }

            TaskMapper task = getTaskAt(position);
            ((WrenchJobView) jobView).updateRange(task.getTaskGroupPosition(), task.getBoltPosition(), task.getTaskPosition());
            tool.getJob().setTrigger(task);
            activeTaskIndex = -1;
            getDevice().readCharacteristicByUuid("sequence", "status").transform((status) -> {
                // status 8: the wrench has finished the sequence
                if (status[0] == 8) {
                    startJob(tool.getJob(), position, true);
                } else {
                    byte[] start = new byte[]{71, (byte) position};
                    getDevice().writeCharacteristicByUuid("sequence", "command", start).transform((bytes) -> {
                        readLogs(null, true, false, position);
                        return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return null;
            }, TaskExecutors.executor);
        });
        params.setPositiveAction(resetRunnable);
        params.setTitleRes(StringIds.overwrite_error);
        params.setMessageRes(StringIds.overwrite_error_description);
        BleUtil.checkWrenchStatus(getDevice(), params, getContext(), getParentFragmentManager());
    }

    /**
     * Runs a position sync that checks history and does not restart the job.
     */
    private void checkExistingJob(int position) {
        syncJobPosition(position, true);
    }

    /**
     * Does nothing without a context or a job. The firmware version is parsed, with 0.27 as the
     * default, but it is only logged; Float.parseFloat throws on a non-numeric string. When the
     * requested position lies before the trigger's bolt position, the activity is told about the
     * job's progress; then readSequenceState restores the list without restarting.
     */
    private void syncJobPosition(int sequenceId, boolean checkJob) {

        if (getContext() != null && tool.getJob() != null) {

            DeviceRecord<ToolSettings> wrenchDevice = Application.getDeviceManager().getToolbox().findDeviceById(tool.getTimestamp());
            double version = 0.27;
            if (wrenchDevice != null) {

                String versionStr = wrenchDevice.getPayload().getFirmwareVersion();
                version = Float.parseFloat(versionStr);

            }

            Job job = tool.getJob();

            int currentIndex = 0;
            final TaskMapper activeTask = job.getTrigger();
            if (activeTask != null) {
                // This local currentIndex shadows the field and holds the trigger's bolt position,
                // not the wrench's index.
                currentIndex = activeTask.getBoltPosition();
            }

            Log.d(logTag, "Result Version, Position " + version + ", " + sequenceId + ", " + currentIndex);
            if (sequenceId < currentIndex) {
                activityListener.onJobProgress(job, tool.getTimestamp());
            }
            Log.d(logTag, "JOB TYPE " + tool.getJob().getType());
            Log.d(logTag, "checkExistingJob " + " " + checkJob);
            readSequenceState(sequenceId, checkJob, job, false);
        }
    }

    /**
     * The menu is placed using screenOffset and receives this fragment as its callback.
     */
    private void showWrenchMenu() {
        WrenchMenuFragment menuFragment = WrenchMenuFragment.newInstance(screenOffset, tool, this);
        menuFragment.show(getChildFragmentManager(), WrenchMenuFragment.TAG);
        Analytics analytics = Analytics.getInstance();
        analytics.logEvent(analytics.getTags().tags.hexagonMenu);
    }

    /**
     * Confirms a reorder made without a connection. Continue enters reorder mode and sets
     * JOB_EDITED_OFFLINE: onResume reads it to skip its auto-connect, and onViewCreated reads it
     * to reprogram the wrench with startJob instead of resuming.
     */
    private void showReorderOfflineAlert() {
        Fragment prev = getParentFragmentManager().findFragmentByTag("alert_edit");
        if (prev != null && prev instanceof AlertOptionsDialogFragment) {
            try {
                ((AlertOptionsDialogFragment) prev).dismissAllowingStateLoss();
            } catch (Exception e) {
            }
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setTitle(StringIds.alert_title);
        builder.setMessage(StringIds.wrench_not_connected_changes_wont_reflect);
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText("");
        builder.setPositiveText(StringIds.continue_text);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(@NonNull AlertDialogFragment dialogFragment) {
                dialogFragment.dismiss();
                ((WrenchJobView) jobView).enterReorderMode();
                PrefsUtils.editPrefs(getContext(), editor -> {
                    editor.putBoolean("JOB_EDITED_OFFLINE", true);
                    return null;
                });
            }

            @Override
            public void onFragmentClosed(@NonNull AlertDialogFragment dialogFragment) {

            }
        });
        AlertDialogFragment alert = builder.create();
        alert.show(getActivity().getSupportFragmentManager(), "alert_edit");
    }

    /**
     * Callback of the Handler that onResume registers with the device scanner. A message is
     * dropped with false unless a record exists for this tool, the view has been built, and the
     * message's device has the record's pairing state. Connection events update the connection
     * state and fall through to the checks below. Sequence result and status events return true,
     * and torque and angle values update the trigger task's measured peaks and the header.
     */
    @Override
    public boolean handleMessage(Message message) {
        final Job job = tool.getJob();
        DeviceScanner.HandlerMessage hm = (DeviceScanner.HandlerMessage) message.obj;

        DeviceRecord<ToolSettings> record = Application.getDeviceManager().getToolbox().findDeviceById(tool.getTimestamp());
        if (record == null || mainFab == null || hm.device == null || record.getPairingState() != hm.device.getPairingState()) {
            Log.d(logTag, "Result invalid handlemessage");
            return false;
        }

        // 10: connection closed, 17: connected
        if (message.what == 10) {
            // On disconnect, the connected dialog and the sync dialog are closed before the header
            // shows the new state.
            Log.w(logTag, "handleMessage: BLE_CONNECTION_CLOSE");
            if (mainFab == null) {
                return false;
            }

            Fragment prev1 = getParentFragmentManager() != null ? getParentFragmentManager().findFragmentByTag("alert_connected") : null;
            if (prev1 != null && prev1 instanceof AlertDialogFragment) {
                try {
                    ((AlertDialogFragment) prev1).dismissAllowingStateLoss();
                } catch (Exception e) {
                }
            }

            closeHistorySyncAlert();
            setConnectionState(false);

        } else if (message.what == 17) {
            setConnectionState(true);
        }

        if (message.what == TorqueDeviceHandler.SEQUENCE_RESULT_EVENT) {
            Log.d("wrench_status", "WRENCH_SEQUENCE_RESULT");
            onSequenceResult(hm, job);
            // A finished result ends any start-here, so the flag is cleared after the task values
            // are stored.
            PrefsUtils.editPrefs(getActivity().getApplicationContext(), editor -> {
                editor.putBoolean("START_HERE_IS_ACTIVE", false);
                return null;
            });
            return true;
        } else if (message.what == TorqueDeviceHandler.SEQUENCE_STATUS_EVENT) {
            Log.d("wrench_status", "WRENCH_STATUS_RESULT");
            // The payload is a Byte. For jobs other than type 1, the value -16 together with a
            // currentIndex above 0 starts a read of the index on the main thread.
            int sequenceStatus = (Byte) hm.payload;

            if (job != null && job.getType() != 1) {
                if (sequenceStatus == -16 && currentIndex > 0) {
                    getDevice().readCharacteristicByUuid("sequence", "index").transform((index) -> {
                        int current = index[0];
                        Log.d("START_HERE_INDEX", "Result current index " + current + " , " + sequenceStatus + " " + currentIndex);

                        // During a start-here, the wrench's index is accepted as it is. Otherwise
                        // an index of 0 or less, or one below currentIndex, resets the list,
                        // currentIndex and the job position, and the review prompt is offered.
                        // Example: with currentIndex 5, an index of 2 resets, while 6 leaves
                        // everything as it was.
                        if (PrefsUtils.getPrefs(getActivity().getApplicationContext()).getBoolean("START_HERE_IS_ACTIVE", false)) {
                            currentIndex = current;
                        } else if (current <= 0 || current < currentIndex) {
                            currentIndex = 0;
                            resetJobView();
                            syncJobPosition(0, false);
                            AppReviewPrompt.getInstance().onConnectionStatus(getParentFragmentManager(), null, job.getType());
                        }

                        PrefsUtils.editPrefs(getActivity().getApplicationContext(), editor -> {
                            editor.putBoolean("START_HERE_IS_ACTIVE", false);
                            return null;
                        });
                        return null;

                    }, BleUtil2.mainThreadExecutor());
                }
            } else if (job != null && job.getType() == 1) {
                // Type 1 jobs offer the review prompt on every status event.
                AppReviewPrompt.getInstance().onConnectionStatus(getParentFragmentManager(), null, job.getType());
            }
            return true;

        } else if (message.what == TorqueDeviceHandler.SEQUENCE_START_EVENT) {
            Log.d("wrench_status", "WRENCH_SEQUENCE_STARTED");

            if (statusView instanceof WrenchHeaderView) {
                ((WrenchHeaderView) statusView).resetAngle();
            }
            if (job == null) {
                return true;
            }

            int sequenceStatus = (Byte) hm.payload;
            onSequenceStarted(hm, job);
            // For a quick-torque job that starts again at 0 after progress, RESET_SCREEN makes the
            // next readSequenceState skip its restart, and the activity is told about the
            // progress. For other types, a start position below currentIndex resets currentIndex
            // to 0 and reports progress. Example: currentIndex 4 and a start at 1 are reported and
            // reset.
            if (job.getType() == 1 && currentIndex > 0 && sequenceStatus == 0) {
                PrefsUtils.editPrefs(Application.getInstance(), editor -> {
                    editor.putBoolean("RESET_SCREEN", true);
                    return null;
                });
                activityListener.onJobProgress(job, tool.getTimestamp());
            } else if (job.getType() != 1) {
                if (currentIndex > 0 && sequenceStatus < currentIndex) {
                    currentIndex = 0;
                    activityListener.onJobProgress(job, tool.getTimestamp());
                }
            }
        } else if (job != null) {
            final WrenchHeaderView header = statusView instanceof WrenchHeaderView ? (WrenchHeaderView) statusView : null;
            final WrenchJobView jobView1 = jobView instanceof WrenchJobView ? (WrenchJobView) jobView : null;
            TaskMapper task = job.getTrigger();
            if (task != null) {
                try {
                    // Live torque and angle values are ignored while IS_CONNECTING is set, so
                    // readings that arrive during a connect leave the trigger task unchanged.
                    if (getContext() != null && !PrefsUtils.getPrefs(getContext()).getBoolean("IS_CONNECTING", false)) {


                        TaskGroup group = job.getTasks().get(task.getTaskGroupPosition());

                        Log.d(logTag, "Result task, bolt position " + task.getTaskGroupPosition() + ", " + task.getBoltPosition() + ", " + group.getBolts().size());
                        Bolt bolt = group.getBolts().get(task.getBoltPosition());

                        if (message.what == TorqueDeviceHandler.TORQUE_EVENT) {

                            // The payload is a Float. In a type 3 job whose trigger points at an
                            // angle task, the value belongs to the task after it.
                            double torque = (float) hm.payload;
                            TorqueSpec mTask = bolt.getTasks().get(task.getTaskPosition());
                            if (job.getType() == 3) {

                                if (mTask.getGroupIndex() == 1) {
                                    mTask = bolt.getTasks().get(task.getTaskPosition() + 1);

                                }
                            }
                            // maxTorque holds the measured peak and minTorque the target, so the
                            // stored peak only grows. Example: a stored 20.0 and a reading of 18.5
                            // keep 20.0 and leave the header as it is; a reading of 22.0 becomes
                            // the new peak, and the header shows it against the target in the
                            // task's unit.
                            torque = Math.max(torque, mTask.getMaxTorque());
                            Log.d(logTag, "Result , Wrench Task NOT null $$$ " + torque + ", " + mTask.getMinTorque());
                            // When the task is not a torque task, or the peak did not change, only
                            // the unit label is refreshed.
                            if (mTask.getGroupIndex() == 0 && mTask.getMaxTorque() != torque) {

                                mTask.setMaxTorque(torque);
                                header.setCurrentJobValue(UnitConverter.convertFromNm(torque, mTask.getLabel()));
                                header.setTargetJobValue(UnitConverter.convertFromNm(mTask.getMinTorque(), mTask.getLabel()));
                                header.setTorqueUnit(mTask.getLabel());
                                jobView1.scrollToItem(task);
                            } else {
                                header.setTorqueUnit(mTask.getLabel());
                            }
                        } else if (message.what == TorqueDeviceHandler.ANGLE_EVENT) {

                            double angle = (float) hm.payload;
                            Log.d(logTag, "Result , Wrench Angle NOT null $$$ " + angle);

                            if (angle > 0) {

                                try {
                                    // in a multipass sequence the angle task sits at the current task position
                                    int pos = job.getType() == 3 ? task.getTaskPosition() : task.getTaskPosition() + 1;
                                    // An angle reading counts only when the task at pos is an
                                    // angle task and the torque task before it already has a
                                    // non-zero peak. The angle peak then only grows, and the
                                    // header shows it against the target cast to int.
                                    if (bolt.getTasks().size() > pos && bolt.getTasks().get(pos).getGroupIndex() == 1) {
                                        TorqueSpec torque = bolt.getTasks().get(pos - 1);
                                        // if previous task is 0 ignore angle
                                        if (torque == null || torque.getMaxTorque() == 0) {
                                        } else {
                                            TorqueSpec mTask = bolt.getTasks().get(pos);
                                            angle = Math.max(angle, mTask.getMaxTorque());

                                            if (mTask.getMaxTorque() != angle) {
                                                mTask.setMaxTorque(angle);
                                                header.setAngleProgress((float) angle, (int) mTask.getMinTorque());
                                                jobView1.scrollToItem(task);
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
                    Log.e("ProductFragment", e.getMessage(), e);
                    return false;
                }

            } else {
                // Without a trigger, the raw reading is shown as both the current and the target
                // value, in the unit TorqueDeviceHandler holds.
                Log.d(logTag, "Result invalid taskmapper is null");
                if (hm.payload != null) {

                    double val = (float) hm.payload;

                    header.setCurrentJobValue(UnitConverter.convertFromNm(val, TorqueDeviceHandler.torqueUnit));
                    header.setTargetJobValue(UnitConverter.convertFromNm(val, TorqueDeviceHandler.torqueUnit));
                    header.setTorqueUnit(TorqueDeviceHandler.torqueUnit);
                }
            }
        } else {
            // With no job at all, readings are shown the same way as without a trigger.
            if (hm.payload != null) {
                double val = (float) hm.payload;
                WrenchHeaderView header = statusView instanceof WrenchHeaderView ? (WrenchHeaderView) statusView : null;
                header.setCurrentJobValue(UnitConverter.convertFromNm(val, TorqueDeviceHandler.torqueUnit));
                header.setTargetJobValue(UnitConverter.convertFromNm(val, TorqueDeviceHandler.torqueUnit));
                header.setTorqueUnit(TorqueDeviceHandler.torqueUnit);
            }
        }
        return false;
    }

    /**
     * The label is the unit string, and every task of every bolt gets the same one.
     */
    private void setTaskUnits(Job job, String unit) {

        for (TaskGroup group : job.getTasks()) {
            for (Bolt bolt : group.getBolts()) {
                for (TorqueSpec spec : bolt.getTasks()) {
                    spec.setLabel(unit);
                }
            }
        }
    }

    /**
     * The payload byte is the position the wrench started at, mapped to a task the same way
     * results are. The trigger is set even when the result is null, but the list moves only for a
     * task that was found.
     */
    private void onSequenceStarted(DeviceScanner.HandlerMessage hm, Job job) {
        final Byte sequenceStatus = (Byte) hm.payload;
        if (tool.getJob() == null) {
            return;
        }
        TaskMapper task;
        if (tool.getJob().getType() == 3) {
            task = getMultipassTask(sequenceStatus);
        } else {
            task = getSequentialTask(sequenceStatus);
        }
        tool.getJob().setTrigger(task);
        if (task != null) {
            WrenchJobView jobView1 = jobView instanceof WrenchJobView ? (WrenchJobView) jobView : null;
            jobView1.updateRange(task.getTaskGroupPosition(), task.getBoltPosition(), task.getTaskPosition());
            job.setTrigger(task);
        }
    }

    /**
     * Type 3 jobs use the multipass mapping; every other type uses the sequential bolt mapping.
     */
    private TaskMapper getTaskAt(int position) {
        return tool.getJob().getType() == 3 ? getMultipassTask(position) : getSequentialTask(position);
    }

    /**
     * Maps a wrench position to group, bolt and task for a multipass job, walking pass, group and
     * bolt in the same order as loadMultipassTasks. Torque tasks are numbered in walk order; angle
     * tasks are collected, sorted and numbered after all torque tasks. Example: bolt X holds
     * torque, angle and bolt Y holds torque, torque. Pass 0 numbers the two first torques 0 and 1;
     * pass 1 holds X's angle back and numbers Y's second torque 2, so position 3 is the first
     * sorted angle. Past the last angle task the list lookup throws.
     */
    private TaskMapper getMultipassTask(int position) {
        int currentPosition = -1;
        int longestPass = getLongestPass();
        // angle tasks are collected here and sorted after all torque tasks
        List<TaskMapper> sortedTasks = new ArrayList<>();

        for (int i = 0; i < longestPass; i++) {
            int groupSize = tool.getJob().getTasks().size();

            for (int j = 0; j < groupSize; j++) {
                TaskGroup group = tool.getJob().getTasks().get(j);

                for (int k = 0; k < group.getBolts().size(); k++) {
                    Bolt bolt = group.getBolts().get(k);
                    if (countTasksUntilAngle(bolt.getTasks()) > i) {

                        if (bolt.getTasks().get(i).getGroupIndex() == 0) {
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
        // currentPosition ends as the last torque number, so position - currentPosition - 1 is the
        // offset into the angle list; in the example above, 3 - 2 - 1 = 0.
        int sortIndex = position - currentPosition - 1;
        return sortedTasks.get(sortIndex);

    }

    /**
     * Maps a position to the first task of a bolt for jobs other than multipass, skipping whole
     * groups by their repeat counts. Example: with repeat counts 3 and 2, position 4 skips group 0
     * (positions 0–2) and boltPos becomes 3; in group 1, bolt 1 matches. Positions at or past the
     * total, and negative positions, give null.
     */
    private TaskMapper getSequentialTask(int position) {
        int groupSize = tool.getJob().getTasks().size();
        int boltPos = 0;
        for (int i = 0; i < groupSize; i++) {
            TaskGroup taskGroup = tool.getJob().getTasks().get(i);
            if (position >= (taskGroup.getRepeatFrequency() + boltPos)) {
                boltPos = boltPos + taskGroup.getRepeatFrequency();

            } else {
                for (int k = 0; k < taskGroup.getRepeatFrequency(); k++) {

                    if (boltPos == position) {
                        return new TaskMapper(i, k, 0);
                    }
                    boltPos = boltPos + 1;
                }
            }
        }
        return null;
    }

    /**
     * Stores a finished result into the job. currentIndex advances by one, the result's sequenceId
     * is mapped to its task, and the torque and angle peaks and the modes from the status code are
     * written into the task specs and the header. Then the list scrolls, the wrench history is
     * read in the background, and the next task becomes the trigger. A result whose position maps
     * to no task is only logged.
     */
    private void onSequenceResult(DeviceScanner.HandlerMessage hm, Job job) {
        if (tool.getJob() == null) {
            return;
        }
        final TorqueDeviceHandler.SequenceResult result = (TorqueDeviceHandler.SequenceResult) hm.payload;
        final byte[] status = new byte[2];
        // The status code is split into two bytes: the high four bits of status[0] become a torque
        // task's mode, and status[1] becomes an angle task's mode. The shift works on a signed
        // byte, so a high nibble of 8 or more gives a negative mode.
        BleUtil2.writeUnsignedShort(result.statusCode, status, 0, false);
        final WrenchHeaderView header = statusView instanceof WrenchHeaderView ? (WrenchHeaderView) statusView : null;
        final WrenchJobView jobView1 = jobView instanceof WrenchJobView ? (WrenchJobView) jobView : null;
        currentIndex = currentIndex + 1;
        TaskMapper task;

        if (tool.getJob().getType() == 3) {
            task = getMultipassTask(result.sequenceId);
        } else {
            task = getSequentialTask(result.sequenceId);
        }
        if (task != null) {
            Bolt bolt = job.getTasks().get(task.getTaskGroupPosition()).getBolts().get(task.getBoltPosition());
            TorqueSpec taskSpec = bolt.getTasks().get(task.getTaskPosition());

            if (job.getType() == 3) {
                // In a multipass job the mapped task can be an angle task; in that case the task
                // after it receives the peak torque and the torque mode.
                if (taskSpec.getGroupIndex() == 1) {
                    Log.d(logTag, "Result , Angle task NOT null ** " + result.torque + ", " + result.peakTorque + ", " + result.peakAngle);
                    taskSpec.setMode(status[1]);
                    if (taskSpec.getMaxTorque() != result.angle) {
                        taskSpec.setMaxTorque(Math.max(result.angle, taskSpec.getMaxTorque()));
                        header.setAngleProgress(result.angle, (int) taskSpec.getMinTorque());
                    }

                    TorqueSpec torque = bolt.getTasks().get(task.getTaskPosition() + 1);
                    torque.setMode(status[0] >> 4);
                    if (torque.getMaxTorque() != result.peakTorque) {
                        torque.setMaxTorque(result.peakTorque);
                        header.setCurrentJobValue(UnitConverter.convertFromNm(result.peakTorque, torque.getLabel()));
                        header.setTargetJobValue(UnitConverter.convertFromNm(torque.getMinTorque(), torque.getLabel()));
                        header.setTorqueUnit(torque.getLabel());
                    }
                } else {
                    Log.d(logTag, "Result , Torque task NOT null ** " + result.torque + ", " + result.peakTorque + ", " + result.peakAngle);
                    taskSpec.setMode(status[0] >> 4);
                    // A multipass torque task keeps the larger torque only when the result carries
                    // no peak angle.
                    if (taskSpec.getMaxTorque() != result.torque && result.peakAngle == 0) {
                        taskSpec.setMaxTorque(Math.max(result.torque, taskSpec.getMaxTorque()));
                        header.setCurrentJobValue(UnitConverter.convertFromNm(result.torque, taskSpec.getLabel()));
                        header.setTargetJobValue(UnitConverter.convertFromNm(taskSpec.getMinTorque(), taskSpec.getLabel()));
                        header.setTorqueUnit(taskSpec.getLabel());
                    }
                }
            } else {
                Log.d(logTag, "Result , Angle task NOT null ** " + result.torque + ", " + result.peakTorque + ", " + result.peakAngle);

                taskSpec.setMode(status[0] >> 4);
                // For other job types, a result with a peak angle stores its peak torque outright,
                // even over a larger earlier value; without one, the larger torque is kept. An
                // angle task right after the torque task then receives the angle result and mode.
                if (result.peakAngle > 0) {
                    taskSpec.setMaxTorque(result.peakTorque);
                    header.setCurrentJobValue(UnitConverter.convertFromNm(result.peakTorque, taskSpec.getLabel()));
                    header.setTargetJobValue(UnitConverter.convertFromNm(taskSpec.getMinTorque(), taskSpec.getLabel()));
                    header.setTorqueUnit(taskSpec.getLabel());
                } else if (taskSpec.getMaxTorque() != result.torque) {
                    taskSpec.setMaxTorque(Math.max(result.torque, taskSpec.getMaxTorque()));
                    header.setCurrentJobValue(UnitConverter.convertFromNm(result.torque, taskSpec.getLabel()));
                    header.setTargetJobValue(UnitConverter.convertFromNm(taskSpec.getMinTorque(), taskSpec.getLabel()));
                    header.setTorqueUnit(taskSpec.getLabel());
                }


                try {
                    if (bolt.getTasks().size() > task.getTaskPosition() + 1 && bolt.getTasks().get(task.getTaskPosition() + 1).getGroupIndex() == 1) {
                        TorqueSpec angle = bolt.getTasks().get(task.getTaskPosition() + 1);
                        angle.setMode(status[1]);
                        if (angle != null && angle.getMaxTorque() != result.angle) {
                            angle.setMaxTorque(Math.max(result.angle, angle.getMaxTorque()));
                            header.setAngleProgress(result.angle, (int) angle.getMinTorque());
                        }
                    }

                } catch (Exception e) {
                    Log.e(logTag, "Error 1 " + e.toString(), e);
                }
            }
            jobView1.scrollToItem(task);
            // The history read runs in the background and its records are discarded; errors are
            // only logged.
            HistoryUtils.readHistory(Application.getDeviceManager().getToolbox().findDeviceById(tool.getTimestamp()),

                    new HistoryUtils.ProgressListener() {
                        @Override
                        public void onProgress(float progress) {

                        }
                    })
                    .transform(fileRecords -> null, BleUtil2.contextExecutor(getContext()))
                    .catching(Exception.class, e3 -> {
                        Log.e(logTag, "History Sync Error 1", e3);
                        return null;
                    }, BleUtil2.contextExecutor(getContext()));
            selectNextTask(result);


        } else {
            Log.d(logTag, "Result , current task null ** " + result.torque);
        }
    }

    /**
     * Moves the trigger to the position after the result. A mapping that throws, such as a
     * multipass lookup past its end, counts as no next task; the trigger then wraps to position 0
     * without moving the list. Example: in a sequential job of 5 bolts, result 4 gives position 5,
     * which maps to null, so the trigger becomes group 0, bolt 0.
     */
    private void selectNextTask(TorqueDeviceHandler.SequenceResult sequenceResult) {
        TaskMapper nextTask = null;
        try {

            if (tool.getJob().getType() == 3) {
                nextTask = getMultipassTask(sequenceResult.sequenceId + 1);
            } else {
                nextTask = getSequentialTask(sequenceResult.sequenceId + 1);
            }
        } catch (Exception e) {
        }

        if (nextTask == null) {
            if (tool.getJob().getType() == 3) {
                nextTask = getMultipassTask(0);
            } else {
                nextTask = getSequentialTask(0);
            }
            tool.getJob().setTrigger(nextTask);

        } else {
            WrenchJobView jobView1 = jobView instanceof WrenchJobView ? (WrenchJobView) jobView : null;
            jobView1.updateRange(nextTask.getTaskGroupPosition(), nextTask.getBoltPosition(), nextTask.getTaskPosition());
            tool.getJob().setTrigger(nextTask);
        }
    }

    /**
     * Makes one connect attempt, guarded by connecting so that overlapping calls return at once.
     * It marks IS_CONNECTING, shows the connecting dialog when showAlert is set, and connects with
     * a 10 s timeout with the dialog or 5 s without, retrying once after a bond-finished error. On
     * success, either the connected dialog takes over or, silently, readSequenceState and
     * checkIdentification run; then the activity checks for a firmware update. Without a device it
     * only frees the guard and IS_CONNECTING.
     */
    private void checkConnection(boolean showAlert, boolean startJob, int sequenceId, boolean resetJob) {

        synchronized (connectLock) {
            if (connecting) {
                return;
            }
            connecting = true;
        }

        Context context = getContext();
        if (context == null) {
            synchronized (connectLock) {
                connecting = false;
            }
            return;
        }

        PrefsUtils.editPrefs(context, (editor) -> {
            editor.putBoolean("IS_CONNECTING", true);
            return null;
        });

        // A pending start-here position overrides sequenceId and forces the start-here path.
        // Example: activeTaskIndex 6 with sequenceId 0 gives activeID 6 and startHereActive true;
        // with -1 and resetJob false, they stay 0 and false.
        final int activeID = activeTaskIndex == -1 ? sequenceId : activeTaskIndex;
        final boolean startHereActive = activeTaskIndex != -1 ? true : resetJob;

        if (getDevice() != null) {
            createConnectingAlert();
            if (showAlert && !connectingAlert.isAdded()) {
                connectingAlert.show(getActivity().getSupportFragmentManager(), "alert_connecting");
            }
            synchronized (historyLock) {
                cancelRequested = false;
            }
            getDevice()
                    .connectWithTimeout(false, showAlert ? 10000 : 5000)
                    .catchingAsync(BleBondFinishedError.class,
                            input -> getDevice().connectWithTimeout(false,
                                    showAlert ? 10000 :
                                            5000),
                            AsyncTask.THREAD_POOL_EXECUTOR)
                    .transform(input -> {
                        synchronized (connectLock) {
                            connecting = false;
                        }
                        synchronized (historyLock) {
                            try {
                                // A cancel during the connect closes the new connection and
                                // returns null; the firmware step after this one still runs.
                                if (cancelRequested) {

                                    getDevice().disconnect2();

                                    return null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(logTag, "checkConnection: connected");

                        // Arguments change roles here: showConnectedAlert receives startJob,
                        // activeID and startHereActive as checkExistingJob, sequenceId and
                        // showImportAlert.
                        if (showAlert) {
                            connectingAlert.dismiss();
                            showConnectedAlert(startJob, activeID, startHereActive);
                        } else {

                            readSequenceState(0, true, tool.getJob(), false);
                            checkIdentification(startHereActive, activeID);
                        }
                        return null;

                    }, BleUtil2.mainThreadExecutor())
                    .transform(input -> {
                        ((BaseMainActivity) getActivity()).checkFirmwareUpdate(tool);
                        return null;
                    }, BleUtil2.mainThreadExecutor())
                    .catching(Exception.class, input -> {
                        // This catch sits after the firmware step, so a failure in any earlier
                        // step, not only the connect, ends here. The reconnect dialog appears only
                        // for attempts made with a dialog that were not cancelled.
                        Log.e(logTag, "Failed to connect", input);
                        synchronized (connectLock) {
                            connecting = false;
                        }
                        connectingAlert.dismiss();
                        if (showAlert) {
                            if (!cancelRequested) {
                                showConnectAgainAlert(startJob);
                            }
                        }
                        return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            synchronized (connectLock) {
                connecting = false;
            }
            clearConnectingFlag();
        }
    }

    /**
     * IS_CONNECTING is left unchanged when the fragment is detached.
     */
    private void clearConnectingFlag() {
        if (getContext() != null) {
            PrefsUtils.editPrefs(getContext(), (editor) -> {
                editor.putBoolean("IS_CONNECTING", false);
                return null;

            });
        }
    }

    /**
     * Entry for every connect request; below STARTED it does nothing. When Bluetooth permissions
     * are missing on Android 12 or later, it saves the arguments and asks for them. Otherwise it
     * closes a stale connecting dialog and, if the adapter is on, starts checkConnection; if not,
     * it first asks the user to turn Bluetooth on.
     */
    private void connect(boolean alertConnect, boolean alertConnectionFailed, int sequenceId, boolean startJob) {

        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        // Bluetooth scan and connect permissions are requested at runtime from Android 12 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            // The arguments are saved so onRequestPermissionsResult can replay the same connect
            // once permission is granted.
            pendingConnect = alertConnect;
            pendingAuto = alertConnectionFailed;
            pendingRequestCode = sequenceId;
            pendingFlag = startJob;

            if (permissionRequests < 2) {
                permissionRequests++;
                // Asked through the fragment, so the result comes back to onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        3000);
            }
        } else {
            Fragment showing = getParentFragmentManager().findFragmentByTag("alert_connecting");

            if (showing != null && showing instanceof AlertImageDialogFragment) {
                try {
                    ((AlertImageDialogFragment) showing).dismissAllowingStateLoss();
                } catch (Exception e) {
                }
            }

            BluetoothAdapter adapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            if (adapter != null && adapter.isEnabled()) {
                // The parameters change roles here: alertConnectionFailed becomes
                // checkConnection's startJob, and startJob becomes its resetJob. Example:
                // connect(true, true, 4, true) gives checkConnection with showAlert true, startJob
                // true, sequenceId 4 and resetJob true.
                checkConnection(alertConnect, alertConnectionFailed, sequenceId, startJob);
            } else {

                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
                builder.setTitle(StringIds.pairing_Bluetooth_off_alert_title);
                builder.setPositiveText(StringIds.pairing_Bluetooth_off_alert_enable);
                builder.setNegativeText(StringIds.cancel);
                builder.setMessage(StringIds.pairing_Bluetooth_off_alert_message);
                builder.setListener(new FragmentActionListener() {
                    @Override
                    public void onFragmentOpened(@NonNull AlertDialogFragment dialogFragment) {
                        // Accepting asks the adapter to turn on, then retries after 200 ms on
                        // uiHandler.
                        adapter.enable();
                        dialogFragment.dismiss();
                        uiHandler.postDelayed(
                                () -> checkConnection(alertConnect, alertConnectionFailed, sequenceId, startJob), 200);

                    }

                    @Override
                    public void onFragmentClosed(@NonNull AlertDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                    }
                });
                AlertDialogFragment alert = builder.create();
                alert.show(getActivity().getSupportFragmentManager(), "ble_enable_alert");
            }
        }
    }

    /**
     * Replays the saved connect only when every result is granted. An empty grantResults array,
     * which Android delivers for an interrupted request, leaves granted true; connect then checks
     * the permissions again itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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

    /**
     * Reads the wrench's identification and decides what to do with the local job. Bytes 4–7 are
     * the job serial; of the first four, bytes 0–2 are read as the user id and byte 3 as the job
     * version, the split that buildIdentificationBytes writes as (userId << 8) + version. Read
     * failures are only logged.
     */
    private void checkIdentification(boolean startHere, int sequenceId) {
        getDevice().readCharacteristicByUuid("sequence", "identification").addCallback(new FutureCallback<byte[]>() {
            @Override
            public void onFailure(Throwable error) {
                Log.w(logTag, " identification onFailure: ", error);
            }

            @Override
            public void onSuccess(byte[] bytes) {
                int wrenchJobId = BleUtil2.readUnsignedInt(bytes, 4, true);
                byte[] userBytes = new byte[4];
                byte[] productBytes = new byte[4];
                if (bytes != null) {
                    System.arraycopy(bytes, 0, userBytes, 1, 3);
                    System.arraycopy(bytes, 3, productBytes, 3, 1);
                }
                int wrenchUserId = BleUtil2.readUnsignedInt(userBytes, 0, true);
                int wrenchProductId = BleUtil2.readUnsignedInt(productBytes, 0, true);
                if (tool.getJob() != null) {
                    int userId = PrefsUtils.getPrefs(getContext()).getInt("USER_ID", 0);
                    // A user id and version of 0 make the local job be written to the wrench
                    // directly.
                    if (wrenchUserId == 0 && wrenchProductId == 0) {
                        startJob(tool.getJob(), sequenceId, false);
                        clearConnectingFlag();
                        return;
                    }
                    // Same user: the same serial and version resume the running sequence, with a
                    // start-here if one was asked for, while a different serial or version
                    // reprograms the wrench with the local job. Example: a local serial 12 with
                    // version 3 resumes against 12/3 on the wrench and reprograms against 12/2.
                    if (userId == wrenchUserId) {
                        if (tool.getJob().getSerial() == wrenchJobId) {
                            if (wrenchProductId == Integer.parseInt(tool.getJob().getDescription())) {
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
                        // Different user: the same serial and version import the wrench's job
                        // without asking. A different version or serial asks first and offers
                        // overwrite, because a local job exists.
                        long localJobId = tool.getJob().getSerial();
                        long serialId = wrenchJobId;
                        if (localJobId == serialId) {
                            if (wrenchProductId != Integer.parseInt(tool.getJob().getDescription())) {
                                showImportJobAlert(wrenchJobId, true, wrenchProductId, sequenceId);
                            } else {
                                importJobFromWrench(serialId, false, wrenchProductId, sequenceId);
                            }
                        } else {
                            showImportJobAlert(wrenchJobId, true, wrenchProductId, sequenceId);
                        }
                    }
                } else if (wrenchJobId != 0) {
                    // With no local job, a non-zero wrench serial offers an import whose second
                    // option is cancel; a zero serial does nothing.
                    showImportJobAlert(wrenchJobId, false, wrenchProductId, sequenceId);
                }
            }
        }, TaskExecutors.executor);
    }

    /**
     * The parameter names differ from the caller's: checkConnection passes startJob as
     * checkExistingJob and startHereActive as showImportAlert. The listener's onFragmentOpened
     * runs the calibration check, then calls readLogs with this dialog (readLogs dismisses it) and
     * asks the header to check for updates.
     */
    private void showConnectedAlert(boolean checkExistingJob, int sequenceId, boolean showImportAlert) {
        Fragment showing = getParentFragmentManager().findFragmentByTag("alert_connected");
        if (showing != null && showing instanceof AlertDialogFragment) {
            try {
                ((AlertDialogFragment) showing).dismissAllowingStateLoss();
            } catch (Exception e) {

            }
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setTitle(StringIds.connnected);
        builder.setMessage(tool.getTitle());
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText("");
        builder.setPositiveText(StringIds.ok);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(@NonNull AlertDialogFragment dialogFragment) {
                CalibrationManager manager = new CalibrationManager();
                manager.checkCalibration(tool, getContext(), getActivity().getSupportFragmentManager(), () -> readLogs(dialogFragment, checkExistingJob, showImportAlert, sequenceId));
                if (statusView instanceof WrenchHeaderView) {
                    ((WrenchHeaderView) statusView).checkUpdates();
                }

            }

            @Override
            public void onFragmentClosed(@NonNull AlertDialogFragment dialogFragment) {

            }
        });
        AlertDialogFragment alert = builder.create();
        alert.show(getActivity().getSupportFragmentManager(), "alert_connected");
    }

    /**
     * Alerts are closed and the handler is removed before the superclass call. handler is nulled
     * so onPause does not remove it twice.
     */
    @Override
    public void onStop() {
        if (reconnectAlert != null) {
            reconnectAlert.dismissAllowingStateLoss();
        }
        if (sizeAlert != null) {
            sizeAlert.dismissAllowingStateLoss();
        }
        if (connectingAlert != null) {
            try {
                connectingAlert.dismissAllowingStateLoss();
            } catch (Exception e) {

            }

        }
        if (Application.getInstance() != null && Application.getDeviceManager().getToolbox() != null && handler != null) {
            Application.getDeviceManager().getToolbox().removeHandler(handler);
        }
        handler = null;
        super.onStop();
    }

    /**
     * Unregisters this fragment's handler, so wrench messages stop until onResume registers a new
     * one. The handler is then nulled, leaving nothing for onStop to remove.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (popup != null) {
            popup.dismiss();
        }
        Application.getDeviceManager().getToolbox().removeHandler(handler);
        handler = null;
    }

    /**
     * Acts only when a device record exists. It registers a new handler, consumes
     * JOB_EDITED_OFFLINE and closes a stale connected dialog. When connected and active with no
     * edit pending, a set autoReconnect is consumed and the calibration check leads to
     * checkIdentification(false, 0); with an edit pending, only jobEdited is cleared. When
     * disconnected, the header shows it, and an active tool reconnects with dialogs unless a
     * reorder was just made offline. The tolerance display refreshes in every case.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getDevice() != null) {
            handler = new android.os.Handler(this);

            boolean joBEditOffline = PrefsUtils.getPrefs(getContext()).getBoolean("JOB_EDITED_OFFLINE", false);
            if (joBEditOffline) {
                PrefsUtils.editPrefs(getContext(), editor -> {
                    editor.putBoolean("JOB_EDITED_OFFLINE", false);
                    return null;
                });
            }
            closeConnectedAlert();
            Application.getDeviceManager().getToolbox().addHandler(handler);

            if (tool != null && getDevice().isConnected()) {
                setConnectionState(true);
                if (tool.isActive()) {
                    if (!jobEdited) {
                        if (autoReconnect) {
                            autoReconnect = false;
                            CalibrationManager manager = new CalibrationManager();
                            manager.checkCalibration(tool, getContext(), getActivity().getSupportFragmentManager(), () -> checkIdentification(false, 0));

                            if (statusView instanceof WrenchHeaderView) {
                                ((WrenchHeaderView) statusView).checkUpdates();
                            }

                        }

                    } else {
                        jobEdited = false;
                    }
                }

            } else {
                setConnectionState(false);
                if (tool != null && tool.isActive() && !joBEditOffline) {

                    connect(true, true, 0, false);

                }
            }
        }
        updateTolerance();
    }

    /**
     * TOLERANCE defaults to 10; writeTolerance sends the same preference to the wrench.
     */
    private void updateTolerance() {
        if (statusView instanceof WrenchHeaderView) {
            ((WrenchHeaderView) statusView).setTolerance(PrefsUtils.getPrefs(getContext()).getInt("TOLERANCE", 10));
        }
    }

    /**
     * Closes a dialog found under the plain tag, then shows the stored reconnect dialog under a
     * new numbered tag. createConnectAgainAlert builds the dialog only once, so the show flag its
     * retry button uses is the one from the first call.
     */
    private synchronized void showConnectAgainAlert(boolean show) {
        Fragment prev = getParentFragmentManager().findFragmentByTag("alert_connect_again");
        if (prev != null) {
            reconnectAlert = (AlertDialogFragment) prev;
            try {
                reconnectAlert.dismissAllowingStateLoss();
            } catch (Exception e) {

            }
        }
        createConnectAgainAlert(show);
        if (reconnectAlert != null && !reconnectAlert.isAdded()) {
            reconnectAlert.show(getActivity().getSupportFragmentManager(), "alert_connect_again" + alertCount++);
        }
    }

    private void createConnectAgainAlert(boolean showAlert) {
        if (reconnectAlert != null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setTitle(StringIds.unable_to_connect);
        builder.setMessage(StringIds.unable_To_connect_description);
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText(StringIds.cancel);
        builder.setPositiveText(StringIds.pairing_alert_option);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(@NonNull AlertDialogFragment dialogFragment) {
                dialogFragment.dismiss();
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getTags().tags.unableToConnectTryAgain);
                // Each retry increments retryCount and logs it, then connects with dialogs again
                // at position 0.
                retryCount = retryCount + 1;
                analytics.logEventWithParam(analytics.getTags().tags.unableToConnectTryAgainCount, String.valueOf(retryCount));
                connect(true, showAlert, 0, false);
            }

            @Override
            public void onFragmentClosed(@NonNull AlertDialogFragment dialogFragment) {
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getTags().tags.unableToConnectCancel);
                locateWrench = false;
                dialogFragment.dismiss();
            }
        });
        reconnectAlert = builder.create();
    }

    private void closeConnectedAlert() {
        try {
            Fragment c = getActivity().getSupportFragmentManager().findFragmentByTag("alert_connected");
            if (c != null && c instanceof AlertDialogFragment) {
                ((AlertDialogFragment) c).dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes 0, 1 and 2 map to the codes 0x41, 0x42 and 0x43, and any later pass maps to 0.
     * loadTasks passes the index of the bolt's last task, loadMultipassTasks passes the pass
     * number, and multipass angle records get 0x43 without calling this.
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
     * Foot-pounds map to 1, inch-pounds to 2 and "kg.cm" to 3, compared without regard to case;
     * any other label gives 0.
     */
    private byte getUnitByte(String unit) {
        byte unitByte = 0x00;
        if (unit.equalsIgnoreCase(TorqueSpec.getFootPoundsLabel())) {
            unitByte = 0x01;
        } else if (unit.equalsIgnoreCase(TorqueSpec.getInchPoundsLabel())) {
            unitByte = 0x02;
        } else if (unit.equalsIgnoreCase("kg.cm")) {
            unitByte = 0x03;
        }
        return unitByte;
    }

    /**
     * The unit comes from the first task of the first bolt of the first group and stands for the
     * whole job. It also becomes TorqueDeviceHandler.torqueUnit, which onReadJob and the raw-value
     * display use. The write is appended to chain.
     */
    private FluentFuture<Void> writeTorqueUnit(FluentFuture<Void> chain) {
        final String unit = tool.getJob().getTasks().get(0).getBolts().get(0).getTasks().get(0).getLabel();
        final byte[] unitBytes = new byte[]{getUnitByte(unit)};
        TorqueDeviceHandler.torqueUnit = unit;
        Log.d(logTag, "Send unit for Result 144275D7-D0A1-49CF-9C88-1486286D9C4A-> " + Arrays.toString(unitBytes));
        return chain.transformAsync((input) -> getDevice().writeCharacteristicByUuid("torque", "unit", unitBytes), TaskExecutors.executor);
    }

    /**
     * Builds the sequential program. After the unit write, one 10-byte record per bolt is chained,
     * each write waiting for the previous one. Within a group every bolt gets the values of bolt
     * 0; only byte 0 (the zero-based record index) and byte 8 (the one-based bolt number) differ.
     * Example: groups of 2 bolts and 1 bolt send index/bolt pairs 0/1, 1/2 and 2/3.
     */
    private FluentFuture<Void> loadTasks() {
        int index = 0;
        FluentFuture<Void> chain = FluentFuture.from(Futures.immediateFuture(null));
        // The unit write is chained first, so the task writes follow it.
        chain = writeTorqueUnit(chain);
        for (int i = 0; i < tool.getJob().getTasks().size(); i++) {
            TaskGroup group = tool.getJob().getTasks().get(i);
            byte[] value = new byte[10];
            for (int j = 0; j < group.getBolts().get(0).getTasks().size(); j++) {

                TorqueSpec spec = group.getBolts().get(0).getTasks().get(j);
                Log.w(logTag, "loadTask: tasValue:" + spec.getMinTorque() + " taskType: " + spec.getGroupIndex());
                if (spec.getGroupIndex() == 0) {
                    // Torque targets go in as thousandths at offset 1 and angle targets as tenths
                    // at offset 5. The int cast truncates before Math.round sees the value, so
                    // 12.3456 becomes 12345 and 90.05 becomes 900. Byte 7 takes the start delay
                    // and byte 9 the pass code; a bolt with several tasks of one kind keeps the
                    // last one's value.
                    BleUtil2.writeUnsignedInt(Math.round((int) (spec.getMinTorque() * 1_000)), value, 1, false);
                } else if (spec.getGroupIndex() == 1) {
                    BleUtil2.writeUnsignedShort(Math.round((int) (spec.getMinTorque() * 10)), value, 5, false);
                }
                value[7] = (byte) group.getStartDelay();
                value[9] = tool.getJob().getType() == 3 ? getPassCode(j) : 0;

            }
            for (int j = 0; j < group.getBolts().size(); j++) {

                value[0] = (byte) index;
                index = index + 1;
                value[8] = (byte) index;
                // value is reused for every bolt and the lambda runs later, after value has
                // changed again, so each write gets its own clone.
                final byte[] sendBytes = value.clone();
                Log.d(logTag, "Send val for Result 14441B47-D0A1-49CF-9C88-1486286D9C4A-> " + Arrays.toString(sendBytes));
                chain = chain.transformAsync((input) -> getDevice().writeCharacteristicByUuid("sequence", "value", sendBytes), TaskExecutors.executor);
            }
        }
        return chain;
    }

    /**
     * Builds the multipass program, walking pass, group and bolt like getMultipassTask. Torque
     * records are chained at once with consecutive indexes; angle records are held back, sorted
     * with byteComparator and chained last with the indexes that follow. Each group uses bolt 0 as
     * its template, and byte 8 carries the flat bolt number from getWrenchBoltIndex.
     */
    private FluentFuture<Void> loadMultipassTasks() {


        int index = 0;
        int longestSequence = getLongestPass();
        FluentFuture<Void> chain = FluentFuture.from(Futures.immediateFuture(null));
        final List<byte[]> sortedTasks = new ArrayList<>();
        chain = writeTorqueUnit(chain);

        for (int i = 0; i < longestSequence; i++) {
            int groupSize = tool.getJob().getTasks().size();

            for (int j = 0; j < groupSize; j++) {
                TaskGroup group = tool.getJob().getTasks().get(j);

                Bolt bolt = group.getBolts().get(0);
                if (countTasksUntilAngle(bolt.getTasks()) > i) {

                    byte[] value = new byte[10];
                    TorqueSpec spec = bolt.getTasks().get(i);
                    if (spec.getGroupIndex() == 0) {
                        BleUtil2.writeUnsignedInt(Math.round((int) (spec.getMinTorque() * 1_000)), value, 1, false);
                    } else if (spec.getGroupIndex() == 1) {
                        BleUtil2.writeUnsignedShort(Math.round((int) (spec.getMinTorque() * 10)), value, 5, false);
                        // An angle record also carries, at offset 1, the target of the task before
                        // it.
                        TorqueSpec currentTask = bolt.getTasks().get(i - 1);
                        BleUtil2.writeUnsignedInt(Math.round((int) (currentTask.getMinTorque() * 1_000)), value, 1, false);
                    }
                    value[7] = (byte) group.getStartDelay();

                    // Type 3 pass code: 0x43 for angle records and the code for pass i otherwise;
                    // other job types get 0.
                    value[9] = tool.getJob().getType() == 3 ? spec.getGroupIndex() == 1 ? (byte) 0x43 : getPassCode(i) : 0;
                    for (int k = 0; k < group.getBolts().size(); k++) {
                        value[8] = (byte) getWrenchBoltIndex(j, k);

                        // The clones are needed because value changes for the next bolt and the
                        // held angle records are written only after the loops; the angle clones
                        // get their byte 0 set later.
                        final byte[] sendBytes = value.clone();
                        if (spec.getGroupIndex() == 1) {
                            sortedTasks.add(sendBytes);
                        } else {
                            sendBytes[0] = (byte) index;

                            chain = chain.transformAsync((input) -> getDevice().writeCharacteristicByUuid("sequence", "value", sendBytes), TaskExecutors.executor);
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
            sendBytes[0] = (byte) index;
            chain = chain.transformAsync((input) -> getDevice().writeCharacteristicByUuid("sequence", "value", sendBytes), TaskExecutors.executor);
            index = index + 1;
        }


        return chain;
    }

    /**
     * Reads the wrench's sequence value and hands the result to CommandReadCallback along with
     * this fragment, the new local job and the import arguments. The returned future is the
     * starting future, which is already complete, so a caller chaining on it does not wait for the
     * read.
     */
    final FluentFuture<Void> readJobValues(long serial, Job localJob, boolean showImportAlert, int connectionId, int sequenceId) {
        FluentFuture<Void> chain = FluentFuture.from(Futures.immediateFuture(null));
        chain
                .transformAsync((input) -> getDevice().readCharacteristicByUuid("sequence", "value"), TaskExecutors.executor).addCallback(new CommandReadCallback(this, localJob, chain, serial, showImportAlert, connectionId, sequenceId), TaskExecutors.executor);
        return chain;
    }

    /**
     * Clears taskMap, writes the one-byte read_command and then starts the value read for a new
     * job that carries only the wrench's serial.
     */
    private void importJobFromWrench(long serialId, boolean showImportAlert, int connectionId, int sequenceId) {
        taskMap.clear();
        byte[] read_command = new byte[]{0x2e};
        getDevice().writeCharacteristicByUuid("sequence", "command", read_command)
                .transformAsync((input) -> {
                    Job localJob = new Job();
                    localJob.setSerial(serialId);
                    return readJobValues(serialId, localJob, showImportAlert, connectionId, sequenceId);

                }, TaskExecutors.executor);
    }

    /**
     * Waits behind the wrench-status check, whose title and message depend on locate mode. Its
     * negative action writes the tolerance and offers to import the wrench's job, plus either
     * overwrite with the local job or cancel, depending on job_not_null; an import passes sequence
     * 0. Every choice clears IS_CONNECTING, and the options dialog cannot be cancelled.
     */
    private void showImportJobAlert(int serial, boolean job_not_null, int connectionId, int sequenceId) {


        WrenchDialogParams dialogParams = new WrenchDialogParams();
        dialogParams.setNegativeAction(() -> {
            writeTolerance();
            Log.w(logTag, "showImportJobAlert: " + "!!!!");
            Fragment prev = getParentFragmentManager().findFragmentByTag("alert_edit");
            if (prev != null && prev instanceof AlertOptionsDialogFragment) {
                try {
                    ((AlertOptionsDialogFragment) prev).dismissAllowingStateLoss();
                } catch (Exception e) {
                }
            }
            List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
            options.add(new AlertOptionAdapter.AlertOption("import_from_wrench", getString(StringIds.reconnect_import_job_option)));
            if (job_not_null) {
                options.add(new AlertOptionAdapter.AlertOption("overwrite", getString(StringIds.overwrite)));
            } else {
                options.add(new AlertOptionAdapter.AlertOption("cancel", getString(StringIds.cancel)));
            }

            AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(getContext());
            builder.setTitleRes(StringIds.alert_title);
            builder.setMessageRes(StringIds.reconnect_import_job_message);
            builder.setCancelable(false);
            builder.setOptions(options);
            builder.setListener((dialog, value) -> {
                if (value.equals("import_from_wrench")) {
                    Analytics analytics = Analytics.getInstance();
                    analytics.logEvent(analytics.getTags().tags.importFromWrench);
                    importJobFromWrench(serial, true, connectionId, 0);
                    dialog.dismiss();
                } else if (value.equals("overwrite")) {
                    Analytics analytics = Analytics.getInstance();
                    analytics.logEvent(analytics.getTags().tags.overwrite);
                    dialog.dismiss();
                    startJob(tool.getJob(), sequenceId, false);
                } else if (value.equals("cancel")) {
                    Analytics analytics = Analytics.getInstance();
                    analytics.logEvent(analytics.getTags().tags.importFromWrenchCancel);
                    disableLocateWrench();
                    dialog.dismiss();
                }
                clearConnectingFlag();
            });
            AlertOptionsDialogFragment alert = builder.build();
            alert.setCancelable(false);
            alert.show(getActivity().getSupportFragmentManager(), "alert_edit");
        });
        dialogParams.setPositiveAction(resetRunnable);
        if (locateWrench) {
            dialogParams.setTitleRes(StringIds.locale_wrench_error);
            dialogParams.setMessageRes(StringIds.locale_wrench_error_description);
        } else {
            dialogParams.setTitleRes(StringIds.overwrite_error);
            dialogParams.setMessageRes(StringIds.overwrite_error_description);
        }

        BleUtil.checkWrenchStatus(getDevice(), dialogParams, getContext(), getParentFragmentManager());
    }

    /**
     * Reprograms the wrench with the job through a chain of writes and ends by sending
     * startCommand with position. The list moves first; the writes wait for the status-check
     * dialog's negative action, and resetRunnable is the positive action. Type 1 jobs replace the
     * start command's first byte and start at 0.
     */
    private void startJob(Job job, int position, boolean startHereCrash) {
        try {
            if (jobView instanceof WrenchJobView) {
                jobView.post(() -> ((WrenchJobView) jobView).selectItem(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final byte[] deleteLastCommand = new byte[]{(byte) 0x39};
        final byte[] eraseCommand = new byte[]{(byte) 0x4d};
        final byte[] statusCommand = new byte[]{(byte) 0xE2};
        final byte[] dateCommand = new byte[4];
        final byte[] startCommand = new byte[]{(byte) 0x47, (byte) position};

        // The date is the current time in whole seconds since the epoch, cast to int and written
        // as four bytes.
        BleUtil2.writeUnsignedInt((int) (new Date().getTime() / 1_000), dateCommand, 0, false);
        if (job.getType() == 1) {
            startCommand[0] = (byte) 0x52;
            startCommand[1] = 0x00;
        }

        jobView.post(() -> {
            try {
                if (position < currentIndex) {
                    ((WrenchJobView) jobView).selectItem(0);
                } else {
                    ((WrenchJobView) jobView).selectItem(position);
                }

            } catch (Exception e) {
            }

        });
        // The trigger is set right away, before the dialog and before any write.
        final TaskMapper task = getTaskAt(position);

        jobView.post(() -> {

            ((WrenchJobView) jobView).updateRange(task.getTaskGroupPosition(), task.getBoltPosition(), task.getTaskPosition());
        });

        tool.getJob().setTrigger(task);
        // A non-zero position, or the crash flag from startHere, makes the last step run readLogs,
        // so history and identification are synced after the start.
        final boolean isStartHere = position != 0 ? true : startHereCrash;
        activeTaskIndex = -1;
        WrenchDialogParams dialogParams = new WrenchDialogParams();

        // Each write waits for the one before it: delete-last, erase, identification, task
        // records, date, status and start commands. The tolerance write before them is not part of
        // the chain and is not awaited.
        dialogParams.setNegativeAction(() -> {
            writeTolerance();
            getDevice().writeCharacteristicByUuid("sequence", "command", deleteLastCommand).transformAsync((bytes5) -> getDevice().writeCharacteristicByUuid("sequence", "command", eraseCommand), TaskExecutors.executor)
                    .transformAsync((bytes5) -> getDevice().writeCharacteristicByUuid("sequence", "identification", buildIdentificationBytes()), TaskExecutors.executor)
                    .transformAsync((bytes5) -> {
                        if (tool.getJob().getType() == 3) {
                            return loadMultipassTasks();
                        } else {
                            return loadTasks();

                        }
                    }, TaskExecutors.executor)
                    .transformAsync((bytes5) -> getDevice().writeCharacteristicByUuid("sequence", "date", dateCommand), TaskExecutors.executor)
                    .transformAsync((bytes5) -> getDevice().writeCharacteristicByUuid("sequence", "command", statusCommand), TaskExecutors.executor)
                    .transformAsync((bytes4) -> getDevice().writeCharacteristicByUuid("sequence", "command", startCommand), TaskExecutors.executor)
                    .transform((bytes) -> {
                        Log.i(logTag, "startJob:onSuccess");
                        // Once the start command is written, the activity gets the tool id, the
                        // job serial and the job version.
                        if (activityListener != null) {
                            activityListener.onTextEntered(String.valueOf(tool.getTimestamp()), String.valueOf(tool.getJob().getSerial()), tool.getJob().getDescription());
                        }

                        if (locateWrench) {
                            disableLocateWrench();
                        }
                        return null;

                    }, TaskExecutors.executor)
                    .transform((bytes3) -> {
                        if (isStartHere) {
                            readLogs(null, true, false, position);
                        }

                        return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
        });

        dialogParams.setPositiveAction(resetRunnable);

        dialogParams.setTitleRes(StringIds.overwrite_error);
        dialogParams.setMessageRes(StringIds.overwrite_error_description);

        BleUtil.checkWrenchStatus(getDevice(), dialogParams, getContext(), getParentFragmentManager());
    }

    /**
     * Eight bytes: the first four hold (userId << 8) + the job version, and the last four hold the
     * job serial, both written with the same byte-order flag that checkIdentification and
     * readSequenceState read with. Example: user 5 with version 2 gives 0x502 = 1282. A version
     * outside 0–255 spills into the user bits.
     */
    private byte[] buildIdentificationBytes() {
        final byte[] bytes = new byte[8];

        // USER_ID falls back to 1 when the preference is missing or the fragment is detached; a
        // non-numeric description leaves the version at 0.
        int userId = 1;
        if (getContext() != null) {
            userId = PrefsUtils.getPrefs(getContext()).getInt("USER_ID", 1);
        }
        Log.d(logTag, "Result writing user id " + BleUtil2.readUnsignedInt(bytes, 0, true));

        int productId = 0;
        try {
            productId = Integer.parseInt(tool.getJob().getDescription());
        } catch (Exception e) {
            e.printStackTrace();
        }
        int user = (userId << 8);
        int user_wrenchId = user + productId;
        BleUtil2.writeUnsignedInt(user_wrenchId, bytes, 0, true);

        BleUtil2.writeUnsignedInt((int) tool.getJob().getSerial(), bytes, 4, true);
        Log.d(logTag, "Result writing sequence id " + tool.getJob().getSerial() + ", " + BleUtil2.readUnsignedInt(bytes, 4, true));
        return bytes;

    }

    /**
     * Sends two bytes, the TOLERANCE preference (default 10) narrowed to a byte and the fixed
     * 0x0A; the write is not awaited.
     */
    private void writeTolerance() {
        byte[] torqueTolerance = new byte[]{(byte) PrefsUtils.getPrefs(getContext()).getInt("TOLERANCE", 10), 0x0A};
        getDevice().writeCharacteristicByUuid("user", "tolerance", torqueTolerance);
    }

    /**
     * Leaves locate mode once. The flag is cleared under stateLock before the dialog, so a second
     * call only clears IS_CONNECTING. The dialog's negative action writes the 4-byte disableId,
     * offers the review prompt and clears IS_CONNECTING; the positive action is resetRunnable.
     */
    private void disableLocateWrench() {
        synchronized (stateLock) {

            if (locateWrench) {

                locateWrench = false;
                byte[] disableId = new byte[]{0x00, 0x01, 0x0A, 0x0F};
                WrenchDialogParams disableParams = new WrenchDialogParams();
                disableParams.setNegativeAction(() -> {
                    getDevice().writeCharacteristicByUuid("user", "user_command", disableId);
                    AppReviewPrompt.getInstance().onLocateWrench(getParentFragmentManager());
                    clearConnectingFlag();

                });
                disableParams.setPositiveAction(resetRunnable);
                disableParams.setTitleRes(StringIds.locale_wrench_error);
                disableParams.setMessageRes(StringIds.locale_wrench_error_description);

                BleUtil.checkWrenchStatus(getDevice(), disableParams, getContext(), getParentFragmentManager());

            } else {
                clearConnectingFlag();
            }
        }
    }

    /**
     * Scrolls the list to the top and moves its range to group 0, bolt 0, task 0; the job and its
     * trigger are left unchanged.
     */
    private void resetJobView() {
        if (jobView instanceof WrenchJobView) {
            WrenchJobView wrenchJobView = (WrenchJobView) jobView;
            wrenchJobView.scrollToTop();
            wrenchJobView.updateRange(0, 0, 0);

        }
    }
}

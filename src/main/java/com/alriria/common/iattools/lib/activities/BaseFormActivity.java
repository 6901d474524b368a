/*
 * Hosts the editor form for a torque job and builds its pages from the "job_type" extra. Type 1
 * puts one ToolFormFragment in a container. Types 2 and 3 fill a ViewPager with one
 * FormSequenceFragment or BoltFormFragment per task group. Pages call back through the JobView
 * methods, and saving goes through a JobSaveController that receives the activity as its view and
 * is detached in onDestroy. A save made while the tool is disconnected can lead through
 * not-connected, connecting, failed or connected, and calibration dialogs before saveJob runs.
 * Dialog choices also log analytics events chosen by job type 1, 2 or 3.
 */
package com.alriria.common.iattools.lib.activities;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.ble.core.TaskExecutors;
import app.ble.BleDevice;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.common.util.concurrent.FluentFuture;
import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.JobView;
import com.alriria.common.iattools.lib.JobSaveController;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.fragments.AlertImageDialogFragment;
import com.alriria.common.iattools.lib.fragments.AlertOptionsDialogFragment;
import com.alriria.common.iattools.lib.fragments.BoltFormFragment;
import com.alriria.common.iattools.lib.fragments.FormSequenceFragment;
import com.alriria.common.iattools.lib.fragments.ToolFormFragment;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.listeners.FragmentStateListener;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.adapters.AlertOptionAdapter;
import com.alriria.common.iattools.lib.utils.adapters.AltFragmentListPagerAdapter;
import com.alriria.common.iattools.lib.utils.adapters.FragmentListPagerAdapter;
import com.alriria.common.iattools.lib.utils.calibration.CalibrationManager;
import com.alriria.common.iattools.lib.utils.customviews.ProgressDialogFragment;
import com.quarirex.blelib.BleError.BleBondFinishedError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements JobView so the form pages and the save controller can drive paging, progress, exit
 * prompts and saving. It implements OptionSelectListener so the exit and update-favorite dialogs,
 * built with setListener(this), report their chosen key to onOptionSelected.
 */
public class BaseFormActivity extends AppCompatActivity implements JobView, AlertOptionsDialogFragment.OptionSelectListener {

    private static final String TAG = BaseFormActivity.class.getSimpleName();

    /**
     * Read from the "job_type" extra: 1, 2 or 3 pick the page layout in setupPages and the
     * branches elsewhere. It stays 0 when there are no extras, and then no pages are built.
     */
    private int jobType;
    /**
     * "edit" opens the pager at taskGroupIndex and "add_bolt" appends a blank page and opens it.
     * It is compared with equals in the type 2 and 3 branches of setupPages, so those types need
     * the extra to be present.
     */
    private String actionSequence;
    /**
     * Its getMeta value is handed to every page. Its getTimestamp value is the id used to look up
     * the BLE device and is passed along with each save.
     */
    private TighteningRecord tool;
    private int taskGroupIndex;
    private ViewPager viewPager;
    /**
     * Only one of the two adapters is created, depending on the job type, and both stay null for
     * type 1. Later code reaches the one matching the type without a null check.
     */
    public FragmentListPagerAdapter groupAdapter;
    public AltFragmentListPagerAdapter sequenceAdapter;
    /**
     * Set only for type 3. focusFirstPage uses these lists being null or not to tell which layout
     * is active.
     */
    private List<BoltFormFragment> taskFragments;
    private List<FormSequenceFragment> sequenceFragments;
    private FragmentManager fragmentManager;
    private FrameLayout container;
    private ToolFormFragment quickFragment;
    private JobSaveController repository;
    private Job job;
    /**
     * Built by showUpdateFavoriteDialog but not shown there; showReorderDialog shows it right
     * after building.
     */
    private AlertOptionsDialogFragment orderDialog;
    /**
     * Static, so it is shared by every instance of the activity. While it is non-null,
     * showProgress returns without showing a second dialog, until hideProgress clears it.
     */
    protected static ProgressDialogFragment progressDialog = null;

    /**
     * Set when the user picks "save_to_favorites". refreshList then sets RESULT_OK before
     * finishing and resets the flag.
     */
    private boolean exitAfterSave = false;
    /**
     * Holds the pending connection attempt so the cancel action of the connecting dialog can
     * cancel it.
     */
    private FluentFuture<Object> connectFuture;
    private BleDevice connection;
    /**
     * Reset to 0 when a connection is first requested and incremented on each "try again" from the
     * failed dialog. Each new value is logged as a parameter.
     */
    private int connectAttemptsCount = 0;
    /**
     * Set by saveJob and cleared by refreshList, which shows the review prompt at most once per
     * save.
     */
    private boolean jobEdited = false;

    /**
     * The saved "TOLERANCE" preference, defaulting to 10, seeds every page as its precision. With
     * a job, one page is built per task group and "add_bolt" adds one more at the next index.
     * Example: 3 tasks plus "add_bolt" gives pages 0 to 3, and the pager opens on page 3. Without
     * a job there is a single blank page 0.
     */
    private void setupPages() {
        int precision = PrefsUtils.getPrefs(this).getInt("TOLERANCE", 10); //default 10
        switch (jobType){
            case 1:
                // Type 1 uses no pager. The form replaces the container content and goes onto the
                // back stack under its name, and neither adapter is created.
                quickFragment = ToolFormFragment.newInstance(job, tool.getMeta());
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(container.getId(), quickFragment);
                transaction.addToBackStack("fragment_form_quick_job_fragment");
                transaction.commit();
                break;
            case 2:
                sequenceFragments = new ArrayList<>();
                if(job != null) {
                    for(int index = 0; index < job.getTasks().size(); ++index)
                        sequenceFragments.add(FormSequenceFragment.newInstance(index, job, tool.getMeta(), false, null, precision));
                    // The extra page gets the index equal to the current page count, so it follows
                    // the existing task pages directly.
                    if(actionSequence.equals("add_bolt"))
                        sequenceFragments.add(FormSequenceFragment.newInstance(sequenceFragments.size(), job, tool.getMeta(), false, null, precision));
                } else sequenceFragments.add(FormSequenceFragment.newInstance(0, null, tool.getMeta(), false, null, precision));
                // Uses the support fragment manager, the same one kept in fragmentManager.
                sequenceAdapter = new AltFragmentListPagerAdapter(getSupportFragmentManager());
                sequenceAdapter.setFragments(sequenceFragments);
                viewPager.setAdapter(sequenceAdapter);
                if(actionSequence.equals("edit"))
                    viewPager.setCurrentItem(taskGroupIndex);
                else if(actionSequence.equals("add_bolt"))
                    viewPager.setCurrentItem(sequenceFragments.size() - 1);
                // Keeps up to 20 pages on each side of the current one alive in the ViewPager, so
                // those pages keep their fragment views while the user swipes through.
                viewPager.setOffscreenPageLimit(20);
                break;
            case 3:
                taskFragments = new ArrayList<>();
                if(job != null) {
                    for(int index = 0; index < job.getTasks().size(); ++index)
                        taskFragments.add(BoltFormFragment.newInstance(index, job, tool.getMeta(), false,
                                null, precision));
                    if(actionSequence.equals("add_bolt"))
                        taskFragments.add(BoltFormFragment.newInstance(taskFragments.size(),
                                job, tool.getMeta(), false, null, precision));

                } else taskFragments.add(BoltFormFragment.newInstance(0, null,
                        tool.getMeta(), false, null, precision));
                groupAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());
                groupAdapter.setFragments(taskFragments);
                viewPager.setAdapter(groupAdapter);
                if(actionSequence.equals("edit"))
                    viewPager.setCurrentItem(taskGroupIndex);
                else if(actionSequence.equals("add_bolt"))
                    viewPager.setCurrentItem(taskFragments.size() - 1);
                viewPager.setOffscreenPageLimit(20);
                break;
        }
    }

    /*
    * Find and return the tolerance for the current job
    * */

    private int getTolerance() {
        // Types 2 and 3 read only page 0, so they rely on at least one page existing. Type 1 asks
        // the single quick form. Any other type returns 10, the same default setupPages reads from
        // preferences.
        int precision;
        switch (jobType){
            case 1:
                precision = quickFragment.getTolerance();
                break;
            case 2:
                precision = sequenceFragments.get(0).getTolerance();
                break;
            case 3:
                precision = taskFragments.get(0).getTolerance();
                break;
            default:
                precision = 10;
                break;
        }
        return precision;
    }

    /*
    * Scroll the fragments pager to the first page and focus its form
    * */

    private void focusFirstPage() {
        // Only one of the three fragment references is set for a given type, so the first non-null
        // one in this order is the active form.
        viewPager.setCurrentItem(0);
        if(sequenceFragments != null)
            sequenceFragments.get(0).focusName();
        else if(taskFragments != null)
            taskFragments.get(0).focusName();
        else if(quickFragment!=null)
            quickFragment.focusName();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and views looked up before setupPages runs last, because it uses the
        // views, the fragment manager and the extras set here.
        super.onCreate(savedInstanceState);
        setContentView(ResourceLayouts.activity_base_form);
        Bundle extras = getIntent().getExtras();
        // Without extras the fields keep their defaults: type 0, null tool and null job.
        // setupPages then builds no pages.
        if(extras != null) {
            jobType = extras.getInt("job_type");
            actionSequence = extras.getString("action_sequence");
            tool = extras.getParcelable("tool");
            job = extras.getParcelable("job");
            taskGroupIndex = extras.getInt("task_group_index");
        }

        container = findViewById(ResourceIds.container);
        viewPager = findViewById(ResourceIds.view_pager);
        fragmentManager = getSupportFragmentManager();

        SmartConnectDB db = SmartConnectDB.getInstance(this);
        // The controller is created with this activity as its view, and onDestroy detaches it
        // again.
        repository = new JobSaveController(db, this);
        setupPages();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, telling the controller the view created in onCreate is gone.
        repository.detachView();
    }

    /*
    * Based on the current job type, log the save event
    * */

    private void speakSaveMessage() {
        // Keyed by job.getType() of the held job rather than by the jobType field. The same
        // pattern repeats in the cancel, update and discard helpers below.
        Analytics analytics = Analytics.getInstance();
        HashMap<Integer, String > map = new HashMap<>();
        map.put(1 , analytics.getTags().tags.notConnectedQtSave);
        map.put(2 , analytics.getTags().tags.notConnectedSpSave);
        map.put(3 , analytics.getTags().tags.notConnectedMpSave);
        speakMessage(map, job.getType());
    }

    /*
    * Based on the current job type, log the cancel event
    * */

    private void speakCancelMessage(){
        Analytics analytics = Analytics.getInstance();
        HashMap<Integer, String > map = new HashMap<>();
        map.put(1 , analytics.getTags().tags.notConnectedQtCancel);
        map.put(2 , analytics.getTags().tags.notConnectedSpCancel);
        map.put(3 , analytics.getTags().tags.notConnectedMpCancel);
        speakMessage(map,  job.getType());
    }

    /*
    * Based on the given job type, log the not connected event
    * */

    private void speakConnectFailure(int jobType) {
        // Uses the type passed in, which updateFavorite takes from the job being saved.
        Analytics analytics = Analytics.getInstance();
        HashMap<Integer, String > map = new HashMap<>();
        map.put(1 , analytics.getTags().tags.torqueSequenceQtNotConnected);
        map.put(2 , analytics.getTags().tags.torqueSequenceSpNotConnected);
        map.put(3 , analytics.getTags().tags.torqueSequenceMpNotConnected);
        speakMessage(map, jobType);
    }

    /*
    * Based on the current job type, log the update favorite event
    * */

    private void speakUpdateMessage() {
        Analytics analytics = Analytics.getInstance();
        HashMap<Integer, String > map = new HashMap<>();
        map.put(1 , analytics.getTags().tags.notConnectedQtUpdateFavorite);
        map.put(2 , analytics.getTags().tags.notConnectedSpUpdateFavorite);
        map.put(3 , analytics.getTags().tags.notConnectedMpUpdateFavorite);
        speakMessage(map, job.getType());
    }

    /*
    * Based on the current job type, log the discard event
    * */

    private void speakDiscardMessage() {
        Analytics analytics = Analytics.getInstance();
        HashMap<Integer, String > map = new HashMap<>();
        map.put(1 , analytics.getTags().tags.notConnectedQtExitWithoutSaving);
        map.put(2 , analytics.getTags().tags.notConnectedSpExitWithoutSaving);
        map.put(3 , analytics.getTags().tags.notConnectedMpExitWithoutSaving);
        speakMessage(map, job.getType());
    }

    /*
    * Use the Analytics class to log the current event
    * */

    private void speakMessage(HashMap<Integer, String> map, int jobType) {
        // For a type outside 1 to 3, map.get returns null, and that null is passed to logEvent
        // unchanged.
        Analytics analytics = Analytics.getInstance();
        analytics.logEvent(map.get(jobType));
    }

    /*
    * Unnamed jobs get a generated name and are saved. If a job with the current name already exists,
    * ask the user before overwriting it, otherwise save it
    * */

    private void saveJob(Job job) {
        // "JOB_EDITED" and jobEdited are set before any branch runs. They stay set even if the
        // overwrite prompt below ends without saving.
        PrefsUtils.editPrefs(this, editor -> {
            editor.putBoolean("JOB_EDITED", true);
            return null;
        });
        // The tolerance is read from the form now, and stored as the new "TOLERANCE" default only
        // in the branches that call saveJob.
        int precision = getTolerance();
        jobEdited = true;
        // A null name, or one that trims to empty such as "   ", gets a generated name and is
        // saved at once without a lookup.
        if(job.getName() == null || job.getName().trim().isEmpty()){
            String newName = repository.generateDefaultName(job, this);
            job.setName(newName);
            repository.saveJob(job, tool.getTimestamp());
            PrefsUtils.editPrefs(this, editor -> { editor.putInt("TOLERANCE", precision); return null; });
        } else {
            JobSchedule existingJob = repository.findSchedule(job);
            // A null result from findSchedule saves directly. A non-null one leads to the
            // overwrite prompt.
            if(existingJob == null) {
                repository.saveJob(job, tool.getTimestamp());
                PrefsUtils.editPrefs(this, editor -> { editor.putInt("TOLERANCE", precision); return null; });
            }
            else {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
                builder.setTitle(StringIds.alert_title);
                builder.setMessage(StringIds.overwrite_favorite);
                builder.setCancelOnTouchOutside(false);
                // Overwrite sits in the negative slot and cancel in the positive slot. The
                // listener below dismisses and refocuses in onFragmentOpened, and saves in
                // onFragmentClosed.
                builder.setNegativeText(StringIds.overwrite);
                builder.setPositiveText(StringIds.cancel);
                builder.setListener(new FragmentActionListener() {
                    @Override
                    public void onFragmentOpened(AlertDialogFragment dialog) {
                        dialog.dismiss();
                        focusFirstPage();
                    }

                    @Override
                    public void onFragmentClosed(AlertDialogFragment dialog) {
                        // Copies the existing schedule's job id into the job before saving, tying
                        // the save to that stored record.
                        job.setSerial(existingJob.getJobId());
                        repository.saveJob(job, tool.getTimestamp());
                        PrefsUtils.editPrefs(BaseFormActivity.this, editor -> { editor.putInt("TOLERANCE", precision); return null; });
                    }
                });
                AlertDialogFragment dialog = builder.create();
                dialog.show(getSupportFragmentManager(), "name_already_exists");
            }
        }

    }

    /*
    * Save the job. When the tool isn't connected and the job isn't a favorite,
    * offer to connect first unless told to skip that alert
    * */

    @Override
    public void updateFavorite(Job job, boolean skipConnectionAlert) {
        // The device is looked up again by the tool timestamp on every call. A connected tool
        // always saves. A disconnected one saves only when the caller skips the alert or the job
        // is already a favorite. Otherwise the not-connected dialog opens and the failure is
        // logged.
        BleDevice connection = Application.getDeviceManager()
                .getToolbox()
                .findDeviceById(tool.getTimestamp()).toDevice();

        if(!connection.isConnected()) {
            if(skipConnectionAlert || job.isFavorite())
                saveJob(job);
            else {
                showNotConnectedDialog(job);
                speakConnectFailure(job.getType());
            }
        } else saveJob(job);
    }


    @Override
    public void updateStatus(Job job, int formType) {
        // Form type 2 uses the sequence adapter, and any other value uses the group adapter.
        if(formType == 2) {
            // Moving forward from the last page first creates a page. It carries the current
            // page's unit position and tolerance, and true for the flag. Example: 3 pages on page
            // 2 gives newPageIndex 3, which equals the size 3, so page 3 is appended and shown. On
            // page 1 the pager just moves to page 2.
            int newPageIndex = viewPager.getCurrentItem() + 1;
            List<FormSequenceFragment> fragments = sequenceAdapter.getFragments();
            if(newPageIndex == fragments.size()) {
                int lastUnitSelected = fragments.get(viewPager.getCurrentItem()).getSelectedUnitPosition();
                int precision = fragments.get(viewPager.getCurrentItem()).getTolerance();
                fragments.add(FormSequenceFragment.newInstance(newPageIndex, job,
                        tool.getMeta(), true, lastUnitSelected, precision));
                // After appending, the list is handed back to the adapter before the pager is
                // moved to the new index.
                sequenceAdapter.setFragments(fragments);
            }
            viewPager.setCurrentItem(newPageIndex);
        } else {
            int newPageIndex = viewPager.getCurrentItem() + 1;
            List<BoltFormFragment> fragments = groupAdapter.getFragments();
            if(newPageIndex == fragments.size()) {
                int lastUnitSelected = fragments.get(viewPager.getCurrentItem()).getUnitPosition();
                int precision = fragments.get(viewPager.getCurrentItem()).getTolerance();
                fragments.add(BoltFormFragment.newInstance(newPageIndex, job,
                        tool.getMeta(), true, lastUnitSelected, precision));
                groupAdapter.setFragments(fragments);
            }
            viewPager.setCurrentItem(newPageIndex);
        }
    }

    @Override
    public void showJobMenu(Job job) {
        // Type 1 saves the favorite through the controller. Types 2 and 3 ask every page to toggle
        // its own saved or favorite state.
        if(jobType == 1)
            repository.saveFavorite(job);

        if(jobType == 2) {
            for(FormSequenceFragment fragment : sequenceAdapter.getFragments()) {
                fragment.toggleSaved();
            }
        }

        if(jobType == 3){
            for(BoltFormFragment fragment : groupAdapter.getFragments()) {
                fragment.toggleFavorite();
            }
        }

    }

    public void setReadOnly(boolean readOnly) {

    }

    @Override
    public void showEmpty() {
        // Sets result code 1209 but does not finish the activity.
        setResult(1209);
    }

    public String describeJob(Job job) {
        // Returns a generated name without assigning it to the job, unlike the blank-name branch
        // of saveJob.
        return repository.generateDefaultName(job, this);
    }

    @Override
    public void reload() {
        // Steps the pager back one page from the current one.
        viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
    }

    @Override
    public void refreshList() {
        // Both branches finish. After a "save_to_favorites" save, the result is set to RESULT_OK
        // first and the flag is reset.
        Runnable toList = () -> {
            if(!exitAfterSave)
                finish();
            else {
                exitAfterSave = false;
                setResult(AppCompatActivity.RESULT_OK);
                finish();
            }
        };
        // After a save in this session, the finish step is passed to AppReviewPrompt with the job
        // type instead of being run here.
        if(jobEdited){
            jobEdited = false;
            AppReviewPrompt.getInstance().onNoConnectionStatus(getSupportFragmentManager(), toList, jobType);
        } else toList.run();
    }

    @Override
    public void setJobEnabled(Job job, boolean canSave) {
        // Stores the job first, since onOptionSelected acts on this field when an option is
        // picked.
        this.job = job;

        List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
        // A save option appears only when canSave is true, as update_favorite for favorites and
        // save_job otherwise. Exit and cancel always appear. Example: canSave true, not a
        // favorite, type 2 gives save_job, exit_without_saving and cancel_exit, with
        // edit_change_sequence_torque_message as the message.
        if(canSave)
            if(job.isFavorite())
                options.add(new AlertOptionAdapter.AlertOption("update_favorite", getString(StringIds.update_favorite)));
            else
                options.add(new AlertOptionAdapter.AlertOption("save_job", getString(StringIds.save)));
        options.add(new AlertOptionAdapter.AlertOption("exit_without_saving", getString(StringIds.exit_without_saving)));
        options.add(new AlertOptionAdapter.AlertOption("cancel_exit", getString(StringIds.cancel)));

        AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(this);
        int text;
        if(job.isFavorite())
            text = (job.getType() == 1)
                    ? StringIds.edit_favorite_quick_torque_message
                    : StringIds.edit_favorite_message;
        else
            text = (job.getType() == 1)
                    ? StringIds.edit_change_quick_torque_message
                    : StringIds.edit_change_sequence_torque_message;

        builder.setTitleRes(StringIds.alert_title);
        builder.setMessageRes(text);
        builder.setOptions(options);
        // Not cancelable, so the dialog closes only through one of the listed options.
        builder.setCancelable(false);
        builder.setListener(this);

        AlertOptionsDialogFragment dialog = builder.build();
        dialog.show(getSupportFragmentManager(), "exit_alert");
    }

    public void announceJobChange(Job job, boolean favorite) {
        //based on the job type, pick the analytics tags to log the changes with
        HashMap<String, String> map = new HashMap<>();
        Analytics analytics = Analytics.getInstance();

        // Type 1, the else branch, has no CARD_COUNT or BOLT_COUNT entry, matching
        // announceChanges, which logs counts only for types other than 1.
        if (job.getType() == 2) {
            map.put("CARD_COUNT", analytics.getTags().tags.torqueSequenceSpCardCount);
            map.put("BOLT_COUNT", analytics.getTags().tags.torqueSequenceSpBoltCount);
            map.put("DIRECTION", analytics.getTags().tags.torqueSequenceSpBoltDirect);
            map.put("UNIT", analytics.getTags().tags.torqueSequenceSpUnit);
            map.put("ANGLE", analytics.getTags().tags.torqueSequenceSpAngle);
            map.put("FAVORITE", analytics.getTags().tags.torqueSequenceSpFavorited);
            map.put("UNFAVORITE", analytics.getTags().tags.torqueSequenceSpUnFavorited);
        } else if (job.getType() == 3) {
            map.put("CARD_COUNT", analytics.getTags().tags.torqueSequenceMpCardCount);
            map.put("BOLT_COUNT", analytics.getTags().tags.torqueSequenceMpBoltCount);
            map.put("DIRECTION", analytics.getTags().tags.torqueSequenceMpBoltDirect);
            map.put("UNIT", analytics.getTags().tags.torqueSequenceMpUnit);
            map.put("ANGLE",  analytics.getTags().tags.torqueSequenceMpAngle);
            map.put("FAVORITE", analytics.getTags().tags.torqueSequenceMpFavorited);
            map.put("UNFAVORITE", analytics.getTags().tags.torqueSequenceMpUnFavorited);
        } else {
            map.put("DIRECTION",  analytics.getTags().tags.torqueSequenceQtBoltDirect);
            map.put("UNIT", analytics.getTags().tags.torqueSequenceQtUnit);
            map.put("ANGLE", analytics.getTags().tags.torqueSequenceQtAngle);
            map.put("FAVORITE", analytics.getTags().tags.torqueSequenceQtFavorited);
            map.put("UNFAVORITE", analytics.getTags().tags.torqueSequenceQtUnFavorited);
        }
        announceChanges(job, favorite, map);
    }

    @Override
    public void showProgress(boolean fullScreen) {
        // A dialog already held in the static field blocks a second one.
        if(progressDialog != null)
            return;

        // An exception from creating or showing the dialog is printed and not rethrown. If show
        // throws, the field remains set.
        try {
            progressDialog = ProgressDialogFragment.newInstance( ResourceDrawables.loading_indicator, fullScreen);
            progressDialog.show(getSupportFragmentManager(), "progressDialog");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void announceChanges(Job job, boolean favorite, HashMap<String, String> map) {
        Analytics analytics = Analytics.getInstance();
        List<TaskGroup> groups = job.getTasks();
        int jobType = job.getType();

        // Cards are task groups and bolts are summed over all groups. Example: groups with 3 and 4
        // bolts log CARD_COUNT "2" and BOLT_COUNT "7".
        if(jobType != 1){
            int cardCount = groups.size();
            analytics.logEventWithParam( map.get("CARD_COUNT"),  String.valueOf(cardCount));
            int boltCount = 0;
            for (TaskGroup group: groups) boltCount += group.getBolts().size();
            analytics.logEventWithParam( map.get("BOLT_COUNT"),  String.valueOf(boltCount));
        }

        // Reads the first task group, so the job needs at least one group.
        int upperTaskDelay = job.getTasks().get(0).getStartDelay();

        // Direction is logged for favorites, or when the first group's start delay differs from
        // the held job's. A delay of 0 logs the cw string and any other value logs ccw.
        if(favorite || this.job.getTasks().get(0).getStartDelay() != upperTaskDelay) {
            String action = (upperTaskDelay == 0) ? getString(StringIds.cw) : getString(StringIds.ccw);
            analytics.logTaggedEvent( map.get("DIRECTION"),  action);
        }

        // Takes the label of the first spec of the first bolt of the first group. Dots are removed
        // and hyphens become underscores before logging, so "in-lb." becomes "in_lb".
        String unit = groups.get(0).getBolts().get(0).getTasks().get(0).getLabel();
        analytics.logTaggedEvent( map.get("UNIT"),  unit.replace(".", "").replace("-", "_"));

        boolean angleLog = false;
        // Scans every spec of every bolt. The angle event is logged once if any spec has group
        // index 1, however many match.
        for (TaskGroup task: groups)
            for (Bolt bolt: task.getBolts())
                for(TorqueSpec spec: bolt.getTasks())
                    if(spec.getGroupIndex() == 1)
                        angleLog = true;

        if(angleLog) analytics.logEvent( map.get("ANGLE"));

        // The favorite or unfavorite event is logged only when there is no held job or its
        // favorite flag differs from the given job's.
        if (this.job == null || this.job.isFavorite() != job.isFavorite()) {
            if (job.isFavorite()) analytics.logEvent( map.get("FAVORITE"));
            else analytics.logEvent( map.get("UNFAVORITE"));
        }
    }

    @Override
    public void hideProgress() {
        try{
            Log.d(TAG, "hideLoadingView");
            if(progressDialog != null){
                // dismissAllowingStateLoss lets the dismissal run even after the activity state
                // has been saved.
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
        } catch (Exception e){
            Log.e(TAG, "hideLoadingView exception", e);
            // The static field is cleared on failure too, so a failed dismissal does not block
            // later showProgress calls.
            progressDialog = null;
        }
    }


    /*
    * Handle the option chosen in the exit and update favorite dialogs: save, apply once or leave
    * */

    @Override
    public void onOptionSelected(Dialog d, String key) {
        // The first switch performs the action and the second logs the analytics event, so one key
        // can do both. Example: "update_favorite" saves, announces, then logs the update event.
        // "cancel_exit" only dismisses and logs cancel, while "cancel" also finishes through
        // onBackPressed.
        if(d != null) d.dismiss();
        switch(key){
            case "save_job":
            case "update_favorite":
                saveJob(job);
                announceJobChange(job, false);
                break;
            case "exit_without_saving":
            case "cancel":
                onBackPressed();
                break;

            case "just_this_time":
                // Creates a job from the favorite with the tool timestamp instead of calling
                // saveJob, so it skips the overwrite prompt and the jobEdited flag. It still
                // stores the current tolerance as the default.
                repository.createJobFromFavorite(job, tool.getTimestamp());
                int precision = getTolerance();
                PrefsUtils.editPrefs(this, editor -> { editor.putInt("TOLERANCE", precision); return null; });
                announceJobChange(job, false);
                break;
        }
        switch (key){
            case "save_job":
                speakSaveMessage();
                break;
            case "update_favorite":
                speakUpdateMessage();
                break;
            case "cancel_exit":
            case "cancel":
                speakCancelMessage();
                break;
            case "exit_without_saving":
                speakDiscardMessage();
                break;
        }
    }

    /**
     * Offers two choices. Saving to favorites marks the job as favorite and sets exitAfterSave, so
     * refreshList returns RESULT_OK. Trying to connect resets the attempt count and starts
     * connectTool. Each choice acts before dismissing the dialog.
     */
    private void showNotConnectedDialog(Job job) {
        List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
        options.add(new AlertOptionAdapter.AlertOption("save_to_favorites", getString(StringIds.save_to_favorites)));
        options.add(new AlertOptionAdapter.AlertOption("try_to_connect", getString(StringIds.try_to_connect)));

        AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(this);
        builder.setTitleRes(StringIds.alert_title);
        builder.setMessageRes(StringIds.not_connected_alert_message);
        builder.setOptions(options);
        builder.setCancelable(false);
        builder.setListener(new AlertOptionsDialogFragment.OptionSelectListener() {
            @Override
            public void onOptionSelected(Dialog d, String key) {
                switch(key){
                    case "save_to_favorites":
                        exitAfterSave = true;
                        job.setFavorite(true);
                        saveJob(job);
                        d.dismiss();
                        break;
                    case "try_to_connect":
                        connectAttemptsCount = 0;
                        connectTool(job);
                        d.dismiss();
                        break;
                }

            }
        });

        AlertOptionsDialogFragment dialog = builder.build();
        dialog.show(getSupportFragmentManager(), "alert_connection");
    }

    private void connectTool(Job job) {
        // The connecting dialog has an empty positive label and a cancel button. Its detach
        // callback cancels the pending future, disconnects the device, ignores any error from
        // those two calls, then dismisses.
        AlertImageDialogFragment.ImageBuilder builder = new AlertImageDialogFragment.ImageBuilder(this);
        builder.setTitleRes(StringIds.connecting);
        builder.setImageResource(ResourceDrawables.loading_indicator);
        builder.setPositiveText("");
        builder.setNegativeTextRes(StringIds.cancel);

        builder.setListener(new FragmentStateListener() {

            @Override
            public void onFragmentAttached(AlertImageDialogFragment imageDialog) {
                imageDialog.dismiss();
            }

            @Override
            public void onFragmentDetached(AlertImageDialogFragment imageDialog) {
                try {
                    if(connectFuture != null)
                        connectFuture.cancel(true);
                    if(connection != null)
                        connection.disconnect2();
                }catch (Exception e) {}
                imageDialog.dismiss();
            }
        });
        AlertImageDialogFragment dialog = builder.build();
        dialog.show(getSupportFragmentManager(), "connecting");

        // Stored in the field so the cancel path above can disconnect the same device object. If
        // it already reports connected, no attempt is started.
        connection = Application.getDeviceManager()
                .getToolbox()
                .findDeviceById(tool.getTimestamp()).toDevice();

        if(!connection.isConnected()) {
            // The success step runs on TaskExecutors.executor and the error handler on the main
            // executor. Because catching is applied to the transformed future, an exception thrown
            // inside the success step also reaches the handler. A BleBondFinishedError restarts
            // connectTool with a new connecting dialog. Any other error dismisses this dialog and
            // shows the failed dialog.
            connectFuture = connection.connectWithTimeout(false, 10000).transform(result -> {
                Log.d(TAG, "checkConnection: connected");
                dialog.dismiss();
                showConnectedDialog(job);
                return null;
            }, TaskExecutors.executor).catching(Exception.class, error -> {
                // a finished bonding interrupts the attempt, so connect again
                if(error instanceof BleBondFinishedError){
                    connectTool(job);
                    return null;
                }

                dialog.dismiss();
                showConnectFailedDialog(job);
                return null;
            }, ContextCompat.getMainExecutor(this));
        }
    }

    private void showConnectFailedDialog(Job job) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(StringIds.unable_to_connect);
        builder.setMessage(StringIds.unable_To_connect_description);
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText(StringIds.cancel);
        builder.setPositiveText(StringIds.pairing_alert_option);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(AlertDialogFragment dialog) {
                // Each retry logs the try-again event, increments the counter, logs its new value
                // and starts connectTool again. Example: the first retry logs "1" and the second
                // logs "2".
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(Analytics.getInstance().getTags().tags.unableToConnectTryAgain);
                connectAttemptsCount ++;
                analytics.logEventWithParam(Analytics.getInstance().getTags().tags.unableToConnectTryAgainCount, String.valueOf(connectAttemptsCount));
                connectTool(job);
                dialog.dismiss();
            }

            @Override
            public void onFragmentClosed(AlertDialogFragment dialog) {
                // Cancelling logs the event and closes the dialog without saving the job.
                Analytics.getInstance().logEvent(Analytics.getInstance().getTags().tags.unableToConnectCancel);
                dialog.dismiss();
            }
        });
        AlertDialogFragment dialog = builder.create();
        dialog.show(getSupportFragmentManager(), "try_to_connect");
    }

    private void showConnectedDialog(Job job) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(StringIds.connnected);
        // The message is the tool's title string rather than a string resource.
        builder.setMessage(tool.getTitle());
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText("");
        builder.setPositiveText(StringIds.ok);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(AlertDialogFragment dialog) {
                // After dismissal, the calibration check gets saveJob(job) as its follow-up
                // callback, so the save happens only if CalibrationManager runs that callback.
                dialog.dismiss();
                CalibrationManager checker = new CalibrationManager();
                checker.checkCalibration(tool, BaseFormActivity.this, getSupportFragmentManager(), () -> saveJob(job));
            }

            @Override
            public void onFragmentClosed(AlertDialogFragment dialog) {

            }
        });
        AlertDialogFragment dialog = builder.create();
        dialog.show(getSupportFragmentManager(), "name_already_exists");
    }

    /**
     * Builds the dialog but does not show it. The result is stored in orderDialog, and every
     * option is routed to onOptionSelected through setListener(this).
     */
    private void showUpdateFavoriteDialog(int messageId) {
        List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
        options.add(new AlertOptionAdapter.AlertOption("update_favorite", getString(StringIds.update_favorite)));
        options.add(new AlertOptionAdapter.AlertOption("just_this_time", getString(StringIds.just_this_time)));
        options.add(new AlertOptionAdapter.AlertOption("cancel", getString(StringIds.cancel)));

        AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(this);
        builder.setTitleRes(StringIds.alert_title);
        builder.setMessageRes(messageId);
        builder.setOptions(options);
        builder.setCancelable(false);
        builder.setListener(this);

        orderDialog = builder.build();
    }


    /*
    * Manage a confirm dialog for job reordering, and then save or discard the operation
    * */

    public void showReorderDialog(Job job) {
        // The job is stored before the dialog is shown because onOptionSelected saves or copies
        // this.job, not a parameter. Type 1 gets the quick-torque message and other types the
        // general favorite message.
        this.job = job;
        showUpdateFavoriteDialog(job.getType() == 1 ? StringIds.edit_favorite_quick_torque_message : StringIds.edit_favorite_message);
        orderDialog.show(getSupportFragmentManager(), "Dialog Reorder Sequence");
    }

    /*
     * Based on the job type, pass the new index to every page of the form
     * */

    public void updateTaskIndex(int jobType, int newToolIndex) {

        // Each page receives the new index together with its own position i. Type 2 pages use
        // convertUnit and type 3 pages convertUnits.
        if(jobType == 2) {
            for(int i = 0; i < sequenceAdapter.getFragments().size(); i++) {
                sequenceAdapter.getFragments().get(i).convertUnit(newToolIndex, i);
            }
        }

        if(jobType == 3){
            for(int i = 0; i < groupAdapter.getFragments().size(); i++){
                groupAdapter.getFragments().get(i).convertUnits(newToolIndex, i);
            }
        }
    }

    /*
    * Based on the job type, pass the new name to every page after the first one
    * */

    public void updateTaskNames(int jobType, String newName) {
        if(jobType == 2) {
            // The loop starts at i = 1, so with a single page nothing is updated.
            for(int i = 1; i < sequenceAdapter.getFragments().size(); i++) {
                sequenceAdapter.getFragments().get(i).setToleranceText(newName);
            }
        }
        if(jobType == 3) {
            for(int i = 1; i < groupAdapter.getFragments().size(); i++) {
                groupAdapter.getFragments().get(i).setToleranceText(newName);
            }
        }
    }

    /**
     * super.onBackPressed is not called, so the type 1 form's back stack entry is not popped
     * first. The "exit_without_saving" and "cancel" options also end here.
     */
    @Override
    public void onBackPressed() {
        // Back always closes the form without a prompt. The exit options appear only through
        // setJobEnabled.
        finish();
    }


}

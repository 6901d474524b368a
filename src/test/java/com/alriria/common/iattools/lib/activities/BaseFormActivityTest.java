/*
 * Tests BaseFormActivity, the job form, under Robolectric against a connected tool held in the
 * toolbox, then checks what reached the database. setUp starts the fixture, scans, connects and
 * adds the record, and gives its payload the meta from peripherals_meta.json. It then wraps the
 * record in the TighteningRecord that every form intent carries. Forms open either straight from
 * the extras the app sends (create, edit, editFavourite) or through the launcher, main screen and
 * wrench menu. The input helpers idle the main looper after each action so listeners and
 * validation run before any assert, and results are read back through current() and
 * NavigationPresenter.
 */
package com.alriria.common.iattools.lib.activities;

import static com.quarirex.toolbox.ToolboxFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.ble.DeviceRecord;
import app.resources2.ResourceIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.R;
import com.alriria.common.iattools.lib.FavoritesPresenter;
import com.alriria.common.iattools.lib.FavoritesView;
import com.alriria.common.iattools.lib.JobHistoryController;
import com.alriria.common.iattools.lib.JobHistoryView;
import com.alriria.common.iattools.lib.JobNamesTest;
import com.alriria.common.iattools.lib.NavigationPresenter;
import com.alriria.common.iattools.lib.NavigationView2;
import com.alriria.common.iattools.lib.TestJobs;
import com.alriria.common.iattools.lib.ViewCalls;
import com.alriria.common.iattools.lib.ble.customattrs.PeripheralsMeta;
import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.fragments.ToolJobFragment;
import com.alriria.common.iattools.lib.fragments.WrenchMenuFragment;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.Schedule;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.CsvWriter;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.customviews.FormDropDown;
import com.alriria.common.iattools.lib.utils.customviews.FormInputBox;
import com.alriria.stubs.device.StandInTool;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarirex.toolbox.ToolboxFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The job forms as the wrench menu, the sequence choice and the tool's page open them, with the
 * stand-in tool added and connected (its meta is the small wrench's, 1.5 to 30 N.m).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class BaseFormActivityTest {
    /**
     * Each test gets its own database through fresh.db. current(), currentJob(), favouriteTorque
     * and the DAO checks all read from it.
     */
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    /**
     * Sent as the "tool" extra of every form. Its timestamp is the device id that the current job
     * is stored under, and also the tool_id given to the favourites and history screens.
     */
    private TighteningRecord tool;
    private DeviceRecord<ToolSettings> record;

    @Before
    public void setUp() throws Exception {
        // The order matters: the fixture is started before scanning, the record is connected, and
        // then addDevice is awaited so the tool is in the toolbox before any test body runs.
        ToolboxFixture.start();
        record = ToolboxFixture.scanFor(new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55"));
        ToolboxFixture.connect(record);
        await(Application.getDeviceManager().getToolbox().addDevice(record));
        // The tool's page sets this meta once it has read the wrench size (setWrenchSize).
        String json = CsvWriter.readAssetText(RuntimeEnvironment.getApplication(), "peripherals_meta.json");
        // Uses the meta of the device with code "0". It supplies the torque range the forms
        // validate against: the quick-torque test sees 45 refused, 20 accepted and the hint "Range
        // 1.5 to 30.0".
        record.getPayload().setMeta(new ObjectMapper().readValue(json, PeripheralsMeta.class).findDeviceByPtiCode("0").getMeta());
        // Built after setMeta so the payload it carries already holds the meta.
        tool = new TighteningRecord(record.getPairingState(), record.getUserLabel(), record.getLastConnectDate(), 1, record.getPayload());
    }

    @After
    public void tearDown() {
        ToolboxFixture.stop();
    }

    // ---- the ways the app opens the form ----

    /** As WrenchMenuFragment (quick torque) and JobSequenceSelectionActivity (sequences) do. */
    private BaseFormActivity create(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFormActivity.class);
        intent.putExtra("job_type", type);
        intent.putExtra("tool", tool);
        // Quick torque (type 1) gets no action_sequence. The sequence types 2 and 3 are opened
        // with "create".
        if (type != 1) intent.putExtra("action_sequence", "create");
        return open(intent);
    }

    /** As ToolJobFragment.openEditJob does (action "edit") and WrenchJobView's add-bolt button ("add_bolt"). */
    private BaseFormActivity edit(Job job, String action, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFormActivity.class);
        intent.putExtra("job_type", job.getType());
        intent.putExtra("job", job);
        intent.putExtra("job_id", job.getSerial());
        intent.putExtra("action_sequence", action);
        // task_group_index chooses where the form opens. "edit" with 1 opens on page 1, while
        // "add_bolt" on a two-group job opens on a new page 2 after the last.
        intent.putExtra("task_group_index", index);
        intent.putExtra("tool", tool);
        return open(intent);
    }

    static <T extends Activity> T open(Intent intent, Class<T> type) {
        // Builds and shows the activity with the caller's intent.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Idling runs the work posted during startup, so fragments and adapter pages exist before
        // the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static BaseFormActivity open(Intent intent) {
        return open(intent, BaseFormActivity.class);
    }

    // ---- what a person does on the form ----

    private static View quickForm(BaseFormActivity form) {
        return form.findViewById(ResourceIds.container);
    }

    private static View page(BaseFormActivity form, int index) {
        // Type 2 forms use sequenceAdapter and type 3 forms use groupAdapter, as the
        // sequence-choice test checks. The page's view is null until its fragment has created one.
        Fragment f = form.sequenceAdapter != null ? form.sequenceAdapter.getFragments().get(index) : form.groupAdapter.getFragments().get(index);
        return f.getView();
    }

    static void type(View root, int box, String text) {
        ((EditText) ((FormInputBox) root.findViewById(box)).getEditText()).setText(text);
        // Text is set on the box's inner EditText so its watchers fire. The idle lets validation
        // update the buttons before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int box) {
        // text and input read two different getters of FormInputBox. The tests use text for values
        // shown after a unit change and input for values loaded into an edited job.
        return ((FormInputBox) root.findViewById(box)).getText();
    }

    static String input(View root, int box) {
        return ((FormInputBox) root.findViewById(box)).getInput();
    }

    /** Picks the unit at position from the drop-down list, as its popup does. */
    static void pick(View root, int dropDown, int position) {
        ((FormDropDown) root.findViewById(dropDown)).getSpinner().setSelection(position);
        // Idling lets the selection listener convert the values shown. Position 1 switches 20 to
        // "14.8" with the label lbf.ft.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String hint(View root, int box) {
        // Reads the tv_hint view nested inside the box, for example "Range 1.5 to 30.0".
        return ((TextView) root.findViewById(box).findViewById(ResourceIds.tv_hint)).getText().toString();
    }

    static void click(View root, int id) {
        // A click the user could not make fails here, with the id's entry name in the message,
        // instead of running the click handler.
        assertTrue("enabled " + root.getResources().getResourceEntryName(id), root.findViewById(id).isEnabled());
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean enabled(View root, int id) {
        return root.findViewById(id).isEnabled();
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // The idle first commits any dialog that a preceding click showed. The method returns null
        // when nothing is under tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the option or button labelled label in the dialog shown under tag. */
    static void choose(FragmentActivity activity, String tag, String label) {
        DialogFragment d = dialog(activity, tag);
        assertNotNull("dialog " + tag, d);
        // Searches the dialog's whole decor view for a TextView carrying the label.
        View found = find(d.getDialog().getWindow().getDecorView(), label);
        assertNotNull(label + " in " + tag, found);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String label) {
        // contentEquals compares characters against any CharSequence, so a styled label still
        // matches its plain string.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        // Depth-first search in child order; the first match wins, and null means no TextView in
        // the tree carries the label.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms between checks,
        // roughly ten seconds in all. The sleep lets work on other threads progress.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so a timeout fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    // ---- what the tool's page reads back ----

    private JobSchedule current() {
        // The current job is keyed by the tool's timestamp as a string. The result is null when
        // nothing has been saved, as after "Exit without saving".
        return fresh.db.getCurrentDeviceJobDao().findJobByDeviceId(String.valueOf(tool.getTimestamp()));
    }

    /** The job as NavigationPresenter.loadFavorites hands it to the tool's page. */
    private Job currentJob() throws InterruptedException {
        ViewCalls page = new ViewCalls();
        // ViewCalls records calls made on the NavigationView2 proxy it hands the presenter.
        NavigationPresenter presenter = new NavigationPresenter(fresh.db, page.as(NavigationView2.class), RuntimeEnvironment.getApplication());
        presenter.loadFavorites();
        // Blocks until the presenter has delivered its items, so getItems is filled.
        page.await("notifyDataChanged");
        return presenter.getItems().get(0).getJob();
    }

    private static List<TorqueSpec> steps(Job job, int group) {
        // Returns the steps of the first bolt in a group. In a quick-torque job step 0 holds the
        // torque and step 1 the angle.
        return job.getTasks().get(group).getBolts().get(0).getTasks();
    }

    private void saved(BaseFormActivity form) throws InterruptedException {
        waitFor(form::isFinishing);
        // A saved job finishes the form with result code 1209. When the tool is offline and the
        // job is kept as a favourite, the result code is RESULT_OK instead.
        assertEquals(1209, shadowOf(form).getResultCode());
    }

    /** Starts the app from its launcher (terms accepted) and waits for the tool's page. */
    private ActivityController<BaseMainActivity> mainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the terms accepted ahead of time, the launcher activity goes on to start the main
        // screen.
        PrefsUtils.editPrefs(context, e -> {
            e.putBoolean("TERMS_AND_PRIVACY_AGREE", true);
            return null;
        });
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is resolved by name from the package manager's launch intent.
        Activity legal = open(launch, Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class));
        // The main screen is built from the intent the launcher started.
        ActivityController<BaseMainActivity> main = Robolectric.buildActivity(BaseMainActivity.class, shadowOf(legal).getNextStartedActivity()).setup().visible();
        // Polls until the pager shows a ToolJobFragment whose view exists.
        waitFor(() -> toolPage(main.get()) != null);
        return main;
    }

    private static Fragment toolPage(BaseMainActivity main) {
        Fragment pager = main.getSupportFragmentManager().findFragmentByTag("fragment_main_pager");
        // Returns null until the pager fragment has been added.
        if (pager == null || !pager.isAdded()) return null;
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // Only a ToolJobFragment with a created view counts, because callers click inside it.
            if (f instanceof ToolJobFragment && f.getView() != null) return f;
        }
        return null;
    }

    /** Opens the wrench menu on the tool's page and clicks one of its items. */
    private static void wrenchMenu(BaseMainActivity main, int item) {
        Fragment page = toolPage(main);
        // click also asserts that main_fab is enabled.
        click(page.getView(), ResourceIds.main_fab);
        // The menu is a child of the tool's page, so it is looked up in the page's child fragment
        // manager.
        DialogFragment menu = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(WrenchMenuFragment.TAG);
        menu.getDialog().getWindow().getDecorView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void choosingASequenceTypeOpensItsForm() throws Exception {
        BaseMainActivity main = mainScreen().get();
        wrenchMenu(main, ResourceIds.sequence_fab);
        JobSequenceSelectionActivity choice = open(shadowOf(main).getNextStartedActivity(), JobSequenceSelectionActivity.class);

        // The single-pass pager maps to job_type 2 and the multiple-pass pager to 3, hence i + 2.
        int[] pagers = {ResourceIds.view_pager_single_pass, ResourceIds.view_pager_multiple_pass};
        for (int i = 0; i < 2; i++) {
            click(choice.findViewById(pagers[i]), ResourceIds.btn_description);
            Intent next = shadowOf(choice).getNextStartedActivity();
            assertEquals(i + 2, next.getIntExtra("job_type", 0));
            BaseFormActivity form = open(next);
            // The single-pass form pages through sequenceAdapter and the multiple-pass form
            // through groupAdapter.
            assertTrue((i == 0 ? form.sequenceAdapter : form.groupAdapter) != null);
            assertNotNull(page(form, 0));
        }
    }

    @Test
    public void quickTorqueRefusesEmptyAndOutOfRangeValuesAndSavesToTheTool() throws Exception {
        ActivityController<BaseMainActivity> main = mainScreen();
        wrenchMenu(main.get(), ResourceIds.quick_torque_fab);
        // The form is started for a result.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The main screen is paused and stopped, as it would be when the form covers it.
        main.pause().stop();
        BaseFormActivity form = open(started.intent);
        View quick = quickForm(form);
        // Done stays disabled while the torque is empty.
        assertFalse(enabled(quick, ResourceIds.btn_done));
        type(quick, ResourceIds.ib_torque, "45");
        // 45 is above the 30 maximum, so done stays disabled.
        assertFalse(enabled(quick, ResourceIds.btn_done));
        type(quick, ResourceIds.ib_torque, "20");
        assertTrue(enabled(quick, ResourceIds.btn_done));
        type(quick, ResourceIds.ib_torque, "");
        assertFalse(enabled(quick, ResourceIds.btn_done));
        type(quick, ResourceIds.ib_torque, "20");
        assertEquals("Range 1.5 to 30.0", hint(quick, ResourceIds.ib_torque));
        pick(quick, ResourceIds.dd_units, 1);
        // Unit 1 is lbf.ft: 20 × 0.7376 ≈ 14.75, shown as 14.8.
        assertEquals("14.8", text(quick, ResourceIds.ib_torque));
        // The range bounds convert the same way: 1.5 → 1.1 and 30 → 22.1.
        assertEquals("Range 1.1 to 22.1", hint(quick, ResourceIds.ib_torque));
        type(quick, ResourceIds.ib_angle, "400");
        // An angle of 400 is refused; 90 is accepted.
        assertFalse(enabled(quick, ResourceIds.btn_done));
        type(quick, ResourceIds.ib_angle, "90");
        type(quick, ResourceIds.ib_tolerance, "");
        // An empty tolerance also disables done.
        assertFalse(enabled(quick, ResourceIds.btn_done));
        type(quick, ResourceIds.ib_tolerance, "5");
        quick.findViewById(R.id.switch_rotation).performClick();
        click(quick, ResourceIds.btn_done);
        saved(form);

        Job job = currentJob();
        assertEquals("Quick torque 1", job.getName());
        assertEquals(1, job.getType());
        assertFalse(job.isFavorite());
        assertEquals(1, job.getTasks().get(0).getStartDelay());
        // The torque step keeps about 20 while its label is the chosen lbf.ft.
        assertEquals(20, steps(job, 0).get(0).getMinTorque(), 0.1);
        assertEquals("lbf.ft", steps(job, 0).get(0).getLabel());
        // The second step carries the 90 angle.
        assertEquals(90, steps(job, 0).get(1).getMinTorque(), 1e-9);
        // The tolerance is stored in preferences under TOLERANCE.
        assertEquals(5, PrefsUtils.getPrefs(form).getInt("TOLERANCE", 0));

        // Passes the form's result back to the main screen and resumes it. The wait then confirms
        // the tool's page lists the new job by name.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        main.restart().start().resume();
        waitFor(() -> find(main.get().getWindow().getDecorView(), "Quick torque 1") != null);
    }

    private static ViewPager pager(BaseFormActivity form) {
        return form.findViewById(ResourceIds.view_pager);
    }

    @Test
    public void singlePassPagesAreAddedFilledAndSaved() throws Exception {
        BaseFormActivity form = create(2);
        View first = page(form, 0);
        type(first, ResourceIds.ib_name, "Wheel hub");
        type(first, ResourceIds.ib_torque, "20");
        type(first, ResourceIds.ib_bolts, "2");
        // Filling name, torque and bolts on page 0 lets next add and show page 1.
        click(first, ResourceIds.tv_next_btn);
        assertEquals(1, pager(form).getCurrentItem());
        View second = page(form, 1);
        // next is disabled on the new page before it has been filled.
        assertFalse(enabled(second, ResourceIds.tv_next_btn));
        type(second, ResourceIds.ib_torque, "25");
        type(second, ResourceIds.ib_angle, "30");
        type(second, ResourceIds.ib_bolts, "1");
        click(second, ResourceIds.tv_previous_btn);
        assertEquals(0, pager(form).getCurrentItem());
        pick(first, ResourceIds.dd_units, 1);
        // Changing the unit on page 0 also converts page 1: 25 × 0.7376 ≈ 18.44, shown as 18.4.
        assertEquals("18.4", text(second, ResourceIds.ib_torque));
        click(first, ResourceIds.rl_save_btn);
        // Saving to favourites from page 0 is reflected in page 1's save title.
        assertEquals("Saved to favorites", ((TextView) second.findViewById(ResourceIds.btn_save_title)).getText().toString());
        click(first, ResourceIds.tv_next_btn);
        // Going forward to a page that already exists does not add one.
        assertEquals(2, form.sequenceAdapter.getCount());
        click(second, ResourceIds.btn_done);
        saved(form);

        Job job = currentJob();
        assertEquals("Wheel hub", job.getName());
        assertEquals(2, job.getType());
        assertTrue(job.isFavorite());
        assertEquals(2, job.getTasks().size());
        // The bolt count 2 from page 0 gives its group two bolts.
        assertEquals(2, job.getTasks().get(0).getBolts().size());
        assertEquals(20, steps(job, 0).get(0).getMinTorque(), 0.1);
        assertEquals(1, steps(job, 0).size());
        assertEquals(25, steps(job, 1).get(0).getMinTorque(), 0.1);
        assertEquals("lbf.ft", steps(job, 1).get(0).getLabel());
        assertEquals(30, steps(job, 1).get(1).getMinTorque(), 1e-9);
    }

    @Test
    public void multiPassBoltsAndPassesAreSaved() throws Exception {
        BaseFormActivity form = create(3);
        View first = page(form, 0);
        type(first, ResourceIds.ib_name, "Flange");
        // The multi-pass page takes two torque passes, an angle and a bolt count.
        type(first, ResourceIds.ib_torque_pass_a, "10");
        type(first, ResourceIds.ib_torque_pass_b, "20");
        type(first, ResourceIds.ib_angle, "45");
        type(first, ResourceIds.ib_bolts, "3");
        click(first, ResourceIds.tv_next_btn);
        View second = page(form, 1);
        type(second, ResourceIds.ib_torque_pass_a, "15");
        click(second, ResourceIds.btn_save_title);
        click(second, ResourceIds.iv_close);
        // Closing after changes brings up exit_alert; Cancel keeps the form open.
        choose(form, "exit_alert", "Cancel");
        assertFalse(form.isFinishing());
        click(second, ResourceIds.btn_done);
        saved(form);

        Job job = currentJob();
        assertEquals("Flange", job.getName());
        assertEquals(3, job.getType());
        assertTrue(job.isFavorite());
        assertEquals(3, job.getTasks().get(0).getBolts().size());
        List<TorqueSpec> passes = steps(job, 0);
        assertEquals(10, passes.get(0).getMinTorque(), 1e-9);
        assertEquals(20, passes.get(1).getMinTorque(), 1e-9);
        // The angle becomes the third step and carries group index 1.
        assertEquals(1, passes.get(2).getGroupIndex());
        assertEquals(45, passes.get(2).getMinTorque(), 1e-9);
        assertEquals(15, steps(job, 1).get(0).getMinTorque(), 1e-9);

        form = edit(job, "edit", 0);
        first = page(form, 0);
        // Reopening with "edit" loads the saved values back into the boxes, for example "10.0",
        // "20.0", "45" and "3".
        assertEquals("10.0", input(first, ResourceIds.ib_torque_pass_a));
        assertEquals("20.0", input(first, ResourceIds.ib_torque_pass_b));
        assertEquals("45", input(first, ResourceIds.ib_angle));
        assertEquals("3", input(first, ResourceIds.ib_bolts));
        click(first, ResourceIds.iv_close);
        // With nothing changed, closing finishes the form without an exit dialog.
        assertNull(dialog(form, "exit_alert"));
        assertTrue(form.isFinishing());
    }

    private BaseFormActivity quickTorque(String name, String torque) {
        // Fills only name and torque on a new quick-torque form; the tests then close or save it.
        BaseFormActivity form = create(1);
        type(quickForm(form), ResourceIds.ib_name, name);
        type(quickForm(form), ResourceIds.ib_torque, torque);
        return form;
    }

    @Test
    public void aNameInUseAsksBeforeOverwriting() throws Exception {
        BaseFormActivity form = quickTorque("Wheel", "20");
        click(quickForm(form), ResourceIds.btn_done);
        saved(form);
        long serial = current().getJobId();

        form = quickTorque("Wheel", "10");
        click(quickForm(form), ResourceIds.btn_done);
        // A second job named "Wheel" raises name_already_exists; Cancel keeps the form and leaves
        // the saved torque at 20.
        choose(form, "name_already_exists", "Cancel");
        assertFalse(form.isFinishing());
        assertEquals(20, steps(currentJob(), 0).get(0).getMinTorque(), 1e-9);

        click(quickForm(form), ResourceIds.btn_done);
        // Overwrite keeps one history row and the same job id, and replaces the torque with 10.
        choose(form, "name_already_exists", "Overwrite");
        saved(form);
        assertEquals(1, fresh.db.getJobHistoryDao().getAll().size());
        assertEquals(serial, current().getJobId());
        assertEquals(10, steps(currentJob(), 0).get(0).getMinTorque(), 1e-9);
    }

    @Test
    public void leavingWithChangesAsksToSave() throws Exception {
        BaseFormActivity form = quickTorque("Wheel", "20");
        click(quickForm(form), ResourceIds.iv_close);
        // Cancel on exit_alert keeps the form open.
        choose(form, "exit_alert", "Cancel");
        assertFalse(form.isFinishing());
        click(quickForm(form), ResourceIds.iv_close);
        // "Exit without saving" finishes the form and leaves no current job.
        choose(form, "exit_alert", "Exit without saving");
        assertTrue(form.isFinishing());
        assertNull(current());

        form = quickTorque("Wheel", "20");
        click(quickForm(form), ResourceIds.iv_close);
        // Save on exit_alert saves the job just as done would.
        choose(form, "exit_alert", "Save");
        saved(form);
        assertEquals("Wheel", current().getJobName());
    }

    /** Edits the favourite the way the favourites list's edit action does. */
    private BaseFormActivity editFavourite() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavsActivity.class);
        intent.putExtra("tool_id", tool.getTimestamp());
        FavsActivity favs = open(intent, FavsActivity.class);
        ViewCalls screen = new ViewCalls();
        // A separate presenter loads the favourites so the first Schedule can be handed to onEdit.
        new FavoritesPresenter(fresh.db, screen.as(FavoritesView.class)).loadFavorites();
        favs.onEdit(((List<Schedule>) screen.await("showFavorites")[0]).get(0));
        // The form opens from the intent that onEdit started.
        return open(shadowOf(favs).getNextStartedActivity());
    }

    private double favouriteTorque(long serial) {
        JobSchedule favourite = fresh.db.getJobHistoryDao().findById(serial);
        // Parses the stored favourite and returns the first step's min torque from the first
        // group's first bolt.
        return SequenceConverter.parseSequences(favourite, false).get(0).getBolts().get(0).getTasks().get(0).getMinTorque();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFavouriteIsSavedThenUsedJustThisTimeOrUpdated() throws Exception {
        BaseFormActivity form = quickTorque("Wheel", "20");
        click(quickForm(form), ResourceIds.rl_save_btn);
        // The save button's title changes once the job is marked as a favourite.
        assertEquals("Saved to favorites", ((TextView) quickForm(form).findViewById(ResourceIds.btn_save_title)).getText().toString());
        click(quickForm(form), ResourceIds.btn_done);
        saved(form);
        long serial = current().getJobId();
        assertTrue(currentJob().isFavorite());

        JobNamesTest.nextSecond();
        form = editFavourite();
        type(quickForm(form), ResourceIds.ib_torque, "25");
        click(quickForm(form), ResourceIds.btn_done);
        // "Just this time" saves a copy named "Wheel (1)" with 25 as the current job, and the
        // favourite keeps 20.
        choose(form, "Dialog Reorder Sequence", "Just this time");
        saved(form);
        assertEquals("Wheel (1)", current().getJobName());
        assertEquals(25, steps(currentJob(), 0).get(0).getMinTorque(), 1e-9);
        assertEquals(20, favouriteTorque(serial), 1e-9);

        form = editFavourite();
        type(quickForm(form), ResourceIds.ib_torque, "22");
        click(quickForm(form), ResourceIds.btn_done);
        // "Update favorite" keeps the favourite's serial as the current job and stores 22 in it.
        // The job row also still exists.
        choose(form, "Dialog Reorder Sequence", "Update favorite");
        saved(form);
        assertEquals(serial, current().getJobId());
        assertEquals(22, favouriteTorque(serial), 1e-9);
        assertNotNull(fresh.db.getJobDao().findById(serial));
    }

    @Test
    public void theToolsJobIsEditedAndExtendedFromItsPage() throws Exception {
        Job hub = TestJobs.quickTorque("Hub", 20);
        hub.getTasks().add(TestJobs.quickTorque("", 25).getTasks().get(0));
        hub.setType(2);
        hub.setFavorite(false);
        // Saves a two-group type 2 job that is not a favourite as this tool's current job.
        TestJobs.save(fresh.db, hub, tool.getTimestamp());

        BaseFormActivity form = edit(currentJob(), "edit", 1);
        assertEquals(1, pager(form).getCurrentItem());
        // Opening with index 1 shows the second group's 25 on page 1.
        assertEquals("25.0", text(page(form, 1), ResourceIds.ib_torque));
        type(page(form, 1), ResourceIds.ib_torque, "22");
        click(page(form, 1), ResourceIds.btn_done);
        saved(form);
        // Saving an edit keeps the job's serial.
        assertEquals(hub.getSerial(), current().getJobId());
        assertEquals(22, steps(currentJob(), 1).get(0).getMinTorque(), 1e-9);
        assertEquals("2", current().getJobDataVersion());

        // add_bolt opens on a new page 2, which after saving becomes a third group with 28.
        form = edit(currentJob(), "add_bolt", 0);
        assertEquals(2, pager(form).getCurrentItem());
        type(page(form, 2), ResourceIds.ib_torque, "28");
        click(page(form, 2), ResourceIds.btn_done);
        saved(form);
        assertEquals(3, currentJob().getTasks().size());
        assertEquals(28, steps(currentJob(), 2).get(0).getMinTorque(), 1e-9);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aJobIsEditedFromHistory() throws Exception {
        Job hub = TestJobs.quickTorque("Hub", 20);
        hub.setFavorite(false);
        TestJobs.save(fresh.db, hub, tool.getTimestamp());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
        intent.putExtra("tool_id", tool.getTimestamp());
        HistoryActivity history = open(intent, HistoryActivity.class);
        ViewCalls screen = new ViewCalls();
        new JobHistoryController(fresh.db, screen.as(JobHistoryView.class)).loadJobs();
        Job job = ((List<Job>) screen.await("showJobs")[0]).get(0);

        // Opening a job from history shows a popup, and its "Edit" entry opens the form.
        history.onJobClick(job, history.findViewById(ResourceIds.view_pager));
        shadowOf(Looper.getMainLooper()).idle();
        View edit = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Edit");
        while (!edit.hasOnClickListeners()) edit = (View) edit.getParent();
        edit.performClick();
        BaseFormActivity form = open(shadowOf(history).getNextStartedActivity());
        // The saved 20 reappears as "20.0" in the quick form.
        assertEquals("20.0", text(quickForm(form), ResourceIds.ib_torque));
        type(quickForm(form), ResourceIds.ib_torque, "18");
        click(quickForm(form), ResourceIds.btn_done);
        saved(form);
        assertEquals(hub.getSerial(), current().getJobId());
        assertEquals(18, steps(currentJob(), 0).get(0).getMinTorque(), 1e-9);
    }

    @Test
    public void anOfflineToolIsConnectedFirstOrTheJobKeptAsAFavourite() throws Exception {
        await(record.toDevice().disconnect2());
        BaseFormActivity form = quickTorque("Wheel", "20");
        click(quickForm(form), ResourceIds.btn_done);
        // With the tool disconnected, done asks through alert_connection. "Save to favorites"
        // finishes with RESULT_OK and marks the job as a favourite.
        choose(form, "alert_connection", "Save to favorites");
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(currentJob().isFavorite());

        await(record.toDevice().disconnect2());
        JobNamesTest.nextSecond();
        BaseFormActivity second = quickTorque("Hub", "20");
        click(quickForm(second), ResourceIds.btn_done);
        // "Try to connect" goes on to a name_already_exists dialog, answered with Ok. The job is
        // then saved as "Hub" and is not a favourite.
        choose(second, "alert_connection", "Try to connect");
        waitFor(() -> dialog(second, "name_already_exists") != null);
        choose(second, "name_already_exists", "Ok");
        saved(second);
        assertEquals("Hub", current().getJobName());
        assertFalse(currentJob().isFavorite());
    }

    @Test
    public void aPassTorqueTypedWithADecimalCommaIsSavedAsTyped() throws Exception {
        BaseFormActivity form = create(3);
        // A pass torque typed as "12,5" is stored as 12.5.
        type(page(form, 0), ResourceIds.ib_torque_pass_a, "12,5");
        click(page(form, 0), ResourceIds.btn_done);
        saved(form);
        assertEquals(12.5, steps(currentJob(), 0).get(0).getMinTorque(), 1e-9);
    }

    @Test
    public void anAngleAddedToASavedQuickJobAsksToSaveOnLeaving() throws Exception {
        Job hub = TestJobs.quickTorque("Hub", 20);
        hub.setFavorite(false);
        TestJobs.save(fresh.db, hub, tool.getTimestamp());
        BaseFormActivity form = edit(currentJob(), "edit", 0);
        // Adding an angle to a saved quick job counts as a change, so closing shows exit_alert and
        // the form stays open.
        type(quickForm(form), ResourceIds.ib_angle, "90");
        click(quickForm(form), ResourceIds.iv_close);
        assertNotNull(dialog(form, "exit_alert"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void sequenceFormsRefuseBadTolerancesAnglesAndTooManyBolts() {
        BaseFormActivity form = create(2);
        View first = page(form, 0);
        type(first, ResourceIds.ib_torque, "20");
        assertTrue(enabled(first, ResourceIds.btn_done));
        // A tolerance of 11 is refused and 10 is accepted.
        type(first, ResourceIds.ib_tolerance, "11");
        assertFalse(enabled(first, ResourceIds.btn_done));
        type(first, ResourceIds.ib_tolerance, "10");
        // An angle of 361 is refused and 360 is accepted.
        type(first, ResourceIds.ib_angle, "361");
        assertFalse(enabled(first, ResourceIds.btn_done));
        type(first, ResourceIds.ib_angle, "360");
        // Fifty bolts still allow done but disable next; 51 disables done.
        type(first, ResourceIds.ib_bolts, "50");
        assertTrue(enabled(first, ResourceIds.btn_done));
        assertFalse(enabled(first, ResourceIds.tv_next_btn));
        type(first, ResourceIds.ib_bolts, "51");
        assertFalse(enabled(first, ResourceIds.btn_done));

        form = create(3);
        first = page(form, 0);
        // Pass B alone is refused; it needs pass A first.
        type(first, ResourceIds.ib_torque_pass_b, "20");
        assertFalse(enabled(first, ResourceIds.btn_done));
        type(first, ResourceIds.ib_torque_pass_a, "20");
        assertTrue(enabled(first, ResourceIds.btn_done));
        // A pass B of 31 is above the 30 maximum and is refused.
        type(first, ResourceIds.ib_torque_pass_b, "31");
        assertFalse(enabled(first, ResourceIds.btn_done));
        type(first, ResourceIds.ib_torque_pass_b, "");
        // With pass B empty, a tolerance of 0 is refused.
        type(first, ResourceIds.ib_tolerance, "0");
        assertFalse(enabled(first, ResourceIds.btn_done));
    }
}

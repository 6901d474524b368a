/*
 * Starts the app from its launcher under Robolectric, with a StandInTool connected and added to
 * the app's toolbox in setUp, then checks what the tool page shows and what it writes to the
 * tool's characteristics. openToolPage saves a job for the tool, accepts the terms and follows the
 * launcher into BaseMainActivity, whose pager holds the ToolJobFragment that page() finds. waitFor
 * and settle advance the main looper while real time passes, so work queued by taps and tool
 * events runs before checks. tighten, notify and set act as the tool; dialog, confirm, choose and
 * cardMenu act as the person.
 */
package com.alriria.common.iattools.lib.fragments;

import static com.quarirex.toolbox.ToolboxFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleUtil2;
import app.ble.DeviceRecord;
import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.R;
import com.alriria.common.iattools.lib.TestJobs;
import com.alriria.common.iattools.lib.activities.BaseFormActivity;
import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.activities.HistoryActivity;
import com.alriria.common.iattools.lib.activities.JobSequenceSelectionActivity;
import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.ItemTouchCallback;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.adapters.SelectableAdapter;
import com.alriria.common.iattools.lib.utils.customviews.FormInputBox;
import com.alriria.common.iattools.lib.utils.customviews.TaskCard;
import com.alriria.common.iattools.lib.utils.customviews.WrenchHeaderView;
import com.alriria.stubs.device.StandInTool;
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

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The tool page's jobs, from the app's start, against the stand-in tool added as the app adds it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class ToolJobFragmentTest {
    /**
     * A fresh app database for each test: openToolPage saves its job into it, and tests read back
     * saved jobs and history rows.
     */
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInTool tool;
    private DeviceRecord<ToolSettings> record;
    private BaseMainActivity main;
    private ActivityController<BaseMainActivity> mainController;
    /**
     * Holds the main screens' controllers for closeApp to destroy; the launcher activity and the
     * form screen are not recorded here.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both Bluetooth permissions are granted before the tool is scanned and connected; one
        // test denies them again later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ToolboxFixture.start();
        tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        record = ToolboxFixture.scanFor(tool);
        ToolboxFixture.connect(record);
        // The connected record is added to the app's toolbox as the app adds a tool, and setUp
        // waits for that to finish.
        await(Application.getDeviceManager().getToolbox().addDevice(record));
    }

    @After
    public void tearDown() {
        // Screens are destroyed while the fixture is still running, and only then does the fixture
        // stop.
        closeApp();
        ToolboxFixture.stop();
    }

    // ---- the app as a person drives it

    /** The screens leave, so nothing of theirs stays registered with the toolbox. */
    private void closeApp() {
        // Lifecycle order pause, stop, destroy, as Android takes a leaving screen.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    /** Starts the app from its launcher (terms accepted earlier) with job linked to the tool. */
    private void openToolPage(Job job) throws Exception {
        // Any screen from an earlier call leaves first, so only one main screen is live.
        closeApp();
        // The job is linked to the tool through the tool's pairing state.
        TestJobs.save(fresh.db, job, record.getPairingState());
        PrefsUtils.editPrefs(context, e -> {
            // With the terms agreed, the launcher activity goes straight on and starts the main
            // screen, whose intent is taken below.
            e.putBoolean("TERMS_AND_PRIVACY_AGREE", true);
            return null;
        });
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class comes from the package's launch intent, and the activity is built
        // through create, start and resume.
        Activity legal = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // visible attaches the window so that views report isShown, which choose relies on.
        mainController = Robolectric.buildActivity(BaseMainActivity.class, shadowOf(legal).getNextStartedActivity()).setup().visible();
        main = mainController.get();
        opened.add(mainController);
        // Waits for the page fragment and its view inside the main pager.
        waitFor(() -> page() != null && page().getView() != null);
        settle(); // the main screen loads its tools again on resume, which builds the page anew
    }

    private ToolJobFragment page() {
        Fragment pager = main.getSupportFragmentManager().findFragmentByTag("fragment_main_pager");
        // Null while the pager is missing or not yet added; callers poll until it is not.
        if (pager == null || !pager.isAdded()) return null;
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // Only a ToolJobFragment that has a view counts, so one still being built is skipped.
            if (f instanceof ToolJobFragment && f.getView() != null) return (ToolJobFragment) f;
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds, each advancing the main looper 10 ms and sleeping 10 ms of real time,
        // about 20 s in all. The loop stops early once the condition holds.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last idle runs whatever the final round posted, before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A condition still false after all rounds fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    private static void settle() throws InterruptedException {
        // A fixed 50 rounds, about half a second of looper and real time, with no condition to
        // stop on.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private DialogFragment dialog(String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        Fragment pager = main.getSupportFragmentManager().findFragmentByTag("fragment_main_pager");
        // When the activity's manager has no fragment with this tag, the pager's child fragment
        // manager is searched too.
        if (f == null && pager != null) f = pager.getChildFragmentManager().findFragmentByTag(tag);
        // A fragment that is not a DialogFragment, or is no longer added, reads as absent.
        return f instanceof DialogFragment && f.isAdded() ? (DialogFragment) f : null;
    }

    /** Waits for the dialog and presses its positive button. */
    private void confirm(String tag) throws InterruptedException {
        // The fragment can be added before its Dialog exists, so the wait covers both.
        waitFor(() -> dialog(tag) != null && dialog(tag).getDialog() != null);
        dialog(tag).getDialog().findViewById(ResourceIds.positive_button).performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WrenchHeaderView header() {
        return find(page().getView(), WrenchHeaderView.class).get(0);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first: the view itself comes before its children, and children in order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private boolean written(String service, String characteristic, byte... value) {
        // Compares with the last value the tool holds for that characteristic.
        return Arrays.equals(value, tool.get(service, characteristic));
    }

    /** The person tightens the tool's running step to torque N.m and angle degrees. */
    private void tighten(double torque, double angle) throws InterruptedException {
        // Converts to thousandths and tenths: tighten(30.5, 92) gives tool.tighten(30500, 920).
        tool.tighten((int) Math.round(torque * 1000), (int) Math.round(angle * 10));
        settle();
    }

    /** Presses the option or menu entry showing label, as a tap on its row. */
    private static void choose(View root, String label) {
        for (TextView v : find(root, TextView.class)) {
            // Only a shown view with exactly this text counts.
            if (v.getText().toString().equals(label) && v.isShown()) {
                // Climbs from the text to the first ancestor with a click listener, which is the
                // row a tap would hit.
                View row = v;
                while (!row.hasOnClickListeners()) row = (View) row.getParent();
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private View window(String dialogTag) {
        // The dialog's decor view, used to search the dialog's own views.
        return dialog(dialogTag).getDialog().getWindow().getDecorView();
    }

    private List<TaskCard> cards() {
        return find(page().getView(), TaskCard.class);
    }

    /** Opens the card's menu and picks an entry. */
    private void cardMenu(int card, int entry) throws InterruptedException {
        // The card's menu button opens a popup, and the entry is picked by its label from the
        // newest popup window.
        cards().get(card).findViewById(R.id.task_card_menu_btn).performClick();
        settle();
        choose(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), context.getString(entry));
        settle();
    }

    /**
     * Every bolt gets one torque spec per value, labelled N.m, plus an angle spec with group index
     * 1 when angle is above zero. The repeat frequency is the bolt count, so group(2, {25, 45},
     * 90) gives two bolts of three specs each.
     */
    private static TaskGroup group(int bolts, double[] torques, double angle) {
        List<Bolt> list = new ArrayList<>();
        for (int b = 0; b < bolts; b++) {
            List<TorqueSpec> tasks = new ArrayList<>();
            for (double t : torques) {
                TorqueSpec spec = new TorqueSpec();
                spec.setMinTorque(t);
                spec.setLabel("N.m");
                tasks.add(spec);
            }
            if (angle > 0) {
                TorqueSpec spec = new TorqueSpec();
                spec.setMinTorque(angle);
                spec.setGroupIndex(1);
                tasks.add(spec);
            }
            list.add(new Bolt(tasks));
        }
        TaskGroup group = new TaskGroup();
        group.setBolts(list);
        group.setRepeatFrequency(bolts);
        return group;
    }

    private static Job job(String name, int type, TaskGroup... groups) {
        Job job = new Job();
        job.setName(name);
        job.setType(type);
        job.setTasks(new ArrayList<>(Arrays.asList(groups)));
        return job;
    }

    /** Flange: two bolts at 30 N.m, then one at 40 N.m and 90 degrees. */
    private static Job flange() {
        return job("Flange", 2, group(2, new double[]{30}, 0), group(1, new double[]{40}, 90));
    }

    /** After the page connects, the person confirms the connection. */
    private void confirmConnected() throws InterruptedException {
        confirm("alert_connected");
    }

    /** The tool goes out of reach, and the app has seen it go. */
    private void dropLink() throws InterruptedException {
        tool.dropLink();
        // Waits until the app's side of the link has seen the drop, not just the tool.
        waitFor(() -> !record.toDevice().isConnected());
    }

    /** With the page open, the link drops; the person taps the header to connect again. */
    private void reconnectFromHeader() throws InterruptedException {
        dropLink();
        // Waits for the header's reconnect control before tapping it.
        waitFor(() -> header().findViewById(ResourceIds.fl_reconnect).getVisibility() == View.VISIBLE);
        header().findViewById(ResourceIds.fl_reconnect).performClick();
    }

    /** Android tells the apps that Bluetooth went off or on. */
    private void bluetoothState(int state) {
        // Only the broadcast is sent; the adapter's enabled state is set separately.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** The job the app wrote is running on the tool once the start command came in. */
    private void awaitJobStarted(byte... start) throws InterruptedException {
        // The start bytes differ by job: these tests expect 0x47, 0 for the flange and head jobs,
        // and 0x52, 0 for quick torque.
        waitFor(() -> written("sequence", "command", start));
        // Gives the page time to catch up with the running job.
        settle();
    }

    // ---- 1. connect, reconnect, Bluetooth off, header

    @Test
    public void theHeaderShowsTheToolAndWhenTheLinkDropsMidJobTappingItReconnectsWhereTheToolIs() throws Exception {
        openToolPage(flange());
        awaitJobStarted((byte) 0x47, (byte) 0);
        assertEquals("FACOM Torque Wrench S", text(header(), ResourceIds.tv_name));
        assertEquals(View.VISIBLE, header().findViewById(ResourceIds.iv_battery).getVisibility());
        assertEquals(View.GONE, header().findViewById(ResourceIds.fl_reconnect).getVisibility());
        // Bolt 1 is tightened before the link drops.
        tighten(30.5, 0);

        dropLink();
        waitFor(() -> header().findViewById(ResourceIds.fl_reconnect).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, header().findViewById(ResourceIds.iv_battery).getVisibility());
        // The tool's command is cleared, so any start the page writes after reconnecting would
        // show up.
        tool.set("sequence", "command", new byte[]{0});
        header().findViewById(ResourceIds.fl_reconnect).performClick();
        waitFor(() -> dialog("alert_connected") != null);
        // The connection dialog names the tool by its display name.
        assertEquals("FACOM Torque Wrench S", text(window("alert_connected"), ResourceIds.message_txt));
        confirmConnected();

        // the tool still holds this job: the page goes on at the tool's bolt without rewriting it
        waitFor(() -> "action_start".equals(cards().get(1).getStatus()));
        assertEquals(View.GONE, header().findViewById(ResourceIds.fl_reconnect).getVisibility());
        assertEquals("30.5 / 30.0 N.m", text(cards().get(0), R.id.tv_torque_target));
        // Still the cleared value: no start command was written.
        assertArrayEquals(new byte[]{0}, tool.get("sequence", "command"));
        waitFor(() -> {
            // The live reading is sent again on every poll until the header shows it as 10.0 of
            // the 30.0 N.m target.
            tool.notify("torque", "current", new byte[]{(byte) 0x10, 0x27, 0, 0});
            return text(header(), ResourceIds.tv_job_progress).equals("10.0 / 30.0 N.m");
        });
    }

    @Test
    public void withBluetoothOffTappingTheHeaderAsksToTurnItOnAndThenConnects() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);
        // The shadow adapter is switched off first, and then the app is told by broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        waitFor(() -> header().findViewById(ResourceIds.fl_reconnect).getVisibility() == View.VISIBLE);

        header().findViewById(ResourceIds.fl_reconnect).performClick();
        waitFor(() -> dialog("ble_enable_alert") != null);
        assertEquals(context.getString(StringIds.pairing_Bluetooth_off_alert_title), text(window("ble_enable_alert"), ResourceIds.title_txt));
        // Pressing the positive button turns the adapter on, as the next check confirms.
        confirm("ble_enable_alert");

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The on broadcast follows, after which the connection dialog is awaited.
        bluetoothState(BluetoothAdapter.STATE_ON);
        waitFor(() -> dialog("alert_connected") != null);
    }

    @Test
    public void withoutTheBluetoothPermissionTheAppAsksForItAndConnectsOnceGranted() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);
        String[] bluetooth = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        // Denied after the page first connected, so only the reconnect meets the missing
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(bluetooth);
        // the page asks at most twice per process; this is a fresh one (Robolectric keeps statics)
        Field asked = ToolJobFragment.class.getDeclaredField("permissionRequests");
        asked.setAccessible(true);
        // Zero means no request has been made yet.
        asked.setInt(null, 0);

        reconnectFromHeader();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(bluetooth, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(bluetooth);
        // Robolectric records permission requests without answering them, so the grant is
        // delivered to the activity by hand.
        main.onRequestPermissionsResult(request.requestCode, bluetooth, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> dialog("alert_connected") != null);
    }

    @Test
    public void whenTheToolIsOutOfReachTheAppSaysSoAndTriesAgainOnRequest() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);
        // Out of range, so the reconnect attempt fails.
        tool.inRange = false;
        reconnectFromHeader();
        // The retry dialog's tag starts with alert_connect_again and may go on, so it is matched
        // by prefix. String.valueOf keeps fragments with no tag from throwing.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> String.valueOf(f.getTag()).startsWith("alert_connect_again")));
        String again = main.getSupportFragmentManager().getFragments().stream().map(Fragment::getTag).filter(t -> String.valueOf(t).startsWith("alert_connect_again")).findFirst().get();
        assertEquals(context.getString(StringIds.unable_to_connect), text(window(again), ResourceIds.title_txt));

        tool.inRange = true;
        // Back in range, confirming the retry leads to the connection dialog.
        confirm(again);
        confirmConnected();
        waitFor(() -> header().findViewById(ResourceIds.fl_reconnect).getVisibility() == View.GONE);
    }

    // ---- 2. quick torque

    @Test
    public void quickTorqueSendsTheTargetAndShowsLiveProgressAndTheResult() throws Exception {
        Job quick = TestJobs.quickTorque("Wheel nuts", 50);
        quick.setFavorite(false);
        openToolPage(quick);
        awaitJobStarted((byte) 0x52, (byte) 0);
        byte[] task = tool.get("sequence", "value");
        // The step value holds the target at offset 1: 50 N.m as 50000.
        assertEquals(50000, BleUtil2.readUnsignedInt(task, 1, false));
        assertEquals(1, task[8]);

        // A little-endian live reading of 31500 shows as 31.5 of the 50.0 N.m target.
        tool.notify("torque", "current", ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(31500).array());
        waitFor(() -> text(header(), ResourceIds.tv_job_progress).equals("31.5 / 50.0 N.m"));
        tighten(50.5, 0);

        TaskCard card = cards().get(0);
        assertEquals(context.getString(StringIds.target_torque), text(card, R.id.tv_torque_status));
        assertEquals("50.5 / 50.0 N.m", text(card, R.id.tv_torque_target));

        // a new target: the person edits the card on its form and is back on the page
        cardMenu(0, StringIds.edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The main screen is paused and stopped while the form covers it.
        mainController.pause().stop();
        BaseFormActivity form = Robolectric.buildActivity(BaseFormActivity.class, edit).setup().visible().get();
        ((EditText) ((FormInputBox) form.findViewById(ResourceIds.ib_torque)).getEditText()).setText("20");
        settle();
        form.findViewById(ResourceIds.btn_done).performClick();
        waitFor(form::isFinishing);
        // The form's result is passed to the main screen by hand.
        shadowOf(main).receiveResult(edit, shadowOf(form).getResultCode(), null);
        // Once back on the page, the tool must receive the edited target: 20 N.m as 20000.
        mainController.restart().resume();
        waitFor(() -> BleUtil2.readUnsignedInt(tool.get("sequence", "value"), 1, false) == 20000);
    }

    @Test
    public void aResultIsShownUnderReachedOrOverAsTheToolRatesIt() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);

        // 41 and 58 N.m fall below and above the 50 N.m target.
        tighten(41, 0);
        assertEquals(context.getString(StringIds.undertorqued), text(cards().get(0), R.id.tv_torque_status));
        tighten(58, 0);
        assertEquals(context.getString(StringIds.overtorqued), text(cards().get(0), R.id.tv_torque_status));
    }

    // ---- 3. sequence jobs

    @Test
    public void aSinglePassJobGoesThroughTheBoltsAsTheToolReportsThemAndStartsFromAChosenBolt() throws Exception {
        Job flange = flange();
        openToolPage(flange);
        awaitJobStarted((byte) 0x47, (byte) 0);
        // Three cards: the two bolts of the first group and the one bolt of the second.
        assertEquals(3, cards().size());
        assertEquals("action_start", cards().get(0).getStatus());

        tighten(30.5, 0);
        assertEquals("30.5 / 30.0 N.m", text(cards().get(0), R.id.tv_torque_target));
        // The reported result moves the page on to the second bolt.
        assertEquals("action_start", cards().get(1).getStatus());

        cardMenu(2, StringIds.start);
        // Starting from card 2 writes the start command with 2 as its second byte.
        waitFor(() -> written("sequence", "command", (byte) 0x47, (byte) 2));
        // The skipped second bolt is shown as undertorqued.
        waitFor(() -> context.getString(StringIds.undertorqued).equals(text(cards().get(1), R.id.tv_torque_status)));
        for (int i = 0; i < 4; i++) settle(); // the page syncs the tool's log meanwhile

        // The third bolt: 41 against 40 N.m, and 92 degrees, which the header shows against its
        // 90.
        tighten(41, 92);
        assertEquals("92.0° / 90°", text(header(), ResourceIds.tv_job_progress));

        // the tool is done with the sequence and back at its first bolt: the page starts over
        waitFor(() -> "30.0 N.m".equals(text(cards().get(0), R.id.tv_torque_target)));
        assertEquals("action_start", cards().get(0).getStatus());
        // after each result the page synced the tool's log into the job's history: bolt 1, then
        // bolt 3 with its angle, in tenths (job index, step, target, achieved)
        JobRecord event = fresh.db.getNotificationDao().getAll().get(0);
        assertEquals(1, fresh.db.getNotificationDao().getAll().size());
        assertEquals(String.valueOf(flange.getSerial()), event.getName());
        // The same number as flange's job type 2; the quick-torque rows in HistoryUtilsTest carry
        // "1".
        assertEquals("2", event.getSource());
        List<String> results = new ArrayList<>();
        for (TighteningResult r : SequenceConverter.parseHistory(event)) {
            // Step 0 rows show the achieved torque, other steps the reached angle.
            results.add(r.getProgramNumber() + " " + r.getStepNumber() + " " + (int) r.getPeakTorque() + " " + (int) (r.getStepNumber() == 0 ? r.getTargetTorque() : r.getMaxAngle()));
        }
        // Bolt 1 at 30.0 reaching 30.5, then the third bolt (index 2) at 40.0 reaching 41.0 and at
        // 90 degrees reaching 92.0. The skipped second bolt, index 1, has no entry.
        assertEquals(List.of("0 0 300 305", "2 0 400 410", "2 1 900 920"), results);
    }

    @Test
    public void aMultiPassJobRunsEachPassOverAllBoltsAndTheAnglePassLast() throws Exception {
        // One group of two bolts, each at 25 then 45 N.m, plus 90 degrees.
        openToolPage(job("Head", 3, group(2, new double[]{25, 45}, 90)));
        awaitJobStarted((byte) 0x47, (byte) 0);
        byte[] last = tool.get("sequence", "value");
        // The last step written has index 5: two bolts times three specs give six steps, numbered
        // 0 to 5.
        assertEquals(5, last[0]);
        // The short at offset 5 holds the angle in tenths, 900 for 90 degrees.
        assertEquals(900, BleUtil2.readUnsignedShort(last, 5, false));
        assertEquals(0x43, last[9]);

        // Card order follows the passes: both bolts at 25, then both at 45, then the angle pass on
        // card 4.
        tighten(25.2, 0);
        assertEquals("25.2 / 25.0 N.m", text(cards().get(0), R.id.tv_torque_target));
        assertEquals("action_start", cards().get(1).getStatus());
        tighten(25.1, 0);
        assertEquals("action_start", cards().get(2).getStatus());
        tighten(45.3, 0);
        tighten(45.2, 0);
        assertEquals("action_start", cards().get(4).getStatus());
        tighten(45.1, 91);
        assertEquals("91.0° / 90.0°", text(cards().get(4), R.id.tv_angle_target));
    }

    // ---- 4. edit the sequence on the page

    @Test
    public void reorderingTheBoltsSavesTheNewOrderAndWritesItToTheTool() throws Exception {
        Job flange = flange();
        openToolPage(flange);
        awaitJobStarted((byte) 0x47, (byte) 0);
        cardMenu(0, StringIds.reorder);
        // The reorder list is the RecyclerView whose adapter is a SelectableAdapter.
        RecyclerView groups = find(page().getView(), RecyclerView.class).stream().filter(r -> r.getAdapter() instanceof SelectableAdapter).findFirst().get();
        // the person drags the first group below the second
        new ItemTouchCallback((SelectableAdapter) groups.getAdapter()).onMove(groups, groups.findViewHolderForAdapterPosition(0), groups.findViewHolderForAdapterPosition(1));
        // Cleared so the wait below sees the start written after the reorder is accepted.
        tool.set("sequence", "command", new byte[]{0});
        page().getView().findViewById(ResourceIds.iv_accept_reorder).performClick();

        awaitJobStarted((byte) 0x47, (byte) 0);
        // the tool's last step is now a 30 N.m bolt of the group that came first
        assertEquals(30000, BleUtil2.readUnsignedInt(tool.get("sequence", "value"), 1, false));
        String saved = fresh.db.getJobHistoryDao().findById(flange.getSerial()).getJobData();
        // The saved job data now has the 40.0 group before the 30.0 one; on failure, the message
        // shows the data.
        assertTrue(saved, saved.indexOf("40.0") < saved.indexOf("30.0"));
    }

    @Test
    public void aCancelledReorderOfAMultiPassJobKeepsTheBoltNumbers() throws Exception {
        // Three cards: the 25 N.m bolt, then two bolts at 40.
        openToolPage(job("Head", 3, group(1, new double[]{25}, 0), group(2, new double[]{40}, 0)));
        awaitJobStarted((byte) 0x47, (byte) 0);
        cardMenu(0, StringIds.reorder);
        RecyclerView groups = find(page().getView(), RecyclerView.class).stream().filter(r -> r.getAdapter() instanceof SelectableAdapter).findFirst().get();
        new ItemTouchCallback((SelectableAdapter) groups.getAdapter()).onMove(groups, groups.findViewHolderForAdapterPosition(0), groups.findViewHolderForAdapterPosition(1));
        page().getView().findViewById(ResourceIds.iv_cancel_reorder).performClick();
        settle();
        List<String> steps = new ArrayList<>();
        for (TaskCard card : cards()) steps.add(text(card, R.id.tv_step));
        // Step numbers stay 1, 2, 3 after the drag is cancelled.
        assertEquals(List.of("1", "2", "3"), steps);
    }

    @Test
    public void editingATaskOpensTheFormOnThatGroupAndDeletingABoltAsksFirst() throws Exception {
        Job flange = flange();
        openToolPage(flange);
        awaitJobStarted((byte) 0x47, (byte) 0);
        cardMenu(2, StringIds.edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("edit", edit.getStringExtra("action_sequence"));
        // Card 2 is the single bolt of the second group, so the form opens on group index 1.
        assertEquals(1, edit.getIntExtra("task_group_index", -1));

        // Card 1 is the second bolt of the first group.
        cardMenu(1, StringIds.delete);
        waitFor(() -> dialog("Some tag") != null);
        assertEquals(context.getString(StringIds.delete_item), text(window("Some tag"), ResourceIds.title_txt));
        confirm("Some tag");
        waitFor(() -> cards().size() == 2);
        // The first group's repeat frequency, which is its bolt count, drops from 2 to 1 in the
        // saved job.
        waitFor(() -> SequenceConverter.parseSequences(fresh.db.getJobHistoryDao().findById(flange.getSerial()), false).get(0).getRepeatFrequency() == 1);
    }

    // ---- 5. the job held on the tool

    /** Meanwhile another person's job 777 (version 1), two bolts at 35 N.m, went onto the tool; the page connects to it. */
    private void reconnectToAnotherJobOnTheTool() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);
        // the other person's phone writes its job as the app does
        await(record.toDevice().writeCharacteristicByUuid("sequence", "command", new byte[]{0x4D}));
        await(record.toDevice().writeCharacteristicByUuid("sequence", "identification", ByteBuffer.allocate(8).putInt(0x12345601).putInt(777).array()));
        for (int bolt = 1; bolt <= 2; bolt++) {
            // Byte 0 is the step index and byte 8 the bolt number; both bolts target 35000, that
            // is 35 N.m.
            await(record.toDevice().writeCharacteristicByUuid("sequence", "value", ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) (bolt - 1)).putInt(35000).putShort((short) 0).put((byte) 0).put((byte) bolt).put((byte) 0).array()));
        }
        // Cleared, so a start the page writes later can be told apart.
        tool.set("sequence", "command", new byte[]{0});
        reconnectFromHeader();
        confirmConnected();
        // With another job on the tool, the page asks what to do in the alert_edit dialog.
        waitFor(() -> dialog("alert_edit") != null);
    }

    @Test
    public void theJobHeldOnTheToolIsReadIntoTheEditor() throws Exception {
        reconnectToAnotherJobOnTheTool();
        choose(window("alert_edit"), context.getString(StringIds.reconnect_import_job_option));

        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Job read = shadowOf(main).getNextStartedActivity().getParcelableExtra("job");
        // The editor receives the tool's job: serial 777, type 2, two bolts at 35 N.m.
        assertEquals(777, read.getSerial());
        assertEquals(2, read.getType());
        assertEquals(2, read.getTasks().get(0).getBolts().size());
        assertEquals(35, read.getTasks().get(0).getBolts().get(1).getTasks().get(0).getMinTorque(), 0);
    }

    @Test
    public void theJobHeldOnTheToolCanBeOverwrittenWithTheAppsJob() throws Exception {
        reconnectToAnotherJobOnTheTool();
        choose(window("alert_edit"), context.getString(StringIds.overwrite));

        awaitJobStarted((byte) 0x52, (byte) 0);
        // The tool's identification, read from offset 4, now carries the job id the app stores for
        // this tool.
        assertEquals(fresh.db.getCurrentDeviceJobDao().findJobByDeviceId(String.valueOf(record.getPairingState())).getJobId(),
                BleUtil2.readUnsignedInt(tool.get("sequence", "identification"), 4, true));
        // The app's 50 N.m step has replaced the other job's.
        assertEquals(50000, BleUtil2.readUnsignedInt(tool.get("sequence", "value"), 1, false));
    }

    // ---- 6. the wrench menu

    private View wrenchMenu() throws InterruptedException {
        // The menu opens as WrenchMenuFragment in the page's child fragment manager, and it is
        // opened anew before each entry.
        page().getView().findViewById(ResourceIds.main_fab).performClick();
        waitFor(() -> page().getChildFragmentManager().findFragmentByTag(WrenchMenuFragment.TAG) != null);
        return ((DialogFragment) page().getChildFragmentManager().findFragmentByTag(WrenchMenuFragment.TAG)).getDialog().getWindow().getDecorView();
    }

    @Test
    public void theWrenchMenuLocatesTheToolAndLeadsToHistorySequenceAndQuickTorque() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);
        tighten(50.5, 0);

        wrenchMenu().findViewById(ResourceIds.locate_fab).performClick();
        // Locate writes these bytes to the user service's user_command characteristic.
        waitFor(() -> written("user", "user_command", (byte) 0, (byte) 1, (byte) 0x0A, (byte) 0x0F));

        wrenchMenu().findViewById(ResourceIds.history_fab).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        // History opens for this tool, identified by its pairing state.
        assertEquals(record.getPairingState(), history.getLongExtra("tool_id", -1));
        wrenchMenu().findViewById(ResourceIds.sequence_fab).performClick();
        assertEquals(JobSequenceSelectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        wrenchMenu().findViewById(ResourceIds.quick_torque_fab).performClick();
        Intent quick = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseFormActivity.class.getName(), quick.getComponent().getClassName());
        // Quick torque opens the form with job type 1.
        assertEquals(1, quick.getIntExtra("job_type", 0));
    }

    @Test
    public void aTighteningMadeWhileAwayLandsInTheHistoryWhenThePageConnects() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);
        dropLink();
        waitFor(() -> header().findViewById(ResourceIds.fl_reconnect).getVisibility() == View.VISIBLE);
        // A tightening of 50.2 N.m is logged while the app cannot see the tool.
        tool.tighten(50200, 0);

        header().findViewById(ResourceIds.fl_reconnect).performClick();
        confirmConnected();
        waitFor(() -> fresh.db.getNotificationDao().getAll().size() == 1);
        // The row's tag carries the achieved 50.2 N.m in tenths, as 502.
        assertTrue(fresh.db.getNotificationDao().getAll().get(0).getTag().contains("502"));
        assertEquals("Wheel nuts", fresh.db.getNotificationDao().getAll().get(0).getPayload());
    }

    // ---- 7. calibration

    @Test
    public void aCalibrationWarningShowsOnConnectWhenTheCalibrationIsOverdue() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);
        // Gives the tool a calibration that the app treats as overdue.
        ToolboxFixture.calibratedInNovember2023(tool);
        reconnectFromHeader();
        confirm("alert_connected");
        waitFor(() -> dialog("CALIBRATION_NOTIFICATION_TAG") != null);
        assertEquals(context.getString(StringIds.calibration_overdue), text(window("CALIBRATION_NOTIFICATION_TAG"), ResourceIds.title_txt));
    }

    @Test
    public void aToolCalibratedLatelyConnectsWithoutACalibrationWarning() throws Exception {
        openToolPage(TestJobs.quickTorque("Wheel nuts", 50));
        awaitJobStarted((byte) 0x52, (byte) 0);
        // The log_info command is cleared, so the wait below sees the page's next write.
        tool.set("log_info", "command", new byte[]{0});
        reconnectFromHeader();
        confirm("alert_connected");
        // no notice to confirm: the page goes on to sync the history
        waitFor(() -> written("log_info", "command", (byte) 0xE0));
        assertEquals(null, dialog("CALIBRATION_NOTIFICATION_TAG"));
    }
}

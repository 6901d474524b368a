/*
 * Robolectric tests of the history screen. Its view pager has an events tab at position 0, holding
 * tightenings read from a tool's log, and a jobs-created tab at position 1; each has quick,
 * sequence and all sub-tabs. saveJobs stores two jobs and one tightening. The screen is opened
 * either by intent or through the main screen's tool menu, and shown() then waits until the jobs
 * tab lists 2 and the events tab lists 1. Pages are found by the "android:switcher:<pager
 * id>:<position>" tag that FragmentPagerAdapter gives them, and sub-pages by their filter-type
 * argument.
 */
package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.TestJobs.quickTorque;
import static com.alriria.common.iattools.lib.TestJobs.save;
import static com.alriria.common.iattools.lib.activities.ScreenActions.chooseFromMenu;
import static com.alriria.common.iattools.lib.activities.ScreenActions.day;
import static com.alriria.common.iattools.lib.activities.ScreenActions.find;
import static com.alriria.common.iattools.lib.activities.ScreenActions.otherDay;
import static com.alriria.common.iattools.lib.activities.ScreenActions.pickDays;
import static com.alriria.common.iattools.lib.activities.ScreenActions.texts;
import static com.alriria.common.iattools.lib.activities.ScreenActions.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.resources2.ResourceIds;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.google.android.material.tabs.TabLayout;
import com.alriria.common.iattools.lib.database.history.HistoryUtils;
import com.alriria.common.iattools.lib.fragments.ReportFilterFragment;
import com.alriria.common.iattools.lib.fragments.ToolJobFragment;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.items.ItemEvent;
import com.alriria.common.iattools.lib.utils.items.ItemJob;
import com.alriria.stubs.device.StandInTool;
import com.quarirex.toolbox.ToolboxFixture;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class HistoryActivityTest {
    /**
     * Used both as pager positions and as the report type that the report intent must carry.
     */
    private static final int EVENTS = 0, JOBS_CREATED = 1;
    /**
     * A JUnit rule; fresh.db holds the jobs saved here and is where started jobs are checked.
     */
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    private HistoryActivity screen;
    private ActivityController<HistoryActivity> controller;

    /**
     * Stops the toolbox fixture after each test.
     */
    @After
    public void stopTheToolbox() {
        ToolboxFixture.stop();
    }

    /**
     * A quick-torque tightening of job, in tenths of N.m (the log's default precision), stored as
     * HistoryUtils stores what it reads from the tool's log.
     */
    static void tighten(Job job, double torqueTenthsNm) {
        // The job's serial and type are carried in the result's duration and error-code fields.
        // Peak and target are the same value, with a fixed 10 rotations.
        TighteningResult result = new TighteningResult();
        result.setDurationMs(job.getSerial());
        result.setErrorCode(job.getType());
        result.setPeakTorque(torqueTenthsNm);
        result.setTargetTorque(torqueTenthsNm);
        result.setRotations(10);
        // Stored through the same call HistoryUtils uses for what it reads from a tool, so it
        // appears on the events tab.
        HistoryUtils.saveHistory("1", "1", Collections.singletonList(result), "00:11:22:33:44:55", "SN-0042");
    }

    /**
     * A quick job created on another day of this month, with a tightening from the tool, and a
     * multi-pass sequence created today, both made on another tool.
     */
    private void saveJobs() throws Exception {
        Job wheelNuts = quickTorque("Wheel nuts", 120);
        // Created on another day, so a jobs-tab filter on that day keeps only Wheel nuts.
        wheelNuts.setCreateTime(otherDay());
        save(fresh.db, wheelNuts, 7);
        Job headBolts = quickTorque("Head bolts", 60);
        // Type 3 is expected to put Head bolts on the sequence sub-tab.
        headBolts.setType(3);
        headBolts.setSerial(wheelNuts.getSerial() + 1);
        save(fresh.db, headBolts, 7);
        // 1205 tenths of N.m is expected to show as a target of "120.5 N.m".
        tighten(wheelNuts, 1205);
    }

    private void shown() throws InterruptedException {
        // Both tabs load asynchronously, so this waits until the jobs tab has 2 names and the
        // events tab has 1.
        waitFor(() -> list(JOBS_CREATED, "all_favs").size() == 2 && list(EVENTS, "all_favs").size() == 1);
    }

    /** Opens the history as the tool's menu does, for tool 42. */
    private void open() throws Exception {
        saveJobs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("tool_id", 42L);
        // visible() attaches the window so that isShown, and with it texts(), works.
        controller = Robolectric.buildActivity(HistoryActivity.class, intent).setup().visible();
        screen = controller.get();
        shown();
    }

    private ItemJob row(String name) {
        // Searches only the jobs-created page.
        for (ItemJob row : find(tab(JOBS_CREATED).getView(), ItemJob.class)) {
            if (((TextView) row.findViewById(ResourceIds.tv_name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no job " + name);
    }

    private Fragment tab(int historyTab) {
        // The pager may not have created the page yet, in which case this returns null.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + ResourceIds.view_pager + ":" + historyTab);
    }

    /** The names listed on the sub-tab of that type of the history tab. */
    private List<String> list(int historyTab, String type) {
        for (Fragment page : tab(historyTab).getChildFragmentManager().getFragments()) {
            if (page.getView() != null && type.equals(page.getArguments().getString("favs_filter_type"))) {
                return texts(page.getView(), ResourceIds.tv_name);
            }
        }
        return Collections.emptyList();
    }

    private void filter(int historyTab, Date... days) throws Exception {
        tab(historyTab).getView().findViewById(ResourceIds.tv_dates).performClick();
        // The page shows its picker in its parent fragment manager, the activity's, so that is
        // where pickDays looks.
        pickDays(tab(historyTab).getParentFragmentManager(), days);
    }

    /** From the app's start with the stand-in tool: its menu's History, then Start job on a job created. */
    @Test
    public void theToolMenusHistoryListsTighteningsAndJobsAndStartsOneAgain() throws Exception {
        AppWithTool app = new AppWithTool();
        // The key under which the started job is later looked up.
        long tool = app.record.getPairingState();
        saveJobs();
        // Paused as it would be behind the history screen; the resume at the end is the point
        // after which main must show the started job.
        app.mainController.pause();
        app.main.findViewById(ResourceIds.main_fab).performClick();
        // Gives the wrench menu time to open after the button tap.
        AppWithTool.settle(() -> false, 100);
        // The first page of main holds the tool job page, whose child fragments include the wrench
        // menu dialog.
        ToolJobFragment page = (ToolJobFragment) app.main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        ((DialogFragment) page.getChildFragmentManager().findFragmentByTag("WrenchMenuFragment")).getDialog().findViewById(ResourceIds.history_fab).performClick();
        screen = AppWithTool.next(app.main, HistoryActivity.class);
        shown();
        assertEquals(Collections.singletonList("Wheel nuts"), list(EVENTS, "quick_favs"));
        assertEquals(Collections.emptyList(), list(EVENTS, "sequence_favs"));
        assertEquals(Arrays.asList("Head bolts", "Wheel nuts"), list(JOBS_CREATED, "all_favs"));
        assertEquals(Collections.singletonList("Wheel nuts"), list(JOBS_CREATED, "quick_favs"));
        assertEquals(Collections.singletonList("Head bolts"), list(JOBS_CREATED, "sequence_favs"));

        // Head bolts is started this time, a sequence job from the jobs tab.
        row("Head bolts").findViewById(ResourceIds.iv_menu).performClick();
        chooseFromMenu("Start job");
        waitFor(screen::isFinishing);
        assertEquals("Head bolts", fresh.db.getCurrentDeviceJobDao().findJobByDeviceId(String.valueOf(tool)).getJobName());
        // Starting from history also sets this preference, which the test expects to be true.
        assertTrue(PrefsUtils.getPrefs(screen).getBoolean("START_NEW_JOB_FROM_HISTORY", false));
        app.mainController.resume();
        waitFor(() -> texts(app.main.getWindow().getDecorView(), ResourceIds.tv_job_name).contains("Head bolts"));
    }

    /** An event expands to its tightening; each tab filters by its own date range until cleared. */
    @Test
    public void eachTabFiltersByDate() throws Exception {
        open();
        ItemEvent event = find(tab(EVENTS).getView(), ItemEvent.class).get(0);
        // Expanding the event shows its tightening, 1205 tenths rendered as 120.5 N.m.
        event.findViewById(ResourceIds.iv_expand).performClick();
        waitFor(() -> texts(event, ResourceIds.tv_target).contains("120.5 N.m"));

        filter(EVENTS, otherDay());
        // The tightening is expected on today, so a filter on another day empties the events tab.
        waitFor(() -> list(EVENTS, "all_favs").isEmpty());
        // The events filter is cleared before the jobs tab is filtered, so each tab's filter is
        // checked on its own.
        tab(EVENTS).getView().findViewById(ResourceIds.iv_delete_dates).performClick();
        waitFor(() -> list(EVENTS, "all_favs").size() == 1);
        filter(JOBS_CREATED, otherDay());
        // Only Wheel nuts was created on otherDay(), so Head bolts drops out, and with it the
        // whole sequence sub-tab.
        waitFor(() -> list(JOBS_CREATED, "all_favs").equals(Collections.singletonList("Wheel nuts")));
        assertEquals(Collections.emptyList(), list(JOBS_CREATED, "sequence_favs"));
        tab(JOBS_CREATED).getView().findViewById(ResourceIds.iv_delete_dates).performClick();
        waitFor(() -> list(JOBS_CREATED, "all_favs").size() == 2);
    }

    @Test
    public void aJobsMenuOpensItInTheEditor() throws Exception {
        open();
        row("Head bolts").findViewById(ResourceIds.iv_menu).performClick();
        chooseFromMenu("Edit");
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BaseFormActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Head bolts", ((Job) edit.getParcelableExtra("job")).getName());
        assertEquals("edit", edit.getStringExtra("action_sequence"));
    }

    /** Made anew (as on turning the phone), both tabs list their tightenings and jobs again. */
    @Test
    public void aRecreatedScreenListsTheSameAgain() throws Exception {
        open();
        // Recreation stands for turning the phone; both pager pages must load their lists again.
        screen = controller.recreate().get();
        shown();
    }

    /** The report screen gets the shown tab's report type, sub-tab and date range, start before end. */
    @Test
    public void createReportHandsOnTheTabsFilter() throws Exception {
        open();
        for (int historyTab : new int[]{EVENTS, JOBS_CREATED}) {
            // Days 1 and 2 exist in every month and are both on the shown month.
            filter(historyTab, day(1), day(2));
            ((TabLayout) tab(historyTab).getView().findViewById(ResourceIds.tab_layout)).getTabAt(2).select();
            ((TabLayout) screen.findViewById(ResourceIds.tab_layout)).getTabAt(historyTab).select();
            // The report must follow the outer tab selected just before.
            screen.findViewById(ResourceIds.btn_create_report).performClick();
            Intent report = shadowOf(screen).getNextStartedActivity();
            assertEquals(BaseReportActivity.class.getName(), report.getComponent().getClassName());
            // The report type equals the tab position: 0 for events, 1 for jobs created.
            assertEquals(historyTab, report.getIntExtra(ReportFilterFragment.reportTypeKey, -1));
            // The job type is the index of the selected sub-tab, here 2.
            assertEquals(2, report.getIntExtra(ReportFilterFragment.jobTypeKey, -1));
            assertEquals(day(1).getTime(), ((Date) report.getSerializableExtra(ReportFilterFragment.startDateKey)).getTime());
            // The end is moved to the last millisecond of day 2: midnight plus 86,399,999 ms, one
            // less than a day's 86,400,000, which is 23:59:59.999.
            assertEquals(day(2).getTime() + 86399999, ((Date) report.getSerializableExtra(ReportFilterFragment.endDateKey)).getTime());
        }
    }
}

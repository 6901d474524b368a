/*
 * These Robolectric tests cover the report screen against a fresh database per test, seeded before
 * each test with two jobs for tool 42, one of them tightened today. Each test opens the report
 * screen by intent, sets the filter dropdowns, and presses create, granting the storage permission
 * the first time it is asked for. It then waits for the result fragment, presses export, and reads
 * the shared CSV back through the app's FileProvider. Expected line counts are one header line
 * plus one line per matching record.
 */
package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.TestJobs.quickTorque;
import static com.alriria.common.iattools.lib.TestJobs.save;
import static com.alriria.common.iattools.lib.activities.HistoryActivityTest.tighten;
import static com.alriria.common.iattools.lib.activities.ScreenActions.dialogView;
import static com.alriria.common.iattools.lib.activities.ScreenActions.otherDay;
import static com.alriria.common.iattools.lib.activities.ScreenActions.pickDays;
import static com.alriria.common.iattools.lib.activities.ScreenActions.today;
import static com.alriria.common.iattools.lib.activities.ScreenActions.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.files.GenericFileProvider;
import com.alriria.common.iattools.lib.fragments.ReportFilterFragment;
import com.alriria.common.iattools.lib.fragments.ReportResultFragment;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.utils.customviews.FormDropDown;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BaseReportActivityTest {
    /**
     * The rule supplies fresh.db, the database the jobs are saved into for each test.
     */
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    /**
     * Set by open; a second open in the same test replaces it with the new screen.
     */
    private BaseReportActivity report;

    /** A quick job created on another day of this month and tightened on the tool today, and a sequence created today. */
    @Before
    public void saveJobs() throws Exception {
        // FileProvider keeps each authority's roots in a static map; each test has a new data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it; clearing it makes the provider build its
        // roots again from this test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Saved with tool id 42, the same id the history screen is opened with in the first test.
        Job wheelNuts = quickTorque("Wheel nuts", 120);
        wheelNuts.setCreateTime(otherDay());
        save(fresh.db, wheelNuts, 42);
        Job headBolts = quickTorque("Head bolts", 60);
        // Its type differs from what quickTorque gives, so the quick-torque filter keeps only the
        // wheel nuts.
        headBolts.setType(2);
        // One above the wheel nuts' serial, so the two jobs do not share a serial.
        headBolts.setSerial(wheelNuts.getSerial() + 1);
        save(fresh.db, headBolts, 42);
        // Makes today's only event, which is what the events report for today finds.
        tighten(wheelNuts, 1205);
    }

    private void open(Intent intent) {
        report = Robolectric.buildActivity(BaseReportActivity.class, intent).setup().visible().get();
    }

    /** The report screen as the history's Create report button opens it, from its events tab with one day filtered. */
    private void openForEventsOf(Date day) {
        // The end is 86,399,999 ms after the start, one day less one millisecond, so a day that
        // starts at midnight is covered up to 23:59:59.999.
        open(new Intent(RuntimeEnvironment.getApplication(), BaseReportActivity.class)
                .putExtra(ReportFilterFragment.reportTypeKey, 0).putExtra(ReportFilterFragment.jobTypeKey, 0)
                .putExtra(ReportFilterFragment.startDateKey, day)
                .putExtra(ReportFilterFragment.endDateKey, new Date(day.getTime() + 86399999)));
    }

    private FormDropDown field(int id) {
        return report.findViewById(id);
    }

    /** Create report, allowing the storage permission when asked (the first time). */
    private void create() {
        // Robolectric never answers a permission request by itself, so the request is read from
        // the shadow and the result handed back by hand.
        report.findViewById(ResourceIds.btn_create_report).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(report).getLastRequestedPermission();
        if (request != null) {
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            // Granted at the application level, so later screens in the same test do not ask again
            // and request stays null there.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            report.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    private Fragment shown() {
        return report.getSupportFragmentManager().findFragmentById(ResourceIds.content_layout);
    }

    /** Export on the result: the lines of the file the share sheet gets through the app's FileProvider. */
    private List<String> exported() throws Exception {
        // Export is only reachable once the result fragment has been placed and has a view.
        waitFor(() -> shown() instanceof ReportResultFragment && shown().getView() != null);
        // Creates the provider from the manifest entry for that authority, so the content resolver
        // can open the URI the share intent carries.
        Robolectric.buildContentProvider(GenericFileProvider.class).create(report.getPackageManager()
                .resolveContentProvider(report.getPackageName() + ".files.GenericFileProvider", PackageManager.GET_META_DATA));
        shown().getView().findViewById(ResourceIds.btn_export).performClick();
        // The started activity is a chooser; the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(report.getPackageName() + ".files.GenericFileProvider", csv.getAuthority());
        // left open: closing a provider's stream reaches into java.io under Robolectric
        return new BufferedReader(new InputStreamReader(report.getContentResolver().openInputStream(csv))).lines().collect(Collectors.toList());
    }

    @Test
    public void writesTheChosenReportAndSharesItThroughTheFileProvider() throws Exception {
        // The history screen for tool 42; its Create report button starts the report screen, which
        // is built from that same intent so its extras arrive.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("tool_id", 42L)).setup().visible().get();
        history.findViewById(ResourceIds.btn_create_report).performClick();
        open(shadowOf(history).getNextStartedActivity());

        field(ResourceIds.fdd_report_type).getSpinner().setSelection(1);   // jobs created
        field(ResourceIds.fdd_job_type).getSpinner().setSelection(1);      // quick torque
        // Opens the date picker for the start date; pickDays then picks the day the wheel nuts
        // were created.
        field(ResourceIds.fdd_start_date).getSpinner().performClick();
        pickDays(report.getSupportFragmentManager(), otherDay());
        create();

        List<String> lines = exported();
        assertEquals("jobs_created.csv", ((TextView) shown().getView().findViewById(ResourceIds.tv_file_name)).getText().toString());
        // The header plus the wheel nuts only, since the head bolts' type fails the quick-torque
        // filter.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains(",Wheel nuts,Quick torque,"));
    }

    /** The history's filter arrives in the fields; a range with nothing in it gives a file with the header alone. */
    @Test
    public void takesTheHistorysFilterAndAnEmptyRangeGivesTheHeaderAlone() throws Exception {
        // Today's events hold the one tightening, so the file has the header and one line.
        openForEventsOf(today());
        create();
        assertEquals(2, exported().size());

        // Nothing was tightened on the other day, so only the header remains; the checks below
        // show the filter still arrived from the intent.
        openForEventsOf(otherDay());
        assertEquals(0, field(ResourceIds.fdd_report_type).getSpinner().getSelectedItemPosition());
        // A non-empty start option name shows the date from the extras reached the dropdown.
        assertFalse(field(ResourceIds.fdd_start_date).getOption(0).getName().isEmpty());
        create();
        assertEquals(1, exported().size());
    }

    @Test
    public void aFileThatCannotBeWrittenIsReportedAndCanBeTriedAgain() throws Exception {
        // A plain file named temp placed in the files folder; with it present the report cannot be
        // written and the error dialog must appear.
        File temp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp");
        assertTrue(temp.createNewFile());
        openForEventsOf(today());
        create();
        TextView message = (TextView) ScreenActions.waitForView(report, "REPORT_ERROR", ResourceIds.message_txt);
        assertEquals(report.getString(StringIds.error_report_file), message.getText().toString());

        // Once the file is gone, the dialog's positive button tries again and the report comes out
        // with the header and today's event.
        assertTrue(temp.delete());
        dialogView(report.getSupportFragmentManager(), "REPORT_ERROR").findViewById(ResourceIds.positive_button).performClick();
        assertEquals(2, exported().size());
    }

    /** The end date waits for a start date; refusing the storage permission makes no report. */
    @Test
    public void theEndDateWaitsForTheStartAndARefusedPermissionMakesNothing() throws Exception {
        // No extras at all, so no start date is set.
        open(new Intent(RuntimeEnvironment.getApplication(), BaseReportActivity.class));
        field(ResourceIds.fdd_end_date).getSpinner().performClick();
        // With no start date, clicking the end date opens no picker under that tag.
        assertNull(report.getSupportFragmentManager().findFragmentByTag("date_picker_fragment"));

        report.findViewById(ResourceIds.btn_create_report).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(report).getLastRequestedPermission();
        // The denial is delivered by hand, as Robolectric never answers a request itself.
        report.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A condition that is already true, used only so pending main-looper work runs before the
        // checks.
        waitFor(() -> true);
        assertTrue(shown() instanceof ReportFilterFragment);
        assertNull(report.getSupportFragmentManager().findFragmentByTag("progressDialog"));
    }
}

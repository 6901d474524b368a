package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.TestJobs.quickTorque;
import static com.alriria.common.iattools.lib.TestJobs.save;
import static com.alriria.common.iattools.lib.activities.ScreenActions.chooseFromMenu;
import static com.alriria.common.iattools.lib.activities.ScreenActions.dialogView;
import static com.alriria.common.iattools.lib.activities.ScreenActions.find;
import static com.alriria.common.iattools.lib.activities.ScreenActions.otherDay;
import static com.alriria.common.iattools.lib.activities.ScreenActions.pickDays;
import static com.alriria.common.iattools.lib.activities.ScreenActions.texts;
import static com.alriria.common.iattools.lib.activities.ScreenActions.today;
import static com.alriria.common.iattools.lib.activities.ScreenActions.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.items.ItemFav;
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

import java.util.Collections;
import java.util.List;

/**
 * Installs StandInTool.Gatt as a Robolectric shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class FavsActivityTest {
    /**
     * A JUnit rule; fresh.db is where favourites are saved and where results are read back.
     */
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    private FavsActivity screen;
    private ActivityController<FavsActivity> controller;
    /**
     * Kept so the unfavourite test can look the job up by its serial afterwards.
     */
    private Job wheelNuts;

    /**
     * Stops the toolbox fixture after each test, so the next test does not start with it.
     */
    @After
    public void stopTheToolbox() {
        ToolboxFixture.stop();
    }

    /** A quick and a sequence favourite, saved as the job form saves them, made on another tool. */
    private void saveFavourites(long deviceId) throws Exception {
        // The saved job's serial is the base from which the second job's serial is derived.
        wheelNuts = save(fresh.db, quickTorque("Wheel nuts", 120), deviceId);
        Job headBolts = quickTorque("Head bolts", 60);
        // Type 2 is what the tests expect to put Head bolts on the sequence tab, while Wheel nuts,
        // as built by quickTorque, lands on the quick tab.
        headBolts.setType(2);
        // One past Wheel nuts' serial, so the two jobs have distinct serials.
        headBolts.setSerial(wheelNuts.getSerial() + 1);
        save(fresh.db, headBolts, deviceId);
    }

    /** Opens the screen as the main screen does, for tool 42. */
    private void open() throws Exception {
        saveFavourites(42);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavsActivity.class).putExtra("tool_id", 42L);
        // setup() takes the activity through create, start and resume; visible() attaches its
        // window, without which isShown is false and texts() would find nothing.
        controller = Robolectric.buildActivity(FavsActivity.class, intent).setup().visible();
        screen = controller.get();
        // The lists fill from the database through the main looper, so this waits until the all
        // tab has names.
        waitFor(() -> !tab("all_favs").isEmpty());
    }

    /** The names listed on the tab of that type. */
    private List<String> tab(String type) {
        // Pages with no view or no arguments are skipped. If no page matches, the result is empty,
        // so a wait on a non-empty list also waits for the page to exist.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page.getView() != null && page.getArguments() != null && type.equals(page.getArguments().getString("favs_filter_type"))) {
                return texts(page.getView(), ResourceIds.tv_name);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Searches the whole window and returns the first row with that name in view order, even
     * though Wheel nuts also appears on its own type's tab; it throws if there is none.
     */
    private ItemFav item(String name) {
        for (ItemFav item : find(screen.getWindow().getDecorView(), ItemFav.class)) {
            if (((TextView) item.findViewById(ResourceIds.tv_name)).getText().toString().equals(name)) return item;
        }
        throw new AssertionError("no favourite " + name);
    }

    /** From the app's start with the stand-in tool: the drawer's Favorites, then Start job on one of them. */
    @Test
    public void theDrawersFavouritesListThemByTypeAndStartOneOnTheTool() throws Exception {
        AppWithTool app = new AppWithTool();
        // This value is the key under which the started job is later looked up.
        long tool = app.record.getPairingState();
        // Saved under device 7, not the tool's id, yet both are still expected in the lists.
        saveFavourites(7);
        // Main is paused here and resumed only after the job is started; the final wait then
        // expects it to show that job's name.
        app.mainController.pause();
        app.openDrawerEntry(app.main.getString(StringIds.wrench_options), app.main.getString(StringIds.favorites));
        screen = AppWithTool.next(app.main, FavsActivity.class);
        // Waits for both favourites, since the tabs load asynchronously after the screen opens.
        waitFor(() -> tab("all_favs").size() == 2);
        assertEquals(Collections.singletonList("Wheel nuts"), tab("quick_favs"));
        assertEquals(Collections.singletonList("Head bolts"), tab("sequence_favs"));

        item("Wheel nuts").findViewById(ResourceIds.iv_menu).performClick();
        chooseFromMenu("Start job");
        // Choosing Start job is expected to close the favourites screen.
        waitFor(screen::isFinishing);
        // The current job is stored per tool, keyed by the tool's id as a string.
        assertEquals("Wheel nuts", fresh.db.getCurrentDeviceJobDao().findJobByDeviceId(String.valueOf(tool)).getJobName());
        app.mainController.resume();
        waitFor(() -> texts(app.main.getWindow().getDecorView(), ResourceIds.tv_job_name).contains("Wheel nuts"));
    }

    /** One day shows that day alone, a range both ends; clearing shows all again. */
    /** Turned with the date picker open, the screen closes the picker, whose buttons could no longer answer. */
    @Test
    public void aTurnedScreenClosesItsDatePicker() throws Exception {
        open();
        screen.findViewById(ResourceIds.tv_dates).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("date_picker_fragment") != null);

        // Recreating the activity stands for turning the phone. The fragment manager brings back
        // the picker fragment, and the screen is expected to remove it.
        screen = controller.recreate().get();

        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("date_picker_fragment") == null);
        waitFor(() -> tab("all_favs").size() == 2);
    }

    @Test
    public void aDateRangeFiltersEveryTab() throws Exception {
        // Both favourites are expected on today, so a filter on another day of the month leaves
        // every tab empty.
        open();
        TextView dates = screen.findViewById(ResourceIds.tv_dates);
        dates.performClick();
        // otherDay() is day 1 or 2 of this month, so it is on the month the picker shows.
        pickDays(screen.getSupportFragmentManager(), otherDay());
        waitFor(() -> tab("all_favs").isEmpty());
        // A single day is shown as that one formatted date.
        assertEquals(DateFormats.formatDate(otherDay()), dates.getText().toString());

        dates.performClick();
        // A range from otherDay() to today() takes in both favourites again, and its label
        // includes today's date.
        pickDays(screen.getSupportFragmentManager(), otherDay(), today());
        waitFor(() -> tab("all_favs").size() == 2);
        assertEquals(Collections.singletonList("Wheel nuts"), tab("quick_favs"));
        assertTrue(dates.getText().toString().contains(DateFormats.formatDate(today())));

        // Clearing resets the label to the filter_by_date string and lists everything again.
        screen.findViewById(ResourceIds.iv_delete_dates).performClick();
        assertEquals(screen.getString(StringIds.filter_by_date), dates.getText().toString());
        waitFor(() -> tab("all_favs").size() == 2);
    }

    @Test
    public void anItemShowsItsTasksOpensInTheEditorAndIsUnfavouritedOnlyOnceConfirmed() throws Exception {
        open();
        ItemFav item = item("Wheel nuts");
        // Expanding shows the job's tasks; its torque of 120 is shown as "120.0 N.m".
        item.findViewById(ResourceIds.iv_expand).performClick();
        assertEquals(View.VISIBLE, item.findViewById(ResourceIds.container_expandable_view).getVisibility());
        assertTrue(texts(item, ResourceIds.tv_torque).contains("120.0 N.m"));

        item.findViewById(ResourceIds.iv_menu).performClick();
        chooseFromMenu("Edit");
        // Edit starts the form screen for a result, with the job as a parcelable extra and "edit"
        // as the action.
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BaseFormActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Wheel nuts", ((Job) edit.getParcelableExtra("job")).getName());
        assertEquals("edit", edit.getStringExtra("action_sequence"));

        item.findViewById(ResourceIds.iv_menu).performClick();
        chooseFromMenu("Unfavorite");
        dialogView(screen.getSupportFragmentManager(), "delete_fav_confirmation").findViewById(ResourceIds.negative_button).performClick();
        // Lets anything started by the Cancel tap run before counting, so a wrong removal would
        // show.
        Thread.sleep(100);
        waitFor(() -> true);
        // Both favourites remain after the negative button.
        assertEquals(2, tab("all_favs").size());
        item.findViewById(ResourceIds.iv_menu).performClick();
        chooseFromMenu("Unfavorite");
        dialogView(screen.getSupportFragmentManager(), "delete_fav_confirmation").findViewById(ResourceIds.positive_button).performClick();
        waitFor(() -> tab("all_favs").equals(Collections.singletonList("Head bolts")));
        // Unfavouriting only drops it from the list; the job itself stays in the history table.
        assertNotNull(fresh.db.getJobHistoryDao().findById(wheelNuts.getSerial()));
    }
}

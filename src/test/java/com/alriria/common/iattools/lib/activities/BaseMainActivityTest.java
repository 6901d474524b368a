/*
 * These Robolectric tests drive the main screen the way a user reaches it: from the launcher
 * intent through the legal screen, ticking both terms and agreeing, then into BaseMainActivity.
 * Where a test needs tools, it stores them first through the toolbox fixture's scan-and-add path,
 * then launches. Every controller a test builds goes into a static list, and tearDown closes them
 * all before stopping the fixture and restoring the default locale. Drawer helpers find shown
 * TextViews by exact text inside nav_view, climb to the clickable ancestor and click it. After
 * each click they idle the main looper and draw frames, so the drawer's slide finishes before the
 * next lookup.
 */
package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.activities.AppWithTool.settle;
import static com.quarirex.toolbox.ToolboxFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ble.DeviceRecord;
import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.fragments.AddProductFragment;
import com.alriria.common.iattools.lib.fragments.MainPagerFragment;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.facom.iattools.android.LegalActivity;
import com.alriria.stubs.device.StandInTool;
import com.quarirex.toolbox.ToolboxFixture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The main screen and its drawer, from the app's start, with tools stored as the app stores them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class BaseMainActivityTest {
    /** The screens a test opened; closed after it, so none of them works on into the next test. */
    static final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Captured when the test instance is built and put back in tearDown, because one test switches
     * the default to French and later tests would otherwise inherit it.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Runs before each test, so every test gets a fixture started from scratch.
     */
    @Before
    public void setUp() throws Exception {
        ToolboxFixture.start();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed, and the wait for their disconnects runs, before the fixture is
        // stopped.
        closeScreens();
        ToolboxFixture.stop();
        Locale.setDefault(locale);
    }

    /**
     * Closes every controller in the order it was opened, then empties the shared static list so
     * the next test starts with none.
     */
    static void closeScreens() {
        for (ActivityController<?> screen : opened) screen.close();
        opened.clear();
        // lets the disconnects that closing starts run out before the next test
        settle(() -> false, 300);
    }

    /** From the launcher: ticks both terms, agrees, and opens the screen the app goes on to. */
    static ActivityController<BaseMainActivity> launchMain() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent, so the first screen built is the one the launcher would
        // open.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Registered through open so tearDown closes the legal screen along with the main one.
        LegalActivity legal = open(Robolectric.buildActivity(LegalActivity.class, launch).setup()).get();
        ((CheckBox) legal.findViewById(ResourceIds.iv_check_terms_of_use)).performClick();
        ((CheckBox) legal.findViewById(ResourceIds.iv_check_privacy_policy)).performClick();
        legal.findViewById(ResourceIds.btn_agree).performClick();
        // The intent the legal screen started after agree; the main screen is built from that same
        // intent, so any extras it carries reach BaseMainActivity.
        Intent next = shadowOf(legal).getNextStartedActivity();
        assertEquals(BaseMainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BaseMainActivity> main = open(Robolectric.buildActivity(BaseMainActivity.class, next).setup().visible());
        // Polls until frame_main_container holds a fragment, giving up after 5000; the assertion
        // fails the launch if no page ever appears.
        assertTrue(settle(() -> page(main.get()) != null, 5000));
        return main;
    }

    /**
     * Records the controller for closing after the test and hands back the same object; the
     * generic type keeps the caller's concrete controller type.
     */
    static <T extends ActivityController<?>> T open(T screen) {
        opened.add(screen);
        return screen;
    }

    static BaseMainActivity startMain() {
        return launchMain().get();
    }

    /**
     * The fragment currently placed in frame_main_container, or null before the main screen has
     * placed one.
     */
    static Fragment page(BaseMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(ResourceIds.frame_main_container);
    }

    static ViewPager pager(BaseMainActivity main) {
        return main.findViewById(ResourceIds.pager);
    }

    /** Scans for each tool and stores it, as the add-a-tool screen does; returns their ids. */
    static List<Integer> store(StandInTool... tools) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (StandInTool tool : tools) {
            DeviceRecord<ToolSettings> record = ToolboxFixture.scanFor(tool);
            // await blocks until the toolbox has finished adding the record, so the main screen
            // launched afterwards finds it stored.
            await(Application.getDeviceManager().getToolbox().addDevice(record));
            ids.add(record.getPairingState());
        }
        return ids;
    }

    /** The drawer's row showing this text: the part a tap on the text reaches. */
    static View row(BaseMainActivity main, String text) {
        List<View> found = rows(main, text);
        // Exactly one match is required; a missing or doubled row fails with the text as the
        // message.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    static List<View> rows(BaseMainActivity main, String text) {
        List<View> found = new ArrayList<>();
        // Only the nav_view subtree is searched, so matching text elsewhere on the screen is never
        // returned.
        collect(main.findViewById(ResourceIds.nav_view), text, found);
        return found;
    }

    private static void collect(View view, String text, List<View> found) {
        // Only TextViews that are shown and whose whole text equals the argument count; a partial
        // match or hidden view is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            View row = view;
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            found.add(row);
        }
        // The walk carries on into children after a match, so every matching view in the subtree
        // is collected, depth-first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    static void tap(BaseMainActivity main, String text) {
        // After the click, frames lets the drawer animate and rebuild before the next row lookup.
        row(main, text).performClick();
        frames(main);
    }

    /** Lets the screen draw its frames for a second, as it does while the drawer slides. */
    static void frames(BaseMainActivity main) {
        // An offscreen 480x800 bitmap canvas, just a target for drawing the decor view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give 1000 ms of main-looper time; drawing after each step lets
        // draw-driven animation advance as well.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    static boolean drawerOpen(BaseMainActivity main) {
        return ((DrawerLayout) main.findViewById(ResourceIds.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    static void openDrawer(BaseMainActivity main) {
        // The menu icon opens the drawer; the assertion fails the test if a second of frames did
        // not leave it open.
        main.findViewById(ResourceIds.ic_facom_menu).performClick();
        frames(main);
        assertTrue(drawerOpen(main));
    }

    @Test
    public void withNoToolTheMainScreenOffersToAddOne() {
        BaseMainActivity main = startMain();

        assertTrue(page(main) instanceof AddProductFragment);
        openDrawer(main);
        // with no tool the drawer's product and wrench-option sections are folded away
        assertEquals(0, rows(main, main.getString(StringIds.my_products)).size());
        assertEquals(0, rows(main, main.getString(StringIds.wrench_options)).size());
        assertEquals(1, rows(main, main.getString(StringIds.legal)).size());
        // The add button must start BaseAddProductActivity for a result, with the request code and
        // fw_version extra asserted below.
        main.findViewById(ResourceIds.ll_btn_add_product).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BaseAddProductActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(211, add.requestCode);
        assertEquals(33, add.intent.getIntExtra("fw_version", 0));
    }

    @Test
    public void withToolsThereIsOnePagePerTool() throws Exception {
        store(new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:11:01"), new StandInTool("WRENCH_FACOM_MEDIUM", "00:11:22:33:11:02"));
        BaseMainActivity main = startMain();

        assertTrue(page(main) instanceof MainPagerFragment);
        // One pager page per stored tool: two tools stored, so the adapter count is 2.
        assertEquals(2, pager(main).getAdapter().getCount());
    }

    @Test
    public void switchingToolsInTheDrawerChangesThePage() throws Exception {
        List<Integer> ids = store(new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:11:01"), new StandInTool("WRENCH_FACOM_MEDIUM", "00:11:22:33:11:02"));
        BaseMainActivity main = startMain();
        // The page shown at start; the test taps whichever tool is not on it, so the page must
        // change whichever one the screen opened on.
        int first = pager(main).getCurrentItem();
        openDrawer(main);
        // Tapping the products heading unfolds the tool rows that the next two lines look for.
        tap(main, main.getString(StringIds.my_products));

        assertNotNull(row(main, "FACOM Torque Wrench S"));
        assertNotNull(row(main, "FACOM Torque Wrench M"));
        // Example: if the first page is 0, the medium wrench ("M") is tapped, and its id,
        // ids.get(1), is expected as SELECTED_WRENCH_ID.
        String other = first == 0 ? "FACOM Torque Wrench M" : "FACOM Torque Wrench S";
        tap(main, other);

        assertTrue(settle(() -> pager(main).getCurrentItem() != first, 3000));
        long selected = PrefsUtils.getPrefs(main).getLong("SELECTED_WRENCH_ID", -1);
        assertEquals(other.endsWith("M") ? ids.get(1).longValue() : ids.get(0).longValue(), selected);
        // Picking a tool also closes the drawer.
        assertFalse(drawerOpen(main));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void theDrawerItemsLeadWhereTheCodeSendsThem() throws Exception {
        long id = store(new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:11:01")).get(0);
        BaseMainActivity main = startMain();
        // The version line is built from the app_version string with "1.0" and 1 as its arguments.
        assertEquals(main.getString(StringIds.app_version, "1.0", 1), ((TextView) main.findViewById(ResourceIds.tv_app_version)).getText().toString());
        openDrawer(main);
        tap(main, main.getString(StringIds.my_products));
        assertNotNull(row(main, "FACOM Torque Wrench S"));

        // Each section heading unfolds its items; favorites must then open FavsActivity for the
        // one stored tool's id.
        tap(main, main.getString(StringIds.wrench_options));
        tap(main, main.getString(StringIds.favorites));
        Intent favs = shadowOf(main).getNextStartedActivity();
        assertEquals(FavsActivity.class.getName(), favs.getComponent().getClassName());
        assertEquals(id, favs.getLongExtra("tool_id", -1));

        // The drawer is opened again before each item, and openDrawer asserts it really opened.
        openDrawer(main);
        tap(main, main.getString(StringIds.wrench_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(settings.getBooleanExtra("EXTRA_FIRST_TIME", true));
        // the settings badge is cleared once the item is opened
        assertTrue(PrefsUtils.getPrefs(main).getBoolean("HAMBURGER_SETTINGS_NOTIFICATION", false));

        openDrawer(main);
        tap(main, main.getString(StringIds.feedback));
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("HamburgerMenu", feedback.getStringExtra("OPEN_FROM"));

        openDrawer(main);
        tap(main, main.getString(StringIds.contact_us));
        // Contact, terms and privacy each start a view of their URL, compared by the started
        // intent's data.
        assertEquals(Uri.parse(main.getString(StringIds.contact_us_url)), shadowOf(main).getNextStartedActivity().getData());

        openDrawer(main);
        // Legal is a heading; its two entries are reached only after tapping it.
        tap(main, main.getString(StringIds.legal));
        tap(main, main.getString(StringIds.terms_of_use));
        assertEquals(Uri.parse(main.getString(StringIds.terms_url)), shadowOf(main).getNextStartedActivity().getData());
        openDrawer(main);
        tap(main, main.getString(StringIds.privacy_policy));
        assertEquals(Uri.parse(main.getString(StringIds.privacy_url)), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void feedbackIsOfferedOnlyInEnglishAndOpenSectionsAreKeptOverAPause() throws Exception {
        store(new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:11:01"));
        // Set before launch, so the drawer is built for French; the feedback row must then be
        // absent.
        Locale.setDefault(Locale.FRENCH);
        // launchMain rather than startMain, because the controller is needed for the pause and
        // resume below.
        ActivityController<BaseMainActivity> screen = launchMain();
        BaseMainActivity main = screen.get();
        openDrawer(main);
        assertTrue(rows(main, main.getString(StringIds.feedback)).isEmpty());

        tap(main, main.getString(StringIds.wrench_options));
        // The wrench-options section is unfolded before this pause, and favorites, one of its
        // items, must still be shown afterwards.
        screen.pause().resume();
        // the drawer is built anew once the tools are loaded again
        assertTrue(settle(() -> BaseMainActivity.progressDialog == null, 3000));
        frames(main);
        openDrawer(main);
        assertEquals(1, rows(main, main.getString(StringIds.favorites)).size());
    }
}

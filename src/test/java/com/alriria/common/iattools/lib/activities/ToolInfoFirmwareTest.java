/*
 * Checks the tool info screen's firmware flow under Robolectric. serve writes a firmware list into
 * a temporary folder, starts a FirmwareServer on that folder and stores its URL in the app's
 * preferences. Each test then opens the tool info screen through AppWithTool and taps its update
 * controls. openUpdate carries the shared path from a listed newer version to the
 * UpdateInstallDialogActivity that the update link starts. Whether the newer zip is present in the
 * folder decides between a full transfer to the tool and an early error. tearDown stops the
 * toolbox fixture, closes the server and resets DfuServiceLauncher's static update state.
 */
package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.activities.AppWithTool.alert;
import static com.alriria.common.iattools.lib.activities.AppWithTool.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.fragments.UpdateInstallDialogActivity;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.stubs.device.StandInTool;
import com.google.common.io.ByteStreams;
import com.quarirex.dfu.DfuServiceLauncher;
import com.quarirex.dfu.NordicDfuService;
import com.quarirex.dfu.SbdDfuService;
import com.alriria.stubs.server.FirmwareServer;
import com.quarirex.toolbox.ToolboxFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Firmware checks from the tool info screen, against the stand-in firmware server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInTool.Gatt.class, StandInTool.Device.class})
public class ToolInfoFirmwareTest {
    // The served folder: serve writes firmwares.json here and tests put firmware zips beside it.
    // JUnit creates it before each test and deletes it after.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Closed in tearDown; a test that closes it itself sets it back to null so it is not closed
    // twice.
    private FirmwareServer server;
    // Set by openUpdate, so a test can still reach the tool info screen after the update screen
    // has opened over it.
    private ToolInfoActivity info;

    @After
    public void tearDown() {
        ToolboxFixture.stop();
        // Null when the test served nothing, or already closed and cleared the server itself.
        if (server != null) server.close();
        // an update that did not end leaves the next test without it
        ReflectionHelpers.setStaticField(DfuServiceLauncher.class, "updating", false);
        // The static progress receiver left by an update is dropped as well as the updating flag.
        ReflectionHelpers.setStaticField(DfuServiceLauncher.class, "progressReceiver", null);
    }

    private void serve(String installed, String newer) throws Exception {
        server = serve(folder.getRoot(), installed, newer);
    }

    /**
     * Serves folder, whose firmware list offers the stand-in tool's code firmware installed and, when
     * newer is given, an update from it to newer (typed as TorqueDeviceHandler reports the tool's),
     * and points the app at it.
     */
    static FirmwareServer serve(File folder, String installed, String newer) throws Exception {
        // The version is filled in twice, into the file name and into the version field: for "1.3"
        // the entry names wrench_app_1.3.zip with version 1.3.
        String file = "{\"fileName\":\"wrench_app_%s.zip\",\"type\":\"NORDIC_APP_BUTTONLESS\",\"version\":{\"version\":\"%s\"},\"hash\":\"0\"}";
        // The entry for newer is added only when newer is non-null, and its
        // supportedFirmwareVersions of [1] is the version number of the installed entry. With
        // newer null, only the installed firmware is listed.
        String list = "[{\"PTI_CODES\":[\"D11601\"],\"PRIMARY_SERVICE\":\"none\",\"versions\":["
                + "{\"firmwareFiles\":[" + String.format(file, installed, installed) + "],\"supportedFirmwareVersions\":[],\"version\":1}"
                + (newer == null ? "" : ",{\"firmwareFiles\":[" + String.format(file, newer, newer) + "],\"supportedFirmwareVersions\":[1],\"version\":2}")
                + "]}]";
        // The file is written before the server is built on the folder that holds it.
        Files.write(new File(folder, "firmwares.json").toPath(), list.getBytes());
        FirmwareServer server = new FirmwareServer(0, folder);
        PrefsUtils.editPrefs(RuntimeEnvironment.getApplication(), e -> {
            // The app must read this preference pointing at this server's firmwares.json before
            // the tool info screen asks for the list.
            e.putString("firmware_list_url", server.url("firmwares.json"));
            return null;
        });
        return server;
    }

    @Test
    public void aToolWithTheNewestFirmwareIsUpToDate() throws Exception {
        serve("1.2", null);
        ToolInfoActivity info = new AppWithTool().openToolInfo();

        info.findViewById(ResourceIds.tv_check_for_updates).performClick();
        AlertDialogFragment said = alert(info, "alert_connected");

        assertNotNull(said);
        assertEquals(info.getString(StringIds.firmware_update_already_updated_title),
                ((TextView) said.getDialog().findViewById(ResourceIds.title_txt)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(ResourceIds.tv_up_to_date).getVisibility());
    }

    /** From the tool info screen of a tool at 1.2, with 1.3 listed: the update link and the screen it opens. */
    private UpdateInstallDialogActivity openUpdate(StandInTool tool, ShadowApplication android) throws Exception {
        // Lists 1.3 without placing its zip. Callers that copy wrench_app_1.3.zip into the folder
        // first get a transfer; callers that don't get a download error.
        serve("1.2", "1.3");
        info = new AppWithTool(tool).openToolInfo();
        // Waits, up to 5000, until the screen shows its update link after fetching the list.
        settle(() -> info.findViewById(ResourceIds.tv_do_updates).getVisibility() == View.VISIBLE, 5000);
        assertEquals(info.getString(StringIds.new_version_available), ((TextView) info.findViewById(ResourceIds.tv_firmware)).getText().toString());

        // Android binds the app's DFU service when the launcher asks for it
        SbdDfuService service = Robolectric.buildService(SbdDfuService.class).create().get();
        // Registers the created service's binder, so that a bindService call for SbdDfuService
        // under Robolectric receives it.
        android.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), SbdDfuService.class), service.onBind(new Intent()));
        info.findViewById(ResourceIds.tv_do_updates).performClick();
        settle(() -> android.peekNextStartedActivity() != null, 5000);
        // getNextStartedActivity takes the intent off the queue that peekNextStartedActivity only
        // looked at.
        Intent update = android.getNextStartedActivity();
        assertEquals(UpdateInstallDialogActivity.class.getName(), update.getComponent().getClassName());
        // setup runs the screen through create, start and resume with the captured intent.
        return Robolectric.buildActivity(UpdateInstallDialogActivity.class, update).setup().get();
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalledOnTheTool() throws Exception {
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        // the app's second session, where a completed update may ask for a review
        PrefsUtils.editPrefs(RuntimeEnvironment.getApplication(), e -> {
            e.putLong("SESSION_COUNT", 2);
            return null;
        });
        File zip = new File(folder.getRoot(), "wrench_app_1.3.zip");
        // The copied zip is wrench_app_1.1.0.zip from under the basedir system property. Only its
        // name has to match the listed 1.3 file, and its app.bin is what the tool is later
        // compared with.
        Files.copy(new File(System.getProperty("basedir"), "stubs/server/firmware/wrench_app_1.1.0.zip").toPath(), zip.toPath());
        UpdateInstallDialogActivity dialog = openUpdate(tool, android);
        settle(DfuServiceLauncher::isUpdating, 5000);
        // The first started service is the app's SbdDfuService. It is taken off the queue here so
        // the wait below looks at what follows.
        assertEquals(SbdDfuService.class.getName(), android.getNextStartedService().getComponent().getClassName());
        // and runs the DFU library's service when the app's starts it
        settle(() -> android.peekNextStartedService() != null && (android.peekNextStartedService().getComponent().getClassName().equals(NordicDfuService.class.getName())
                || android.getNextStartedService() == null), 10000);
        Intent transfer = android.getNextStartedService();
        assertEquals(NordicDfuService.class.getName(), transfer.getComponent().getClassName());
        // The captured intent goes to NordicDfuService, and startCommand delivers it with flags 0
        // and start id 1, which runs the transfer to the tool.
        Robolectric.buildService(NordicDfuService.class, transfer).create().startCommand(0, 1);

        TextView status = dialog.findViewById(com.alriria.facom.iattools.R.id.update_install_status);
        settle(() -> !DfuServiceLauncher.isUpdating(), 30000);
        assertEquals(dialog.getString(com.alriria.facom.iattools.R.string.update_install_done), status.getText().toString());
        // The download is kept under the cache directory's firmwares folder, with the file name
        // from the list.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmwares/wrench_app_1.3.zip").isFile());
        try (ZipFile file = new ZipFile(zip)) {
            // The bytes the tool ended with must equal the app.bin entry of the served zip.
            assertArrayEquals(ByteStreams.toByteArray(file.getInputStream(file.getEntry("app.bin"))), tool.installed);
        }
        // the review prompt follows on the tool info screen
        assertTrue(settle(() -> info.getSupportFragmentManager().findFragmentByTag("TAG_ASK_REVIEW") != null, 1000));
        // back on the tool info screen, the tool is up to date
        dialog.findViewById(com.alriria.facom.iattools.R.id.update_install_close).performClick();
        // A second check now answers as it does for a tool already on the newest listed version.
        info.findViewById(ResourceIds.tv_check_for_updates).performClick();
        assertEquals(info.getString(StringIds.firmware_update_already_updated_title),
                ((TextView) alert(info, "alert_connected").getDialog().findViewById(ResourceIds.title_txt)).getText().toString());
    }

    @Test
    public void aFirmwareFileMissingOnTheServerEndsInAnErrorBeforeAnyTransfer() throws Exception {
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        UpdateInstallDialogActivity dialog = openUpdate(tool, shadowOf(RuntimeEnvironment.getApplication()));
        TextView status = dialog.findViewById(com.alriria.facom.iattools.R.id.update_install_status);
        // Formatting the error string with an empty argument gives its fixed text, so startsWith
        // matches whatever detail the app appends.
        String failed = dialog.getString(com.alriria.facom.iattools.R.string.update_install_error, "");

        assertTrue(settle(() -> status.getText().toString().startsWith(failed), 5000));
        assertTrue(dialog.findViewById(com.alriria.facom.iattools.R.id.update_install_close).isEnabled());
        assertFalse(DfuServiceLauncher.isUpdating());
        // installed stays null because nothing was written to the tool.
        assertNull(tool.installed);
    }

    @Test
    public void anUnreachableServerOffersToTryAgain() throws Exception {
        serve("1.2", null);
        // Closing right after serving leaves the preference pointing at a server that no longer
        // answers.
        server.close();
        ToolInfoActivity info = new AppWithTool().openToolInfo();

        info.findViewById(ResourceIds.tv_check_for_updates).performClick();
        // The failure is shown in a dialog tagged alert_connected_internet, not alert_connected.
        AlertDialogFragment said = alert(info, "alert_connected_internet");

        assertEquals(info.getString(StringIds.firmware_update_no_internet_title),
                ((TextView) said.getDialog().findViewById(ResourceIds.title_txt)).getText().toString());
        // Already closed, so tearDown must skip it.
        server = null;
    }
}

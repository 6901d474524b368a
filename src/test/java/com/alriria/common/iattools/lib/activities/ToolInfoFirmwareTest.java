package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.activities.AppWithTool.alert;
import static com.alriria.common.iattools.lib.activities.AppWithTool.settle;
import static org.junit.Assert.assertEquals;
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
import com.quarirex.dfu.DfuServiceLauncher;
import com.quarirex.dfu.SbdDfuService;
import com.alriria.stubs.server.FirmwareServer;
import com.quarirex.toolbox.ToolboxFixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Firmware checks from the tool info screen, against the stand-in firmware server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class ToolInfoFirmwareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FirmwareServer server;

    @After
    public void tearDown() {
        ToolboxFixture.stop();
        if (server != null) server.close();
        // the update started here never ends (see the job test), so the next test starts without it
        ReflectionHelpers.setStaticField(DfuServiceLauncher.class, "updating", false);
        ReflectionHelpers.setStaticField(DfuServiceLauncher.class, "progressReceiver", null);
    }

    /** The server lists firmware installed and, when newer is given, an update from it to newer (typed as TorqueDeviceHandler reports the tool's). */
    private void serve(String installed, String newer) throws Exception {
        String file = "{\"fileName\":\"wrench_app_%s.zip\",\"type\":\"NORDIC_APP_BUTTONLESS\",\"version\":{\"version\":\"%s\"},\"hash\":\"0\"}";
        String list = "[{\"PTI_CODES\":[\"D11601\"],\"PRIMARY_SERVICE\":\"none\",\"versions\":["
                + "{\"firmwareFiles\":[" + String.format(file, installed, installed) + "],\"supportedFirmwareVersions\":[],\"version\":1}"
                + (newer == null ? "" : ",{\"firmwareFiles\":[" + String.format(file, newer, newer) + "],\"supportedFirmwareVersions\":[1],\"version\":2}")
                + "]}]";
        Files.write(new File(folder.getRoot(), "firmwares.json").toPath(), list.getBytes());
        server = new FirmwareServer(0, folder.getRoot());
        PrefsUtils.editPrefs(RuntimeEnvironment.getApplication(), e -> {
            e.putString("firmware_list_url", server.url("firmwares.json"));
            return null;
        });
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

    @Test
    public void aNewerVersionIsOfferedAndHandedToTheDfuService() throws Exception {
        serve("1.9", "1.10");
        StandInTool tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
        tool.set("device_info", "firmware", "1.9".getBytes());
        ToolInfoActivity info = new AppWithTool(tool).openToolInfo();
        settle(() -> info.findViewById(ResourceIds.tv_do_updates).getVisibility() == View.VISIBLE, 5000);
        assertEquals(info.getString(StringIds.new_version_available), ((TextView) info.findViewById(ResourceIds.tv_firmware)).getText().toString());

        // Android binds the app's DFU service when the launcher asks for it
        SbdDfuService service = Robolectric.buildService(SbdDfuService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SbdDfuService.class), service.onBind(new Intent()));
        info.findViewById(ResourceIds.tv_do_updates).performClick();
        settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpdateInstallDialogActivity.class.getName(), update.getComponent().getClassName());
        UpdateInstallDialogActivity dialog = Robolectric.buildActivity(UpdateInstallDialogActivity.class, update).setup().get();
        settle(DfuServiceLauncher::isUpdating, 5000);

        // the update is handed to the app's DFU service for the tool
        assertEquals(SbdDfuService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        TextView status = dialog.findViewById(com.alriria.facom.iattools.R.id.update_install_status);
        assertEquals(dialog.getString(com.alriria.facom.iattools.R.string.update_install_progress, 0), status.getText().toString());
    }

    @Test
    public void anUnreachableServerOffersToTryAgain() throws Exception {
        serve("1.2", null);
        server.close();
        ToolInfoActivity info = new AppWithTool().openToolInfo();

        info.findViewById(ResourceIds.tv_check_for_updates).performClick();
        AlertDialogFragment said = alert(info, "alert_connected_internet");

        assertEquals(info.getString(StringIds.firmware_update_no_internet_title),
                ((TextView) said.getDialog().findViewById(ResourceIds.title_txt)).getText().toString());
        server = null;
    }
}

/*
 * The add-a-tool flow is driven from the main screen against a StandInTool found through
 * ToolboxFixture. openAddScreen launches the main screen, taps the add button, captures the
 * for-result intent and stops the main screen, then builds the add screen and keeps the tool
 * advertising until it is listed. backToMain waits for the add screen to finish and hands its
 * result to the restarted main screen, in the order Android uses. One test adds the tool and
 * follows the main screen through storage, bonding, paging, the firmware-update offer and a later
 * history sync. The other walks PIN pairing through an empty PIN, an unrelated bond change, and a
 * failed bond that ends in the connect-again dialog and a cancelled result.
 */
package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.activities.AppWithTool.alert;
import static com.alriria.common.iattools.lib.activities.AppWithTool.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources2.ResourceIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.R;
import com.alriria.common.iattools.lib.fragments.AddProductFragment;
import com.alriria.common.iattools.lib.fragments.MainPagerFragment;
import com.alriria.common.iattools.lib.fragments.ToolJobFragment;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.stubs.device.StandInTool;
import com.alriria.stubs.server.FirmwareServer;
import com.quarirex.toolbox.ToolboxFixture;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Adding a tool, from the main screen's button, against the stand-in tool. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class BaseAddProductActivityTest {
    /**
     * Root folder for the firmware server that the first test starts.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInTool tool;
    private ActivityController<BaseMainActivity> mainScreen;
    /**
     * Captured when the main screen starts the add screen; backToMain uses it to deliver the
     * result.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Stays null unless a test starts a server; tearDown closes it only when set.
     */
    private FirmwareServer server;

    @Before
    public void setUp() throws Exception {
        ToolboxFixture.start();
        tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:11:03");
        // Grants the two runtime Bluetooth permissions before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed before the toolbox stops.
        BaseMainActivityTest.closeScreens();
        ToolboxFixture.stop();
        if (server != null) server.close();
        // a static of the app's, which a later test would otherwise find set by this one
        ToolJobFragment.autoReconnect = false;
    }

    /** From the main screen with no tool, taps "Add a product"; the add screen lists the tool. */
    private BaseAddProductActivity openAddScreen() {
        mainScreen = BaseMainActivityTest.launchMain();
        BaseMainActivity main = mainScreen.get();
        main.findViewById(ResourceIds.ll_btn_add_product).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        // The main screen is paused and stopped as it would be when covered, so backToMain can
        // later restart and resume it.
        mainScreen.pause().stop();
        BaseAddProductActivity add = BaseMainActivityTest.open(Robolectric.buildActivity(BaseAddProductActivity.class, request.intent).setup().visible()).get();
        ListView list = add.findViewById(R.id.lv_found_tools);
        assertTrue(settle(() -> {
            // Advertising is repeated on every pass, because the add screen's scan may start after
            // the first advertisement; the loop gives up after 5 s.
            tool.advertise();
            return list.getCount() > 0;
        }, 5000));
        // Each list entry shows the tool's name and its address on a second line.
        assertEquals("FACOM Torque Wrench S\n00:11:22:33:11:03", list.getAdapter().getItem(0));
        return add;
    }

    /** The add screen is done: the main screen comes back with its result. */
    private BaseMainActivity backToMain(BaseAddProductActivity add) {
        // Pairing and storing the tool can take a while, so the add screen gets up to 15 s to
        // finish.
        assertTrue(settle(add::isFinishing, 15000));
        mainScreen.restart();
        // The result is delivered between restart and resume, as onActivityResult runs before
        // onResume.
        shadowOf(mainScreen.get()).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        mainScreen.resume();
        return mainScreen.get();
    }

    @Test
    public void anAddedToolIsStoredShownAndOfferedItsFirmwareUpdate() throws Exception {
        // The server offers firmware from the temporary folder, which is what makes the main
        // screen show an update dialog later.
        server = ToolInfoFirmwareTest.serve(folder.getRoot(), "1.2", "1.3");
        BaseAddProductActivity add = openAddScreen();

        shadowOf((ListView) add.findViewById(R.id.lv_found_tools)).performItemClick(0);
        BaseMainActivity main = backToMain(add);

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        int id = shadowOf(add).getResultIntent().getIntExtra("added_tool_id", -1);
        // The id in the result extra must equal the stored device's getPairingState value for this
        // address.
        assertEquals(id, Application.getDeviceManager().getToolbox().getDevices().get("00:11:22:33:11:03").getPairingState());
        assertEquals(BluetoothDevice.BOND_BONDED, tool.device.getBondState());
        assertTrue(settle(() -> BaseMainActivityTest.page(main) instanceof MainPagerFragment, 5000));
        assertEquals(1, BaseMainActivityTest.pager(main).getAdapter().getCount());
        // The added tool becomes the selected one in preferences.
        assertEquals(id, PrefsUtils.getPrefs(main).getLong("SELECTED_WRENCH_ID", -1));
        View update = alert(main, "update_available_dialog").getDialog().getWindow().getDecorView();
        assertTrue(((TextView) update.findViewById(ResourceIds.message_txt)).getText().toString().contains("FACOM Torque Wrench S"));

        // the next time the main screen comes back, it syncs the connected tool's history
        List<String> shown = new ArrayList<>();
        // Started fragments are recorded by tag, so a dialog that opens and closes between checks
        // is still noticed.
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                shown.add(f.getTag());
            }
        }, false);
        // The tool records a tightening, leaving history for the main screen to fetch.
        tool.tighten(12000, 300);
        // Pausing and resuming is the main screen coming back, which starts the history sync.
        mainScreen.pause().resume();
        // The history alert must have been shown and then gone away, all within 10 s.
        assertTrue(settle(() -> shown.contains("TAG_HISTORY_ALERT") && main.getSupportFragmentManager().findFragmentByTag("TAG_HISTORY_ALERT") == null, 10000));
        // The tool's last "log_info" command must equal ToolJobFragment.stopCommand.
        assertArrayEquals(ToolJobFragment.stopCommand, tool.get("log_info", "command"));
    }

    /** The system asks for the PIN (as for a tool paired by PIN) and tells of bond changes. */
    private static void system(Intent intent, boolean ordered) {
        Context context = RuntimeEnvironment.getApplication();
        // The pairing request goes out as an ordered broadcast and bond changes as plain ones;
        // either way the main looper then runs for 300 ms.
        if (ordered) context.sendOrderedBroadcast(intent, null);
        else context.sendBroadcast(intent);
        settle(() -> false, 300);
    }

    private static Intent bondChanged(BluetoothDevice device, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
    }

    @Test
    public void anEmptyPinIsRefusedAndAWrongOneEndsInConnectAgain() throws Exception {
        BaseAddProductActivity add = openAddScreen();
        // this tool pairs by PIN: the system, not the tool, asks for it
        shadowOf(tool.device).setBondState(BluetoothDevice.BOND_BONDING);
        shadowOf((ListView) add.findViewById(R.id.lv_found_tools)).performItemClick(0);
        // The tool must be connected before the system's pairing request arrives.
        assertTrue(settle(tool::isConnected, 5000));
        // A PIN-variant pairing request makes the add screen show its pin_dialog.
        system(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, tool.device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), true);
        DialogFragment pin = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("pin_dialog");
        View pinView = pin.getView();

        // Sending with the field empty keeps the dialog open and gives the device no PIN.
        pinView.findViewById(ResourceIds.item_send).performClick();
        assertTrue(pin.isAdded());
        assertNull(shadowOf(tool.device).getPin());
        // another device's bond ending has nothing to do with this pairing
        system(bondChanged(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99"), BluetoothDevice.BOND_NONE), false);
        assertNull(add.getSupportFragmentManager().findFragmentByTag("connect_again_dialog"));

        ((EditText) pinView.findViewById(ResourceIds.pin_field)).setText("1234");
        pinView.findViewById(ResourceIds.item_send).performClick();
        // The typed PIN reaches the device as its bytes.
        assertArrayEquals("1234".getBytes(), shadowOf(tool.device).getPin());
        // The bond falls back to none, as after a wrong PIN, and the matching broadcast follows.
        shadowOf(tool.device).setBondState(BluetoothDevice.BOND_NONE);
        system(bondChanged(tool.device, BluetoothDevice.BOND_NONE), false);

        View again = alert(add, "connect_again_dialog").getDialog().getWindow().getDecorView();
        // Once the connect-again dialog is up, the PIN dialog has been removed.
        assertFalse(pin.isAdded());
        // Declining ends the add screen with RESULT_CANCELED, nothing stored, and the main screen
        // back on its add-product page.
        again.findViewById(ResourceIds.negative_button).performClick();
        BaseMainActivity main = backToMain(add);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertTrue(Application.getDeviceManager().getToolbox().getDevices().isEmpty());
        assertTrue(settle(() -> BaseMainActivityTest.page(main) instanceof AddProductFragment, 3000));
    }
}

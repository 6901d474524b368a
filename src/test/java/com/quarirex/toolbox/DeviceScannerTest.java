package com.quarirex.toolbox;

import static com.quarirex.toolbox.ToolboxFixture.await;
import static com.quarirex.toolbox.ToolboxFixture.connect;
import static com.quarirex.toolbox.ToolboxFixture.scanFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.BleDevice;
import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.pairing.TorqueDeviceHandler;
import com.alriria.stubs.device.StandInTool;

import java.util.HashMap;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The toolbox jobs, through the scanner Application starts, against the stand-in tool. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class DeviceScannerTest {
    private DeviceScanner<ToolSettings> toolbox;
    private StandInTool tool;

    @Before
    public void setUp() throws Exception {
        // A fresh StandInTool is built for each test, so written values, subscriptions and the log
        // never carry over between tests.
        toolbox = ToolboxFixture.start();
        tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        ToolboxFixture.stop();
    }

    /**
     * Simulates an app restart: the manager is shut down and started again, and the toolbox is
     * fetched anew because the old reference may no longer be current. The result is null when no
     * stored record has the tool's address.
     */
    private DeviceRecord<ToolSettings> restart() {
        Application.getDeviceManager().shutDown();
        Application.getDeviceManager().startUp();
        toolbox = Application.getDeviceManager().getToolbox();
        return toolbox.getDevices().get(tool.device.getAddress());
    }

    @Test
    public void scanFindsTheToolByItsAdvertisement() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);

        assertEquals("D11601", record.getPtiCode());
        assertEquals("FACOM Torque Wrench S", record.getUserLabel());
        assertTrue((Object) record.getHandler() instanceof TorqueDeviceHandler);
    }

    @Test
    public void connectBondsAndDiscoversTheServices() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        connect(record);

        BleDevice device = record.toDevice();
        assertTrue(device.isConnected());
        assertEquals(BluetoothDevice.BOND_BONDED, tool.device.getBondState());
        String torque = device.config.services.get("torque").uuid;
        assertNotNull(await(device.discoverServices(1000)).getGatt().getService(UUID.fromString(torque)));
        assertEquals("1.2", record.getPayload().getFirmwareVersion());
    }

    @Test
    public void writesAndReadsACharacteristicByNickname() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        connect(record);

        // Writing unit 2 must land in the tool's stored value. Writing tolerance directly on the
        // tool checks that a read is answered from what the tool keeps.
        await(record.toDevice().writeCharacteristicByUuid("torque", "unit", new byte[]{2}));
        tool.set("user", "tolerance", new byte[]{6, 15});

        assertArrayEquals(new byte[]{2}, tool.get("torque", "unit"));
        assertArrayEquals(new byte[]{6, 15}, await(record.toDevice().readCharacteristicByUuid("user", "tolerance")));
    }

    @Test
    public void subscribedTorqueAndAngleReachTheHandlers() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        connect(record);
        HashMap<Integer, Object> events = new HashMap<>();
        // putIfAbsent keeps only the first event of each kind. tighten sends torque/current twice,
        // first the achieved value and then 0 for the release, so without it the 12.5 would be
        // replaced by 0.
        toolbox.addHandler(new Handler(Looper.getMainLooper(), (Message m) -> {
            events.putIfAbsent(m.what, ((DeviceScanner.HandlerMessage) m.obj).payload);
            return true;
        }));

        // 12500 thousandths of N.m gives 12.5 N.m, and 905 tenths of a degree gives 90.5°. No job
        // steps are stored, so the running step is index 0.
        tool.tighten(12500, 905);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(12.5f, events.get(TorqueDeviceHandler.TORQUE_EVENT));
        assertEquals(90.5f, events.get(TorqueDeviceHandler.ANGLE_EVENT));
        TorqueDeviceHandler.SequenceResult result = (TorqueDeviceHandler.SequenceResult) events.get(TorqueDeviceHandler.SEQUENCE_RESULT_EVENT);
        assertEquals(0, result.sequenceId);
        assertEquals(12.5f, result.torque, 0);
    }

    @Test
    public void aStoredToolIsFoundAgainAfterARestart() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        connect(record);
        // Storing the record before the restart is what lets the manager rebuild it with its
        // pairing state, PTI code and firmware version.
        await(toolbox.addDevice(record));

        DeviceRecord<ToolSettings> stored = restart();

        assertEquals(record.getPairingState(), stored.getPairingState());
        assertEquals("D11601", stored.getPtiCode());
        assertEquals("1.2", stored.getPayload().getFirmwareVersion());
        // After the restart, a scan must return the stored record instance rather than a new one.
        assertSame(stored, scanFor(tool));
    }

    @Test
    public void aForgottenToolIsGoneAlsoAfterARestart() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        await(toolbox.addDevice(record));

        await(toolbox.forgetDevice(record));

        // Forgetting removes the record from the map instead of archiving it, so the lookup after
        // restart yields null.
        assertFalse(record.isArchived());
        assertFalse(toolbox.getDevices().containsKey(tool.device.getAddress()));
        assertNull(restart());
    }
}

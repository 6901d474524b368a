package app.ble;

import static com.quarirex.toolbox.ToolboxFixture.await;
import static com.quarirex.toolbox.ToolboxFixture.connect;
import static com.quarirex.toolbox.ToolboxFixture.scanFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.stubs.device.StandInTool;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.blelib.BleError.BleDisabledError;
import com.quarirex.toolbox.DeviceScanner;
import com.quarirex.toolbox.ToolboxFixture;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the toolbox jobs rest on: Bluetooth off, timeouts, a link lost mid-operation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class ConnectionRulesTest {
    private DeviceScanner<ToolSettings> toolbox;
    private StandInTool tool;

    @Before
    public void setUp() throws Exception {
        toolbox = ToolboxFixture.start();
        tool = new StandInTool("WRENCH_FACOM_SMALL", "00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        ToolboxFixture.stop();
    }

    private static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Idling the main looper runs the broadcast receivers before the test goes on, so the
        // toolbox already knows the new state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withBluetoothOffScanAndConnectFailAndTheToolIsFoundOnceItIsBack() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        bluetooth(false);

        // The scan callback ignores results; the failure surfaces only through the scan's future.
        ExecutionException scan = assertThrows(ExecutionException.class, () -> await(toolbox.scan((r, s, done) -> {}, false).getFuture()));
        ExecutionException connect = assertThrows(ExecutionException.class, () -> await(record.toDevice().connect(false)));
        bluetooth(true);

        assertTrue(scan.getCause() instanceof BleDisabledError);
        assertTrue(connect.getCause() instanceof BleDisabledError);
        assertNotNull(scanFor(tool));
    }

    @Test
    public void bluetoothTurningOffDropsEveryConnectedTool() throws Exception {
        StandInTool other = new StandInTool("WRENCH_MAC_LARGE", "00:11:22:33:44:66");
        DeviceRecord<ToolSettings> first = scanFor(tool);
        DeviceRecord<ToolSettings> second = scanFor(other);
        connect(first);
        connect(second);

        bluetooth(false);

        assertFalse(first.toDevice().isConnected());
        assertFalse(second.toDevice().isConnected());
    }

    @Test
    public void aConnectThatTimesOutIsReportedAsADisconnectAndTheToolConnectsLater() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        BleDevice device = record.toDevice();
        SettableFuture<Void> disconnected = SettableFuture.create();
        device.addOnDisconnectCallback(() -> disconnected.set(null));
        shadowOf(tool.device).setBondState(BluetoothDevice.BOND_BONDED); // paired before
        // Out of range, the connect cannot finish within its 200 ms limit.
        tool.inRange = false;

        assertThrows(ExecutionException.class, () -> await(device.connectWithTimeout(false, 200)));
        // The timeout must also reach the disconnect callback, or this wait never ends.
        await(disconnected);
        tool.inRange = true;
        connect(record);

        assertTrue(device.isConnected());
    }

    @Test
    public void aReadAskedBeforeConnectingFailsAndReadsWorkOnceTheToolIsConnected() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        shadowOf(tool.device).setBondState(BluetoothDevice.BOND_BONDED); // paired before

        assertThrows(ExecutionException.class, () -> await(record.toDevice().readCharacteristicByUuid("torque", "unit")));
        connect(record);

        assertNotNull(await(record.toDevice().readCharacteristicByUuid("torque", "unit")));
    }

    @Test
    public void aLinkLostMidWriteFailsTheWriteAtOnce() throws Exception {
        DeviceRecord<ToolSettings> record = scanFor(tool);
        connect(record);
        // With silent set, the write is left unanswered, so dropLink lands while it is still
        // pending.
        tool.silent = true;
        byte[] command = {0x39};

        FluentFuture<Void> write = record.toDevice().writeCharacteristicByUuid("sequence", "command", command);
        // Polls for at most 500 × 10 ms = 5 s until the tool holds the command, so the link drops
        // only after the bytes have arrived.
        for (int i = 0; i < 500 && !Arrays.equals(command, tool.get("sequence", "command")); i++) Thread.sleep(10);
        tool.dropLink();

        assertArrayEquals(command, tool.get("sequence", "command"));
        // The 2 s bound requires the failure to come from the dropped link and not from a longer
        // timeout.
        assertThrows(ExecutionException.class, () -> write.get(2, TimeUnit.SECONDS));
        assertFalse(record.toDevice().isConnected());
    }
}

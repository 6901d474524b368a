package com.quarirex.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Looper;

import app.ble.DeviceManager;
import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.stubs.device.StandInTool;
import com.google.common.util.concurrent.ListenableFuture;
import com.quarirex.blelib.BleError.BleBondFinishedError;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.util.ReflectionHelpers;

/**
 * The toolbox as Application.onCreate starts it, run against StandInTool. DeviceManager is one per
 * process and Robolectric keeps statics between tests, so start() first lets go of the one an
 * earlier test left running.
 */
public class ToolboxFixture {

    public static DeviceScanner<ToolSettings> start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        stop();
        Application.getDeviceManager().startUp();
        return Application.getDeviceManager().getToolbox();
    }

    /** A manager an earlier test started cannot unregister its receivers (they went with that test): it is dropped. */
    public static void stop() {
        try {
            Application.getDeviceManager().shutDown();
            while (DeviceManager.getInstance().getScanner() != null) {
                DeviceManager.release(0);
            }
        } catch (IllegalArgumentException receiverOfAnEarlierTest) {
            ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        }
        // The destroyed devices disconnect on AsyncTask's pool; as when Android ends the process,
        // that ends here, not while the next test class creates its application.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** Waits for the future while the main looper delivers broadcasts and messages. */
    public static <V> V await(ListenableFuture<V> future, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return future.get(0, TimeUnit.MILLISECONDS);
    }

    public static <V> V await(ListenableFuture<V> future) throws Exception {
        return await(future, 10000);
    }

    /** Scans until the tool's advertisement comes in, as the add-tool screen does. */
    public static DeviceRecord<ToolSettings> scanFor(StandInTool tool) throws Exception {
        AtomicReference<DeviceRecord<ToolSettings>> found = new AtomicReference<>();
        DeviceScanner.ScanHandle handle = Application.getDeviceManager().getToolbox().scan((record, result, done) -> {
            if (record.getAddress().equals(tool.device.getAddress())) {
                found.set(record);
                done.run();
            }
        }, false);
        tool.advertise();
        await(handle.getFuture());
        return found.get();
    }

    /** Connects; a first connect that ends in bonding is tried again, as the app asks the user to. */
    public static void connect(DeviceRecord<ToolSettings> record) throws Exception {
        try {
            await(record.toDevice().connect(false));
        } catch (ExecutionException e) {
            if (!(e.getCause() instanceof BleBondFinishedError)) throw e;
            await(record.toDevice().connect(false));
        }
    }

    /** The tool was last calibrated in November 2023, for a year: overdue now. */
    public static void calibratedInNovember2023(StandInTool tool) {
        tool.set("calibration", "param", ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(1700000000).putInt(1731536000).putInt(1).array());
    }
}

/*
 * Runs a BLE scan with low-latency mode, unbatched results and, from API 23, aggressive matching,
 * delivering results to the given ScanCallback. The future stays pending while scanning; cancel
 * stops the scan and completes it with null, and fail completes it with an error. The adapter is
 * held through a WeakReference, so startOperation returns false once it has been collected.
 */
package app.ble.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import app.ble.core.BleTask;

import com.quarirex.blelib.BleError.BleError;

import java.lang.ref.WeakReference;
import java.util.List;

public class ScanTask extends BleTask<Void> {
    private final WeakReference<BluetoothAdapter> adapterRef;
    private ScanCallback callback;
    private List<ScanFilter> filters;
    private BluetoothLeScanner scanner;

    public ScanTask(WeakReference<BluetoothAdapter> adapterRef, ScanCallback callback,
                    List<ScanFilter> filters) {
        this.adapterRef = adapterRef;
        this.callback = callback;
        this.filters = filters;
    }

    @Override
    public String getName() {
        return "BLE scan";
    }

    @Override
    public boolean startOperation() {
        BluetoothAdapter adapter = adapterRef.get();
        if (adapter == null) {
            return false;
        }

        // Kept so cancel stops the same scanner it started.
        scanner = adapter.getBluetoothLeScanner();

        ScanSettings settings;
        // A report delay of 0 delivers each result as it is found instead of in batches.
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0);
        // setMatchMode exists only from API 23 (M).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder = builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        settings = builder.build();

        scanner.startScan(filters, settings, callback);

        return true;
    }

    @Override
    public void cancel() {
        // Returns at once when the future is already complete, so a second cancel does nothing.
        if (listen().isCancelled() || listen().isDone()) {
            return;
        }

        BluetoothAdapter adapter = adapterRef.get();
        if (adapter == null) {
            return;
        }

        if (scanner != null) {
            // stopScan is attempted only while the adapter is on; either way the scanner reference
            // is dropped.
            if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON) {
                scanner.stopScan(callback);
            }
            scanner = null;
        }
        callback = null;

        getFuture().set(null);
    }

    public void fail(BleError error) {
        getFuture().setException(error);
    }
}

/*
 * A ScanTask that starts no scan: startOperation reports success, cancel completes the future with
 * null, fail sets the given error, and the listener argument is ignored.
 */
package app.ble.listener;

import app.ble.DeviceManager;

import com.quarirex.blelib.BleError.BleError;

public class FakeScanTask extends ScanTask {
    public FakeScanTask(DeviceManager.ScanListener listener) {
        super(null, null, null);
    }

    @Override
    public String getName() {
        return "FAKE BLE scan";
    }

    @Override
    public boolean startOperation() {
        return true; // fake!
    }

    @Override
    public void cancel() {
        getFuture().set(null);
    }

    @Override
    public void fail(BleError error) {
        getFuture().setException(error);
    }
}

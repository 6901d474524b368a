/*
 * Runs BLE scans, keeps device records in a DeviceStore and reports every event as a Message to
 * the registered Handlers, carrying a HandlerMessage. startUp must come first, setting the
 * DeviceManager, context and store; shutdown undoes it and empties the handler list, after which
 * addDevice, disconnectDevice and forgetDevice return failed futures. All callers of scan share
 * one ScanTask: each result passes through handleScanResult to the record's DeviceDefinition and
 * to every open request, and the task is cancelled when the last request is removed. Records get
 * their BleDevice lazily from a per-record factory that wires the connection callbacks into the
 * same message flow.
 */
package com.quarirex.toolbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.ble.BleDevice;
import app.ble.BleUtil2;
import app.ble.DeviceManager;
import app.ble.DeviceRecord;
import app.ble.db.ValueWriter;
import app.ble.model.DeviceConfig;
import app.ble.listener.FakeScanTask;
import app.ble.listener.ScanTask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.bledevicelib.requestresponse.RequestResponseDevice;
import com.quarirex.blelib.BleError.BleError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceScanner<T extends ToolboxDevice> extends Handler
{
    /**
     * Shared by all scanners and starting at FIRST_CUSTOM_MESSAGE_ID, so the first nextMessageId
     * returns 31 and custom ids stay above every fixed code below, all of which are under 30.
     */
    private static int lastMessageId = 30;

    /**
     * Fixed values of Message.what; arg1 and arg2 are always 0 and the data travels in a
     * HandlerMessage.
     */
    private static final int CONNECTED = 11;

    private static final int SCAN_START = 4;
    private static final int SCAN_FINISHED = 2;

    private static final int DEVICE_UPDATE = 15;

    private static final int CONNECTING = 9;
    private static final int DISCONNECTED = 10;
    private static final int CONNECTION_IN_PROGRESS = 17;

    private static final int DEVICE_ADDED = 14;
    private static final int DEVICE_DISCONNECTED = 16;

    private static final int ERROR = 5;

    private static final int FIRST_CUSTOM_MESSAGE_ID = 30;

    /**
     * Weak, so the scanner does not keep the Context alive; it is passed on to DeviceManager for
     * scanning and device creation.
     */
    private WeakReference<Context> contextRef;

    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Records seen in the current scan that were not taken from the store; created by startScan
     * and set to null by resetScan.
     */
    private HashMap<String, DeviceRecord<T>> devicesByAddress = null;

    private AtomicBoolean scanning = new AtomicBoolean(false);

    private ArrayList<ScanRequest> scanRequests = null;

    private ScanTask scanner = null;

    private DeviceManager bleManager = null;

    private final DeviceStore<T> filedb;

    private HashMap<DeviceConfig, DeviceDefinition<? extends T>> definitions;

    /**
     * When true, scans use FakeScanTask instead of DeviceManager.startScan; shutdown cancels that
     * task type directly.
     */
    private boolean useCustomScanner = false;

    /**
     * Decodes a stored JSON value into the device class of the record's definition. Nothing is set
     * when the value is null or the record has no config. A JsonProcessingException from Jackson
     * passes to the caller.
     */
    private ValueWriter storeListener = new ValueWriter() {

        @Override
        public void write(DeviceRecord device, String value) throws JsonProcessingException {
            final DeviceConfig cfg = definitionFor(device);
            if (value == null || cfg == null) {
                return;
            }
            // A config that has no entry in definitions leaves the payload unchanged too.
            final DeviceDefinition<?> def = definitions.get(cfg);
            if (def != null) {
                device.setPayload(BleUtil2.objectMapper.readValue(value, def.getDeviceClass()));
            }
        }
    };

    /**
     * Passed to the store in startUp to prepare each record it loads: the record gets a lazy
     * BleDevice factory, is flagged archived, and gets its definition as handler when one matches.
     */
    public final class DeviceListener {
        public void configureDevice(DeviceRecord device) {
            device.setFactory(createListenerProvider());
            device.setArchived(true);
            final DeviceConfig cfg = definitionFor(device);
            // cfg can be null when neither the PTI nor the UUID lookup matches; HashMap accepts a
            // null key, so this only skips the handler.
            if (definitions.containsKey(cfg)) {
                device.setHandler( definitions.get(cfg));
            }
        }
    }

    private ArrayList<PendingDevice> pendingDevices = null;

    /**
     * Guarded by its own monitor, not the instance lock, so addHandler and removeHandler do not
     * wait on scanner work.
     */
    private final ArrayList<Handler> handlers;

    private void sendToHandlers(int what, Object arg1, DeviceRecord arg2) {
        final HandlerMessage msg = new HandlerMessage(arg1, arg2);
        synchronized (handlers) {
            for (Handler handler : handlers) {
                Message.obtain(handler, what, 0, 0, msg).sendToTarget();
            }
        }
    }

    /**
     * Reserves a new custom message id; the accepted range grows by one per call and is shared by
     * all scanners.
     */
    public static synchronized int nextMessageId() {
        return ++lastMessageId;
    }

    /**
     * Drops updates after shutdown; the other sends go straight to sendToHandlers, where the
     * emptied handler list drops them instead.
     */
    private synchronized void sendDeviceUpdate(DeviceRecord dev) {
        if (!running.get()) {
            return;
        }
        sendToHandlers(DEVICE_UPDATE, null, dev);
    }

    /**
     * Only the caller that flips scanning from true to false clears the per-scan state and gets
     * true, so SCAN_FINISHED or ERROR is sent at most once per scan.
     */
    private boolean resetScan() {
        if (scanning.compareAndSet(true, false)) {
            devicesByAddress = null;
            scanner = null;
            scanRequests = null;
            return true;
        }
        return false;
    }

    private synchronized void startScan() {
        // A running task is reused, so concurrent scan calls share one scan; a task whose future
        // is done but whose completion callback has not reset the flag yet is replaced.
        if (scanning.get()) {
            if (!scanner.listen().isDone()) {
                return;
            }
            scanning.set(false);
        }
        devicesByAddress = new HashMap<>();
        scanRequests = new ArrayList<>();

        sendToHandlers(SCAN_START, null, null);

        // The listener body takes the instance lock, so results are handled one at a time and
        // never overlap a synchronized method of this scanner.
        DeviceManager.ScanListener scanListener = (device, scanResult) -> {
            synchronized (this) {
                if (!scanning.get() || !running.get()) {
                    return;
                }
                DeviceRecord<T> dev;

                // The DFU_MODE feature skips the stored record, so a device seen in DFU mode gets
                // a scan-local record instead of the one in the store.
                if (getDevices().containsKey(device.getAddress()) && !device.config.features.contains("DFU_MODE")) {
                    // we already have scanned this device, reuse the old instance
                    dev = getDevices().get(device.getAddress());
                } else if (devicesByAddress.containsKey(device.getAddress())) {
                    // we already got this device in this scan iteration
                    dev = devicesByAddress.get(device.getAddress());
                } else {
                    // add device to this scan iteration
                    dev = DeviceRecord.create(createListenerProvider());
                    populateDevice(device, dev);
                    if (definitions.containsKey(device.config)) {
                        // The payload starts as the definition's default device; without a
                        // definition the record has neither payload nor handler.
                        dev.setPayload(definitions.get(device.config).createDefaultDevice());
                        dev.setHandler((DeviceDefinition<T>) definitions.get(device.config));
                    }
                    devicesByAddress.put(device.getAddress(), dev);
                }
                handleScanResult(scanResult, dev);
            }
        };
        if (useCustomScanner) {
            scanner = new FakeScanTask(scanListener);
        } else {
            scanner = bleManager.startScan(contextRef, scanListener, true, true);
        }
        scanning.set(true);
        // A task's end resets the scan only while that task is still the current one.
        final ScanTask task = scanner;
        scanner.listen().transform((done) -> {
            synchronized (this) {
                if (scanner == task && resetScan()) {
                    sendToHandlers(SCAN_FINISHED, null, null);
                }
                return null;
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR).catching(Exception.class, (err) -> {

            synchronized (this) {
                if (scanner == task && resetScan()) {
                    // The exception itself is the HandlerMessage payload of ERROR.
                    sendToHandlers(ERROR, err, null);
                }
            }
            Log.e("BleToolbox", "ERROR WHILE SCANNING", err);
            return null;
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stamps the time the device was last seen. If the definition's matchesScan returns true, the
     * record is saved to the store. A request without allowDuplicates gets every result. A
     * request with allowDuplicates gets only addresses that are not already stored.
     */
    private void handleScanResult(ScanResult result, DeviceRecord dev) {
        dev.setTimeout(new Date().getTime());

        sendDeviceUpdate(dev);

        DeviceConfig config = definitionFor(dev);

        // Called from the scan listener with the instance lock held, so the synchronized addDevice
        // and disconnectDevice below reenter that lock.
        if (definitions.containsKey(config) && definitions.get(config).matchesScan(dev, result, this)) {
            if (dev.isArchived()) {
                // A matching record that is already archived goes to disconnectDevice, which hands
                // it to the store's removeDevice; one not yet archived is added to the store.
                disconnectDevice(dev);
            } else {
                addDevice(dev);
            }
        }
        if (scanRequests != null) {
            // Iterates over a copy because a callback may run returnControl, whose remover takes
            // its request out of scanRequests.
            for (ScanRequest request : new ArrayList<>(scanRequests)) {
                if (!request.allowDuplicates || ! getDevices().containsKey(result.getDevice().getAddress())) {
                    // The supplied Callback ends only this request: its remover completes the
                    // request's future with null and cancels the task once no request remains.
                    request.callback.onScanResult(dev, result, () -> request.remover.onRemove(request));
                }
            }
        }
    }

    private DeviceRecord.DeviceFactory createListenerProvider() {
        // Each record gets its own factory, which caches the first non-null BleDevice; it is
        // synchronized so concurrent callers share one instance and its callbacks are bound once.
        return new DeviceRecord.DeviceFactory() {
            BleDevice device = null;

            @Override
            public synchronized BleDevice createDevice(DeviceRecord rec) {
                if(device == null) {
                    device = DeviceScanner.this.createDevice(rec);
                }
                return device;
            }
        };
    }

    private BleDevice createDevice(DeviceRecord dev) {
        DeviceConfig config = definitionFor(dev);
        if (config == null) {
            // we are in trouble: we can't find a definition for the device,
            // we can't create one without it
            Log.i("BleToolbox", "Device " + dev.getAddress() + " does not have a definition!");
            return null;
        }

        BleDevice device = bleManager.createDevice(contextRef, config,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dev.getAddress()), null);
        bindDeviceCallbacks(device, dev);
        return device;
    }

    private static void populateDevice(BleDevice device, DeviceRecord dev) {
        dev.setAddress(device.getAddress());
        dev.setLastConnectDate(new Date());
        // ptiCode and uuidString are what definitionFor later uses to find this record's config.
        dev.setUuidString(device.config.uuidString);
        dev.setPtiCode(device.config.ptiCode);
        if (device.getUniqueID() != null) {
            dev.setUniqueId(device.getUniqueID());
        } else {
            dev.setUniqueId("0");
        }
        dev.setAdvertisedName(device.config.advertisedName);
        dev.setModelName(device.config.modelName);
        dev.setUserLabel(device.config.userLabel);
        dev.setDescription(device.config.userLabel);
        dev.setCategories(device.config.categories);
        dev.setFeatures(device.config.features);
        dev.setLastConnectDate(new Date());
        if (device instanceof RequestResponseDevice) {
            RequestResponseDevice rrd = (RequestResponseDevice) device;
            dev.setProvisioned(rrd.isReady());
            dev.setProvisioningTokens(rrd.getTokens());
        }
    }

    private void bindDeviceCallbacks(BleDevice device, DeviceRecord dev) {

        final String address = device.getAddress();

        // The task added through addShutdownTask does the connected work: it marks the record
        // dirty, sends DEVICE_UPDATE and CONNECTED, and returns the definition's onConnected
        // future, or a completed null future without a definition.
        device.addShutdownTask(() -> {
            dev.setDirty(true);

            Log.d("BleToolbox", "Connected to device " + device.config.advertisedName + " at " + address);
            sendDeviceUpdate(dev);
            sendToHandlers(CONNECTED, null, dev);
            final DeviceConfig config = definitionFor(dev);

            if (definitions.containsKey(config)) {
                return definitions.get(config).onConnected(dev, device, this);
            } else {
                return (FluentFuture) Futures.immediateFuture(null);
            }
        });
        device.addOnConnectCallback(() -> {
            sendToHandlers(CONNECTION_IN_PROGRESS, null, dev);
            return;

        });

        // Mirrors the connected path: the record is marked clean before DEVICE_UPDATE and
        // DISCONNECTED go out, then the definition is told.
        device.addOnDisconnectCallback(() -> {
            dev.setDirty(false);
            sendDeviceUpdate(dev);

            Log.d("BleToolbox", "Disconnected from device " + device.config.advertisedName + " at " + address);
            sendToHandlers(DISCONNECTED, null, dev);
            final DeviceConfig config = definitionFor(dev);
            if (definitions.containsKey(config)) {
                definitions.get(config).onDisconnected(dev, this);
            }
        });
        device.addOnConnectingCallback(() -> {

            Log.d("BleToolbox", "Connecting to device " + device.config.advertisedName + " at " + address);
            sendToHandlers(CONNECTING, null, dev);

            final DeviceConfig config = definitionFor(dev);
            if (definitions.containsKey(config)) {
                definitions.get(config).onConnecting(contextRef.get(), dev, device, this);
            }
        });
    }

    /**
     * returnControl ends the caller's request, the same as ScanHandle.cancel.
     */
    public interface ScanCallback2<T> {
        void onScanResult(DeviceRecord<T> device, ScanResult result, Callback returnControl);
    }

    public interface Callback {
        void run();
    }

    private interface ScanRemover {
        void onRemove(ScanRequest request);
    }

    private static class ScanRequest {

        final ScanCallback2 callback;
        final boolean allowDuplicates;
        private final ScanRemover remover;

        ScanRequest(ScanCallback2 callback, boolean allowDuplicates, ScanRemover remover) {
            this.callback = callback;
            this.allowDuplicates = allowDuplicates;
            this.remover = remover;
        }
    }

    /**
     * Returned by scan; its future completes with null when the request is removed and is also
     * passed to BleUtil2.propagateResult with the scan task's future.
     */
    public static final class ScanHandle {
        private final FluentFuture<Void> future;
        private final ScanRequest request;
        private ScanRemover cancelListener;

        public ScanHandle(FluentFuture<Void> future, ScanRequest request, ScanRemover cancelListener) {
            this.future = future;
            this.request = request;
            this.cancelListener = cancelListener;
        }

        public FluentFuture<Void> getFuture() {
            return this.future;
        }

        /**
         * Runs the remover: the request leaves scanRequests, the future completes with null, and
         * the task is cancelled if this was the last request.
         */
        public void cancel() {
            cancelListener.onRemove(request);
        }
    }


    DeviceScanner(HashMap<DeviceConfig, DeviceDefinition<? extends T>> definitions) {
        super();

        this.definitions = definitions;

        handlers = new ArrayList<>();
        filedb = new DefaultDeviceStore<>();
    }

    DeviceScanner(HashMap<DeviceConfig, DeviceDefinition<? extends T>> definitions, DeviceStore store, boolean useCustomScanner) {
        super();

        this.definitions = definitions;

        this.filedb = store;
        this.useCustomScanner = useCustomScanner;
        handlers = new ArrayList<>();
    }

    public final void addHandler(Handler handler) {
        Log.d("BleToolbox", "Adding handler");
        if (handlers != null) {
            synchronized (handlers) {
                handlers.add(handler);
            }
        }
    }

    public final void removeHandler(Handler handler) {
        if (handlers != null) {
            synchronized (handlers) {
                handlers.remove(handler);
            }
        }
    }

    public synchronized void sendCustomMessage(int what, Object arg1, DeviceRecord arg2) {
        // Valid ids run from FIRST_CUSTOM_MESSAGE_ID to the last id handed out by nextMessageId:
        // after two calls returned 31 and 32, ids 30 to 32 pass and 33 throws.
        if (what < FIRST_CUSTOM_MESSAGE_ID || what > lastMessageId) {
            throw new RuntimeException("Invalid custom message ID");
        }
        sendToHandlers(what, arg1, arg2);
    }

    synchronized void shutdown() {
        Context context = contextRef.get();

        // A FakeScanTask is cancelled directly; a DeviceManager task is cancelled by the last
        // remover run below.
        if (scanner instanceof FakeScanTask) {
            scanner.cancel();
        }

        if (scanRequests != null) {
            // each remover takes its request out of scanRequests, so iterate over a copy
            for(ScanRequest request : new ArrayList<>(scanRequests)) {
                request.remover.onRemove(request);
            }
        }

        // Pending entries are cancelled while running is still true, because cancelPending returns
        // at once when running is false.
        for(PendingDevice device
                : pendingDevices) {
            cancelPending(device.device);
        }

        pendingDevices.clear();
        pendingDevices = null;

        filedb.stop();

        running.set(false);
        bleManager = null;
        DeviceManager.release(0);
        // With scanner null, a late completion of the old task fails the scanner == task check and
        // sends neither SCAN_FINISHED nor ERROR.
        scanner = null;
        scanning.set(false);

        // Each stored record's factory, which refers to this scanner, is set to null before the
        // map is cleared.
        if (filedb.getDevices() != null) {
            for(DeviceRecord<T> dev : getDevices().values()) {
                dev.setFactory(null);
            }
            getDevices().clear();
        }

        SettableFuture.create().setException(new RuntimeException("Shut down"));

        synchronized (handlers) {
            handlers.clear();
        }
        scanRequests = null;
    }

    public synchronized ScanHandle scan(final ScanCallback2<T> callback, boolean allowDuplicates) {

        if (!running.get()) {
            throw new RuntimeException("Shut down");
        }
        startScan();

        final SettableFuture<Void> ret = SettableFuture.create();
        if (scanner != null) {
            final ScanTask scannerx = scanner;
            // The remover captures this call's task, so it cancels that task even if scanner has
            // moved on since.
            final ScanRemover remover = request -> {
                synchronized (this) {
                    ret.set(null);
                    if (scanRequests != null) {
                        scanRequests.remove(request);
                        if (scanRequests.size() < 1) {
                            scannerx.cancel();
                        }
                    }
                }
            };
            ScanRequest request = new ScanRequest(callback, allowDuplicates, remover);
            scanRequests.add(request);
            BleUtil2.propagateResult(scanner.listen(), ret);

            return new ScanHandle(ret, request, remover);
        } else {
            // Reached only when no task was created; the handle carries no request and its future
            // fails at once.
            ret.setException(new BleError("Scan not running"));
            return new ScanHandle(ret, null, null);
        }

    }

    synchronized void startUp(DeviceManager manager, Context context) {

        running.set(true);
        contextRef = new WeakReference<>(context);
        bleManager = manager;

        pendingDevices = new ArrayList<>();

        Log.i("BleToolbox", "STARTING UP");

        // The future returned by start is not awaited; getDevices blocks on the store's map future
        // when a caller needs the records.
        filedb.start(context, storeListener, new DeviceListener());
    }

    /**
     * Works only for archived records: saves the record's changes through the store.
     * DEVICE_UPDATE is sent right away, without waiting for the store to finish saving.
     */
    public synchronized FluentFuture<Void> disconnectDevice(DeviceRecord<? extends T> device) {

        if (!running.get()) {
            return (FluentFuture) Futures.immediateFailedFuture(new RuntimeException("Shut down"));
        }
        if (device.isArchived()) {
            FluentFuture<Void> res = filedb.removeDevice((DeviceRecord<T>) device);
            sendToHandlers(DeviceScanner.DEVICE_UPDATE, null, device);

            return res;
        } else {
            return (FluentFuture) Futures.immediateFailedFuture(new RuntimeException("Device was not in toolbox!!"));
        }

    }

    public FluentFuture<Void> addDevice(final DeviceRecord<T> dev) {
        synchronized (this) {
            if (!running.get()) {
                return (FluentFuture) Futures.immediateFailedFuture(new RuntimeException("Shut down"));
            }
            synchronized (this) {
                // Dropping the address from this scan's map means a later result for it no longer
                // reuses the scan-local record from devicesByAddress.
                if (scanning.get() && devicesByAddress != null) {
                    devicesByAddress.remove(dev.getAddress());
                }
            }
            if (dev.isArchived()) {
                return (FluentFuture) Futures.immediateFailedFuture(new RuntimeException("Device was already in toolbox!!"));
            }
            // DEVICE_ADDED goes out only after the store's add succeeds; a failed add skips the
            // transform and its failure reaches the caller.
            return filedb.addDevice(dev).transform((done) -> {
                sendToHandlers(DEVICE_ADDED, null, dev);
                return null;
            }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public synchronized FluentFuture<Void> forgetDevice(DeviceRecord dev) {
        if (!running.get()) {
            return (FluentFuture) Futures.immediateFailedFuture(new RuntimeException("Shut down"));
        }
        if (!dev.isArchived()) {
            return (FluentFuture) Futures.immediateFailedFuture(new RuntimeException("Device was not in toolbox!!"));
        }
        return filedb.disconnectDevice(dev).transform((done) -> {
            sendToHandlers(DEVICE_DISCONNECTED, null, dev);
            return null;
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One entry in pendingDevices; cancelPending sets removed, cancels handle and takes
     * cancelAction off the device's disconnect callbacks.
     */
    private static class PendingDevice {
        public BleDevice.DisconnectCallback cancelAction;
        public boolean removed;
        public DeviceScanner.ScanHandle handle = null;
        public DeviceRecord device;
    }

    public synchronized void cancelPending(DeviceRecord dev) {
        if (!running.get()) {
            return;
        }
        // Linear search by equals; only the first matching entry is removed, and an unknown record
        // returns with nothing changed.
        int idx = 0;
        for(; idx < pendingDevices.size(); idx++) {
            if (pendingDevices.get(idx).device.equals(dev)) {
                break;
            }
        }
        if (idx >= pendingDevices.size()) {
            return;
        }
        PendingDevice pd = pendingDevices.remove(idx);
        pd.removed = true;
        if (pd.handle != null) {
            pd.handle.cancel();
        }
        if (pd.cancelAction != null) {
            pd.device.toDevice().removeOnDisconnectCallback(pd.cancelAction);
        }
    }

    /**
     * Writes a changed record, payload included, back to the store.
     */
    public FluentFuture<Void> saveRecord(DeviceRecord<T> dev) {
        return filedb.updateDevice(dev);
    }

    public DeviceRecord<T> findDeviceById(long id) {
        // Matches the given id against getPairingState of each stored record and returns the first
        // hit, or null; getDevices blocks until the store's map is ready.
        for (DeviceRecord<T> dr : getDevices().values()) {
            if (dr.getPairingState() == id) {
                return dr;
            }
        }
        return null;
    }

    public DeviceConfig definitionFor(DeviceRecord device) {
        DeviceConfig config;
        // A PTI code of null or "0" selects the lookup by UUID; any other code, say "12", is
        // looked up by PTI.
        if (device.getPtiCode()==null || device.getPtiCode().equals("0")) {
            config = bleManager.findConfigByUuid(device.getUuidString());
        } else {
            config = bleManager.findConfigByPti(device.getPtiCode());
        }
        return config;
    }

    public Map<String, DeviceRecord<T>> getDevices() {
        try {
            Future<Map<String, DeviceRecord<T>>> ret = filedb.getDevices();
            // Returns null when the store hands out no future; otherwise waits for the map, and
            // any failure, including interruption, comes back wrapped in RuntimeException.
            if (ret == null) {
                return null;
            }
            return ret.get();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Carried as Message.obj: payload is the error for ERROR or the caller's arg1 for custom
     * messages, and device is null for SCAN_START, SCAN_FINISHED and ERROR.
     */
    public static final class HandlerMessage {
        public final Object payload;
        public final DeviceRecord device;

        public HandlerMessage(Object arg1, DeviceRecord arg2) {
            payload = arg1;
            device = arg2;
        }
    }
}

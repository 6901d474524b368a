/*
 * Keeps one shared manager that owns the BLE scanner, the parsed device JSON config and the maps
 * of connecting and connected devices, and counts how many callers are currently using it. Each
 * initialize call adds a user and starts the scanner on the first call. Each release call removes
 * a user and shuts everything down once none is left, either at once or after a timer. Scan
 * results flow from startScan's callback through parseScanResult, which matches them against the
 * config and builds devices with createDevice. attachCallbacks then moves each device between the
 * two maps, fires the connect and disconnect listeners and can save the device to the database.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import app.ble.db.BleDbHelper;
import app.ble.model.DeviceConfig;
import app.ble.core.BleTask;
import app.ble.core.BleManager;
import app.ble.listener.ScanTask;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.bledevicelib.requestresponse.RequestResponseDevice;
import com.quarirex.blelib.BleError.BleDisabledError;
import com.quarirex.blelib.BleError.BleError;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {
    /**
     * Guards activeRequests, pendingFuture and scanTimer, which initialize, release and the
     * delayed timer task all touch.
     */
    private static final Object lock = new Object();
    /**
     * Timer that delays the DeviceManager releasing its bluetooth resources
     */
    private static volatile Timer scanTimer = new Timer();
    /**
     * Number of initialize calls not yet matched by a release; shutdown happens only when release
     * brings it to zero or below. Example: two initialize calls give 2, the first release(0)
     * leaves 1 and keeps the manager, and the second reaches 0 and shuts down.
     */
    private static int activeRequests = 0;

    /**
     * Maps the class name held in a DeviceConfig's customClassName to the BleDevice subclass that
     * createDevice builds reflectively. A class added here needs a public constructor taking
     * WeakReference, DeviceConfig, BluetoothDevice and String.
     */
    public static final Map<String, Class<? extends BleDevice>> customDeviceClasses = new HashMap<>();

    static {
        customDeviceClasses.put("com.quarirex.bledevicelib.requestresponse.RequestResponseDevice", RequestResponseDevice.class);
    }

    /**
     * @param delay wait this many milliseconds before releasing all device manager resources - 0 for shutdown immediately
     */
    public static synchronized ListenableFuture<Void> release(final int delay) {
        // Each call returns its own future. A previous release that is still waiting is chained
        // onto this one, so both callers complete when the newest release finishes.
        final SettableFuture<Void> future = SettableFuture.create();
        synchronized (lock) {
            if (pendingFuture != null) {
                pendingFuture.setFuture(future);
                pendingFuture = null;
            }
            pendingFuture = future;
            // Cancelling the timer drops any delayed shutdown already scheduled; a cancelled Timer
            // can't schedule again, hence the new Timer below.
            scanTimer.cancel();
            --activeRequests;
            // With delay 0 but users still counted, nothing shuts down and the future stays in
            // pendingFuture until a later release completes it or initialize cancels it.
            if (delay == 0 && instance != null && activeRequests <= 0) {
                instance.shutdown();
                instance = null;
                future.set(null);
                pendingFuture = null;
            }
            else if (delay != 0) {
                scanTimer = new Timer();
                scanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // The timer re-adds one user because the release(0) it calls subtracts
                            // one again; without this, one delayed release would lower the count
                            // twice.
                            ++activeRequests;
                        }
                        future.setFuture(DeviceManager.release(0));
                    }
                }, delay);
            }
        }
        return future;
    }

    /**
     * Receives only the scan results that parseScanResult turned into a device, together with the
     * raw result.
     */
    public interface ScanListener {
        void onScanResult2(BleDevice device,android.bluetooth.le.ScanResult result);
    }

    /**
     * Called from shutdown with the manager being torn down, before the receiver is unregistered
     * and the context is dropped.
     */
    public interface ShutdownListener {
        void onShutdown(DeviceManager manager);
    }

    public interface DisconnectListener {
        void onDisconnected(BleDevice device);
    }

    public interface ConnectListener {
        void onConnected(BleDevice device);
    }

    /**
     * Both maps are keyed by Bluetooth address. Each callback from attachCallbacks that adds an
     * address to one map removes it from the other.
     */
    private HashMap<String, BleDevice> connectedDevices = new HashMap<>();
    private HashMap<String, BleDevice> connectingDevices = new HashMap<>();
    private String configAsset;
    private boolean saveToDatabase;
    private Context context;

    private BleUtil2.DeviceRegistry config = null;
    private BleManager scanner;
    private List<ShutdownListener> shutdownListeners = new ArrayList<>();
    private List<DisconnectListener> disconnectListeners = new ArrayList<>();
    private List<ConnectListener> connectListeners = new ArrayList<>();
    /**
     * Holds the latest task from startScan weakly, so the manager doesn't keep a finished scan
     * alive. The scan callbacks and the adapter receiver read it to decide whether results still
     * count.
     */
    private WeakReference<ScanTask> activeScan = new WeakReference<>(null);

    private static DeviceManager instance = null;

    /**
     * Registered in initialize and unregistered in shutdown. When the adapter is missing, turning
     * off or off, it disconnects every tracked device and cancels the active scan.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                return;

            if (adapter == null || adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || adapter.getState() == BluetoothAdapter.STATE_OFF) {
                // Copies are iterated because the disconnect callback from attachCallbacks removes
                // entries from these maps while the loop runs.
                for (BleDevice device : new ArrayList<>(connectingDevices.values())) {
                    device.disconnect2();
                    device.notifyDisconnected();
                }

                for (BleDevice device : new ArrayList<>(connectedDevices.values())) {
                    device.disconnect2();
                    device.notifyDisconnected();
                }

                // stop any active scan attempts
                ScanTask task = activeScan.get();
                if (task != null) {
                    Log.e("BLEDeviceManager","BLE adapter disabled - stopping scan!");
                    task.cancel();
                }
            }
        }
    };
    /**
     * Future of the latest release that is still waiting to finish. initialize cancels it when a
     * new user arrives, and release chains it to the next release.
     */
    private static SettableFuture<Void> pendingFuture = null;

    /**
     * @param saveToDatabase should the DeviceManager automatically save devices into its tracking database
     * @param configAssetName device json config filename
     */
    public void initialize(Context context, boolean saveToDatabase, String configAssetName) throws IOException, JSONException {
        synchronized (lock) {
            // A new user cancels the waiting release and its timer, so a delayed shutdown doesn't
            // run after a caller has just initialized.
            if (pendingFuture != null) {
                pendingFuture.cancel(false);
                pendingFuture = null;
            }
            scanTimer.cancel();
            // Counted even when the manager is already started, so every initialize needs a
            // matching release.
            ++activeRequests;
            // A second initialize keeps the first context, config asset and database setting; the
            // arguments of this call are not stored.
            if (scanner != null) {
                Log.d("BLEDeviceManager", "Device manager had already started up");
                return;
            }
            configAsset = configAssetName;
            this.saveToDatabase = saveToDatabase;

            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            this.context = context;
            // The receiver registered here is unregistered in shutdown through the same stored
            // context.
            context.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            scanner = new BleManager(context);
            scanner.start2(manager.getAdapter());
            connectedDevices = new HashMap<>();
            connectingDevices = new HashMap<>();
            // An empty asset name leaves config null, so config lookups and config-matching scans
            // need a non-empty name.
            if (configAssetName.equals("") || configAssetName.isEmpty()) {
            }
            else
                loadConfig(context);
        }
    }

    /**
     * Parses the config asset as UTF-8 JSON into the device registry through
     * BleUtil2.parseDevices. A config that is already loaded is kept; shutdown clears it, so the
     * next initialize reloads it.
     */
    private void loadConfig(Context context) throws IOException, JSONException {
        if (config != null) {
            return;
        }

        try (InputStream is = context.getAssets().open(configAsset)) {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            JSONObject jsonObj = new JSONObject(json);
            config = BleUtil2.parseDevices(jsonObj);
        }
    }

    /**
     * Builds the manager lazily. After release(0) shuts down and clears it, the next call returns
     * a fresh manager that needs initialize again.
     */
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }

        return instance;
    }

    /**
     * Wires a new device into the maps and listeners through three callbacks, all keyed by the
     * device's address captured once here.
     */
    private void attachCallbacks(final Context context, final BleDevice device) {
        final String address = device.getAddress();
        // The registered task moves the device from connecting to connected, tells the connect
        // listeners and, when saveToDatabase was set, saves the device. It returns an
        // already-finished future.
        device.addShutdownTask(new BleDevice.ShutdownTask() {
            @Override
            public FluentFuture<?> runShutdown() {
                if (connectedDevices.containsKey(address))
                    Log.wtf("BLEDeviceManager", "ERROR!!! WAS ALREADY CONNECTED TO THIS DEVICE!!! " + (device.config != null ? device.config.advertisedName : "") + " " + device.getAddress());
                connectedDevices.put(address, device);
                connectingDevices.remove(address);
                Log.i("BLEDeviceManager", "Connected to device " + device.config.advertisedName + " at " + address);
                notifyConnected(device);
                if(saveToDatabase) {
                    saveDevice(context, device);
                }
                return (FluentFuture) Futures.immediateFuture(null);
            }
        });
        // On disconnect, the address leaves both maps before the disconnect listeners are told.
        device.addOnDisconnectCallback(new BleDevice.DisconnectCallback() {
            @Override
            public void notifyDisconnected() {
                connectedDevices.remove(address);
                connectingDevices.remove(address);
                DeviceManager.this.notifyDisconnected(device);
                Log.i("BLEDeviceManager", "Disconnected from device " + device.config.advertisedName + " at " + address);
            }
        });
        // Moving to connecting first removes any connected entry for the same address.
        device.addOnConnectingCallback(new BleDevice.ConnectingCallback() {
            @Override
            public void onConnecting() {
                if (connectedDevices.containsKey(address))
                    Log.wtf("BLEDeviceManager", "ERROR!!! WAS ALREADY CONNECTED TO THIS DEVICE!!! " + (device.config != null ? device.config.advertisedName : "") + " " + device.getAddress());
                connectedDevices.remove(address);
                connectingDevices.put(address, device);
                Log.i("BLEDeviceManager", "Connecting to device " + device.config.advertisedName + " at " + address);
            }
        });
    }

    private void notifyConnected(BleDevice device) {
        for (ConnectListener listener : connectListeners) {
            listener.onConnected(device);
        }
    }

    private void notifyDisconnected(BleDevice device) {
        for (DisconnectListener listener : disconnectListeners) {
            listener.onDisconnected(device);
        }
    }

    /**
     * Called only from release while holding lock. It destroys every connected and connecting
     * device, iterating over copies of the maps, then stops the scanner and notifies the shutdown
     * listeners. The context is still needed to unregister the receiver, so it is cleared last.
     */
    private void shutdown() {
        for (Map.Entry<String, BleDevice> entry : new HashMap<>(connectedDevices).entrySet()) {
            entry.getValue().destroy();
        }

        for (Map.Entry<String, BleDevice> entry : new HashMap<>(connectingDevices).entrySet()) {
            entry.getValue().destroy();
        }

        config = null;
        scanner.stop();
        scanner = null;
        for (ShutdownListener listener : new ArrayList<>(shutdownListeners)) {
            listener.onShutdown(this);
        }

        context.unregisterReceiver(adapterStateReceiver);
        context = null;

    }

    /**
     * Builds the custom subclass named by customClassName when one is set, else a plain BleDevice.
     * A name missing from customDeviceClasses, or a failed reflective construction, throws
     * RuntimeException. Callbacks are attached only if the context is still reachable, so a device
     * made after its context was collected is not tracked in the maps.
     */
    public BleDevice createDevice(
            final WeakReference<Context> context,
            DeviceConfig deviceConfig,
            android.bluetooth.BluetoothDevice device,
            String serialNumber) {
        BleDevice instance;
        if (deviceConfig.customClassName != null && !deviceConfig.customClassName.isEmpty()) {
            try {
                if (customDeviceClasses.containsKey(deviceConfig.customClassName)) {
                    Class<?> clazz = customDeviceClasses.get(deviceConfig.customClassName);
                    Constructor<?> constructor = clazz.getConstructor(WeakReference.class, DeviceConfig.class, android.bluetooth.BluetoothDevice.class, String.class);
                    instance = (BleDevice) constructor.newInstance(context, deviceConfig, device, serialNumber);
                }
                else {
                    throw new RuntimeException("Crash - could not construct custom sbd device?!");
                }
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
                throw new RuntimeException("Crash - could not construct custom sbd device?!", ex);
            }
        }
        else {
            instance = new BleDevice(context, deviceConfig, device, serialNumber);
        }

        Context c = context.get();
        if (c != null) {
            attachCallbacks(c, instance);
        }
        return instance;
    }

    public BleManager getScanner() {
        return scanner;
    }

    /**
     * The context given to initialize, or null before it and after shutdown.
     */
    Context getContext() {
        return context;
    }

    /**
     * Searches all configs linearly, comparing advertised names without regard to case; returns
     * null when none match. All three lookups dereference config directly, so they need a config
     * loaded by initialize.
     */
    public DeviceConfig findConfigByName(String name) {
        for (DeviceConfig config : config.devicesByPtiCode.values()) {
            if (name.equalsIgnoreCase(config.advertisedName))
                return config;
        }
        return null;
    }

    public DeviceConfig findConfigByPti(String pti) {
        return config.devicesByPtiCode.get(pti);
    }

    public DeviceConfig findConfigByUuid(String uuid) {
        return config.devicesByService.get(uuid);
    }

    /**
     * Returns a new device for a scan result, or null when the record lists no service UUIDs,
     * nothing matches, or the address is already connected or connecting.
     */
    public BleDevice parseScanResult(android.bluetooth.le.ScanResult result, boolean matchBleDeviceLibConfigs, WeakReference<Context> context) {
        BleDevice device = null;
        List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
        if (uuids == null) {
            return null;
        }
        if(matchBleDeviceLibConfigs) {
            DeviceConfig sbdConfig = null;
            String resultPTI = "0";
            String serialNumberGS = null;
            // Manufacturer data is read only under id 254; without it resultPTI stays "0" and
            // matching relies on service UUIDs alone.
            byte[] manufacturerBytes = result.getScanRecord().getManufacturerSpecificData().get(254);

            if (manufacturerBytes != null) {
                // The PTI is first taken from extractSerialNumber on the raw record bytes; if that
                // code has no config, extractManufacturerId is tried instead.
                resultPTI = BleUtil2.extractSerialNumber(result.getScanRecord().getBytes());
                sbdConfig = config.devicesByPtiCode.get(resultPTI);
                if (sbdConfig == null) {
                    resultPTI = BleUtil2.extractManufacturerId(result.getScanRecord().getBytes());
                    sbdConfig = config.devicesByPtiCode.get(resultPTI);
                }
            }



            // resultPTI "0" marks that no PTI code was found.
            if (!"0".equals(resultPTI)) {
                Log.v("BLEDeviceManager", "Device resultPTI  " + resultPTI);
            }

            for (ParcelUuid uuid : uuids) {
                // Once a PTI code is known, only its config can match: if that code has no config,
                // every UUID is skipped and the method returns null. When it does match, the hex
                // of the manufacturer bytes becomes the device's serial number.
                if (!resultPTI.equals("0")) {
                    // try to make use of the pti code in the manufacturer specific data
                    sbdConfig = config.devicesByPtiCode.get(resultPTI);
                    if (sbdConfig != null) {
                        serialNumberGS = BleUtil2.toHex(manufacturerBytes);
                    }
                    else {
                        continue;
                    }
                }
                // A PTI config counts only if its uuidString equals this advertised UUID;
                // otherwise the service map is searched with the lower-cased UUID, and that result
                // replaces the PTI config.
                if (sbdConfig != null && sbdConfig.uuidString.equals(uuid.toString())) {
                    // we already have a matching config, do nothing
                }
		else {
                    // try to find a device config by matching the uuid
                    sbdConfig = config.devicesByService.get(uuid.toString().toLowerCase());
                }

                // Example: with no PTI code, a record advertising UUIDs A and B, where only B is
                // configured, skips A and returns a device built from B's config. An address
                // already in either map yields null, so the same device isn't created twice.
                if (sbdConfig != null && sbdConfig.uuidString.equals(uuid.toString())) {
                    if (connectedDevices.containsKey(result.getDevice().getAddress()) || connectingDevices.containsKey(result.getDevice().getAddress())) {
                        return null;
                    } else {
                        device = createDevice(context, sbdConfig, result.getDevice(), serialNumberGS);
                        Log.v("BLEDeviceManager", "Found device " + device.config.advertisedName + " at " + device.getAddress() + "," + "pti" + sbdConfig.ptiCode);
                        return device;
                    }
                }

            }

            return null;
        }
        else {
            // Without config matching, every result that has service UUIDs becomes a plain device
            // with PTI "0", named after the advertised Bluetooth name.
            DeviceConfig config = new DeviceConfig("0", "", result.getDevice().getName(), null, null, null, null, null, null, 0);
            device = new BleDevice(context, config, result.getDevice(), null);
            Context c = context.get();
            if (c != null) {
                attachCallbacks(c, device);
            }
            return device;
        }
    }

    /**
     * Returns null when there is no scanner, that is before initialize or after shutdown;
     * otherwise the new task becomes activeScan. With runNow the task starts at once, else it is
     * queued on the scanner. A disabled adapter fails the task immediately with BleDisabledError.
     */
    public ScanTask startScan(final WeakReference<Context> context, final ScanListener scanListener, final boolean matchConfigs, boolean runNow) {
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                super.onScanResult(callbackType, result);
                // Results are dropped after shutdown, and when the active scan has finished, been
                // cancelled or been collected.
                if (scanner == null) {
                    return;
                }

                BleTask scan = activeScan.get();
                if (scan == null || scan.listen().isDone() || scan.listen().isCancelled()) {
                    return;
                }
                if (result == null) {
                    return;
                }

                BleDevice device = parseScanResult(result, matchConfigs,  context);
                if(device!=null)
                scanListener.onScanResult2(device,result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                ScanTask scan = activeScan.get();
                // Only a scan that is still pending is failed, so an error arriving after
                // completion or cancellation is ignored.
                if (scan != null && !scan.listen().isDone() && !scan.listen().isCancelled()) {
                    scan.fail(new BleError("BLE Scan failed - " + errorCode));
                }
            }
        };

        List<ScanFilter> filters = new ArrayList<>();
        // Adds one filter per configured service UUID. The builder is reused, and each build
        // carries only the UUID set just before it. Filtering needs matchConfigs, a running
        // scanner and an SDK above LOLLIPOP; otherwise the list stays empty.
        if (matchConfigs && scanner != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // only scan for sbd devices
            ScanFilter.Builder builder = new ScanFilter.Builder();
            for (String uuid : config.devicesByService.keySet()) {
                builder.setServiceUuid(ParcelUuid.fromString(uuid));
                filters.add(builder.build());
            }
        }

        ScanTask task = null;

        if (scanner != null) {
            task = new ScanTask(scanner.getAdapter(), callback, filters);
            activeScan = new WeakReference<>(task);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                Log.e("BLEDeviceManager", "Cancelling scan - bluetooth adapter disabled!");
                task.fail(new BleDisabledError("Can't scan - Bluetooth adapter is disabled!"));
            } else {
                if (!runNow) {
                    scanner.enqueue(task);
                } else {
                    if (!task.startOperation()) {
                        task.fail(new BleError("Couldn't start scan"));
                    }
                }
            }
        }

        return task;
    }

    /**
     * Inserts one ble_device row per pair of address and unique id. A pair already stored is left
     * unchanged, so last_connect_date isn't updated on later connects. Records without an address
     * are skipped, and every exception is logged and swallowed, so a failed save never propagates
     * into the connect callback.
     */
    private void saveDevice(Context context, BleDevice device) {
        DeviceRecord deviceRecord = DeviceRecord.forAddress(device.getAddress());
        deviceRecord.setLastConnectDate(new Date());
        deviceRecord.setUuidString(device.config.uuidString);
        deviceRecord.setPtiCode(device.config.ptiCode);
        // A missing unique id is stored as "0", the same default DeviceRecord uses.
        if(device.getUniqueID()!=null)
        deviceRecord.setUniqueId(device.getUniqueID());
        else
            deviceRecord.setUniqueId("0");
        deviceRecord.setAdvertisedName(device.config.advertisedName);
        deviceRecord.setModelName(device.config.modelName);

        deviceRecord.setUserLabel(device.config.userLabel);
        deviceRecord.setImageName(device.config.imageName);
        deviceRecord.setCategories(device.config.categories);
        deviceRecord.setFeatures(device.config.features);
        deviceRecord.setLastConnectDate(new Date());

        // Only RequestResponseDevice instances carry provisioning state; for other devices
        // provisioned stays null and no tokens are written.
        if (device instanceof RequestResponseDevice) {
            deviceRecord.setProvisioned(((RequestResponseDevice)device).isReady());
            deviceRecord.setProvisioningTokens(((RequestResponseDevice)device).getTokens());
        }
            Log.d("BLEDeviceManager", "inserting Model name " + deviceRecord.getModelName()+","+deviceRecord.getUniqueId()+","+deviceRecord.getAddress()+","+deviceRecord.getPtiCode());

        try {
            if(deviceRecord.getAddress()==null||deviceRecord.getAddress().isEmpty())
            {
                return;
            }
             BleDbHelper dbHelper = null;
            SQLiteDatabase db = null;
            try {
                dbHelper = new BleDbHelper(context);
                db = dbHelper.getWritableDatabase();
                String selectQuery = "select _id FROM ble_device where ble_address=? AND unique_id=?";
                Cursor cursor = db.rawQuery(selectQuery, new String[]{deviceRecord.getAddress(), deviceRecord.getUniqueId()});
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return;
                }
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("ble_address", deviceRecord.getAddress());
                values.put("last_connect_date", deviceRecord.getLastConnectDate().getTime());
                values.put("adv_name", deviceRecord.getAdvertisedName());
                values.put("model_name", deviceRecord.getModelName());
                values.put("user_label", deviceRecord.getUserLabel());
                values.put("image_name", deviceRecord.getImageName());
                values.put("categories", deviceRecord.getCategories());
                values.put("features", deviceRecord.getFeatures());
                values.put("pti_code", deviceRecord.getPtiCode());
                values.put("unique_id", deviceRecord.getUniqueId());
                values.put("uuid_string", deviceRecord.getUuidString());
                values.put("provisioned", deviceRecord.isProvisioned());
                if (deviceRecord.getProvisioningTokens() != null) {
                    values.put("provisioning_uid", deviceRecord.getProvisioningTokens().authKey);
                    values.put("provisioning_user_token", deviceRecord.getProvisioningTokens().authToken);
                }
                    // New rows are marked dirty with 1; the create and update dates are
                    // milliseconds since the epoch.
                    values.put("dirty_ind", 1);

                values.put("create_date", (new Date().getTime()));
                values.put("upd_date", (new Date().getTime()));

                db.insert("ble_device", null, values);
                 } finally {
                if (db != null)
                    db.close();
                dbHelper.close();
            }
        } catch(Exception e) {
            Log.e("BLEDeviceManager", "Exception ",e);
        }

    }
}

/*
 * Sets up shared state when the process starts and serves firmware metadata. onCreate configures
 * the shared BleUtil2 JSON mapper, builds and starts the static BLE device manager with torque
 * handlers, and patches each scanned device's metadata. It then seeds and clears preferences and
 * enables Firestore networking. getFirmwareGroups keeps one future of the firmware list, fills it
 * from a saved copy or a network fetch, and refreshes it once the last check is older than two
 * hours; purgeFirmwareMetadata clears it. startUpdateInstall opens the update dialog and ties its
 * reopening and cleanup to DFU progress events.
 */
package com.alriria.common.iattools.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.ble.BleUtil2;
import app.ble.DeviceManager;
import app.ble.DeviceRecord;
import app.ble.model.DeviceConfig;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.firestore.FirebaseFirestore;
import com.alriria.common.iattools.lib.ble.customattrs.DeviceMeta;
import com.alriria.common.iattools.lib.ble.customattrs.PeripheralsMeta;
import com.alriria.common.iattools.lib.fragments.UpdateInstallDialogActivity;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.pairing.TorqueDeviceHandler;
import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.CsvWriter;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.quarirex.bledevicelib.requestresponse.OtaUtil;
import com.quarirex.dfu.DfuServiceLauncher;
import com.quarirex.toolbox.DeviceScanner;
import com.quarirex.toolbox.BleToolboxManager;
import com.quarirex.toolbox.ToolboxMonitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class Application extends android.app.Application {
    private static Application instance;
    private static BleToolboxManager<ToolSettings> deviceManager;

    /**
     * The shared firmware-list future. Null means no list is held, so the next getFirmwareGroups
     * call loads one. It is read and written under the instance lock, and that includes the reset
     * after a failed fetch.
     */
    private FluentFuture<List<OtaUtil.FirmwareGroup>> firmwareCache = null;

    /**
     * Returns true when the firmwares folder under the cache directory doesn't exist. Otherwise
     * deleteRecursively empties the folder but leaves the folder itself in place.
     */
    public static boolean clearFirmwareCache(Context context) {
        File file = new File(context.getCacheDir() + "/firmwares");
        if(!file.exists()) return true;
        return deleteRecursively(file);
    }

    /**
     * On first use this makes a random id, stores it as USER_ID and passes it to
     * Analytics.logScreen as a string. nextInt(0x1000000) gives 0 to 16,777,215, so the id never
     * equals the -1 that marks it as unset.
     */
    private void initUserId() {
        SharedPreferences prefs = PrefsUtils.getPrefs(this);
        int user = prefs.getInt("USER_ID", -1);
        if(user == -1) {
            Random r = new Random();
            user = r.nextInt(0x1000000);
            final int finalUser = user;
            PrefsUtils.editPrefs(this, editor -> {
                editor.putInt("USER_ID", finalUser);
                return null;
            });
        }
        Analytics.getInstance().logScreen(String.valueOf(user));
    }

    private void clearHamburgerPrefs() {
        PrefsUtils.editPrefs(this, editor -> {
            editor.remove("HAMBURGER_MY_PRODUCTS");
            editor.remove("HAMBURGER_WRENCH_OPTION");
            editor.remove("HAMBURGER_LEGAL");
            return null;
        });
    }

    public static Application getInstance() {
        return instance;
    }

    public static BleToolboxManager<ToolSettings> getDeviceManager() {
        return deviceManager;
    }

    /**
     * The firmware list's address: the preference "firmware_list_url", else the string resource.
     */
    public static String firmwareListUrl(Context context) {
        return PrefsUtils.getPrefs(context).getString("firmware_list_url", context.getString(R.string.firmware_list_url));
    }

    /**
     * Returns a future at once and does the download and parse on the AsyncTask pool, with 5 s
     * connect and read timeouts. Jackson parse errors are IOExceptions, so a bad body fails the
     * future just as a network error does. The finally block closes the connection.
     */
    private static FluentFuture<List<OtaUtil.FirmwareGroup>> fetchFirmwareList(Context context) {
        SettableFuture<List<OtaUtil.FirmwareGroup>> result = SettableFuture.create();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(firmwareListUrl(context))
                        .openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
                    result.set(BleUtil2.objectMapper.readValue(in, new TypeReference<List<OtaUtil.FirmwareGroup>>(){}));

                    Log.i("ToolboxDemoApp", "Got firmwares");
                }
            } catch (IOException e) {
                result.setException(e);
                Log.e("ToolboxDemoApp", "Failed to get firmware list, firmware updates cannot proceed", e);
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        });
        return result;
    }

    /**
     * Deletes entries depth-first, children before their directory, and returns false at the first
     * failure, leaving the rest in place. A missing path, or one that is not a directory
     * (listFiles gives null), also returns false. The file passed in is never deleted.
     */
    private static boolean deleteRecursively(File file) {
        if(!file.exists()) return false;
        File[] files = file.listFiles();
        if(files == null) return false;
        for(File f : files) {
            if(f.isDirectory() && !deleteRecursively(f)) return false;
            if(!f.delete()) return false;
        }
        return true;
    }

    private void initFirestore() {
        FirebaseFirestore.getInstance().enableNetwork();
    }

    /**
     * Reads the count and writes it back plus one, so a stored 4 becomes 5. A missing key counts
     * as 0, so the first launch stores 1.
     */
    private void incrementSessionCount() {
        long count = PrefsUtils.getPrefs(this).getLong("SESSION_COUNT", 0);
        PrefsUtils.editPrefs(this, editor -> {
            editor.putLong("SESSION_COUNT", count + 1);
            return null;
        });
    }

    /**
     * A missing USER_ID marks the first launch, and only then are both notification flags turned
     * on. This works because onCreate calls this method before initUserId stores an id.
     */
    private void initNotificationDefaults() {
        SharedPreferences prefs = PrefsUtils.getPrefs(this);
        int user = prefs.getInt("USER_ID", -1);
        if(user == -1) {
            PrefsUtils.editPrefs(this, editor -> {
                editor.putBoolean("HAMBURGER_OPTIONS_NOTIFICATION", true);
                editor.putBoolean("HAMBURGER_SETTINGS_NOTIFICATION", true);
                return null;
            });
        }
    }

    /**
     * For each device the scanner holds, this finds the entry in the peripherals_meta.json asset
     * that matches the device's PTI code. It copies that entry's metadata into the payload, stores
     * the code used and disconnects the device. The asset is read and parsed again for every
     * device. Any exception is printed and the loop moves on to the next device.
     */
    private void applyPeripheralsMeta() {
        DeviceScanner<ToolSettings> scanner = deviceManager.getToolbox();
        for(DeviceRecord<ToolSettings> dev: scanner.getDevices().values()){
            try {
                String jsonFileString = CsvWriter.readAssetText(this, "peripherals_meta.json");
                String ptiCode = dev.getPtiCode();

                // This is a fresh mapper, so the visibility and unknown-property settings that
                // onCreate puts on BleUtil2.objectMapper don't apply to this parse.
                ObjectMapper objectMapper = new ObjectMapper();
                PeripheralsMeta pmeta = objectMapper.readValue(jsonFileString, PeripheralsMeta.class);
                DeviceMeta meta = pmeta.findDeviceByPtiCode(ptiCode);
                if(meta == null){
                    // Unknown PTI code, infer it from the maximum torque.

                    double maxTq = dev.getPayload().getMeta().getTorqueRange().getMax();
                    // The maximum torque picks the code. For example, 100 is above 30 but at most
                    // 135, so it gives 1; exactly 30 gives 0, and 136 gives 2.
                    if(maxTq <= 30)
                        ptiCode = "0";
                    else if(maxTq <= 135)
                        ptiCode = "1";
                    else
                        ptiCode = "2";
                }
                meta = pmeta.findDeviceByPtiCode(ptiCode);
                dev.getPayload().setMeta(meta.getMeta());
                dev.setPtiCode(ptiCode);

                scanner.disconnectDevice(dev);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Chooses among three sources. With nothing held, a list saved in preferences becomes an
     * immediate future, and the method calls itself so the age check below applies to that list;
     * without a saved list, it records the check times and starts a network fetch. A held list is
     * purged and refetched once its check is older than 7,200,000 ms. The recursion ends because
     * the purge also clears the saved copy, so the next pass fetches.
     */
    public synchronized FluentFuture<List<OtaUtil.FirmwareGroup>> getFirmwareGroups(boolean auto) {
        if (firmwareCache == null) {
            String strCache = PrefsUtils.getPrefs(getApplicationContext()).getString("firmware_metadata_cache", null);
            if (strCache != null && !strCache.isEmpty()) {
                try {
                    List<OtaUtil.FirmwareGroup> cache = BleUtil2.objectMapper.readValue(strCache, new TypeReference<List<OtaUtil.FirmwareGroup>>(){});
                    firmwareCache = (FluentFuture<List<OtaUtil.FirmwareGroup>>) Futures.immediateFuture(cache);
                    return getFirmwareGroups(auto);
                } catch(IOException e) {
                    Log.w("ToolboxDemoApp", "Failed to cache firmware data", e);
                }
            }
            Log.i("ToolboxDemoApp", "Fetching firmware versions.");
            if (!DfuServiceLauncher.isUpdating()) {
                if (!clearFirmwareCache(getApplicationContext()))
                    Log.e("ToolboxDemoApp", "failed to clear firmware cache");
            }
            // The timestamps are written before the fetch finishes, so a failed fetch still counts
            // as a check. An automatic call sets only the auto time; a manual call sets both.
            PrefsUtils.editPrefs(getApplicationContext(), editor -> {
                editor.putLong("LAST_AUTO_UPDATE_CHECK", new Date().getTime());
                if (!auto) {
                    editor.putLong("LAST_MANUAL_UPDATE_CHECK", new Date().getTime());
                }
                return null;
            });
            // A successful result is also saved as JSON under firmware_metadata_cache, and the
            // null branch above reads that back in a later process.
            firmwareCache = fetchFirmwareList(getApplicationContext())
                    .transform(firmwares -> {
                        PrefsUtils.editPrefs(getApplicationContext(), editor -> {
                            try {
                                editor.putString("firmware_metadata_cache", BleUtil2.objectMapper.writeValueAsString(firmwares));
                            } catch (JsonProcessingException e) {
                                Log.w("ToolboxDemoApp", "Failed to cache firmware data", e);
                            }
                            return null;
                        });
                        return firmwares;
                    }, AsyncTask.THREAD_POOL_EXECUTOR)
                    .catchingAsync(Exception.class, thr -> {
                        Log.e("ToolboxDemoApp", "Failed to fetch firmware versions! Invalidating.");
                        // If we throw, let's invalidate our cache.
                        synchronized (this) {
                            firmwareCache = null;
                        }
                        throw thr;
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Refetch when the last check is older than two hours
            if (!auto) {
                long lastManualCheckDate = PrefsUtils.getPrefs(getApplicationContext()).getLong("LAST_MANUAL_UPDATE_CHECK", 0);
                if (new Date().getTime() - lastManualCheckDate > 2 * 60 * 60 * 1000) {
                    getInstance().purgeFirmwareMetadata();
                    return getFirmwareGroups(auto);
                }
            } else {
                // An automatic call measures age from the later of the two timestamps, a manual
                // call from the manual one alone. For example, with a manual check 3 h ago and an
                // auto check 1 h ago, an automatic call keeps the list and a manual call purges it
                // and refetches.
                long lastAutoCheckDate = Math.max(PrefsUtils.getPrefs(getApplicationContext()).getLong("LAST_AUTO_UPDATE_CHECK", 0)
                        , PrefsUtils.getPrefs(getApplicationContext()).getLong("LAST_MANUAL_UPDATE_CHECK", 0));
                if (new Date().getTime() - lastAutoCheckDate > 2 * 60 * 60 * 1000) {
                    getInstance().purgeFirmwareMetadata();
                    return getFirmwareGroups(auto);
                }
            }
        }
        return firmwareCache;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        // These settings act on the shared mapper that reads firmware lists: fields are read
        // whatever their visibility, and unknown JSON properties are ignored instead of failing.
        BleUtil2.objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        BleUtil2.objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        try {
            ToolboxMonitor.init(this);
            // The factory maps device configs, looked up by name, to a new TorqueDeviceHandler
            // each, using fourteen put calls across the WRENCH, FACOM, MAC and PROTO names.
            deviceManager = new BleToolboxManager<>("peripherals_prod.json", this, (c) -> {
                HashMap mappings = new HashMap<>();
                DeviceConfig wrench1 = DeviceManager.getInstance().findConfigByName("WRENCH1");
                DeviceConfig wrench2 = DeviceManager.getInstance().findConfigByName("WRENCH2");

                mappings.put(wrench1, new TorqueDeviceHandler());
                mappings.put(wrench2, new TorqueDeviceHandler());

                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_FACOM"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_FACOM_SMALL"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_FACOM_MEDIUM"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_FACOM_LARGE"), new TorqueDeviceHandler());

                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_MAC"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_MAC_SMALL"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_MAC_MEDIUM"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_MAC_LARGE"), new TorqueDeviceHandler());

                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_PROTO"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_PROTO_SMALL"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_PROTO_MEDIUM"), new TorqueDeviceHandler());
                mappings.put(DeviceManager.getInstance().findConfigByName("WRENCH_PROTO_LARGE"), new TorqueDeviceHandler());

                return mappings;

            });
            deviceManager.startUp();
            // Reads the device list through deviceManager, so it comes after the manager is built
            // and startUp has run.
            applyPeripheralsMeta();
        } catch (Exception ex) {
            // Any startup failure is rethrown unchecked, so the process does not go on without a
            // device manager.
            throw new RuntimeException("Crash", ex);
        }
        // Must come before initUserId, because it relies on USER_ID still being missing on first
        // launch.
        initNotificationDefaults();
        initUserId();
        clearHamburgerPrefs();
        initFirestore();
        incrementSessionCount();
    }

    /**
     * Clears both the in-memory future and the saved JSON, so the next getFirmwareGroups call
     * fetches from the network. It is synchronized like that method, so a purge can't interleave
     * with its choice of source.
     */
    public synchronized void purgeFirmwareMetadata() {
        Log.i("ToolboxDemoApp", "Purging firmware metadata!");
        firmwareCache = null;
        PrefsUtils.editPrefs(getApplicationContext(), editor -> {
            editor.putString("firmware_metadata_cache", null);
            return null;
        });
    }

    /**
     * Does nothing when serialNumber is null. Otherwise it opens the update dialog with NEW_TASK,
     * which Android needs when an activity is started from the application context. A monitor
     * listener reopens the dialog whenever the toolbox becomes active while DFU is updating. On
     * DFU done or error, both the listener and the progress receiver are removed, and a finished
     * update is also reported to AppReviewPrompt.
     */
    public void startUpdateInstall(final Long serialNumber, final boolean productsPass, androidx.fragment.app.FragmentManager supportFragmentManager, Activity activity) {
        if(serialNumber == null){
            return;
        }
        Intent updateIntent = (UpdateInstallDialogActivity.createIntent(getApplicationContext(), serialNumber, productsPass, FavoritesPresenter.loadItem(serialNumber)));
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(updateIntent);
        ToolboxMonitor.Listener callback = new ToolboxMonitor.Listener() {
            @Override
            public void onActive() {
                if(DfuServiceLauncher.isUpdating()) {
                    Intent intent = (UpdateInstallDialogActivity.createIntent(getApplicationContext(), serialNumber, productsPass, FavoritesPresenter.loadItem(serialNumber)));
                    startActivity(intent);
                }
            }

            @Override
            public void onInactive() {

            }
        };
        ToolboxMonitor.getInstance().addListener(callback);
        DfuServiceLauncher.registerProgressReceiver(this, new DfuServiceLauncher.DfuProgressCallback() {
            private void cleanUp() {
                ToolboxMonitor.getInstance().removeListener(callback);
                DfuServiceLauncher.unregisterProgressReceiver(Application.this, this);
            }

            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onDone() {
                cleanUp();
                AppReviewPrompt.getInstance().onFirmwareUpdated(supportFragmentManager, null);
            }

            @Override
            public void onError(String err) {
                cleanUp();
            }
        });
    }
}

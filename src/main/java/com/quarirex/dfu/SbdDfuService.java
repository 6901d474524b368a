/*
 * Runs a firmware update for one BLE device as a foreground service. A bound caller's DfuBinder
 * stores the device, firmware list and notification text, then runFirmwareUpdate builds one
 * asynchronous chain. The chain connects, chooses the files, installs them one after another,
 * refreshes and reconnects, then reports and shuts down. Nordic files go through the Nordic DFU
 * library, whose progress listener and a Bluetooth-off receiver complete a per-file future; other
 * file types go to the device handler. Progress, completion and errors go out as local broadcasts
 * and are mirrored in a notification. Static helpers pick the installed and target firmware from
 * version tables.
 */
package com.quarirex.dfu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.BleDevice;
import app.ble.DeviceRecord;
import app.ble.BleUtil2;
import app.ble.model.DeviceConfig;
import app.ble.core.TaskExecutors;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.bledevicelib.requestresponse.OtaUtil;
import com.quarirex.blelib.BleError.BleError;
import com.quarirex.toolbox.Firmware;
import com.quarirex.toolbox.BleToolboxManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class SbdDfuService extends Service {

    /**
     * Compared case-insensitively with the address in each Nordic DFU callback, so events for
     * other devices are ignored.
     */
    private String deviceAddress;
    private List<Firmware> firmwares;
    /**
     * fileCount and currentFileIndex are set by the install chain and read by updateProgress to
     * scale per-file percentages into an overall fraction.
     */
    private int fileCount;
    private int currentFileIndex;

    private BleToolboxManager<?> bleManager;
    /**
     * Kept so that the Bluetooth-off receiver can abort a running Nordic transfer.
     */
    private DfuServiceController dfuController = null;
    /**
     * Guards runFirmwareUpdate against a second concurrent run. It is reset in shutdownUpdate.
     */
    private boolean updating = false;
    /**
     * One future is created per Nordic file in startDfuForFile. It is completed by the progress
     * listener or the Bluetooth receiver, and the install chain waits on it.
     */
    private SettableFuture<Void> updateFuture = null;

    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private String notificationTitle;
    private String notificationText;
    private static String notificationChannelId = "sbd_dfu_notification";
    /**
     * The same id is used for the foreground notification and every progress update, so each
     * notify replaces the previous one.
     */
    private static int notificationId = 3321;

    /**
     * Registered in startDfuForFile. When the adapter is missing, turning off or off, it aborts
     * the Nordic transfer and fails the pending file future, which ends the whole chain in its
     * error handler.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if(adapter == null || adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF ||
                        adapter.getState() == BluetoothAdapter.STATE_OFF){
                    Log.e("SbdDfuService", "NO NO  NO NO NO NO NO NO NO ON NO ON ONON ONODSN OFAOIFSEIOFASEIJJOIAFS");
                    Log.e("SbdDfuService", "BAD USER");
                    Log.e("SbdDfuService", "BAD");
                    Log.e("SbdDfuService", "BAD BAD BAD BAD BAD BAD BAD BAD BAD BAD BAD BAD BAD BAD BAD BAD");
                    Log.e("SbdDfuService", "PEBCAK ERROR: user disabled bluetooth during firmware update!!");
                    if(dfuController != null) {
                        dfuController.abort();
                    }
                    updateFuture.setException(new BleError("DFU ABORTED!!!!"));
                    stopService(new Intent(context, NordicDfuService.class));
                }
            }
        }
    };

    /**
     * Only the started, progress, completed, aborted and error callbacks act on the update.
     * Completed, aborted and error settle updateFuture.
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String address) {
        }

        @Override
        public void onDeviceConnected(String address) {
        }

        @Override
        public void onDfuProcessStarting(String address) {
            if(!deviceAddress.equalsIgnoreCase(address)) {
                return;
            }
        }

        @Override
        public void onDfuProcessStarted(String address) {
            // Reports 0% of the current file, i.e. currentFileIndex / fileCount overall. No
            // address filter is applied here.
            updateProgress(0);
        }

        @Override
        public void onEnablingDfuMode(String address) {
        }

        @Override
        public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            if(!deviceAddress.equalsIgnoreCase(address)) {
                return;
            }
            updateProgress(percent);
        }

        @Override
        public void onFirmwareValidating(String address) {
        }

        @Override
        public void onDeviceDisconnecting(String address) {
        }

        @Override
        public void onDeviceDisconnected(String address) {
        }

        @Override
        public void onDfuCompleted(String address) {
            if(!deviceAddress.equalsIgnoreCase(address)) {
                return;
            }
            // Completing the future lets the install chain move on to the next file.
            updateFuture.set(null);
        }

        @Override
        public void onDfuAborted(String address) {
            if(!deviceAddress.equalsIgnoreCase(address)) {
                return;
            }
            updateFuture.setException(new BleError("DFU ABORTED!!!!"));
        }

        @Override
        public void onError(String address, int error, int errorType, String message) {
            if(!deviceAddress.equalsIgnoreCase(address)) {
                return;
            }
            updateFuture.setException(new BleError(message));
        }
    };

    /**
     * Clears Android's cached GATT services for the connection through the non-public refresh
     * method. Returns false if the call throws.
     */
    private boolean refreshGattCache(BluetoothGatt gatt){
        try {
            // refresh is a hidden method - use reflection to call it
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (boolean) localMethod.invoke(gatt);
            }
        }
        catch (Exception localException) {
            Log.e("SbdDfuService", "An exception occured while refreshing device");
        }
        return false;
    }

    private void updateProgress(int progress){
        Intent intent = new Intent("com.quarirex.broadcast.BROADCAST_PROGRESS");
        // Overall progress equals the files already finished plus this file's share. For example,
        // with the second of three files (index 1) at 50%: 1/3 + 0.5/3 = 0.5, so the broadcast
        // carries 0.5 and the notification shows 50.
        double totalProgress = currentFileIndex * (1/(double)fileCount) + ((progress/100.0)/fileCount);
        intent.putExtra("EXTRA_SBD_DFU_PROGRESS", totalProgress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        notificationManager.notify(notificationId, buildNotification((int)Math.round(100*totalProgress)));
    }

    private void runFirmwareUpdate(){
        // Throws rather than queueing, so a second binder call during an update fails on the
        // caller's thread.
        if(updating){
            Log.wtf("SbdDfuService", "ONLY ONE FIRMWARE UPDATE CAN BE PROCESSED AT A TIME");
            throw new RuntimeException("ONLY ONE FIRMWARE UPDATE CAN BE PROCESSED AT A TIME");
        }
        updating = true;
        // Must come first because the launcher starts this service as a foreground service on API
        // 26 and later.
        startForeground(notificationId, buildNotification(0));
        bleManager.enterBackgroundMode();
        // The device must already be known to the toolbox under this address, because the record
        // is used without a null check.
        DeviceRecord<?> device = bleManager.getToolbox().getDevices().get(deviceAddress);
        device.toDevice().connectDevice(false, -1, true, null)
            .transformAsync(v -> {
                // A device already in bootloader mode cannot report its versions. In that case the
                // first NORDIC_APP or NORDIC_APP_BUTTONLESS file of the last firmware in the list
                // is installed alone.
                if(device.toDevice().getInDfuMode()){
                    for(Firmware.FirmwareFile file : this.firmwares.get(this.firmwares.size() - 1).getFirmwareFiles()){
                        if(file.getType() == Firmware.FirmwareFile.FIRMWARE_TYPE.NORDIC_APP ||
                                file.getType() == Firmware.FirmwareFile.FIRMWARE_TYPE.NORDIC_APP_BUTTONLESS) {
                            return Futures.immediateFuture(Collections.singletonList(file));
                        }
                    }
                    return Futures.immediateFailedFuture(new RuntimeException("No matching file"));
                } else {
                    // Otherwise the device's reported version table decides the files through
                    // getFilesToUpdate. The result may be empty when nothing is newer.
                    return device.getHandler().getAvailableFirmware(device)
                        .transform(map -> getFilesToUpdate(map, this.firmwares), AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR)
            .transformAsync(files -> {
                // Builds a sequential chain: each file's install starts only after the previous
                // future completes, and a failure skips the remaining files. An empty list yields
                // an already-completed chain.
                FluentFuture<Void> chain = (FluentFuture) Futures.immediateFuture(null);
                fileCount = files.size();
                for(int i = 0; i < files.size(); i++){
                    final int j = i;
                    Firmware.FirmwareFile file = files.get(i);
                    chain = chain.transformAsync(v -> {
                        // Set just before each install so that progress events from that file are
                        // scaled to the correct slot.
                        currentFileIndex = j;
                        return installFile(device, file);
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return chain;
            }, AsyncTask.THREAD_POOL_EXECUTOR)
            .transformAsync(v -> {
                BleDevice bleDevice = device.toDevice();
                return bleDevice.connectDevice(false, -1, true, null)
                    .transform(conn -> {
                        refreshGattCache(conn.getGatt());
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                            try {
                                Thread.sleep(1000);
                            }catch(InterruptedException ie){}
                            bleDevice.disconnect2();
                        });
                        return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR)
                    .catching(Exception.class, e -> {
                        return null;
                    }, TaskExecutors.executor);
            }, AsyncTask.THREAD_POOL_EXECUTOR)
            .transform(v -> {
                device.toDevice().connect(false)
                    .transform(conn -> {
                        notifySuccess();
                        return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR)
                    .catching(Exception.class, e -> {
                         notifySuccess();
                         return null;
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
                return null;
            }, AsyncTask.THREAD_POOL_EXECUTOR)
            .catching(Exception.class, e -> {
                Log.e("SbdDfuService", "Updating firmware failed!!", e);
                try {
                    notifyError(e.getMessage());
                }catch(Exception ex){
                }
                return null;
            }, AsyncTask.THREAD_POOL_EXECUTOR)
            .transform(v -> {
                bleManager.onResumeCheck();
                shutdownUpdate();
                return null;
            }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Listeners are removed only while an update is marked as running. stopSelf, the flag reset
     * and the notification cancel run every time. bleManager is cleared, so a new run needs a
     * fresh startFirmwareUpdate call.
     */
    private void shutdownUpdate(){
        if(updating) {
            bleManager.onResumeCheck();
            DfuServiceListenerHelper.unregisterProgressListener(getBaseContext(), dfuProgressListener);
            try {
                unregisterReceiver(bluetoothStateReceiver);
            } catch (IllegalArgumentException e) {
                // the receiver is only registered once a Nordic DFU file has been started
            }
        }
        stopSelf();
        updating = false;
        // Cancels notification id 283 on the main thread after a 200 ms delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ((NotificationManager)getSystemService(this.NOTIFICATION_SERVICE)).cancel(283);
        }, 200);
        bleManager = null;
    }

    /**
     * The builder and, on API 26 and later, the low-importance channel are created once on first
     * use. Later calls only update the progress bar and text.
     */
    private Notification buildNotification(int progress){
        if(notificationBuilder == null){
            if(Build.VERSION.SDK_INT >= 26){
                NotificationManager manager = (NotificationManager)getSystemService(this.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(notificationChannelId, "DFU", NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
            }else {
                notificationBuilder = new NotificationCompat.Builder(this);
            }
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setCategory("service");
            notificationBuilder.setSubText(notificationText);
        }
        // A negative value shows an indeterminate bar at 0. A value of 100 or more is also shown
        // as indeterminate.
        notificationBuilder.setProgress(100, progress < 0 ? 0 : progress, progress < 0 || progress >= 100);
        notificationBuilder.setContentText(progress + "%");
        return notificationBuilder.build();
    }

    private FluentFuture<Void> startDfuForFile(DeviceRecord<?> device, Firmware.FirmwareFile file){
        // Rejects the file while the previous Nordic transfer's future is still pending, instead
        // of starting a second transfer.
        if(updateFuture != null && !updateFuture.isDone()){
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("DFU UPDATE WAS STILL IN PROGRESS!!"));
        }
        updateFuture = SettableFuture.create();
        boolean buttonless = false;
        if(file.getType() == Firmware.FirmwareFile.FIRMWARE_TYPE.NORDIC_APP_BUTTONLESS){
            buttonless = true;
        }
        // The zip path is the cache path set by installFile. The library's own notification is
        // disabled because this service shows its own.
        DfuServiceInitiator serviceInitiator = new DfuServiceInitiator(deviceAddress)
            .setPacketsReceiptNotificationsEnabled(true)
            .setForceDfu(false)
            .setDisableNotification(true)
            .setForeground(false)
            .setZip(file.getFileName())
            .setScope(DfuServiceInitiator.SCOPE_APPLICATION)
            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(buttonless);

        // Registered before the transfer starts so that early events and a Bluetooth shutdown are
        // not missed. Both registrations are removed in shutdownUpdate.
        DfuServiceListenerHelper.registerProgressListener(getBaseContext(), dfuProgressListener);
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        BleDevice bleDevice = device.toDevice();
        FluentFuture chain = (FluentFuture) Futures.immediateFuture(null);

        // If we're already in bootloader mode, don't get the device to trigger bootloader.
        if(!bleDevice.getInDfuMode()){
            boolean finalButtonless = buttonless;
            chain = bleDevice.connect(false)
                .transformAsync(conn -> device.getHandler().enterBootloader(device), AsyncTask.THREAD_POOL_EXECUTOR)
                .transformAsync(v -> {
                    if(finalButtonless) return Futures.immediateFuture(null);
                    return device.toDevice().disconnect2().transformAsync(v1 -> {
                        Thread.sleep(1000);
                        return Futures.immediateFuture(null);
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
                }, AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return chain.transformAsync(v -> {
            // The returned future settles only when the progress listener or the Bluetooth
            // receiver completes updateFuture, not when the service is merely started.
            dfuController = serviceInitiator.start(this.getBaseContext(), NordicDfuService.class);
            return updateFuture;
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works on a copy of the file whose name is changed to a full path under the cache directory's
     * firmwares folder, leaving the caller's file unchanged.
     */
    private FluentFuture<Void> installFile(DeviceRecord<?> device, Firmware.FirmwareFile file){
        Firmware.FirmwareFile firmwareFile = new Firmware.FirmwareFile(file);
        firmwareFile.setFileName(getCacheDir() + "/firmwares/" + file.getFileName());
        if(file.getType() == Firmware.FirmwareFile.FIRMWARE_TYPE.NORDIC_APP ||
            file.getType() == Firmware.FirmwareFile.FIRMWARE_TYPE.NORDIC_APP_BUTTONLESS){
            return startDfuForFile(device, firmwareFile);
        }else {
            // Non-Nordic files are sent by the device's own handler after a connect wrapped in
            // BleUtil2.withRetry with a count of 3 and BleError.class.
            return BleUtil2.withRetry(() -> {
                return device.toDevice().connect(false);
            }, 3, BleError.class)
            .transformAsync(v -> {
                return device.getHandler().updateFirmware(device, firmwareFile, new DfuServiceRef(SbdDfuService.this));
            }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void notifySuccess(){
        Intent progress = new Intent("com.quarirex.broadcast.BROADCAST_DONE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
        // Shows 100% and cancels the same notification straight away.
        notificationManager.notify(notificationId, buildNotification(100));
        notificationManager.cancel(notificationId);
    }

    private void notifyError(String error){
        Intent progress = new Intent("com.quarirex.broadcast.BROADCAST_ERROR");
        progress.putExtra("EXTRA_SBD_DFU_ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
        // Leaves the notification in place with an indeterminate bar to show the failure.
        notificationManager.notify(notificationId, buildNotification(-1));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DfuBinder();
    }

    /**
     * The launcher calls this binder from onServiceConnected. It must receive all job data before
     * runFirmwareUpdate, which reads these fields.
     */
    public class DfuBinder extends Binder {
        public void startFirmwareUpdate(BleToolboxManager bleManager, String deviceAddress, List<Firmware> firmwares, String title, String text){
            SbdDfuService.this.bleManager = bleManager;
            // Must be set before any progress or result notification is posted.
            notificationManager = NotificationManagerCompat.from(SbdDfuService.this);
            SbdDfuService.this.deviceAddress = deviceAddress;
            SbdDfuService.this.firmwares = firmwares;
            SbdDfuService.this.notificationTitle = title;
            SbdDfuService.this.notificationText = text;
            runFirmwareUpdate();
        }
    }

    /**
     * Checks groups in list order and returns the first one whose primary service equals the
     * config UUID or whose PTI codes contain the config's code. A PTI code that is null, empty or
     * "0" is ignored, so only the UUID can match. Returns null when nothing matches.
     */
    public static OtaUtil.FirmwareGroup findMatchingGroup(List<OtaUtil.FirmwareGroup> groups, DeviceConfig config){
        String primaryService = config.uuidString;
        String pti = config.ptiCode == null || config.ptiCode.isEmpty() || config.ptiCode.equals("0") ? null : config.ptiCode;
        for(OtaUtil.FirmwareGroup group : groups){
            if(group.PRIMARY_SERVICE.equals(primaryService)){
                return group;
            } else if(pti != null && group.PTI_CODES.contains(pti)){
                return group;
            }
        }
        return null;
    }

    /**
     * Marker type that lets handlers receive this service through DfuServiceRef.
     */
    public interface DfuServiceRefType {}

    /**
     * Returns the first firmware, in Lists.reverse(ota) order, with no file newer than the device's
     * version for that type, or null. deviceTable needs an entry for every listed file type
     * because its value is dereferenced.
     */
    public static Firmware findInstalledFirmware(List<Firmware> ota, Map<Firmware.FirmwareFile.FIRMWARE_TYPE, Firmware.FirmwareFile.Version> deviceTable){
        for(Firmware firmware : Lists.reverse(ota)){
            boolean flag = false;
            for(Firmware.FirmwareFile file : firmware.getFirmwareFiles()){
                Firmware.FirmwareFile.Version deviceVersion = deviceTable.get(file.getType());
                // A file newer than the device's version for its type means this firmware is not
                // the installed one. For example, device 1.2 against file 1.3 rules the firmware
                // out, while 1.3 against 1.3 does not.
                if(deviceVersion.compareTo(file.getVersion()) < 0){
                    flag = true;
                    break;
                }
            }
            if(!flag) return firmware;
        }
        return null;
    }

    /**
     * Returns only the files of the target firmware that are strictly newer than the device's
     * version for their type. It returns an empty list when there is no installed or target
     * firmware.
     */
    public static List<Firmware.FirmwareFile> getFilesToUpdate(Map<Firmware.FirmwareFile.FIRMWARE_TYPE, Firmware.FirmwareFile.Version> deviceTable, List<Firmware> ota){
        Firmware updateFirmware = findUpdateFirmware(deviceTable, ota);
        if(updateFirmware == null){
            return new ArrayList<>();
        }
        List<Firmware.FirmwareFile> firmwareFiles = new ArrayList<>();
        for(Firmware.FirmwareFile file : updateFirmware.getFirmwareFiles()){
            Firmware.FirmwareFile.Version deviceVersion = deviceTable.get(file.getType());
            // compareTo < 1 skips equal and older files. For example, with the device at 2.0, a
            // 2.0 file is skipped and a 2.1 file is kept. Each file type must be present in
            // deviceTable.
            if(file.getVersion().compareTo(deviceVersion) < 1) continue;
            firmwareFiles.add(file);
        }

        return firmwareFiles;
    }

    /**
     * Finds the installed firmware, then scans the list from its end for the first firmware whose
     * supported versions include the installed version. That is the last such entry in ota order;
     * null is returned if either step finds nothing.
     */
    public static Firmware findUpdateFirmware(Map<Firmware.FirmwareFile.FIRMWARE_TYPE, Firmware.FirmwareFile.Version> deviceTable, List<Firmware> ota){
        Firmware curFirmware = findInstalledFirmware(ota, deviceTable);
        if(curFirmware == null){
            Log.e("SbdDfuService", "Currently installed firmware not in firmware list!!");
            return null;
        }
        Firmware updateFirmware = null;
        for(Firmware firmware : Lists.reverse(ota)){
            if(firmware.getSupportedFirmwareVersions().contains(curFirmware.getVersion())){
                updateFirmware = firmware;
                break;
            }
        }
        if(updateFirmware == null){
            Log.i("SbdDfuService", "Nothing to update to!");
            return null;
        }
        return updateFirmware;
    }
}

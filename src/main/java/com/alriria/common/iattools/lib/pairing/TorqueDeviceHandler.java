/*
 * Runs pairing and the first read of a torque tool inside the DeviceScanner framework.
 * onConnecting registers a bond receiver and parks a PendingBond in a static map keyed by record.
 * onConnected takes that entry out. If the tool is not bonded, it waits for bonding, reconnects
 * and fails the attempt with BleBondFinishedError. Otherwise it connects, discovers services,
 * reads unit, tolerance, firmware, hardware, calibration, serial and battery data into the
 * record's TorqueToolState, subscribes to torque, angle and sequence notifications, and finally
 * asks the scanner to disconnect. onDisconnected fails any bond still pending, and readings leave
 * through scanner.sendCustomMessage.
 */
package com.alriria.common.iattools.lib.pairing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import app.ble.BleDevice;
import app.ble.BleUtil2;
import app.ble.DeviceRecord;
import app.ble.core.TaskExecutors;
import app.resources2.ResourceArrays;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.customviews.TaskProgressBars;
import com.quarirex.blelib.BleError.BleBondFinishedError;
import com.quarirex.blelib.BleError.BleError;
import com.quarirex.blelib.BleError.BleNotBondedError;
import com.quarirex.dfu.SbdDfuService;
import com.quarirex.toolbox.DeviceDefinition;
import com.quarirex.toolbox.DeviceScanner;
import com.quarirex.toolbox.DfuHelper;
import com.quarirex.toolbox.Firmware;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance can serve many records. Per-record state lives in the static pendingBonds map and
 * in each record's payload, while contextRef keeps only the context from the latest onConnecting
 * call.
 */
public class TorqueDeviceHandler implements DeviceDefinition<TorqueDeviceHandler.TorqueToolState> {
    private final static String TAG = TorqueDeviceHandler.class.getSimpleName();
    /**
     * Message ids used with scanner.sendCustomMessage. TORQUE_EVENT and ANGLE_EVENT carry floats,
     * SEQUENCE_RESULT_EVENT carries a SequenceResult, SEQUENCE_START_EVENT and
     * SEQUENCE_STATUS_EVENT carry the first notified byte, and BOND_TIMEOUT_EVENT carries null.
     */
    public static final int TORQUE_EVENT = DeviceScanner.nextMessageId();
    public static final int ANGLE_EVENT = DeviceScanner.nextMessageId();
    public static final int SEQUENCE_RESULT_EVENT = DeviceScanner.nextMessageId();
    public static final int BOND_TIMEOUT_EVENT = DeviceScanner.nextMessageId();
    public static final int SEQUENCE_START_EVENT = DeviceScanner.nextMessageId();
    public static final int SEQUENCE_STATUS_EVENT = DeviceScanner.nextMessageId();


    /**
     * Bond attempts started in onConnecting and not yet claimed by onConnected or cleared by
     * onDisconnected. The map is shared by every handler instance, and each access synchronizes on
     * the map itself.
     */
    private static final HashMap<DeviceRecord, PendingBond> pendingBonds = new HashMap<>();
    /**
     * Label of the unit most recently read from any tool. Because it is static, it follows
     * whichever device connected last. A unit code outside 0 to 3 leaves it unchanged.
     */
    public static String torqueUnit="N.m";
    /**
     * Held weakly so that the handler does not keep the context alive. The calibration step reads
     * it later and copes with it being null.
     */
    private WeakReference<Context> contextRef;

    @Override
    public Class<TorqueDeviceHandler.TorqueToolState> getDeviceClass() {
        return TorqueToolState.class;
    }

    @Override
    public void onConnecting(final Context context, final DeviceRecord<TorqueToolState> record, final BleDevice device, final DeviceScanner scanner) {
        contextRef = new WeakReference<Context>(context);
        device.setInDfuMode(false);
        final SettableFuture future = SettableFuture.create();
        final IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // High priority, so that for ordered broadcasts this receiver runs before receivers with
        // lower priority.
        bondFilter.setPriority(999);
        final String bleAddress = record.getAddress();
        // Set by the receiver whenever a pairing request arrives.
        final AtomicBoolean pinRequested = new AtomicBoolean(false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context2, Intent intent) {
                // Once bonding has succeeded or failed, later broadcasts are ignored, so the first
                // result wins.
                if (future.isDone())
                    return;

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bond broadcasts are system-wide, so only those for this record's address
                    // count.
                    if (device.getAddress().equals(bleAddress)) {
                        // If the extra is missing, Integer.MIN_VALUE matches neither state.
                        // Intermediate states such as bonding also leave the future pending until
                        // a final state arrives.
                        Integer bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                        Integer previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
                        Log.i(TAG, "Device " + record.getAddress() + " bond state changed (" + bondState + ") from (" + previousState + ")");
                        if (bondState == BluetoothDevice.BOND_NONE)
                            future.setException(new BleNotBondedError("Bonding failed!"));
                        else if (bondState == BluetoothDevice.BOND_BONDED) {
                            Log.i(TAG, "Device " + record.getAddress() + " bonded!!");
                            future.set(null);
                        }
                    }
                }

                // A pairing request is only logged: variant 0 as a PIN request and any other
                // variant as a consent request. The flag is set before the address check, so a
                // request from any device sets it.
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    pinRequested.set(true);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device.getAddress().equals(bleAddress)) {
                        Integer pairMethod = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
                        if (pairMethod == 0)
                            Log.i(TAG, "Device " + record.getAddress() + " requesting pin!!");
                        else
                            Log.i(TAG, "Device " + record.getAddress() + " requesting pairing consent!!");
                    }
                }
            }
        };
        // Runs on either outcome. It unregisters the receiver and drops this attempt's pending
        // entry (not a later attempt's), so neither outlives the bond attempt.
        final PendingBond pendingBond = new PendingBond(pinRequested, future);
        future.addCallback(new FutureCallback<Void>() {
            private void unregister() {
                context.unregisterReceiver(receiver);
                synchronized (pendingBonds) {
                    pendingBonds.remove(record, pendingBond);
                }
            }
            @Override
            public void onSuccess(Void v) {
               unregister();
            }

            @Override
            public void onFailure(Throwable t) {
                unregister();
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
        context.registerReceiver(receiver, bondFilter);
        synchronized (pendingBonds) {
            // A later onConnecting for the same record replaces this entry. The earlier attempt's
            // future is not completed here.
            pendingBonds.put(record, pendingBond);
        }
    }

    @Override
    public FluentFuture<Void> onForgotten(DeviceRecord record) {
        // Forgetting a tool needs no device-side cleanup, so this returns an already-successful
        // future.
        return (FluentFuture) Futures.immediateFuture(null);
    }

    @Override
    public FluentFuture<?> onConnected(final DeviceRecord<TorqueToolState> record, final BleDevice device, final DeviceScanner scanner) {
        // The entry is claimed and removed in one locked step, so a later onDisconnected no longer
        // finds it.
        final PendingBond pendingBond;
        synchronized (pendingBonds) {
            pendingBond = pendingBonds.get(record);
            pendingBonds.remove(record);
        }
           return device.checkBonded().transformAsync(bonded -> {
                    if (!bonded) {
                        // Unbonded path. A null pendingBond gives an immediate BleError.
                        // Otherwise, once bonding completes, the device disconnects, waits two
                        // seconds, reports BOND_TIMEOUT_EVENT and starts a new connect.
                        return getBondFuture(pendingBond, record, device, scanner)
                                .transformAsync(input -> device.disconnect2(), AsyncTask.THREAD_POOL_EXECUTOR)
                                .transformAsync(input -> {
                                        try {
                                            Thread.sleep(2000);
                                            scanner.sendCustomMessage(BOND_TIMEOUT_EVENT, null, record);
                                            device.connect(false);
                                            // This path always ends the current attempt as a
                                            // failure, even after bonding succeeds.
                                            return Futures.immediateFailedFuture(new BleBondFinishedError("Bonding done - failing connect, please try again."));
                                        } catch (InterruptedException e) {
                                            return null;
                                        }
                                }, AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // Already bonded: completing the pending future fires its callback, which
                    // unregisters the receiver.
                    if (pendingBond != null)
                        pendingBond.future.set(null);
                    return device.connectDevice(true, 0, true, null)
                            .transformAsync(connection -> device.discoverServices(16000), TaskExecutors.executor);
            }, AsyncTask.THREAD_POOL_EXECUTOR)
                .transformAsync(connection -> {
                        // The torque service UUID comes from the device's configuration under the
                        // key "torque".
                        BluetoothGattService service = connection.getGatt().getService(UUID.fromString(device.config.services.get("torque").uuid));
                        // If the service is missing, the GATT cache refresh is queued in the
                        // background and the attempt fails with an "update services" error.
                        if(service==null) {
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(new RefreshRunnable(TorqueDeviceHandler.this,connection));

                            return Futures.immediateFailedFuture(new BleBondFinishedError("update services"));

                        }else {
                            // Every read and subscription below is collected here, so the final
                            // step runs only after all of them have succeeded.
                            final ArrayList<FluentFuture<?>> futures = new ArrayList<FluentFuture<?>>();
                            futures.add(device.readCharacteristicByUuid("torque", "unit")
                                    .transform(input -> {
                                            Log.w(TAG, "firmware onSuccess UNIT: " + input[0]);

                                            // Maps the first unit byte to a label: 0 gives N.m, 1
                                            // gives the foot-pounds label, 2 gives the inch-pounds
                                            // label and 3 gives kg.cm.
                                            switch (input[0]) {
                                                case 0:
                                                    torqueUnit ="N.m";
                                                    break;
                                                case 1:
                                                    torqueUnit = TorqueSpec.getFootPoundsLabel();
                                                    break;
                                                case 2:
                                                    torqueUnit = TorqueSpec.getInchPoundsLabel();
                                                    break;
                                                case 3:
                                                    torqueUnit = "kg.cm";
                                                    break;
                                            }

                                            return null;
                                    }, AsyncTask.THREAD_POOL_EXECUTOR));

                            futures.add(device.readCharacteristicByUuid("user", "tolerance")
                                    .transform(input -> {
                                            Log.d(TAG, "Tolerance: Torque: " + input[0] + ", Angle: " + input[1]);
                                            // Example: tolerance bytes 10 and 50 set targetMax to
                                            // 110 and unitValue to 5, since the second byte is
                                            // integer-divided by 10.
                                            TaskProgressBars.targetMax = 100 + (int) input[0];
                                            TaskProgressBars.unitValue =(int) (input[1] / 10);
                                            return null;
                                    }, AsyncTask.THREAD_POOL_EXECUTOR));

                            futures.add(device.readCharacteristicByUuid("device_info", "firmware")
                                    .transform(input -> {
                                            Log.w(TAG, "firmware onSuccess: " + Arrays.toString(input) + ", " + new String(input));
                                            // The raw bytes are decoded with the platform's
                                            // default charset. The version text then feeds the
                                            // numeric checks that follow.
                                            String version = new String(input);
                                            record.getPayload().setFirmwareVersion(version);
                                            return version;
                                    }, AsyncTask.THREAD_POOL_EXECUTOR)
                                    .transformAsync(input -> {
                                            // The version is compared as a number, so "0.30"
                                            // enables the status subscription and "0.25" skips it.
                                            // Text that does not parse throws
                                            // NumberFormatException, which fails this chain and
                                            // with it the whole connection step.
                                            if (Double.parseDouble(input) > .27) {
                                                device.subscribeCharacteristicByUuid("sequence", "status", value -> {
                                                        Log.d(TAG, "=== Result STATUS " + value[0]);
                                                        scanner.sendCustomMessage(SEQUENCE_STATUS_EVENT, value[0], record);
                                                });
                                            }
                                            return Futures.immediateFuture(input);
                                    }, AsyncTask.THREAD_POOL_EXECUTOR)
                                    .transformAsync(input -> {
                                            if (Double.parseDouble(input) > .27) {
                                                // Only versions above .27 read the counters. Older
                                                // versions get cycle count 0 and pass null on, which
                                                // the next step skips.
                                                return device.readCharacteristicByUuid("statistics", "counters");
                                            }else{
                                                record.getPayload().setCycleCount(0);
                                            }
                                            return Futures.immediateFuture(null);
                                    }, AsyncTask.THREAD_POOL_EXECUTOR)
                                    .transformAsync(input -> {
                                            if (input!=null) {
                                                // Cycle count is the unsigned int at byte offset 16,
                                                // and torque range is the unsigned int at offset 4.
                                                int cycleCount = BleUtil2.readUnsignedInt(input, 16, false);
                                                record.getPayload().setCycleCount(cycleCount);
                                                int min = BleUtil2.readUnsignedInt(input, 4, false);
                                                record.getPayload().setTorqueRange(min);
                                            }
                                            return Futures.immediateFuture(null);
                                    }, AsyncTask.THREAD_POOL_EXECUTOR));

                            futures.add(device.readCharacteristicByUuid("device_info", "hardware")
                                    .transform(input -> {
                                            Log.w(TAG, "hardware onSuccess: " + Arrays.toString(input) + ", " + new String(input));
                                            record.getPayload().setHardwareVersion(new String(input));
                                            return null;
                                    }, AsyncTask.THREAD_POOL_EXECUTOR));

                            futures.add(device.readCharacteristicByUuid("calibration", "param")
                                    .transformAsync(param -> {
                                            // Start and end are seconds read from bytes 0 and 4. A
                                            // null parameter or one shorter than 8 bytes leaves
                                            // both at 0.
                                            long start = 0;
                                            long end = 0;
                                            if (param != null && param.length >= 8) {
                                                start = BleUtil2.readUnsignedInt(param, 0, false);
                                                end = BleUtil2.readUnsignedInt(param, 4, false);
                                            }

                                            long startTime;
                                            long endTime;
                                            boolean needsUpdate = false;
                                            // If either value is 0, the window defaults to now
                                            // through now plus 12 months, and is flagged so that
                                            // it is written back to the tool.
                                            if (start == 0 || end == 0) {
                                                Calendar cal = Calendar.getInstance();
                                                startTime = cal.getTime().getTime();
                                                cal.add(Calendar.MONTH, 12);
                                                endTime = cal.getTime().getTime();
                                                needsUpdate = true;
                                            } else {
                                                // Device seconds become milliseconds, for example
                                                // 1000 becomes 1000000. endTime stays 0 because
                                                // nothing is written in this case.
                                                startTime = start * 1000;
                                                endTime = 0;
                                            }

                                            // Fallback of 12 months, used whenever the preference
                                            // lookup below fails.
                                            int calibInterval = 12;

                                            try {
                                                // The saved index (default 3) picks an entry from
                                                // calibration_periods, and the entry's first
                                                // space-separated word is parsed. An entry starting
                                                // with "6" gives 6. A null context, a bad index or
                                                // non-numeric text leaves 12.
                                                int index = PrefsUtils.getPrefs(contextRef.get()).getInt(
                                                        "CALIBRATION_PERIOD", 3);
                                                String value = contextRef.get().getResources().getStringArray(ResourceArrays.calibration_periods)[index];
                                                calibInterval = Integer.parseInt(value.split(" ")[0]);
                                            } catch (Exception e) {
                                            }
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTimeInMillis(startTime);
                                            cal.add(Calendar.MONTH, calibInterval);
                                            // The due date is the start plus calibInterval months,
                                            // added with Calendar, so the day of month is clamped
                                            // when the target month is shorter.
                                            long due = cal.getTime().getTime();

                                            record.getPayload().setCalibrationStart(startTime);
                                            record.getPayload().setCalibrationDue(due);
                                            record.getPayload().setExpiry(due);
                                            // An earlier lastCalibrated value is kept. Only a 0 is
                                            // replaced with the current time.
                                            if (record.getPayload().getLastCalibrated() == 0) {
                                                record.getPayload().setLastCalibrated(new Date().getTime());
                                            }

                                            // The tool id needs bytes 8 to 11, so it is read only
                                            // from a parameter of at least 12 bytes.
                                            if(param!=null && param.length >= 12){
                                                int toolId = BleUtil2.readUnsignedInt(param, 8, false);
                                                record.getPayload().setToolId(String.valueOf(toolId));
                                            }

                                            try {
                                                // The click count comes from the click_count array
                                                // at the saved index (default 7). On any failure,
                                                // 5000 is used, but only when no count is set yet.
                                                int index = PrefsUtils.getPrefs(contextRef.get()).getInt(
                                                        "CLICK_COUNT", 7);
                                                String value = contextRef.get().getResources().getStringArray(ResourceArrays.click_count)[index];
                                                int clickCount = Integer.parseInt(value);
                                                record.getPayload().setClickCount(clickCount);
                                            } catch (Exception e) {
                                                if(record.getPayload().getClickCount()==0)
                                                    record.getPayload().setClickCount(5000);
                                            }

                                            // When no update is needed, this list stays empty, and
                                            // allAsList of an empty list completes at once.
                                            ArrayList<FluentFuture<?>> writes = new ArrayList<FluentFuture<?>>();
                                            if (needsUpdate) {
                                                // Times go back to seconds for the device, and the
                                                // writes are appended to writes.
                                                sendCalibration(device, (int) (startTime / 1000), (int) (endTime / 1000), writes);
                                            }

                                            return Futures.allAsList(writes);
                                    }, AsyncTask.THREAD_POOL_EXECUTOR)
                                    .catchingAsync(Exception.class, ex -> {
                                            Log.v("CALIBRATIONDATES","ERROR",ex);
                                            return Futures.immediateFuture(null);
                                    }, AsyncTask.THREAD_POOL_EXECUTOR));

                            futures.add(device.readCharacteristicByUuid("device_info", "serial")
                                    .transform(input -> {
                                            Log.w(TAG, "serial onSuccess: " + Arrays.toString(input) + ", " + new String(input));
                                            record.getPayload().setSerialNumber(new String(input));
                                            return null;
                                    }, AsyncTask.THREAD_POOL_EXECUTOR));

                            // Subscriptions are also in the list, so completion waits until each
                            // one has been set up.
                            futures.add(device.subscribeCharacteristicByUuid("sequence", "start", value -> {
                                    Log.d(TAG, "=== Result Sequence started " + value[0]);
                                    scanner.sendCustomMessage(SEQUENCE_START_EVENT, value[0], record);
                            }));

                            futures.add(device.subscribeCharacteristicByUuid("sequence", "result", value ->
                                    scanner.sendCustomMessage(SEQUENCE_RESULT_EVENT, new SequenceResult(value), record)));

                            // Torque is an unsigned int divided by 1000. For example, 12500 is
                            // reported as 12.5f.
                            futures.add(device.subscribeCharacteristicByUuid("torque", "current", value ->
                                    scanner.sendCustomMessage(TORQUE_EVENT, (BleUtil2.readUnsignedInt(value, 0, false) / 1000.0f), record)));

                            // Angle is an unsigned short divided by 10. For example, 905 is
                            // reported as 90.5f.
                            futures.add(device.subscribeCharacteristicByUuid("angle", "current", value ->
                                    scanner.sendCustomMessage(ANGLE_EVENT, (BleUtil2.readUnsignedShort(value, 0, false) / 10.0f), record)));

                            // The first battery byte is stored as the payload unit, and only when
                            // it differs from the current value.
                            futures.add(record.toDevice().readCharacteristicByUuid("battery","battery")
                            .transform(input -> {
                                    if(input[0]==record.getPayload().getUnit()){
                                        return null;
                                    }
                                    record.getPayload().setUnit(input[0]);
                                    return null;
                            },TaskExecutors.executor));


                            // allAsList fails if any input fails. Only when every read and
                            // subscription succeeds does it ask the scanner to disconnect the
                            // record.
                            FluentFuture futureAll = (FluentFuture) Futures.allAsList(futures);
                            return futureAll.transform(input -> scanner.disconnectDevice(record), AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chains three writes: command byte 88, then the 16-byte parameter block, then command 0x8c.
     * Each write starts only after the previous one completes, and the chain is added to the
     * caller's list. A null device adds nothing.
     */
    private void sendCalibration(BleDevice device, int calStart, int calEnd, ArrayList<FluentFuture<?>> futures) {
        if(device!=null){

            byte[] cmdCal =new byte[] {88};
            byte[] cmdSet =new byte[] {(byte)0x8c};
            // Four unsigned ints at offsets 0, 4, 8 and 12: start seconds, end seconds, and two
            // fixed values.
            byte[] data = new byte[16];

            BleUtil2.writeUnsignedInt(calStart, data, 0, false);
            BleUtil2.writeUnsignedInt(calEnd, data, 4, false);
            BleUtil2.writeUnsignedInt(12345678, data, 8, false);
            BleUtil2.writeUnsignedInt(5000, data, 12, false);

            FluentFuture<?> future = device.writeCharacteristicByUuid("calibration", "command", cmdCal)
                    .transformAsync(arg -> device.writeCharacteristicByUuid("calibration", "param", data), TaskExecutors.executor)
                    .transformAsync(arg -> device.writeCharacteristicByUuid("calibration", "command", cmdSet), TaskExecutors.executor);
            futures.add(future);
        }
    }

    /**
     * Returns the future completed by the bond receiver, or an already-failed future when
     * onConnecting left no entry for this record.
     */
    private static FluentFuture<Void> getBondFuture(PendingBond pendingBond,  final DeviceRecord record,
                                           final BleDevice device, DeviceScanner scanner) {
        if (pendingBond == null)
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("Bonding process not started?!?!"));
        return pendingBond.future;
    }

    @Override
    public FluentFuture<Void> updateFirmware(final DeviceRecord record, Firmware.FirmwareFile firmware, SbdDfuService.DfuServiceRefType dfuServiceRef) {
        return DfuHelper.firmwareUpdate(this, record, firmware, dfuServiceRef);
    }

    @Override
    public FluentFuture<Map<Firmware.FirmwareFile.FIRMWARE_TYPE, Firmware.FirmwareFile.Version>> getAvailableFirmware(final DeviceRecord record) {
        HashMap<Firmware.FirmwareFile.FIRMWARE_TYPE, Firmware.FirmwareFile.Version> ret = new HashMap<>();
        // Reports the firmware version read during onConnected as the version of the single listed
        // firmware type.
        ret.put(Firmware.FirmwareFile.FIRMWARE_TYPE.NORDIC_APP_BUTTONLESS, new Firmware.FirmwareFile.Version(((TorqueToolState)record.getPayload()).getFirmwareVersion()));
        return (FluentFuture) Futures.immediateFuture(ret);
    }

    @Override
    public TorqueToolState createDefaultDevice() {
        return new TorqueToolState();
    }

    @Override
    public boolean matchesScan(DeviceRecord<TorqueToolState> record, ScanResult result, DeviceScanner scanner) {
        // Always false, so scan results never match a record through this handler.
        return false;
    }

    @Override
    public void onDisconnected(DeviceRecord<TorqueToolState> record, DeviceScanner scanner) {
        // Fails an unfinished bond so that anything waiting in onConnected stops waiting. The
        // future's callback then unregisters the receiver.
        synchronized (pendingBonds) {
            PendingBond pendingBond = pendingBonds.get(record);
            if (pendingBond != null && !pendingBond.future.isDone())
                pendingBond.future.setException(new BleNotBondedError("No longer connected!"));
            pendingBonds.remove(record);
        }
    }

    /**
     * Pairs the bond future created in onConnecting with the record it belongs to in pendingBonds.
     */
    private static final class PendingBond {
        private final SettableFuture<Void> future;
        private PendingBond(AtomicBoolean pinRequested, SettableFuture<Void> future) {
            this.future = future;
        }
    }

    /**
     * Decodes a sequence result notification. Byte 0 is the id, bytes 1 to 4 hold torque divided
     * by 1000, and bytes 5 and 6 hold angle divided by 10. The later fields are optional.
     */
    public static final class SequenceResult {
        public float torque;
        public float angle;
        public int sequenceId;
        public int statusCode = 0;
        public float peakTorque = 0.0f;
        public float peakAngle = 0.0f;

        public SequenceResult(byte[] value) {
            sequenceId = value[0];
            torque = (BleUtil2.readUnsignedInt(value, 1, false) / 1000.0f);
            angle = (BleUtil2.readUnsignedShort(value, 5, false) / 10.0f);
            // Optional fields are read only when the value is long enough. A 9-byte value sets
            // statusCode but leaves both peaks at 0, and 15 bytes or more fill everything.
            if (value.length >= 9)
                statusCode = BleUtil2.readUnsignedShort(value, 7, false);
            if (value.length >= 13)
                peakTorque = (BleUtil2.readUnsignedInt(value, 9, false) / 1000.0f);
            if (value.length >= 15)
                peakAngle = (BleUtil2.readUnsignedShort(value, 13, false) / 10.0f);

        }
    }

    /**
     * Payload type the scanner creates and stores for each torque tool record. It adds nothing to
     * ToolSettings.
     */
    public static  class TorqueToolState extends ToolSettings {

    }


}

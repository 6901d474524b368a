package com.alriria.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the BLE torque tool, a device these machines lack. It plays the tool's side under
 * Robolectric's Bluetooth shadows (sdk 26 or later; the test or start using it runs with
 * {@code @Config(shadows = StandInTool.Gatt.class)}, and StandInTool.Device where bonds are removed):
 * <ul>
 * <li>advertise() hands one advertisement to the running scans whose filters match it: the tool's
 * service UUID from peripherals_prod.json and, for a six-digit PTI code, manufacturer data (id 254)
 * carrying the code at bytes 11 to 13 of the record;</li>
 * <li>it accepts a connection (unless out of range) and serves that entry's services, each
 * characteristic readable, writable and notifying with a CCCD; an unbonded central is asked to
 * pair and the bond completes on the main looper;</li>
 * <li>it keeps what is written and answers reads from what it keeps; notify() and tighten() send
 * notifications on subscribed characteristics; a new tool's calibration runs from the day it is made;</li>
 * <li>the job: the steps written to sequence/value are kept by their index (erase 0x4D clears them);
 * the read-job commands 0x2E (first step) and 0x18 (next) put them back on sequence/value, then the
 * 0xFF end record; the start command (0x47 position, 0x52 for a single step) sets sequence/index and
 * notifies sequence/start;</li>
 * <li>tighten() tightens the running step: sequence/result carries the step and the rating of torque
 * and angle against its targets (1 reached, 2 under, 3 over the target plus the user/tolerance percent),
 * the wrench is let go (current torque 0) and the job moves on, after its last step back to the first
 * with sequence/status 0xF0; each tightening goes into the log with the job key of the identification;</li>
 * <li>the log commands 0xE0 (start: unread entries into memory_info, the first one) and 0xC8 (that one is
 * read, the next one) hand over the log; a request on primary/requestresponse
 * (op, op, flags, length in one byte or two with flag 0x40, body possibly over several writes)
 * is acknowledged once its body is in, with op, op, 0x80, 0;</li>
 * <li>a DFU service (0xFE59: control point 8EC90001, packet 8EC90002) takes a firmware transfer as
 * the DFU library sends it: select, create, packet receipt notifications, checksum (CRC32) and
 * execute of the init (command) and image (data) objects. The image ends with a data object
 * shorter than the largest one (4096 bytes); after executing it the tool keeps the image
 * ({@link #installed}), takes the firmware version from the init packet (fw_version, major * 100 + minor,
 * reported as "major.minor" as the firmware list names it) and restarts, dropping its links.</li>
 * </ul>
 */
public class StandInTool {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, StandInTool> byAddress = new ConcurrentHashMap<>();
    private static final UUID DFU_CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    private static final UUID DFU_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final int[] DFU_MAX_SIZE = {0, 256, 4096};

    public final BluetoothDevice device;
    private final UUID serviceUuid;
    private final String ptiCode;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<BluetoothGatt> links = ConcurrentHashMap.newKeySet();
    private final Map<String, BluetoothGattCharacteristic> byName = new HashMap<>();
    private final Map<UUID, byte[]> values = new ConcurrentHashMap<>();
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private static final byte[] END_OF_JOB = {(byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final Map<Integer, byte[]> steps = new HashMap<>();
    private int readStep;
    private int index;
    private boolean singleStep;
    private final List<byte[][]> log = new ArrayList<>();
    private byte[][] handedOver;
    private int logNumber;
    private byte[] request;
    private int requestLeft;
    private volatile BluetoothGatt gatt;
    public volatile boolean inRange = true;
    /** While true the tool takes requests (keeping what is written) but never answers them. */
    public volatile boolean silent = false;
    /** The firmware image of the last completed transfer. */
    public volatile byte[] installed;
    private final ByteArrayOutputStream[] dfuObjects = {null, new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    private int dfuType = 1;
    private int dfuExecuted;
    private int dfuObjectStart;
    private int prn;
    private int packetsSincePrn;

    /** The tool named name in peripherals_prod.json, at address. */
    public StandInTool(String name, String address) throws Exception {
        JSONObject entry = null;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("peripherals_prod.json")) {
            JSONArray devices = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("name").equals(name)) entry = devices.getJSONObject(i);
            }
        }
        serviceUuid = UUID.fromString(entry.getString("service"));
        ptiCode = entry.optString("pti_code", "0");
        JSONArray svcs = entry.getJSONArray("services");
        for (int i = 0; i < svcs.length(); i++) {
            JSONObject s = svcs.getJSONObject(i);
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(s.getString("service")), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            JSONArray chars = s.getJSONArray("characteristics");
            for (int k = 0; k < chars.length(); k++) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(chars.getJSONObject(k).getString("characteristic")),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(c);
                byName.put(s.getString("name") + "/" + chars.getJSONObject(k).getString("name"), c);
            }
            services.add(service);
        }
        BluetoothGattService dfu = new BluetoothGattService(UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(DFU_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        dfu.addCharacteristic(controlPoint);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        byName.put("dfu/control_point", controlPoint);
        services.add(dfu);
        set("device_info", "firmware", "1.2".getBytes());
        set("device_info", "hardware", "B".getBytes());
        set("device_info", "serial", address.replace(":", "").getBytes());
        set("torque", "current", new byte[4]);
        set("torque", "unit", new byte[]{0});
        set("angle", "current", new byte[2]);
        set("user", "tolerance", new byte[]{4, 10});
        int today = (int) (System.currentTimeMillis() / 1000);
        set("calibration", "param", ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(today).putInt(today + 365 * 86400).putInt(1).array());
        set("statistics", "counters", new byte[20]);
        set("battery", "battery", new byte[]{100});
        set("sequence", "status", new byte[]{0, 0});
        set("sequence", "index", new byte[]{0});
        set("sequence", "identification", new byte[8]);
        set("log_info", "memory_info", new byte[4]);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        byAddress.put(address, this);
    }

    public byte[] get(String service, String characteristic) {
        return values.get(byName.get(service + "/" + characteristic).getUuid());
    }

    public void set(String service, String characteristic, byte[] value) {
        values.put(byName.get(service + "/" + characteristic).getUuid(), value);
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && ((ShadowBluetoothGatt) Shadow.extract(g)).isConnected();
    }

    /** Stores value and, when the central has subscribed to it, notifies it. */
    public void notify(String service, String characteristic, byte[] value) {
        BluetoothGattCharacteristic c = byName.get(service + "/" + characteristic);
        values.put(c.getUuid(), value);
        if (isConnected() && subscribed.contains(c.getUuid())) {
            c.setValue(value);
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, c, value);
        }
    }

    /** One tightening of the running step: torque in thousandths of N.m, angle in tenths of a degree. */
    public synchronized void tighten(int torque, int angle) {
        int step = index;
        byte[] target = steps.getOrDefault(step, new byte[10]);
        int targetTorque = ByteBuffer.wrap(target, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int targetAngle = ByteBuffer.wrap(target, 5, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        byte[] tolerance = get("user", "tolerance");
        short status = (short) (rate(torque, targetTorque, tolerance[0]) << 4 | rate(angle, targetAngle, tolerance[1]) << 8);
        notify("torque", "current", le(4, torque));
        notify("angle", "current", le(2, angle));
        notify("sequence", "result", ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) step).putInt(torque).putShort((short) angle).putShort(status).putInt(torque).putShort((short) angle).array());
        notify("torque", "current", new byte[4]); // let go
        byte[] identification = get("sequence", "identification");
        byte[] entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(target[8]).put(target[9]).put((byte) (singleStep ? 2 : 1)).put((byte) step)
                .put(identification, 4, 4).putInt(0).putInt(++logNumber).array();
        // targets, achieved torque (for a torque step also in the minimum angle slot) and angle, status
        byte[] tightening = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (targetTorque / 100)).putShort((short) targetAngle)
                .putShort((short) (torque / 100)).putShort((short) angle).putShort((short) (targetAngle > 0 ? targetAngle : torque / 100))
                .putShort((short) angle).putShort(status).put((byte) 0).put((byte) 1).array(); // clockwise, tenths
        log.add(new byte[][]{entry, tightening});
        index = steps.containsKey(step + 1) ? step + 1 : 0;
        set("sequence", "index", new byte[]{(byte) index});
        if (index == 0) notify("sequence", "status", new byte[]{(byte) 0xF0, 0}); // the job is done
    }

    /** 1 from the target to the target plus tolerance percent, 2 below, 3 above; 0 with no target. */
    private static int rate(int value, int target, int tolerance) {
        if (target == 0) return 0;
        return value < target ? 2 : value * 100L > target * (100L + tolerance) ? 3 : 1;
    }

    /** The tool drops the link, as when it is switched off or carried away. */
    public void dropLink() {
        BluetoothGatt g = gatt;
        if (g != null) ((ShadowBluetoothGatt) Shadow.extract(g)).notifyDisconnection(device.getAddress());
    }

    /** Hands one advertisement to every running scan whose filters match it. */
    public void advertise() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        if (ptiCode.matches("[0-9A-Fa-f]{6}")) {
            byte[] pti = new byte[3];
            for (int i = 0; i < 3; i++) pti[i] = (byte) Integer.parseInt(ptiCode.substring(2 * i, 2 * i + 2), 16);
            byte[] addr = new byte[6];
            String[] parts = device.getAddress().split(":");
            for (int i = 0; i < 6; i++) addr[i] = (byte) Integer.parseInt(parts[i], 16);
            ad.write(new byte[]{16, (byte) 0xFF, (byte) 0xFE, 0, 0, 0, 0, 0}, 0, 8);
            ad.write(pti, 0, 3);
            ad.write(addr, 0, 6);
        }
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        ad.write(new byte[]{17, 0x07}, 0, 2);
        ad.write(uuid.array(), 0, 16);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private void onConnect(BluetoothGatt newGatt) {
        if (!inRange) return;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        subscribed.clear();
        gatt = newGatt;
        links.add(newGatt);
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            // the tool asks for security: Android pairs (consent) and tells of it on the main thread
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
            Context context = RuntimeEnvironment.getApplication();
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_CONSENT));
                bondChanged(context, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            });
            main.post(() -> {
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                bondChanged(context, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            });
        }
        shadow.notifyConnection(device.getAddress());
    }

    private void bondChanged(Context context, int state, int previous) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /** @return true when this write ends a run of packets that the DFU client wants a receipt for */
    private synchronized boolean onWrite(BluetoothGattCharacteristic c) {
        byte[] v = c.getValue();
        values.put(c.getUuid(), v);
        if (c.getUuid().equals(DFU_PACKET)) {
            dfuObjects[dfuType].write(v, 0, v.length);
            return prn > 0 && ++packetsSincePrn % prn == 0;
        } else if (c.getUuid().equals(DFU_CONTROL_POINT)) {
            onDfuCommand(v);
        } else if (c == byName.get("sequence/value")) {
            steps.put(v[0] & 0xFF, v);
        } else if (c == byName.get("sequence/command") && v[0] == 0x4D) {
            steps.clear();
        } else if (c == byName.get("sequence/command") && (v[0] == 0x2E || v[0] == 0x18)) {
            readStep = v[0] == 0x2E ? 0 : readStep + 1;
            set("sequence", "value", steps.getOrDefault(readStep, END_OF_JOB));
        } else if (c == byName.get("sequence/command") && (v[0] == 0x47 || v[0] == 0x52)) {
            singleStep = v[0] == 0x52;
            index = singleStep || v.length < 2 ? 0 : v[1] & 0xFF;
            set("sequence", "index", new byte[]{(byte) index});
            notify("sequence", "start", new byte[]{(byte) index});
        } else if (c == byName.get("log_info/command") && (v[0] == (byte) 0xE0 || v[0] == (byte) 0xC8)) {
            if (v[0] == (byte) 0xC8) log.remove(handedOver);
            handedOver = log.isEmpty() ? new byte[][]{new byte[16], new byte[16]} : log.get(0);
            set("log_info", "memory_info", le(4, log.size()));
            set("log_info", "sequence_info", handedOver[0]);
            set("log_info", "tightening_info", handedOver[1]);
        } else if (c == byName.get("primary/requestresponse")) {
            int start = 0;
            if (requestLeft <= 0) {
                boolean wide = (v[2] & 0x40) != 0;
                request = v;
                requestLeft = wide ? (v[3] & 0xFF) | (v[4] & 0xFF) << 8 : v[3] & 0xFF;
                start = wide ? 5 : 4;
            }
            requestLeft -= v.length - start;
            if (requestLeft <= 0) notify("primary", "requestresponse", new byte[]{request[0], request[1], (byte) 0x80, 0});
        }
        return false;
    }

    /** Secure DFU control point: answers 0x60, op code, 1 (success) and the op code's values. */
    private void onDfuCommand(byte[] v) {
        ByteBuffer answer = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x60).put(v[0]).put((byte) 1);
        ByteArrayOutputStream object = dfuObjects[dfuType];
        switch (v[0]) {
            case 0x06: // select: max size, offset, CRC
                dfuType = v[1];
                answer.putInt(DFU_MAX_SIZE[dfuType]).putInt(dfuObjects[dfuType].size()).putInt(crc(dfuObjects[dfuType]));
                break;
            case 0x01: // create: a new object after the executed ones
                dfuType = v[1];
                object = dfuObjects[dfuType];
                byte[] kept = Arrays.copyOf(object.toByteArray(), dfuType == 2 ? dfuExecuted : 0);
                object.reset();
                object.write(kept, 0, kept.length);
                dfuObjectStart = kept.length;
                packetsSincePrn = 0;
                break;
            case 0x02: // packet receipt notification every n packets
                prn = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
                packetsSincePrn = 0;
                break;
            case 0x03: // checksum: offset, CRC
                answer.putInt(object.size()).putInt(crc(object));
                break;
            case 0x04: // execute
                if (dfuType == 2) {
                    dfuExecuted = object.size();
                    if (dfuExecuted - dfuObjectStart < DFU_MAX_SIZE[2]) restartWith(object.toByteArray());
                }
                break;
            default:
                answer.put(2, (byte) 2); // op code not supported
        }
        notify("dfu", "control_point", Arrays.copyOf(answer.array(), answer.position()));
    }

    private void sendPacketReceipt() {
        ByteArrayOutputStream object = dfuObjects[dfuType];
        notify("dfu", "control_point", ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x60).put((byte) 0x03).put((byte) 1).putInt(object.size()).putInt(crc(object)).array());
    }

    /** The new image and its version are kept; a second after its last answer the tool restarts and every link drops. */
    private void restartWith(byte[] image) {
        installed = image;
        Object command = protobufField(dfuObjects[1].toByteArray(), 1);
        Object init = command instanceof byte[] ? protobufField((byte[]) command, 2) : null;
        Object version = init instanceof byte[] ? protobufField((byte[]) init, 1) : null;
        if (version instanceof Long) set("device_info", "firmware", ((Long) version / 100 + "." + (Long) version % 100).getBytes());
        dfuObjects[1].reset();
        dfuObjects[2].reset();
        dfuExecuted = 0;
        later(1000, () -> {
            for (BluetoothGatt link : links) {
                ShadowBluetoothGatt shadow = Shadow.extract(link);
                if (shadow.isConnected()) shadow.notifyDisconnection(device.getAddress());
            }
            links.clear();
        });
    }

    /** Runs action on its own thread after millis of real time (Robolectric's SystemClock.sleep only moves its clock). */
    private static void later(long millis, Runnable action) {
        new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    /** The value (varint) or bytes (length-delimited) of a protobuf message's field, as Secure DFU init packets carry them. */
    private static Object protobufField(byte[] message, int number) {
        ByteBuffer in = ByteBuffer.wrap(message);
        while (in.remaining() > 0) {
            long key = varint(in);
            Object value = null;
            if ((key & 7) == 0) {
                value = varint(in);
            } else if ((key & 7) == 2) {
                value = new byte[(int) varint(in)];
                in.get((byte[]) value);
            } else {
                in.position(in.position() + ((key & 7) == 1 ? 8 : 4));
            }
            if (key >>> 3 == number) return value;
        }
        return null;
    }

    private static long varint(ByteBuffer in) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) return value;
        }
    }

    private static int crc(ByteArrayOutputStream data) {
        CRC32 crc = new CRC32();
        crc.update(data.toByteArray());
        return (int) crc.getValue();
    }

    private static byte[] le(int size, int value) {
        return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), size);
    }

    /** BluetoothGatt as the stand-in's central sees it: reads, writes and CCCD writes reach the tool. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt real;

        private StandInTool tool() {
            return byAddress.get(real.getDevice().getAddress());
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
            StandInTool tool = tool();
            if (tool != null) {
                if (tool.silent) return true;
                c.setValue(tool.values.getOrDefault(c.getUuid(), new byte[0]));
            }
            return readIncomingCharacteristic(c);
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            StandInTool tool = tool();
            boolean receipt = false;
            if (tool != null) {
                receipt = tool.onWrite(c);
                if (tool.silent) return true;
            }
            boolean written = writeIncomingCharacteristic(c);
            // the receipt follows the write's callback, as the DFU client counts packets there
            if (receipt) tool.sendPacketReceipt();
            return written;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor d) {
            StandInTool tool = tool();
            if (tool != null && CCCD.equals(d.getUuid())) {
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) tool.subscribed.remove(d.getCharacteristic().getUuid());
                else tool.subscribed.add(d.getCharacteristic().getUuid());
                if (d.getCharacteristic().getUuid().equals(DFU_CONTROL_POINT)) {
                    // answered a moment later, as a device does: the DFU client waits for it only after writing
                    later(100, () -> super.writeDescriptor(d));
                    return true;
                }
            }
            return super.writeDescriptor(d);
        }
    }

    /** BluetoothDevice as the stand-in's central sees it: a removed bond is told to the apps, as Android does. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;

        @Implementation
        @Override
        protected boolean removeBond() {
            StandInTool tool = byAddress.get(real.getAddress());
            if (tool == null || getBondState() != BluetoothDevice.BOND_BONDED) return super.removeBond();
            setBondState(BluetoothDevice.BOND_NONE);
            new Handler(Looper.getMainLooper()).post(() -> tool.bondChanged(RuntimeEnvironment.getApplication(), BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED));
            return true;
        }
    }
}

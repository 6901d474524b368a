/*
 * Static helpers for a BLE device layer: hex and fixed-width integer conversion for byte arrays,
 * parsing of a JSON device catalogue into a DeviceRegistry, pulling fields out of advertisement
 * bytes, and Guava future plumbing. parseDevices walks devices, then each device's services, then
 * each service's characteristics, and fills keyed maps at every level. The future helpers run
 * their callbacks on AsyncTask.THREAD_POOL_EXECUTOR. withRetry calls a FutureSupplier again for
 * each attempt and attaches earlier failures as suppressed exceptions. The shared objectMapper is
 * also used by the storage layer to serialise record payloads.
 */
package app.ble;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.model.Attribute;
import app.ble.model.DeviceConfig;
import app.ble.model.ServiceDefinition;
import app.ble.model.ServiceInfo;
import app.ble.model.ServiceMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleUtil2
{
    /**
     * Result of parseDevices: the same DeviceConfig objects are reachable by PTI code and by
     * service UUID string, and a later device with an equal key replaces the earlier entry in that
     * map.
     */
    public final static class DeviceRegistry
    {
        public final HashMap<String, DeviceConfig> devicesByService = new HashMap<>();
        public final HashMap<String, DeviceConfig> devicesByPtiCode = new HashMap<>();
    }

    /**
     * Shared Jackson mapper; SqliteDeviceStorage uses it to turn a record payload into the JSON
     * stored in custom_attrs.
     */
    public static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Supplies a new future on each call, which is what lets withRetry start a fresh attempt
     * instead of re-reading a finished, failed future.
     */
    public interface FutureSupplier<T>
    {
        FluentFuture<T> getFuture();
    }

    static
    {
        new Random(new Date().getTime() ^ Math.round(Math.random() * Long.MAX_VALUE));
    }

    /**
     * Turns each byte into two upper-case hex digits, high nibble first, so {0x0A, 0xFF} gives
     * "0AFF" and an empty array gives an empty string.
     */
    public static String toHex(byte[] bytes)
    {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        char[] showHexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ )
        {
            // Masking with 0xFF undoes sign extension, so a byte of -1 becomes 255 and indexes the
            // digit table safely.
            v = bytes[j] & 0xFF;
            showHexChars[j * 2] = hexChars[v >>> 4];
            showHexChars[j * 2 + 1] = hexChars[v & 0x0F];
        }
        return new String(showHexChars);
    }

    /**
     * Reads two bytes at offset and offset + 1; for bytes {0x12, 0x34} big-endian gives 0x1234
     * (4660) and little-endian gives 0x3412.
     */
    public static int readUnsignedShort(byte[] value, int offset, boolean bigEndian)
    {
        return bigEndian ? (((value[offset] & 0xFF) << 8) | (value[offset + 1] & 0xFF)) : (((value[offset + 1] & 0xFF) << 8) | (value[offset] & 0xFF));
    }

    /**
     * Reads four bytes starting at offset. The top byte is shifted without a mask because its
     * sign-extended bits fall off the left end. The result is a Java int, so any value with the
     * top bit set comes back negative.
     */
    public static int readUnsignedInt(byte value[], int offset, boolean bigEndian)
    {
        return bigEndian ? ((value[offset] << 24) | ((value[offset + 1] & 0xFF) << 16) | ((value[offset + 2] & 0xFF) << 8) | (value[offset + 3] & 0xFF)) : ((value[offset + 3] << 24)
                | ((value[offset + 2] & 0xFF) << 16) | ((value[offset + 1] & 0xFF) << 8) | (value[offset] & 0xFF));
    }

    /**
     * Parses the device definitions into a registry keyed by PTI code and by service.
     */
    public static DeviceRegistry parseDevices(JSONObject json) throws JSONException
    {
        DeviceConfig device;

        final DeviceRegistry registry = new DeviceRegistry();

        final JSONArray joDevices = json.getJSONArray("devices");
        // Keys "service", "name", "alias" and "services" are required and throw JSONException when
        // absent, which aborts the whole parse; the other device keys fall back to defaults.
        for ( int i = 0; i < joDevices.length(); i++ )
        {
            JSONObject joDevice = joDevices.getJSONObject(i);

            // A missing pti_code becomes "0", and surrounding whitespace is trimmed so the key
            // matches trimmed lookups.
            device = new DeviceConfig(joDevice.optString("pti_code", "0").trim(),
                    joDevice.getString("service"), joDevice.getString("name"), joDevice.getString("alias"), joDevice.optString("model_name", ""), joDevice.optString("image_name", ""),
                    joDevice.optString("category_ids", ""), joDevice.optString("features", ""), joDevice.optString("device_class", ""), joDevice.optInt("operation_throttle_delay"));
            device.servicesByUuid   = new HashMap<>();
            device.servicesByName   = new HashMap<>();
            // services is the same map object as servicesByName, not a copy.
            device.services         = device.servicesByName;

            // Registered before its services are parsed, so the registry holds the device object
            // that the loops below go on to fill.
            registry.devicesByPtiCode.put(device.ptiCode, device);
            registry.devicesByService.put(device.uuidString, device);

            final JSONArray joServices = joDevice.getJSONArray("services");
            for (int k = 0x000; k < joServices.length(); k++)
            {
                JSONObject joShadow = joServices.getJSONObject(k);

                final ServiceDefinition details = new ServiceDefinition();
                // Service and characteristic UUIDs are lower-cased before they are used as keys, so
                // lookups must use lower case.
                details.uuid                    = joShadow.getString("service").toLowerCase();
                details.name                    = joShadow.getString("name");
                // Each service is indexed twice, by display name and by lower-cased UUID, pointing
                // at one ServiceDefinition.
                device.servicesByName.put(details.name, details);
                device.servicesByUuid.put(details.uuid, details);
                details.characteristics         = new HashMap<>();
                details.descriptors             = new HashMap<>();

                final JSONArray joAttributes    = joShadow.getJSONArray("characteristics");
                for (int j = 0x000; j < joAttributes.length(); j++)
                {
                    JSONObject joAttribute  = joAttributes.getJSONObject(j);
                    final Attribute attr    = new Attribute();
                    attr.name   = joAttribute.getString("name");
                    attr.uuid   = joAttribute.getString("characteristic").toLowerCase();
                    joAttribute.optInt("min", 0);
                    joAttribute.optInt("max", 0);
                    joAttribute.optInt("dflt", 0);
                    joAttribute.optInt("resolution", 0);
                    joAttribute.optInt("dataType", 0);

                    // Characteristics are stored by name in characteristics and by lower-cased
                    // UUID in descriptors.
                    details.characteristics.put(attr.name, attr);
                    details.descriptors.put(attr.uuid, attr);
                }
            }

            // The advertisement block is optional, and its JSON errors are logged rather than
            // thrown, so a malformed block does not stop the parse.
            if ( joDevice.has("advertisement") )
            {
                try
                {
                    final JSONObject joAdvert = joDevice.getJSONObject("advertisement");
                    final ServiceMap serviceMap = new ServiceMap();
                    serviceMap.services = new HashMap<>();

                    Iterator<?> keys = joAdvert.keys();
                    while ( keys.hasNext() )
                    {
                        String key = (String) keys.next();
                        JSONObject svcObj = joAdvert.getJSONObject(key);
                        // Non-integer entries come back as -1 instead of failing the whole array.
                        int[] bytes = parseIntArray(svcObj.getJSONArray("bytes"));
                        final int offset = parseOffset(svcObj);

                        ServiceInfo svc = new ServiceInfo(key,
                                bytes,
                                offset);
                        serviceMap.services.put(key, svc);
                    }
                }
                catch (JSONException e)
                {
                    Log.e("Util.java",  e.getMessage(), e);
                }
            }
        }

        return registry;
    }

    /**
     * Returns an array of the same length as the JSON array; any element that getInt cannot read
     * becomes -1.
     */
    private static int[] parseIntArray(JSONArray jsonArray) {
        int[] intArray = new int[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                intArray[i] = jsonArray.getInt(i);
            } catch (JSONException e) {
                intArray[i] = -1; // Set default value if parsing fails
                e.printStackTrace();
            }
        }

        return intArray;
    }

    /**
     * Converts the JSON offset by subtracting it from 7, so offset 2 gives 5 and offset 0 gives 7.
     * A missing or non-numeric offset gives -1, which is also what an offset of 8 gives.
     */
    private static int parseOffset(JSONObject jsonObject) {
        try {
            return 7 - jsonObject.getInt("offset");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1; // Set default value if parsing fails
        }
    }

    /**
     * Takes bytes 11, 19 and 18 in that order, so advertData needs at least 20 bytes, and returns
     * six hex digits.
     */
    public static String extractSerialNumber(byte[] advertData)
    {
        byte[] serial = new byte[] { advertData[11], advertData[19], advertData[18] };
        return toHex(serial);
    }

    /**
     * Takes the three consecutive bytes at 11, 12 and 13 and returns six hex digits.
     */
    public static String extractManufacturerId(byte[] advertData)
    {
        byte[] mcuId = new byte[] { advertData[11], advertData[12], advertData[13] };
        return toHex(mcuId);
    }

    /**
     * Writes only the low 16 bits of value into target[offset] and target[offset + 1]; 0x1234
     * big-endian gives {0x12, 0x34} and little-endian gives {0x34, 0x12}.
     */
    public static void writeUnsignedShort(int value, byte[] target, int offset, boolean bigEndian)
    {
        if (bigEndian)
        {
            target[offset ]   = (byte) ( value >> 8 );
            target[offset+1]  = (byte) ( value & 0xFF );
        }
        else
        {
            target[offset]      = (byte) (value &0xFF);
            target[offset+1] = (byte) ( value >> 8 );
        }
    }

    /**
     * offset++ advances the local copy only, so four bytes from offset to offset + 3 are written;
     * 0x01020304 big-endian gives {1, 2, 3, 4}.
     */
    public static void writeUnsignedInt(int value, byte[] target, int offset, boolean bigEndian)
    {
        if (bigEndian)
        {
            target[offset++]    = (byte) (value >> 0x18);
            target[offset++]    = (byte) ((value >>> 0x10) & 0xFF);
            target[offset++]    = (byte) ((value >>> 0x8) & 0xFF);
            target[offset]      = (byte) (value & 0xFF);
        }
        else
        {
            target[offset++]    = (byte) (value & 0xFF);
            target[offset++]    = (byte) ((value >>> 0x8) & 0xFF);
            target[offset++]    = (byte) ((value >>> 0x10) & 0xFF);
            target[offset]      = (byte) (value >> 0x18);
        }
    }

    public static Executor mainThreadExecutor()
    {
        return new Executor()
        {
            @Override
            public void execute(Runnable task)
            {
                // Posts to the main looper, so tasks run one after another on the UI thread in the
                // order they were given.
                new Handler(Looper.getMainLooper()).post(task);
            }
        };
    }

    /**
     * ctx is not used; the executor always targets the main thread.
     */
    public static Executor contextExecutor(Context ctx)
    {
        return mainThreadExecutor();
    }

    /**
     * Forwards only failures to result; on success result is not touched, so the caller must
     * complete it some other way.
     */
    public static void propagateFailure(FluentFuture<?> future, final SettableFuture<?> result)
    {
        future.catching(Exception.class, input ->
        {
            result.setException(input);
            return null;
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * maxAttempts counts every attempt including the first, so 3 means one try plus up to two
     * retries, and 1 or less means a single try. Only exceptions of the retryable type trigger
     * another attempt; other failures pass straight through.
     */
    public static <T> FluentFuture<T> withRetry(FutureSupplier<T> supplier, int maxAttempts, Class<? extends Exception> retryable)
    {
        return retryWithCause(supplier, maxAttempts, retryable, null);
    }

    private static <T> FluentFuture<T> retryWithCause(final FutureSupplier<T> supplier, final int maxAttempts, final Class<? extends Exception> retryable, final Throwable cause)
    {
        // Each level asks the supplier for a new future. A failure of the retryable class comes in
        // as input, and the previous attempt's failure comes in as cause.
        return supplier.getFuture().catchingAsync(retryable, new AsyncFunction<Exception, T>()
        {
            @Override
            public ListenableFuture<T> apply(final Exception input)
            {
                // Follows getCause to the innermost throwable so the earlier failure is attached
                // where it will be seen.
                Throwable rootCause = input;
                while ( rootCause.getCause() != null )
                {
                    rootCause = rootCause.getCause();
                }

                // keep the failure of the previous attempt attached to the root cause
                if ( cause != null && rootCause != cause )
                {
                    // The identity check matters because Throwable.addSuppressed throws
                    // IllegalArgumentException when a throwable is added to itself.
                    rootCause.addSuppressed(cause);
                }

                // Trace with maxAttempts 2: the first failure recurses with 1, and the second
                // failure then sees 1 - 1 = 0 and returns it as the final failure, with the first
                // failure suppressed on its root cause.
                if ( maxAttempts - 1 > 0 )
                {
                    FluentFuture<T> result = retryWithCause(supplier, maxAttempts - 1, retryable, input);
                    // Only logs when a later attempt succeeds; the future that transform returns
                    // is dropped, and the caller gets result.
                    result.transform(new com.google.common.base.Function<T, Void>()
                    {
                        @Override
                        public Void apply(T value)
                        {
                            Log.w("AcmeBleDeviceLibUtil", "Retryable task succeeded after failing due to:", input);
                            return null;
                        }
                    }, AsyncTask.THREAD_POOL_EXECUTOR);

                    return result;
                }
                else
                {
                    return Futures.immediateFailedFuture(input);
                }
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies both outcomes of future into result, either the value or the throwable, on the
     * thread-pool executor.
     */
    public static <T> void propagateResult(FluentFuture<T> future, final SettableFuture<T> result)
    {
        future.addCallback(new FutureCallback<T>()
        {
            @Override
            public void onFailure(Throwable throwable)
            {
                result.setException(throwable);
            }

            @Override
            public void onSuccess(T value)
            {
                result.set(value);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

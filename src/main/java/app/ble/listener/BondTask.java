/*
 * Bonds with or unbonds from one device and completes a Void future from the system's bond-state
 * broadcasts. startOperation registers bondReceiver and then calls createBond, or calls the hidden
 * removeBond through reflection when removeBond is set. bondReceiver settles the future on a
 * matching state change and unregisters itself. When no call is needed (already unbonded for a
 * removal, or already bonded or bonding for a bond), the future completes at once. cancel and
 * onTimeout both unregister the receiver, and a timeout fails the future with a BleConnectError.
 */
package app.ble.listener;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.ble.core.BleTask;

import com.quarirex.blelib.BleError.BleConnectError;
import com.quarirex.blelib.BleError.BleError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BondTask extends BleTask<Void> {
    /**
     * device and context are set by the constructor and cleared by cancel; startOperation refuses
     * to start when either is null.
     */
    private BluetoothDevice device;
    private Context context;
    /**
     * Selects removal instead of bonding, and also changes how bondReceiver treats a drop to
     * BOND_NONE.
     */
    private final boolean removeBond;

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (!bondDevice.equals(device)) {
                return;
            }
            // Integer.MIN_VALUE is the fallback for a missing extra; it matches no bond state, so
            // such a broadcast falls through every branch and is ignored.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
            int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
            // BONDING to BONDED is success in both modes. Example: with removeBond false, NONE to
            // BONDING is ignored, then BONDING to BONDED sets null and unregisters.
            if (state == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING) {
                getFuture().set(null);
                context.unregisterReceiver(this);
            } else if (state == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDING) {
                // A bonding attempt that falls back to BOND_NONE counts as done for a removal but
                // as a failed bond otherwise.
                if (removeBond) {
                    getFuture().set(null);
                    context.unregisterReceiver(this);
                } else {
                    getFuture().setException(new BleConnectError("Failed to bond"));
                    context.unregisterReceiver(this);
                }
            } else if (state == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDED && removeBond) {
                getFuture().set(null);
                context.unregisterReceiver(this);
            }
        }
    };
    public BondTask(BluetoothDevice device, Context context, boolean removeBond) {
        this.device = device;
        this.context = context;
        this.removeBond = removeBond;
    }

    @Override
    public String getName() {
        return "BLE Bond";
    }

    @Override

    public String getDescription() {
        if (device != null) {
            return "BLE Bond to " + device.getName() + " - " + device.getAddress();
        }
        return null;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    public boolean startOperation() {
        if (device == null || context == null) {
            return false;
        }

        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered before the bond call, so the receiver is in place before any resulting state
        // change is broadcast.
        context.registerReceiver(bondReceiver, intentFilter);

        boolean result;
        // Bonding is started only from BOND_NONE; a device that is bonded or bonding falls to the
        // last branch and completes at once.
        if (device.getBondState() == BluetoothDevice.BOND_NONE && !removeBond) {
            result = device.createBond();
            // A false from createBond means the attempt did not start, so the receiver is removed
            // and false is reported.
            if (!result) {
                unregisterBondReceiver();
            }
            return result;
        } else if (removeBond) {
            // Nothing to remove: completes with null without calling removeBond.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                unregisterBondReceiver();
                getFuture().set(null);
                return true;
            }
            try {
                // removeBond is hidden API, so it is called reflectively
                Method method = device.getClass().getMethod("removeBond", (Class<?>[]) null);
                // The reflected call returns a boxed Boolean; false unregisters the receiver and
                // returns false, as with createBond.
                result = (Boolean) method.invoke(device, (Object[]) null);
                if (!result) {
                    unregisterBondReceiver();
                }
                return result;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // A reflection failure is reported through the future as a BleError wrapping the
                // cause; the method then continues to the final return true.
                unregisterBondReceiver();
                getFuture().setException(new BleError("Couldn't remove bond", e));
            }
        } else {
            unregisterBondReceiver();
            getFuture().set(null);
            return true;
        }

        return true;
    }

    @Override
    public void cancel() {
        // The receiver is unregistered before context is cleared, because unregisterBondReceiver
        // returns early when context is null.
        synchronized (this) {
            unregisterBondReceiver();
            device = null;
            context = null;
        }
    }

    @Override
    protected void onTimeout() {
        synchronized (this) {
            unregisterBondReceiver();
            getFuture().setException(new BleConnectError("Connect timed out!"));
        }
    }

    private void unregisterBondReceiver() {
        if (context == null) {
            return;
        }
        // bondReceiver unregisters itself on every settling branch, so a later cancel or timeout
        // lands here; swallowing the exception lets the teardown paths call this any number of
        // times.
        try {
            context.unregisterReceiver(bondReceiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered or never registered.
        }
    }
}

/*
 * Watches Bluetooth bond-state broadcasts for one device address and ignores every other device. A
 * drop to BOND_NONE posts message 843 to the activity's handler. Reaching BOND_BONDED stores the
 * record as the activity's pairing device and calls connect(null). Both outcomes unregister the
 * receiver, so at most one of them is handled, while BOND_BONDING and other states only log.
 */
package com.alriria.common.iattools.lib.activities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import app.ble.DeviceRecord;

class BondStateReceiver extends BroadcastReceiver {
    final DeviceRecord device;
    final BaseAddProductActivity activity;

    BondStateReceiver(BaseAddProductActivity a, DeviceRecord record) {
        activity = a;
        device = record;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (!btDevice.getAddress().equals(device.getAddress())) {
                return;
            }

            // BluetoothDevice.ERROR is the fallback when the extra is absent. It matches neither
            // branch below, so only the log line runs.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

            int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

            Log.i(BaseAddProductActivity.TAG, "Device " + device.getAddress() + " bond state changed (" + bondState + ") from (" + previousBondState + ")");

            if (bondState == BluetoothDevice.BOND_NONE) {
                Message message = new Message();
                message.what = 843;

                activity.handler.sendMessage(message);

                activity.unregisterReceiver(this);
            }

            else if (bondState == BluetoothDevice.BOND_BONDED) {
                Log.i(BaseAddProductActivity.TAG, "Device " + device.getAddress() + " bonded!!");

                activity.pairingSession = device;

                activity.unregisterReceiver(this);

                activity.connect(null);
            }
        }
    }
}

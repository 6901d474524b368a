/*
 * Bluetooth helpers for an activity and a connected wrench. registerPairingReceiver ties three
 * pieces together: a scanner Handler that records the address of the device being paired, a
 * high-priority broadcast receiver that shows or dismisses a PIN dialog for that device only, and
 * a lifecycle observer that adds the handler on resume, removes it on pause and unregisters the
 * receiver on destroy. checkWrenchStatus reads two characteristics one after the other and,
 * depending on their values, disconnects and shows one of two alert dialogs or runs an action from
 * WrenchDialogParams.
 */
package com.alriria.common.iattools.lib.utils;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.ble.BleDevice;
import app.ble.BleUtil2;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.fragments.BlePinDialogFragment;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.quarirex.toolbox.DeviceScanner;

import java.util.concurrent.atomic.AtomicReference;

public class BleUtil {
    /**
     * Creates and registers a {@link BroadcastReceiver} that will listen for pairing events and display
     * a pairing dialog.
     */
    public static void registerPairingReceiver(AppCompatActivity activity) {
        // Shared by the scanner handler, which writes it, and the receiver, which reads it;
        // AtomicReference makes the latest address visible to both.
        final AtomicReference<String> pairingAddress = new AtomicReference<>("");

        // Remembers the address of the device reported by the scanner, so only its pairing events are handled
        Handler scannerHandler = new Handler(message -> {
            DeviceScanner.HandlerMessage handlerMessage = (DeviceScanner.HandlerMessage) message.obj;
            if (message.what == 9) {
                pairingAddress.set(handlerMessage.device.getAddress());
            }
            return false;
        });
        BroadcastReceiver pairingRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Broadcasts that arrive while the activity is below STARTED are ignored, so no
                // dialog work happens while it is stopped.
                if (activity != null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only events for the recorded address go on; an event with no device extra
                    // also passes this check.
                    if(device != null && !device.getAddress().equals(pairingAddress.get())) return;
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        // BOND_NONE means the bond attempt ended without a bond and BOND_BONDED
                        // that it succeeded; in both cases the PIN dialog is no longer needed.
                        if((activity != null && bondState == BluetoothDevice.BOND_NONE) || bondState == BluetoothDevice.BOND_BONDED) {
                            activity.runOnUiThread(() -> {
                                final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("pin_dialog");
                                if (fragment instanceof DialogFragment) {
                                    // Exceptions from dismiss, such as one thrown after the
                                    // activity's state is saved, are swallowed.
                                    try {
                                        ((DialogFragment) fragment).dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                        int requestCode = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                        // Variant 0 is BluetoothDevice.PAIRING_VARIANT_PIN, the case in which the
                        // user has to type a PIN.
                        if (activity != null && requestCode == 0) {
                            activity.runOnUiThread(() -> {
                                // Removes a previous PIN dialog in the same transaction that shows
                                // the new one, so only one is on screen; addToBackStack lets Back
                                // pop it.
                                final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("pin_dialog");
                                if (fragment != null) {
                                    transaction.remove(fragment);
                                }
                                transaction.addToBackStack(null);
                                BlePinDialogFragment dialogFragment = BlePinDialogFragment.newInstance(device);
                                dialogFragment.show(transaction, "pin_dialog");
                            });
                            // Priority 999 on the filter lets this receiver see the ordered
                            // pairing broadcast early, and aborting it keeps lower-priority
                            // receivers from handling the same request.
                            abortBroadcast();
                        }
                    }
                }
            }
        };
        // After a 1.5-second delay off the main thread, re-adds the handler only if the activity
        // is still resumed; removing it first avoids a second registration when onResume already
        // added it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(() -> {
                if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    Application.getDeviceManager().getToolbox().removeHandler(scannerHandler);
                    Application.getDeviceManager().getToolbox().addHandler(scannerHandler);
                }
            });
        });
        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bondFilter.setPriority(999);
        // The receiver stays registered until the ON_DESTROY callback below.
        activity.registerReceiver(pairingRequestReceiver, bondFilter);
        activity.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void stopped() {
                activity.unregisterReceiver(pairingRequestReceiver);
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            public void paused() {
                DeviceScanner<ToolSettings> scanner = Application.getDeviceManager().getToolbox();
                if (scanner != null) {
                    scanner.removeHandler(scannerHandler);
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void resumed() {
                Application.getDeviceManager().getToolbox().addHandler(scannerHandler);
            }
        });
    }

    /**
     * Shows an alert with the title and message resources from the params and an OK label; the
     * listener dismisses the fragment in onFragmentOpened and does nothing in onFragmentClosed.
     * The params object is dereferenced here, so it must not be null.
     */
    public static void showWrenchErrorDialog(Context context, FragmentManager fragmentManager, WrenchDialogParams wrenchDialogParams) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
        builder.setTitle(context.getString(wrenchDialogParams.getTitleRes()));
        builder.setMessage(context.getString(wrenchDialogParams.getMessageRes()));
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText("");
        builder.setPositiveText(StringIds.ok);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(AlertDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onFragmentClosed(AlertDialogFragment fragment) {

            }
        });
        AlertDialogFragment fragment = builder.create();
        fragment.show(fragmentManager, "TAG_WRENCH_IN_USE");
    }

    /**
     * Same dialog setup as showWrenchErrorDialog but with fixed texts, and the same fragment tag;
     * checkWrenchStatus shows it when the status check matches.
     */
    private static void showWrenchInUseDialog(Context context, FragmentManager fragmentManager) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
        builder.setTitle(context.getString(StringIds.overwrite_error));
        builder.setMessage(context.getString(StringIds.calibration_mode_wrench_error_description));
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText("");
        builder.setPositiveText(StringIds.ok);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(AlertDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onFragmentClosed(AlertDialogFragment fragment) {

            }
        });
        AlertDialogFragment fragment = builder.create();
        fragment.show(fragmentManager, "TAG_WRENCH_IN_USE");
    }

    /**
     * The status read and its follow-up run on AsyncTask's thread pool; only the torque handling
     * and the dialogs move to the main-thread executor.
     */
    public static void checkWrenchStatus(BleDevice bleDevice, WrenchDialogParams wrenchDialogParams, Context context, FragmentManager fragmentManager) {
        bleDevice.readCharacteristicByUuid("sequence", "status")
                .transform(bs -> {
                    // No data or fewer than 2 bytes counts as a mismatch; otherwise only the first
                    // byte is compared.
                    if (bs == null || bs.length <= 1) {
                        return false;
                    }
                    return bs[0] == 6;
                }, AsyncTask.THREAD_POOL_EXECUTOR)
                .transform(statusCalibration -> {
                    if (!statusCalibration) {
                        bleDevice.readCharacteristicByUuid("torque", "current").transform(bs -> {
                            // Reads an unsigned int at offset 0 and divides by 1000: raw 1500
                            // gives 1.5, above 1.2, so the error path runs, while raw 1200 gives
                            // exactly 1.2 and takes the else branch.
                            if (BleUtil2.readUnsignedInt(bs, 0, false) / 1000.0 > 1.2) {
                                showWrenchErrorDialog(context, fragmentManager, wrenchDialogParams);
                                // On this path the dialog is shown and the device disconnected
                                // before the positive action runs; the negative action runs only
                                // when the reading is within the limit.
                                bleDevice.disconnect2();
                                if (wrenchDialogParams != null && wrenchDialogParams.getPositiveAction() != null) {
                                    wrenchDialogParams.getPositiveAction().run();
                                }
                            } else {
                                if (wrenchDialogParams != null && wrenchDialogParams.getNegativeAction() != null) {
                                    wrenchDialogParams.getNegativeAction().run();
                                }
                            }
                            return null;
                        }, BleUtil2.mainThreadExecutor());
                    }else{
                        // When the status matches, disconnects on the pool thread and posts the
                        // in-use dialog to the main thread.
                        bleDevice.disconnect2();
                        BleUtil2.mainThreadExecutor().execute(() -> showWrenchInUseDialog(context, fragmentManager));
                    }
                    return null;
                }, AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

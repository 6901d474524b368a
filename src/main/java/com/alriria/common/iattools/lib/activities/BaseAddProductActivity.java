package com.alriria.common.iattools.lib.activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import app.ble.BleDevice;
import app.ble.BleUtil2;
import app.ble.DeviceRecord;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.R;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.BleUtil;
import com.google.common.util.concurrent.FutureCallback;
import com.quarirex.blelib.BleError.BleBondFinishedError;
import com.quarirex.toolbox.DeviceScanner;

import java.util.ArrayList;

/**
 * Add-a-tool screen. It scans for tools not yet in the toolbox and lists them. Tapping one connects
 * it; the system asks for the PIN through BlePinDialogFragment (registerPairingReceiver), and once
 * the tool is bonded and connected it is stored in the toolbox. The result carries its id as
 * "added_tool_id" for BaseMainActivity (request code 211).
 */
public class BaseAddProductActivity extends AppCompatActivity implements Handler.Callback {

    static final String TAG = BaseAddProductActivity.class.getSimpleName();

    /**
     * Receives 843 from BondStateReceiver when the bond is removed, and runs the connect-again
     * runnables.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), this);

    /**
     * The tool being paired, set when it is tapped. connect(null) connects this record's device.
     */
    DeviceRecord<ToolSettings> pairingSession;

    /**
     * The "fw_version" extra of the starting intent, for subclasses.
     */
    protected int firmwareVersion;

    private final ArrayList<DeviceRecord<ToolSettings>> foundTools = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private ProgressBar progressBar;
    private DeviceScanner.ScanHandle scanHandle;
    private BondStateReceiver bondReceiver;
    private boolean toolStored = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        setTitle(StringIds.pairing_title);
        firmwareVersion = getIntent().getIntExtra("fw_version", 0);

        progressBar = findViewById(R.id.pb_add_product);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView toolList = findViewById(R.id.lv_found_tools);
        toolList.setAdapter(listAdapter);
        toolList.setOnItemClickListener((parent, view, position, id) -> pair(foundTools.get(position)));

        // Shows BlePinDialogFragment when the tool asks for its PIN.
        BleUtil.registerPairingReceiver(this);

        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 300);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        startScan();
    }

    @Override
    protected void onDestroy() {
        stopScan();
        handler.removeCallbacksAndMessages(null);
        unregisterBondReceiver();
        // A tool left connected but not stored is let go.
        if (pairingSession != null && !toolStored) {
            pairingSession.toDevice().disconnect2();
        }
        super.onDestroy();
    }

    private void unregisterBondReceiver() {
        if (bondReceiver != null) {
            try {
                unregisterReceiver(bondReceiver);
            } catch (IllegalArgumentException e) {
                // The receiver already unregistered itself on a final bond state.
            }
            bondReceiver = null;
        }
    }

    /**
     * Lists the tools found that are not in the toolbox yet, each once.
     */
    private void startScan() {
        foundTools.clear();
        listAdapter.clear();
        progressBar.setVisibility(View.VISIBLE);
        scanHandle = Application.getDeviceManager().getToolbox().scan((record, result, returnControl) -> runOnUiThread(() -> {
            if (pairingSession == null && !foundTools.contains(record)) {
                foundTools.add(record);
                listAdapter.add(record.getUserLabel() + "\n" + record.getAddress());
            }
        }), true);
        scanHandle.getFuture().addCallback(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (pairingSession == null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Scan failed", t);
                // A handle of a scan that never ran cannot be cancelled.
                scanHandle = null;
                handler.post(new RetryConnectRunnable(BaseAddProductActivity.this));
            }
        }, BleUtil2.contextExecutor(this));
    }

    private void stopScan() {
        if (scanHandle != null) {
            scanHandle.cancel();
            scanHandle = null;
        }
    }

    /**
     * Connects the tapped tool. BondCallback (already bonded) or BondStateReceiver (bonded now)
     * then calls connect, which stores it.
     */
    private void pair(DeviceRecord<ToolSettings> record) {
        if (pairingSession != null) {
            return;
        }
        stopScan();
        pairingSession = record;
        progressBar.setVisibility(View.VISIBLE);
        BleDevice device = record.toDevice();
        device.addOnConnectCallback(new BondCallback(this, device, record));
        unregisterBondReceiver();
        bondReceiver = new BondStateReceiver(this, record);
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        connectDevice(device, false);
    }

    /**
     * Connects bleDevice, or pairingSession's device when it is null, and stores the tool once
     * connected.
     */
    void connect(BleDevice bleDevice) {
        connectDevice(bleDevice != null ? bleDevice : pairingSession.toDevice(), true);
    }

    private void connectDevice(BleDevice device, boolean store) {
        device.connect(false).addCallback(new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object connection) {
                if (store) {
                    storeTool();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.w(TAG, "Connection to " + device.getAddress() + " failed", t);
                // After bonding the tool's handler ends this attempt with BleBondFinishedError
                // and reconnects; BondCallback carries on from there.
                if (!(t instanceof BleBondFinishedError)) {
                    handler.post(new RetryConnectRunnable(BaseAddProductActivity.this));
                }
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both BondCallback and BondStateReceiver may lead here; only the first call stores the tool.
     */
    private void storeTool() {
        synchronized (this) {
            if (toolStored) {
                return;
            }
            toolStored = true;
        }
        final DeviceRecord<ToolSettings> record = pairingSession;
        Application.getDeviceManager().getToolbox().addDevice(record).addCallback(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Intent data = new Intent();
                data.putExtra("added_tool_id", record.getPairingState());
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Storing " + record.getAddress() + " failed", t);
                toolStored = false;
                handler.post(new ReloadProductRunnable(BaseAddProductActivity.this));
            }
        }, BleUtil2.contextExecutor(this));
    }

    /**
     * Try again scans anew; exit leaves the screen without a tool. Shown at most once at a time.
     */
    void showConnectAgainDialog() {
        if (isFinishing() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                || getSupportFragmentManager().findFragmentByTag("connect_again_dialog") != null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(StringIds.pairing_this_is_unfortunate);
        builder.setMessage(StringIds.pairing_alert_message);
        builder.setPositiveText(StringIds.pairing_this_is_unfortunate_option);
        builder.setNegativeText(StringIds.pairing_Exit);
        builder.setCancelOnTouchOutside(false);
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(AlertDialogFragment dialog) {
                dialog.dismiss();
                if (pairingSession != null) {
                    pairingSession.toDevice().disconnect2();
                    pairingSession = null;
                }
                startScan();
            }

            @Override
            public void onFragmentClosed(AlertDialogFragment dialog) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().showNow(getSupportFragmentManager(), "connect_again_dialog");
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // 843: the bond was removed, so pairing failed.
        if (message.what == 843) {
            showConnectAgainDialog();
            return true;
        }
        return false;
    }
}

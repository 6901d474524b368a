/*
 * Builds a small screen that either attaches to an update already running or starts a new one:
 * fetchFirmware finds the tool's record and newer files, download writes them to the cache on a
 * thread pool, and the main thread then reports "up to date" or starts the update service.
 * Progress reaches this screen only through the DfuProgressCallback methods, because onCreate
 * registers it as a receiver and onDestroy removes it. Any failure in the chain is re-sent as the
 * service's error broadcast and lands in onError. The close button is enabled only in the end
 * states: up to date, done or error.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.facom.iattools.R;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.quarirex.bledevicelib.requestresponse.OtaUtil;
import com.quarirex.dfu.DfuServiceLauncher;
import com.quarirex.dfu.SbdDfuService;
import com.quarirex.toolbox.BleToolboxManager;
import com.quarirex.toolbox.Firmware;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Checks a tool's firmware against the firmware list, downloads the newer one and installs it through
 * DfuServiceLauncher, showing the progress. Reopened while an update runs, it only shows the
 * progress of that update.
 */
public class UpdateInstallDialogActivity extends Activity implements DfuServiceLauncher.DfuProgressCallback {

    /**
     * createIntent writes these keys and onCreate reads them back, so the two must stay in step.
     */
    private static final String EXTRA_SERIAL = "serial_number";
    private static final String EXTRA_PRODUCTS_PASS = "products_pass";
    private static final String EXTRA_ITEM = "item";

    private TextView statusText;
    private ProgressBar progressBar;
    private Button closeButton;

    /**
     * What an update needs: the tool, the firmware list of its group and the files newer than the
     * tool's own.
     */
    public static class FirmwareBundle {
        public final DeviceRecord<ToolSettings> record;
        /**
         * The whole version list of the tool's group, which onCreate hands to startDfuService;
         * only files decides what download fetches.
         */
        public final List<Firmware> firmwares;
        public final List<Firmware.FirmwareFile> files;

        public FirmwareBundle(DeviceRecord<ToolSettings> record, List<Firmware> firmwares, List<Firmware.FirmwareFile> files) {
            this.record = record;
            this.firmwares = firmwares;
            this.files = files;
        }
    }

    /**
     * The Long goes in boxed; a null serial number leaves nothing for getLongExtra, so onCreate
     * then looks up id 0.
     */
    public static Intent createIntent(Context context, Long serialNumber, boolean productsPass, TighteningRecord item) {
        Intent intent = new Intent(context, UpdateInstallDialogActivity.class);
        intent.putExtra(EXTRA_SERIAL, serialNumber);
        intent.putExtra(EXTRA_PRODUCTS_PASS, productsPass);
        intent.putExtra(EXTRA_ITEM, item);
        return intent;
    }

    /**
     * Ends with a bundle when the firmware list holds files newer than the tool's firmware, and
     * with null when the tool is up to date or its group is not in the list. Fails when the tool
     * is unknown or the list cannot be fetched.
     */
    public static FluentFuture<FirmwareBundle> fetchFirmware(BleToolboxManager<ToolSettings> manager, long deviceId, boolean auto) {
        // Looked up once and captured by both lambdas below, so the group match and the version
        // read use the same record.
        final DeviceRecord<ToolSettings> record = manager.getToolbox().findDeviceById(deviceId);
        if (record == null) {
            // Fails before any network call, so the caller's catching step reports the unknown
            // tool like any other failure.
            return (FluentFuture<FirmwareBundle>) Futures.<FirmwareBundle>immediateFailedFuture(new IllegalArgumentException("Unknown tool " + deviceId));
        }
        // The group lookup runs on the thread pool; the file comparison runs on whichever thread
        // completes the tool's version read, through the direct executor.
        return Application.getInstance().getFirmwareGroups(auto)
                .transformAsync(groups -> {
                    OtaUtil.FirmwareGroup group = SbdDfuService.findMatchingGroup(groups, manager.getToolbox().definitionFor(record));
                    if (group == null) {
                        // Null rather than a failure: onCreate treats a null bundle as "up to
                        // date".
                        return Futures.immediateFuture(null);
                    }
                    return record.getHandler().getAvailableFirmware(record)
                            .transform(versions -> {
                                List<Firmware.FirmwareFile> files = SbdDfuService.getFilesToUpdate(versions, group.versions);
                                // An empty file list also gives null, so "nothing newer" and "no
                                // matching group" look the same to callers.
                                return files.isEmpty() ? null : new FirmwareBundle(record, group.versions, files);
                            }, MoreExecutors.directExecutor());
                }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the bundle's files into <cacheDir>/firmwares, where SbdDfuService reads them. The
     * files lie beside the firmware list.
     */
    private static FirmwareBundle download(Context context, FirmwareBundle bundle) {
        // An existing folder is reused, and a file of the same name is overwritten by the
        // FileOutputStream below.
        File folder = new File(context.getCacheDir(), "firmwares");
        folder.mkdirs();
        try {
            URL list = new URL(Application.firmwareListUrl(context));
            for (Firmware.FirmwareFile file : bundle.files) {
                // The name resolves against the list's URL, so a list at ".../fw/list.json" and a
                // file "a.zip" give ".../fw/a.zip".
                HttpURLConnection conn = (HttpURLConnection) new URL(list, file.getFileName()).openConnection();
                // Both limits apply per connect and per blocking read, not to the whole download,
                // so a large file can take longer than five seconds.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(new File(folder, file.getFileName()))) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, and never 0 with a non-empty
                    // buffer, so the loop stops only when the stream is exhausted.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Runs after try-with-resources has already closed both streams.
                    conn.disconnect();
                }
            }
        } catch (IOException e) {
            // Wrapped because the transform lambda cannot throw a checked exception; the failure
            // then ends in the chain's catching step.
            throw new UncheckedIOException(e);
        }
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_install_dialog);
        statusText = findViewById(R.id.update_install_status);
        progressBar = findViewById(R.id.update_install_progress);
        closeButton = findViewById(R.id.update_install_close);
        closeButton.setOnClickListener(v -> finish());

        // The item is optional; without it, or without a title, the title is formatted with an
        // empty string.
        TighteningRecord item = getIntent().getParcelableExtra(EXTRA_ITEM);
        String title = item != null ? item.getTitle() : null;
        ((TextView) findViewById(R.id.update_install_title)).setText(getString(R.string.update_install_title, title != null ? title : ""));

        // Registered before the isUpdating check, so this screen hears a running update as well as
        // one it starts below.
        DfuServiceLauncher.registerProgressReceiver(getApplicationContext(), this);
        if (DfuServiceLauncher.isUpdating()) {
            // Shows 0 and disables close until the next progress event arrives.
            showProgress(0);
            return;
        }
        statusText.setText(R.string.update_install_checking);
        final BleToolboxManager<ToolSettings> manager = Application.getDeviceManager();
        // auto is false here, unlike calls that pass true.
        fetchFirmware(manager, getIntent().getLongExtra(EXTRA_SERIAL, 0), false)
                .transform(bundle -> bundle == null ? null : download(getApplicationContext(), bundle), AsyncTask.THREAD_POOL_EXECUTOR)
                .transform(bundle -> {
                    // The screen may have closed while fetching or downloading; its views are then
                    // left alone and no update starts.
                    if (isFinishing()) {
                        return null;
                    }
                    if (bundle == null) {
                        statusText.setText(R.string.update_install_up_to_date);
                        closeButton.setEnabled(true);
                    } else {
                        showProgress(0);
                        // The service reads the files that download placed in the cache folder and
                        // is given the tool's address and the whole version list.
                        DfuServiceLauncher.startDfuService(getApplicationContext(), manager, bundle.record.getAddress(), bundle.firmwares,
                                getString(R.string.update_install_notification_title), getString(R.string.update_install_notification_text));
                    }
                    return null;
                }, ContextCompat.getMainExecutor(this))
                .catching(Exception.class, e -> {
                    // told as the DFU service tells its errors, so every progress receiver (this
                    // screen's and the one Application.startUpdateInstall registered) ends with it
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            new Intent("com.quarirex.broadcast.BROADCAST_ERROR").putExtra("EXTRA_SBD_DFU_ERROR", e.getMessage()));
                    // The failure is consumed here, so the future itself completes normally and
                    // the screen learns of it only through onError.
                    return null;
                }, ContextCompat.getMainExecutor(this));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate and uses the same application context.
        DfuServiceLauncher.unregisterProgressReceiver(getApplicationContext(), this);
        super.onDestroy();
    }

    /**
     * The close button stays off while the update runs, so the tool is not left half updated.
     */
    private void showProgress(int percent) {
        progressBar.setProgress(percent);
        statusText.setText(getString(R.string.update_install_progress, percent));
        closeButton.setEnabled(false);
    }

    @Override
    public void onProgress(double progress) {
        // The progress arrives as a fraction: 0.457 rounds to 46 percent.
        showProgress((int) Math.round(progress * 100));
    }

    @Override
    public void onDone() {
        // Set to 100 whatever the last progress event reported.
        progressBar.setProgress(100);
        statusText.setText(R.string.update_install_done);
        closeButton.setEnabled(true);
    }

    @Override
    public void onError(String error) {
        // A null message, which some exceptions give, is shown as empty text.
        statusText.setText(getString(R.string.update_install_error, error != null ? error : ""));
        closeButton.setEnabled(true);
    }
}

/*
 * Ties the toolbox's lifetime to the foreground state reported through ToolboxMonitor. onActive
 * initializes the DeviceManager singleton and starts a DeviceScanner over the provider's
 * definitions, and onInactive arms a ten second shutdown that onActive can cancel. While
 * enterBackgroundMode is in effect, that timer only sets pendingStartup, and the next
 * onResumeCheck performs the deferred shutdown. Every state change runs under the instance lock,
 * which the timer task also takes.
 */
package com.quarirex.toolbox;

import android.content.Context;
import android.util.Log;

import app.ble.DeviceManager;
import app.ble.model.DeviceConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Starts and stops the toolbox when the app moves between foreground and background.
 * Shutdown is delayed, so a quick return to the foreground does not reload all devices.
 */
public class BleToolboxManager<T extends ToolboxDevice> implements ToolboxMonitor.Listener {

    /**
     * Set by enterBackgroundMode and cleared by onResumeCheck; while true, the background timer
     * defers the shutdown instead of running it.
     */
    private volatile boolean inBackground = false;
    private volatile boolean pendingStartup = false;

    /**
     * Null whenever started is false; startUp builds a fresh scanner and shutDown drops it.
     */
    private DeviceScanner<T> toolbox = null;

    private final AtomicBoolean backgroundTimerScheduled = new AtomicBoolean(false);

    private Timer timer = new Timer(false);

    private final DefinitionProvider callback;

    /**
     * Shared with the scanner by reference; each startUp merges the provider's map into it with
     * putAll, so entries from earlier startups stay and equal keys are overwritten.
     */
    private HashMap<DeviceConfig, DeviceDefinition<? extends T>> definitions = new HashMap<>();

    private final DeviceStore<T> definitionStore;

    private final String name;

    private final boolean useCustomScanner;

    private final AtomicBoolean started = new AtomicBoolean(false);
    private Context context;

    public BleToolboxManager(String name, Context context,
         DefinitionProvider callback) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.definitionStore = null;
        this.useCustomScanner = false;
        ToolboxMonitor.getInstance().addListener(this);
    }

    /**
     * Schedules one shutdown 10 seconds later. The task checks the flag again under the lock,
     * because onActive may have cleared it in the meantime.
     */
    @Override
    public synchronized void onInactive() {
        Log.d("BleToolboxManager","became background");
        if (backgroundTimerScheduled.compareAndSet(false, true)) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (BleToolboxManager.this) {
                        if (backgroundTimerScheduled.get()) {
                            backgroundTimerScheduled.set(false);

                            if (inBackground) {
                                pendingStartup = true;
                            } else {
                                shutDown();
                            }
                        }
                    }
                }
            }, 10000);
        }
    }

    @Override
    public synchronized void onActive() {
        Log.d("BleToolboxManager","became foreground");
        pendingStartup = false;
        if (backgroundTimerScheduled.get()) {
            // Timer.cancel also makes the timer unusable, so a new one is created below for the
            // next onInactive.
            timer.cancel();
            timer.purge();
            timer = new Timer(false);

            backgroundTimerScheduled.set(false);
        }
        else {
            // No timer was pending, so the toolbox is either stopped or was kept up by a deferred
            // shutdown whose pendingStartup flag was just cleared; in the latter case startUp
            // returns at once.
            startUp();
        }
    }

    public synchronized void onResumeCheck() {

        inBackground = false;
        // Only a shutdown deferred by the timer is carried out here; otherwise the toolbox stays
        // up.
        if (started.get() && pendingStartup) {
            shutDown();
        }
        pendingStartup = false;
    }

    public synchronized void enterBackgroundMode() {

        if (!started.get()) {
            throw new RuntimeException("Was not started up when background mode was requested");
        }

        inBackground = true;
        pendingStartup = false;
    }

    public synchronized DeviceScanner<T> getToolbox() {
        return toolbox;
    }

    public synchronized void shutDown() {
        if (!started.compareAndSet(true, false)) {
            return;
        }
        Log.i("BleToolboxManager","SHUTTING DOWN");

        toolbox.shutdown();
        toolbox = null;
    }

    public synchronized void startUp() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        Log.i("BleToolboxManager","STARTING UP");

        try {
            DeviceManager.getInstance().initialize(context,false, name);
        } catch (IOException | JSONException e) {
            // Clears the flag so a later startUp can try again after a failed initialize.
            started.set(false);
            throw new RuntimeException("Failed to start up", e);
        }

        definitions.putAll((HashMap) callback.createDefinitions(DeviceManager.getInstance()));

        if (definitionStore != null) {
            toolbox = new DeviceScanner<>(definitions, definitionStore, useCustomScanner);
        } else {
            toolbox = new DeviceScanner<>(definitions);

        }
        // Started only after its definitions map is filled, since its store configurator and scan
        // handling read that map.
        toolbox.startUp(DeviceManager.getInstance(), context);
    }

    public interface DefinitionProvider {
        HashMap<DeviceConfig,DeviceDefinition> createDefinitions(DeviceManager manager);
    }
}

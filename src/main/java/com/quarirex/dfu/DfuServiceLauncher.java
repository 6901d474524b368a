/*
 * Starts the firmware-update service and passes its local broadcasts on to callers.
 * startDfuService starts SbdDfuService, binds to it only long enough to hand the update job to its
 * binder, and then unbinds. One shared receiver is registered with LocalBroadcastManager on first
 * use and dropped when its last listener leaves. It fans progress, done and error broadcasts out
 * to every registered callback. A static flag blocks a second start until a done or error
 * broadcast clears it.
 */
package com.quarirex.dfu;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarirex.toolbox.Firmware;
import com.quarirex.toolbox.BleToolboxManager;

import java.util.ArrayList;
import java.util.List;

public class DfuServiceLauncher {

    /**
     * Set by each startDfuService call. It is not cleared after unbinding.
     */
    private static ServiceConnection serviceConnection;
    private static DfuServiceLauncher.ProgressBroadcastReceiver progressReceiver;
    /**
     * Set to true by startDfuService and set back to false only by the internal callback when a
     * done or error broadcast arrives.
     */
    private static boolean updating = false;

    /**
     * Progress is the overall fraction from 0 to 1 across all files being installed, as computed
     * by SbdDfuService.updateProgress.
     */
    public interface DfuProgressCallback {
        void onProgress(double progress) ;
        void onDone() ;
        void onError(String error) ;
    }

    /**
     * A single instance is shared by every caller. Listeners are added and removed through the
     * static register and unregister methods, which also decide when the receiver itself is
     * registered.
     */
    static final class ProgressBroadcastReceiver extends BroadcastReceiver {
        /**
         * An ArrayList allows duplicates, so a listener added twice is called twice and must be
         * removed twice.
         */
        private ArrayList<DfuProgressCallback> listeners = new ArrayList<>();
        public synchronized void addListener( DfuProgressCallback listener ) {
            listeners.add( listener );
        }
        /**
         * @return true if listeners remain after this removal
         */
        public synchronized boolean removeListener( DfuProgressCallback listener ) {
            // Removes one occurrence only. An unknown listener leaves the list unchanged, but the
            // size check still reports whether any remain.
            listeners.remove( listener );
            return listeners.size() > 0;
        }
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Iterates over a copy because callbacks such as the internal onDone handler
            // unregister themselves during delivery. Removing from the live list would break the
            // loop. The lock is reentrant, so that nested removeListener call on the same thread
            // does not block.
            for(DfuProgressCallback l : new ArrayList<>(listeners)){
                // These action strings and extra keys must match those sent by SbdDfuService. An
                // action not listed here calls no callback.
                switch(intent.getAction()){
                    case "com.quarirex.broadcast.BROADCAST_PROGRESS":
                        // Defaults to 0 if the extra is missing.
                        l.onProgress(intent.getDoubleExtra("EXTRA_SBD_DFU_PROGRESS", 0));
                        break;
                    case "com.quarirex.broadcast.BROADCAST_DONE":
                        l.onDone();
                        break;
                    case "com.quarirex.broadcast.BROADCAST_ERROR":
                        l.onError(intent.getStringExtra("EXTRA_SBD_DFU_ERROR"));
                        break;
                }
            }
        }
    }

    /**
     * Skips the call when no update has been started.
     */
    public static void unbindDfuService(Context context){
        if(serviceConnection != null) context.unbindService(serviceConnection);
    }

    public static boolean isUpdating(){
        return updating;
    }

    /**
     * The receiver is created and registered only on the first call. Later calls just add the
     * listener to it, so all callers share one registration.
     */
    public static synchronized void registerProgressReceiver(Context context, DfuProgressCallback listener){
        if(progressReceiver == null){
            progressReceiver = new DfuServiceLauncher.ProgressBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quarirex.broadcast.BROADCAST_PROGRESS");
            filter.addAction("com.quarirex.broadcast.BROADCAST_DONE");
            filter.addAction("com.quarirex.broadcast.BROADCAST_ERROR");
            LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, filter);
        }
        progressReceiver.addListener(listener);
    }

    public static synchronized void unregisterProgressReceiver(Context context, DfuProgressCallback listener){
        // The receiver is unregistered and cleared only when the list is empty after the removal.
        // The next register call then creates a fresh one.
        if( progressReceiver != null && ! progressReceiver.removeListener(listener) ) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver( progressReceiver );
            progressReceiver = null;
        }
    }
    public static void startDfuService(Context context, BleToolboxManager bleManager, String deviceAddress, List<Firmware> firmwares, String notificationTitle, String notificationText){
        // Returns silently while a previous update has not yet broadcast done or error.
        if(updating) return;
        updating = true;
        Intent intent = new Intent(context, SbdDfuService.class);
        // On API 26 and later, a service started this way must call startForeground soon after.
        // SbdDfuService does this at the start of runFirmwareUpdate.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        }else {
            context.startService(intent);
        }
        // The binding exists only to reach the DfuBinder. The started service keeps running after
        // the unbind in onServiceConnected.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ((SbdDfuService.DfuBinder) service).startFirmwareUpdate(bleManager, deviceAddress, firmwares, notificationTitle, notificationText);
                // Registered with the application context so that registration and later
                // unregistration go through the same context. It reports nothing itself; it only
                // clears the updating flag when the job ends.
                DfuServiceLauncher.registerProgressReceiver(context.getApplicationContext(), new DfuProgressCallback() {
                    @Override
                    public void onProgress(double progress) {

                    }

                    @Override
                    public void onDone() {
                        DfuServiceLauncher.updating = false;
                        // Removing itself may unregister the shared receiver if no other listeners
                        // remain.
                        DfuServiceLauncher.unregisterProgressReceiver(context.getApplicationContext(), this);
                    }

                    @Override
                    public void onError(String error) {
                        DfuServiceLauncher.updating = false;
                        DfuServiceLauncher.unregisterProgressReceiver(context.getApplicationContext(), this);
                    }
                });
                // Unbinds immediately once the job is handed off. The update keeps running in the
                // started service.
                DfuServiceLauncher.unbindDfuService(context);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) { }
        };
        // The job only starts in onServiceConnected, after the binding completes.
        context.bindService( intent, serviceConnection, Context.BIND_IMPORTANT );
    }
}

/*
 * Runs Bluetooth LE tasks one at a time on a dedicated handler thread, fed by a bounded queue that
 * callers fill through enqueue. start2 must be called before enqueue, because it creates the
 * queue, the thread and the loop, and registers the adapter state receiver; stop tears all of that
 * down and unregisters the receiver. The loop takes a task, may defer it behind earlier deadlines,
 * sleeps until its deadline, starts it and blocks on its future before taking the next.
 * currentTask is shared between the loop and the broadcast receiver, so a Bluetooth-off event
 * cancels the task in flight.
 */
package app.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.common.util.concurrent.SettableFuture;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

public class BleManager {

    /**
     * Loop flag read on the handler thread; stop clears it so the loop exits when it next checks.
     */
    private boolean running = false;

    // host of pending tasks. Inaccessible except for adding new tasks.
    private ArrayBlockingQueue<BleTask> taskQueue;


    /**
     * Task the loop is currently waiting on, or null between tasks; the state receiver reads it
     * from another thread, so it is held in an AtomicReference.
     */
    private final AtomicReference<BleTask> currentTask = new AtomicReference<>(null);

    /**
     * Returns false as soon as any queued task has no timing or has an earlier deadline, and a
     * queued task with deadline 0 counts as earlier. Example: queued deadlines 500 and 0 against a
     * task at 900 gives false, while a queue holding only 950 gives true. An absent or empty queue
     * gives true. Only called for a task whose timing is non-null.
     */
    private boolean isHighestPriority(BleTask task) {
        if (taskQueue == null) return true;
        for (BleTask t : taskQueue){
            if (t.timing == null || t.timing.deadline < task.timing.deadline) {
                return false;
            }
        }
        return true;
    }


    /**
     * Valid only after start2, since the queue exists only from then on. With 25 tasks already
     * waiting, offer returns false and the task is cancelled at once, so its future fails instead
     * of never completing.
     */
    public void enqueue(BleTask bleTask) {
        if (!taskQueue.offer(bleTask)) {
            Log.e("AcmeBleManager", "Was not able to enqueue task! Queue probably full.");
            bleTask.cancel();
        }
    }
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // Only adapter state changes are registered. Turning off or off cancels the running
            // task, so its future completes and the loop, blocked in future.get, moves on.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (adapter == null || adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || adapter.getState() == BluetoothAdapter.STATE_OFF){
                    BleTask task = currentTask.get();
                    if (task != null) {
                        task.cancel();
                    }
                }
            }
        }
    };

    private HandlerThread handlerThread;
    private Handler handler;
    private BluetoothAdapter adapter;
    private Context context;

    public BleManager(Context context) {
        this.context = context;
    }
    /**
     * Returns a new weak reference on each call; it holds null after stop.
     */
    public WeakReference<BluetoothAdapter> getAdapter(){
        return new WeakReference<>(adapter);
    }


    /**
     * Must run before enqueue. The posted loop occupies the handler thread until it exits.
     */
    public void start2(BluetoothAdapter adapter) {
        handlerThread = new HandlerThread("Ble Handler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Capacity 25 bounds the waiting tasks; enqueue cancels anything beyond that.
        taskQueue = new ArrayBlockingQueue<>(25);
        running = true;
        this.adapter = adapter;
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // runs the queued tasks one after another on the handler thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    ArrayBlockingQueue<BleTask> queue;
                    SettableFuture<?> future = null;
                    try {
                        // Cleared at the top of each pass, so a Bluetooth-off broadcast between
                        // tasks cancels nothing.
                        currentTask.set(null);
                        // stop sets the field to null; a null copy here ends the loop.
                        queue = taskQueue;
                        if (queue == null) {
                            break;
                        }
                        try {
                            // Blocks until a task arrives. The interrupt from stop wakes it with
                            // InterruptedException, which is logged before the loop rechecks
                            // running.
                            BleTask task = queue.take();

                            // A task with a deadline waits behind any queued task due earlier. It
                            // goes back to the tail and is taken again later, unless the queue is
                            // full, in which case it runs now.
                            if (task.timing != null && task.timing.deadline > 0) {
                                if (!isHighestPriority(task) && queue.offer(task)) {
                                    continue;
                                }
                                // Example: a deadline of 10000 with now at 9200 gives 800 ms of
                                // sleep; a deadline already past runs at once.
                                long now = new Date().getTime();
                                long interval = task.timing.deadline - now;
                                if (interval > 0) {
                                    Thread.sleep(interval);
                                }
                            }
                            // Checked just before starting, so tasks queued while Bluetooth was
                            // off fail fast instead of starting.
                            if (!adapter.isEnabled()){
                                task.cancel();
                                Log.e("AcmeBleManager", "Bluetooth is disabled! Cancelling task!");
                            } else {
                                future = task.getFuture();
                                // Set before start, so a Bluetooth-off broadcast during
                                // startOperation finds the current task.
                                currentTask.set(task);
                                task.start();
                                if (future != null) {
                                    // Blocks the loop until the task completes, fails, times out
                                    // or is cancelled, so at most one task runs at a time.
                                    future.get();
                                }
                            }


                        } catch (ExecutionException | CancellationException ex) {

                            // If future is done or null, ignore and move on the next one
                            if (future != null && !future.isCancelled() && !future.isDone()) {
                                Log.e("AcmeBleManager", "Future timer task exception ", ex);
                            }
                        }
                    } catch (InterruptedException ex) {
                        Log.w("AcmeBleManager", "interrupted", ex);
                    }
                }
            }
        });

    }

    /**
     * Sets running to false and interrupts the thread to break a blocking take, sleep or get, then
     * clears waiting tasks and quits the looper.
     */
    public void stop() {
        if (handlerThread != null) {
            running = false;
            handlerThread.interrupt();
            taskQueue.clear();
            handlerThread.quitSafely();
        }
        handler = null;
        handlerThread = null;
        adapter = null;
        taskQueue = null;

        // Pairs with the registration in start2.
        this.context.unregisterReceiver(stateReceiver);
        this.context = null;

    }
}

/*
 * Base for one Bluetooth LE operation whose outcome is published through a settable future,
 * created in the constructor together with a callback that logs the duration once the task has
 * started. The manager calls start, which records the start time, calls the subclass's
 * startOperation, and fails the future if that returns false or throws. If getTimeout is positive,
 * a one-shot timer fails the future later with a timeout. Whichever of completion, timeout or
 * cancel settles the future first wins, and later attempts have no effect.
 */
package app.ble.core;

import android.util.Log;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.blelib.BleError.BleCancelledException;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BleTask<T> {

	private final SettableFuture<T> future;
	/**
	 * Stays -1 until start runs, which makes the logging callback skip tasks that finished or were
	 * cancelled before starting.
	 */
	private long startTime = -1;
	/**
	 * Scheduling hint read by the manager loop; null or a deadline of 0 means the task runs in
	 * queue order.
	 */
	protected Timing timing;

    public abstract String getName();
    public String getDescription(){return null;}


    /**
     * In milliseconds; any value not above zero, such as this default of -1, means no timeout
     * timer.
     */
    protected int getTimeout(){ return -1; }
    protected SettableFuture<T> getFuture() { return future; };


    /* If the start was not successful, return false (or throw) and let BleTask fail the future.
     * */
    public abstract boolean startOperation();


	public BleTask() {
        future = SettableFuture.create();
        // The callback runs on a direct executor, so it logs on whichever thread completes the
        // future.
        future.addCallback(new FutureCallback<T>() {
            @Override
            public void onSuccess(T value) {
                if (startTime < 0) return;
                long duration = System.currentTimeMillis() - startTime;
                String durationStr = String.valueOf(duration) + "ms";
                Log.i(
                        "BleTask",
                        String.format(
                                "%s finished successfully after %s.\n\t%s",
                                getName(),
                                durationStr,
                                getDescription() != null ? getDescription() : ""
                        )

                );

            }

            @Override
            public void onFailure(Throwable t) {
                if (startTime < 0) return;
                long duration = System.currentTimeMillis() - startTime;
                String durationStr = String.valueOf(duration) + "ms";

                Log.w(
                        "BleTask",
                        String.format(
                                "%s finished unsuccessfully after %s.\n\t%s\n\t%s",
                                getName(),
                                durationStr,
                                getDescription() != null ? getDescription() : "",
                                t
                        )

                );

            }
        }, TaskExecutors.executor);
		timing = null;

	}

	void start() {
		startTime = System.currentTimeMillis();
        boolean started = false;
		try {
            // An exception from startOperation is logged and leaves started false, so it fails the
            // future the same way a false return does.
            started = startOperation();
		} catch (Exception ex){
            Log.e("BleTask",
                    String.format(
                            "%s started unsuccessfully.\n%s",
                            getName(),
                            getDescription() != null ? getDescription() : ""

                    ),
                    ex
            );
		}
		if (!started) {
			future.setException(new BleCancelledException("Operation was not started!"));
		} else {
		    Log.i(
			        "BleTask",
                    String.format(
                            "%s started.\n%s",
                            getName(),
                            getDescription() != null ? getDescription() : ""

                    )
            );
            if (getTimeout() > 0) {
                // A fresh Timer for each task; its thread is cancelled after the single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!future.isDone()) {
                            // onTimeout runs only when setException returns true here; a task that finished
                            // in the meantime gets no onTimeout.
                            if (future.setException(new BleCancelledException("Timed out after " + getTimeout() + "ms"))) {
                                onTimeout();
                            }
                        }
                        timer.cancel();
                    }
                }, getTimeout());
            }
        }
	}

    protected void onTimeout() {
        Log.e("BleTask", "Timeout not implemented but a timeout is set?!");
    }

	/**
	 * A SettableFuture is a FluentFuture, so callers get the task's own future for chaining
	 * listeners.
	 */
	public final FluentFuture<T> listen(){
		return getFuture();
	}

	public void setTiming(Timing timing) {
		this.timing = timing;
	}


	/**
	 * Has no effect on a future that is already done. Otherwise the future fails with a
	 * cancellation error rather than being marked cancelled, so isCancelled stays false.
	 */
	public void cancel() {
		getFuture().setException(new BleCancelledException("Stopped"));
	}

    public static class Timing {
	    /**
	     * Absolute time in epoch milliseconds, compared by the manager with new Date().getTime();
	     * 0 means no deadline.
	     */
	    public long deadline = 0;
    }
}

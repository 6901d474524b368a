package com.alriria.common.iattools.lib.database;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Runs work in a database transaction on a new thread and reports back through a Handler on the
 * thread that created this executor.
 */
public class DatabaseExecutor implements Handler.Callback {

    private Handler handler;
    private ResultListener listener;
    private SmartConnectDB database;

    public DatabaseExecutor(SmartConnectDB database, ResultListener listener) {
        this.database = database;
        // Handler(this) binds to the constructing thread's Looper, so construct this on a thread
        // that has one. Listener callbacks run on that thread.
        this.handler = new Handler(this);
        this.listener = listener;
    }

    /**
     * Runs a runnable in a database transaction on an async thread and notifies the listener,
     * if specified, once finished.
     *
     * @param runnable - the runnable to run inside the transaction
     */
    public void runAsync(final Runnable runnable) {
        // Each call starts its own thread, so two calls have no ordering between them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On any exception the transaction rolls back, and the listener gets onMessage
                    // with the exception as obj.
                    database.runInTransaction(runnable);
                    // what 1 with no obj makes handleMessage call onComplete.
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    Log.e("DatabaseHelper", "Error exec2", e);
                    handler.sendMessage(handler.obtainMessage(1, e));
                }
            }
        }).start();
    }

    public void runAsyncWithMessage(final Runnable runnable, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database.runInTransaction(runnable);
                    Message sucessMsg = new Message();
                    sucessMsg.what = 1;
                    // If message is null, obj is null and the listener gets onComplete instead of
                    // onMessage.
                    sucessMsg.obj = message;
                    handler.sendMessage(sucessMsg);
                } catch (Exception e) {
                    Log.e("DatabaseHelper", "Error exec3", e);
                    handler.sendMessage(handler.obtainMessage(1, e));
                }
            }
        }).start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (null != listener) {
            try {
                // obj picks the callback: non-null goes to onMessage, null goes to onComplete. Any
                // what other than 1 is ignored.
                if (msg != null && msg.obj != null) {
                    if (1 == msg.what) {
                        listener.onMessage(msg);
                    }
                } else {
                    if (1 == msg.what) {
                        listener.onComplete();
                        // Only onComplete marks the message handled. The onMessage path falls
                        // through and returns false.
                        return true;
                    }
                }

            } catch (Exception e) {
                Log.e("DatabaseHelper", "Error exec4", e);
            }
        }

        return false;
    }

    /**
     * Receives the results of the async runs on the handler's thread.
     */
    public interface ResultListener {
        void onMessage(Message message);
        void onComplete();
    }
}

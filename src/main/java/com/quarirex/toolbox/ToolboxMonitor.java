/*
 * Keeps one shared instance, created lazily, that receives every activity's lifecycle calls. Only
 * the start and stop callbacks change the counter, and listeners are told only when it moves
 * between 0 and 1.
 */
package com.quarirex.toolbox;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground by counting started activities. Listeners hear
 * onActive when the first activity starts and onInactive when the last one stops. init must run
 * once, from Application.onCreate, before any activity starts.
 */
public class ToolboxMonitor implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onActive();

        void onInactive();
    }

    private static ToolboxMonitor instance;

    /**
     * A copy-on-write list lets a listener add or remove listeners while being notified, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Changed only from lifecycle callbacks, which Android delivers on the main thread.
     */
    private int startedActivities = 0;

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(getInstance());
    }

    public static synchronized ToolboxMonitor getInstance() {
        if (instance == null) {
            instance = new ToolboxMonitor();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // For example: A starts (count 1, onActive), B starts (2), A stops (1, no event), B stops
        // (0, onInactive).
        if (++startedActivities == 1) {
            for (Listener listener : listeners) {
                listener.onActive();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A rotation stops the old activity only after the new one starts, so the count stays
        // above 0 and no onInactive fires.
        if (--startedActivities == 0) {
            for (Listener listener : listeners) {
                listener.onInactive();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}

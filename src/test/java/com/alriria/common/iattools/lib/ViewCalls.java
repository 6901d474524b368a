package com.alriria.common.iattools.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * A screen for the presenters under test: implements any of their view interfaces, keeps the
 * arguments of the last call of each method, and waits for a call while the main looper runs the
 * database worker's and AsyncTask's results.
 */
public class ViewCalls {
    private final Map<String, Object[]> calls = new HashMap<>();

    public <T> T as(Class<T> view) {
        return view.cast(Proxy.newProxyInstance(view.getClassLoader(), new Class<?>[]{view}, (proxy, method, args) -> {
            calls.put(method.getName(), args == null ? new Object[0] : args);
            return method.getName().equals("getContext") ? RuntimeEnvironment.getApplication() : null;
        }));
    }

    /** Waits up to 10 s for the view method, then returns (and forgets) its arguments. */
    public Object[] await(String method) throws InterruptedException {
        for (int i = 0; i < 1000 && !calls.containsKey(method); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!calls.containsKey(method)) Thread.sleep(10);
        }
        assertTrue("no call to " + method, calls.containsKey(method));
        return calls.remove(method);
    }
}

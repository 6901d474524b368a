package com.alriria.common.iattools.lib.database;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Gives each test the app's own SmartConnectDB.getInstance database, on a new file: the singleton
 * outlives Robolectric's per-test application, so it is dropped before and after every test.
 */
public class FreshDatabase extends ExternalResource {
    public SmartConnectDB db;

    @Override
    protected void before() throws Exception {
        reset();
        db = SmartConnectDB.getInstance(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        db.close();
        try {
            reset();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the file again after the test closed db, as the next start of the app would. */
    public SmartConnectDB reopen() throws ReflectiveOperationException {
        reset();
        return db = SmartConnectDB.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void reset() throws ReflectiveOperationException {
        Field instance = SmartConnectDB.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

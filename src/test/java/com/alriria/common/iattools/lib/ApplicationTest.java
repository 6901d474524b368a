package com.alriria.common.iattools.lib;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.stubs.server.FirmwareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;

/** The firmware list, fetched from the stand-in firmware server that the setting points at. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /** The app's next start: a new Application over the same data, before any fetch. */
    static class NextStart extends Application {
        NextStart(Context base) {
            attachBaseContext(base);
        }
    }

    private FirmwareServer server;

    @Before
    public void startServer() throws Exception {
        server = new FirmwareServer(0, new File(System.getProperty("basedir"), "stubs/server/firmware"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    private void pointAt(String file) {
        PrefsUtils.editPrefs(app(), editor -> {
            editor.putString("firmware_list_url", server.url(file));
            return null;
        });
    }

    /** The newest firmware file's name in the list the app gets, or the cause of its failure. */
    private static Object fetch(Application app, boolean auto) throws Exception {
        try {
            return app.getFirmwareGroups(auto).get(10, SECONDS).get(0).versions.get(1).getFirmwareFiles().get(0).getFileName();
        } catch (ExecutionException e) {
            return e.getCause().getClass();
        }
    }

    @Test
    public void fetchesTheFirmwareListAndKeepsItForTheNextStart() throws Exception {
        pointAt("firmwares.json");
        assertEquals("wrench_app_1.1.0.zip", fetch(app(), false));
        pointAt("missing.json");
        assertEquals("wrench_app_1.1.0.zip", fetch(new NextStart(app()), true));
    }

    /** A failed fetch is not kept, and a list older than two hours is fetched again. */
    @Test
    public void aFailedOrStaleListIsFetchedAgain() throws Exception {
        pointAt("missing.json");
        assertEquals(FileNotFoundException.class, fetch(app(), false));
        pointAt("firmwares.json");
        assertEquals("wrench_app_1.1.0.zip", fetch(app(), false));

        pointAt("missing.json");
        assertEquals("wrench_app_1.1.0.zip", fetch(app(), false));
        PrefsUtils.editPrefs(app(), editor -> {
            editor.putLong("LAST_MANUAL_UPDATE_CHECK", System.currentTimeMillis() - 3 * 60 * 60 * 1000L);
            return null;
        });
        assertEquals(FileNotFoundException.class, fetch(app(), false));
    }
}

/*
 * Wraps Firebase Analytics in a lazily created singleton that logs named events, with no
 * parameters or with one string parameter. It also holds tag definitions parsed from a bundled
 * JSON asset. The constructor parses the tags once, and getTags retries if that parse left them
 * null. Every event goes through sendEvent, which creates the Firebase client on first use through
 * getFirebase.
 */
package com.alriria.common.iattools.lib.listeners;

import android.os.Bundle;
import android.util.Log;

import app.ble.BleUtil2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.files.AnaliticsFiles.AnalyticsTags;
import com.alriria.common.iattools.lib.utils.CsvWriter;

public class Analytics {
    private static Analytics instance;
    private FirebaseAnalytics firebase;
    private AnalyticsTags tags;

    private Analytics() {
        loadTags();
    }

    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private void sendEvent(String name, Bundle params) {
        Log.v("Analytics", "Tag: " + name);
        // The client is created on first use rather than in the constructor.
        if (firebase == null) {
            getFirebase();
        }
        firebase.logEvent(name, params);
    }

    private void loadTags() {
        if (tags == null) {
            try {
                // The asset is read as text and mapped to AnalyticsTags by the shared
                // objectMapper. A read or parse failure is printed and leaves tags null.
                String json = CsvWriter.readAssetText(Application.getInstance(), "analiticstags/tw-analytics-tags.json");
                tags = BleUtil2.objectMapper.readValue(json, AnalyticsTags.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public AnalyticsTags getTags() {
        if (tags == null) loadTags();
        return tags;
    }

    public synchronized FirebaseAnalytics getFirebase() {
        if (firebase == null) {
            firebase = FirebaseAnalytics.getInstance(Application.getInstance());
        }
        return firebase;
    }

    public void logEvent(String tag) {
        sendEvent(tag, null);
    }

    // Replaces the "#" placeholder in the tag with the given value.
    public void logTaggedEvent(String tag, String param) {
        logEvent(tag.replace("#", param));
    }

    /**
     * The event name is also the bundle key, so the value travels under a parameter of the same
     * name.
     */
    public void logEventWithParam(String name, String param) {
        Bundle params = new Bundle();
        params.putString(name, param);
        sendEvent(name, params);
    }

    /**
     * The name is passed to setUserId on the Firebase client, which is created first if needed.
     */
    public void logScreen(String name) {
        if (firebase == null) getFirebase();
        firebase.setUserId(name);
    }

}

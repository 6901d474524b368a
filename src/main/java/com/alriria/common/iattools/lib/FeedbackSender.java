/*
 * Gathers device, app and user details, bundles them with the feedback text into one map and adds
 * it as a new document to a Firestore collection. The collection name comes from a string
 * resource. The write is fire-and-forget: submitFeedback returns without waiting for or reporting
 * the outcome.
 */
package com.alriria.common.iattools.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.resources2.StringIds;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import com.alriria.common.iattools.lib.utils.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FeedbackSender {

    /**
     * Builds "name (code)", e.g. versionName 2.1 and versionCode 15 give "2.1 (15)"; if the
     * package lookup fails, the initial empty name and code 0 are kept.
     */
    private String getAppVersion(Context context) {
        String appVersionName = "";
        int appVersionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = pInfo.versionName;
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName + " (" + appVersionCode + ")";
    }

    public void submitFeedback(String feedback, Context context) {
        // The formatter starts in the device's default time zone; it is reused below, so the
        // user-zone string must be formatted before the zone is changed.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        // Formatted first in the device's time zone, then again in US Eastern time
        String submittedEpochUserTimeZone = formatter.format(date);
        formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String submittedOnEst = formatter.format(date);
        long submittedTimestamp = date.getTime();
        // Reads the stored integer user id, falling back to 0 when none is saved, and sends it as
        // a string.
        String phoneUuid = String.valueOf(PrefsUtils.getPrefs(context).getInt("USER_ID", 0));

        String phoneModel = Build.MODEL;
        String phoneManufacturer = Build.MANUFACTURER;
        String osVersion = "Android " + Build.VERSION.RELEASE + " Api " + Build.VERSION.SDK_INT;
        String appVersion = getAppVersion(context);
        String countryCode = context.getResources().getConfiguration().locale.getCountry();
        int toolsCount = Application.getDeviceManager().getToolbox().getDevices().size();

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> feedbackMap = new HashMap<>();
        // Every new document starts with status 0.
        feedbackMap.put("status", 0);
        feedbackMap.put("submitted_on_est", submittedOnEst);
        feedbackMap.put("submitted_on_user_tz", submittedEpochUserTimeZone);
        feedbackMap.put("submitted_on_epoch", submittedTimestamp);
        // Filled in by the Firestore server when the write is applied, unlike the client-side
        // times above.
        feedbackMap.put("created_on_est", FieldValue.serverTimestamp());
        feedbackMap.put("phone_uuid", phoneUuid);
        feedbackMap.put("phone_model", phoneModel);
        feedbackMap.put("phone_manufacturer", phoneManufacturer);
        feedbackMap.put("os_version", osVersion);
        feedbackMap.put("app_version", appVersion);
        feedbackMap.put("country", countryCode);
        feedbackMap.put("feedback", feedback);
        feedbackMap.put("tool_count", toolsCount);

        // add() gives the document a Firestore-generated id and writes asynchronously; nothing
        // here observes the result.
        String collectionId = context.getString(StringIds.firestore_collection);
        db.collection(collectionId).add(feedbackMap);
    }
}

/*
 * Decides when to ask the user to rate the app and shows that prompt. Each public on-event method
 * stores its event name in currentTrigger, checks a session-count threshold (and for exports and
 * settings a counter kept in preferences), then calls promptIfEligible or promptIfEligibleThen.
 * Those two show the dialog only when the stored next-review date has passed, a network is active
 * and the device language is English. Showing the dialog and each answer push the next-review date
 * forward through postponeReview, which saves it to preferences and updates the in-memory copy.
 * Every method that takes a Runnable runs it, either at once or after the user picks an option.
 */
package com.alriria.common.iattools.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.activities.BaseFeedbackActivity;
import com.alriria.common.iattools.lib.fragments.AlertOptionsDialogFragment;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.utils.adapters.AlertOptionAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AppReviewPrompt {
    /**
     * Guards lazy creation in getInstance so that concurrent first calls build only one instance.
     */
    private static final Object lock = new Object();
    private static AppReviewPrompt instance;

    private String exportCountKey;
    private String adjustsSettingsKey;
    private String nextReviewKey;
    private Date nextReviewDate;
    private String askReviewTag;
    /**
     * Read once in the constructor with a default of 1, so later changes to SESSION_COUNT in the
     * same process are not seen by this singleton.
     */
    private long sessionCount;
    /**
     * Static and kept only in memory: it counts filter uses since the class was loaded and starts
     * over when the process restarts, unlike the export and settings counters kept in preferences.
     */
    public static int filterUseCount = 0;

    private String currentTrigger;
    private String historyExportTrigger;
    private String historyExitTrigger;
    private String historyFilterTrigger;
    private String quickTorqueConnectedTrigger;
    private String singlePassConnectedTrigger;
    private String multiPassConnectedTrigger;
    private String quickTorqueNoConnectionTrigger;
    private String singlePassNoConnectionTrigger;
    private String multiPassNoConnectionTrigger;
    private String locateWrenchTrigger;
    private String firmwareUpdatedTrigger;

    private AppReviewPrompt() {
        exportCountKey = "KEY_EXPORT_REPORT_COUNT";
        adjustsSettingsKey = "KEY_ADJUSTS_SETTINGS";
        nextReviewKey = "KEY_DATE_NEXT_REVIEW";
        askReviewTag = "TAG_ASK_REVIEW";
        historyExportTrigger = "History_Export";
        historyExitTrigger = "History_Exit";
        historyFilterTrigger = "History_Filter";
        quickTorqueConnectedTrigger = "QuickTorque_Connected";
        singlePassConnectedTrigger = "SinglePass_Connected";
        multiPassConnectedTrigger = "MultiPass_Connected";
        quickTorqueNoConnectionTrigger = "QuickTorque_NoConnection";
        singlePassNoConnectionTrigger = "SinglePass_NoConnection";
        multiPassNoConnectionTrigger = "MultiPass_NoConnection";
        locateWrenchTrigger = "LocateWrench";
        firmwareUpdatedTrigger = "FirmwareUpdated";
        Application app = Application.getInstance();
        sessionCount = PrefsUtils.getPrefs(app).getLong("SESSION_COUNT", 1);
        // The default of 0 is the epoch, so when no date is stored the review date has already
        // passed and the first qualifying event can prompt.
        long nextReviewTime = PrefsUtils.getPrefs(app).getLong(nextReviewKey, 0L);
        nextReviewDate = new Date(nextReviewTime);
    }

    public static AppReviewPrompt getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppReviewPrompt();
            }
            return instance;
        }
    }

    private void openPlayStore(Context context) {
        if (context != null) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is added because callers pass the Application context here,
            // and starting an activity from a non-Activity context requires a new task.
            String uri = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            myIntent.setData(Uri.parse(uri));
            myIntent.setPackage("com.android.vending");
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        }
    }

    private void openFeedbackActivity(Context context) {
        Intent feedbackIntent = new Intent(context, BaseFeedbackActivity.class);
        feedbackIntent.putExtra("OPEN_FROM", "FeedbackPrompt");
        // Needs the new-task flag for the same reason as openPlayStore, since the context is the
        // Application.
        feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(feedbackIntent);
    }

    private boolean isNetworkAvailable() {
        Context context = Application.getInstance();
        ConnectivityManager cm = (ConnectivityManager) Objects.requireNonNull(context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a network that is still connecting as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void showReviewDialog(FragmentManager fm, Runnable runnable) {
        Context context = Application.getInstance();
        // Pushes the next review one month ahead before the dialog is shown, so if the user never
        // picks an option (for example the app is closed) the prompt still waits a month.
        postponeReview(context, 1);
        Fragment existingFragment = fm.findFragmentByTag(askReviewTag);
        // Dismissing any earlier prompt with the same tag keeps at most one on screen.
        if (existingFragment instanceof AlertOptionsDialogFragment) {
            ((AlertOptionsDialogFragment) existingFragment).dismissAllowingStateLoss();
        }
        List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
        options.add(new AlertOptionAdapter.AlertOption("yes", context.getString(StringIds.yes).toUpperCase()));
        options.add(new AlertOptionAdapter.AlertOption("no", context.getString(StringIds.no).toUpperCase()));
        options.add(new AlertOptionAdapter.AlertOption("cancel", context.getString(StringIds.not_now).toUpperCase()));
        AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(context);
        builder.setTitleRes(StringIds.enjoying_app);
        builder.setMessageRes(StringIds.wed_love_to_hear_from_you);
        // The dialog cannot be cancelled, so it closes through one of the three options and the
        // listener runs.
        builder.setCancelable(false);
        builder.setOptions(options);
        builder.setListener((dialog, key) -> {
            // The caller's follow-up runs first, before the analytics event, the store or feedback
            // launch and the new postponement.
            if (runnable != null) {
                runnable.run();
            }
            Analytics analytics = Analytics.getInstance();
            // Stays 0 for any key other than the three built above, and postponeReview then sets
            // the next date to the current time.
            int months = 0;
            if (key.equals("yes")) {
                analytics.logEventWithParam(analytics.getTags().tags.feedbackPromptYes, currentTrigger);
                months = 3;
                openPlayStore(context);
            } else if (key.equals("no")) {
                analytics.logEventWithParam(analytics.getTags().tags.feedbackPromptNo, currentTrigger);
                months = 3;
                openFeedbackActivity(context);
            } else if (key.equals("cancel")) {
                analytics.logEventWithParam(analytics.getTags().tags.feedbackPromptNotNow, currentTrigger);
                months = 1;
            }
            // Replaces the one-month delay set when the dialog opened: yes or no waits 3 months,
            // not now waits 1.
            postponeReview(context, months);
            dialog.dismiss();
        });
        AlertOptionsDialogFragment prompt = builder.build();
        prompt.show(fm, askReviewTag);
    }

    private void promptIfEligible(FragmentManager fm) {
        // Despite its name, isAfter is true when the next-review date lies in the past.
        boolean isAfter = nextReviewDate.before(new Date());
        if (isAfter && isNetworkAvailable()) {
            // Prompts only when the default locale's language is English; in other languages the
            // dialog is never shown.
            if (Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
                showReviewDialog(fm, null);
            }
        }
    }

    private void promptIfEligibleThen(FragmentManager fm, Runnable runnable) {
        boolean isAfter = nextReviewDate.before(new Date());
        // Same checks as promptIfEligible, but when any of them fails the runnable still runs at
        // once.
        if (isAfter && isNetworkAvailable() && Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
            showReviewDialog(fm, runnable);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    private void postponeReview(Context context, int months) {
        Calendar cal = Calendar.getInstance();
        // Calendar clamps to the month's end: from 31 January, adding 1 month gives the last day
        // of February.
        cal.add(Calendar.MONTH, months);
        long next = cal.getTime().getTime();
        PrefsUtils.editPrefs(context, editor -> {
            editor.putLong(nextReviewKey, next);
            return null;
        });
        // Keeps the in-memory date equal to the stored one, so later checks in this process see
        // the new date without rereading preferences.
        nextReviewDate = cal.getTime();
    }

    public void onConnectionStatus(FragmentManager fm, Runnable runnable, int connectionType) {
        // Types other than 1 to 3 leave currentTrigger at the previous event's value, and that
        // value is what analytics then logs.
        switch (connectionType) {
            case 1:
                currentTrigger = quickTorqueConnectedTrigger;
                break;
            case 2:
                currentTrigger = singlePassConnectedTrigger;
                break;
            case 3:
                currentTrigger = multiPassConnectedTrigger;
                break;
        }
        // A prompt after a connection needs at least 3 sessions; below that the runnable runs at
        // once.
        if (sessionCount >= 3) {
            promptIfEligibleThen(fm, runnable);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public void onNoConnectionStatus(FragmentManager fm, Runnable runnable, int connectionType) {
        switch (connectionType) {
            case 1:
                currentTrigger = quickTorqueNoConnectionTrigger;
                break;
            case 2:
                currentTrigger = singlePassNoConnectionTrigger;
                break;
            case 3:
                currentTrigger = multiPassNoConnectionTrigger;
                break;
        }
        // The no-connection path needs at least 6 sessions before any prompt.
        if (sessionCount >= 6) {
            promptIfEligibleThen(fm, runnable);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public void onExportReport(FragmentManager fm) {
        currentTrigger = historyExportTrigger;
        Application app = Application.getInstance();
        // The count survives restarts: the first export stores 1 and does nothing, the second
        // stores 2 and may prompt.
        long count = PrefsUtils.getPrefs(app).getLong(exportCountKey, 0) + 1;
        PrefsUtils.editPrefs(app, editor -> {
            editor.putLong(exportCountKey, count);
            return null;
        });
        if (count >= 2) {
            promptIfEligible(fm);
        }
    }

    public void onFilterApplied(FragmentManager fm) {
        currentTrigger = historyFilterTrigger;
        filterUseCount++;
        // Both limits apply: in session 4, the second filter applied in this process triggers the
        // check.
        if (sessionCount >= 4 && filterUseCount >= 2) {
            promptIfEligible(fm);
        }
    }

    public void onExitHistory(FragmentManager fm, Runnable runnable) {
        currentTrigger = historyExitTrigger;
        if (sessionCount >= 5) {
            promptIfEligibleThen(fm, runnable);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public void onSettingsAdjusted(FragmentManager fm, Runnable runnable) {
        // Settings changes are counted only from the second session on; earlier ones are not
        // stored at all.
        if (sessionCount >= 2) {
            Application app = Application.getInstance();
            long count = PrefsUtils.getPrefs(app).getLong(adjustsSettingsKey, 0) + 1;
            PrefsUtils.editPrefs(app, editor -> {
                editor.putLong(adjustsSettingsKey, count);
                return null;
            });
            // currentTrigger is not assigned on this path, so the logged trigger is the last one
            // set by another method.
            if (count >= 2) {
                promptIfEligibleThen(fm, runnable);
                return;
            }
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    public void onLocateWrench(FragmentManager fm) {
        currentTrigger = locateWrenchTrigger;
        // Locate wrench needs 3 sessions and has no runnable to run afterwards.
        if (sessionCount >= 3) {
            promptIfEligible(fm);
        }
    }

    public void onFirmwareUpdated(FragmentManager fm, Runnable runnable) {
        currentTrigger = firmwareUpdatedTrigger;
        // A firmware update needs at least 2 sessions.
        if (sessionCount >= 2) {
            promptIfEligibleThen(fm, runnable);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}

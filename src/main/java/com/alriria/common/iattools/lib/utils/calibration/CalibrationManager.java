/*
 * After a tightening, decides whether to show a calibration alert for the record's device, and
 * keeps the per-device JobTimestamps record that holds back repeats. checkCalibration takes the
 * most urgent of the click, date and overload levels from CalibrationCalculator, asks shouldNotify
 * against the stored record, stamps the levels reached and saves the record. It then either shows
 * a dialog or runs onDone at once. shouldNotify writes the overdue field and getTitle and
 * getDescription read it, so shouldNotify must run earlier in the same check. updateLastShown and
 * isDue use the same record and compare a last-shown time with the stamped level dates.
 */
package com.alriria.common.iattools.lib.utils.calibration;

import android.content.Context;
import android.util.Pair;

import androidx.fragment.app.FragmentManager;

import app.resources2.StringIds;

import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobTimestamps;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.model.TighteningRecord;

import java.util.Date;

public class CalibrationManager {
    /**
     * Whether the chosen level was already recorded before this check; only the texts for level 0
     * depend on it.
     */
    private boolean overdue = false;

    /**
     * With no stored record the alert is shown. A level that is already recorded is shown again
     * only if it is 0, 1 or 2 and was not recorded today, so overdue alerts come back once a day
     * while levels 3 to 8 stay silent once recorded. In all other cases the alert is held back
     * when this level, or a more urgent one down to 1, was recorded today, or when any level in
     * its group was.
     */
    private boolean shouldNotify(int status, JobTimestamps jobTimestamps, CalibrationCalculator calibrationCalculator) {
        if (jobTimestamps != null) {
            overdue = calibrationCalculator.isLevelSet(status, jobTimestamps);
            if (overdue && (status > 2 || calibrationCalculator.isLevelToday(status, jobTimestamps))) {
                return false;
            }
            boolean todayLevelSet = calibrationCalculator.hasDateToday(jobTimestamps, status);
            boolean groupLevelSet = calibrationCalculator.isGroupToday(jobTimestamps, status);
            if (todayLevelSet || groupLevelSet) return false;
        }
        return true;
    }

    /**
     * The first value is the click level, from the cycle count against the click count (1, 3, 5, 7
     * or 9). The second is the date level, from the due date (2, 4, 6, 8 or 9).
     */
    private Pair<Integer, Integer> calculateLevels(TighteningRecord tighteningRecord) {
        CalibrationCalculator calibrationCalculator = new CalibrationCalculator();
        int measurementStatus = calibrationCalculator.getLevelStatus(
                tighteningRecord.getDevice().getCycleCount(),
                tighteningRecord.getDevice().getClickCount());
        int datetimeStatus = calibrationCalculator.getLevelFor(tighteningRecord.getDevice().getCalibrationDue());
        return new Pair<>(measurementStatus, datetimeStatus);
    }

    private int getStartLevel(TighteningRecord tighteningRecord, CalibrationCalculator calibrationCalculator) {
        return calibrationCalculator.getStartLevel(tighteningRecord);
    }

    /**
     * Levels 5 and 7 pass "95%" and "80%" as format arguments, which match the thresholds in
     * getLevelStatus. An unknown level gives an empty string.
     */
    private String getDescription(int status, Context context, String label) {
        switch (status) {
            case 0:
                if (!overdue) {
                    return context.getString(StringIds.calibration_due_overload_description, label);
                }
                return context.getString(StringIds.calibration_overdue_overload_description, label);
            case 1:
                return context.getString(StringIds.calibration_overdue_clicks_description, label);
            case 2:
                return context.getString(StringIds.calibration_overdue_date_description, label);
            case 3:
                return context.getString(StringIds.calibration_due_clicks_description, label);
            case 4:
                return context.getString(StringIds.calibration_due_date_description, label);
            case 5:
                return context.getString(StringIds.calibration_soon_clicks_description, label, "95%");
            case 6:
                return context.getString(StringIds.calibration_soon_date_1Month_description, label);
            case 7:
                return context.getString(StringIds.calibration_soon_clicks_description, label, "80%");
            case 8:
                return context.getString(StringIds.calibration_soon_date_2Months_description, label);
            default:
                return "";
        }
    }

    /**
     * Levels 1 and 2 get the overdue title, 3 and 4 the due title, and 5 to 8 the soon title.
     * Level 0 picks due or overdue from the overdue field.
     */
    private String getTitle(int status, Context context) {
        switch (status) {
            case 0:
                if (!overdue) {
                    return context.getString(StringIds.calibration_due);
                }
                return context.getString(StringIds.calibration_overdue);
            case 1:
            case 2:
                return context.getString(StringIds.calibration_overdue);
            case 3:
            case 4:
                return context.getString(StringIds.calibration_due);
            case 5:
            case 6:
            case 7:
            case 8:
                return context.getString(StringIds.calibration_soon);
            default:
                return "";
        }
    }

    /**
     * The dialog cannot be closed by a touch outside it. The listener's onFragmentOpened dismisses
     * the dialog and then runs onDone, so once a dialog is shown the caller continues only from
     * there.
     */
    private void showNotification(int status, Context context, FragmentManager fragmentManager, String label, Runnable onDone) {
        String title = getTitle(status, context);
        String description = getDescription(status, context, label);
        AlertDialogFragment.Builder calibration = new AlertDialogFragment.Builder(context);
        calibration.setTitle(title);
        calibration.setMessage(description);
        calibration.setCancelOnTouchOutside(false);
        calibration.setNegativeText("");
        calibration.setPositiveText(StringIds.ok);
        calibration.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(AlertDialogFragment fragment) {
                fragment.dismiss();
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFragmentClosed(AlertDialogFragment fragment) {

            }
        });
        calibration.create().show(fragmentManager, "CALIBRATION_NOTIFICATION_TAG");
    }

    public void checkCalibration(TighteningRecord tighteningRecord, Context context, FragmentManager fragmentManager, Runnable onDone) {
        Pair<Integer, Integer> levels = calculateLevels(tighteningRecord);
        // Example: a cycle count of 96 out of 100 clicks gives 5, a due date 15 days away gives 6,
        // and no overload gives 9, so the alert level is 5.
        int warningStatus = Math.min(levels.first, levels.second);
        CalibrationCalculator calibrationCalculator = new CalibrationCalculator();
        int level = getStartLevel(tighteningRecord, calibrationCalculator);
        warningStatus = Math.min(warningStatus, level);
        // 9 means no alert; lower levels are more urgent
        if (warningStatus != 9) {
            SmartConnectDB smartConnectDB = SmartConnectDB.getInstance(context);
            // The record is found by the tightening record's timestamp, and a new record is
            // labelled with that same value.
            JobTimestamps jobTimestamps = smartConnectDB.getCalibrationNotificationDao().findByDeviceId(tighteningRecord.getTimestamp());
            // This must run before fillLevels and setLevelDate below. They stamp the current time,
            // so a check made afterwards would always find the level set today and hold the alert
            // back.
            boolean shouldNotify = shouldNotify(warningStatus, jobTimestamps, calibrationCalculator);

            if (jobTimestamps == null) {
                jobTimestamps = new JobTimestamps();
                jobTimestamps.setLabel(String.valueOf(tighteningRecord.getTimestamp()));
            }
            calibrationCalculator.fillLevels(jobTimestamps, levels.first);
            calibrationCalculator.fillLevels(jobTimestamps, levels.second);
            // With overwrite set, level 0 takes the current time on every overloaded check; a
            // start level of 9 writes nothing.
            calibrationCalculator.setLevelDate(jobTimestamps, level, true);
            // The record is saved whether or not the alert is shown, so later checks see this
            // check's stamps.
            smartConnectDB.getCalibrationNotificationDao().insert(jobTimestamps);
            if (shouldNotify) {
                showNotification(warningStatus, context, fragmentManager, tighteningRecord.getTitle(), onDone);
                // Returns here so that onDone is not run twice, since the dialog listener runs it.
                return;
            }
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Stores the current time in expiresTime as the last time an alert was shown, and creates the
     * record if it is missing. isDue compares the level dates against this value.
     */
    public void updateLastShown(Context context, long recordTimeStamp) {
        SmartConnectDB smartConnectDB = SmartConnectDB.getInstance(context);
        JobTimestamps jobTimestamps = smartConnectDB.getCalibrationNotificationDao().findByDeviceId(recordTimeStamp);
        if (jobTimestamps == null) {
            jobTimestamps = new JobTimestamps();
            jobTimestamps.setLabel(String.valueOf(recordTimeStamp));
        }
        jobTimestamps.setExpiresTime(new Date().getTime());
        smartConnectDB.getCalibrationNotificationDao().insert(jobTimestamps);
    }

    /**
     * Example: if the first set level is 3, the result is true whatever expiresTime holds. If it
     * is 6, stamped at time T, and updateLastShown ran after T, then expiresTime is at least T and
     * the result is false. No record, or no set level, gives false.
     */
    public boolean isDue(long timestamp, Context context) {
        JobTimestamps jobTimestamps = SmartConnectDB.getInstance(context).getCalibrationNotificationDao().findByDeviceId(timestamp);
        if (jobTimestamps != null) {
            CalibrationCalculator calibrationCalculator = new CalibrationCalculator();
            int level = calibrationCalculator.getFirstSetLevel(jobTimestamps);
            if (level != 9) {
                if (level <= 4) {
                    return true;
                }
                long levelDate = calibrationCalculator.getLevelDate(jobTimestamps, level);
                if (jobTimestamps.getExpiresTime() < levelDate) {
                    return true;
                }
            }

        }
        return false;
    }
}

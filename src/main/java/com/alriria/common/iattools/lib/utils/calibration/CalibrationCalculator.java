/*
 * Grades how urgently a tool needs calibration as a level from 0 to 9, where lower is more urgent
 * and 9 means no alert, and records per device when each level was reached. Click counts map to
 * the odd levels 1, 3, 5 and 7 through getLevelStatus, the due date maps to the even levels 2, 4,
 * 6 and 8 through getLevelFor, and overload maps to 0 through getStartLevel. Each level from 0 to
 * 8 owns one JobTimestamps field, which getLevelDate reads and setLevelDate writes, and 0 means
 * the level was never reached. The today checks and the level groups read those fields to tell
 * whether an alert was already given today.
 */
package com.alriria.common.iattools.lib.utils.calibration;

import com.alriria.common.iattools.lib.database.entity.JobTimestamps;
import com.alriria.common.iattools.lib.model.TighteningRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalibrationCalculator {
    /**
     * Holds the groups {5,6,7,8}, {3,4}, {1,2} and {0}, built once by the constructor; each level
     * belongs to at most one group.
     */
    private List<List<Integer>> levelGroups;

    public CalibrationCalculator() {
        initGroups();
    }

    /**
     * Returns the index of the group that holds needle, or -1 for a level that is in no group,
     * such as 9.
     */
    private int findGroup(int needle) {
        for (int i = 0; i < levelGroups.size(); i++) {
            for (Integer value : levelGroups.get(i)) {
                if (value == needle) return i;
            }
        }
        return -1;
    }

    // Levels of one group are checked together for an alert already shown today
    private void initGroups() {
        levelGroups = new ArrayList<>();

        List<Integer> list1 = new ArrayList<>();
        list1.add(6);
        list1.add(8);
        list1.add(7);
        list1.add(5);
        levelGroups.add(list1);

        List<Integer> list2 = new ArrayList<>();
        list2.add(4);
        list2.add(3);
        levelGroups.add(list2);

        List<Integer> list3 = new ArrayList<>();
        list3.add(2);
        list3.add(1);
        levelGroups.add(list3);

        List<Integer> list4 = new ArrayList<>();
        list4.add(0);
        levelGroups.add(list4);
    }

    /**
     * Sets the time to midnight so that two calendars compare by calendar day only.
     */
    private void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Compares only year, month and day against the current date in the default time zone. An
     * unset value of 0 falls on the epoch day, so it counts as today only if the clock is on that
     * day.
     */
    private boolean isSameDay(long timestamp) {
        Calendar today = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                &&
                today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                &&
                today.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Overload level from the device's torqueRange value (read from the counters block): 0 gives
     * 9, no alert, and any other value gives level 0, the most urgent. Callers take the minimum
     * with the click and date levels; ToolCalibrationFragment shows level 0 as overloaded.
     */
    public int getStartLevel(TighteningRecord tighteningRecord) {
        if (tighteningRecord.getDevice().getTorqueRange() == 0) {
            return 9;
        } else {
            return 0;
        }
    }

    /**
     * Only this switch and the one in setLevelDate tie a level to its field, so the two must
     * change together. Any level outside 0 to 8, including 9, returns 0, the unset value.
     */
    public long getLevelDate(JobTimestamps jobTimestamps, int level) {
        switch (level) {
            case 0:
                return jobTimestamps.getModifiedTime();
            case 1:
                return jobTimestamps.getNextRunTime();
            case 2:
                return jobTimestamps.getCreatedTime();
            case 3:
                return jobTimestamps.getLastRunTime();
            case 4:
                return jobTimestamps.getRetryTime();
            case 5:
                return jobTimestamps.getEndTime();
            case 6:
                return jobTimestamps.getFailureTime();
            case 7:
                return jobTimestamps.getStartTime();
            case 8:
                return jobTimestamps.getSuccessTime();
            default:
                return 0;
        }
    }

    /**
     * Both dates are cut to midnight first, so only whole days count. Example with a due date 15
     * days ahead: it is not today or past, and it is not tomorrow. Today plus one day plus one
     * month lies after it, which gives 6. A due date about 45 days ahead fails that test and
     * passes the next one, which gives 8, and anything later gives 9.
     */
    public int getLevelFor(long calibrationTimestamp) {
        Calendar calibrationDate = Calendar.getInstance();
        calibrationDate.setTimeInMillis(calibrationTimestamp);

        Calendar today = Calendar.getInstance();
        clearTime(today);
        clearTime(calibrationDate);

        // Calibration date is today or already passed
        if (today.after(calibrationDate) || (today.compareTo(calibrationDate) == 0)) {
            return 2;
        }

        today.add(Calendar.DAY_OF_MONTH, 1);
        if (today.compareTo(calibrationDate) == 0) {
            return 4;
        }
        // Each month is added on top of the day already added, so the windows end one day plus one
        // month and one day plus two months from today.
        today.add(Calendar.MONTH, 1);
        if (today.after(calibrationDate)) {
            return 6;
        }
        today.add(Calendar.MONTH, 1);
        if (today.after(calibrationDate)) {
            return 8;
        }
        return 9;
    }

    /**
     * Scans the levels in order of urgency and returns the first one that has a date, or 9 when
     * none is set. isDue uses this as the most urgent level ever recorded.
     */
    public int getFirstSetLevel(JobTimestamps jobTimestamps) {
        for (int i = 0; i != 9; i++) {
            long date = getLevelDate(jobTimestamps, i);
            if (date != 0L) {
                return i;
            }
        }
        return 9;
    }

    /**
     * Checks the given level and every more urgent level down to 1. Level 0 is never checked, so
     * for level 0 the loop does not run and the result is false.
     */
    public boolean hasDateToday(JobTimestamps jobTimestamps, int level) {
        for (int i = level; i > 0; i--) {
            if (isSameDay(getLevelDate(jobTimestamps, i))) {
                return true;
            }
        }
        return false;
    }

    public boolean isLevelSet(int level, JobTimestamps jobTimestamps) {
        return getLevelDate(jobTimestamps, level) != 0L;
    }

    public boolean isLevelToday(int level, JobTimestamps jobTimestamps) {
        if (isSameDay(getLevelDate(jobTimestamps, level))) {
            return true;
        }
        return false;
    }

    /**
     * True when any level in the same group was recorded today. For example, level 7 checks 6, 8,
     * 7 and 5, and a level without a group returns false.
     */
    public boolean isGroupToday(JobTimestamps jobTimestamps, int level) {
        int index = findGroup(level);
        if (index == -1) return false;
        for (Integer i : levelGroups.get(index)) {
            if (isSameDay(getLevelDate(jobTimestamps, i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stamps minLevel and every second level above it up to 8, so the milder warnings of the same
     * kind count as reached too. For example, 3 stamps 3, 5 and 7, and 4 stamps 4, 6 and 8. Only
     * levels 1 and 2 are overwritten; the others keep their first date. A minLevel of 9 stamps
     * nothing.
     */
    public void fillLevels(JobTimestamps jobTimestamps, int minLevel) {
        for (int i = minLevel; i < 9; i += 2) {
            setLevelDate(jobTimestamps, i, i == 1 || i == 2);
        }
    }

    /**
     * Writes the current time into the field for the level. When overwrite is false, an existing
     * nonzero date is kept, and levels outside 0 to 8 change nothing.
     */
    public void setLevelDate(JobTimestamps jobTimestamps, int level, boolean overwrite) {
        long timestamp = new Date().getTime();
        long date = getLevelDate(jobTimestamps, level);
        if (!overwrite && date != 0L) return;
        switch (level) {
            case 0:
                jobTimestamps.setModifiedTime(timestamp);
                break;
            case 1:
                jobTimestamps.setNextRunTime(timestamp);
                break;
            case 2:
                jobTimestamps.setCreatedTime(timestamp);
                break;
            case 3:
                jobTimestamps.setLastRunTime(timestamp);
                break;
            case 4:
                jobTimestamps.setRetryTime(timestamp);
                break;
            case 5:
                jobTimestamps.setEndTime(timestamp);
                break;
            case 6:
                jobTimestamps.setFailureTime(timestamp);
                break;
            case 7:
                jobTimestamps.setStartTime(timestamp);
                break;
            case 8:
                jobTimestamps.setSuccessTime(timestamp);
                break;
        }
    }

    /**
     * Both thresholds are truncated to int. Example with targetCount 100: the thresholds are 80
     * and 95, so actual 101 gives 1, 100 gives 3, 96 gives 5, 85 gives 7 and 50 gives 9. With
     * targetCount 0 both thresholds are 0, so any positive count gives 1 and a count of 0 gives 3.
     */
    public int getLevelStatus(int actualCount, int targetCount) {
        int levelWarning80DolLevel = (int) (targetCount * 0.8);
        int levelWarning100DolLevel = (int) (targetCount * 0.95);
        if (actualCount > targetCount) {
            return 1;
        } else if (actualCount == targetCount) {
            return 3;
        } else if (actualCount >= levelWarning100DolLevel) {
            return 5;
        } else if (actualCount >= levelWarning80DolLevel) {
            return 7;
        }
        return 9;
    }
}

/*
 * Parcelable schedule entry that holds a key, a start and end date, a duration, a label, a repeat
 * count and a list of TaskGroup entries. All fields are set once by the constructor and then only
 * read through getters. The same set of fields also travels through a Parcel. writeToParcel and
 * the Parcel constructor follow one fixed field order that has to stay aligned.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class Schedule implements Parcelable {
    /**
     * Has no getter; it is set by the constructor and carried through the Parcel.
     */
    private long key;
    private Date startTime;
    private Date endTime;
    private long duration;
    private String label;
    private List<TaskGroup> groups;
    private int repeatCount;



    /**
     * The groups reference is stored as given, so the caller and this schedule share the same
     * list.
     */
    public Schedule(long key, Date start, Date end, long duration, String label, int repeatCount, List<TaskGroup> groups) {
        this.key = key;
        this.startTime = start;
        this.endTime = end;
        this.duration = duration;
        this.label = label;
        this.repeatCount = repeatCount;
        this.groups = groups;
    }

    public Date getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public String getLabel() {
        return label;
    }

    public List<TaskGroup> getGroups() {
        return groups;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.key);
        // A null start or end date is written as -1; any other date is written as epoch
        // milliseconds.
        dest.writeLong(this.startTime != null ? this.startTime.getTime() : -1);
        dest.writeLong(this.endTime != null ? this.endTime.getTime() : -1);
        dest.writeLong(this.duration);
        dest.writeString(this.label);
        dest.writeInt(this.repeatCount);
        // The groups list is written last and read back through TaskGroup.CREATOR into a new
        // ArrayList, or as null if it was null.
        dest.writeTypedList(this.groups);
    }

    /**
     * Reads key, start, end, duration, label, repeat count and groups, the same order
     * writeToParcel uses.
     */
    protected Schedule(Parcel in) {
        this.key = in.readLong();
        long tmpStartTime = in.readLong();
        // -1 returns to null, and any other value becomes a Date. For example, 60000 gives one
        // minute past the epoch.
        this.startTime = tmpStartTime == -1 ? null : new Date(tmpStartTime);
        long tmpEndTime = in.readLong();
        this.endTime = tmpEndTime == -1 ? null : new Date(tmpEndTime);
        this.duration = in.readLong();
        this.label = in.readString();
        this.repeatCount = in.readInt();
        this.groups = in.createTypedArrayList(TaskGroup.CREATOR);
    }

    public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel source) {
            return new Schedule(source);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };
}

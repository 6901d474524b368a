/*
 * Parcelable group of Bolt entries with a name, a repeat frequency, a retry count, a timeout and a
 * start delay. A group built with the no-arg constructor has repeatFrequency 1 and startDelay 0.
 * Unparcelling overwrites both with the written values. writeToParcel and the Parcel constructor
 * have to keep an identical field order.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TaskGroup implements Parcelable {
    private String name;
    /**
     * Defaults to 1 for a newly constructed group; setRepeatFrequency can change it.
     */
    private int repeatFrequency = 1;
    /**
     * retryCount and timeout have no setters, so they stay 0 unless filled from a Parcel.
     */
    private int retryCount;
    private int timeout;
    private int startDelay = 0;

    private List<Bolt> bolts;

    public TaskGroup(){

    }

    public List<Bolt> getBolts() {
        return bolts;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public int getRepeatFrequency() {
        return repeatFrequency;
    }

    public void setBolts(List<Bolt> bolts) {
        this.bolts = bolts;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRepeatFrequency(int repeatFrequency) {
        this.repeatFrequency = repeatFrequency;
    }

    @Override
    public String toString() {
        // Only repeatFrequency and bolts are printed. A new group prints as TaskGroup{,
        // repeatFrequency=1, bolts=null}.
        return "TaskGroup" +
                "{" +
                "," +
                " repeatFrequency=" + repeatFrequency +
                ", bolts=" + bolts +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.repeatFrequency);
        // bolts sits between repeatFrequency and retryCount on both sides. Bolt.CREATOR rebuilds
        // each bolt, which in turn reads its TorqueSpec list.
        dest.writeTypedList(this.bolts);
        dest.writeInt(this.retryCount);
        dest.writeInt(this.timeout);
        dest.writeInt(this.startDelay);
    }

    protected TaskGroup(Parcel in) {
        this.name = in.readString();
        this.repeatFrequency = in.readInt();
        this.bolts = in.createTypedArrayList(Bolt.CREATOR);
        this.retryCount = in.readInt();
        this.timeout = in.readInt();
        this.startDelay = in.readInt();
    }

    public static final Parcelable.Creator<TaskGroup> CREATOR = new Parcelable.Creator<TaskGroup>() {
        @Override
        public TaskGroup createFromParcel(Parcel source) {
            return new TaskGroup(source);
        }

        @Override
        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };
}

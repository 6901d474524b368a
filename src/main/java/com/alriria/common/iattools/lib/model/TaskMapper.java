/*
 * Holds three integer positions (task group, bolt and task) as a mutable value that Android can
 * pass between components through a Parcel. Equality, hashing and the string form all use the same
 * three fields, so two instances with equal positions can stand in for each other as map keys or
 * list entries. The Parcel constructor must read the fields in the same order that writeToParcel
 * writes them.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class TaskMapper implements Parcelable {
    private int taskGroupPosition;
    private int boltPosition;
    private int taskPosition;

    public TaskMapper(int taskGroupPosition, int boltPosition, int taskPosition) {
        this.taskGroupPosition = taskGroupPosition;
        this.boltPosition = boltPosition;
        this.taskPosition = taskPosition;
    }

    public int getBoltPosition() {
        return boltPosition;
    }

    public int getTaskGroupPosition() {
        return taskGroupPosition;
    }

    public int getTaskPosition() {
        return taskPosition;
    }

    public void setBoltPosition(int boltPosition) {
        this.boltPosition = boltPosition;
    }

    public void setTaskGroupPosition(int taskGroupPosition) {
        this.taskGroupPosition = taskGroupPosition;
    }

    public void setTaskPosition(int taskPosition) {
        this.taskPosition = taskPosition;
    }

    /**
     * The setters do not call these hooks and the hooks change no field, so a caller that wants
     * them run must invoke them itself.
     */
    public void onTaskPositionChanged(int position) {
        // Intentionally empty.
    }

    public void onBoltPositionChanged(int position) {
        // Intentionally empty.
    }

    public void onTaskGroupPositionChanged(int position) {
        // Intentionally empty.
    }

    @Override
    public boolean equals(Object obj) {
        // Gives true for the same instance and false for null or any other runtime class,
        // subclasses included; otherwise it is true only when all three positions match.
        boolean isTrue = true;
        if (this == obj)
            isTrue = true;
        else if (obj == null || TaskMapper.class != obj.getClass()) {
            isTrue = false;
        } else {
            TaskMapper taskMapper = (TaskMapper) obj;
            if (this.taskGroupPosition != taskMapper.taskGroupPosition || this.boltPosition != taskMapper.boltPosition || this.taskPosition != taskMapper.taskPosition)
                isTrue = false;
        }
        return isTrue;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal mappers hash alike; changing a field
        // after the object is put in a hash set changes its hash.
        return Objects.hash(this.taskGroupPosition, this.boltPosition, this.taskPosition);
    }

    @Override
    public String toString() {
        return "TaskMapper{taskGroupPosition=" + this.taskGroupPosition + ", boltPosition=" + this.boltPosition + ", taskPosition=" + this.taskPosition + '}';
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order group, bolt, task is the parcel layout; the Parcel constructor below reads in
        // exactly this order, and changing one without the other swaps the values.
        dest.writeInt(this.taskGroupPosition);
        dest.writeInt(this.boltPosition);
        dest.writeInt(this.taskPosition);
    }

    protected TaskMapper(Parcel in) {
        this.taskGroupPosition = in.readInt();
        this.boltPosition = in.readInt();
        this.taskPosition = in.readInt();
    }

    public static final Creator<TaskMapper> CREATOR = new Creator<TaskMapper>() {
        @Override
        public TaskMapper createFromParcel(Parcel in) {
            return new TaskMapper(in);
        }

        @Override
        public TaskMapper[] newArray(int size) {
            return new TaskMapper[size];
        }
    };
}

/*
 * Parcelable job definition that carries descriptive fields, a type, a priority, a favorite flag,
 * an optional TaskMapper trigger, creation and update dates, and a list of TaskGroup entries. Each
 * TaskGroup holds bolts with their TorqueSpec lists, so parcelling a job writes that whole tree. A
 * job is built with the no-arg constructor and setters, or rebuilt from a Parcel through CREATOR.
 * Parcel data holds no field names, so the Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. A new field has to be added at the same position in both
 * methods.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Job implements Parcelable {
    private String name;
    /**
     * Starts as an empty list, so getTasks is non-null on a freshly constructed job. setTasks or
     * unparcelling can still replace it, with null if a null list was written.
     */
    private List<TaskGroup> tasks = new ArrayList<>();
    private long serial;
    private String code;
    private String description;
    private boolean favorite;
    private int type;
    private int priority;
    private TaskMapper trigger;

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Either date may be null; in a Parcel, null is encoded as -1.
     */
    private Date createTime;
    private Date updateTime;

    public TaskMapper getTrigger() {
        return trigger;
    }

    public void setTrigger(TaskMapper trigger) {
        this.trigger = trigger;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Job() {
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getDescription() {
        return description;
    }

    public long getSerial() {
        return serial;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public List<TaskGroup> getTasks() {
        return tasks;
    }

    public int getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTasks(List<TaskGroup> tasks) {
        this.tasks = tasks;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // serial, code, description, priority and trigger are left out of this text.
        return "Job{" +
                "name='" + name + '\'' +
                ", tasks=" + tasks +
                ", favorite=" + favorite +
                ", type=" + type +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeLong(this.serial);
        dest.writeString(this.code);
        dest.writeString(this.description);
        dest.writeInt(this.type);
        dest.writeInt(this.priority);
        // The trigger is written together with its class name, so reading it needs a class loader
        // that can find TaskMapper. A null trigger is written as null and read back as null.
        dest.writeParcelable(this.trigger, flags);
        dest.writeTypedList(this.tasks);
        // The flag travels as one byte, 1 for true and 0 for false. On read, any nonzero byte
        // counts as true.
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
        // Dates are stored as epoch milliseconds, and -1 stands in for a missing date.
        dest.writeLong(this.createTime != null ? this.createTime.getTime() : -1);
        dest.writeLong(this.updateTime != null ? this.updateTime.getTime() : -1);
    }

    /**
     * Reads name, serial, code, description, type, priority, trigger, tasks, favorite and then
     * both dates, which mirrors writeToParcel.
     */
    protected Job(Parcel in) {
        this.name = in.readString();
        this.serial = in.readLong();
        this.code = in.readString();
        this.description = in.readString();
        this.type = in.readInt();
        this.priority = in.readInt();
        this.trigger = in.readParcelable(TaskMapper.class.getClassLoader());
        // Builds a new ArrayList of TaskGroup through TaskGroup.CREATOR, or null if a null list
        // was written.
        this.tasks = in.createTypedArrayList(TaskGroup.CREATOR);
        this.favorite = in.readByte() != 0;
        long tmpCreateTime = in.readLong();
        // -1 maps back to null, and any other value becomes a Date of that many milliseconds. For
        // example, 1000 gives one second after the epoch.
        this.createTime = tmpCreateTime == -1 ? null : new Date(tmpCreateTime);
        long tmpUpdateTime = in.readLong();
        this.updateTime = tmpUpdateTime == -1 ? null : new Date(tmpUpdateTime);
    }

    public static final Parcelable.Creator<Job> CREATOR = new Parcelable.Creator<Job>() {
        @Override
        public Job createFromParcel(Parcel source) {
            return new Job(source);
        }

        @Override
        public Job[] newArray(int size) {
            return new Job[size];
        }
    };
}

/*
 * Parcelable record of one tightening event. A timestamp, title, date and sequence number are
 * fixed at construction, and a measurement, the owning Job, pass and active flags, tool settings,
 * Meta and a note are filled in by setters. The two constructors differ only in where Meta comes
 * from: one takes it directly, and the other reads it from the given ToolSettings and also keeps
 * that device. writeToParcel places everything in one Parcel, including the nested Job with its
 * whole TaskGroup tree. The Parcel constructor reads the fields back in the same order.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alriria.common.iattools.lib.ble.customattrs.Meta;
import com.alriria.common.iattools.lib.pairing.ToolSettings;

import java.util.Date;

public class TighteningRecord implements Parcelable {

    private int sequence;
    private long timestamp;
    private String title;
    private Measurement measurement;
    private Job job;
    /**
     * targetCount, actualCount and attempt have no accessors here, so on constructed records they
     * stay 0 and they change only through parcelling.
     */
    private int targetCount;
    private int actualCount;
    private int attempt;
    private boolean active = false;
    private boolean passed;
    private Date date;
    private ToolSettings device;
    private Meta meta;
    private String note;

    /**
     * This constructor leaves device null, so getDevice returns null for records built this way.
     */
    public TighteningRecord(long ts,String title,Date date,int sequence, Meta meta) {
        this.timestamp = ts;
        this.title = title;
        this.date = date;
        this.sequence = sequence;
        this.meta = meta;
    }

    /**
     * device must be non-null, because its Meta is read before it is stored; a null device throws
     * NullPointerException.
     */
    public TighteningRecord(long ts,String title,Date date,int sequence, ToolSettings device) {
        this.timestamp = ts;
        this.title = title;
        this.date = date;
        this.sequence = sequence;
        this.meta = device.getMeta();
        this.device = device;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public String getNote() {
        return note;
    }

    public int getSequence() {
        return sequence;
    }

    public ToolSettings getDevice() {
        return device;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Job getJob() {
        return job;
    }

    public String getTitle() {
        return title;
    }

    public Meta getMeta() {
        return meta;
    }

    public boolean isPassed() {
        return passed;
    }

    public boolean isActive() {
        return active;
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public void setDevice(ToolSettings device) {
        this.device = device;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sequence);
        dest.writeLong(this.timestamp);
        dest.writeString(this.title);
        // Nested Parcelables are written with their class names and may be null. Each is read back
        // with its own class's loader.
        dest.writeParcelable(this.measurement, flags);
        dest.writeParcelable(this.job, flags);
        dest.writeInt(this.targetCount);
        dest.writeInt(this.actualCount);
        dest.writeInt(this.attempt);
        // Each flag is one byte, and on read any nonzero byte means true.
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeByte(this.passed ? (byte) 1 : (byte) 0);
        // A null date is written as -1; any other date is written as epoch milliseconds.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        // meta comes before device on both sides. Swapping the order on only one side would make
        // each readParcelable receive the other object.
        dest.writeParcelable(this.meta, flags);
        dest.writeParcelable(this.device,flags);
        dest.writeString(this.note);
    }

    /**
     * Reads fields in exactly the write order, from sequence through note.
     */
    protected TighteningRecord(Parcel in) {
        this.sequence = in.readInt();
        this.timestamp = in.readLong();
        this.title = in.readString();
        this.measurement = in.readParcelable(Measurement.class.getClassLoader());
        this.job = in.readParcelable(Job.class.getClassLoader());
        this.targetCount = in.readInt();
        this.actualCount = in.readInt();
        this.attempt = in.readInt();
        this.active = in.readByte() != 0;
        this.passed = in.readByte() != 0;
        long tmpDate = in.readLong();
        // -1 becomes null, and any other value becomes a Date. For example, 5000 gives five
        // seconds after the epoch.
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.meta = in.readParcelable(Meta.class.getClassLoader());
        this.device = in.readParcelable(ToolSettings.class.getClassLoader());
        this.note = in.readString();
    }

    public static final Parcelable.Creator<TighteningRecord> CREATOR = new Parcelable.Creator<TighteningRecord>() {
        @Override
        public TighteningRecord createFromParcel(Parcel source) {
            return new TighteningRecord(source);
        }

        @Override
        public TighteningRecord[] newArray(int size) {
            return new TighteningRecord[size];
        }
    };
}

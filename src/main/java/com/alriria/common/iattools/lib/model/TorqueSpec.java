/*
 * Parcelable torque specification for one tightening step. Its core is a torque window from
 * minTorque to maxTorque, along with a unit code, precision, mode, step count, sequence, label,
 * timestamp and group index. Bolt holds a list of these, so they are written inside Bolt,
 * TaskGroup, Job and Schedule parcels. Two static helpers choose display labels for the inch-pound
 * and foot-pound units based on the app's string resources.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;

public class TorqueSpec implements Parcelable {
    private int unit;
    private int sequence;
    private int precision;
    /**
     * Defaults to 0 for a new spec, and setMode can change it.
     */
    private int mode = 0;
    private int spare;
    private int stepCount;
    private double minTorque;
    private double maxTorque;
    private String label;
    private long timestamp;
    private int groupIndex;

    public TorqueSpec() {
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.unit);
        dest.writeInt(this.sequence);
        dest.writeInt(this.precision);
        dest.writeInt(this.spare);
        dest.writeInt(this.stepCount);
        dest.writeDouble(this.minTorque);
        dest.writeDouble(this.maxTorque);
        dest.writeString(this.label);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.mode);
        dest.writeInt(this.groupIndex);
    }

    protected TorqueSpec(Parcel in) {
        // Reads in the same order the fields are written, which ends with mode and then
        // groupIndex.
        this.unit = in.readInt();
        this.sequence = in.readInt();
        this.precision = in.readInt();
        this.spare = in.readInt();
        this.stepCount = in.readInt();
        this.minTorque = in.readDouble();
        this.maxTorque = in.readDouble();
        this.label = in.readString();
        this.timestamp = in.readLong();
        this.mode = in.readInt();
        this.groupIndex = in.readInt();
    }

    public static final Parcelable.Creator<TorqueSpec> CREATOR = new Parcelable.Creator<TorqueSpec>() {
        @Override
        public TorqueSpec createFromParcel(Parcel source) {
            return new TorqueSpec(source);
        }

        @Override
        public TorqueSpec[] newArray(int size) {
            return new TorqueSpec[size];
        }
    };

    public static String getInchPoundsLabel() {
        // Compares the localized lbf_in string with "lbf.in". If it resolves to exactly that text,
        // "lbf.in" is returned; any other localization yields "In-Lbs". The Application instance
        // must already exist.
        return Application.getInstance().getString(StringIds.lbf_in).equals("lbf.in") ? "lbf.in" : "In-Lbs";
    }

    public static String getFootPoundsLabel() {
        // Works the same way for lbf_ft: an exact "lbf.ft" returns "lbf.ft", and any other text
        // returns "Ft-Lbs".
        return Application.getInstance().getString(StringIds.lbf_ft).equals("lbf.ft") ? "lbf.ft" : "Ft-Lbs";
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getUnit() {
        return unit;
    }

    public int getMode() {
        return mode;
    }

    public int getPrecision() {
        return precision;
    }

    public int getSequence() {
        return sequence;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public String getLabel() {
        return label;
    }

    public double getMinTorque() {
        return minTorque;
    }

    public double getMaxTorque() {
        return maxTorque;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMinTorque(double minTorque) {
        this.minTorque = minTorque;
    }

    public void setMaxTorque(double maxTorque) {
        this.maxTorque = maxTorque;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Parcelable holder for one tightening result from a tool. It carries peak and target torque,
 * minimum and maximum angles, step, program and stage numbers, status and error codes, timestamp,
 * cycle time and duration, attempt and rotation counts, and a torque unit string. A result is
 * created empty and filled through setters, or rebuilt from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor share one field order that differs from the declaration
 * order. Edits must follow the order in those two methods, not the field list, or every later
 * value shifts.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TighteningResult implements Parcelable {

    private long timestamp;
    private int sequence;
    private int attempts;
    /**
     * New results start at 10 rotations until setRotations or unparcelling replaces the value.
     */
    private int rotations = 10;
    private int errorCode;
    private int stepNumber;
    private int programNumber;
    private int stage;
    private int attemptsCount;
    private double peakTorque;
    private int status;
    private double targetTorque;
    private long cycleTime;
    private long durationMs;
    private long endTime;
    private double minAngle;
    private double maxAngle;
    /**
     * Defaults to "N.m". setUnit can replace it with any string, and the Parcel carries that
     * string as set, including null.
     */
    private String unit = "N.m";

    public TighteningResult() {
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setCycleTime(long cycleTime) {
        this.cycleTime = cycleTime;
    }

    public void setPeakTorque(double peakTorque) {
        this.peakTorque = peakTorque;
    }

    public double getTargetTorque() {
        return targetTorque;
    }

    public int getSequence() {
        return sequence;
    }

    public int getStage() {
        return stage;
    }

    public int getRotations() {
        return rotations;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getProgramNumber() {
        return programNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getMaxAngle() {
        return maxAngle;
    }

    public double getMinAngle() {
        return minAngle;
    }

    public int getStatus() {
        return status;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public String getUnit() {
        return unit;
    }

    public long getCycleTime() {
        return cycleTime;
    }

    public double getPeakTorque() {
        return peakTorque;
    }

    public void setTargetTorque(double targetTorque) {
        this.targetTorque = targetTorque;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setRotations(int rotations) {
        this.rotations = rotations;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setProgramNumber(int programNumber) {
        this.programNumber = programNumber;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMaxAngle(double maxAngle) {
        this.maxAngle = maxAngle;
    }

    public void setMinAngle(double minAngle) {
        this.minAngle = minAngle;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence here, from timestamp through unit, is the whole contract with the Parcel
        // constructor. Parcel data holds no field names, so any reordered or added write must be
        // mirrored exactly on the read side.
        dest.writeLong(this.timestamp);
        dest.writeInt(this.sequence);
        dest.writeInt(this.programNumber);
        dest.writeInt(this.status);
        dest.writeInt(this.errorCode);
        // Longs and doubles take 8 bytes and ints take 4. A type mismatch between a write and its
        // read throws off every field that follows.
        dest.writeLong(this.cycleTime);
        dest.writeDouble(this.peakTorque);
        dest.writeDouble(this.targetTorque);
        dest.writeInt(this.stepNumber);
        dest.writeLong(this.endTime);
        dest.writeInt(this.stage);
        dest.writeLong(this.durationMs);
        dest.writeDouble(this.minAngle);
        dest.writeDouble(this.maxAngle);
        dest.writeInt(this.attempts);
        dest.writeInt(this.rotations);
        // writeString accepts null, and readString then returns null.
        dest.writeString(this.unit);
    }

    /**
     * Reads fields in the same order writeToParcel writes them, with each read using the same type
     * as its write.
     */
    protected TighteningResult(Parcel in) {
        this.timestamp = in.readLong();
        this.sequence = in.readInt();
        this.programNumber = in.readInt();
        this.status = in.readInt();
        this.errorCode = in.readInt();
        this.cycleTime = in.readLong();
        this.peakTorque = in.readDouble();
        this.targetTorque = in.readDouble();
        this.stepNumber = in.readInt();
        this.endTime = in.readLong();
        this.stage = in.readInt();
        this.durationMs = in.readLong();
        this.minAngle = in.readDouble();
        this.maxAngle = in.readDouble();
        this.attempts = in.readInt();
        this.rotations = in.readInt();
        this.unit = in.readString();
    }

    public static final Parcelable.Creator<TighteningResult> CREATOR = new Parcelable.Creator<TighteningResult>() {
        @Override
        public TighteningResult createFromParcel(Parcel source) {
            return new TighteningResult(source);
        }

        @Override
        public TighteningResult[] newArray(int size) {
            return new TighteningResult[size];
        }
    };
}

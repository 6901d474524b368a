/*
 * Holds the settings and readings of one tool as a DevicePayload that can be written to and
 * rebuilt from an Android Parcel. TorqueDeviceHandler fills it through the setters while it reads
 * the connected device, and the CREATOR rebuilds it through the Parcel constructor. writeToParcel
 * and that constructor must handle the fields in the same order, because a Parcel stores values by
 * position only. Adding a field means adding it at the same place in both.
 */
package com.alriria.common.iattools.lib.pairing;

import android.os.Parcel;
import android.os.Parcelable;

import com.alriria.common.iattools.lib.ble.customattrs.Meta;
import com.quarirex.toolbox.DevicePayload;

public class ToolSettings extends DevicePayload implements Parcelable {

    /**
     * Android's Parcelable mechanism looks up this CREATOR to rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<ToolSettings> CREATOR = new Creator<ToolSettings>() {
        @Override
        public ToolSettings createFromParcel(Parcel in) {
            return new ToolSettings(in);
        }

        @Override
        public ToolSettings[] newArray(int size) {
            return new ToolSettings[size];
        }
    };
    private int unit;
    private int cycleCount;
    /**
     * Epoch milliseconds. Zero means unset, and TorqueDeviceHandler then replaces it with the
     * current time.
     */
    private long lastCalibrated;
    /**
     * TorqueDeviceHandler sets this to the same value as calibrationDue.
     */
    private long expiry;
    private String firmwareVersion;
    private String hardwareVersion;
    /**
     * Epoch milliseconds at which the current calibration period began.
     */
    private long calibrationStart;
    private int clickCount;
    private Meta meta;
    private long calibrationDue;
    /**
     * Filled from the statistics counters at byte offset 4.
     */
    private int torqueRange;
    private String model;
    private long timestamp;
    private String serialNumber;
    /**
     * Decimal text of the unsigned int read from the calibration parameters at offset 8.
     */
    private String toolId;

    public ToolSettings(){
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Meta is read with its own class
     * loader so that its Parcelable type can be resolved.
     */
    protected ToolSettings(Parcel in) {
        unit = in.readInt();
        meta = in.readParcelable(Meta.class.getClassLoader());
        cycleCount = in.readInt();
        clickCount = in.readInt();
        toolId = in.readString();
        lastCalibrated = in.readLong();
        expiry = in.readLong();
        calibrationStart = in.readLong();
        calibrationDue = in.readLong();
        timestamp = in.readLong();
        model = in.readString();
        hardwareVersion = in.readString();
        serialNumber = in.readString();
        firmwareVersion = in.readString();
        torqueRange =in.readInt();
    }

    public int getUnit() {
        return unit;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public long getLastCalibrated() {
        return lastCalibrated;
    }


    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() { return hardwareVersion; }

    public long getCalibrationStart() {
        return calibrationStart;
    }

    public int getClickCount() { return clickCount; }

    public Meta getMeta() {
        return meta;
    }

    public long getCalibrationDue() {
        return calibrationDue;
    }

    public int getTorqueRange() {return torqueRange;}

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getTime() {
        return timestamp;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setToolId(String toolId) {
        this.toolId = toolId;
    }

    public void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
    }

    public void setLastCalibrated(long lastCalibrated) {
        this.lastCalibrated = lastCalibrated;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) { this.hardwareVersion = hardwareVersion; }

    public void setCalibrationStart(long calibrationStart) {
        this.calibrationStart = calibrationStart;
    }

    public void setClickCount(int i) {
        this.clickCount = i;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public void setCalibrationDue(long calibrationDue) {
        this.calibrationDue = calibrationDue;
    }

    public void setTorqueRange(int torqueRange) { this.torqueRange = torqueRange; }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor field for field. Flags are passed on to the
     * nested Meta.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(unit);
        dest.writeParcelable(meta, flags);
        dest.writeInt(cycleCount);
        dest.writeInt(clickCount);
        dest.writeString(toolId);
        dest.writeLong(lastCalibrated);
        dest.writeLong(expiry);
        dest.writeLong(calibrationStart);
        dest.writeLong(calibrationDue);
        dest.writeLong(timestamp);
        dest.writeString(model);
        dest.writeString(hardwareVersion);
        dest.writeString(serialNumber);
        dest.writeString(firmwareVersion);
        dest.writeInt(torqueRange);
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}

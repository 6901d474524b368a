/*
 * Holds one device's measurement limits: torque and angle ranges, three colour-band ranges, a
 * maximum tolerance and a unit. Jackson fills it from JSON through the snake_case keys on the
 * fields, and Android's Parcel mechanism carries it between components. writeToParcel writes the
 * fields in a fixed sequence, and the protected Parcel constructor, reached through CREATOR, reads
 * them back in that same sequence.
 */
package com.alriria.common.iattools.lib.ble.customattrs;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Meta implements Parcelable {

    @JsonProperty("angle_range")
    private ValueRange angleRange;

    @JsonProperty("green_range")
    private ValueRange greenRange;

    @JsonProperty("max_tolerance")
    private double maxTolerance;

    @JsonProperty("red_range")
    private ValueRange redRange;

    @JsonProperty("torque_range")
    private ValueRange torqueRange;

    /**
     * Has no JsonProperty, so Jackson uses the plain key unit.
     */
    private String unit;

    @JsonProperty("yellow_range")
    private ValueRange yellowRange;

    public ValueRange getAngleRange() {
        return angleRange;
    }

    public ValueRange getGreenRange() {
        return greenRange;
    }

    public double getMaxTolerance() {
        return maxTolerance;
    }

    public ValueRange getRedRange() {
        return redRange;
    }

    public ValueRange getTorqueRange() {
        return torqueRange;
    }

    public String getUnit() {
        return unit;
    }

    public ValueRange getYellowRange() {
        return yellowRange;
    }

    public void setAngleRange(ValueRange angleRange) {
        this.angleRange = angleRange;
    }

    public void setGreenRange(ValueRange greenRange) {
        this.greenRange = greenRange;
    }

    public void setMaxTolerance(double maxTolerance) {
        this.maxTolerance = maxTolerance;
    }

    public void setRedRange(ValueRange redRange) {
        this.redRange = redRange;
    }

    public void setTorqueRange(ValueRange torqueRange) {
        this.torqueRange = torqueRange;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setYellowRange(ValueRange yellowRange) {
        this.yellowRange = yellowRange;
    }


    /* Parcelable methods
    ---------------------------------------------------------------------- */

    public static final Creator<Meta> CREATOR = new Creator<Meta>() {
        @Override
        public Meta createFromParcel(Parcel in) {
            // Delegates to the protected constructor, which reads the fields in the sequence
            // writeToParcel wrote them.
            return new Meta(in);
        }

        @Override
        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };

    /**
     * An explicit no-argument constructor is needed because declaring the Parcel constructor
     * removes the implicit one, and Jackson builds the object through it before calling the
     * setters.
     */
    public Meta() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write sequence is torque, angle, yellow, green, red, tolerance, unit. The Parcel
        // constructor must read in exactly this sequence, because a Parcel carries no field names
        // and any swap would load one range into another.
        dest.writeParcelable(torqueRange, flags);
        dest.writeParcelable(angleRange, flags);
        dest.writeParcelable(yellowRange, flags);
        dest.writeParcelable(greenRange, flags);
        dest.writeParcelable(redRange,flags);
        dest.writeDouble(maxTolerance);
        dest.writeString(unit);
    }

    protected Meta(Parcel in) {
        // ValueRange's class loader lets readParcelable locate ValueRange.CREATOR for each nested
        // range.
        torqueRange = in.readParcelable(ValueRange.class.getClassLoader());
        angleRange = in.readParcelable(ValueRange.class.getClassLoader());
        yellowRange = in.readParcelable(ValueRange.class.getClassLoader());
        greenRange = in.readParcelable(ValueRange.class.getClassLoader());
        redRange = in.readParcelable(ValueRange.class.getClassLoader());
        maxTolerance = in.readDouble();
        unit = in.readString();
    }
}

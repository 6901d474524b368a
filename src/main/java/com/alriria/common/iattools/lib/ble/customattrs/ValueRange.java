/*
 * Numeric interval with a unit, filled by Jackson from the keys min, max and unit, and carried
 * through a Parcel as two doubles followed by a string.
 */
package com.alriria.common.iattools.lib.ble.customattrs;

import android.os.Parcel;
import android.os.Parcelable;

public class ValueRange implements Parcelable {

    /**
     * The setters store values as given; min and max are never compared with each other here.
     */
    private double min, max;
    private String unit;

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public String getUnit() {
        return unit;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /* Parcelable methods
    ---------------------------------------------------------------------- */

    public static final Creator<ValueRange> CREATOR = new Creator<ValueRange>() {
        @Override
        public ValueRange createFromParcel(Parcel in) {
            return new ValueRange(in);
        }

        @Override
        public ValueRange[] newArray(int size) {
            return new ValueRange[size];
        }
    };

    public ValueRange() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order min, max, unit must match the reads in the Parcel constructor. Both doubles
        // are positional, so swapping them would silently exchange the bounds.
        dest.writeDouble(min);
        dest.writeDouble(max);
        dest.writeString(unit);
    }

    protected ValueRange(Parcel in) {
        min = in.readDouble();
        max = in.readDouble();
        unit = in.readString();
    }
}

/*
 * Parcelable pair of a float value and an int unit code. Only value has a getter and setter. unit
 * starts at 0 and changes only when an instance is rebuilt from a Parcel.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Measurement implements Parcelable {

    private float value;
    private int unit;

    public Measurement()    {
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Value is written before unit, and the Parcel constructor reads them in that same order.
        dest.writeFloat(this.value);
        dest.writeInt(this.unit);
    }

    protected Measurement(Parcel in) {
        this.value = in.readFloat();
        this.unit = in.readInt();
    }

    public static final Parcelable.Creator<Measurement> CREATOR = new Parcelable.Creator<Measurement>() {
        @Override
        public Measurement createFromParcel(Parcel source) {
            return new Measurement(source);
        }

        @Override
        public Measurement[] newArray(int size) {
            return new Measurement[size];
        }
    };
}

/*
 * Parcelable bolt that holds a list of TorqueSpec tightening specs and an int order. writeToParcel
 * writes the list before the order, and the Parcel constructor reads them back in that same
 * sequence, so the two must change together.
 */
package com.alriria.common.iattools.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Bolt implements Parcelable {

    public int order;
    private List<TorqueSpec> tasks;

    public Bolt(){}
    public Bolt( List<TorqueSpec> tasks) {
        this.tasks = tasks;
    }

    public void setTasks(List<TorqueSpec>tasks) {
        this.tasks = tasks;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public List<TorqueSpec> getTasks() {
        return tasks;
    }

    @Override
    public String toString() {
        // The order value is not included in this text.
        return "Bolt" +
                "{" +
                "tasks=" + tasks +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a null marker, and createTypedArrayList then returns null on
        // read. Otherwise each TorqueSpec is rebuilt through its CREATOR.
        dest.writeTypedList(tasks);
        dest.writeInt(order);
    }

    protected Bolt(Parcel in) {
        this.tasks = in.createTypedArrayList(TorqueSpec.CREATOR);
        this.order = in.readInt();
    }

    public static final Parcelable.Creator<Bolt> CREATOR = new Parcelable.Creator<Bolt>() {
        @Override
        public Bolt createFromParcel(Parcel source) {
            return new Bolt(source);
        }

        @Override
        public Bolt[] newArray(int size) {
            return new Bolt[size];
        }
    };
}

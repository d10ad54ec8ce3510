/*
 * Parcelable pair of an id and a name; writeToParcel and CREATOR move the two strings in the same
 * order, id then name.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fuel as the older version's server names it: its id and name.
 */
public class FuelType implements Parcelable {

    /**
     * Protected, so subclasses can read and set the id and name directly.
     */
    protected String mId;
    protected String mName;

    public FuelType(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<FuelType> CREATOR = new Parcelable.Creator<FuelType>() {

        @Override
        public FuelType createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first string read becomes the id and
            // the second the name, matching writeToParcel.
            return new FuelType(source.readString(), source.readString());
        }

        @Override
        public FuelType[] newArray(int size) {
            return new FuelType[size];
        }
    };
}

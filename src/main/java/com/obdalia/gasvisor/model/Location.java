/*
 * Parcelable latitude and longitude pair in degrees; the two doubles are written and read back in
 * the same order.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point in degrees, as the older version's server API and map code pass it around. Jackson
 * writes it as {"latitude":..,"longitude":..}.
 */
public class Location implements Parcelable {

    protected double mLatitude;
    protected double mLongitude;

    /**
     * Leaves both coordinates at 0.0.
     */
    public Location() {
    }

    public Location(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

        @Override
        public Location createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so latitude is read first, in the order
            // writeToParcel wrote it.
            return new Location(source.readDouble(), source.readDouble());
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}

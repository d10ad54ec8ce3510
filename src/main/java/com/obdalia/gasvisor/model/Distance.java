package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A driving distance: its value in the unit type's base unit (meters for Metric, feet for
 * Imperial) and the text the maps API shows for it.
 */
public class Distance implements Parcelable {

    private double mDistanceValue;
    private UnitType mUnitType;
    private String mText;

    public Distance(double distanceValue, UnitType unitType, String text) {
        mDistanceValue = distanceValue;
        mUnitType = unitType;
        mText = text;
    }

    public double getDistanceValue() {
        return mDistanceValue;
    }

    public UnitType getUnitType() {
        return mUnitType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mDistanceValue);
        // Written as the enum name and read back with valueOf. A null unit type throws
        // NullPointerException here.
        dest.writeString(mUnitType.name());
        dest.writeString(mText);
    }

    public static final Parcelable.Creator<Distance> CREATOR = new Parcelable.Creator<Distance>() {

        @Override
        public Distance createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, which matches the write order: value, unit,
            // text.
            return new Distance(source.readDouble(), UnitType.valueOf(source.readString()), source.readString());
        }

        @Override
        public Distance[] newArray(int size) {
            return new Distance[size];
        }
    };
}

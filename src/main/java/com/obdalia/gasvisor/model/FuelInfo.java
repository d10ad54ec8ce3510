/*
 * Holds one fuel's price at a station: its type, a colour int for display, a currency code and the
 * time it was updated. Android components pass it around as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, and CREATOR sends unparcelling to
 * that constructor.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdalia.gasvisor.utils.Helper;

import java.util.Date;

public class FuelInfo implements Parcelable {

    protected FuelType mFuelType;
    protected double mPriceValue;
    protected int mPriceColor;
    protected String mCurrencyCode;
    protected Date mUpdated;

    public FuelInfo(FuelType fuelType, double priceValue, int priceColor, String currencyCode, Date updated) {
        mFuelType = fuelType;
        mPriceValue = priceValue;
        mPriceColor = priceColor;
        mCurrencyCode = currencyCode;
        mUpdated = updated;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other misreads every field that follows.
     */
    public FuelInfo(Parcel source) {
        mFuelType = source.readParcelable(FuelType.class.getClassLoader());
        mPriceValue = source.readDouble();
        mPriceColor = source.readInt();
        mCurrencyCode = source.readString();
        // The update time travels as epoch milliseconds, so the Date is rebuilt from a long.
        mUpdated = new Date(source.readLong());
    }

    public FuelType getFuelType() {
        return mFuelType;
    }

    public double getPriceValue() {
        return mPriceValue;
    }

    public int getPriceColor() {
        return mPriceColor;
    }

    /**
     * This is the only mutator, so the price colour is the one field that can change after
     * construction.
     */
    public void updatePriceColor(int priceColor) {
        this.mPriceColor = priceColor;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public Date getUpdated() {
        return mUpdated;
    }

    /**
     * Formatting is delegated to Helper, which receives the whole object and can therefore use the
     * price and the currency code.
     */
    public String getFormatedPrice() {
        return Helper.getFormatedPrice(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FuelInfo> CREATOR = new Parcelable.Creator<FuelInfo>() {

        @Override
        public FuelInfo createFromParcel(Parcel source) {
            return new FuelInfo(source);
        }

        @Override
        public FuelInfo[] newArray(int size) {
            return new FuelInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mFuelType, flags);
        dest.writeDouble(mPriceValue);
        dest.writeInt(mPriceColor);
        dest.writeString(mCurrencyCode);
        // mUpdated must be non-null when parcelling, because getTime is called on it.
        dest.writeLong(mUpdated.getTime());
    }
}

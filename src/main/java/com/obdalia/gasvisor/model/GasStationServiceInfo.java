/*
 * Carries the name and image URL of one service a station offers, and parcels these two strings in
 * the same order on write and on read.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GasStationServiceInfo implements Parcelable {
	
	protected String mName;
	protected String mImageUrl;
	
	public GasStationServiceInfo(String name, String imageUrl) {
		mName = name;
		mImageUrl = imageUrl;
	}

	public String getName() {
		return mName;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads the name and then the image URL, matching the order in writeToParcel. It is private,
	 * so only CREATOR builds instances from a Parcel.
	 */
	private GasStationServiceInfo(Parcel source) {
		mName = source.readString();
		mImageUrl = source.readString();
	}

	public static final Parcelable.Creator<GasStationServiceInfo> CREATOR = new Parcelable.Creator<GasStationServiceInfo>() {

		@Override
		public GasStationServiceInfo createFromParcel(Parcel source) {
			return new GasStationServiceInfo(source);
		}

		@Override
		public GasStationServiceInfo[] newArray(int size) {
			return new GasStationServiceInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mImageUrl);
	}
}

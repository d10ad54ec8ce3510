/*
 * Parcelable record of a station service with a name, an image and a tag. The private Parcel
 * constructor reads the three strings back in the order writeToParcel writes them, and CREATOR
 * calls that constructor.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service offered at a station (ATM, CAFE, ...): tag is the group code, image an image name
 * on the image server.
 */
public class Service implements Parcelable {

    private String name;
    private String image;
    private String tag;

    public Service(String name, String image, String tag) {
        this.name = name;
        this.image = image;
        this.tag = tag;
    }

    /**
     * Reads name, image and tag in that order; it must mirror writeToParcel.
     */
    private Service(Parcel parcel) {
        name = parcel.readString();
        image = parcel.readString();
        tag = parcel.readString();
    }

    public String getImage() {
        return image;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(image);
        parcel.writeString(tag);
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel parcel) {
            return new Service(parcel);
        }

        @Override
        public Service[] newArray(int i) {
            return new Service[i];
        }
    };
}

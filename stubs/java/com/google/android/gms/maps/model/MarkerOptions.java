// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (Play services is
// not present here). Parcelable because the app parcels it inside its ClusterItem. Icon and anchor
// are not kept: nothing is drawn.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class MarkerOptions implements Parcelable {
    LatLng position;
    String title;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only position and title go into the parcel, whereas Play services also parcels the icon,
        // anchor, snippet and other options.
        dest.writeParcelable(position, flags);
        dest.writeString(title);
    }

    public static final Creator<MarkerOptions> CREATOR = new Creator<MarkerOptions>() {
        @Override
        public MarkerOptions createFromParcel(Parcel source) {
            return new MarkerOptions()
                    .position((LatLng) source.readParcelable(LatLng.class.getClassLoader()))
                    .title(source.readString());
        }

        @Override
        public MarkerOptions[] newArray(int size) {
            return new MarkerOptions[size];
        }
    };
}

// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (Play services is
// not present here). Parcelable because the app parcels it inside its ClusterItem.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public final class MarkerOptions implements Parcelable {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1f;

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
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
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
        dest.writeParcelable(position, flags);
        dest.writeString(title);
        dest.writeFloat(anchorU);
        dest.writeFloat(anchorV);
        dest.writeInt(icon == null ? -1 : icon.resourceId);
        dest.writeParcelable(icon == null ? null : icon.bitmap, flags);
    }

    public static final Creator<MarkerOptions> CREATOR = new Creator<MarkerOptions>() {
        @Override
        public MarkerOptions createFromParcel(Parcel source) {
            MarkerOptions options = new MarkerOptions()
                    .position((LatLng) source.readParcelable(LatLng.class.getClassLoader()))
                    .title(source.readString())
                    .anchor(source.readFloat(), source.readFloat());
            int resourceId = source.readInt();
            Bitmap bitmap = source.readParcelable(Bitmap.class.getClassLoader());
            if (resourceId != -1) {
                options.icon(new BitmapDescriptor(bitmap, resourceId));
            }
            return options;
        }

        @Override
        public MarkerOptions[] newArray(int size) {
            return new MarkerOptions[size];
        }
    };
}

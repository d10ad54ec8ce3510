/*
 * Adapts a map marker for the maps-utils clustering library, whose ClusterItem interface it
 * implements, and passes it between components as a Parcelable. Its position comes from the
 * MarkerOptions it wraps, and it also carries an id, brand key, trusted flag and pending action
 * string used to tell confirmed markers from pending ones.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ClusterItem implements Parcelable, com.google.maps.android.clustering.ClusterItem {

    private int id;
    private boolean trusted;
    private String brandKey;
    private MarkerOptions markerOptions;
    private String action;

    public ClusterItem(int id, String brandKey, boolean trusted, String action, MarkerOptions markerOptions) {
        this.id = id;
        this.brandKey =brandKey;
        this.trusted = trusted;
        this.action = action;
        this.markerOptions = markerOptions;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, the action included.
     */
    private ClusterItem(Parcel parcel) {
        id = parcel.readInt();
        brandKey = parcel.readString();
        trusted = parcel.readInt() == 1;
        markerOptions = parcel.readParcelable(MarkerOptions.class.getClassLoader());
        action = parcel.readString();
    }

    public int getId() {
        return id;
    }

    public String getBrandKey() {
        return brandKey;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public String getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(brandKey);
        // Trusted is stored as 1 or -1 and read back as equal to 1.
        parcel.writeInt(trusted ? 1 : -1);
        parcel.writeParcelable(markerOptions, i);
        parcel.writeString(action);
    }

    /**
     * Delegates to the wrapped MarkerOptions, which therefore must be non-null for clustering and
     * hashing.
     */
    @Override
    public LatLng getPosition() {
        return markerOptions.getPosition();
    }

    @Override
    public int hashCode() {
        int HASH_CODE_MULTIPLIER = 17;
        int HASH_CODE_INITIAL_VALUE = 629;

        // Latitude is added to 629 and truncated before the multiply, longitude after; e.g.
        // latitude 40.7 and longitude -74.0 give (int) 669.7 = 669, 669 * 17 = 11373, minus 74 =
        // 11299.
        return  (int) ((int) (
                HASH_CODE_INITIAL_VALUE + getPosition().latitude) * HASH_CODE_MULTIPLIER
                + getPosition().longitude);
    }

    @Override
    public String toString() {
        return " " + id;
    }

    /**
     * Confirmed means trusted, or carrying no pending action at all.
     */
    public boolean isConfirmed() {
        return isTrusted() || getAction() == null;
    }

    public static final Parcelable.Creator<ClusterItem> CREATOR = new Parcelable.Creator<ClusterItem>() {

        public ClusterItem createFromParcel(Parcel parcel) {
            return new ClusterItem(parcel);
        }

        public ClusterItem[] newArray(int size) {
            return new ClusterItem[size];
        }
    };
}

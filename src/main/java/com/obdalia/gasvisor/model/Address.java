/*
 * Holds a postal address with an optional map location, and passes it between Android components
 * as a Parcelable. The parcel carries the id followed by street, city, region, country and zip
 * code, and the Parcel constructor reads them back in that exact order. toString builds display
 * text that drops literal "null" fragments from each part.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

@SuppressWarnings("WeakerAccess")
public class Address implements Parcelable {

    protected String address1;
    protected String city;
    protected String region;
    protected String country;
    protected String zipcode;
    private LatLng location;
    private int addressId;

    public Address() {
    }

    /**
     * The older version's address: street, zip code, city, state (the region) and country.
     */
    public Address(String address, String zipcode, String city, String state, String country) {
        this.address1 = address;
        this.zipcode = zipcode;
        this.city = city;
        this.region = state;
        this.country = country;
    }

    /**
     * Only the first LatLng is kept, and calling this with no location throws
     * ArrayIndexOutOfBoundsException.
     */
    public Address(String address1, String city, String region,
                   String country, LatLng... location) {
        this.address1 = address1;
        this.city = city;
        this.region = region;
        this.country = country;
        this.location = location[0];
    }

    /**
     * Reads fields in the order writeToParcel writes them; changing one side without the other
     * shifts every later field.
     */
    public Address(Parcel parcel) {
        addressId = parcel.readInt();
        address1 = parcel.readString();
        city = parcel.readString();
        region = parcel.readString();
        country = parcel.readString();
        zipcode = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(addressId);
        parcel.writeString(address1);
        parcel.writeString(city);
        parcel.writeString(region);
        parcel.writeString(country);
        parcel.writeString(zipcode);
    }

    /**
     * getStreet and getAddress both return the same field, as getRegion and getState do.
     */
    public String getStreet() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getAddress() {
        return address1;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getState() {
        return region;
    }

    /**
     * Unlike the other getters, a missing country comes back as an empty string rather than null.
     */
    public String getCountry() {
        return country == null ? "" : country;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public int getAddressId() {
        return addressId;
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    @Override
    public String toString() {
        // A newline follows the street when street and city are both set or a region is set, and
        // the region appears only when city is null; each part has "null," , ", null" and "null"
        // removed. For example, street "5 Main St", city "Springfield" and region "IL" give "5
        // Main St\nSpringfield " with a trailing space, because the region slot falls back to a
        // space.
        String address = new StringBuffer()
                .append(address1 != null ? address1.replace("null,", "")
                        .replace(", null","").replace("null","" ) : "")
                .append(address1 != null && city != null || region != null? "\n" : "")
                .append(city != null ? city.replace("null,","")
                        .replace(", null","").replace("null","") : " ")
                .append(region != null && city == null && address1 != null ? "\n" : "")
                .append(region != null && city == null ? region.replace("null,","")
                        .replace(", null","").replace("null","" ): " ")
                .toString().replace(" ,", "");
        return address;
    }

}

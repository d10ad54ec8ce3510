/*
 * Models one gas station: its id and name, address and location, logo and brand, fuel price list,
 * contacts, services, and the URLs for editing its fuels or its details. As a Parcelable,
 * writeToParcel and the private Parcel constructor define one wire layout that must stay in step
 * field for field. CREATOR is the entry point for unparcelling. Whether fuels or the station can
 * be edited is not stored; it is worked out from whether the matching edit URL is present.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdalia.gasvisor.utils.Helper;

import java.util.List;

public class GasStation implements Parcelable {

    private String mId;
    private String mName;
    private Address mAddress;
    private Location mLocation;
    private String mLogoUrl;

    private String mBrand;
    private String mBrandLogoUrl;

    /**
     * Each FuelInfo in this list carries its own price, so FuelCategory.getCheaper can pick from
     * it.
     */
    private List<FuelInfo> mFuelInfoList;
    private String mPhoneNumber;
    private String mEmail;
    private List<GasStationServiceInfo> mGasStationServices;

    private String mEditFuelsUrl;
    private String mEditStationUrl;

    /**
     * A null address or location is replaced with an empty instance, so both are non-null after
     * this constructor. The lists and other strings are stored exactly as given and may be null.
     */
    public GasStation(String id, String name, Address address, Location location,
                      String logoUrl, String brand, String brandLogoUrl, List<FuelInfo> fuelInfoList, String phoneNumber,
                      String email, List<GasStationServiceInfo> gasStationServices, String editFuelUrl, String editStationUrl) {
        mId = id;
        mName = name;
        mAddress = address != null ? address : new Address();
        mLocation = location != null ? location : new Location();
        mLogoUrl = logoUrl;

        mBrand = brand;
        mBrandLogoUrl = brandLogoUrl;

        mFuelInfoList = fuelInfoList;
        mPhoneNumber = phoneNumber;
        mEmail = email;
        mGasStationServices = gasStationServices;

        mEditFuelsUrl = editFuelUrl;
        mEditStationUrl = editStationUrl;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Address getAddress() {
        return mAddress;
    }

    public Location getLocation() {
        return mLocation;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public String getBrand() {
        return mBrand;
    }

    public String getBrandLogoUrl() {
        return mBrandLogoUrl;
    }

    public List<FuelInfo> getFuelInfoList() {
        return mFuelInfoList;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getEmail() {
        return mEmail;
    }

    public List<GasStationServiceInfo> getGasStationServices() {
        return mGasStationServices;
    }

    public String getEditFuelsUrl() {
        return mEditFuelsUrl;
    }

    public String getEditStatinUrl() {
        return mEditStationUrl;
    }

    /**
     * Fuel editing is offered only when an edit URL exists; a null URL and an empty URL both count
     * as absent.
     */
    public boolean isFuelEditable() {
        return !Helper.isNullOrEmpty(mEditFuelsUrl);
    }

    /**
     * Uses the same rule as isFuelEditable, applied to the station edit URL.
     */
    public boolean isStationEditable() {
        return !Helper.isNullOrEmpty(mEditStationUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GasStation> CREATOR = new Creator<GasStation>() {

        @Override
        public GasStation createFromParcel(Parcel source) {
            return new GasStation(source);
        }

        @Override
        public GasStation[] newArray(int size) {
            return new GasStation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        // The nested Address and Location are written with flags 0, not with the caller's flags.
        dest.writeParcelable(mAddress, 0);
        dest.writeParcelable(mLocation, 0);
        dest.writeString(mLogoUrl);

        dest.writeString(mBrand);
        dest.writeString(mBrandLogoUrl);

        // writeTypedList writes a count followed by each element, or a null marker for a null
        // list. Helper.readList on the read side must read back that same layout.
        dest.writeTypedList(mFuelInfoList);
        dest.writeString(mPhoneNumber);
        dest.writeString(mEmail);
        dest.writeTypedList(mGasStationServices);
        dest.writeString(mEditFuelsUrl);
        dest.writeString(mEditStationUrl);
    }

    /**
     * Private, so unparcelling goes through CREATOR. It reads each field in the order
     * writeToParcel writes it. The null replacements from the public constructor are not applied
     * here, so address and location come back as they were parcelled.
     */
    private GasStation(Parcel source) {
        mId = source.readString();
        mName = source.readString();
        mAddress = source.readParcelable(Address.class.getClassLoader());
        mLocation = source.readParcelable(Location.class.getClassLoader());
        mLogoUrl = source.readString();

        mBrand = source.readString();
        mBrandLogoUrl = source.readString();

        // Each list is rebuilt through its element type's CREATOR, which matches the
        // writeTypedList calls in writeToParcel.
        mFuelInfoList = Helper.readList(source, FuelInfo.CREATOR);
        mPhoneNumber = source.readString();
        mEmail = source.readString();
        mGasStationServices = Helper.readList(source, GasStationServiceInfo.CREATOR);
        mEditFuelsUrl = source.readString();
        mEditStationUrl = source.readString();
    }
}

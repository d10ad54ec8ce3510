/*
 * Models an entry shown on the map that holds its fuels, services, a Profile with address and
 * location, a brand, a rating and a tag, on top of the approval and trusted flag from
 * ApprovableObject. Instances come either from the nested Builder, which collects values and hands
 * them to a private constructor, or from a Parcel. The parcel layout in writeToParcel and the
 * Parcel constructor must list the same fields in the same order. Location and address are not
 * stored directly but read through the Profile.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;

public class GeoObject extends ApprovableObject implements Parcelable {

    private int sqliteId;
    private String geoObjectId;
    private ArrayList<Service> services;
    private String name;
    private Fuel [] items;
    private Profile profile;
    private String brandId;
    private boolean deleted;
    private String [] tags = new String[1];
    private double rating;
    private Brand brand;
    private long lastModifiedDate;

    private GeoObject(Parcel parcel) {

        sqliteId = parcel.readInt();
        geoObjectId = parcel.readString();
        name = parcel.readString();
        rating = parcel.readDouble();
        try {
            // readArray always yields an Object[], so copy it into a typed array
            Object[] parcelItems = parcel.readArray(Fuel.class.getClassLoader());
            items = parcelItems != null ? Arrays.copyOf(parcelItems, parcelItems.length, Fuel[].class) : null;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            items = new Fuel[0];
        }
        tags = new String[]{parcel.readString()};
        profile = parcel.readParcelable(Profile.class.getClassLoader());
        // Services are never null after a parcel read: a fresh list is created and filled only
        // when the parcel held one.
        services = new ArrayList<>();
        ArrayList<Service> parcelServices = parcel.readArrayList(Service.class.getClassLoader());
        if (parcelServices != null) {
            services.addAll(parcelServices);
        }
        setTrusted(parcel.readInt() == 1);
        brand = parcel.readParcelable(Brand.class.getClassLoader());
        setApproval(parcel.readParcelable(Approval.class.getClassLoader()));
        lastModifiedDate = parcel.readLong();
    }

    /**
     * Takes the tags array and services list by reference, so later changes to that array or list
     * show up in objects already built.
     */
    private GeoObject(Builder builder) {
        super(builder.approval, builder.isTrusted);
        this.sqliteId = builder.sqliteId;
        this.rating = builder.rating;
        this.geoObjectId = builder.geoObjectId;
        this.name = builder.name;
        this.tags = builder.tags;
        this.items = builder.items;
        this.profile = builder.profile;
        this.services = builder.services;
        this.brand = builder.brand;
        this.lastModifiedDate = builder.lastModifiedDate;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeInt(sqliteId);
        parcel.writeString(geoObjectId);
        parcel.writeString(name);
        parcel.writeDouble(rating);
        parcel.writeArray(items);
        // Only the first tag is written; the Parcel constructor wraps it back into a one-element
        // array.
        parcel.writeString(tags[0]);
        parcel.writeParcelable(profile, i);
        parcel.writeList(services);
        // Trusted goes as 1 or -1 and is read back as equal to 1.
        parcel.writeInt(isTrusted() ? 1 : -1);
        parcel.writeParcelable(brand, i);
        parcel.writeParcelable(getApproval(), i);
        parcel.writeLong(lastModifiedDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getKey() {
        return geoObjectId;
    }

    public int getId() {
        return sqliteId;
    }

    public String getName() {
        return name;
    }

    public Brand getBrand() {
        return brand;
    }

    public String getBrandKey() {
        return brandId;
    }

    /**
     * Returns a copy, so edits to it need setItems to take effect; getServices, by contrast, hands
     * out the stored list itself.
     */
    public ArrayList<Fuel> getFuelList() {
        return items != null ? new ArrayList<>(Arrays.asList(items)) : new ArrayList<>();
    }

    /**
     * The string-resource fallback only covers a null or empty array; a Builder without a tag()
     * call leaves one null element, so this returns null.
     */
    public String getTag() {
        return (tags != null && tags.length > 0 ) ? tags [0] : ContextWrapper.getString(R.string.FUEL_STATION);
    }

    public Profile getProfile() {
        return profile;
    }

    public ArrayList<Service> getServices() {
        return services;
    }

    public double getRating() {
        return rating;
    }

    /**
     * Null when there is no profile or the profile has no address.
     */
    public LatLng getLocation() {
        return (profile != null && profile.getAddress() != null
                ? profile.getAddress().getLocation() : null );
    }

    public Address getAddress() {
        return profile != null ? profile.getAddress() : null;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setId(int id) {
        this.sqliteId = id;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    /**
     * Copies the list into a new array; a null list throws NullPointerException.
     */
    public void setItems(ArrayList<Fuel> fuels) {
        items = new Fuel[fuels.size()];
        fuels.toArray(items);
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public static final Parcelable.Creator<GeoObject> CREATOR = new Parcelable.Creator<GeoObject>() {
        public GeoObject createFromParcel(Parcel source) {
            return new GeoObject(source);
        }

        public GeoObject[] newArray(int size) {
            return new GeoObject[size];
        }
    };

    public static class Builder {
        /**
         * Starts as one null element so tag() can assign slot 0 without allocating.
         */
        private String[] tags = new String[1];
        private String geoObjectId;
        private String name;
        private double rating;
        private Fuel[] items;
        private Profile profile;
        private ArrayList<Service> services;
        private Brand brand;
        private boolean isTrusted;
        private Approval approval;
        private long lastModifiedDate;
        private int sqliteId;

        public Builder id(int id) {
            this.sqliteId = id;
            return this;
        }

        public Builder rating(double rating){
            this.rating = rating;
            return this;
        }

        public Builder key(String geoObjectId) {
            this.geoObjectId = geoObjectId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder tag(String tag) {
            tags[0] = tag;
            return this;
        }

        /**
         * Copies the list into a new array, so later changes to the list do not reach the builder.
         */
        public GeoObject.Builder items(ArrayList<Fuel> items) {
            this.items = new Fuel[items.size()];
            items.toArray(this.items);
            return this;
        }

        public Builder services(ArrayList<Service> services) {
            this.services = services;
            return this;
        }

        public Builder brand(Brand brand) {
            this.brand = brand;
            return this;
        }

        public Builder profile(Profile profile) {
            this.profile = profile;
            return this;
        }

        public Builder trusted(boolean isTrusted) {
            this.isTrusted = isTrusted;
            return this;
        }

        /**
         * A query, not a setter: it returns the location of the profile set so far, or null, and
         * does not return the Builder.
         */
        public LatLng location() {
            return (profile != null && profile.getAddress() != null
                    ? profile.getAddress().getLocation() : null );
        }

        public Builder approval(Approval approval) {
            this.approval = approval;
            return this;
        }

        /**
         * Each call builds a new GeoObject, but all of them share this builder's tags array.
         */
        public GeoObject build() {
            return new GeoObject(this);
        }
    }
}

/*
 * Describes a fuel brand with a local database id, a string key, a name and an image kept inside a
 * Profile. Equality uses the key and name, hashing uses the name only, and the parcel carries id,
 * name, profile and key in that order.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Brand implements Parcelable {

    private int sqliteId;
    private String brandId;
    private Profile profile;
    private String name;
    private boolean deleted;

    /**
     * The argument order differs between constructors: here the key comes first, while the next
     * one takes it last, after the database id.
     */
    public Brand(String brandId, String name, String image) {
        this.brandId = brandId;
        this.name = name;
        profile = new Profile(image);
    }

    public Brand(int sqliteId, String name, String image, String brandId) {
        this.sqliteId = sqliteId;
        this.name = name;
        profile = new Profile(image);
        this.brandId = brandId;
    }

    private Brand(Parcel parcel) {
        sqliteId = parcel.readInt();
        name = parcel.readString();
        profile = parcel.readParcelable(Profile.class.getClassLoader());
        brandId = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(sqliteId);
        parcel.writeString(name);
        parcel.writeParcelable(profile, i);
        parcel.writeString(brandId);
    }

    /**
     * getId is the numeric database id and getKey the string key; they are set separately and
     * neither is derived from the other.
     */
    public int getId() {
        return sqliteId;
    }

    public void setId(int id) {
        this.sqliteId = id;
    }

    public String getKey() {
        return brandId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getImage() {
        return profile !=null ? profile.getImage() : null;
    }

    /**
     * Builds a new Profile rather than updating the existing one.
     */
    public void setImage(String image) {
        this.profile = new Profile(image);
    }

    public static final Parcelable.Creator<Brand> CREATOR = new Parcelable.Creator<Brand>() {
        public Brand createFromParcel(Parcel source) {
            return new Brand(source);
        }

        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };

    /**
     * Only a non-null, non-empty name counts as valid; key and image are not checked.
     */
    public boolean isDataValid() {
        return name != null && name.length() != 0 && !name.isEmpty();
    }

    /**
     * Compares both key and name when both objects have a key, and the name alone otherwise. A
     * null name here throws NullPointerException. hashCode uses the name alone to match.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEquals = false;

        if (object instanceof Brand) {
            Brand entity = (Brand) object;

            if (brandId != null && entity.getKey() != null) {
                isEquals = brandId.equals(entity.getKey()) && name.equals(entity.getName());
            } else {
                isEquals = name.equals(entity.getName());
            }
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}

/*
 * Represents one selectable entry in a filter list, with a name, optional image URL and brand key,
 * and a background color resource tied to its selection. Each public constructor and setIsSelected
 * set the color to R.color.blue03 when selected and R.color.white otherwise, so selection and
 * color stay in step unless setBackgroundColor overrides it. Items are both Serializable and
 * Parcelable; the parcel holds image URL, id, name, brand key, a selection byte and the color,
 * read back in that order.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdalia.gasvisor.R;

import java.io.Serializable;

public class FilterItem implements Serializable, Parcelable {

    private int id;
    private String itemName;
    private boolean isSelected;
    /**
     * Holds a color resource id, not a color value, so it must be resolved through resources
     * before drawing.
     */
    private int backgroundColor;
    private String imageUrl;
    private String brandKey;

    public FilterItem(int id, String itemName, boolean isSelected) {
        this.id = id;
        this.itemName = itemName;
        this.isSelected = isSelected;
        this.backgroundColor = isSelected ? R.color.blue03 : R.color.white;
    }

    /**
     * The two string overloads take their strings in different orders: this one takes image URL
     * then name, the next one brand key, image URL, then name.
     */
    public FilterItem(int id, String imageUrl, String itemName, boolean isSelected) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.itemName = itemName;
        this.isSelected = isSelected;
        this.backgroundColor = isSelected ? R.color.blue03 : R.color.white;
    }

    public FilterItem(int id, String brandKey, String imageUrl, String itemName, boolean isSelected) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.itemName = itemName;
        this.brandKey = brandKey;
        this.isSelected = isSelected;
        this.backgroundColor = isSelected ? R.color.blue03 : R.color.white;
    }

    protected FilterItem(Parcel in) {
        imageUrl = in.readString();
        id = in.readInt();
        itemName = in.readString();
        brandKey = in.readString();
        isSelected = in.readByte() != 0;
        backgroundColor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeInt(id);
        dest.writeString(itemName);
        dest.writeString(brandKey);
        // Selection is written as a byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeInt(backgroundColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the color without touching the selection, so the next setIsSelected call overwrites it.
     */
    public void setBackgroundColor(int background) {
        this.backgroundColor = background;
    }

    public String getItemName() {
        return itemName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
        backgroundColor = isSelected ? R.color.blue03 : R.color.white;
    }

    public static final Parcelable.Creator<FilterItem> CREATOR = new Parcelable.Creator<FilterItem>() {

        @Override
        public FilterItem createFromParcel(Parcel in) {
            return new FilterItem(in);
        }

        @Override
        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }
    };

    public String getBrandKey() {
        return brandKey;
    }

    /**
     * When this item has an image URL, both URL and name must match; otherwise the name alone
     * decides. A null name on this item throws NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEquals = false;

        if (object instanceof FilterItem) {
            FilterItem entity = (FilterItem) object;
            if (imageUrl != null) {
                isEquals = imageUrl.equals(entity.getImageUrl()) && itemName.equals(entity.getItemName());
            } else {
                isEquals = itemName.equals(entity.getItemName());
            }
        }
        return isEquals;
    }

    /**
     * Depends only on the name, which equals always compares, e.g. name hash n gives
     * (n + 629) * 17 + n. Items with equal names therefore hash alike whatever their selection.
     */
    @Override
    public int hashCode() {
        int HASH_CODE_MULTIPLIER = 17;
        int HASH_CODE_INITIAL_VALUE = 629;
        int nameHash = itemName != null ? itemName.hashCode() : 0;

        return  (nameHash +
                HASH_CODE_INITIAL_VALUE) * HASH_CODE_MULTIPLIER
                + nameHash;
    }

    @Override
    public String toString() {
        return " " + itemName;
    }
}

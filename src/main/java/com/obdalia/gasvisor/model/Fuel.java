/*
 * Describes one fuel offer at a station: price, name, update time and a single tag, plus the
 * approval and trusted flag inherited from ApprovableObject. The tag lives in a one-element array,
 * and only that first element is parcelled, compared and returned. Sorting a list of fuels orders
 * them by tag, ignoring case.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class Fuel extends ApprovableObject implements Parcelable, Comparable<Fuel> {

    private String itemId;
    private double price;
    private String name;
    private long updateDate;
    private String [] tags;
    private boolean isNewlyAdded;

    /**
     * Calls no explicit super constructor, so approval starts null and trusted false; itemId and
     * name stay null.
     */
    public Fuel(double price, String tag, long updateDate) {
        this.price = price;
        tags = new String[]{tag};
        this.updateDate = updateDate;
    }

    public Fuel(String itemId, String name, double price, long updateDate, String tags,
                boolean isItemTrusted, Approval fuelApproval) {
        super(fuelApproval, isItemTrusted);
        this.itemId = itemId;
        this.price = price;
        this.name = name;
        this.updateDate = updateDate;
        this.tags = new String[]{tags};
    }

    private Fuel(Parcel parcel) {
        itemId = parcel.readString();
        price = parcel.readDouble();
        name = parcel.readString();
        updateDate = parcel.readLong();
        tags = new String[]{parcel.readString()};
        setTrusted(parcel.readInt() == 1);
        setApproval(parcel.readParcelable(Approval.class.getClassLoader()));
    }

    public static final Parcelable.Creator<Fuel> CREATOR = new Parcelable.Creator<Fuel>() {

        public Fuel createFromParcel(Parcel parcel) {
            return new Fuel(parcel);
        }

        public Fuel[] newArray(int size) {
            return new Fuel[size];
        }
    };

    /**
     * Order must match the Parcel constructor; trusted goes as 1 or -1 and the approval last.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(itemId);
        parcel.writeDouble(price);
        parcel.writeString(name);
        parcel.writeLong(updateDate);
        parcel.writeString(tags[0]);
        parcel.writeInt(isTrusted() ? 1 : -1);
        parcel.writeParcelable(getApproval(), i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getItemId() {
        return itemId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tags != null && tags.length > 0 ? tags[0] : null;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public boolean isNewlyAdded() {
        return isNewlyAdded;
    }

    public void setNewlyAdded(boolean newlyAdded) {
        this.isNewlyAdded = newlyAdded;
    }

    @Override
    public String toString() {
        return "\'" + name + "\'";
    }

    @Override
    public int hashCode() {
        int HASH_CODE_MULTIPLIER = 17;
        int HASH_CODE_INITIAL_VALUE = 629;
        // Price is added to 629 and truncated before the multiply, then the update date is added
        // and the total narrowed to int; e.g. price 1.5 and date 1000 give 630 * 17 + 1000 =
        // 11710.
        return (int) ((int) (HASH_CODE_INITIAL_VALUE + getPrice()) * HASH_CODE_MULTIPLIER
                + getUpdateDate());
    }

    @Override
    public int compareTo(@NonNull Fuel fuel) {
        // Both fuels need a non-null tag, otherwise NullPointerException is thrown.
        return getTag().compareToIgnoreCase(fuel.getTag());
    }
}

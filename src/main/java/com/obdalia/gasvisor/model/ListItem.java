/*
 * Holds one list entry: its id, name, image, address, rating, fuel data, change count and map
 * position, plus the approval state kept by ApprovableObject. New instances come from the nested
 * Builder, which passes the approval and the isTrusted() flag to the parent constructor. Instances
 * are also rebuilt from a Parcel through CREATOR. Identity is the id alone, because equals and
 * hashCode ignore every other field. compareTo orders entries by rating, highest first.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class ListItem extends ApprovableObject implements Parcelable, Comparable<ListItem> {
    private int id;
    private String name;
    private String image;
    private String address;
    private double rating;
    private Fuel fuel;
    private int changesCount;
    private LatLng position;

    /**
     * Android uses this to rebuild entries from a Parcel through the Parcel constructor, and to
     * size typed arrays.
     */
    public static final Creator<ListItem> CREATOR = new Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel source) {
            return new ListItem(source);
        }

        @Override
        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor exactly. Note that
        // changesCount goes before rating, and the boolean is written as an int, 1 or 0.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(address);
        dest.writeInt(changesCount);
        dest.writeDouble(rating);
        dest.writeParcelable(fuel, flags);
        dest.writeParcelable(getApproval(), flags);
        dest.writeParcelable(position, flags);
        dest.writeInt(isTrusted() ? 1 : 0);
    }

    /**
     * Reads fields in the same order as writeToParcel. Approval and the isTrusted() flag are
     * restored through setters, because this constructor does not pass them to the parent
     * constructor.
     */
    public ListItem(Parcel source){
        this.id = source.readInt();
        this.name = source.readString();
        this.image = source.readString();
        this.address = source.readString();
        this.changesCount = source.readInt();
        this.rating = source.readDouble();
        this.fuel = source.readParcelable(Fuel.class.getClassLoader());
        this.setApproval((Approval) source.readParcelable(Approval.class.getClassLoader()));
        this.position = source.readParcelable(LatLng.class.getClassLoader());
        // Any value other than 1 reads back as false.
        this.setTrusted(source.readInt() == 1);
    }

    /**
     * Fields never set on the Builder arrive as Java defaults: 0, 0.0, null or false.
     */
    private ListItem(Builder builder) {
        super(builder.approval, builder.trusted);
        this.id = builder.id;
        this.name = builder.name;
        this.image = builder.image;
        this.address = builder.address;
        this.changesCount = builder.changesCount;
        this.rating = builder.rating;
        this.fuel = builder.fuel;
        this.position = builder.position;
        Log.d("STATION_", "build: " + name + " trusted = " + isTrusted());
    }

    @Override
    public int hashCode(){
        // The hash depends only on id and works out to 411 * id + 10693. For example, id 1 gives
        // 22 + 629 = 651, then 17 * 651 + 37 = 11104, so equal ids always give equal hashes, as
        // equals requires.
        int result = 22 * id + 17 * 37;
        return (17 * result + 37 * id);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if(obj instanceof ListItem) {
            ListItem p = (ListItem) obj;
            return this.id == p.getId();
        }
        return false;
    }

    @Override
    public int compareTo(@NonNull ListItem o) {
        // Sorts in descending order of rating: if this entry has 4.5 and the other has 3.0, the
        // result is -1, so this entry comes first. Equal ratings give 0 even when the ids differ.
        return this.rating > o.getRating() ? -1 : this.rating == o.getRating() ? 0 : 1;
    }

    @Override
    public String toString() {
        // The result has a leading space, so id 42 prints as " 42".
        return " " + id;
    }

    /**
     * A fluent builder in which each setter returns the same Builder. build() accepts any subset
     * of fields.
     */
    public static class Builder{
        private int id;
        private String name;
        private String image;
        private String address;
        private double rating;
        private Fuel fuel;
        private int changesCount;
        private LatLng position;
        private boolean trusted;
        private Approval approval;

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder rating(double rating){
            this.rating = rating;
            return this;
        }

        public Builder trusted(boolean trusted){
            this.trusted = trusted;
            return this;
        }

        public Builder address(String address){
            this.address = address;
            return this;
        }

        public Builder name(String name){
            this.name = name;
            return this;
        }

        public Builder image(String image){
            this.image = image;
            return this;
        }

        public Builder fuel(Fuel fuel){
            this.fuel = fuel;
            return this;
        }

        public Builder position(LatLng position){
            this.position = position;
            return this;
        }

        public Builder changesCount(int changesCount){
            this.changesCount = changesCount;
            return this;
        }

        public Builder approval(Approval approval){
            this.approval = approval;
            return this;
        }

        public ListItem build(){
            return new ListItem(this);
        }
    }

    public int getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getAddress() {
        return address;
    }

    public double getRating() {
        return rating;
    }

    /**
     * Changing the rating changes later compareTo results. A list that is already sorted is not
     * reordered by this call.
     */
    public void setRating(double rating){
        this.rating = rating;
    }

    public Fuel getFuel() {
        return fuel;
    }

    public int getChangesCount() {
        return changesCount;
    }
}

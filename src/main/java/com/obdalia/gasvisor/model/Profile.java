/*
 * Holds a profile with an address, one phone number, at most one email and at most one image URL,
 * and carries them across a Parcel. Each constructor fills a different subset of fields and leaves
 * the rest null. The emails array always has exactly one slot, so getEmail returns null until an
 * email is stored. The image URL is wrapped in an Image, and writeToParcel writes the plain URL
 * back out for the Parcel constructor to rewrap.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Profile implements Parcelable {
    private Address address;
    private String [] emails = new String[1];
    private Image [] images;
    private String phone;

    /**
     * Only the first email is kept. With no email argument, an empty string is stored.
     */
    public Profile(Address address, String phone, String ...email) {
        this.address = address;
        this.phone = phone;
        emails[0] = email.length > 0 ? email[0] : "";
    }

    /**
     * Only the address is set; phone and email stay null.
     */
    public Profile(Address address) {
        this.address = address;
    }

    /**
     * Only the image is set; address, phone and email stay null.
     */
    public Profile(String image){
        images = new Image[1];
        images[0] = new Image(image);
    }

    public Address getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getImage() {
        return images == null || images.length == 0 ? null : images[0].getUrl();
    }

    public void setImage(String image) {
        // Replaces any earlier image rather than adding to it.
        images = new Image[1];
        images[0] = new Image(image);
    }

    public String getEmail() {
        String email = null;
        try{
            email = emails[0];
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }

        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order is address, email, phone, image, and it must match the reads in the Parcel
        // constructor.
        parcel.writeParcelable(address, i);
        parcel.writeString(emails[0]);
        parcel.writeString(phone);
        parcel.writeString(getImage());
    }

    private Profile(Parcel parcel){
        address = parcel.readParcelable(Address.class.getClassLoader());
        emails = new String[]{parcel.readString()};
        phone = parcel.readString();
        String image = parcel.readString();
        // Skipping a null URL leaves images null, so getImage still returns null after a round
        // trip.
        if (image != null) {
            setImage(image);
        }
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel parcel) {

            return new Profile(parcel);
        }

        @Override
        public Profile[] newArray(int i) {
            return new Profile[i];
        }
    };
}

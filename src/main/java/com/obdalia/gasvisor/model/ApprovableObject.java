/*
 * Base for entries that need moderation, pairing an Approval record with a trusted flag; Fuel and
 * GeoObject extend it. onApproved hands the entity to ModerationHelper along with the entity name,
 * index and validity it was given.
 */
package com.obdalia.gasvisor.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdalia.gasvisor.controller.helper.ModerationHelper;

public class ApprovableObject implements Parcelable {

    private Approval approval;
    private boolean trusted;

    public static final Parcelable.Creator<ApprovableObject> CREATOR =
        new Parcelable.Creator<ApprovableObject>() {

        public ApprovableObject createFromParcel(Parcel parcel) {
            return new ApprovableObject(parcel);
        }

        public ApprovableObject[] newArray(int size) {
            return new ApprovableObject[size];
        }
    };

    public ApprovableObject() {

    }

    /**
     * Subclasses call this to set both values at once; the no-argument form leaves approval null
     * and trusted false.
     */
    public ApprovableObject(Approval approval, boolean isTrusted) {
        this.approval = approval;
        this.trusted = isTrusted;
    }

    /**
     * Only the approval travels through this class's parcel code; Fuel and GeoObject write and
     * restore the trusted flag and approval in their own parcel methods.
     */
    private ApprovableObject(Parcel parcel) {
        approval = parcel.readParcelable(Approval.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(approval, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Approval getApproval() {
        return approval;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean isTrusted) {
        trusted = isTrusted;
    }

    public void setApproval(Approval approval) {
        this.approval = approval;
    }

    public void onApproved(Context context, String entityName, int index, boolean isValid) {
        ModerationHelper.approve(context, this, entityName, index, isValid);
    }
}

/*
 * Records a moderation request: what kind of change it is, who created it, and which users
 * approved or rejected it. The voter arrays are stored as plain arrays and exposed as fresh
 * ArrayList copies, so callers must use the setters to change them. approve routes an entity
 * either to the map or to a moderation dialog, using the current activity's fragments. Only the
 * action and id go through a parcel.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.controller.helper.ModerationHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.manager.NavigationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Approval implements Parcelable{

    private String id;
    private Action action;
    private String createdBy;
    private String[] approvedBy;
    private String[] rejectedBy;

    public static final Parcelable.Creator<Approval> CREATOR =
            new Parcelable.Creator<Approval>() {

                public Approval createFromParcel(Parcel parcel) {
                    return new Approval(parcel);
                }

                public Approval[] newArray(int size) {
                    return new Approval[size];
                }
            };

    /**
     * An unrecognised or null action name leaves the action null, which makes toString return
     * null.
     */
    public Approval(String actionName, String createdBy, String id,
                    String[] approvedBy, String[] rejectedBy) {
        this.id = id;
        this.createdBy = createdBy;
        this.action = Action.getAction(actionName);
        this.approvedBy = approvedBy;
        this.rejectedBy = rejectedBy;
    }

    public Approval(Action action, String createdBy) {
        this.action = action;
        this.createdBy = createdBy;
    }

    private Approval(Parcel parcel) {
        action = Action.getAction(parcel.readString());
        id = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null action writes a null string, so the id stays in the slot the reader expects.
        if (action != null) {
            parcel.writeString(action.toString());
        } else {
            parcel.writeString(null);
        }
        parcel.writeString(id);
    }

    /**
     * True when the user created the request or already approved or rejected it, so any earlier
     * vote counts. The creator test needs a non-null name; the list checks use contains on fresh
     * copies.
     */
    public boolean isAuthor(String userName) {

        return (userName != null && createdBy != null && createdBy.equals(userName))
                || getApprovedBy().contains(userName) || getRejectedBy().contains(userName);
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public void setId(String reviewId) {
        this.id = reviewId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Each call copies the array into a new list; changes to that list do not reach this object
     * until passed to setApprovedBy.
     */
    public ArrayList<String> getApprovedBy() {
        return (approvedBy != null ? new ArrayList<>(Arrays.asList(approvedBy)) : new ArrayList<>());
    }

    /**
     * Throws NullPointerException on a null list, since size is called on it directly.
     */
    public void setApprovedBy(List<String> approvedBy) {
        this.approvedBy = approvedBy.toArray(new String[approvedBy.size()]);
    }

    public ArrayList <String> getRejectedBy() {
        return (rejectedBy != null ? new ArrayList<>(Arrays.asList(rejectedBy)) : new ArrayList<String>());
    }

    public void setRejectedBy(ArrayList<String> rejectedBy) {
        this.rejectedBy = rejectedBy.toArray(new String[rejectedBy.size()]);
    }

    /**
     * A GeoObject is shown on the map only when the tabs fragment is found by its tag: the tabs
     * are removed, the map fragment brought forward and told it is back, then the object shown.
     * Any other entity, or a GeoObject with no tabs fragment, opens the moderation dialog, which
     * is the only place index is used.
     */
    public void approve(ApprovableObject entity, int index) {
        TabsFragment tabsFragment = (TabsFragment) ContextWrapper.getActivity().getSupportFragmentManager()
                .findFragmentByTag(ContextWrapper.getString(R.string.tabs_fragment));

        if (entity instanceof GeoObject && tabsFragment != null) {
            NavigationManager.removeFragment(tabsFragment);
            NavigationManager.moveToFragment(MapFragment.getMapFragment(), tabsFragment.getString(R.string.map_fragment));
            MapFragment.getMapFragment().onBackTo();
            MapController.showOnMap((GeoObject)entity);
        } else {
            ModerationHelper.showModerationDialog(entity, index);
        }
    }

    @Override
    public String toString() {
        return action != null ? action.toString() + ", id = " + id : null;
    }
}

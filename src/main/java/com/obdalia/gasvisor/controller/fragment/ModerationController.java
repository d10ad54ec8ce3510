/*
 * Drives a moderation dialog for one pending change, either a station (GeoObject) or a fuel price
 * (Fuel). The constructor reads the object, its list position and the station id from the dialog
 * arguments, wires the confirm and remove buttons, and shows a message that matches the change's
 * action. A click checks authorization and then posts a moderation request carrying the approval
 * id. On success the object applies the server result, the dialog closes, and the matching list
 * item is refreshed, along with the map for stations. Rejecting a price edit opens a price editor
 * instead of sending a request.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.dialog.EditPriceDialog;
import com.obdalia.gasvisor.dialog.ModerationDialog;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.ApprovableObject;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.task.ModerateChangesTask;

public class ModerationController implements View.OnClickListener {

    private ModerationDialog dialog;
    private int geoId;
    private int position;
    private ApprovableObject object;

    public ModerationController(ModerationDialog dialog, View view, Bundle bundle) {
        this.dialog = dialog;
        // The creator of the dialog must supply "object", "position" and "geoId"; a missing int
        // reads back as 0.
        object = bundle.getParcelable("object");
        position = bundle.getInt("position");
        geoId = bundle.getInt("geoId");
        initWidgets(view);
        displayAlert(view, object);
    }

    private void initWidgets(View view) {
        view.findViewById(R.id.item_remove).setOnClickListener(this);
        view.findViewById(R.id.item_confirm).setOnClickListener(this);
    }

    private void displayAlert(View view, ApprovableObject object) {
        TextView itemAddress = (TextView) view.findViewById(R.id.item_message);
        // Stations have only two messages, so any action other than add is shown as deleted; other
        // objects also get a separate text for change.
        if (object instanceof GeoObject) {
            itemAddress.setText(object.getApproval().getAction() == Action.add
                    ? dialog.getContext().getString(R.string.station_message_added)
                    : dialog.getContext().getString(R.string.station_message_deleted));
        } else {
            itemAddress.setText(object.getApproval().getAction() == Action.add
                    ? dialog.getContext().getString(R.string.approval_message_added)
                    : object.getApproval().getAction() == Action.change
                    ? dialog.getContext().getString(R.string.approval_message_edited)
                    : dialog.getContext().getString(R.string.approval_message_deleted));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_remove:
                approve(false);
                break;
            case R.id.item_confirm:
                approve(true);
                break;
        }
    }

    /**
     * Confirm always sends a request. Remove sends a rejection for a station or for a fuel add or
     * delete, but for a fuel change it closes this dialog and opens EditPriceDialog with the same
     * object under "fuel". On remove, an object that is neither a GeoObject nor a Fuel triggers
     * nothing.
     */
    private void approve(boolean isConfirm) {
        if (new UserService(dialog.getContext()).isUserAuthorized()) {
            if (isConfirm) {
                makeRequest(true);
            } else if (object instanceof GeoObject) {
                makeRequest(false);
            } else if (object instanceof Fuel) {
                if (object.getApproval().getAction() == Action.change) {
                    dialog.onDestroy();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("fuel", object);
                    // This local shadows the field, which was already closed just above.
                    EditPriceDialog dialog = new EditPriceDialog();
                    dialog.setArguments(bundle);
                    dialog.show(ContextWrapper.getActivity().getSupportFragmentManager(), "EditPriceDialog");
                } else {
                    makeRequest(false);
                }
            }
        } else {
            dialog.onDestroy();
            DialogManager.onlyForAuthorizedAlert();
        }
    }

    private void makeRequest(boolean isConfirm) {
        // Only the view is torn down here; the dialog object is still needed for its context until
        // onApproved closes it.
        dialog.onDestroyView();
        FlurryTracker.moderateEvent(object, isConfirm);
        // postRequest can return null, and then no request is sent even though the tracking event
        // above was already logged.
        ModerateChangesTask task = ModerateChangesTask.postRequest(dialog.getContext(), isConfirm);
        if (task != null) {
            task.setStatusListener(new ModerateChangesTask.StatusListener() {
                @Override
                public void onSuccess(boolean isConfirm, String jsonString) {
                    onApproved(isConfirm, jsonString);
                }
            });
            // The approval id is the only task argument; the confirm flag was fixed in postRequest
            // and is handed back through onSuccess.
            task.execute(object.getApproval().getId());
        }
    }

    private void onApproved(boolean isConfirm, String jsonString) {
        // The object updates itself from the server JSON before the dialog is destroyed, while
        // dialog.getContext() is still available.
        object.onApproved(dialog.getContext(), jsonString, geoId, isConfirm);
        dialog.onDestroy();
        updateView(isConfirm);
    }

    private void updateView(boolean isConfirm) {
        if (object instanceof Fuel) {
            updateFuelItem(isConfirm);
        } else if (object instanceof GeoObject) {
            updateGeoItem(isConfirm);
        }
    }

    private void updateFuelItem(boolean isConfirm) {
        try {
            FragmentManager fragmentManager = ContextWrapper.getActivity().getSupportFragmentManager();
            // Finds the open station screen by tag and drills down to its prices list to update
            // the row at position. A missing link anywhere in that chain throws a
            // NullPointerException, which is caught and logged, so the approval stands but the
            // list is not refreshed.
            StationFragment fragment = (StationFragment) fragmentManager
                    .findFragmentByTag(dialog.getContext().getString(R.string.station_fragment));
            fragment.getController().getPagerAdapter().getPricesFragment().getController()
                    .updateItem(position, isConfirm);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void updateGeoItem(boolean isConfirm) {
        try {
            FragmentManager fragmentManager = ContextWrapper.getActivity().getSupportFragmentManager();
            // The tabs list is updated only if that fragment exists, but the visible-region
            // station search reruns either way so the map reflects the decision.
            Fragment fragment = fragmentManager.findFragmentByTag(dialog.getContext().getString(R.
                    string.tabs_fragment));
            if (fragment != null) {
                ((TabsFragment) fragment).getController().updateItem(position, isConfirm);
            }
            MapFragment.getMapFragment().getController().searchStationsForVisibleRegion(false, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

}

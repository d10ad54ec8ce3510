/*
 * Builds the station detail action bar from the station and list position passed in the fragment's
 * arguments. It shows the station name, shows a remove item only for trusted stations, and tints
 * the whole action bar by whether the station is one of the signed-in user's favourites. Its items
 * go back, start navigation to the station, or open a delete dialog for authorized users.
 */
package com.obdalia.gasvisor.controller.action_bar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.controller.validation.ValidationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.GeoObject;

public class StationActionBarController implements ActionBarBuilder, View.OnClickListener {

    private GeoObject gasStation;
    /**
     * Stays -1 when reading the arguments fails before the position is read.
     */
    private int position = -1;
    private ActionBar actionBar;

    /**
     * Any exception while reading the arguments, such as null arguments, is printed and replaced
     * by a default GeoObject from its builder. A missing gasStation key that raises no exception
     * leaves the field null, which manageActionBar checks for.
     */
    public StationActionBarController(Fragment fragment, ActionBar actionBar) {
        this.actionBar = actionBar;
        try {
            gasStation = fragment.getArguments().getParcelable("gasStation");
            position = fragment.getArguments().getInt("position");
        } catch (Exception e) {
            e.printStackTrace();
            gasStation = new GeoObject.Builder().build();
        }
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int resource) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(resource, null);

        viewGroup.findViewById(R.id.back_action_station).setOnClickListener(this);
        viewGroup.findViewById(R.id.direction_station_icon).setOnClickListener(this);

        ImageView removeView = (ImageView) viewGroup.findViewById(R.id.item_remove);
        TextView name = (TextView) viewGroup.findViewById(R.id.station_name_action_icon);

        name.setOnClickListener(this);
        removeView.setOnClickListener(this);

        if (gasStation != null) {
            if (gasStation.isTrusted()) {
                removeView.setVisibility(View.VISIBLE);
            }
            name.setText(ValidationController.checkStationName(gasStation.getName()));

            // The favourite check needs an authorized user. The station's id from GeoObjectService
            // is narrowed to int and looked up with that user's id, and the result picks one of
            // two fixed background colors for the action bar itself rather than for the inflated
            // view.
            if (new UserService(ContextWrapper.getActivity()).isUserAuthorized() && new GeoObjectService(ContextWrapper.getActivity()).isFavourite((int) new GeoObjectService(ContextWrapper.getActivity()).getIdOf(gasStation), new UserService(ContextWrapper.getActivity()).getAuthorizedUser().getId())) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF5252")));
            } else {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF41B9E5")));
            }
        }

        return viewGroup;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_action_station:
                ContextWrapper.getActivity().onBackPressed();
                break;

            case R.id.station_name_action_icon:
                ContextWrapper.getActivity().onBackPressed();
                break;

            case R.id.direction_station_icon:
                NavigationManager.launchGoogleNavigation(gasStation);
                break;

            // Removal opens a delete dialog that receives the station and its position, while
            // users who are not authorized get an alert instead.
            case R.id.item_remove:
                if (new UserService(ContextWrapper.getActivity()).isUserAuthorized()) {
                    DialogManager.deleteStationDialog(ContextWrapper.getActivity(), gasStation, position);
                } else {
                    DialogManager.onlyForAuthorizedAlert();
                }
                break;
        }
    }
}

/*
 * Shows the user's favourite places as swipeable RecyclerView rows with a name and address.
 * Tapping a row's surface leaves the favourites screen for the map fragment and centres the camera
 * on that place. Tapping the revealed bottom layout deletes the place through GeoObjectService and
 * asks FavouritePlacesController to rebuild the adapter. The list passed to the constructor is
 * used directly as the data source, and the library's item manager tracks each row's swipe state.
 */
package com.obdalia.gasvisor.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.FavouritePlacesController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Place;
import com.obdalia.gasvisor.service.UpdateService;

import java.util.List;

public class PlacesListAdapter extends RecyclerSwipeAdapter<PlacesListAdapter.ViewHolder> {

    private LayoutInflater lInflater;
    /**
     * Held by reference; a null list is reported as zero items by getItemCount.
     */
    private List<Place> placeList;
    private FavouritePlacesController controller;
    /**
     * Written and read only through setPosition and getPosition; binding and clicks in this
     * adapter do not use it.
     */
    private int position;

    public PlacesListAdapter(FavouritePlacesController controller, List<Place> placeList) {
        this.controller = controller;
        this.placeList = placeList;
    }


    /**
     * Looks up the row's child views once per inflation, so binding only sets text and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View viewHolder;
        public TextView placeName;
        public TextView address;
        public SwipeLayout swipeLayout;
        public RelativeLayout bottomLayout;

        public ViewHolder(View view) {
            super(view);
            viewHolder = view;
            placeName = (TextView) view.findViewById(R.id.item_place_name);
            address = (TextView) view.findViewById(R.id.item_place_address);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
            bottomLayout = (RelativeLayout) view.findViewById(R.id.layout_reject);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and no root, so the row is not attached to the parent
        // here.
        View view = lInflater
                .from(parent.getContext()).inflate(R.layout.item_favourite_place, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Place place = placeList.get(position);
        holder.placeName.setText(place.getName());
        holder.address.setText(place.getAddress());
        // Listeners are reattached on every bind, so a recycled holder always acts on the place
        // now at this position.
        onBindSwipeLayout(holder, place);
        // Lets the swipe library restore or close the open state of this reused row.
        mItemManger.bindView(holder.itemView, position);
    }

    private void onBindSwipeLayout(ViewHolder holder, Place place) {
        // PullOut mode makes the bottom layout slide in together with the surface rather than lie
        // beneath it.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        //add drag edge.(If the BottomView has 'layout_gravity' attribute, this line is unnecessary)
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.layout_reject));

        //handling clicks, focus on the surface items.
        holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the map in this order: drop the fragment tagged as favourites, show
                // the shared map fragment, restore its action bar, apply the two route-mode
                // settings, then centre the camera on the place.
                NavigationManager
                        .removeFragment(ContextWrapper.getActivity().getSupportFragmentManager()
                        .findFragmentByTag(ContextWrapper.getString(R.string.favourites_fragment)));
                NavigationManager
                        .moveToFragment(MapFragment.getMapFragment(), ContextWrapper.getString(R.string.map_fragment));
                MapFragment.getMapFragment().setActionBar(MapFragment.getMapFragment().getController(), MapFragment.getMapFragment().getInflater());
                MapFragment.getMapFragment().getController().getRouteModeHelper().setRouteMode(false, true);
                MapFragment.getMapFragment().getController().setRouteMode(true);
                MapFragment.getMapFragment().getController().moveCameraTo(place.getPosition());
            }
        });

        holder.bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PLACE_", "onCLick");
                UserService userService = new UserService(ContextWrapper.getActivity());
                boolean isAuthorized = userService.isUserAuthorized();
                // Deletion needs a signed-in user and no running UpdateService. A signed-in user
                // who taps during an update gets neither a deletion nor a dialog.
                if(isAuthorized && !UpdateService.isRunning(ContextWrapper.getActivity())) {
                    GeoObjectService service = new GeoObjectService(ContextWrapper.getActivity());
                    service.removePlace(place, userService.getUserId());
                    // The controller rebuilds the adapter so the removed place disappears from the
                    // list.
                    controller.updateAdapter();
                }else{
                    if(!isAuthorized) {
                        DialogManager.onlyForAuthorizedAlert();
                    }
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an item's id shifts when an item above it is removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // Starts at 0 and is returned from finally, so a null placeList yields an empty list
        // instead of an exception.
        int size = 0;
        try {
            size = placeList.size();
        }catch (NullPointerException ex){}finally {
            return size;
        }
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout id, which the item manager uses to find the swipe
        // view in each row.
        return R.id.swipeLayout;
    }

}

/*
 * Lists the user's saved routes as swipeable rows showing origin, destination, distance and
 * station count. Tapping a row's surface displays the route; when either end is the current
 * location, GPS and internet are checked first. displayRoute then switches from the list to the
 * map fragment and hands the route to RouteManager. Clicks on the swipe layout delete the route
 * through RoutesService and ask the fragment's controller to reload the list. The hosting
 * SavedRoutesFragment supplies context, strings and controller throughout, so it must stay
 * attached while rows are bound or clicked.
 */
package com.obdalia.gasvisor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.LocationController;
import com.obdalia.gasvisor.controller.StationController;
import com.obdalia.gasvisor.db.service.RoutesService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.SavedRoutesFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.manager.RouteManager;
import com.obdalia.gasvisor.model.Route;
import com.obdalia.gasvisor.service.UpdateService;

import java.util.ArrayList;
import java.util.List;

public class SavedRoutesAdapter extends RecyclerSwipeAdapter<SavedRoutesAdapter.ViewHolder>  {

    private LayoutInflater lInflater;
    /**
     * The constructor's raw ArrayList is stored as is. Entries are read as Route in
     * onBindViewHolder, and a null list counts as empty.
     */
    private List<Route> routes;
    private SavedRoutesFragment fragment;

    public SavedRoutesAdapter(ArrayList routes, SavedRoutesFragment fragment) {
        this.routes = routes;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = lInflater
                .from(parent.getContext()).inflate(R.layout.item_saved_routes_list, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Route route = routes.get(position);
        holder.routeStartAddress.setText(route.getOriginAddress());
        holder.routeEndAddress.setText(route.getDestinationAddress());
        // Builds the text as the distance, a space, the km label, a comma, then the station count;
        // StationController decides how each number looks.
        holder.routeInfo.setText(StationController.formatDistance(route.getDistance()) + " " +
                fragment.getString(R.string.km) + ", " + StationController.formatStationsCount(fragment.getContext(), route.getStationsCount()));
        // Listeners are reattached on every bind, so a recycled row acts on the route now at this
        // position.
        onBindSwipeLayout(holder, route);
        // Lets the swipe library restore or close this row's open state after reuse.
        mItemManger.bindView(holder.itemView, position);
    }

    private void onBindSwipeLayout(final ViewHolder holder, final Route route) {
        // PullOut mode slides the bottom layout in together with the surface.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        //add drag edge.(If the BottomView has 'layout_gravity' attribute, this line is unnecessary)
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.layout_reject));

        //handling clicks, focus on the surface items.
        holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Compares each end with the my-location label, ignoring case. A route that
                // depends on the live position needs GPS and a connection before it is drawn; any
                // other route is drawn at once.
                if(route.getOriginAddress().equalsIgnoreCase(fragment.getString(R.string.my_location))
                    || route.getDestinationAddress().equalsIgnoreCase(fragment.getString(R.string.my_location))) {
                    // GPS is checked before internet, so with both off only the GPS dialog
                    // appears.
                    if (!LocationController.isGpsEnabled(fragment.getContext())) {
                        DialogManager.gpsAlert();
                    } else if(!InternetController.isInternetConnection()) {
                        DialogManager.internetConnectionAlert(true, fragment.getString(R.string.no_internet_connection));
                    }else {
                        displayRoute(route);
                    }
                }else{
                    displayRoute(route);
                }
            }
        });

        // Deletes the route only for a signed-in user while no UpdateService is running. A
        // signed-in user who clicks during an update gets neither a deletion nor a dialog.
        holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserService userService = new UserService(fragment.getContext());
                boolean isAuthorized = userService.isUserAuthorized();
                if(isAuthorized && !UpdateService.isRunning(fragment.getContext())) {
                    RoutesService routesService = new RoutesService(fragment.getContext());
                    routesService.delete(route, userService.getUserId());
                    // Reloads the list through the controller so the deleted route leaves the
                    // screen.
                    fragment.getController().setRoutesList();
                }else{
                    if(!isAuthorized) {
                        DialogManager.onlyForAuthorizedAlert();
                    }
                }
            }
        });
    }

    /**
     * Removes the fragment tagged as favourites and shows the shared map fragment. RouteManager
     * then draws the route through the map's controller, and the map's action bar is set last.
     */
    private void displayRoute(Route route) {
        NavigationManager
                .removeFragment(fragment.getActivity().getSupportFragmentManager()
                        .findFragmentByTag(fragment.getString(R.string.favourites_fragment)));
        NavigationManager
                .moveToFragment(MapFragment.getMapFragment(), fragment.getString(R.string.map_fragment));
        RouteManager.displayRoute(MapFragment.getMapFragment().getController(), route);
        MapFragment.getMapFragment().setActionBar(MapFragment.getMapFragment().getController(), MapFragment.getMapFragment().getInflater());
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift when earlier routes are removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // Starts at 0 and is returned from finally, so a null routes list counts as empty instead
        // of throwing.
        int size = 0;
        try {
            size = routes.size();
        }catch (NullPointerException ex){}finally {
            return size;
        }
    }

    /**
     * An inner class, so each holder keeps a reference to its adapter. It caches the row's views
     * once per inflation.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View viewHolder;
        public SwipeLayout swipeLayout;
        public RelativeLayout bottomLayout;
        public TextView routeStartAddress;
        public TextView routeEndAddress;
        public TextView routeInfo;

        public ViewHolder(View view) {
            super(view);
            viewHolder = view;
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
            bottomLayout = (RelativeLayout) view.findViewById(R.id.layout_reject);
            routeStartAddress = (TextView) view.findViewById(R.id.item_start_address);
            routeEndAddress = (TextView) view.findViewById(R.id.item_destination_address);
            routeInfo = (TextView) view.findViewById(R.id.item_saved_route_info);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row shares this SwipeLayout id, which the item manager uses to locate the swipe
        // view.
        return R.id.swipeLayout;
    }
}

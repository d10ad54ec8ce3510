/*
 * Binds a list of favourite stations into swipeable rows. Each row shows a name, an address, a
 * change-count badge and an icon, and swiping from the right reveals a favourite panel coloured by
 * the stored favourite state. Tapping the row surface loads the full station from the database and
 * opens a station fragment. Tapping the panel removes the station from favourites in the database,
 * then from the list through removeAt. The adapter works on the caller's own list, so removeAt and
 * addItems change that list too, and each bind creates the user and station services used by both
 * click handlers.
 */
package com.obdalia.gasvisor.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.ListItem;
import com.obdalia.gasvisor.service.UpdateService;

import java.util.ArrayList;

/**
 * Adapter used for displaying favourites stations list
 */
public class FavouritesStationsAdapter extends RecyclerSwipeAdapter<FavouritesStationsAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller's list, held by reference rather than copied, so removeAt and addItems change it
     * in place.
     */
    private ArrayList<ListItem> geoObjectList;
    /**
     * Only stored and returned by setPosition and getPosition; the bind code works from its own
     * position parameters.
     */
    private int position;
    private LayoutInflater lInflater;

    public FavouritesStationsAdapter(Context context, ArrayList<ListItem> geoObjectList) {

        this.geoObjectList = geoObjectList;
        this.context = context;
    }

    /**
     * Inflates item view from layout resource
     *
     * @param parent   - root view
     * @param viewType - type of view
     * @return holder for the inflated view
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params but leaves attaching it to RecyclerView.
        View stationLayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_station_list, parent, false);

        ViewHolder viewHolder = new ViewHolder(stationLayout);

        return viewHolder;
    }

    /**
     * Set view content depends on data from loaded item
     *
     * @param holder   - initialized views' holder
     * @param position - position in list
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final ListItem item = geoObjectList.get(position);

        holder.stationName.setText(item.getName());

        holder.address.setText(item.getAddress());

        // Both branches set visibility because holders are recycled: without the GONE branch, a
        // row with zero changes could show a badge left from an earlier binding.
        if (item.getChangesCount() != 0) {
            holder.itemChanges.setVisibility(View.VISIBLE);
            holder.itemChanges.setText(String.valueOf(item.getChangesCount()));
        } else {
            holder.itemChanges.setVisibility(View.GONE);
        }

        if (item.getImage() != null) {
            BitmapController.displayStationBitmap(context, item.getImage(), holder.stationIcon);
        }

        // Favourite styling and click handlers are set on every bind, replacing the listeners of
        // whatever row this holder showed before.
        onBindSwipeLayout(holder, item, position);

        // Lets the swipe library's item manager restore this position's open or closed state on
        // the recycled row.
        mItemManger.bindView(holder.itemView, position);
    }

    /**
     * Bind content to swipe layout
     *
     * @param holder   - initialized views' holder
     * @param item     - geoObject loaded from DB
     * @param position - position in list
     */
    private void onBindSwipeLayout(final ViewHolder holder, final ListItem item, final int position) {
        // PullOut slides the hidden panel in beside the surface; dragging from the right edge
        // reveals the favourite panel, which is the same view as holder.bottomLayout.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.layout_favourite));

        // Both services are captured by the click listeners below, so each click uses the
        // instances made for this bind.
        final UserService userService = new UserService(context);
        final GeoObjectService geoObjectService = new GeoObjectService(context);
        //display favourite indicator if station marked as favourite
        if (userService.isUserAuthorized() && geoObjectService.isFavourite(item.getId(), userService.getUserId())) {

            // Red marks a stored favourite; a user who is not authorised always gets the blue,
            // border-icon state.
            holder.favouriteIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
            holder.bottomLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
            holder.setAsFavourite.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_favorite_white_48dp));
        } else {

            holder.favouriteIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
            holder.bottomLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
            holder.setAsFavourite.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_favorite_border_white_48dp));
        }
        //open station detail view
        holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StationFragment stationFragment = new StationFragment();

                Bundle arguments = new Bundle();
                // The row only carries a summary, so the full station is reloaded by id before it
                // is handed to the fragment.
                GeoObject station = geoObjectService.getById(item.getId());

                arguments.putParcelable("gasStation", station);
                arguments.putInt("currentItem", 1);
                LatLng currentLocation = GasVisorApp.getLocation();
                // The location is read from the app-wide value at click time, not at bind time.
                arguments.putParcelable("currentLocation", currentLocation);
                stationFragment.setArguments(arguments);
                //Open station fragment
                NavigationManager.addFragment(stationFragment, context.getString(R.string.station_fragment));
            }
        });
        //handle click on remove from favourites action for current station
        holder.bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check whether user has been authorized in application and close panel actions if it true
                if (userService.isUserAuthorized()) {

                    // While UpdateService is running the click is ignored: nothing is removed and
                    // the panel stays open.
                    if (!UpdateService.isRunning(context)) {

                        int userId = userService.getUserId();
                        //remove from favourites action
                        if (geoObjectService.isFavourite(item.getId(), userId)) {

                            // Favourite status is checked again at click time, so a station
                            // already removed elsewhere is left alone; the database row goes
                            // first, then the panel is restyled and the list entry dropped.
                            geoObjectService.removeFromFavourites(item.getId(), userId);

                            holder.favouriteIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
                            holder.bottomLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
                            holder.setAsFavourite.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_favorite_border_white_48dp));

                            // position was captured when this row was bound; the full rebind in
                            // removeAt refreshes the captured positions of the remaining rows.
                            removeAt(position);
                            holder.swipeLayout.close();
                        }
                    }
                } else if (!userService.isUserAuthorized()) {

                    // Users who are not authorised get an alert and no change is made.
                    DialogManager.onlyForAuthorizedAlert();
                }
            }
        });
    }

    /**
     * Get item id
     *
     * @param position - position in list
     * @return - position used as item id
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when an earlier item is removed.
        return position;
    }

    @Override
    public int getItemCount() {
        int count;

        // A null list counts as empty instead of throwing.
        try {
            count = geoObjectList.size();

        } catch (NullPointerException e) {
            count = 0;
        }
        return count;
    }

    /**
     * Get list item description
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView stationName;
        public TextView address;
        public TextView distance;
        public ImageView stationIcon;
        public TextView lastUpdate;
        public TextView largeText;
        public RelativeLayout priceLayout;

        public RelativeLayout bottomLayout;
        public RelativeLayout favouriteIndicator;
        public LinearLayout surfaceLayout;
        public ImageView setAsFavourite;
        public TextView itemChanges;
        public SwipeLayout swipeLayout;
        public View viewHolder;

        public ViewHolder(View itemView) {
            // Views are looked up once per holder and reused on every rebind.
            super(itemView);
            viewHolder = itemView;
            stationName = itemView.findViewById(R.id.item_name);
            address = itemView.findViewById(R.id.item_info);
            distance = itemView.findViewById(R.id.item_distance);
            stationIcon = itemView.findViewById(R.id.item_image);
            largeText = itemView.findViewById(R.id.item_price);
            priceLayout = itemView.findViewById(R.id.layout_price);
            lastUpdate = itemView.findViewById(R.id.item_date);
            swipeLayout = itemView.findViewById(R.id.swipeLayout);
            bottomLayout = itemView.findViewById(R.id.layout_favourite);
            surfaceLayout = itemView.findViewById(R.id.layout_background);
            setAsFavourite = itemView.findViewById(R.id.item_favourite);
            favouriteIndicator = itemView.findViewById(R.id.item_indicator);
            itemChanges = itemView.findViewById(R.id.item_changes);

        }
    }

    public void removeAt (int position){

        // An in-range position removes that entry; an out-of-range one on a non-empty list removes
        // the last entry instead, e.g. size 3 and position 5 removes index 2.
        if(position < geoObjectList.size())
            geoObjectList.remove(position);

        else if(position >= geoObjectList.size() && geoObjectList.size() != 0)
            geoObjectList.remove(geoObjectList.size() - 1);

        // notifyItemRemoved animates the removal, and notifyDataSetChanged rebinds every row so
        // the positions captured by click listeners match the shortened list.
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<ListItem> geoObjects) {

        // Size is read before addAll so the insert range starts at the first new index: 4 existing
        // items plus 3 new ones notifies positions 4 to 6.
        int startSize = geoObjectList.size();

        geoObjectList.addAll(geoObjects);

        notifyItemRangeInserted(startSize,geoObjects.size());
    }

    public void setPosition(int position){
        this.position = position;
    }

    public int getPosition(){
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout id, which the swipe library uses to find the layout
        // inside a row.
        return R.id.swipeLayout;
    }
}

/*
 * Displays station rows in a RecyclerView whose rows swipe right-to-left to reveal a favourite
 * button. The type given at construction picks what each row's large text shows: distance, fuel
 * price or rating. Rows that are not trusted and carry someone else's approval are tinted by the
 * approval action. A tap either opens the station fragment or hands the object to its approval,
 * whose result returns through setItem to drop or keep the row. The caller's list is held by
 * reference and changed in place by the set, remove, sort and addAll methods, each followed by the
 * matching notify call.
 */
package com.obdalia.gasvisor.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.obdalia.gasvisor.controller.StationController;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.manager.DateManager;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.manager.TagManager;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.ListItem;
import com.obdalia.gasvisor.service.UpdateService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StationsAdapter extends RecyclerSwipeAdapter<StationsAdapter.ViewHolder> {

    /**
     * Rows in display order; every mutating method below also notifies the RecyclerView, so the
     * list and the views stay in step.
     */
    private ArrayList<ListItem> list;

    private Activity activity;

    /**
     * Selects the sort-specific data in displaySortingData: 1 distance, 2 price, 3 rating; any
     * other value leaves those views as inflated or as a recycled row left them.
     */
    private int type;

    /**
     * Chooses the distance text size: 15 when true, 18 otherwise.
     */
    private boolean isScreenSmall;

    /**
     * Current user's email, read once here; compared with an approval's author and recorded as
     * approver or rejecter in setItem.
     */
    private String userName;

    /**
     * Captured once, so distances do not follow later location changes; null skips distance
     * binding entirely.
     */
    private LatLng myLocation;

    public StationsAdapter(Activity activity, ArrayList<ListItem> list, int type) {
        this.list = list;
        this.activity = activity;
        this.type = type;
        userName = new UserService(activity).getUserEmail();
        myLocation = GasVisorApp.getLocation();
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Density below 3.0 counts as small, e.g. 2.0 gives 15sp distance text, 3.0 gives
            // 18sp.
            isScreenSmall = metrics.density < 3.0f;
        } catch (NullPointerException e) {
            e.printStackTrace();
            // If the window manager chain yields null, the larger text size is used.
            isScreenSmall = false;
        }
    }

    /**
     * Caches the views of one item_station_list row so binding does not search the tree each time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View viewHolder;
        public TextView itemName;

        public TextView itemAddress;

        public TextView smallText, largeText, itemDate, itemTag, itemUnits, itemChanges;

        public ImageView itemIcon, itemAction, itemAlert, itemFavourite;

        public RelativeLayout layoutPrice, layoutFavourite, indicatorFavourite;

        public SwipeLayout swipeLayout;

        public LinearLayout layoutBackground;

        public ViewHolder(View v) {
            super(v);
            viewHolder = v;
            itemName = (TextView) v.findViewById(R.id.item_name);
            itemAddress = (TextView) v.findViewById(R.id.item_info);
            smallText = (TextView) v.findViewById(R.id.item_distance);
            itemIcon = (ImageView) v.findViewById(R.id.item_image);
            largeText = (TextView) v.findViewById(R.id.item_price);
            itemUnits = (TextView) v.findViewById(R.id.item_units);
            layoutPrice = (RelativeLayout) v.findViewById(R.id.layout_price);
            itemAlert = (ImageView) v.findViewById(R.id.item_alert);
            itemDate = (TextView) v.findViewById(R.id.item_date);
            itemAction = (ImageView) v.findViewById(R.id.item_action);
            itemTag = (TextView) v.findViewById(R.id.item_tag);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipeLayout);
            layoutFavourite = (RelativeLayout) v.findViewById(R.id.layout_favourite);
            layoutBackground = (LinearLayout) v.findViewById(R.id.layout_background);
            itemFavourite = (ImageView) v.findViewById(R.id.item_favourite);
            indicatorFavourite = (RelativeLayout) v.findViewById(R.id.item_indicator);
            itemChanges = (TextView) v.findViewById(R.id.item_changes);
        }
    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_station_list, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Sort data is written before highlight because highlight recolours largeText; the swipe part
     * goes last so click listeners capture this bind's position.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final ListItem item = list.get(position);
        holder.itemName.setText(item.getName());
        holder.itemAddress.setText(item.getAddress());

        BitmapController.displayStationBitmap(activity, item.getImage(), holder.itemIcon);

        displaySortingData(holder, item);

        highlight(holder, item);

        displayChangesAlert(holder, item);

        onBindSwipeLayout(holder, item, position);

        // Lets the swipe library's item manager track this row's swipe state by position, since
        // row views are recycled.
        mItemManger.bindView(holder.itemView, position);
    }

    private void highlight(ViewHolder holder, ListItem item) {
        // Untrusted rows with an approval by the current user look trusted, as do trusted rows and
        // untrusted rows with no approval; only untrusted rows with another user's approval get
        // the unconfirmed look.
        if (!item.isTrusted() && item.getApproval() != null && item.getApproval().isAuthor(userName))
            highlightAsTrusted(holder);
        else if (!item.isTrusted() && item.getApproval() != null)
            highlightAsUnconfirmed(holder, item);
        else
            highlightAsTrusted(holder);
    }

    private void displayChangesAlert(ViewHolder holder, ListItem item) {
        // The badge appears only for trusted items with a non-zero change count, and is hidden
        // otherwise so a recycled row does not keep an old count.
        if (item.getChangesCount() != 0 && item.isTrusted()) {
            holder.itemChanges.setVisibility(View.VISIBLE);
            holder.itemChanges.setText(String.valueOf(item.getChangesCount()));
        } else {
            holder.itemChanges.setVisibility(View.GONE);
        }
    }

    private void displaySortingData(ViewHolder holder, ListItem item) {
        switch (type) {
            case 1:
                onBindDistance(holder, item);
                break;
            case 2:
                onBindPriceLayout(holder, item);
                break;
            case 3:
                onBindRating(holder, item);
                break;
        }
    }

    /**
     * Resets every style the unconfirmed look changes; without it a recycled row would keep an
     * earlier grey or blue tint and action icon.
     */
    private void highlightAsTrusted(ViewHolder holder) {
        holder.layoutBackground.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        holder.itemAction.setVisibility(View.GONE);
        holder.itemName.setTextColor(ContextCompat.getColor(activity, R.color.blue_main));
        holder.largeText.setTextColor(ContextCompat.getColor(activity, R.color.blue03));
    }

    private void highlightAsUnconfirmed(ViewHolder holder, ListItem item) {

        // Remove greys out the name, large text and background with a remove icon; add tints the
        // background blue with an add icon; any other action changes nothing here.
        if (item.getApproval().getAction() == Action.remove) {
            holder.largeText.setTextColor(ContextCompat.getColor(activity, R.color.grey_light));
            holder.itemName.setTextColor(ContextCompat.getColor(activity, R.color.grey_light));
            holder.layoutBackground.setBackgroundColor(ContextCompat.getColor(activity,
                    R.color.grey_transparent_light));
            holder.itemAction.setVisibility(View.VISIBLE);
            holder.itemAction.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.ic_remove_circle_white_18dp));
            holder.itemAction.setBackgroundResource(R.drawable.action_removed);
        } else if (item.getApproval().getAction() == Action.add) {
            holder.largeText.setTextColor(ContextCompat.getColor(activity, R.color.blue03));
            holder.layoutBackground.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue_transparent));
            holder.itemAction.setVisibility(View.VISIBLE);
            holder.itemAction.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.ic_add_circle_white_18dp));
            holder.itemAction.setBackgroundResource(R.drawable.action_added);
        }
    }

    private void onBindDistance(ViewHolder layout, ListItem item) {
        // Offline distance from the stored location to the station, formatted by
        // StationController; a null or empty result clears the text and the unit tag.
        if (myLocation != null) {
            String distance = StationController.formatDistance(StationController.getOfflineDistance(
                    myLocation, item.getPosition()));
            if (distance != null && !distance.isEmpty()) {
                layout.largeText.setTextSize(isScreenSmall ? 15 : 18);
                layout.largeText.setText(distance);
                // Bottom padding set for the distance text.
                layout.largeText.setPadding(0, 0, 0, 4);
                layout.itemTag.setText(activity.getString(R.string.km));
            } else {
                layout.itemTag.setText("");
                layout.largeText.setText("");
            }
        }
    }

    private void onBindRating(ViewHolder layout, ListItem item) {
        double rating = item.getRating();
        // A rating of exactly 0 shows nothing.
        if (rating == 0) {
            layout.largeText.setText("");
        } else {
            layout.largeText.setTextSize(18);
            // Both branches keep the first three characters, so the value is cut, not rounded:
            // 4.79 shows "4.7", 4.0 shows "4.0".
            String string = String.valueOf(rating).length() >= 5 ?
                    String.valueOf(rating).substring(0, 3) : String.valueOf(rating).substring(0, 3);
            layout.largeText.setText(String.valueOf(string));
        }
    }

    private void onBindPriceLayout(ViewHolder layout, ListItem item) {
        int visibility = View.VISIBLE;
        Fuel fuel = item.getFuel();
        layout.itemTag.setText(TagManager.getFuelTag(fuel.getTag()));
        // A price of 0 shows "--/--" with the date still visible; a negative price is still passed
        // to formatPrice.
        layout.largeText.setText(fuel.getPrice() == 0 ? "--/--" :
                StationController.formatPrice(fuel.getPrice(), false));
        // negative price hides the date, alert and tag
        if (fuel.getPrice() < 0)
            visibility = View.INVISIBLE;
        layout.itemDate.setText(DateManager.getUpdatePeriod(fuel.getUpdateDate()));
        layout.itemDate.setVisibility(visibility);
        layout.itemAlert.setVisibility(visibility);
        layout.itemTag.setVisibility(visibility);
    }

    /**
     * Sets the swipe mode, colours the favourite button for signed-in users and replaces both
     * click listeners; for signed-out users the favourite colours are left as they were.
     */
    private void onBindSwipeLayout(final ViewHolder layout, final ListItem item, final int position) {

        layout.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // Dragging from the right edge pulls out the favourite layout.
        layout.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, layout.swipeLayout.findViewById(R.id.layout_favourite));

        final UserService userService = new UserService(activity);

        final GeoObjectService geoObjectService = new GeoObjectService(activity);

        // Red with a filled heart marks a favourite, blue with an outlined heart marks a
        // non-favourite; the toggle below uses the same pair.
        if (userService.isUserAuthorized()) {

            if (geoObjectService.isFavourite(item.getId(), userService.getUserId())) {

                layout.indicatorFavourite.setBackgroundColor(ContextCompat.getColor(activity, R.color.red));

                layout.layoutFavourite.setBackgroundColor(ContextCompat.getColor(activity, R.color.red));

                layout.itemFavourite.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                        R.mipmap.ic_favorite_white_48dp));
            } else {

                layout.indicatorFavourite.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue_main));

                layout.layoutFavourite.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue_main));

                layout.itemFavourite.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                        R.mipmap.ic_favorite_border_white_48dp));
            }
        }

        layout.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, which is why changes that shift rows
                // also rebind the shifted rows.
                onItemClick(item, position);
            }
        });

        layout.layoutFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean isAuthorized = userService.isUserAuthorized();

                // Toggling is skipped while UpdateService runs; a signed-in user then gets no
                // response, while a signed-out user always gets the alert.
                if (isAuthorized && !UpdateService.isRunning(activity)) {

                    int userId = userService.getUserId();

                    // Favourite state is re-read from the store at tap time rather than taken from
                    // the colours shown.
                    if (geoObjectService.isFavourite(item.getId(), userId)) {

                        geoObjectService.removeFromFavourites(item.getId(), userId);

                        layout.indicatorFavourite.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue_main));

                        layout.layoutFavourite.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue_main));

                        layout.itemFavourite.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                                R.mipmap.ic_favorite_border_white_48dp));
                    } else {

                        geoObjectService.setFavourite(item.getId(), userId);

                        layout.indicatorFavourite.setBackgroundColor(ContextCompat.getColor(activity, R.color.red));

                        layout.layoutFavourite.setBackgroundColor(ContextCompat.getColor(activity, R.color.red));

                        layout.itemFavourite.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                                R.mipmap.ic_favorite_white_48dp));
                    }
                } else if (!isAuthorized) {
                    DialogManager.onlyForAuthorizedAlert();
                }
            }
        });
    }

    /**
     * Packs the object, position, adapter type and a fresh location into the fragment's arguments
     * and pushes it through NavigationManager.
     */
    private void openInfoFragment(GeoObject geoObject, int position, int changes) {

        StationFragment fragment = new StationFragment();

        Bundle args = new Bundle();

        args.putParcelable("gasStation", geoObject);

        // currentItem is 1 when the item has no changes and 2 otherwise.
        args.putInt("currentItem", changes == 0 ? 1 : 2);

        args.putInt("position", position);

        args.putInt("type", type);

        // Reads the location again instead of using the one captured at construction.
        LatLng myLocation = GasVisorApp.getLocation();

        args.putParcelable("currentLocation", myLocation);

        fragment.setArguments(args);

        NavigationManager.addFragment(fragment, activity.getString(R.string.station_fragment));
    }

    public void onItemClick(ListItem item, int position) {
        // Reloads the object by id instead of using the row's item; a null result does nothing.
        GeoObject geoObject = new GeoObjectService(ContextWrapper.getActivity()).getById(item.getId());
        if (geoObject != null)
            Log.d("APPROVAL_", "geoObject: " + geoObject.getName() + ", trusted = " + geoObject.isTrusted() + ", approval = " + geoObject.getApproval());
        // Opens the fragment if trusted, or untrusted with an approval authored by the current
        // user, or untrusted with no approval or an approval without action, since && binds
        // tighter than ||.
        if (geoObject != null && (geoObject.isTrusted() || !geoObject.isTrusted() && geoObject.getApproval() != null
                && geoObject.getApproval().isAuthor(new UserService(ContextWrapper.getActivity()).getUserEmail())
                || !geoObject.isTrusted() && (geoObject.getApproval() == null ||
                geoObject.getApproval().getAction() == null))) {
            openInfoFragment(geoObject, position, item.getChangesCount());
        } else if (geoObject != null && !geoObject.isTrusted() && geoObject.getApproval() != null) {
            // Only an untrusted object carrying another user's approval with an action reaches
            // here.
            geoObject.getApproval().approve(geoObject, position);
        }
    }

    /**
     * Records the current user as the only approver or rejecter, then updates the row; an
     * out-of-range position or missing approval is logged and leaves everything unchanged.
     */
    public void setItem(int position, boolean isConfirmed) {
        try {
            ListItem item = list.get(position);
            if (isConfirmed) {
                // This local list shadows the field and holds only the user name.
                ArrayList<String> list = new ArrayList<>();
                list.add(userName);
                item.getApproval().setApprovedBy(list);
            } else {
                ArrayList<String> list = new ArrayList<>();
                list.add(userName);
                item.getApproval().setRejectedBy(list);
            }
            updateUIonItem(position, isConfirmed, item);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void updateUIonItem(int position, boolean isConfirmed, ListItem item) {
        // Confirmed remove or rejected add drops the row; rejected remove or confirmed add keeps
        // it and rebinds all; any other action refreshes just that row.
        if (isConfirmed && item.getApproval().getAction() == Action.remove) {
            removeItemAndRebind(position);
        } else if (!isConfirmed && item.getApproval().getAction() == Action.remove) {
            setItemAndRebind(position, item);
        } else if (isConfirmed && item.getApproval().getAction() == Action.add) {
            setItemAndRebind(position, item);
        } else if (!isConfirmed && item.getApproval().getAction() == Action.add) {
            removeItemAndRebind(position);
        } else {
            setItem(position, item);
        }
    }

    private void setItemAndRebind(int position, ListItem item) {
        list.set(position, item);
        // Rebinds every row so all click listeners see current positions.
        notifyDataSetChanged();
    }

    public void removeItemAndRebind(int position) {
        // A full rebind rather than a single removal, so rows below get their shifted positions in
        // their click listeners.
        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Only this row is rebound, which suffices because no other row moves.
     */
    private void setItem(int position, ListItem item) {
        list.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so they change when rows move.
        return position;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        try {
            count = list.size();
        } catch (NullPointerException ignored) {}
        return count;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe library finds each row's SwipeLayout by this id.
        return R.id.swipeLayout;
    }

    public void updateItemWithRating(int position, ListItem item) {
        try {
            list.set(position, item);
            // Uses ListItem's natural ordering; indexOf then locates the item by equals.
            Collections.sort(list);
            int i = list.indexOf(item);
            // Example: moving from 5 to 2 notifies a move and a change of 4 rows starting at 2,
            // covering rows 2 to 5.
            notifyItemMoved(position, i);
            // The rows between the old and the new place shift too, so they are rebound with
            // their new positions.
            notifyItemRangeChanged(Math.min(position, i), Math.abs(position - i) + 1);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void updateItemWithPrice(int position, ListItem item) {
        try {
            list.set(position, item);
            Collections.sort(list, new Comparator<ListItem>() {
                @Override
                public int compare(ListItem item1, ListItem item2) {
                    // Positive prices come first, the lower one first; zero or negative prices
                    // follow them and keep their order among themselves.
                    return item1.getFuel().getPrice() > 0 && item2.getFuel().getPrice() > 0 ?
                            Double.compare(item1.getFuel().getPrice(), item2.getFuel().getPrice()) :
                            Boolean.compare(item1.getFuel().getPrice() <= 0, item2.getFuel().getPrice() <= 0);
                }
            });
            // Collections.sort is stable, so equal elements keep their order; example: prices 1.5,
            // 0, 1.2 become 1.2, 1.5, 0.
            int i = list.indexOf(item);
            notifyItemMoved(position, i);
            // The rows between the old and the new place shift too, so they are rebound with
            // their new positions.
            notifyItemRangeChanged(Math.min(position, i), Math.abs(position - i) + 1);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the item and refreshes only that row; an out-of-range position is logged and
     * ignored.
     */
    public void setItemWithoutRebinding(int position, ListItem item) {
        try {
            list.set(position, item);
            notifyItemChanged(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void addItems(ArrayList<ListItem> geoObjectList) {
        // New items go after the last row, so existing rows keep their positions; e.g. 10 rows
        // plus 5 notifies insertions at 10 to 14.
        int lastPosition = list.size();
        list.addAll(geoObjectList);
        notifyItemRangeInserted(lastPosition, geoObjectList.size());
    }
}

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
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.StationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.ModerationDialog;
import com.obdalia.gasvisor.manager.DateManager;
import com.obdalia.gasvisor.manager.TagManager;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Fuel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Prices adapter used for set info about fuel store in global list, setup proper layout styles
 * depends on information's state: add, remove, change
 */
public class FuelListAdapter extends RecyclerView.Adapter<FuelListAdapter.ViewHolder> {
    /**
     * After construction the list is sorted with Fuel's natural order, and with no user it is the
     * caller's own list, sorted in place.
     */
    private List<Fuel> fuelList;
    private Context context;
    private LayoutInflater lInflater;
    private int geoObjectId;
    private String userName;

    public FuelListAdapter(Context context, int geoObjectId, ArrayList<Fuel> listView) {
        this.context = context;
        this.geoObjectId = geoObjectId;

        // A null userName marks an anonymous user; then no filtering is done and every item is
        // shown.
        UserService userService = new UserService(context);
        //if user authorized in application - initialize user email
        userName = userService.isUserAuthorized() ? userService.getUserEmail() : null;
        //filtering prices list for current user
        this.fuelList = userName != null ? getListToDisplay(listView) : listView;

        Collections.sort(fuelList);
    }

    /**
     * Filter price list items for current user
     * @param fuels - non-filtered fuel store list
     * @return filtered price items for viewing
     */
    private ArrayList<Fuel> getListToDisplay(ArrayList<Fuel> fuels){

        // This builds a new list, so filtering never changes the caller's list.
        ArrayList<Fuel> fuelList = new ArrayList<>();

        // Skipped items are untrusted, have an approval, and are not changes, and either are
        // removals neither created nor approved by this user, or are additions this user rejected.
        for (Fuel fuel : fuels) {
            //skip unconfirmed items hidden for current user
            if (!fuel.isTrusted() &&
                    (fuel.isTrusted() || fuel.getApproval() == null ||

                            fuel.getApproval().getAction() != Action.change &&

                                    (fuel.getApproval().getAction() != Action.remove ||
                                            fuel.getApproval().getCreatedBy().equals(userName) ||
                                            fuel.getApproval().getApprovedBy().contains(userName)) &&

                                    (fuel.getApproval().getAction() != Action.add ||
                                            fuel.getApproval().getRejectedBy().contains(userName)))

                    && (fuel.isTrusted() || fuel.getApproval() != null))

                continue;

            //add remaining fuel stores
            fuelList.add(fuel);
        }
        return fuelList;
    }

    /**
     * Inflates item view from layout resource
     * @param parent - root view
     * @param viewType - type of view
     * @return holder for the inflated view
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_price, null, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    /**
     * Trusted items and current user's own unconfirmed items are displayed on white background.
     * Other's unconfirmed items are highlighted depending on action:
     * grey background for remove, blue background for add, light red background for change
     * @param holder - initialized views' holder
     * @param position - position in list
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Fuel fuel = fuelList.get(position);

        holder.itemName.setText(fuel.getName());

        holder.itemTag.setText(TagManager.getFuelTag(fuel.getTag()));

        // Prices below 0.01 are treated as missing, so price and date are cleared and the alert
        // icon is hidden.
        if (fuel.getPrice() >= 0.01) {
            holder.itemPrice.setText(StationController.formatPrice(fuel.getPrice(), false));

            // An update date of 0 means none; the date and alert are hidden with INVISIBLE so the
            // row keeps its layout.
            int visible = fuel.getUpdateDate()==0 ? View.INVISIBLE : View.VISIBLE;

            holder.itemDate.setText(DateManager.getUpdatePeriod(fuel.getUpdateDate()));
            holder.itemDate.setVisibility(visible);
            holder.itemAlert.setVisibility(visible);
        } else {

            holder.itemPrice.setText("");
            holder.itemDate.setText("");
            holder.itemAlert.setVisibility(View.GONE);
        }
        //format current user's unconfirmed items as trusted
        if (!fuel.isTrusted() && fuel.getApproval() != null && fuel.getApproval().isAuthor(userName)) {

            highlightAsTrusted(holder);
        //format other's unconfirmed items with highlighting
        } else if (!fuel.isTrusted() && fuel.getApproval() != null) {

            highlightAsUnconfirmed(holder, fuel, position);
        // format trusted items
        } else {

            highlightAsTrusted(holder);
        }
    }

    /**
     * format trusted items
     * @param holder - row layout view
     */
    private void highlightAsTrusted(ViewHolder holder){

        holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        // The click listener is cleared so a recycled row does not keep the moderation click from
        // an unconfirmed item.
        holder.itemLayout.setOnClickListener(null);
        holder.itemAction.setVisibility(View.GONE);
        holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.blue_main));
        holder.itemPrice.setTextColor(ContextCompat.getColor(context, R.color.blue03));
    }

    /**
     * format other's unconfirmed items with highlighting
     * @param holder - row layout view
     * @param fuel - fuel item
     * @param position - position in listView
     */
    private void highlightAsUnconfirmed(ViewHolder holder, Fuel fuel, int position){

        // Removals dim both name and price; additions and changes only turn the price red.
        if (fuel.getApproval().getAction() == Action.remove) {

            holder.itemPrice.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            holder.itemLayout.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.grey_transparent_light));
            holder.itemAction.setVisibility(View.VISIBLE);
            holder.itemAction.setImageBitmap(BitmapFactory.decodeResource(
                    context.getResources(), R.mipmap.ic_remove_circle_white_18dp));
            holder.itemAction.setBackgroundResource(R.drawable.action_removed);
        } else if (fuel.getApproval().getAction() == Action.add) {

            holder.itemPrice.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.blue_transparent));
            holder.itemAction.setVisibility(View.VISIBLE);
            holder.itemAction.setImageBitmap(BitmapFactory.decodeResource(
                    context.getResources(), R.mipmap.ic_add_circle_white_18dp));
            holder.itemAction.setBackgroundResource(R.drawable.action_added);
        } else {

            holder.itemPrice.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.itemLayout.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.red_transparent));
            holder.itemAction.setVisibility(View.VISIBLE);
            holder.itemAction.setBackgroundResource(R.drawable.action_changed);
            holder.itemAction.setImageBitmap(BitmapFactory.decodeResource(
                    context.getResources(), R.mipmap.ic_mode_edit_white_18dp));
        }
        setOnCLickListener(holder, fuel, position);
    }

    /**
     * Handle click on unconfirmed items
     * Show moderation dialog, and send fuel item, position in list, station's id
     * @param holder - row layout view
     * @param fuel - fuel item
     * @param position - position in listView
     */
    private void setOnCLickListener(ViewHolder holder, Fuel fuel, int position){

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle data = new Bundle();
                // The position sent to the dialog is expected back in setItem; it is stale if the
                // list changed meanwhile.
                data.putParcelable("object", fuel);
                data.putInt("position", position);
                data.putInt("geoId", geoObjectId);

                ModerationDialog dialog = new ModerationDialog();
                dialog.setArguments(data);

                dialog.show(ContextWrapper.getActivity()
                        .getSupportFragmentManager(), "ModerationDialog");
            }
        });
    }

    /**
     * set item to listView
     * fill new approvedBy, rejectedBy lists for user who moderates current fuel item
     * @param position - position in listView
     * @param isApproved  - if true - item confirmed, otherwise - rejected
     */
    public void setItem(int position, boolean isApproved){
        // A bad position or a missing approval is logged and ignored, so the list stays as it was.
        try {
            Fuel fuel = fuelList.get(position);

            if(isApproved){
                // The lists are replaced, not added to, so they hold only the current user
                // afterwards.
                ArrayList<String> approvedBy = new ArrayList<>();
                approvedBy.add(userName);
                fuel.getApproval().setApprovedBy(approvedBy);
            } else {
                ArrayList<String> rejectedBy = new ArrayList<>();
                rejectedBy.add(userName);
                fuel.getApproval().setRejectedBy(rejectedBy);
            }

            updateUIonItem(position, isApproved, fuel);

        } catch (IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Depends on moderator's action set updated item to listView or remove item from list
     * positive action for remove    item is removed from list
     * negative action for remove    item is set back and list rebound
     * positive action for add    item is set back and list rebound
     * negative action for add    item is removed from list
     * otherwise    item is updated in place
     * @param position - item position in list
     * @param isApproved - describe action types: confirm or decline
     * @param fuel - actual fuel item
     */
    private void updateUIonItem(int position, boolean isApproved, Fuel fuel){

        // Approved removals and rejected additions take the item out; a full refresh is needed
        // because positions shift.
        if (isApproved && fuel.getApproval().getAction() == Action.remove ) {
            removeItemAndRebind(position);
        } else if (!isApproved && fuel.getApproval().getAction() == Action.remove) {
            setItemAndRebind(position, fuel);
        } else if (isApproved && fuel.getApproval().getAction() == Action.add) {
            setItemAndRebind(position, fuel);
        } else if (!isApproved && fuel.getApproval().getAction() == Action.add) {
            removeItemAndRebind(position);
        } else {
            // For changes only this row is redrawn, because the list size does not change.
            setItem(position, fuel);
        }
    }

    private void setItemAndRebind(int position, Fuel fuel){
        fuelList.set(position, fuel);
        notifyDataSetChanged();
    }

    private void removeItemAndRebind(int position){
        fuelList.remove(position);
        notifyDataSetChanged();
    }

    private void setItem(int position, Fuel fuel){
        fuelList.set(position, fuel);
        notifyItemChanged(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        int count;

        try {
            count = fuelList.size();

        } catch (NullPointerException e) {
            count = 0;
        }
        return count;
    }

    /**
     * All views are looked up once here; the casts fail if the ids in item_price have other view
     * types.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemName;
        public TextView itemPrice;
        public TextView itemTag;
        public TextView itemDate;
        public LinearLayout itemLayout;
        public ImageView itemAction;
        public ImageView itemAlert;

        public ViewHolder(View itemView) {
            super(itemView);
            itemName = (TextView) itemView.findViewById(R.id.item_name);
            itemPrice = (TextView) itemView.findViewById(R.id.item_price);
            itemTag = (TextView) itemView.findViewById(R.id.item_tag);
            itemDate = (TextView) itemView.findViewById(R.id.item_date);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.item_background);
            itemAction = (ImageView) itemView.findViewById(R.id.item_action);
            itemAlert = (ImageView) itemView.findViewById(R.id.item_alert);
        }
    }
}

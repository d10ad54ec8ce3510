package com.obdalia.gasvisor.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.manager.TagManager;
import com.obdalia.gasvisor.model.FilterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Adapter is used for displaying list of checkboxes to choose types of fuels
 */
public class FuelFilterAdapter extends RecyclerView.Adapter<FuelFilterAdapter.ViewHolder> {

    private boolean isFilterChanged = false;
    private Context context;
    private List<FilterItem> valuesList;

    public FuelFilterAdapter(Context context, List<FilterItem> valuesList) {

        this.context = context;

        // The HashSet drops duplicates by FilterItem equality but loses the input order, so the
        // order after reverse is not the input order.
        ArrayList<FilterItem> filterList = new ArrayList<>(new HashSet<>(valuesList));

        Collections.reverse(filterList);

        this.valuesList = filterList;
    }

    /**
     * Inflates item view from layout resource
     * @param viewGroup - root view
     * @param viewType - type of view
     * @return holder for the inflated view
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing a null parent means the layout root's layout params from the item XML are
        // ignored.
        View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_filter_grid, null);

        return new ViewHolder(itemLayoutView);
    }

    /**
     * implemented for handle fuel type as filter item
     * set checked checkbox's state
     * @param holder -initialized views' holder
     * @param position - position in list
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final FilterItem item = valuesList.get(position);

        // The tag text is resolved from the item name through TagManager, not from the name
        // itself.
        holder.name.setText(TagManager.getFuelTag(item.getItemName()));

        holder.background.setBackgroundColor(ContextCompat.getColor(context, item.getBackgroundColor()));

        //set current item
        holder.background.setTag(item);

        holder.background.setOnClickListener(new View.OnClickListener() {
            /**
             * Change checkbox state on filter items: change indicator background color
             * @param view - view component
             */
            @Override
            public void onClick(View view) {

                // The flag is set on any tap, so toggling an item twice still counts as a change.
                isFilterChanged = true;

                RelativeLayout background = (RelativeLayout) view;

                FilterItem item = (FilterItem) background.getTag();

                item.setIsSelected(!item.isSelected());

                // The selection state decides the colour: selected is blue03, unselected is white,
                // and the colour is stored on the item so rebinding keeps it.
                int viewColor = item.isSelected() ? R.color.blue03 : R.color.white;
                item.setBackgroundColor(viewColor);

                holder.background.setBackgroundColor(
                        ContextCompat.getColor(context, item.getBackgroundColor()));

                //save changes in filter item list
                valuesList.get(position).setBackgroundColor(item.getBackgroundColor());
            }
        });
    }

    @Override
    public int getItemCount() {
        return valuesList.size();
    }

    /**
     *
     * @return list of selected items
     */
    public List<FilterItem> getSelectedValues(){

        List<FilterItem> values = new ArrayList<>();

        for (FilterItem item : valuesList) {

            if (item.isSelected()) values.add(item);
        }

        return values;
    }

    /**
     * Set not selected state to all items
     * @return actual list
     */
    public List<FilterItem> resetSelected(){

        // Colours are reset to white, so the views show the unselected colour once they are
        // rebound with reset items.
        for (FilterItem item : valuesList) {

            item.setIsSelected(false);
            item.setBackgroundColor(R.color.white);
        }
        return valuesList;
    }

    /**
     * handle filter state changes
     * @return true if filter state has been changed
     */
    public boolean isFilterChanged() {

        return isFilterChanged;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public RelativeLayout background;

        public ViewHolder(View base) {
            super(base);
            name = base.findViewById(R.id.filter_text);
            background = base.findViewById(R.id.item_filter_background);
        }
    }
}

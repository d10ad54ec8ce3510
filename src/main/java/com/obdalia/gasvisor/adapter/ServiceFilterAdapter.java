/*
 * Shows selectable service filters in a RecyclerView and keeps the selection on the FilterItem
 * objects themselves. Each tap flips an item's selected flag, stores the matching background
 * colour resource on it, repaints the row and raises isFilterChanged. Callers read the outcome
 * through getSelectedValues and isFilterChanged and clear selections with resetSelected. All three
 * work on the list passed to the constructor.
 */
package com.obdalia.gasvisor.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.manager.TagManager;
import com.obdalia.gasvisor.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

public class ServiceFilterAdapter extends RecyclerView.Adapter<ServiceFilterAdapter.ViewHolder> {

    private List<FilterItem> valuesList;
    private Context context;
    /**
     * Set by the first tap and not cleared here, not even by resetSelected. It therefore records
     * that a filter was touched, not that the selection differs from the start.
     */
    private boolean isFilterChanged = false;

    public ServiceFilterAdapter(Context context, List<FilterItem> myDataSet) {
        this.context = context;
        this.valuesList = myDataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_scroll, null);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final FilterItem item = valuesList.get(position);
        BitmapController.displayStationBitmap(context, item.getImageUrl(), holder.image);
        holder.name.setText(TagManager.getServiceTag(item.getItemName()));
        // The colour comes from the resource stored on the item, so a recycled row shows its own
        // selected or white state.
        holder.background.setBackgroundColor(ContextCompat.getColor(context, item.getBackgroundColor()));
        // The item is stored as the view's tag so the listener can read it back from the clicked
        // view.
        holder.background.setTag(item);
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFilterChanged = true;
                RelativeLayout layout = (RelativeLayout) view;
                FilterItem value = (FilterItem) layout.getTag();
                // For example, a white, unselected item becomes selected and blue03 on one tap,
                // and returns to white on the next.
                value.setIsSelected(!value.isSelected());
                value.setBackgroundColor(value.isSelected() ? R.color.blue03 : R.color.white);
                holder.background.setBackgroundColor(ContextCompat
                        .getColor(context, item.getBackgroundColor()));
                valuesList.get(position).setBackgroundColor(value.getBackgroundColor());
            }
        });
    }

    /**
     * Clears selection flags and resets background colours to white.
     */
    public List<FilterItem> resetSelected() {
        // Items are changed in place and the same list is returned. Nothing notifies the adapter,
        // so visible rows keep their colours until they are rebound.
        for (FilterItem item : valuesList) {
            item.setIsSelected(false);
            item.setBackgroundColor(R.color.white);
        }
        return valuesList;
    }

    @Override
    public int getItemCount() {
        return valuesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView image;
        public RelativeLayout background;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.filter_text);
            image = (ImageView) itemView.findViewById(R.id.filter_image);
            background = (RelativeLayout) itemView.findViewById(R.id.item_filter_background);
        }
    }

    public List<FilterItem> getSelectedValues() {
        // Builds a new list in adapter order; an empty result means nothing is selected.
        List<FilterItem> items = new ArrayList<>();
        for(FilterItem value : valuesList) {
            if(value.isSelected()) {
                items.add(value);
            }
        }
        return items;
    }

    public boolean isFilterChanged() {
        return isFilterChanged;
    }
}

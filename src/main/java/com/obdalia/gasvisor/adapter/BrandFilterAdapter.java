/*
 * Shows filter items in a RecyclerView. Each tap toggles an item's selected flag and switches its
 * stored background colour between blue and white, and it marks the filter as changed. The adapter
 * keeps the caller's list itself, so toggles are visible through that list. getSelectedValues
 * collects the flagged items, and resetSelected clears all of them.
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
import com.obdalia.gasvisor.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

public class BrandFilterAdapter extends RecyclerView.Adapter<BrandFilterAdapter.ViewHolder> {


	public class ViewHolder extends RecyclerView.ViewHolder {
		public TextView name;
		public ImageView image;
		public RelativeLayout background;

		public ViewHolder(View view) {
			super(view);

			name = (TextView) view.findViewById(R.id.filter_text);
			image = (ImageView) view.findViewById(R.id.filter_image);
			background = (RelativeLayout) view.findViewById(R.id.item_filter_background);
		}
	}


	private Context context;
    private List<FilterItem> valuesList;
    private boolean isFilterChanged = false;

    public BrandFilterAdapter(Context context, List<FilterItem> listValues) {
        this.context = context;
        // No copy is made: the list is shared with the caller, and resetSelected returns this same
        // list.
        valuesList = listValues;
    }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemLayoutView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_filter, null);

        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
        final FilterItem item = valuesList.get(position);
        BitmapController.displayStationBitmap(context, item.getImageUrl(), holder.image);
		holder.name.setText(item.getItemName());
        // The row colour comes from the resource id stored on the item, so a toggled state is
        // shown again after rebinding.
        holder.background.setBackgroundColor(ContextCompat.getColor(context, item.getBackgroundColor()));
		holder.background.setTag(item);
		holder.background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Every tap sets this flag, even one that toggles an item back, so it records that
                // a tap happened rather than that the selection differs.
                isFilterChanged = true;
                RelativeLayout cb = (RelativeLayout)v;
                // The item is read back from the tag set during binding, so a recycled row acts on
                // the item it was bound to last.
                FilterItem filterItem = (FilterItem) cb.getTag();
                filterItem.setIsSelected(!filterItem.isSelected());
                filterItem.setBackgroundColor(filterItem.isSelected() ? R.color.blue03 : R.color.white);
				holder.background.setBackgroundColor(ContextCompat.getColor(context, item.getBackgroundColor()));
                valuesList.get(position).setBackgroundColor(filterItem.getBackgroundColor());
			}
		});
	}

    @Override
	public int getItemCount() {
		return valuesList.size();
	}

    public List<FilterItem> getSelectedValues() {
        List<FilterItem> selectedValues = new ArrayList<>();
        for (FilterItem item : valuesList) {
            if (item.isSelected()) {
                selectedValues.add(item);
            }
        }
        return selectedValues;
    }

    /**
     * The flags are cleared and the stored background colours reset to white, but isFilterChanged
     * is left as it was.
     */
    public List<FilterItem> resetSelected() {
        for (FilterItem item : valuesList) {
            item.setIsSelected(false);
            item.setBackgroundColor(R.color.white);
        }
        return valuesList;
    }

    public boolean isFilterChanged() {
        return isFilterChanged;
    }

}

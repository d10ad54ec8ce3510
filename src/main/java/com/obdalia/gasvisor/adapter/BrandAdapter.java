/*
 * Lists brands in a RecyclerView for picking one. An "Add new" row sits at position 0, and a
 * no-brand entry placed at position 1 during construction is also the first selection. Tapping a
 * brand row toggles a single selection and reports it to the listener. Tapping the add row clears
 * the selection and asks the listener to create an item, which addItem(Brand) then inserts and
 * selects. animateTo matches the list to a filtered one by removals, additions and moves, then
 * restores the add row.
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
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Brand;

import java.util.ArrayList;
import java.util.List;

public class BrandAdapter extends RecyclerView.Adapter<BrandAdapter.ViewHolder> {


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

	public interface OnItemSelectedListener {
		void itemSelected(Brand item);

		void itemDeselected();

		void createItem();
	}

	private Context context;
	private List<Brand> valuesList;
	private OnItemSelectedListener onItemSelectedListener;
	private Brand selectedItem;
	/**
	 * animateTo looks for this exact object to decide whether the add row must be put back.
	 */
	private Brand itemAdd = new Brand(null, "Add new", null);

	public BrandAdapter(Context context, List<Brand> listValues) {
		this.context = context;
		// The caller's list is changed too: the add row and the no-brand entry are inserted into
		// it before it is copied into valuesList.
		listValues.add(0, itemAdd);
		setNoBrandValue(listValues);
		valuesList = new ArrayList<>(listValues);
	}

	private void setNoBrandValue(List<Brand> listValues) {
		Brand noBrand = new Brand(null, "Без бренда", null);
		// contains and indexOf depend on Brand.equals. When a match is found, that existing
		// instance becomes selectedItem and is moved to index 1; otherwise a new no-brand entry is
		// inserted there. Example: [Add, A, NoBrand] becomes [Add, NoBrand, A].
		if (!listValues.contains(noBrand)) {
			selectedItem = noBrand;
			listValues.add(1, noBrand);
		} else {
			int p = listValues.indexOf(noBrand);
			selectedItem = listValues.get(p);
			listValues.remove(p);
			listValues.add(1, selectedItem);
		}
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
		Brand item = valuesList.get(position);
		// Position 0 is always drawn as the add row, which relies on itemAdd staying first in
		// valuesList.
		if (position == 0) {
			addBrandView(holder, item);
		} else {
			// An image string containing a slash is loaded as a file path; any other value,
			// including null, goes to displayStationBitmap.
			if (item.getImage() != null && item.getImage().contains("/")) {
				BitmapController.displayBitmapFromFile(context, item.getImage(), holder.image);
			} else {
				BitmapController.displayStationBitmap(context, item.getImage(), holder.image);
			}
			holder.name.setText(item.getName());
			holder.background.setBackgroundColor(ContextCompat.getColor(context,
					isSelected(item) ? R.color.blue03 : R.color.white));
			holder.background.setTag(item);
			holder.background.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationManager.hideKeyboard();
					boolean selected = isSelected(item);
					// Tapping the selected row clears the selection, and tapping any other row
					// replaces it, so at most one brand is selected. notifyDataSetChanged then
					// rebinds every row, which turns the previous row white again.
					selectedItem = selected ? null : item;
					holder.background.setBackgroundColor(ContextCompat
							.getColor(context, selected ? R.color.white : R.color.blue03));
					if (onItemSelectedListener != null) {
						if (selectedItem != null) {
							// The brand bound to this row is reported, since its position may have
							// shifted since bind time.
							onItemSelectedListener.itemSelected(item);
						} else {
							onItemSelectedListener.itemDeselected();
						}
					}
					notifyDataSetChanged();
				}
			});
		}
	}


	/**
	 * When both keys are non-null, the name and the key must both match; otherwise the names alone
	 * decide. Example: a selected brand named "Shell" with a null key highlights every row named
	 * "Shell".
	 */
	private boolean isSelected(Brand item) {
		boolean selected = selectedItem != null;
		if (selected) {
			if (selectedItem.getKey() != null && item.getKey() != null) {
				selected = selectedItem.getName().equals(item.getName()) &&
						selectedItem.getKey().equals(item.getKey());
			} else {
				selected = selectedItem.getName().equals(item.getName());
			}
		}
		return selected;
	}


	private void addBrandView(final ViewHolder holder, Brand item) {
		holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.item_brand_add));
		holder.name.setText(item.getName());
		holder.background.setTag(item);
		holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		holder.background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedItem = null;
				if (onItemSelectedListener != null) {
					onItemSelectedListener.createItem();
				}
				notifyDataSetChanged();
			}
		});
	}

	public void addItem(Brand brand) {
		// The new brand goes to index 1, right after the add row.
		valuesList.add(1, brand);
		selectedItem = brand;
		// The listener is used here without a null check, so setOnItemSelectedListener must be
		// called before this method.
		onItemSelectedListener.itemSelected(brand);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return valuesList.size();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
		// A listener set after construction at once receives the current selection, which starts
		// as the no-brand entry.
		if (selectedItem != null) {
			this.onItemSelectedListener.itemSelected(selectedItem);
		}
	}


	/**
	 * Removals run first and walk from the end, then missing brands are inserted at their target
	 * indices, then moves fix the remaining order. If models lacks the add row, the removal pass
	 * drops it and the final check reinserts it at 0.
	 */
	public void animateTo(ArrayList<Brand> models) {
		applyAndAnimateRemovals(models);
		applyAndAnimateAdditions(models);
		applyAndAnimateMovedItems(models);
		if (!valuesList.contains(itemAdd)) {
			valuesList.add(0, itemAdd);
			notifyItemInserted(0);
		}
	}

	private void applyAndAnimateRemovals(ArrayList<Brand> newModels) {
		// Walking backwards means removing index i never shifts an index still to be visited.
		for (int i = valuesList.size() - 1; i >= 0; i--) {
			final Brand model = valuesList.get(i);
			if (!newModels.contains(model)) {
				removeItem(i);
			}
		}
	}

	private void applyAndAnimateAdditions(ArrayList<Brand> newModels) {
		for (int i = 0, count = newModels.size(); i < count; i++) {
			final Brand model = newModels.get(i);
			if (!valuesList.contains(model)) {
				addItem(i, model);
			}
		}
	}

	private void applyAndAnimateMovedItems(ArrayList<Brand> newModels) {
		for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
			final Brand model = newModels.get(toPosition);
			// The current index is looked up fresh on each step, because earlier moves shift
			// positions; a brand is moved only when it sits somewhere else.
			final int fromPosition = valuesList.indexOf(model);
			if (fromPosition >= 0 && fromPosition != toPosition) {
				moveItem(fromPosition, toPosition);
			}
		}
	}

	public Brand removeItem(int position) {
		final Brand model = valuesList.remove(position);
		notifyItemRemoved(position);
		return model;
	}

	public void addItem(int position, Brand model) {
		valuesList.add(position, model);
		notifyItemInserted(position);
	}

	public void moveItem(int fromPosition, int toPosition) {
		final Brand model = valuesList.remove(fromPosition);
		valuesList.add(toPosition, model);
		notifyItemMoved(fromPosition, toPosition);
	}
}

/*
 * Shows a filtered and sorted fuel list whose prices can be typed over or whose rows can be
 * removed with a swipe. Each price edit or removal changes the Fuel object itself: it is marked
 * untrusted and stamped with an Approval carrying the user's email. The fuel is also recorded in
 * editedList. fuelList keeps the fuels still shown. Callers read both through getEdited and
 * getResultList, which return the live lists.
 */
package com.obdalia.gasvisor.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.StationController;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.manager.TagManager;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.widget.SensibleEditText;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for displaying the list of fuels in edit mode.
 * User can directly edit prices for all the displayed fuels or remove them from the list
 * by swiping. Changed and removed fuels are collected in the list of edited fuels.
 *
 */
public class EditListAdapter extends RecyclerSwipeAdapter<EditListAdapter.ViewHolder> {

    private ArrayList<Fuel> fuelList;
    private ArrayList<Fuel> editedList = new ArrayList<>();
    private LayoutInflater lInflater;
    private boolean isFocus = false;
    private Context context;
    private String username;

    /**
     * fuelList must be non-null, since its size is logged before filtering. Sorting relies on
     * Fuel's natural order.
     */
    public EditListAdapter(Context context, ArrayList<Fuel> fuelList){
        this.context = context;
        Log.d("EDIT_MODE", "adapter, list = " + fuelList.size());
        this.fuelList = getListToDisplay(fuelList);
        Collections.sort(this.fuelList);

        UserService userService = new UserService(context);
        username = userService.getUserEmail();
    }

    /**
     * Keeps trusted fuels, fuels with a pending change approval, and untrusted fuels with no
     * approval. It drops untrusted fuels whose approval is any action other than change, such as a
     * pending removal.
     */
    private ArrayList<Fuel> getListToDisplay(ArrayList<Fuel> fuelList) {
        ArrayList<Fuel> result = new ArrayList<>();
        for (Fuel fuel: fuelList) {
            if ((fuel.isTrusted() ||
                (fuel.getApproval() != null && fuel.getApproval().getAction() == Action.change)) ||
                (!fuel.isTrusted() && fuel.getApproval() == null)) {
                result.add(fuel);
            }
        }
        return result;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemName;
        public SensibleEditText itemPrice;
        public TextView itemTag;
        public SwipeLayout swipeLayout;
        public RelativeLayout layoutReject;
        public LinearLayout itemLayout;
        public RelativeLayout itemIndicator;

        public ViewHolder(View v) {
            super(v);
            itemName = (TextView) v.findViewById(R.id.item_name);
            itemPrice = (SensibleEditText) v.findViewById(R.id.item_price);
            itemTag = (TextView) v.findViewById(R.id.item_tag);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipeLayout);
            layoutReject = (RelativeLayout) v.findViewById(R.id.layout_reject);
            itemLayout = (LinearLayout) v.findViewById(R.id.item_background);
            itemIndicator = (RelativeLayout) v.findViewById(R.id.item_indicator);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = lInflater.from(parent.getContext())
                          .inflate(R.layout.item_price_edit, null, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Fuel fuel = fuelList.get(position);
        holder.itemName.setText(fuel.getName());
        holder.itemTag.setText(TagManager.getFuelTag(fuel.getTag()));
        holder.itemPrice.setText(StationController.formatPrice(fuel.getPrice(), true));

        highlight(holder, fuel, position);
        // mItemManger comes from RecyclerSwipeAdapter and tracks each position's open or closed
        // swipe state.
        mItemManger.bindView(holder.itemView, position);
    }

    /**
     * Runs on every bind through highlight and replaces the previous listeners. The fuel and
     * position captured here are those of the current bind.
     */
    private void onBindSwipeLayout(final ViewHolder holder, final Fuel fuel, final int position) {
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);


        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.layout_reject));
        holder.itemPrice.setOnTextChangedListener(new SensibleEditText.OnTextChangedListener() {
            @Override
            public void textChanged(String s) {
                try {
                    // Non-numeric text throws and is reported through the catch below. For
                    // example, "abc" and "0.005" both show the error, while "1.5" is accepted.
                    double price = Double.valueOf(s);
                    if (price >= 0.01) {
                        // Updates an existing entry in place instead of appending, so repeated
                        // price edits of one fuel keep a single entry in editedList.
                        boolean isInEditList = editedList.contains(fuel);
                        int index = editedList.indexOf(fuel);

                        fuel.setPrice(price);
                        fuel.setTrusted(false);
                        fuel.setApproval(new Approval(Action.change, username));

                        fuelList.set(position, fuel);

                        if (isInEditList) {
                            editedList.set(index, fuel);
                        } else {
                            editedList.add(fuel);
                        }
                    } else {
                        holder.itemPrice.setError(context.getString(R.string.price_not_valid));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.itemPrice.setError(context.getString(R.string.price_not_valid));
                }
            }
        });

        // Removes the surface view's own click listener, so taps are handled by the SwipeLayout
        // listener set next.
        holder.swipeLayout.getSurfaceView().setOnClickListener(null);
        holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeItem(position);
                // A fuel added in this session only leaves editedList. A fuel that already existed
                // is recorded with a remove approval.
                if (fuel.isNewlyAdded()) {
                    editedList.remove(fuel);
                }

                fuel.setTrusted(false);
                fuel.setApproval(new Approval(Action.remove, username));
                if (!fuel.isNewlyAdded()) {
                    editedList.add(fuel);
                }
                fuelList.remove(fuel);

                // The full refresh rebinds the remaining rows, so the positions their listeners
                // captured match the shortened list again.
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });
    }

    private void highlight(ViewHolder holder, Fuel fuel, int position) {
        onBindSwipeLayout(holder, fuel, position);

        // grey out items with a pending price change approval
        if (fuel.getApproval() != null && fuel.getApproval().getAction() == Action.change) {
            holder.itemIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_light));

            holder.layoutReject.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_light));
            holder.swipeLayout.setOnClickListener(null);
        } else {
            // A recycled row gets back the colours its layout gives it.
            holder.itemIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
            holder.layoutReject.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        }

        // Only the first row bound in the adapter's life requests focus.
        if (!isFocus) {
            holder.itemPrice.requestFocus();
            isFocus = true;
        }
    }

    /**
     * The newly added mark lets a later removal just drop the fuel from editedList instead of
     * recording a remove approval.
     */
    public void addItem(Fuel fuel) {
        fuel.setNewlyAdded(true);
        editedList.add(fuel);
        fuelList.add(fuel);
        notifyItemInserted(fuelList.size() - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns 0 when fuelList is null.
     */
    @Override
    public int getItemCount() {
        try {
            return fuelList.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }


    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeLayout;
    }

    public ArrayList<Fuel> getEdited() {
        return editedList;
    }

    public ArrayList<Fuel> getResultList() {
        return fuelList;
    }

}

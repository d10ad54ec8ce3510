// Stand-in for daimajia's RecyclerSwipeAdapter (not served by the registries): a RecyclerView
// adapter whose rows hold a SwipeLayout, with an item manager that keeps their open state.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected SwipeItemManger mItemManger = new SwipeItemManger(this);

    public abstract int getSwipeLayoutResourceId(int position);

    public void closeItem(int position) {
        mItemManger.closeItem(position);
    }
}

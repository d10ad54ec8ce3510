/*
 * Calls onLoadMore when a RecyclerView driven by a LinearLayoutManager scrolls near the end of its
 * items. Every scroll's dy and scroll state are passed on to onScrolled(int, int). A loading flag
 * blocks further calls until the item count grows, and update() resets the tracking after the list
 * is replaced.
 */
package com.obdalia.gasvisor.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class AutoLoadingScrollListener extends RecyclerView.OnScrollListener {

    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;

    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * Number of items left before the end at which the next load is requested.
     */
    private int visibleThreshold = 30;
    private LinearLayoutManager mLinearLayoutManager;

    public AutoLoadingScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
        this.previousTotal = 0;
    }

    public void update() {
        this.previousTotal = 0;
        this.loading = true;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        scroll(recyclerView, dx, dy);
        onScrolled(dy, recyclerView.getScrollState());
    }

    public abstract void onScrolled(int dy, int scrollState);

    private void scroll(RecyclerView recyclerView, int dx, int dy){

        super.onScrolled(recyclerView, dx, dy);
        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        // While loading, an item count above the remembered total means new items arrived, so
        // loading ends and the new total is stored.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // With 100 items, 10 on screen and the first visible at 60, 100-10=90 <= 60+30=90.
        // onLoadMore(100) fires and stays blocked until more than 100 items exist.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(final int totalItemCount);
}

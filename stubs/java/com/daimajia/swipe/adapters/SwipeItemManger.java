// Stand-in for the item manager of daimajia's swipe library (not served by the registries): keeps
// which adapter position is open, one at a time, and restores each row's state when it is bound.
package com.daimajia.swipe.adapters;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwipeItemManger {

    private final RecyclerSwipeAdapter<?> adapter;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Map<SwipeLayout, PositionListener> shownLayouts = new HashMap<>();

    public SwipeItemManger(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void bindView(View target, int position) {
        SwipeLayout layout = (SwipeLayout) target.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (layout == null) {
            throw new IllegalStateException("No SwipeLayout in the item view");
        }
        PositionListener listener = shownLayouts.get(layout);
        if (listener == null) {
            listener = new PositionListener();
            layout.addSwipeListener(listener);
            shownLayouts.put(layout, listener);
        }
        listener.position = position;
        if (openPositions.contains(position)) {
            layout.open();
        } else {
            layout.close();
        }
    }

    public void closeItem(int position) {
        openPositions.remove(position);
        for (Map.Entry<SwipeLayout, PositionListener> entry : shownLayouts.entrySet()) {
            if (entry.getValue().position == position) {
                entry.getKey().close();
            }
        }
    }

    private class PositionListener implements SwipeLayout.SwipeListener {

        int position;

        @Override
        public void onOpen(SwipeLayout layout) {
            for (SwipeLayout other : shownLayouts.keySet()) {
                if (other != layout) {
                    other.close();
                }
            }
            // Opening a row closes the others and leaves only its position open, as the library's
            // single mode does; this stub has no multiple mode, where several rows stay open.
            openPositions.clear();
            openPositions.add(position);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openPositions.remove(position);
        }
    }
}

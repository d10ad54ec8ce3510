// Stand-in for daimajia's SwipeLayout (AndroidSwipeLayout), which the registries do not serve.
// The last child is the surface; a bottom view lies behind its left or right edge (addDrag, or a
// child with layout_gravity left/right). Dragging the surface sideways, or open(), moves it aside
// to show the bottom view; PullOut slides the bottom view in with it, LayDown leaves it in place.
// A tap outside the surface (on the shown bottom view, if that does not take it) clicks the layout.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left, Right
    }

    public enum ShowMode {
        LayDown, PullOut
    }

    public enum Status {
        Middle, Open, Close
    }

    public interface SwipeListener {

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final Map<DragEdge, View> bottomViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge currentEdge = DragEdge.Right;
    private boolean open;
    private boolean dragging;
    // How far the bottom view is shown, in pixels.
    private int offset;
    private int downOffset;
    private float downX, downY;
    private boolean downOnSurface;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
                    getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (gravity == Gravity.LEFT) {
                addDrag(DragEdge.Left, child);
            } else if (gravity == Gravity.RIGHT) {
                addDrag(DragEdge.Right, child);
            }
        }
    }

    public void addDrag(DragEdge dragEdge, View child) {
        if (child == null) {
            bottomViews.remove(dragEdge);
        } else if (bottomViews.put(dragEdge, child) != child) {
            requestLayout();
        }
        applyOffset();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        applyOffset();
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public Status getOpenStatus() {
        if (dragging) {
            return Status.Middle;
        }
        return open ? Status.Open : Status.Close;
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    private void setOpen(boolean open) {
        boolean changed = this.open != open;
        this.open = open;
        dragging = false;
        applyOffset();
        if (changed) {
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                if (open) {
                    listener.onOpen(this);
                } else {
                    listener.onClose(this);
                }
            }
        }
    }

    private int bottomWidth() {
        View bottom = bottomViews.get(currentEdge);
        return bottom == null ? 0 : bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bottom views are kept against their edge, whatever gravity the layout gives them.
        for (Map.Entry<DragEdge, View> entry : bottomViews.entrySet()) {
            View view = entry.getValue();
            if (view.getParent() == this && view != getSurfaceView()) {
                int width = view.getMeasuredWidth();
                int l = entry.getKey() == DragEdge.Left ? 0 : right - left - width;
                view.layout(l, view.getTop(), l + width, view.getBottom());
            }
        }
        applyOffset();
    }

    private void applyOffset() {
        if (!dragging) {
            offset = open ? bottomWidth() : 0;
        }
        View surface = getSurfaceView();
        int sign = currentEdge == DragEdge.Right ? -1 : 1;
        for (Map.Entry<DragEdge, View> entry : bottomViews.entrySet()) {
            View view = entry.getValue();
            if (view == surface) {
                continue;
            }
            boolean shown = entry.getKey() == currentEdge && offset > 0;
            view.setVisibility(shown ? VISIBLE : INVISIBLE);
            view.setTranslationX(shown && showMode == ShowMode.PullOut ? -sign * (view.getWidth() - offset) : 0);
        }
        if (surface != null) {
            surface.setTranslationX(sign * offset);
        }
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downOffset = offset;
        dragging = false;
        View surface = getSurfaceView();
        float x = surface == null ? 0 : ev.getX() - surface.getTranslationX();
        downOnSurface = surface != null && x >= surface.getLeft() && x < surface.getRight()
                && ev.getY() >= surface.getTop() && ev.getY() < surface.getBottom();
    }

    private boolean checkDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            DragEdge edge = open ? currentEdge : (dx < 0 ? DragEdge.Right : DragEdge.Left);
            if (bottomViews.get(edge) != null) {
                currentEdge = edge;
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && checkDrag(ev) && !downOnSurface) {
                    // The click that began on the layout is dropped once the row is dragged.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    int sign = currentEdge == DragEdge.Right ? -1 : 1;
                    offset = Math.max(0, Math.min(bottomWidth(), downOffset + sign * (int) (ev.getX() - downX)));
                    applyOffset();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setOpen(offset > bottomWidth() / 2);
                    return true;
                }
                break;
        }
        if (!downOnSurface) {
            super.onTouchEvent(ev);
        }
        return true;
    }
}

// Stand-in for daimajia's SwipeLayout (AndroidSwipeLayout), which the registries do not serve.
// The last child is the surface; the bottom view given to addDrag lies behind its right edge, the
// only edge the app drags from. Dragging the surface to the left, or open(), moves it aside and
// slides the bottom view in with it (PullOut, the only mode the app uses). A tap outside the
// surface (on the shown bottom view, if that does not take it) clicks the layout.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Right
    }

    public enum ShowMode {
        PullOut
    }

    /**
     * This listener has only these two calls; the real one also has onStartOpen, onStartClose,
     * onUpdate and onHandRelease.
     */
    public interface SwipeListener {

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private View bottomView;
    private boolean open;
    private boolean dragging;
    // How far the bottom view is shown, in pixels.
    private int offset;
    private int downOffset;
    private float downX, downY;
    private boolean downOnSurface;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The edge is ignored, and dragging works only from the right, while the real layout also
     * honours Left, Top and Bottom.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        if (bottomView != child) {
            bottomView = child;
            requestLayout();
        }
        applyOffset();
    }

    /**
     * The mode is ignored and pulling out always applies; the real layout also has LayDown.
     */
    public void setShowMode(ShowMode mode) {
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    /**
     * The row jumps to its end at once, where the real open() and close() animate.
     */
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
        return bottomView == null ? 0 : bottomView.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bottom view is kept against the right edge, whatever gravity the layout gives it.
        if (bottomView != null && bottomView.getParent() == this && bottomView != getSurfaceView()) {
            int l = right - left - bottomView.getMeasuredWidth();
            bottomView.layout(l, bottomView.getTop(), right - left, bottomView.getBottom());
        }
        applyOffset();
    }

    private void applyOffset() {
        if (!dragging) {
            offset = open ? bottomWidth() : 0;
        }
        View surface = getSurfaceView();
        if (bottomView != null && bottomView != surface) {
            boolean shown = offset > 0;
            bottomView.setVisibility(shown ? VISIBLE : INVISIBLE);
            bottomView.setTranslationX(shown ? bottomView.getWidth() - offset : 0);
        }
        if (surface != null) {
            surface.setTranslationX(-offset);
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
        // A closed row opens only by a drag to the left.
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                && (open || dx < 0) && bottomView != null) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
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
                    offset = Math.max(0, Math.min(bottomWidth(), downOffset - (int) (ev.getX() - downX)));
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

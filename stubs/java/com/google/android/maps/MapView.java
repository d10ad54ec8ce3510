// Stand-in for the Google Maps v1 add-on (com.google.android.maps), used only by the older version
// of the app; the add-on is not served anywhere. A map without tiles: it keeps its centre and zoom
// in a Web Mercator projection, draws its overlays, pans when dragged and hands taps to overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int TILE_SIZE = 256;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final double EQUATOR_METERS = 40075016.686;

    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private final int touchSlop;
    // Centre in world pixels at the current zoom.
    private double centerX, centerY;
    private int zoom = MIN_ZOOM;
    private int[] pendingSpan;
    private float lastX, lastY;
    private boolean panning;

    /**
     * Unlike the add-on, which rejects a context that is not a MapActivity and uses the key to
     * load tiles, this accepts any context and ignores apiKey.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setCenter(new GeoPoint(0, 0));
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public void setBuiltInZoomControls(boolean on) {
        // No zoom controls are drawn over a map without tiles.
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
    }

    private double worldY(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private GeoPoint fromWorld(double x, double y) {
        double lon = x / worldSize() * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize()))));
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    void setCenter(GeoPoint point) {
        centerX = worldX(point);
        centerY = worldY(point);
        invalidate();
    }

    int setZoom(int zoomLevel) {
        GeoPoint center = fromWorld(centerX, centerY);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        setCenter(center);
        return zoom;
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            // Applied once the view has a size.
            pendingSpan = new int[] {latSpanE6, lonSpanE6};
            return;
        }
        // The deepest zoom at which the view still covers both spans around the centre.
        double cos = Math.cos(Math.toRadians(fromWorld(centerX, centerY).getLatitudeE6() / 1E6));
        int level = MAX_ZOOM;
        while (level > MIN_ZOOM && (spanE6(getWidth(), level) < lonSpanE6
                || spanE6(getHeight(), level) * cos < latSpanE6)) {
            level--;
        }
        setZoom(level);
    }

    private static double spanE6(int pixels, int level) {
        return pixels * 360E6 / (TILE_SIZE * Math.pow(2, level));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null && w > 0 && h > 0) {
            int[] span = pendingSpan;
            pendingSpan = null;
            zoomToSpan(span[0], span[1]);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(ev, this)) {
                return true;
            }
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                panning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!panning && Math.hypot(ev.getX() - lastX, ev.getY() - lastY) > touchSlop) {
                    panning = true;
                }
                if (panning) {
                    centerX -= ev.getX() - lastX;
                    centerY -= ev.getY() - lastY;
                    lastX = ev.getX();
                    lastY = ev.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!panning) {
                    GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(worldX(in) - centerX + getWidth() / 2.0);
            out.y = (int) Math.round(worldY(in) - centerY + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            return fromWorld(centerX + x - getWidth() / 2.0, centerY + y - getHeight() / 2.0);
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters / EQUATOR_METERS * worldSize());
        }
    }
}

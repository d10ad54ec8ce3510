/*
 * Renders each single station on the Google Maps cluster layer as its brand bitmap, scaled to a
 * fraction of the screen, and leaves clusters to the default renderer. The cluster manager asks
 * for a station's marker options. The kept activity then supplies the display metrics and lets
 * MarkerGenerator build the bitmap.
 */
package com.obdalia.gasvisor.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.obdalia.gasvisor.model.ClusterItem;

/**
 * Cluster renderer that draws each single station with its brand marker; clusters keep the
 * default look.
 */
public class StationIconRenderer extends DefaultClusterRenderer<ClusterItem> {

    /**
     * Kept for resources and the bitmap lookup, since the superclass receives only the application
     * context.
     */
    private Activity activity;

    public StationIconRenderer(Activity activity, GoogleMap map, ClusterManager<ClusterItem> clusterManager) {
        super(activity.getApplicationContext(), map, clusterManager);
        this.activity = activity;
    }

    /**
     * Same size and anchor as MarkerGenerator.generateMarker.
     */
    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
        // Each side is a fixed fraction of the screen, using integer division: on a 1080 by 1920
        // screen the marker is 77 by 112 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels / 14;
        int height = activity.getResources().getDisplayMetrics().heightPixels / 17;
        Bitmap bitmap = MarkerGenerator.getMarkerBitmap(activity, item);
        // The anchor is at the bottom centre, so the marker's tip, not its middle, sits on the
        // station's position.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true)))
                .anchor(0.5f, 1.0f);
    }
}

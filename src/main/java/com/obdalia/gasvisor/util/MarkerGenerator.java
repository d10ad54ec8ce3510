/*
 * Builds map marker icons. A marker layout is inflated, its icon slot is filled with a
 * circle-cropped bitmap, and the view is rendered to a Bitmap by
 * MapController.createDrawableFromView and scaled to a fraction of the screen. Cluster-item icons
 * are first looked up as per-key files from FileManager; on a miss the app icon is drawn instead
 * and the view is handed to a StoreBitmapTask. Items with an action get an add or remove badge
 * drawn over the icon, and every marker shares a bottom-centre anchor.
 */
package com.obdalia.gasvisor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.manager.FileManager;
import com.obdalia.gasvisor.model.Brand;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.task.StoreBitmapTask;

import java.io.File;

public class MarkerGenerator {

    /**
     * The icon is a fraction of the display: its width divided by 14 and its height divided by 17,
     * in pixels. On a 1080x1920 screen that gives 77x112 after integer division. brand.getImage()
     * is used as a file path for decoding.
     */
    public static MarkerOptions createMarker(Context context, LatLng latlng, Brand brand) {
        return getMarkerOptions(latlng)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(Bitmap
                                .createScaledBitmap(MapController
                                        .createDrawableFromView(context, createView(context,
                                                BitmapFactory.decodeFile(brand.getImage()))),
                                        context.getResources().getDisplayMetrics().widthPixels / 14,
                                        context.getResources().getDisplayMetrics().heightPixels / 17,
                                        true)));
    }

    /**
     * Same sizing as createMarker, with the app icon in place of the brand image.
     */
    public static MarkerOptions createDefaultMarker(Context context, LatLng latlng) {
        return getMarkerOptions(latlng)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(Bitmap
                                .createScaledBitmap(MapController
                                        .createDrawableFromView(context, createView(context,
                                                BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon))),
                                        context.getResources().getDisplayMetrics().widthPixels / 14,
                                        context.getResources().getDisplayMetrics().heightPixels / 17,
                                        true)));
    }

    /**
     * Anchor (0.5, 1.0) puts the bottom centre of the icon at the position.
     */
    private static MarkerOptions getMarkerOptions(LatLng latlng) {
        return new MarkerOptions().position(latlng).anchor(0.5f, 1.0f);
    }

    /**
     * Puts the bitmap, cropped to a circle by BitmapController, into the item_icon slot of a
     * freshly inflated marker layout.
     */
    private static View createView(Context context, Bitmap bitmap) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_marker_station, null);
        ((ImageView) view.findViewById(R.id.item_icon)).setImageBitmap(BitmapController.
                getCircleBitmap(bitmap, null));
        return view;
    }

    /**
     * Uses the stored bitmap for the key when there is one, so markers for the same key share an
     * icon; it is scaled like createMarker.
     */
    public static MarkerOptions generateMarker(Context context, LatLng latlng, String int_name) {
        int width = context.getResources().getDisplayMetrics().widthPixels / 14;
        int height = context.getResources().getDisplayMetrics().heightPixels / 17;
        return getMarkerOptions(latlng)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(
                                Bitmap.createScaledBitmap(
                                        getDefaultMarkerBitmap(context, int_name),
                                        width, height, true)
                        )
                );
    }

    /**
     * The inner isTrusted() test only counts when isTrusted() is false. So the action branch is
     * taken exactly for untrusted items whose action is non-null and non-empty, and every other
     * item gets the plain per-key icon.
     */
    public static Bitmap getMarkerBitmap(Context context, ClusterItem clusterItem) {
        if (!clusterItem.isTrusted() &&
                (clusterItem.isTrusted()
                        || (clusterItem.getAction() != null && !clusterItem.getAction().isEmpty())))
            return getMarkerBitmapWithAction(context, clusterItem);
        else
            return getDefaultMarkerBitmap(context, clusterItem.getBrandKey());
    }

    /**
     * Returns the stored bitmap for int_name, or on a miss the app-icon marker rendered on the
     * spot.
     */
    public static Bitmap getDefaultMarkerBitmap(Context context, String int_name) {
        View view = null;
        //try to get bitmap from storage
        Bitmap bitmap = getBitmapFromFile(context, int_name);
        //if not in storage create and store in storage
        if (bitmap == null) {
            view = createView(context, BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon));
            bitmap = MapController.createDrawableFromView(context, view);
            new StoreBitmapTask(context, view, int_name).execute();
        }

        return bitmap;
    }

    /**
     * With a stored bitmap, the default icon slot is hidden and the stored image fills
     * item_marker; otherwise the app-icon view is used and passed to StoreBitmapTask. The badge is
     * added before rendering so it becomes part of the bitmap.
     */
    private static Bitmap getMarkerBitmapWithAction(Context context, ClusterItem clusterItem) {
        Bitmap bitmap = getBitmapFromFile(context, clusterItem.getBrandKey());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater
                .inflate(R.layout.item_marker_station, null);

        if (bitmap != null) {
            view.findViewById(R.id.item_icon).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.item_marker)).setImageBitmap(bitmap);
        } else {
            view = createView(context, BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon));
            new StoreBitmapTask(context, view, clusterItem.getBrandKey()).execute();
        }
        setAction(context, clusterItem, view);
        return MapController.createDrawableFromView(context, view);
    }

    /**
     * Returns null when no file exists for the key or BitmapFactory cannot decode it.
     */
    private static Bitmap getBitmapFromFile(Context context, String int_name) {
        File marker = FileManager.getMarker(context, int_name);
        Bitmap bitmap = null;

        if (marker.exists())
            bitmap = BitmapFactory.decodeFile(marker.getPath());

        return bitmap;
    }

    /**
     * The null check is needed because switching on a null String throws; with no action the badge
     * keeps its layout visibility. Values other than add or remove hide it with GONE.
     */
    private static void setAction(Context context, ClusterItem clusterItem, View view) {
        ImageView icon_action = ((ImageView) view.findViewById(R.id.item_action));
        if (clusterItem != null && clusterItem.getAction() != null) {
            icon_action.setVisibility(View.VISIBLE);
            switch (clusterItem.getAction()) {
                case "add":
                    icon_action.setImageBitmap(
                            BitmapFactory.decodeResource(
                                    context.getResources(), R.mipmap.ic_add_circle_white_18dp
                            )
                    );
                    icon_action.setBackgroundResource(R.drawable.action_added);
                    break;
                case "remove":
                    icon_action.setImageBitmap(
                            BitmapFactory.decodeResource(
                                    context.getResources(), R.mipmap.ic_remove_circle_white_18dp
                            )
                    );
                    icon_action.setBackgroundResource(R.drawable.action_removed);
                    break;
                default:
                    icon_action.setVisibility(View.GONE);
            }
        }
    }
}

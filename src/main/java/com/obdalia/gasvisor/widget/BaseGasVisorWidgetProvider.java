/*
 * Drives a home-screen widget that lists gas stations (nearest, cheapest or favorites) with logos
 * and favorite-fuel prices. Broadcasts arrive in onReceive, which builds a GasVisorWidgetStorage
 * and then does one of two things. It asks GasVisorWidgetService to fetch or refresh stations, or
 * it handles the service's reply by picking up to six stations, storing them and redrawing. Every
 * redraw goes through update, which calls onUpdate for all widget ids of the concrete subclass;
 * onUpdate starts a first load when storage is empty, then rebuilds the whole RemoteViews tree. An
 * hourly alarm set in onEnabled sends the refresh action, and subclasses supply the row count and
 * a category string.
 */
package com.obdalia.gasvisor.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasStationStorage;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.model.Distance;
import com.obdalia.gasvisor.model.FuelInfo;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.activity.SplashActivity;
import com.obdalia.gasvisor.utils.Helper;
import com.obdalia.gasvisor.view.adapters.GasStationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class BaseGasVisorWidgetProvider extends AppWidgetProvider {
    public static final String WIDGET_LOG = "GAS_VISOR_WIDGET";

    private static final String WIDGET_STORAGE = "WIDGET_STORAGE";

    public static String ACTION_WIDGET_REFRESH = "com.obdalia.gasvisor.widget.ACTION_WIDGET_REFRESH";
    public static String ACTION_WIDGET_LIST_UPDATED = "com.obdalia.gasvisor.widget.ACTION_WIDGET_LIST_UPDATED";
    public static String ACTION_WIDGET_IMAGE_UPDATED = "com.obdalia.gasvisor.widget.ACTION_WIDGET_IMAGE_UPDATED";
    public static String ACTION_WIDGET_FAVORITES_UPDATED = "com.obdalia.gasvisor.widget.ACTION_WIDGET_FAVORITES_UPDATED";

    /**
     * Filled by calling the subclass's getListSize during construction, before subclass fields are
     * set, so the override must not depend on them.
     */
    private int mListSize = getListSize();
    /**
     * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000. It is both the first delay and the
     * repeat interval of the refresh alarm.
     */
    private static final int mUpdateRate = 1000 * 60 * 60;
    private GasVisorWidgetStorage mStorage;
    /**
     * Set when a reply yielded no stations. It lives on this object only, not in storage, and
     * stops onUpdate from requesting again after an empty result.
     */
    private boolean mNotFound;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new storage object is built for every broadcast before any branch runs, so each
        // handler below and the onUpdate it triggers read the same mStorage.
        final String action = intent.getAction();
        Log.d(WIDGET_LOG, "GasVisorWidgetProvider.onReceive, action - " + action);

        // create storage
        mStorage = new GasVisorWidgetStorage(context, WIDGET_STORAGE);

        // Manual or alarm refresh: asks the service to re-fetch the stored stations, or a full
        // list when none are stored, then redraws so the loading status shows at once.
        if (ACTION_WIDGET_REFRESH.equals(action)) {
            refreshGasStationList(context);
            update(context);
        } else if (ACTION_WIDGET_LIST_UPDATED.equals(action)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // A non-null error is stored and the redraw shows it; a null error clears any earlier
            // one before the new lists are handled.
            String error = intent.getStringExtra("error");
            mStorage.setError(error);
            if (error != null) {
                mStorage.setIsLoading(false);
                update(context);
            } else {
                // The two lists are matched by position in updateGasStationList; the distance list
                // may be absent.
                ArrayList<GasStation> gasStationList = intent.getParcelableArrayListExtra("gasStationList");
                ArrayList<Distance> distanceList = intent.getParcelableArrayListExtra("distanceList");
                updateGasStationList(context, appWidgetId, gasStationList, distanceList);
            }
        } else if (ACTION_WIDGET_IMAGE_UPDATED.equals(action)) {
            updateImage(context);
        } else if (ACTION_WIDGET_FAVORITES_UPDATED.equals(action)) {
            //if favorite gas stations list was changed
            GasStationStorage favorites = GasVisorApp.getInstance().getFavoriteGasStationSettings();
            // With no favorites left the widget falls back to a full request. Otherwise it shows
            // up to six favorites straight away, marked as favorites, and asks the service to
            // refresh them.
            if (favorites.isEmpty()) {
                mStorage.clear();
                mStorage.setIsFavorites(false);
                requestGasStationList(context);
            } else {
                mStorage.refresh(selectGasStations(favorites.getAll()), null);
                mStorage.setIsFavorites(true);
                refreshGasStationList(context);
            }
            update(context);
        } else {
            // For the system's periodic update with stations already stored, a refresh starts
            // before super.onReceive dispatches to onUpdate, onEnabled or onDisabled.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) && !mStorage.isEmpty()) {
                refreshGasStationList(context);
            }
            super.onReceive(context, intent);
        }
    }

    /**
     * Reduces the service's reply to at most six stations, stores them, clears the loading flag
     * and redraws. With distances it keeps the nearest six in ascending order. Without distances
     * and outside favorites mode it keeps the six cheapest by MainActivity.PRICE_COMPARATOR, and
     * favorites without distances are stored as received.
     */
    private void updateGasStationList(Context context,
                                      int appWidgetId,
                                      ArrayList<GasStation> gasStationList,
                                      ArrayList<Distance> distanceList) {

        final ArrayList<GasStation> selectedGasStationList = new ArrayList<>(6);

        // if distances are given then select the 6 nearest stations
        if (distanceList != null) {
            ArrayList<Distance> sortedDistanceList = new ArrayList<>(distanceList);
            Collections.sort(sortedDistanceList, new Comparator<Distance>() {
                @Override
                public int compare(Distance lhs, Distance rhs) {
                    // Ascending by distance, with null entries sorted last.
                    return (lhs == null && rhs == null)
                            ? 0
                            : lhs == null
                            ? 1
                            : rhs == null
                            ? -1
                            : Double.compare(lhs.getDistanceValue(), rhs.getDistanceValue());
                }
            });

            // Example: distances [3.2, null, 1.5] sort to [1.5, 3.2, null], and indexOf maps them
            // back to positions 2, 0 and 1, so stations 2, 0 and 1 are kept. indexOf returns the
            // first equal entry, so both lists must line up by position.
            for (int i = 0; i < sortedDistanceList.size() && i < 6; i++) {
                Distance distance = sortedDistanceList.get(i);
                int index = distanceList.indexOf(distance);
                selectedGasStationList.add(gasStationList.get(index));
            }

            gasStationList = selectedGasStationList;
            // Distances are not stored, because the reordered selection no longer lines up by
            // position with the original distance list.
            distanceList = null;
        } else if (!mStorage.isFavorites()) { // if not favorites, then select the cheapest stations
            ArrayList<GasStationItem> itemList = new ArrayList<>();

            // create item list to be sorted by price
            for (GasStation gasStation : gasStationList) {
                itemList.add(new GasStationItem(gasStation));
            }
            Collections.sort(itemList, MainActivity.PRICE_COMPARATOR);

            for (int i = 0; i < itemList.size() && i < 6; i++) {
                GasStationItem item = itemList.get(i);
                selectedGasStationList.add(item.getGasStation());
            }

            gasStationList = selectedGasStationList;
        }

        mStorage.refresh(gasStationList, distanceList);
        mStorage.setIsLoading(false);
        // Recorded so the redraw below does not treat an empty result as an unloaded widget and
        // request again.
        mNotFound = gasStationList.isEmpty();

        update(context);
    }

    private void updateImage(Context context) {
        update(context);
    }

    /**
     * Redraws every placed instance of the concrete subclass, found through getClass, by calling
     * onUpdate directly.
     */
    private void update(Context context) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] ids = gm.getAppWidgetIds(new ComponentName(context, getClass()));
        onUpdate(context, gm, ids);
    }

    /**
     * Ids and URLs are parallel lists: the URL at each position is the logo for the station id at
     * the same position.
     */
    private void requestImages(Context context, ArrayList<String> gasStationIds, ArrayList<String> gasStationImageUrls) {
        Intent intent = new Intent(context, GasVisorWidgetService.class)
                .setAction(GasVisorWidgetService.ACTION_DOWNLOAD_IMAGES)
                .putStringArrayListExtra("gasStationIds", gasStationIds)
                .putStringArrayListExtra("gasStationImageUrls", gasStationImageUrls);
        context.startService(intent);
    }

    protected abstract int getListSize();
    protected abstract String getCategory();

    private void requestGasStationList(Context context) {
        Log.d(WIDGET_LOG, "GasVisorWidgetProvider.requestGasStationList");

        Intent intent = new Intent(context, GasVisorWidgetService.class)
                .setAction(GasVisorWidgetService.ACTION_REQUEST_GAS_STATION_LIST);

        // The loading flag is set before the service starts, so the next redraw shows the loading
        // status.
        mStorage.setIsLoading(true);
        context.startService(intent);
    }

    private void refreshGasStationList(Context context) {
        Log.d(WIDGET_LOG, "GasVisorWidgetProvider.refreshGasStationList");

        ArrayList<String> gasStationIds = mStorage.getGasStationIds();
        // With no stored ids there is nothing to refresh, so this falls back to a full request.
        if (gasStationIds.size() > 0) {
            Intent intent = new Intent(context, GasVisorWidgetService.class)
                    .setAction(GasVisorWidgetService.ACTION_REFRESH_GAS_STATION_LIST)
                    .putStringArrayListExtra("gasStationIds", gasStationIds)
                    .putExtra("isFavorites", mStorage.isFavorites())
                    .putExtra("category", getCategory());
            mStorage.setIsLoading(true);
            context.startService(intent);
        } else {
            requestGasStationList(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(WIDGET_LOG, "GasVisorWidgetProvider.onUpdate");

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        GasVisorApp app = GasVisorApp.getInstance();
        // One RemoteViews is built from scratch on every call and pushed to all ids, so every
        // instance of this provider shows the same content.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget);
        // The timestamp follows the device's 12- or 24-hour setting.
        if (android.text.format.DateFormat.is24HourFormat(app)) {
            remoteView.setTextViewText(R.id.widget_date, android.text.format.DateFormat.format("dd MMMM yyyy kk:mm", new Date()));
        } else {
            remoteView.setTextViewText(R.id.widget_date, android.text.format.DateFormat.format("dd MMMM yyyy hh:mm aa", new Date()));
        }
        // The refresh button broadcasts ACTION_WIDGET_REFRESH back to this class; tapping the body
        // opens SplashActivity.
        remoteView.setOnClickPendingIntent(R.id.widget_refresh, createRefreshIntent(context));
        remoteView.setOnClickPendingIntent(R.id.widget_body, createApplicationLaunchingIntent(context));

        // First-load path: runs only when nothing is stored, the last reply was not empty and no
        // error is pending, so an error or empty result is shown instead of being re-requested on
        // each redraw.
        if (mStorage.isEmpty() && (!mNotFound) && (mStorage.getError() == null)) {
            //if user favorite gas station list is saved
            GasStationStorage favorites = app.getFavoriteGasStationSettings();
            if (favorites.isEmpty()) {
                requestGasStationList(context);
            } else {
                mStorage.refresh(selectGasStations(favorites.getAll()), null);
                mStorage.setIsFavorites(true);
                refreshGasStationList(context);
            }
        }

        // Checked after the first-load path, so a request just started here already shows as
        // loading. Loading takes priority over an error; otherwise the status line is blanked.
        if (mStorage.isLoading()) {
            showLoading(context, remoteView);
        } else if (mStorage.getError() != null) {
            showInternetError(remoteView, mStorage.getError());
        } else {
            setStatus(remoteView, ""); //clear status
        }

        remoteView.removeAllViews(R.id.widget_content);
        // Counts rows filled with stations and carries on into the padding loop below.
        int gsn = 0;
        if (!mStorage.isEmpty()) {
            ArrayList<String> gasStationIds = mStorage.getGasStationIds();
            ArrayList<GasStationData> list = new ArrayList<>(Math.min(gasStationIds.size(), mListSize));
            ArrayList<String> absentGasStationImageIds = null;
            ArrayList<String> absentGasStationImageUrls = null;
            // Shows at most mListSize stations in stored order, however many storage holds.
            for (; gsn < gasStationIds.size() && gsn < mListSize; gsn++) {
                String gasStationId = gasStationIds.get(gsn);
                GasStation gasStation = mStorage.getGasStation(gasStationId);
                Bitmap image = Helper.findBitmap(context, gasStationId, true);
                // A missing logo gets the bundled placeholder for now and its id and URL are
                // queued. The lists are created only on the first miss, so no download is
                // requested when every logo is found.
                if (image == null) {
                    image = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
                    if (absentGasStationImageIds == null) {
                        absentGasStationImageIds = new ArrayList<>();
                        absentGasStationImageUrls = new ArrayList<>();
                    }
                    absentGasStationImageIds.add(gasStationId);
                    absentGasStationImageUrls.add(gasStation.getLogoUrl());
                }
                list.add(new GasStationData(gasStation, image));
            }

            boolean firstItem = true;
            // Called on the full row list before drawing, because each row reads its favorite
            // fuel's price colour.
            Helper.setGasStationDataPriceColors(list);
            for (GasStationData gasStationData : list) {
                // A splitter goes between rows, never before the first.
                if (firstItem) {
                    firstItem = false;
                } else {
                    final RemoteViews splitter = new RemoteViews(context.getPackageName(), R.layout.splitter);
                    remoteView.addView(R.id.widget_content, splitter);
                }

                FuelInfo favoriteFuel = gasStationData.getFavoriteFuel();

                RemoteViews line = new RemoteViews(context.getPackageName(), R.layout.widget_item);
                line.setImageViewBitmap(R.id.widget_img, gasStationData.mImageBitmap);
                line.setTextViewText(R.id.name, gasStationData.getGasStation().getName());
                line.setTextViewText(R.id.address, gasStationData.getGasStation().getAddress().getAddress());
                // A station without a favorite fuel shows an empty price in black.
                line.setTextViewText(R.id.price, favoriteFuel==null ? "" : favoriteFuel.getFormatedPrice());
                line.setTextColor(R.id.price, favoriteFuel==null ? Color.BLACK : favoriteFuel.getPriceColor());
                remoteView.addView(R.id.widget_content, line);
            }

            if (absentGasStationImageIds != null) {
                requestImages(context, absentGasStationImageIds, absentGasStationImageUrls);
            }
        }

        // Pads with invisible rows up to mListSize so the widget keeps its height. Example:
        // mListSize 4 with 2 stations adds 2 hidden rows, and an empty storage adds 4.
        for (; gsn < mListSize; gsn++) {
            RemoteViews line = new RemoteViews(context.getPackageName(), R.layout.widget_item);
            line.setViewVisibility(R.id.widget_item, View.INVISIBLE);
            remoteView.addView(R.id.widget_content, line);
        }

        for (int i = 0; i < appWidgetIds.length; i++) {
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteView);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long cur = System.currentTimeMillis();
        // RTC alarms do not wake the device. The first refresh fires one hour after the first
        // widget is placed, then every hour.
        am.setRepeating(AlarmManager.RTC, cur + mUpdateRate, mUpdateRate, createRefreshIntent(context));
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling works because createRefreshIntent builds an equal PendingIntent: same target
        // class, action and request code 0.
        am.cancel(createRefreshIntent(context));
        super.onDisabled(context);
    }

    private void showInternetError(RemoteViews remoteView, String message) {
        setStatus(remoteView, message);
    }

    private void showLoading(Context context, RemoteViews remoteView) {
        setStatus(remoteView, context.getResources().getString(R.string.loading_msg));
    }

    private void setStatus(RemoteViews remoteView, String message) {
        remoteView.setTextViewText(R.id.widget_status, message);
    }

    private PendingIntent createRefreshIntent(Context context) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(ACTION_WIDGET_REFRESH);
        // With FLAG_UPDATE_CURRENT and a fixed request code, calls from onUpdate, onEnabled and
        // onDisabled all refer to one PendingIntent per subclass.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private PendingIntent createApplicationLaunchingIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        return pendingIntent;
    }

    /**
     * Keeps the first six stations in their given order. A shorter input is kept whole, and an
     * empty list gives an empty result.
     */
    private ArrayList<GasStation> selectGasStations(List<GasStation> gasStations) {
        ArrayList<GasStation> selectedGasStations = new ArrayList<>(6);
        for (int i = 0; i < gasStations.size() && i < 6; i++) {
            selectedGasStations.add(gasStations.get(i));
        }
        return selectedGasStations;
    }

    /**
     * Adds the logo bitmap chosen in onUpdate, so each row's item and image travel together.
     */
    private static final class GasStationData extends GasStationItem {
        Bitmap mImageBitmap;

        public GasStationData(GasStation gasStation, Bitmap bitmap) {
            super(gasStation);
            mImageBitmap = bitmap;
        }
    }
}

/*
 * Loads the fuel stations inside the map's visible region into a ClusterManager on a background
 * thread, then reclusters them on the UI thread. The constructor takes a snapshot of the visible
 * region from the map. onPreExecute sets the executing flag and shows the progress bar.
 * doInBackground clears the manager's items, runs a bounding-box SQL query built by generateQuery,
 * adds one ClusterItem per row and then counts the stations in the area. onPostExecute reclusters,
 * shows that count on the filter icon, clears the flag, starts the controller's next queued task
 * and hides the progress UI.
 */
package com.obdalia.gasvisor.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.ClusterManager;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.ClusterItem;

import java.util.ArrayList;

public class SearchStationsTask extends AsyncTask<Void, Void, ArrayList<ClusterItem>> {

    private Context context;
    /**
     * Set once in the constructor and left null when no map is passed, while getStationsInArea
     * reads its bounds, so the task needs a map to run.
     */
    private VisibleRegion visibleRegion;
    private ProgressDialog  dialog;
    private ClusterManager<ClusterItem> clusterManager;
    /**
     * When false, onPreExecute reclusters the current items before the background load begins.
     */
    private boolean zoomIn;
    /**
     * Station count for the visible region. It is filled in doInBackground and passed to the
     * filter icon in onPostExecute.
     */
    private int itemsInArea = 0;
    /**
     * Set in onPreExecute and cleared in onPostExecute. It is shared between the UI thread and the
     * background thread.
     */
    private boolean isExecuting = false;

    public SearchStationsTask(Context context, GoogleMap googleMap, ClusterManager<ClusterItem> clusterManager, ProgressDialog dialog, boolean zoomIn) {
        // Reading the projection here fixes the region the query will use, even if the map moves
        // before the task runs.
        if (googleMap != null) {
            this.visibleRegion = googleMap.getProjection().getVisibleRegion();
        }
        this.context = context;
        this.zoomIn = zoomIn;
        this.dialog = dialog;
        this.clusterManager = clusterManager;
    }

    @Override
    protected void onPreExecute() {
            setExecuting(true);
            MapFragment.getMapFragment().getController().showProgressBar();

        if (!zoomIn) {
            if (isExecuting) {
                clusterManager.cluster();
            }
        }
    }

    @Override
    protected ArrayList<ClusterItem> doInBackground(Void... params) {
        GeoObjectService geoObjectService = new GeoObjectService(context);
        // Items are cleared before the new query so the manager holds only stations from the
        // current region. They are added back one by one in parseClusterItemCursor.
        clusterManager.clearItems();
        getStationsInArea(geoObjectService, visibleRegion);
        if (isExecuting) {
            itemsInArea = geoObjectService.getStationsCount(visibleRegion);
        }

        // onPostExecute reads the loaded items from clusterManager, not from this return value.
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<ClusterItem> geoObjects) {

        // Reclustering on the UI thread shows the items that were added in the background.
        clusterManager.cluster();
        if (isExecuting) {
            MapFragment.getMapFragment().getController().updateFilterIcon(itemsInArea);
        }
        setExecuting(false);
        // Hands control to the controller's task queue so its next queued task can start now that
        // this one is done.
        MapFragment.getMapFragment().getController().getTaskQueue().executeNext();
        MapFragment.getMapFragment().getController().hideProgressBar();
        // The dialog is optional, and callers may pass null.
        if (dialog != null) {
            dialog.cancel();
        }
    }


    /**
     * <pre>
     *      Получение АЗС в видимой области карты.
     * </pre>
     *
     * @param service      сервис для загрузки информации из базы
     * @param visibleRegion -видимая область карты
     */
    private void getStationsInArea(GeoObjectService service, VisibleRegion visibleRegion) {
        SQLiteDatabase db;
        Cursor cursor;

        // Only the southwest and northeast corners of the bounds are used, so the query covers the
        // box around the visible region rather than its exact shape.
        LatLng latLngSouth = new LatLng(visibleRegion.latLngBounds.southwest.latitude, visibleRegion.latLngBounds.southwest.longitude);
        LatLng latLngNorth = new LatLng(visibleRegion.latLngBounds.northeast.latitude, visibleRegion.latLngBounds.northeast.longitude);

        String selectQuery = generateQuery(latLngSouth, latLngNorth);
        db = service.getWritableDatabase();
        // The only placeholder is bound to the service's fuel station group id. All coordinate
        // limits are written directly into the SQL text.
        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(service.getFuelStationGroup())});
        // Parsing reads the cursor to the end, or until stopped, and then closes it.
        parseClusterItemCursor(cursor);
    }

    /**
     * <pre>
     *     Получение данных АЗС для отображения на карте.
     * </pre>
     *
     * @param cursor курсор с данными полученными из базы
     */
    private void parseClusterItemCursor(Cursor cursor) {

        // An empty result skips the loop and just closes the cursor. Columns are looked up by name
        // on each row, so the query must return every name read below.
        if(cursor.moveToFirst()) {
            // Besides ending at the last row, the loop stops once isExecuting is cleared, which is
            // checked after each added row.
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));

                String brand = cursor.getString(cursor.getColumnIndex("brand_key"));
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
                // Stored as an integer, where only 1 counts as trusted.
                boolean isTrusted = cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1;
                String action = cursor.getString(cursor.getColumnIndex("action"));

                ClusterItem offsetItem = new ClusterItem(id, brand, isTrusted, action, new MarkerOptions().
                        position(new LatLng(lat, lon)));
                clusterManager.addItem(offsetItem);

            } while (cursor.moveToNext() && isExecuting);
        }
        cursor.close();
    }

    /**
     * <pre>
     *     Генерация запроса на выборку данных о АЗС из базы данных.
     * </pre>
     *
     * @param latLngSouth юго-западный угол видимой области карты
     * @param latLngNorth северо-восточный угол видимой области карты
     */
    private String generateQuery(LatLng latLngSouth, LatLng latLngNorth) {
        StringBuilder stringBuffer = new StringBuilder();
        // getCondition() is inserted between s.longitude and the comma. It must therefore be empty
        // or start with a comma that lists extra columns.
        stringBuffer.append("SELECT  s.id, s.latitude, s.longitude" + SortingManager.getCondition() + ",");
        stringBuffer.append(" s.action, b.brand_key");
        stringBuffer.append(" FROM geo_object s, address a, brand b ");
        stringBuffer.append(" WHERE s.id_geo_group =? AND s.id_address == a.id AND s.is_filter ==1 AND s.id_brand == b.id");
        // getAction() follows the join conditions directly, so it must be empty or begin with its
        // own AND clause.
        stringBuffer.append(SortingManager.getAction());

        // This case handles a view that crosses the 180° meridian, where the southwest longitude
        // is not below the northeast one. The longitude range is split, so sw 170 and ne -170 give
        // longitude 170..180 or -180..-170.
        if (latLngSouth.longitude >= latLngNorth.longitude && latLngSouth.latitude < latLngNorth.latitude) {
            stringBuffer.append(" AND (s.latitude >=" + latLngSouth.latitude + " AND s.latitude <=" + latLngNorth.latitude +
                    " AND (s.longitude >=" + latLngSouth.longitude + " AND s.longitude <=180)");
            stringBuffer.append(" OR (s.longitude >=-180  AND s.longitude <=" + latLngNorth.longitude + "))");

        } else if (latLngSouth.latitude > latLngNorth.latitude && latLngSouth.longitude < latLngNorth.longitude) {
            // This case applies when the southwest latitude is above the northeast one while the
            // longitudes are in order. The latitude range is split instead, into sw..180 and
            // -180..ne.
            stringBuffer.append(" AND ((s.latitude >=" + latLngSouth.latitude + " AND s.latitude <= 180)");
            stringBuffer.append(" OR(s.latitude >=-180  AND s.latitude <=" + latLngNorth.latitude + ")");
            stringBuffer.append(" AND s.longitude >=" + latLngSouth.longitude + " AND s.longitude <=" + latLngNorth.longitude + ")");

        } else if (latLngSouth.longitude < latLngNorth.longitude && latLngSouth.latitude < latLngNorth.latitude) {
            // In the ordinary case both ranges increase, so a plain box filter on latitude and
            // longitude is applied.
            stringBuffer.append(" AND (s.latitude >=" + latLngSouth.latitude + " AND s.latitude <=" + latLngNorth.latitude + " AND s.longitude >=" + latLngSouth.longitude + " AND s.longitude <=" + latLngNorth.longitude + ")");
        }

        // If no case matches, for example when both corners are equal, no coordinate filter is
        // added and every station that passes the joins and filters is selected.
        return stringBuffer.toString();
    }

    public boolean isExecuting() {
        return isExecuting;
    }

    /**
     * Clearing this from another thread stops the cursor loop after its current row. It also skips
     * the station count and the filter icon update.
     */
    public void setExecuting(boolean executing) {
        isExecuting = executing;
    }

}

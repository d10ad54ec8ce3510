/*
 * Saves routes for each user across three tables. routes holds the endpoints, distance and station
 * count. route_points holds the path as one JSON text per route. route_stations links route ids to
 * station ids in geo_object. Saving takes three separate calls: insert returns the new route id,
 * and the caller then passes that id to insertRoutePoints and insertRouteStations. Reading goes
 * from getRoutes through parseRouteCursor, which runs getRouteStations and getRoutePoints for each
 * route row to build a full Route. Stations come back as sets of ClusterItem, built by
 * parseItemCursor from a join of geo_object with brand.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.model.Route;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutesDao {

    private SQLiteDatabase sqLiteDatabase;

    public RoutesDao(SQLiteDatabase sqLiteDatabase)
    {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public int insert(Route route)
    {
        // SQLite returns the row id as a long, and it is cast to int here. A value of -1 means the
        // insert failed.
        return (int) sqLiteDatabase.insert("routes", null, fullContentValues(route));
    }

    public void insertRoutePoints(List<LatLng> points, long routeId)
    {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try
        {
            // Builds text of the form {"points":[{"latitude":..,"longitude":..},...]}. With an
            // empty list the object stays {}, so getRoutePoints later finds no points array and
            // returns an empty list for this route.
            for (LatLng point : points)
            {
                JSONObject obj = new JSONObject();
                obj.put("latitude", point.latitude);
                obj.put("longitude", point.longitude);
                jsonArray.put(obj);
                // Puts the same array under "points" on each pass, so the key always refers to the
                // growing array.
                jsonObject.put("points", jsonArray);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // If a JSONException ends the loop early, the points added before it are still saved.
        String arr = jsonObject.toString();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id_route", routeId);
        contentValues.put("points", arr);
        sqLiteDatabase.insert("route_points", null, contentValues);
    }

    public void insertRouteStations(HashSet<ClusterItem> stations, long routeId)
    {
        ContentValues cv = new ContentValues();
        // One ContentValues object is reused. Both keys are overwritten on each pass, so each
        // insert writes one link row for one station.
        for (ClusterItem clusterItem : stations)
        {
            cv.put("id_route", routeId);
            cv.put("id_station", clusterItem.getId());
            sqLiteDatabase.insert("route_stations", null, cv);
        }
    }

    public ArrayList<Route> getRoutes(long userId)
    {
        Cursor cursor = sqLiteDatabase.rawQuery("select * from routes where id_user = ? ", new String[]{String.valueOf(userId)});
        return parseRouteCursor(cursor);
    }

    public void delete(Route route, long userId)
    {
        // A route is matched by user, both addresses and station count, not by id. Every saved row
        // with those same values is deleted.
        sqLiteDatabase.delete("routes", "id_user == " + userId + " AND address_from =?  AND address_to =?  AND station_count == " + route.getStationsCount(), new String[]{route.getOriginAddress(), route.getDestinationAddress()});
    }

    public boolean isRouteSaved(Route route, long userId)
    {
        boolean isRouteSaved = false;
        // Uses the same matching rule as delete. The result is true as soon as one such row
        // exists.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM routes WHERE id_user == " + userId + " AND address_from =?  AND address_to =?  AND station_count =? ;",
                new String[]{route.getOriginAddress(), route.getDestinationAddress(), String.valueOf(route.getStationsCount())});
        if ((cursor != null && cursor.moveToFirst()))
        {
            isRouteSaved = true;
        }
        if (cursor != null)
            cursor.close();
        return isRouteSaved;
    }

    private ArrayList<Route> parseRouteCursor(Cursor cursor)
    {
        Route route;
        ArrayList<Route> routeList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst())
        {
            do {
                final int ID = cursor.getInt(cursor.getColumnIndex("id"));
                final String ORIGIN_ADDRESS = cursor.getString(cursor.getColumnIndex("address_from"));
                final String DESTINATION_ADDRESS = cursor.getString(cursor.getColumnIndex("address_to"));
                final double START_LAT = cursor.getDouble(cursor.getColumnIndex("start_lat"));
                final double START_LON = cursor.getDouble(cursor.getColumnIndex("start_lon"));
                // Reads end_lon into the end latitude and end_lat into the end longitude. This
                // mirrors fullContentValues, which writes them the same way, so the two methods
                // must be changed together.
                final double END_LAT = cursor.getDouble(cursor.getColumnIndex("end_lon"));
                final double END_LON = cursor.getDouble(cursor.getColumnIndex("end_lat"));
                final double DISTANCE = cursor.getDouble(cursor.getColumnIndex("distance"));
                final int STATION_COUNT = cursor.getInt(cursor.getColumnIndex("station_count"));
                // Each route row starts two more queries while this cursor is still open. Loading
                // N routes therefore runs 2N + 1 queries.
                HashSet<ClusterItem> stations = getRouteStations(ID);
                List<LatLng> points = getRoutePoints(ID);
                route = new Route(ID, ORIGIN_ADDRESS, DESTINATION_ADDRESS, new LatLng(START_LAT, START_LON), new LatLng(END_LAT, END_LON), points, stations, DISTANCE, STATION_COUNT);
                routeList.add(route);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return routeList;
    }

    public List<LatLng> getRoutePoints(int routeId)
    {
        List<LatLng> pointsList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("select * from route_points where id_route = ? ", new String[]{String.valueOf(routeId)});
        if (cursor != null && cursor.moveToFirst())
        {
            do {
                // Each matching row holds one JSON object. The points from all rows for the route
                // are added to a single list in row order.
                String points = cursor.getString(cursor.getColumnIndex("points"));
                JSONArray jsonArray;
                try
                {
                    jsonArray = new JSONObject(points).getJSONArray("points");
                    Gson gson = new Gson();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Gson fills the LatLng from the object's latitude and longitude keys, the
                        // names written by insertRoutePoints.
                        pointsList.add(gson.fromJson(object.toString(), LatLng.class));
                    }
                }
                catch (JSONException e)
                {
                    // A row that fails to parse is logged and skipped. Points already read,
                    // including those earlier in the same row, stay in the list.
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return pointsList;
    }

    public HashSet<ClusterItem> filterRouteStations(HashSet<ClusterItem> routeStations)
    {
        // Turns the set's string form, for example [12, 40], into 12, 40 for the IN clause. This
        // depends on each element's toString giving its station id. The order follows the
        // HashSet's iteration order.
        String stationsId = routeStations.toString().replace("[", "").replace("]", "");
        // Keeps only stations whose is_filter is 1 and that have a matching brand row. The items
        // returned are new objects built from the database.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT s.id, s.latitude, s.longitude, s.is_trusted, s.action, b.brand_key " +
                "FROM geo_object s, brand b " +
                " WHERE s.id IN (" + stationsId + ") AND s.id_brand == b.id AND s.is_filter ==1", null);
        return parseItemCursor(cursor);
    }

    public HashSet<ClusterItem> getRouteStations(int routeId)
    {
        // This is an inner join, so a station link with no brand row, or a link to a missing
        // station, is left out.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT s.id, s.latitude, s.longitude, s.is_trusted, s.action, b.brand_key " +
                        "FROM geo_object s, brand b, route_stations r" +
                        " WHERE r.id_route =? AND r.id_station == s.id AND s.id_brand == b.id",
                new String[]{String.valueOf(routeId)});
        return parseItemCursor(cursor);
    }

    public HashSet<ClusterItem> parseItemCursor(Cursor cursor)
    {
        HashSet<ClusterItem> geoObjects = new HashSet<>();
        if (cursor != null && cursor.moveToFirst())
        {
            do {
                int ID = cursor.getInt(cursor.getColumnIndex("id"));
                String BRAND_KEY = cursor.getString(cursor.getColumnIndex("brand_key"));
                double LATITUDE = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double LONGITUDE = cursor.getDouble(cursor.getColumnIndex("longitude"));
                boolean IS_TRUSTED = cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1;
                final String ACTION = cursor.getString(cursor.getColumnIndex("action"));
                // The items are collected into a HashSet. Whether rows with equal content collapse
                // into one depends on how ClusterItem defines equality.
                geoObjects.add(new ClusterItem(ID, BRAND_KEY, IS_TRUSTED, ACTION, new MarkerOptions().position(new LatLng(LATITUDE, LONGITUDE))));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return geoObjects;
    }

    private ContentValues fullContentValues(Route route)
    {
        ContentValues cv = new ContentValues();
        cv.put("address_from", route.getOriginAddress());
        cv.put("address_to", route.getDestinationAddress());
        cv.put("start_lat", route.getStartPosition().latitude);
        cv.put("start_lon", route.getStartPosition().longitude);
        // The end latitude goes into end_lon and the end longitude into end_lat, matching the
        // crossed read in parseRouteCursor.
        cv.put("end_lon", route.getEndPosition().latitude);
        cv.put("end_lat", route.getEndPosition().longitude);
        cv.put("distance", route.getDistance());
        cv.put("station_count", route.getStationsCount());
        // id_user ties the route to its owner. getRoutes, delete and isRouteSaved all filter on
        // this column.
        cv.put("id_user", route.getUserId());
        return cv;
    }
}

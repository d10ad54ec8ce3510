/*
 * Saves and reads a user's routes through RoutesDao, and finds the fuel stations that lie within
 * 200 m of a route. insert writes the route row, its points and its stations in one transaction,
 * keyed by the id returned for the route row. searchForStationsAlongRoute splits the route into
 * chunks of 200 points and gets each chunk's bounding box from getMinMaxCoordinates. It widens
 * that box by 200 m, queries stations inside it with generateSelectQuery, and keeps only those
 * isInRouteRadius places within 200 m of a route point. The other methods each pass straight
 * through to a new RoutesDao on the readable or writable database.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.RoutesDao;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.model.Route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RoutesService extends ServiceOpenDB {

    public RoutesService(Context context) {
        super(context);
    }


    /**
     * The points and stations are stored under the id returned for the route row, so the route row
     * must be written first. All three DAO calls share one transaction that is marked successful
     * before endTransaction, so they commit together.
     */
    public int insert(Route route) {
        getWritableDatabase().beginTransaction();
        int routeId = new RoutesDao(getWritableDatabase()).insert(route);
        new RoutesDao(getWritableDatabase()).insertRoutePoints(route.getPoints(), routeId);
        new RoutesDao(getWritableDatabase()).insertRouteStations(route.getRouteStations(), routeId);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
        return routeId;
    }


    public ArrayList<Route> getRoutes(long user_id) {
        return new RoutesDao(getReadableDatabase()).getRoutes(user_id);
    }


    public HashSet<ClusterItem> filterRouteStations(HashSet<ClusterItem> routeStations) {
        return new RoutesDao(getReadableDatabase()).filterRouteStations(routeStations);
    }


    /**
     * Example with 450 points: the first pass queries points 0–199. The second pass has only 50
     * points after index 400, so it takes the whole tail 200–449, and indexEnd becomes 600, which
     * ends the loop. With 350 points, a single pass covers all of them.
     */
    public HashSet<ClusterItem> searchForStationsAlongRoute(List<LatLng> routePoints) {
        HashSet<ClusterItem> stationsSet = new HashSet<>();
        int indexStart = 0;
        int step = 200;
        int indexEnd = step;

        // Route points are processed in chunks; each chunk's bounding box limits the station query
        do {
            Map<String, Double> coordinates;
            // A chunk is cut at indexEnd only when more than step points would remain after it.
            // Otherwise this pass takes everything up to the end, so the last chunk holds between
            // step and 2·step points.
            if ((routePoints.size() - indexEnd) > step) {
                coordinates = getMinMaxCoordinates(routePoints.subList(indexStart, indexEnd));

            } else {
                coordinates = getMinMaxCoordinates(routePoints.subList(indexStart, routePoints.size()));
            }
            indexStart = indexEnd;
            indexEnd += step;
            // The box is widened by the 200 m radius, so stations beside the chunk's outermost points
            // are candidates too.
            double latMargin = 0.2 / 111.2;
            // A degree of longitude shrinks by cos(latitude), so the longitude margin is widened
            // by that factor. It uses the box edge nearer the pole, which gives the larger margin.
            // At 60° the cosine is 0.5, so lonMargin ≈ 0.0036° against latMargin ≈ 0.0018°.
            double lonMargin = latMargin / Math.cos(Math.toRadians(Math.max(Math.abs(coordinates.get("minLat")), Math.abs(coordinates.get("maxLat")))));
            LatLng min = new LatLng(coordinates.get("minLat") - latMargin, coordinates.get("minLon") - lonMargin);
            LatLng max = new LatLng(coordinates.get("maxLat") + latMargin, coordinates.get("maxLon") + lonMargin);

            // The box bounds are written into the SQL text, while the fuel-station group id is
            // bound to the single ? placeholder.
            Cursor cursor = getReadableDatabase().rawQuery(generateSelectQuery(min, max), new String[]{String.valueOf(new GeoObjectService(getContext()).getFuelStationGroup())});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String brandId = cursor.getString(cursor.getColumnIndex("brand_key"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    boolean isTrusted = (cursor.getInt(cursor.getColumnIndex("is_trusted"))) == 1;
                    String action = cursor.getString(cursor.getColumnIndex("action"));
                    ClusterItem item = new ClusterItem(id, brandId, isTrusted, action, new MarkerOptions().position(new LatLng(latitude, longitude)));
                    // The box only narrows the candidates. The exact 200 m test checks each
                    // station against every point of the route, not just this chunk.
                    if (isInRouteRadius(item, routePoints)) {

                        stationsSet.add(item);
                    }

                } while (cursor.moveToNext());
            }
            // Each chunk opens its own cursor, so each one is closed before the next query.
            if (cursor != null) {
                cursor.close();
            }
        } while (indexEnd < routePoints.size());
        return stationsSet;
    }

    /**
     * BETWEEN is inclusive, so a station lying exactly on the widened box edge is still returned.
     * The station and brand tables are joined on s.id_brand = b.id so each row carries the
     * brand_key.
     */
    private String generateSelectQuery(LatLng min, LatLng max) {
        return "SELECT  s.id, s.latitude, s.longitude" + SortingManager.getCondition() +
                ", s.action, b.brand_key FROM geo_object s, brand b  WHERE s.id_brand == b.id AND s.latitude BETWEEN " + min.latitude + " AND " + max.latitude
                + " AND s.longitude BETWEEN " + min.longitude + " AND " + max.longitude + " AND s.id_geo_group = ? ";
    }


    public boolean isRouteSaved(Route route, long userId){
        return new RoutesDao(getReadableDatabase()).isRouteSaved(route, userId);
    }

    public void delete(Route route, long userId){
        new RoutesDao(getWritableDatabase()).delete(route, userId);
    }

    /**
     * Starts every bound from the first point, so the list must hold at least one point. An
     * else-if is enough because a value above the current max cannot also be below the current
     * min.
     */
    private Map<String, Double> getMinMaxCoordinates(List<LatLng> routePoints) {
        double maxLon = routePoints.get(0).longitude;
        double minLon = routePoints.get(0).longitude;
        double maxLat = routePoints.get(0).latitude;
        double minLat = routePoints.get(0).latitude;

        Map<String, Double> coordinates = new HashMap<>();

        for(LatLng latLng : routePoints){

            if(latLng.latitude > maxLat){
                maxLat = latLng.latitude;
            } else if (latLng.latitude < minLat){
                minLat = latLng.latitude;
            }

            if(latLng.longitude > maxLon){
                maxLon = latLng.longitude;
            } else if(latLng.longitude < minLon){
                minLon = latLng.longitude;
            }
        }

        coordinates.put("minLat", minLat);
        coordinates.put("maxLat", maxLat);
        coordinates.put("minLon", minLon);
        coordinates.put("maxLon", maxLon);

        return coordinates;
    }

    /**
     * distanceTo gives metres, so dividing by 1000 and comparing with 0.2 keeps stations at most
     * 200 m from some route point. The loop stops at the first point that matches.
     */
    private boolean isInRouteRadius(ClusterItem item, List<LatLng> pointsList){
        Location stationLocation = new Location("");
        stationLocation.setLatitude(item.getPosition().latitude);
        stationLocation.setLongitude(item.getPosition().longitude);
        boolean isInRadius;

        for (LatLng point : pointsList){
            Location pointLocation = new Location("");
            pointLocation.setLatitude(point.latitude);
            pointLocation.setLongitude(point.longitude);
            if ((stationLocation.distanceTo(pointLocation)/1000f) <= 0.2){
               isInRadius = true;
                return isInRadius;
            }
        }

        return false;
    }
}

/*
 * Mutable bean describing a route, with a getter and setter for each field and two values derived
 * from the points: getSteps converts them to Location objects and getBoundsSize measures the
 * diagonal of their bounding box. It is Parcelable, but routeStations is left out of the parcel,
 * so a route that goes through a parcel comes back with that set null. createFromParcel reads
 * fields in exactly the order writeToParcel writes them.
 */
package com.obdalia.gasvisor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A saved route: its two addresses and ends, the polyline points, the stations along it and the
 * driving distance in kilometres. The older version reads the points as its steps.
 */
public class Route implements Parcelable {

    private int id;
    private String originAddress;
    private String destinationAddress;
    private LatLng startPosition;
    private LatLng endPosition;
    private List<LatLng> points;
    /**
     * Not parcelled; null on a route built by createFromParcel.
     */
    private HashSet<ClusterItem> routeStations;
    private double distance;
    /**
     * Kept apart from routeStations, so the count survives parcelling even though the set does
     * not.
     */
    private int stationsCount;
    /**
     * Set only through setUserId; the full constructor leaves it 0.
     */
    private int userId;

    /**
     * Used by createFromParcel, which then fills the fields directly.
     */
    public Route() {
    }

    public Route(int id, String originAddress, String destinationAddress, LatLng startPosition, LatLng endPosition,
                 List<LatLng> points, HashSet<ClusterItem> routeStations, double distance, int stationsCount) {
        this.id = id;
        this.originAddress = originAddress;
        this.destinationAddress = destinationAddress;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.points = points;
        this.routeStations = routeStations;
        this.distance = distance;
        this.stationsCount = stationsCount;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    public void setOriginAddress(String originAddress) {
        this.originAddress = originAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public LatLng getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(LatLng startPosition) {
        this.startPosition = startPosition;
    }

    public LatLng getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(LatLng endPosition) {
        this.endPosition = endPosition;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public HashSet<ClusterItem> getRouteStations() {
        return routeStations;
    }

    public void setRouteStations(HashSet<ClusterItem> routeStations) {
        this.routeStations = routeStations;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getStationsCount() {
        return stationsCount;
    }

    public void setStationsCount(int stationsCount) {
        this.stationsCount = stationsCount;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * The points as the older version's Location steps; empty when there are none.
     */
    public List<Location> getSteps() {
        // A new list on each call, so changes to it do not touch points; null points give an empty
        // list.
        List<Location> steps = new ArrayList<>();
        if (points != null) {
            for (LatLng point : points) {
                steps.add(new Location(point.latitude, point.longitude));
            }
        }
        return steps;
    }

    /**
     * Meters between the south-west and north-east corners of the box around the points; 0 with
     * fewer than two points.
     */
    public double getBoundsSize() {
        // A single point gives a box of zero size, so fewer than two points return 0 directly;
        // null points also return 0.
        if (points == null || points.size() < 2) {
            return 0;
        }
        // Each bound starts at the opposite extreme, so the first point replaces all four.
        double south = 90, west = 180, north = -90, east = -180;
        for (LatLng point : points) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
        }
        // distanceBetween writes the distance in meters into element 0; for points (0,0) and (1,1)
        // the corners are (0,0) and (1,1), about 157 km apart.
        float[] result = new float[1];
        android.location.Location.distanceBetween(south, west, north, east, result);
        return result[0];
    }

    /**
     * The stations along the route are not parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(originAddress);
        dest.writeString(destinationAddress);
        dest.writeParcelable(startPosition, flags);
        dest.writeParcelable(endPosition, flags);
        // writeTypedList accepts a null list and createTypedArrayList then gives back null.
        dest.writeTypedList(points);
        dest.writeDouble(distance);
        dest.writeInt(stationsCount);
        dest.writeInt(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {

        @Override
        public Route createFromParcel(Parcel source) {
            // Reads in exactly the order writeToParcel wrote; changing one side means changing the
            // other.
            Route route = new Route();
            route.id = source.readInt();
            route.originAddress = source.readString();
            route.destinationAddress = source.readString();
            // LatLng's class loader is passed so readParcelable can rebuild the LatLng objects.
            route.startPosition = source.readParcelable(LatLng.class.getClassLoader());
            route.endPosition = source.readParcelable(LatLng.class.getClassLoader());
            route.points = source.createTypedArrayList(LatLng.CREATOR);
            route.distance = source.readDouble();
            route.stationsCount = source.readInt();
            route.userId = source.readInt();
            return route;
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}

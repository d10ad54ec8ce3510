package com.obdalia.gasvisor.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;
import java.util.List;

/**
 * A saved route: its two addresses and ends, the polyline points, the stations along it and the
 * driving distance in kilometres.
 */
public class Route {

    private int id;
    private String originAddress;
    private String destinationAddress;
    private LatLng startPosition;
    private LatLng endPosition;
    private List<LatLng> points;
    private HashSet<ClusterItem> routeStations;
    private double distance;
    private int stationsCount;
    private int userId;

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
}

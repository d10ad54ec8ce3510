package com.obdalia.gasvisor.api.maps;

import com.ellaza.wsc.AsyncResponse;
import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.Response;
import com.obdalia.gasvisor.model.Distance;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.model.Place;
import com.obdalia.gasvisor.model.Route;

import java.util.List;

/**
 * A maps service's web APIs as the older version uses them. The asynchronous calls answer on the
 * main thread and throw IllegalArgumentException when a point is missing.
 */
public interface MapsApiProvider {

    /**
     * The driving distance from one point to another.
     */
    AsyncResponse<Distance> getDistance(Location from, Location to, AsyncResponseCallback<Distance> callback);

    /**
     * The driving distances from one point to each of the others, in their order; null for a point
     * that cannot be reached.
     */
    AsyncResponse<List<Distance>> getDistances(Location from, List<Location> to, AsyncResponseCallback<List<Distance>> callback);

    /**
     * The driving route; a route without steps when there is none.
     */
    AsyncResponse<Route> getRoute(Location from, Location to, AsyncResponseCallback<Route> callback);

    /**
     * Places whose names begin with the text; waits for the answer.
     */
    Response<List<Place>> findPlaces(String text);
}

/*
 * Turns server JSON into model lists with Gson: each array element is turned back into a string
 * and mapped to Country, Comment, GeoObject or Brand, and most payloads wrap the list in an
 * _embedded object under a type-specific key. Error handling differs between methods.
 * parseComments lets every exception reach the caller, parseCountries and parseGeoObjects keep the
 * items read before a failure, and the brand parsers fall back to an empty list. parseRoute
 * flattens a directions response into LatLng points through GoogleRouteManager.
 */
package com.obdalia.gasvisor.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obdalia.gasvisor.manager.GoogleRouteManager;
import com.obdalia.gasvisor.model.Brand;
import com.obdalia.gasvisor.model.Comment;
import com.obdalia.gasvisor.model.Country;
import com.obdalia.gasvisor.model.GeoObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * A null argument or a bad element ends the loop; elements already converted stay in the
     * result, so a failure at index 2 returns two countries.
     */
    public static ArrayList<Country> parseCountries(JSONArray jsonCountries) {
        ArrayList<Country> countries = new ArrayList<>();
        Gson gson = new Gson();
        try {
            for (int i = 0; i < jsonCountries.length(); i++) {
                JSONObject json = jsonCountries.getJSONObject(i);
                countries.add(gson.fromJson(json.toString(), Country.class));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return countries;
    }


    /**
     * Expects an object whose _embedded object holds a comments array; a missing key throws
     * JSONException to the caller.
     */
    public static ArrayList<Comment> parseComments(JSONObject jsonComments) throws Exception {
        ArrayList<Comment> comments = new ArrayList<>();
        JSONArray commentArray = jsonComments.getJSONObject("_embedded").getJSONArray("comments");
        Gson gson = new Gson();
        for (int i = 0; i < commentArray.length(); i++)
            comments.add(gson.fromJson(commentArray.getJSONObject(i).toString(), Comment.class));
        return comments;
    }

    /**
     * Like parseCountries, a failure part-way keeps the geo objects added so far.
     */
    public static ArrayList<GeoObject> parseGeoObjects(String jsonString) {

        ArrayList<GeoObject> updates = new ArrayList<>();
        Gson gson = new Gson();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONObject("_embedded").getJSONArray("geoObjects");

            for (int i = 0; i < jsonArray.length(); i++)
                updates.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), GeoObject.class));

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return updates;
    }

    /**
     * Partial results are discarded: getBrands builds its own list, so any failure leaves the
     * empty fallback.
     */
    public static ArrayList<Brand> parseBrands(String jsonString) {
        ArrayList<Brand> brands;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONObject("_embedded").getJSONArray("brands");
            brands = getBrands(jsonArray);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            brands = new ArrayList<>();
        }
        return brands;
    }

    /**
     * Same as parseBrands but for a bare top-level array with no _embedded wrapper.
     */
    public static ArrayList<Brand> parseBrandsArray(String jsonString) {
        ArrayList<Brand> brands;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            brands = getBrands(jsonArray);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            brands = new ArrayList<>();
        }
        return brands;
    }

    private static ArrayList<Brand> getBrands(JSONArray jsonArray) throws JSONException, NullPointerException {
        ArrayList<Brand> updates = new ArrayList<>();
        Gson gson = new Gson();

        for (int i = 0; i < jsonArray.length(); i++)
            updates.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), Brand.class));

        return updates;
    }

    /**
     * Any Gson parsing exception propagates, since nothing is caught here.
     */
    public static GeoObject parseGeoObject(String jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject, GeoObject.class);
    }

    /**
     * Reads only the first route and its first leg, and appends each step's decoded polyline in
     * step order so the points form one path. The opt accessors return null for missing keys, so
     * an absent routes, legs or steps entry surfaces as a NullPointerException.
     */
    public static ArrayList<LatLng> parseRoute(JSONObject jsonObject) {
        ArrayList<LatLng> decodedPoints = new ArrayList<>();
        JSONArray routes = jsonObject.optJSONArray("routes");
        JSONArray legs = routes.optJSONObject(0).optJSONArray("legs");
        JSONArray steps = legs.optJSONObject(0).optJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            String poly = steps.optJSONObject(i).optJSONObject("polyline").optString("points");
            List<LatLng> list = GoogleRouteManager.decodePolyline(poly);
            decodedPoints.addAll(list);
        }
        return decodedPoints;
    }
}

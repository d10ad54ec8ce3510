/*
 * Static helpers format distances, prices and station counts for display, and read the first route
 * leg's distance and duration from a directions JSON response. When the distance cannot be parsed,
 * a rough estimate from the raw coordinate difference is used instead.
 */
package com.obdalia.gasvisor.controller;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.R;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationController {

    /**
     * A negative distance, such as the -1 from getOfflineDistance, gives an empty string.
     * Otherwise exactly one decimal is shown in the default locale, so 2 becomes "2.0" in English.
     */
    public static String formatDistance(double distance) {
        String result = "";

        if (distance >= 0) {
            NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
            format.setMaximumFractionDigits(1);
            format.setMinimumFractionDigits(1);
            result = format.format(distance);
        }

        return result;
    }

    /**
     * Shows two decimals. A zero or negative price gives "" unless setDefaultPrice is set, in
     * which case the zero is formatted, such as "0.00".
     */
    public static String formatPrice(double price, boolean setDefaultPrice) {
        String formattedPrice;
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);

        if (price > 0)
            formattedPrice = formatter.format(price);
        else if (setDefaultPrice)
            formattedPrice = formatter.format(0);
        else formattedPrice = "";

        return formattedPrice;
    }

    /**
     * Returns the straight-line difference in degrees times 100, or -1 if either point is null.
     * For example, differences of 0.03 and 0.04 give 100 × 0.05 = 5.0.
     */
    public static double getOfflineDistance(LatLng p1, LatLng p2) {
        double distance = -1;

        if (p1 != null && p2 != null) {
            double lat = Math.abs(p1.latitude - p2.latitude);
            double lon = Math.abs(p1.longitude - p2.longitude);

            distance = 100 * Math.sqrt(Math.pow(lat, 2) + Math.pow(lon, 2));
        }

        return distance;
    }

    /**
     * Reads routes[0].legs[0].distance.value and divides it by 1000, so 12345 gives 12.345. Any
     * parse failure falls back to getOfflineDistance.
     */
    public static double getDistance(String response, LatLng p1, LatLng p2) {
        double distance = 0;

        try {
            JSONObject json = new JSONObject(response);
            JSONArray array = json.getJSONArray("routes");
            JSONObject routes = array.getJSONObject(0);
            JSONArray legs = routes.getJSONArray("legs");
            JSONObject steps = legs.getJSONObject(0);
            JSONObject distanceValue = steps.getJSONObject("distance");
            double d = distanceValue.getDouble("value");
            distance = d / 1000;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            distance = getOfflineDistance(p1, p2);
        }

        return distance;
    }

    /**
     * Returns the first leg's duration text as given, or "" if parsing fails.
     */
    public static String getDuration(String response) {
        String duration = "";

        try {
            JSONObject json = new JSONObject(response);
            JSONArray array = json.getJSONArray("routes");
            JSONObject routes = array.getJSONObject(0);
            JSONArray legs = routes.getJSONArray("legs");
            JSONObject steps = legs.getJSONObject(0);
            JSONObject durationValue = steps.getJSONObject("duration");
            duration = durationValue.getString("text");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return duration;
    }

    /**
     * A count of 1 takes the single form, and any other count below 5, including 0, takes the
     * stations form. 5 and above take the third form, so 3 gives "3" plus the stations string.
     */
    public static String formatStationsCount(Context c, int count) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        String stationCount = numberFormat.format(count);

        if (count == 1) stationCount += " " + c.getString(R.string.station_single);
        else if (count < 5) stationCount += " " + c.getString(R.string.stations);
        else stationCount += " " + c.getString(R.string.station_more_than_4);

        return stationCount;
    }
}

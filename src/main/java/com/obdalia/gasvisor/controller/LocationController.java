/*
 * Wraps location lookups: the GPS provider state, forward and reverse geocoding through the
 * platform Geocoder, the SIM country, and driving distance from a web directions service. Each
 * method is static and keeps no state. Failures are printed and replaced by a fallback value
 * instead of being thrown: "notFound", null, an Address with empty fields, or 0. Geocoder and HTTP
 * calls block the calling thread.
 */
package com.obdalia.gasvisor.controller;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.api.response.ResponseHelper;
import com.obdalia.gasvisor.core.ContextWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationController {

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on does not count.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static String getCountryCode(Context context, LatLng latlng) {
        Geocoder geocoder = new Geocoder(context);
        String code = "notFound";
        try {
            // Asks for a single result; an empty list fails at get(0) and a null list with a
            // NullPointerException, and both leave "notFound".
            List<Address> addresses = geocoder.getFromLocation(latlng.latitude, latlng.longitude, 1);
            Address returnedAddress = addresses.get(0);
            // An address without a country code makes the method return null rather than
            // "notFound".
            code = returnedAddress.getCountryCode();
        } catch (IOException | IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }

        return code;
    }

    public static String getISOCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The code comes from the SIM card's country, not from the device position.
        String countryCodeValue = tm.getSimCountryIso();

        return countryCodeValue;
    }

    public static LatLng getLocationFromAddress(String strAddress) {

        List<Address> address = null;
        LatLng latLng = null;

        // With no geocoder backend the method returns null without trying.
        if (Geocoder.isPresent()) {
            try {
                Geocoder coder = new Geocoder(ContextWrapper.getActivity(), Locale.getDefault());
                address = coder.getFromLocationName(strAddress, 1);
                // latLng stays null when there is no match or the match has no coordinates.
                if (address != null && address.size() > 0) {
                    Address location = address.get(0);
                    if (location.hasLatitude() && location.hasLongitude()) {
                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                }
            } catch (IOException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return latLng;
    }

    public static com.obdalia.gasvisor.model.Address getAddress(LatLng value) {
        com.obdalia.gasvisor.model.Address address = null;
        try {
            String streetName = "";
            String townName = "";
            String cityName = "";
            String code = "";

            Geocoder gcd = new Geocoder(ContextWrapper.getActivity(), Locale.getDefault());
            List<android.location.Address> addresses = gcd.getFromLocation(value.latitude, value.longitude, 1);
            // The street is the first address line, and the town is set to the same locality as
            // the city.
            streetName = addresses.get(0).getAddressLine(0);
            cityName = addresses.get(0).getLocality();
            townName = cityName;
            code = addresses.get(0).getCountryCode();

            address = new com.obdalia.gasvisor.model.Address(streetName, cityName, townName, code, value);
        } catch (IOException | IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
            // On failure the caller still gets an Address that holds the original coordinates,
            // with every text field empty.
            address = new com.obdalia.gasvisor.model.Address("", "", "", "", value);
        }

        return address;
    }

    public static double getDistance(LatLng me, LatLng her) {

        double distance = 0;
        // Requests a driving route from me to her in metric units, with each coordinate appended
        // in Java's default double format.
        final String URL = "http://maps.googleapis.com/maps/api/directions/json?origin=" + me.latitude
                + "," + me.longitude + "&destination=" + her.latitude + "," + her.longitude
                + "&sensor=false&units=metric&mode=driving";

        try {
            URL url = new URL(URL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            String response = ResponseHelper.getResponse(connection);

            JSONObject jsonObject = new JSONObject(response);
            JSONArray routesArray = jsonObject.getJSONArray("routes");
            // Only the first route's first leg is used; a response with no routes makes
            // getJSONObject(0) throw a JSONException, and distance stays 0.
            JSONObject routesArrayObject = routesArray.getJSONObject(0);
            JSONArray legsArray = routesArrayObject.getJSONArray("legs");
            JSONObject legsObject = legsArray.getJSONObject(0);
            JSONObject distanceObject = legsObject.getJSONObject("distance");
            // For example, a value of 12345 gives 12.345.
            if (distanceObject!=null){
                // metres to kilometres
                distance = distanceObject.getDouble("value") / 1000;
            }

        } catch (ProtocolException | MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        // A result of 0 stands for both a failed lookup and a zero-length route.
        return distance;
    }
}

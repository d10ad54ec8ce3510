/*
 * Static helpers for the Google Directions web service. generateDestinationUrl builds a
 * driving-directions request between two coordinates. getJSONFromUrl downloads a response body as
 * one string, and decodePolyline turns an encoded polyline string into map coordinates. The
 * methods share no state, so a caller chains them in that order: build the URL, fetch it, then
 * decode.
 */
package com.obdalia.gasvisor.manager;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleRouteManager {

    public static String generateDestinationUrl(LatLng srcPosition, LatLng destPosition) {
        String srcLat = Double.toString(srcPosition.latitude);
        String srcLong = Double.toString(srcPosition.longitude);

        String destLat = Double.toString(destPosition.latitude);
        String destLong = Double.toString(destPosition.longitude);

        // Appends the device locale as language-country: en and US give &language=en-US. An empty
        // country leaves a trailing hyphen, as in &language=en-.
        String language = "&language=" + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

        return "https://maps.googleapis.com/maps/api/directions/json?origin=" + srcLat + "," + srcLong + "&destination=" + destLat + "," + destLong + "&sensor=false&mode=driving&alternatives=true" + language;
    }

    /**
     * Blocks until the whole body is read. Any exception is swallowed and the initial empty string
     * is returned, so an empty result can mean a failure or an empty body.
     */
    public static String getJSONFromUrl(String urlString) {
        String data = "";
        HttpURLConnection urlConnection = null;
        try {
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream iStream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line breaks, so the lines are joined with no separator between
                // them.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
                br.close();
                iStream.close();
            } finally {
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Method to decode polyline
     * <p/>
     * Function to decode polyline points Key entry parameter: encoded polyline string
     */
    public static List<LatLng> decodePolyline(String encoded) {
        // A null string throws on length(). An empty string yields an empty list. A string that
        // ends inside a chunk makes charAt throw StringIndexOutOfBoundsException.
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 gives a 6-bit chunk. The low 5 bits are data, placed
                // least significant first, and bit 0x20 means another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit marks a negative value. For example, 'A' gives 2, which is even, so the
            // delta is +1; 'B' gives 3, which is odd, so the delta is ~1 = -2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Each value is a delta from the previous point, so lat and lng accumulate across the
            // loop.
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Coordinates are integers scaled by 1E5, so "AB" decodes to the single point
            // (0.00001, -0.00002).
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }
}

/*
 * Fetches the list of countries the server supports under a device or user bearer header, and
 * opens authorized download connections with retries. getAvailableCountriesRequest is the single
 * path to the countries endpoint. It retries once after AuthHelper.refreshDeviceToken on a 401 and
 * otherwise falls back to an empty array, which the dialog, the availability check and the list
 * builder all accept. getDownloadConnection polls a file URL, refreshing the token on a 401 and
 * giving up after three tries.
 */
package com.obdalia.gasvisor.api.request;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.controller.authorization.AuthHelper;
import com.obdalia.gasvisor.controller.authorization.DeviceAuthorization;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.dialog.CountryListDialog;
import com.obdalia.gasvisor.model.Country;
import com.obdalia.gasvisor.util.EventTracker;
import com.obdalia.gasvisor.util.JSONParser;
import com.obdalia.gasvisor.util.RestResponseErrorHandler;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class DownloadApi {

    public static void showCountriesDialog(final MainActivity activity, final String token) {
        new AsyncTask<Void, Void, Map<String, String>>() {

            @Override
            protected Map<String, String> doInBackground(Void... params) {
                // Runs off the UI thread; each code maps to its name in the device's default
                // locale, so code DE shows as Germany on an English device.
                ArrayList<Country> countries = JSONParser.parseCountries(
                        getAvailableCountriesRequest(activity, token));
                Map<String, String> countriesLocale = new HashMap<>();
                if (countries != null) {
                    for (Country country : countries) {
                        countriesLocale.put(country.getCode(), new Locale("", country.getCode()).getDisplayCountry());
                    }
                }
                return countriesLocale;
            }

            @Override
            protected void onPostExecute(Map<String, String> answer) {
                // onPostExecute runs on the UI thread, so the dialog is shown there, possibly with
                // an empty map when nothing was fetched.
                new CountryListDialog(activity, answer).show();
            }
        }.execute();
    }

    public static boolean isCountryAvailable(Context context, String countryCode, String token) {
        JSONArray jsonArray = getAvailableCountriesRequest(context, token);
        boolean isCountryAvailable = false;
        try {
            // Stops at the first case-insensitive match, so us matches US; an entry without a
            // code, or any JSON error, leaves the result false.
            for (int i = 0; i < jsonArray.length() && !isCountryAvailable; i++) {
                String countryCodeFormJson = jsonArray.getJSONObject(i).getString("code");
                isCountryAvailable = countryCodeFormJson.equalsIgnoreCase(countryCode);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return isCountryAvailable;
    }

    private static JSONArray getAvailableCountriesRequest(Context context, String token) {
        ResponseEntity<String> responseString;
        // Starts as an empty array, so every failure path, including a non-OK status or a null
        // body, returns an empty array rather than null.
        JSONArray jsonArray = new JSONArray();
        try {
            responseString = getAvailableCountries(context, token);
            switch (responseString.getStatusCode()) {
                case OK:
                    jsonArray = new JSONArray(responseString.getBody());
                    break;
                case UNAUTHORIZED:
                    // The refreshed value is sent as-is as the Authorization header, and only one
                    // retry is made.
                    token = AuthHelper.refreshDeviceToken(context);
                    responseString = getAvailableCountries(context, token);
                    if (responseString.getStatusCode() == HttpStatus.OK) {
                        jsonArray = new JSONArray(responseString.getBody());
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException | IllegalArgumentException | NullPointerException | ResourceAccessException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    private static ResponseEntity<String> getAvailableCountries(Context context, String token) {
        ResponseEntity<String> responseEntity;
        String url = context.getString(R.string.url_all_countries);

        HttpHeaders requestHeaders = new HttpHeaders();
        // The token here is the full header value, already carrying its scheme, as built in
        // getCountriesList.
        requestHeaders.set("Authorization", token);

        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);

        RestTemplate restTemplate = new RestTemplate(true);
        restTemplate.setErrorHandler(new RestResponseErrorHandler());
        responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        EventTracker.logEvent("COUNTRIES", url, token, responseEntity);
        return responseEntity;
    }

    public static ArrayList<Country> getCountriesList(Context context) {
        JSONArray jsonArray;
        String authorizationHeader;

        // Without a stored device access token, the header comes from DeviceAuthorization instead
        // of the bearer form.
        if (new AuthorizationService(context).getAccessToken() == null) {
            authorizationHeader = DeviceAuthorization.generateDeviceAuthorizationHeader(
                    DeviceAuthorization.checkForDeviceAuthorization(context));
        } else {
            authorizationHeader = "bearer " + new AuthorizationService(context).getAccessToken();
        }
        jsonArray = DownloadApi.getAvailableCountriesRequest(context, authorizationHeader);
        return JSONParser.parseCountries(jsonArray);
    }

    public static HttpURLConnection getDownloadConnection(Context context, URL url, String token) throws InterruptedException, IOException {
        int repeat = 0;
        boolean needDelay = false;

        Fabric.with(context, new Answers());
        HttpURLConnection httpURLConnection;

        // Up to three attempts, waiting 30 seconds before each retry
        do {
            if (needDelay) {
                Thread.sleep(30000L);
            }
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Authorization", token);
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.connect();
            // A 200 returns the still-open connection to the caller; a 401 swaps in a refreshed
            // token for the next try, and any other code simply retries.
            switch (httpURLConnection.getResponseCode()) {
                case 200: {
                    return httpURLConnection;
                }
                case 401: {
                    token = AuthHelper.refreshDeviceToken(context);
                }
            }
            // Reached only for a non-200 response, so every failed attempt is logged.
            EventTracker.logEvent("DOWNLOAD", url.getPath(), token, httpURLConnection);

            needDelay = true;
            httpURLConnection.disconnect();
            repeat++;
        } while (repeat < 3);
        // After three failed attempts, started at roughly 0, 30 and 60 seconds, null is returned;
        // Thread.sleep blocks the calling thread during each wait.
        return null;
    }
}

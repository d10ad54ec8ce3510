/*
 * Builds Crashlytics Answers custom events for failed network calls and for background update
 * runs. Each request logger sends an event only when the status is neither 200 nor 201, recording
 * the URL, status code and reason. When no response or connection exists, the request loggers send
 * a null-status event through logNullEvent, and successful calls log nothing. The edit loggers
 * also copy fields from the request JSON. The alarm logger records whether a database exists and
 * whether Wi-Fi or mobile data is available.
 */
package com.obdalia.gasvisor.util;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.db.service.InfoService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

public class EventTracker {

    /**
     * Event names passed to CustomEvent. Within this class only UPDATE_SERVICE, EDIT_ITEMS,
     * EDIT_GEOBJ and FACEBOOK_LOGIN are used directly.
     */
    public static final String AUTHORIZATION = "AUTHORIZATION";
    public static final String REGISTRATION = "REGISTRATION";
    public static final String EDIT_PROFILE = "EDIT_PROFILE";
    public static final String COUNTRIES = "COUNTRIES";
    public static final String DOWNLOAD = "DOWNLOAD";
    public static final String MODERATE = "MODERATE";
    public static final String UPDATE_SERVICE = "UPDATE_SERVICE";
    public static final String EDIT_ITEMS = "EDIT_ITEMS";
    public static final String EDIT_GEOBJ = "EDIT_GEOBJ";
    public static final String FACEBOOK_LOGIN = "FACEBOOK_LOGIN";
    public static final String COMMENT = "COMMENT";
    public static final String GEO_UPDATE = "GEO_UPDATE";
    public static final String DAILY_UPDATE = "DAILY_UPDATE";

    /**
     * Logs one UPDATE_SERVICE event on every call, with no status check. The intent action is
     * added only for a non-null intent. "internet" is true when InternetController reports either
     * Wi-Fi or 3G mobile. "time" is epoch milliseconds and "date" is the same moment as text. A
     * failure while sending is printed rather than thrown.
     */
    public static void logAlarmManager(Context context, Intent intent) {
        CustomEvent customEvent = new CustomEvent(UPDATE_SERVICE);
        if (intent != null)
            customEvent.putCustomAttribute("intent_action", intent.getAction());
        customEvent.putCustomAttribute("database", String.valueOf(new InfoService(context).isDatabase()));
        customEvent.putCustomAttribute("internet", String.valueOf(InternetController.isWifi(context) || InternetController.isMobile3G(context)));
        customEvent.putCustomAttribute("date", new Date().toString());
        customEvent.putCustomAttribute("time", System.currentTimeMillis());
        try {
            Answers.getInstance().logCustom(customEvent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void logEditItemsEvent(String url, String header, JSONObject obj, ResponseEntity<String> responseEntity) {
        // A 404 response gives an event with status_code 404 and its reason phrase. A 200 or 201
        // response logs nothing, and a null response goes to logNullEvent under EDIT_ITEMS.
        if (responseEntity != null && (responseEntity.getStatusCode().value() != HttpURLConnection.HTTP_OK && responseEntity.getStatusCode().value() != HttpURLConnection.HTTP_CREATED)) {

            CustomEvent customEvent = getEditItemsEvent(obj)
                    .putCustomAttribute("url", url)
                    .putCustomAttribute("status_code", responseEntity.getStatusCode().value())
                    .putCustomAttribute("status_message", responseEntity.getStatusCode().getReasonPhrase())
                    .putCustomAttribute("DATE", new Date().toString());
            Answers.getInstance().logCustom(customEvent);
        } else if (responseEntity == null) {
            logNullEvent(EDIT_ITEMS, url, header);
        }
    }

    public static void logEditGeoEvent(String url, String header, JSONObject obj, ResponseEntity<String> responseEntity) {
        // Same status rules as logEditItemsEvent, but the request fields come from getEditGeoEvent
        // and a null response is logged under EDIT_GEOBJ.
        if (responseEntity != null && (responseEntity.getStatusCode().value() != HttpURLConnection.HTTP_OK && responseEntity.getStatusCode().value() != HttpURLConnection.HTTP_CREATED)) {

            CustomEvent customEvent = getEditGeoEvent(obj)
                    .putCustomAttribute("url", url)
                    .putCustomAttribute("status_code", responseEntity.getStatusCode().value())
                    .putCustomAttribute("status_message", responseEntity.getStatusCode().getReasonPhrase())
                    .putCustomAttribute("DATE", new Date().toString());
            Answers.getInstance().logCustom(customEvent);
        } else if (responseEntity == null) {
            logNullEvent(EDIT_GEOBJ, url, header);
        }
    }

    /**
     * Reads date and geoObjectId, then the action, applyToBrand, name, price and tags of each
     * approval. A missing key throws JSONException, which is printed and stops reading, so the
     * event keeps only the attributes added before the failure.
     */
    private static CustomEvent getEditItemsEvent(JSONObject obj) {
        CustomEvent customEvent = new CustomEvent(EDIT_ITEMS);
        try {
            customEvent.putCustomAttribute("request_date", obj.getString("date"));
            customEvent.putCustomAttribute("geoObjectId", obj.getString("geoObjectId"));
            JSONArray array = obj.getJSONArray("approvals");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                JSONObject jsonObjectItem = jsonObject.getJSONObject("object");
                customEvent.putCustomAttribute("action", jsonObject.getString("action"))
                        .putCustomAttribute("applyToBrand", jsonObject.getString("applyToBrand"))
                        .putCustomAttribute("name", jsonObjectItem.getString("name"))
                        .putCustomAttribute("price", jsonObjectItem.getDouble("price"))
                        .putCustomAttribute("tags", jsonObjectItem.getJSONArray("tags").toString());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return customEvent;
    }

    /**
     * Only the first approval is read. An empty approvals array throws at getJSONObject(0),
     * leaving just the "date" attribute, whereas getEditItemsEvent calls the same field
     * "request_date".
     */
    private static CustomEvent getEditGeoEvent(JSONObject obj) {
        CustomEvent customEvent = new CustomEvent(EDIT_GEOBJ);
        try {
            customEvent.putCustomAttribute("date", obj.getString("date"));
            JSONArray array = obj.getJSONArray("approvals");
            JSONObject jsonObject = array.getJSONObject(0);
            customEvent.putCustomAttribute("action", jsonObject.getString("action"));
            customEvent.putCustomAttribute("object", jsonObject.getJSONObject("object").toString());
            customEvent.putCustomAttribute("geoObjectId", obj.getString("geoObjectId"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return customEvent;
    }

    /**
     * Generic form for calls answered with a ResponseEntity, using the caller's event name.
     */
    public static void logEvent(String eventName, String url, String header, ResponseEntity<String> responseEntity) {
        if (responseEntity != null && (responseEntity.getStatusCode().value() != HttpURLConnection.HTTP_OK && responseEntity.getStatusCode().value() != HttpURLConnection.HTTP_CREATED)) {

            CustomEvent customEvent = new CustomEvent(eventName)
                    .putCustomAttribute("url", url)
                    .putCustomAttribute("status_code", responseEntity.getStatusCode().value())
                    .putCustomAttribute("status_message", responseEntity.getStatusCode().getReasonPhrase())
                    .putCustomAttribute("DATE", new Date().toString());
            Answers.getInstance().logCustom(customEvent);
        } else if (responseEntity == null) {
            logNullEvent(eventName, url, header);
        }
    }

    /**
     * getResponseCode and getResponseMessage can throw IOException. That exception is printed and
     * no event is sent.
     */
    public static void logEvent(String eventName, String url, String header, HttpURLConnection urlConnection) {
        try {
            if (urlConnection != null && (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK && urlConnection.getResponseCode() != HttpURLConnection.HTTP_CREATED)) {

                CustomEvent customEvent = new CustomEvent(eventName)
                        .putCustomAttribute("url", url)
                        .putCustomAttribute("status_code", urlConnection.getResponseCode())
                        .putCustomAttribute("status_message", urlConnection.getResponseMessage())
                        .putCustomAttribute("DATE", new Date().toString());
                Answers.getInstance().logCustom(customEvent);
            } else if (urlConnection == null) {
                logNullEvent(eventName, url, header);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void logFacebookLoginEvent(String url, JSONObject obj, HttpURLConnection urlConnection) {
        try {
            if (urlConnection != null && (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK && urlConnection.getResponseCode() != HttpURLConnection.HTTP_CREATED)) {
                // The request body is cut to its first 100 characters before it is recorded.
                CustomEvent customEvent = new CustomEvent(FACEBOOK_LOGIN)
                        .putCustomAttribute("url", url)
                        .putCustomAttribute("request_body", (obj.toString().length() > 100 ? obj.toString().substring(0, 100) : obj.toString()))
                        .putCustomAttribute("status_code", urlConnection.getResponseCode())
                        .putCustomAttribute("status_message", urlConnection.getResponseMessage())
                        .putCustomAttribute("DATE", new Date().toString());
                Answers.getInstance().logCustom(customEvent);
            } else if (urlConnection == null) {
                logNullEvent(FACEBOOK_LOGIN, url, "not required");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the URL with "null" as the status code, message and response body, marking a call
     * that received no response.
     */
    private static void logNullEvent(String eventName, String url, String header) {
        CustomEvent customEvent = new CustomEvent(eventName)
                .putCustomAttribute("url", url)
                .putCustomAttribute("status_code", "null")
                .putCustomAttribute("status_message", "null")
                .putCustomAttribute("response_body", "null")
                .putCustomAttribute("DATE", new Date().toString());
        Answers.getInstance().logCustom(customEvent);
    }
}

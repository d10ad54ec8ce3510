/*
 * Sends analytics events through FlurryAgent, each built as a map of string parameters taken from
 * model objects and logged under a fixed event name. initFlurry sets up the agent with the key
 * from resources and turns on its logging; the event methods rely on that setup. The class holds
 * no state, and each method is called on its own as a user action happens.
 */
package com.obdalia.gasvisor.controller;

import com.flurry.android.FlurryAgent;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.model.ApprovableObject;
import com.obdalia.gasvisor.model.FilterItem;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlurryTracker {

    public static void initFlurry(MainActivity activity) {
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.init(activity, activity.getString(R.string.flurry_key));

    }

    public static void downloadEvent(String iso, String service) {
        Map<String, String> postParams = new HashMap<>();
        // Any service name other than "ExtraDownloadService" counts as a default download; service
        // must not be null because equals is called on it.
        postParams.put("type", service.equals("ExtraDownloadService") ? "extra download" : "default download");
        // Turns a region code into a country name in the default locale, e.g. "DE" gives "Germany"
        // under an English locale.
        postParams.put("country", new Locale("", iso).getDisplayCountry());
    }

    public static void loginEvent(boolean facebookLogin) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("login_with", facebookLogin ? "Facebook" : "gasVisor");
        FlurryAgent.logEvent("event_login", postParams);
    }

    public static void viewInfoEvent(GeoObject geoObject) {
        Map<String, String> postParams = new HashMap<>();

        postParams.put("station", geoObject.getName());
        postParams.put("key", geoObject.getKey());

        FlurryAgent.logEvent("event_view_details", postParams);
    }

    public static void rateEvent(String text, String rate, boolean isFacebook, String geoKey) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("comment", text);
        postParams.put("rating", rate);
        // The flag is stored as the text "true" or "false".
        postParams.put("postOnFacebook", String.valueOf(isFacebook));
        postParams.put("station_key", geoKey);
        FlurryAgent.logEvent("event_comment", postParams);
    }

    public static void eventFilter(List<FilterItem> brand, List<FilterItem> fuel, List<FilterItem> service) {
        Map<String, String> postParams = new HashMap<>();
        // Each filter list is recorded by its toString, which wraps its elements' strings in
        // brackets, e.g. "[a, b]".
        postParams.put("brandFilter", brand.toString());
        postParams.put("fuelFilter", fuel.toString());
        postParams.put("serviceFilter", service.toString());
        FlurryAgent.logEvent("event_filter", postParams);

    }

    public static void editFuelEvent(GeoObject object, ArrayList<Fuel> fuel) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("station", object.getName());
        postParams.put("station_key", object.getKey());

        // Each fuel's name becomes its own parameter key, so two fuels with the same name leave
        // only the last one's entry.
        for (Fuel item : fuel) {
            // Each value has the form "action: <action>, price = <price>", built from the fuel's
            // approval and price.
            postParams.put(item.getName(), "action: " + item.getApproval().getAction() + ", price = " + item.getPrice());

        }

        FlurryAgent.logEvent("event_edit_fuel", postParams);

    }

    public static void editStationEvent(GeoObject data) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("station", data.getName());
        // getApproval() and its action must be non-null here, since toString is called on the
        // action.
        postParams.put("action", data.getApproval().getAction().toString());

        FlurryAgent.logEvent("event_edit_station", postParams);

    }

    public static void moderateEvent(ApprovableObject object, boolean isConfirm) {
        Map<String, String> postParams = new HashMap<>();

        // Stations and fuels get different "type" descriptions; any other ApprovableObject logs
        // only the confirm or reject action.
        if (object instanceof GeoObject) {
            GeoObject geoObject = (GeoObject) object;
            postParams.put("type", "station " + geoObject.getName() + " " + geoObject.getKey());
        } else if (object instanceof Fuel) {
            Fuel fuel = (Fuel) object;
            // For example, a fuel named Diesel at 1.5 gives "fuel Diesel, price 1.5, action = "
            // followed by its approval action.
            postParams.put("type", "fuel " + fuel.getName() + ", price " + fuel.getPrice() + ", action = " + ((Fuel) object).getApproval().getAction());
        }

        postParams.put("action", isConfirm ? "CONFIRM" : "REJECT");
        FlurryAgent.logEvent("event_moderate", postParams);
    }
}

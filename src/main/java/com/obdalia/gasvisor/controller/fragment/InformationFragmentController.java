/*
 * Fills a station details screen from a GeoObject passed in the fragment's arguments and shows
 * that station on an embedded map. The constructor reads the station and the app's current
 * location, binds the widgets, fills the text fields at once and starts loading the map
 * asynchronously. Once the map is ready, a Handler is created on the main thread, the station
 * marker is placed and drawRoute fetches directions on a background thread. Route results come
 * back through that Handler (distance and duration) and through onPostExecute (polyline, position
 * marker, camera), and the isRoute flag keeps a route from being drawn twice.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.controller.StationController;
import com.obdalia.gasvisor.controller.validation.ValidationController;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.fragment.station.InformationFragment;
import com.obdalia.gasvisor.manager.GoogleRouteManager;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.util.JSONParser;
import com.obdalia.gasvisor.util.MarkerGenerator;

import org.json.JSONObject;

public class InformationFragmentController {

    /**
     * Station being shown; it stays null without a bundle, and then both the display step and the
     * map step do nothing.
     */
    private GeoObject gasStation;
    /**
     * Becomes true only after a route polyline has been added, so drawRoute will not add a second
     * one.
     */
    private boolean isRoute = false;
    private TextView itemAddress, itemName, itemRating, itemDistance, itemDuration,
            itemHourClose, itemHourOpen, itemPhone, itemInfo, itemService, itemEmail;
    private ImageView itemIcon, itemMarker;
    private LinearLayout layoutPhone, layoutAddress, layoutHours, layoutEmail,
            layoutWorkeingHours, layoutInfo;
    private RelativeLayout layoutDistance;
    private CheckBox checkBox;
    /**
     * Taken once in the constructor; while null, the distance row is hidden and no route is
     * requested.
     */
    private LatLng myLocation;
    /**
     * Null until onMapReady fires; only code reached from that callback uses it.
     */
    private GoogleMap googleMap;
    /**
     * Created inside onMapReady, so it runs on the main thread's looper; background route work
     * hands its results to the UI through it.
     */
    private Handler handler;
    private Context context;

    /**
     * The bundle is expected to carry the station as the parcelable "gasStation". Widgets must be
     * bound before displayStationInformation writes to them.
     */
    public InformationFragmentController(View view, InformationFragment informationFragment, Bundle bundle) {
        this.context = informationFragment.getContext();

        if(bundle != null) {
            this.gasStation = bundle.getParcelable("gasStation");
            myLocation = GasVisorApp.getLocation();
        }

        initializeWidgets(view, informationFragment.getChildFragmentManager());
        displayStationInformation(gasStation);
    }

    private void initializeWidgets(View view, FragmentManager fragmentManager){
        itemName = (TextView)view.findViewById(R.id.item_name);
        itemAddress = (TextView)view.findViewById(R.id.item_address);
        itemService = (TextView)view.findViewById(R.id.item_services);
        itemIcon = (ImageView)view.findViewById(R.id.item_icon);
        itemMarker = (ImageView)view.findViewById(R.id.item_marker);
        itemRating = (TextView)view.findViewById(R.id.item_rating);
        itemPhone = (TextView)view.findViewById(R.id.item_phone);
        itemDistance = (TextView)view.findViewById(R.id.item_distance);
        itemDuration = (TextView)view.findViewById(R.id.item_duration);
        itemHourOpen = (TextView)view.findViewById(R.id.item_hour_open);
        itemHourClose = (TextView)view.findViewById(R.id.item_hour_close);
        itemEmail = (TextView)view.findViewById(R.id.item_email);
        itemInfo = (TextView)view.findViewById(R.id.item_info);
        layoutInfo = (LinearLayout)view.findViewById(R.id.layout_info);
        layoutPhone = (LinearLayout)view.findViewById(R.id.layout_phone);
        layoutEmail = (LinearLayout)view.findViewById(R.id.layout_email);
        layoutAddress = (LinearLayout)view.findViewById(R.id.layout_address);
        layoutWorkeingHours = (LinearLayout) view.findViewById(R.id.layout_working_hours);
        layoutHours = (LinearLayout)view.findViewById(R.id.layout_hours);
        checkBox = (CheckBox)view.findViewById(R.id.checkBox);
        layoutDistance = (RelativeLayout) view.findViewById(R.id.layout_distance);
        //google maps
        SupportMapFragment fragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);

        // Reuses a map fragment already attached under R.id.map, otherwise adds a new one;
        // getMapAsync can be called right away even though the commit runs later.
        if (fragment == null) {
            FragmentManager fm = fragmentManager;
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, fragment).commit();
        }

        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // The map type is read from the activity's private preferences under "map_type",
                // with the normal type as the default.
                MapController.setMapType(googleMap, ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE)
                        .getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
                // The handler must exist before showStationOnMap, because drawRoute sends its
                // results through it.
                handler = createHandler();

                showStationOnMap();
            }
        });
    }

    private Handler createHandler() {
        // Expects a Bundle with a double "distance" and a string "duration", as built in
        // drawRoute; this replaces the offline estimate and shows the distance row.
        return new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(myLocation != null){
                    setDistance(msg.getData().getDouble("distance"));
                    itemDuration.setText(msg.getData().getString("duration"));
                    layoutDistance.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * A formatted distance longer than four characters is shrunk to text size 18 so it fits the
     * row.
     */
    private void setDistance(double distance){
        String distanceTemp = StationController.formatDistance(distance);
        itemDistance.setText(distanceTemp);
        if(distanceTemp.length() > 4)
            itemDistance.setTextSize(18);
    }

    /**
     * Address, phone and email rows are only made visible when their value is non-empty. The
     * distance shown here is a straight-line estimate that a later route result may replace.
     */
    public void displayStationInformation(GeoObject gasStation){
        if(gasStation != null){
            String name = gasStation.getName();
            // The address is passed through ValidationController first; if the result is null or
            // empty, the address row and the brand marker image are both skipped.
            String address = ValidationController.checkAddress(gasStation.getAddress().toString());
            String phone = gasStation.getProfile().getPhone();
            String email = gasStation.getProfile().getEmail();

            itemName.setText(name);
            if(address != null && !address.isEmpty()) {
                itemAddress.setText(address);

                itemMarker.setImageBitmap(
                        MarkerGenerator.getDefaultMarkerBitmap(context, gasStation.getBrand().getKey()));

                layoutAddress.setVisibility(View.VISIBLE);
            }
            if(phone != null && !phone.isEmpty()) {
                itemPhone.setText(phone);
                layoutPhone.setVisibility(View.VISIBLE);
            }
            if(email != null && !email.isEmpty()) {
                itemEmail.setText(email);
                layoutEmail.setVisibility(View.VISIBLE);
            }

            layoutWorkeingHours.setVisibility(View.GONE);

            // Null and empty service lists both show "--"; otherwise the number of services is
            // shown, e.g. three services show "3".
            if(gasStation.getServices() == null || gasStation.getServices().size() == 0)
                itemService.setText("--");
            else itemService.setText(String.valueOf(gasStation.getServices().size()));

            if(myLocation != null){
                setDistance(StationController.getOfflineDistance(myLocation,
                        gasStation.getLocation()));
            } else layoutDistance.setVisibility(View.GONE);

            // A rating of exactly 0.0 counts as no rating and shows "--".
            itemRating.setText(gasStation.getRating() == 0.0 ? "--" :
                    gasStation.getRating() + "");

            BitmapController.displayStationBitmap(context, gasStation.getBrand().getImage(), itemIcon);
        }
    }

    /**
     * Places the brand marker at zoom level 13. An IllegalArgumentException from the marker or
     * camera call is only printed, and a route is still attempted.
     */
    private void showStationOnMap() {
        if(gasStation != null) {
            try {
                googleMap.addMarker(MarkerGenerator.generateMarker(context, gasStation.getLocation(),
                        gasStation.getBrand().getKey()));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        gasStation.getLocation(), 13));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            drawRoute();
        }
    }

    /**
     * Runs only with a known location, no route drawn yet and a connection. The directions JSON is
     * downloaded off the main thread; on any failure the map is framed around both points instead,
     * and onPostExecute then fails to parse the empty result, leaving no route.
     */
    public void drawRoute() {
        if (myLocation != null && !isRoute && InternetController.isInternetConnection()) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The position marker view is inflated on the main thread before the task starts and
            // later turned into a bitmap for the user's position.
            final View marker = inflater.inflate(R.layout.item_marker, null);
            ((ImageView) marker.findViewById(R.id.marker_fon)).setImageBitmap(
                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_map_location));
            final LatLng destination = gasStation.getLocation();
            new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... params) {
                    // Stays empty when the download throws, so the JSONObject built in
                    // onPostExecute throws and is caught.
                    String json = "";
                    try {
                        json = GoogleRouteManager.getJSONFromUrl(GoogleRouteManager.
                                generateDestinationUrl(myLocation, destination));
                        Message msg = new Message();
                        // Keys must match those read in createHandler's handleMessage.
                        Bundle b = new Bundle();
                        b.putDouble("distance", StationController.getDistance(json,
                                myLocation, gasStation.getLocation()));
                        b.putString("duration", StationController.getDuration(json));
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        final LatLngBounds.Builder builder = LatLngBounds.builder();
                        builder.include(destination);
                        builder.include(myLocation);
                        // The map is changed only on the main thread, through the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MapController.setMapAreaVisibility(googleMap, builder);
                            }
                        });
                    }
                    return json;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        float screenDensity = context.getResources().getDisplayMetrics().density;
                        // Line width of 7 density-independent pixels converted to pixels; with
                        // density 2.0 it is 14 px.
                        float width = 7 * screenDensity;
                        PolylineOptions polylineOptions = new PolylineOptions()
                                .addAll(JSONParser.parseRoute(new JSONObject(result)))
                                .width(width)
                                .color(Color.parseColor("#A605b1fb"))
                                .geodesic(true);
                        googleMap.addPolyline(polylineOptions);
                        googleMap.addMarker(new MarkerOptions()
                                .position(myLocation)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(
                                        MapController.createDrawableFromView(context, marker))));
                        // Set only after both the polyline and the marker are added, so a failed
                        // parse leaves it false and a later call can try again.
                        isRoute = true;
                        moveCamera(myLocation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * Frames the station and the given point in a box that is the screen width less a seventh and
     * the screen height divided by 2.25, with no padding; a 1080 × 1920 screen gives 1080 - 154 =
     * 926 by 853 pixels.
     */
    private void moveCamera(LatLng myLocation){
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(gasStation.getLocation());
        builder.include(myLocation);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = (int)(context.getResources().getDisplayMetrics().heightPixels / 2.25);
        try {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width - (width / 7), height, 0));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}

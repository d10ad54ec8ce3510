/*
 * Walks through the station screen's pages (services, information, prices and comments at pager
 * indices 0 to 3), plus navigation and favourites. Each test opens a station from a map marker or
 * a list row. The static helpers at the end are shared with StationRulesTest. toMap reaches the
 * map past the tour, and open, or a row tap followed by shown, waits for the station screen and
 * closes the first-time tutorial. rate posts a rating from the comments page, and texts lays out a
 * RecyclerView to read its rows. Expected values come from the "gasStation" argument and are
 * checked against the app database through DBHelper and GeoObjectService.
 */
package com.obdalia.gasvisor;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.facebook.AccessToken;
import com.facebook.share.ShareApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.manager.TagManager;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StationTest {

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /** Information: the station's address and phone, the driving time from the Directions stand-in and the route on the small map. */
    @Test
    public void markerOpensTheStationWithItsInformationAndRoute() throws Exception {
        toMap();
        StationFragment station = open(Flows.stationMarkers().get(0));
        // The station handed to the screen in its arguments is the reference for every expected
        // value below.
        GeoObject s = station.getArguments().getParcelable("gasStation");
        assertEquals(s.getName(), text(R.id.station_name_action_icon));
        // The screen opens on the information page, index 1.
        assertEquals(1, pager().getCurrentItem());
        View info = page(station, 1);
        assertTrue(((TextView) info.findViewById(R.id.item_address)).getText().toString().startsWith(s.getAddress().getStreet()));
        // The phone shown must equal the one stored in geoObject_phone for this station id, and
        // its row must be visible.
        assertEquals(DatabaseUtils.stringForQuery(DBHelper.getInstance(Host.app()).getReadableDatabase(),
                "SELECT phone FROM geoObject_phone WHERE id_geoObject = ?", new String[]{String.valueOf(s.getId())}),
                ((TextView) info.findViewById(R.id.item_phone)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_phone).getVisibility());
        // The route is drawn on the information page's small map. Its first point must sit at the
        // device latitude and its last at the station's, within 1e-4 degrees.
        GoogleMap small = smallMap(station);
        Host.runUntil("the route", 20000, () -> !small.getPolylines().isEmpty());
        List<LatLng> route = small.getPolylines().get(0).getPoints();
        assertEquals(Host.LAT, route.get(0).latitude, 1e-4);
        assertEquals(s.getLocation().latitude, route.get(route.size() - 1).latitude, 1e-4);
        // The duration reads like "7 min" or "12 mins": digits, a space, then min with an optional
        // s.
        assertTrue(((TextView) info.findViewById(R.id.item_duration)).getText().toString().matches("\\d+ mins?"));
    }

    /** Services: a list row opens the same screen; its first page shows the station's services from the database. */
    @Test
    public void listRowOpensTheStationWithItsServices() throws Exception {
        toMap();
        RecyclerView list = Flows.openStationList();
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString();
        ((SwipeLayout) list.getChildAt(0)).getSurfaceView().performClick();
        StationFragment station = shown();
        // The station is reloaded by key from the database, because the services compared below
        // are the stored ones.
        GeoObject s = new GeoObjectService(Host.app()).getByKey(((GeoObject) station.getArguments().getParcelable("gasStation")).getKey());
        assertEquals(name, s.getName());
        pager().setCurrentItem(0);
        Host.step();
        GridView grid = (GridView) page(station, 0).findViewById(R.id.services_list_grid_view);
        assertEquals(s.getServices().size(), grid.getAdapter().getCount());
        // The first grid cell must carry the label that TagManager gives for the first service's
        // tag.
        assertEquals(TagManager.getServiceTag(s.getServices().get(0).getTag()),
                ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.service_name)).getText().toString());
    }

    /** Prices: a pull on the list fetches the station from the server, stores it and shows the price changed there. */
    @Test
    public void pullOnPricesShowsThePriceChangedOnTheServer() throws Exception {
        toMap();
        StationFragment station = open(Flows.stationMarkers().get(0));
        GeoObject s = station.getArguments().getParcelable("gasStation");
        pager().setCurrentItem(2);
        Host.step();
        Fuel fuel = s.getFuelList().get(0);
        // The new price is the old one plus 1.11, rounded to cents so that it differs and can be
        // matched as text. For example, 51.90 gives 5190 + 111 = 5301, so 53.01.
        double price = Math.round(fuel.getPrice() * 100 + 111) / 100.0;
        // As moderator, an approval changes the station's first fuel on the server to the new
        // price. The fuel is named and tagged as it is stored locally, so it matches the same
        // fuel.
        Flows.post(Flows.MODERATOR, Flows.MODERATOR_PASSWORD, "api/v2/approvals/items", "{\"geoObjectId\":\"" + s.getKey()
                + "\",\"approvals\":[{\"action\":\"change\",\"object\":{\"name\":\"" + fuel.getName() + "\",\"tags\":[\""
                + fuel.getTag() + "\"],\"price\":" + price + "}}]}");
        View prices = page(station, 2);
        // The pull is what makes the prices page fetch the station again. The test then waits for
        // the price formatted with two decimals and checks that the stored fuel was updated.
        pull((SwipeRefreshLayout) prices.findViewById(R.id.swipeRefreshLayout));
        RecyclerView list = (RecyclerView) prices.findViewById(R.id.fuel_price_recyclerView);
        Host.runUntil("the new price", 10000, () -> texts(list, R.id.item_price).contains(String.format("%.2f", price)));
        assertEquals(price, new GeoObjectService(Host.app()).getByKey(s.getKey()).getFuelList().get(0).getPrice(), 1e-9);
    }

    /** Rate and comment: the rating goes to the server, tops the comments list and is shared on Facebook, not without its token. */
    @Test
    public void ratingPostsTheCommentShowsItAndSharesIt() throws Exception {
        toMap();
        // A Facebook access token is set so that the first rating can be shared. It is cleared
        // before the second rating.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));
        Flows.loginThenBackToMap(Flows.USER, Flows.USER_PASSWORD);
        StationFragment station = open(Flows.stationMarkers().get(0));
        String key = ((GeoObject) station.getArguments().getParcelable("gasStation")).getKey();
        // The rating of 4 must show as "4.0" on the top row, with name, rating, text and date all
        // displayed. The server's comment search for this station key must also return the text.
        rate(station, 4, "Clean and quick");
        RecyclerView list = (RecyclerView) page(station, 3).findViewById(R.id.comments_recyclerView);
        Host.runUntil("the comment in the list", 10000, () -> texts(list, R.id.comment_text).indexOf("Clean and quick") == 0);
        assertEquals("4.0", texts(list, R.id.rating_text).get(0));
        Flows.assertTextsShown(list.getChildAt(0), R.id.comments_user_name, R.id.rating_text, R.id.comment_text, R.id.comment_date);
        assertTrue(Flows.api("comments/search/geoObjectId?geoObjectId=" + key, null, null).contains("\"Clean and quick\""));
        // ShareApi.shared records published shares. Exactly one is expected, and its action must
        // carry a gas_station object.
        Host.runUntil("the share", 5000, () -> ShareApi.shared().size() == 1);
        assertTrue(ShareApi.shared().get(0).getAction().get("gas_station") != null);

        // Without a token the next rating still posts and reaches the top of the list, but the
        // share count stays at one.
        AccessToken.setCurrentAccessToken(null);
        rate(station, 3, "Not shared");
        Host.runUntil("the second comment", 10000, () -> texts(list, R.id.comment_text).indexOf("Not shared") == 0);
        assertEquals(1, ShareApi.shared().size());
    }

    /** Drive there: without a navigation app the user is told so; with Google Maps the station's position goes to it. */
    @Test
    public void driveThereHandsThePositionToGoogleMapsOrSaysItCannot() throws Exception {
        // With onlyInstalledApps set and nothing installed yet, a tap on the direction icon must
        // show the install_google_navigation dialog.
        Host.onlyInstalledApps();
        toMap();
        StationFragment station = open(Flows.stationMarkers().get(0));
        LatLng at = ((GeoObject) station.getArguments().getParcelable("gasStation")).getLocation();
        Flows.click(R.id.direction_station_icon);
        assertEquals(Host.app().getString(R.string.install_google_navigation), Flows.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Once a Maps activity is registered for the google.navigation scheme, the next tap must
        // send ACTION_VIEW with the station's latitude and longitude, printed as Java prints
        // doubles.
        Host.install("com.google.android.apps.maps/com.google.android.maps.MapsActivity", "google.navigation");
        Flows.click(R.id.direction_station_icon);
        Intent sent = Host.received().get(0);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("google.navigation:q=" + at.latitude + "," + at.longitude, sent.getDataString());
    }

    /** The station's bar is red while it is one of the user's favourites (the list row's heart adds and removes it). */
    @Test
    public void favouriteStationHasARedBar() throws Exception {
        toMap();
        Flows.loginThenBackToMap(Flows.USER, Flows.USER_PASSWORD);
        RecyclerView list = Flows.openStationList();
        View row = list.getChildAt(0);
        // The heart marks the station as favourite, and the tap on the surface then opens the
        // station so that its toolbar colour can be read.
        row.findViewById(R.id.layout_favourite).performClick();
        ((SwipeLayout) row).getSurfaceView().performClick();
        shown();
        assertEquals(0xFFFF5252, barColour());
        Flows.back();
        // After going back, the same row's heart is tapped again, and the bar must now take the
        // other colour.
        row.findViewById(R.id.layout_favourite).performClick();
        ((SwipeLayout) row).getSurfaceView().performClick();
        shown();
        assertEquals(0xFF41B9E5, barColour());
    }

    // ------------------------------------------------------------------ steps

    /** From the start to the map, past the tour shown after the first download. */
    static void toMap() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
    }

    /**
     * Clicks the marker on the app's main GoogleMap, then waits for the station screen through
     * shown, which also clears the first-time tutorial.
     */
    static StationFragment open(Marker marker) throws Exception {
        GasVisorApp.getGoogleMap().clickMarker(marker);
        return shown();
    }

    /** The station screen just opened; the prices tutorial shown over it the first time is closed from its last page. */
    static StationFragment shown() throws Exception {
        // Waits up to 10000 ms for a fragment tagged with the station_fragment string. One more
        // step lets a tutorial come up before the top fragment is checked.
        Host.runUntil("the station", 10000, () -> ContextWrapper.getActivity().getSupportFragmentManager()
                .findFragmentByTag(Host.app().getString(R.string.station_fragment)) != null);
        Host.step();
        // Anything other than the station screen on top is taken for the tutorial and closed. The
        // cast below fails if something else is still there.
        if (!(ContextWrapper.getLastFragment() instanceof StationFragment)) Flows.closeTutorial();
        return (StationFragment) ContextWrapper.getLastFragment();
    }

    /** The pager of the screen on top. */
    static ViewPager pager() {
        return (ViewPager) Flows.view(R.id.pager);
    }

    /**
     * Returns the view of the pager adapter's fragment at index i. A fragment's getView is null
     * until its view is created, hence the setCurrentItem and step before most calls.
     */
    static View page(StationFragment station, int i) {
        return ((Fragment) station.getController().getPagerAdapter().getItem(i)).getView();
    }

    /** Comments page, its button, the rating and the text, then send. */
    static void rate(StationFragment station, int stars, String text) throws Exception {
        // The comments page must be current and stepped before its add button can be found. One
        // more step after the click lets the comment form appear before its rating bar and text
        // field are looked up.
        pager().setCurrentItem(3);
        Host.step();
        page(station, 3).findViewById(R.id.button_add_comment).performClick();
        Host.step();
        ((android.widget.RatingBar) Flows.view(R.id.station_rating_bar)).setRating(stars);
        Flows.type(R.id.comment_editText, text);
        Flows.click(R.id.send_comment_button);
    }

    /**
     * Text of the view with this id on the shown screen, found through Flows.view.
     */
    static String text(int id) {
        return ((TextView) Flows.view(id)).getText().toString();
    }

    /** The texts of one view in each shown row of a list, top down. */
    static List<String> texts(RecyclerView list, int id) {
        // A RecyclerView creates rows only after layout, so it is measured and laid out at 480 by
        // 2000 px first. Rows beyond that height are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * The small map is the SupportMapFragment with id map among page 1's child fragments, and
     * Flows.mapOf gives its GoogleMap.
     */
    static GoogleMap smallMap(StationFragment station) throws Exception {
        return Flows.mapOf((SupportMapFragment) ((Fragment) station.getController().getPagerAdapter().getItem(1))
                .getChildFragmentManager().findFragmentById(R.id.map));
    }

    /**
     * Reads the toolbar background, which must be a ColorDrawable, as an ARGB int.
     */
    static int barColour() {
        return ((ColorDrawable) ContextWrapper.getActivity().findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /** The user pulls the list down: the layout calls its refresh listener, as it does when the pull ends. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it directly does what the end of a pull does, without sending touch events.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }
}

package com.obdalia.gasvisor;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Host;

import static com.obdalia.gasvisor.FavouritesRoutesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the favourites and routes: stations along a route, three routes, unnamed places, per user. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesRoutesRulesTest {
    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /** Leaves route mode and comes back to it: a new route can be drawn. */
    static void newRoute() throws Exception {
        // The first tap leaves route mode and clears the drawn route; the second enters route mode
        // again.
        Flows.click(R.id.item_routeMode);
        Flows.click(R.id.item_routeMode);
    }

    /** Both ends of a route between two stations are found, and every station found lies within 200 m of the line. */
    @Test
    public void theStationsAlongARouteAreThoseNearItsLine() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
        Map<Integer, LatLng> all = stations();
        // The stations nearest the two points are used, so that both ends of the route are
        // stations.
        int a = nearest(all, IF), b = nearest(all, KALUSH);
        Flows.click(R.id.item_routeMode);
        Flows.finishTour();
        route(all.get(a), all.get(b));
        List<LatLng> line = map().getPolylines().get(0).getPoints();
        Set<Integer> found = ids(routeMode().getRouteStations());
        assertTrue(found + " has both ends", found.contains(a) && found.contains(b));
        for (int id : found) {
            float closest = Float.MAX_VALUE;
            // The distance is measured to the line's points, not its segments, which never gives
            // less than the segment distance, so this check is the stricter one.
            for (LatLng p : line) closest = Math.min(closest, metres(all.get(id), p));
            assertTrue(id + " is " + closest + " m off the route", closest <= 200);
            assertTrue(markerAt(all.get(id)));
        }
    }

    /** Three routes are kept; the fourth is refused with a dialog whose button shows the saved ones. */
    @Test
    public void aUserKeepsAtMostThreeRoutes() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
        loginToMap();
        Flows.click(R.id.item_routeMode);
        Flows.finishTour();
        LatLng[] starts = {KALUSH, new LatLng(48.6345, 24.5774), new LatLng(48.5305, 25.0401), new LatLng(49.8397, 24.0297)};
        // Toasts shown before the loop are counted, so each save waits for exactly one more.
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 3; i++) {
            route(starts[i], IF);
            Flows.click(R.id.button_save);
            // For i = 2, the third save, this is toasts + 3.
            int saved = toasts + i + 1;
            Host.runUntil("route " + saved, 30000, () -> ShadowToast.shownToastCount() == saved);
            assertEquals(getString(R.string.route_saved), ShadowToast.getTextOfLatestToast());
            newRoute();
        }
        route(starts[3], IF);
        Flows.click(R.id.button_save);
        // The fourth route is refused with a dialog, not a toast.
        assertEquals(getString(R.string.route_limit), Flows.dialogMessage());
        // The negative button leads to the saved routes, which must still number three.
        Flows.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        list(R.id.saved_routes_recyclerView, 3);
    }

    /** A tapped point saved without a name is kept and listed under its address; the same point is not saved twice. */
    @Test
    public void aPlaceWithoutANameIsKeptUnderItsAddressOnce() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
        loginToMap();
        Flows.click(R.id.item_routeMode);
        Flows.finishTour();
        // The same point is saved twice, and the second save ends with the already-saved toast.
        for (int i = 0; i < 2; i++) {
            map().clickMap(KALUSH);
            Flows.click(R.id.button_save);
            Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            newRoute();
        }
        assertEquals(getString(R.string.place_already_saves), ShadowToast.getTextOfLatestToast());
        favourites(2);
        RecyclerView places = list(R.id.places_recyclerView, 1);
        // An unnamed place has an empty name and shows only its address.
        assertEquals("", ((TextView) places.getChildAt(0).findViewById(R.id.item_place_name)).getText().toString());
        assertEquals("Kalush, Ukraine\nKalush ", ((TextView) places.getChildAt(0).findViewById(R.id.item_place_address)).getText().toString());
    }

    /** Favourites ask a guest to log in; a user's favourite stations and places are not another user's, and stay. */
    @Test
    public void favouritesAreKeptPerUser() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
        Flows.click(R.id.menu_layout_favourite);
        // A guest is asked to log in before any favourites are shown.
        assertEquals(getString(R.string.authorization_alert_dialog), Flows.dialogMessage());
        Flows.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        loginToMap();
        Flows.click(R.id.item_routeMode);
        Flows.finishTour();
        map().clickMap(KALUSH);
        Flows.click(R.id.button_save);
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Flows.click(R.id.item_routeMode);
        // This makes the first listed station a favourite.
        swipeAndTapBehind(Flows.openStationList().getChildAt(0));

        // The moderator sees none of the user's favourite stations or places.
        switchUser(Flows.MODERATOR, Flows.MODERATOR_PASSWORD);
        favourites(1);
        list(R.id.favourites_recyclerView, 0);
        list(R.id.places_recyclerView, 0);

        // Back as the user, the station and the place are still there.
        switchUser(Flows.USER, Flows.USER_PASSWORD);
        favourites(1);
        list(R.id.favourites_recyclerView, 1);
        list(R.id.places_recyclerView, 1);
    }

    /** Logs out through the profile screen and logs in as another user. */
    static void switchUser(String email, String password) throws Exception {
        Flows.click(R.id.menu_layout_profile);
        Flows.click(R.id.action_bar_log_out);
        Flows.login(email, password);
    }
}

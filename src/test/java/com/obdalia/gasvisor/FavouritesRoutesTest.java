/*
 * UI tests of saved places, favourite stations, route mode and saved routes, with static helpers
 * that FavouritesRoutesRulesTest also uses. The map helpers reach the GoogleMap and the route-mode
 * controller through static accessors. The list helper waits until a RecyclerView shows a given
 * row count, and the swipe helper feeds raw touch events to reveal what lies behind a row. The
 * geometry helpers read the fuel stations' positions from the database, measure distances with
 * Location.distanceBetween, pick the station nearest a point, and measure a point's distance from
 * a polyline on a local flat projection. Tests compare what the app reports for a route against
 * those measurements.
 */
package com.obdalia.gasvisor;

import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.RouteModeHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.fragment.FavouritesFragment;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.model.GeoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Saving a place, the favourite stations and places, route mode and the saved routes. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesRoutesTest {
    /**
     * Two fixed points used as route ends; KALUSH is also the place that gets saved and searched.
     */
    static final LatLng IF = new LatLng(48.9226, 24.7111), KALUSH = new LatLng(49.0116, 24.3731);

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    static String getString(int id) {
        return Host.app().getString(id);
    }

    static GoogleMap map() {
        return GasVisorApp.getGoogleMap();
    }

    static RouteModeHelper routeMode() {
        // The helper is reached through the map fragment's controller, so it is only available
        // while that fragment exists.
        return MapFragment.getMapFragment().getController().getRouteModeHelper();
    }

    static Set<Integer> ids(Iterable<ClusterItem> items) {
        // A set drops duplicates and ignores order, so equal sets compare equal however the app
        // lists its stations.
        Set<Integer> ids = new HashSet<>();
        for (ClusterItem i : items) ids.add(i.getId());
        return ids;
    }

    static boolean markerAt(LatLng p) {
        // Exact LatLng equality: a marker only counts if it sits at exactly that position.
        for (Marker m : map().getMarkers()) if (m.getPosition().equals(p)) return true;
        return false;
    }

    static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first search that checks the root itself first and returns the first view of the
        // class, or null if none is found.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user logs in and goes back to the map through the side menu. */
    static void loginToMap() throws Exception {
        Flows.login(Flows.USER, Flows.USER_PASSWORD);
        Flows.click(R.id.menu_layout_map);
    }

    /** The side menu's Favourites, on the given page (0 routes, 1 stations, 2 places). */
    static void favourites(int page) throws Exception {
        Flows.click(R.id.menu_layout_favourite);
        ((ViewPager) Flows.view(R.id.pager)).setCurrentItem(page);
        Host.step();
    }

    static RecyclerView list(int id, int rows) throws Exception {
        RecyclerView list = (RecyclerView) Flows.view(id);
        // Waits until the adapter reports the row count and, unless none are expected, until at
        // least one row is laid out, so callers can use getChildAt(0).
        Host.runUntil(rows + " rows", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && (rows == 0 || list.getChildCount() > 0));
        return list;
    }

    /** Swipes a row to the left and taps what shows behind it. */
    static void swipeAndTapBehind(View row) throws Exception {
        // The press starts 5 px from the right edge and drags past 60 px to 5 px from the left,
        // which opens the row's back layer; a second press and release at the right edge then taps
        // what the swipe revealed.
        int w = row.getWidth(), y = row.getHeight() / 2;
        touch(row, MotionEvent.ACTION_DOWN, w - 5, y);
        touch(row, MotionEvent.ACTION_MOVE, w - 60, y);
        touch(row, MotionEvent.ACTION_MOVE, 5, y);
        touch(row, MotionEvent.ACTION_UP, 5, y);
        touch(row, MotionEvent.ACTION_DOWN, w - 5, y);
        touch(row, MotionEvent.ACTION_UP, w - 5, y);
        Host.step();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, and the meta state is 0.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched; it must not be used after this.
        e.recycle();
    }

    static void tap(View row) throws Exception {
        ((SwipeLayout) row).getSurfaceView().performClick();
        Host.step();
    }

    /** The fuel stations of the app's database by id. */
    static Map<Integer, LatLng> stations() {
        Map<Integer, LatLng> all = new HashMap<>();
        // Only rows whose group is the fuel-station group are read; that group's id comes from
        // GeoObjectService.
        Cursor c = DBHelper.getInstance(Host.app()).getReadableDatabase().rawQuery("select id, latitude, longitude from geo_object where id_geo_group = ?",
                new String[]{String.valueOf(new GeoObjectService(Host.app()).getFuelStationGroup())});
        while (c.moveToNext()) all.put(c.getInt(0), new LatLng(c.getDouble(1), c.getDouble(2)));
        // The cursor is closed once it has been read through.
        c.close();
        return all;
    }

    static float metres(LatLng a, LatLng b) {
        float[] d = new float[1];
        // distanceBetween writes the distance in metres into d[0].
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, d);
        return d[0];
    }

    static int nearest(Map<Integer, LatLng> all, LatLng to) {
        int best = -1;
        // Linear scan; ties keep the first id met, and an empty map gives -1.
        for (int id : all.keySet()) if (best < 0 || metres(all.get(id), to) < metres(all.get(best), to)) best = id;
        return best;
    }

    static void route(LatLng from, LatLng to) throws Exception {
        // In route mode, the first map tap sets the start and the second the end; the test then
        // waits until the helper reports a route.
        map().clickMap(from);
        map().clickMap(to);
        Host.runUntil("the route", 30000, () -> routeMode().isRoute());
    }

    /** Metres from p to the nearest segment of a line, on a flat projection around p. */
    static double fromLine(LatLng p, List<LatLng> line) {
        // m is metres per degree of latitude, about the Earth's mean radius times π/180; k scales
        // it by cos(latitude) for longitude, since meridians converge. p is the origin of the
        // projection.
        double best = Double.MAX_VALUE, m = 111195, k = m * Math.cos(Math.toRadians(p.latitude));
        for (int i = 1; i < line.size(); i++) {
            // a is the segment's start relative to p; d is the vector from the start to the end.
            double ax = (line.get(i - 1).longitude - p.longitude) * k, ay = (line.get(i - 1).latitude - p.latitude) * m;
            double dx = (line.get(i).longitude - p.longitude) * k - ax, dy = (line.get(i).latitude - p.latitude) * m - ay;
            // t projects p onto the segment and is clamped to 0..1 so the nearest point stays on
            // it; a zero-length segment uses its start. For example, with a = (-100, 50) and d =
            // (200, 0), t = 20000 / 40000 = 0.5, the nearest point is (0, 50) and the distance is
            // 50 m.
            double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return best;
    }

    /** Route mode from the fields on a Polish device, the destination picked from the place suggestions: the stations within 200 m of the drawn line, one beside it. */
    @Test
    public void routeModeShowsTheRouteWithTheStationsAlongItOnTheMapAndInTheList() throws Exception {
        // A Polish device placed in Kraków, so suggestions and stations come from that country.
        Host.device("pl", 50.0614, 19.9366);
        Flows.startToMap();
        Flows.finishTour();
        Flows.click(R.id.item_routeMode);
        Flows.finishTour();
        Flows.type(R.id.autoTextFrom, "Krakow");
        AutoCompleteTextView to = (AutoCompleteTextView) Flows.view(R.id.autoTextTo);
        to.setText("Wiel");
        // Place suggestions arrive asynchronously, so the test waits before reading the first one.
        Host.runUntil("the suggestions", 20000, () -> to.getAdapter().getCount() > 0);
        to.setText((String) to.getAdapter().getItem(0));
        assertEquals("Wieliczka, Poland", to.getText().toString());
        Flows.click(R.id.search_btn);
        Host.runUntil("the route", 30000, () -> routeMode().isRoute());
        assertEquals(1, map().getPolylines().size());
        List<LatLng> line = map().getPolylines().get(0).getPoints();
        Map<Integer, LatLng> all = stations();
        Set<Integer> near = new HashSet<>();
        // The test builds its own set of stations within 200 m of the drawn line, and the route
        // helper's set must equal it exactly.
        for (int id : all.keySet()) if (fromLine(all.get(id), line) <= 200) near.add(id);
        Set<Integer> along = ids(routeMode().getRouteStations());
        assertEquals(near, along);
        boolean beside = false;
        for (int id : along) {
            assertTrue(markerAt(all.get(id)));
            // beside records a station more than 200 m from both ends of the line, so the route
            // covers stations along its middle and not only at its ends.
            beside |= metres(all.get(id), line.get(0)) > 200 && metres(all.get(id), line.get(line.size() - 1)) > 200;
        }
        assertTrue(beside);
        // The map shows one marker for each station along the route plus two for the route's ends.
        assertEquals(along.size() + 2, map().getMarkers().size());

        Flows.click(R.id.menu_layout_list);
        // The list screen has one row for each station along the route.
        list(R.id.distances_list, along.size());
        Flows.backTo(MapFragment.class);

        // Leaving route mode clears the line and brings back the map's ordinary station markers.
        Flows.click(R.id.item_routeMode);
        Host.runUntil("the map's stations", 20000, () -> Host.markers().size() > 1);
        assertTrue(map().getPolylines().isEmpty());
        assertFalse(routeMode().isRouteMode());
    }

    /** A place found by the map's search, named and saved, then shown again from Favourites' places page. */
    @Test
    public void aPlaceFoundBySearchIsSavedAndShownFromFavourites() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
        loginToMap();
        Flows.click(R.id.item_searchMode);
        Flows.type(R.id.search_autoComplete, "Kalush");
        Flows.click(R.id.item_search);
        Flows.click(R.id.item_place);
        // The save-place dialog is the latest dialog, and its message is the place's address.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kalush, Ukraine\nKalush ", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The name field is found by its type inside the dialog's decor view.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Grandma");
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        favourites(2);
        RecyclerView places = list(R.id.places_recyclerView, 1);
        assertEquals("Grandma", ((TextView) places.getChildAt(0).findViewById(R.id.item_place_name)).getText().toString());
        tap(places.getChildAt(0));
        // A tap on a saved place returns to the map, centred on the place with a marker there.
        assertTrue(MapFragment.getMapFragment().isVisible());
        assertTrue(markerAt(KALUSH));
        assertEquals(KALUSH, map().getCameraPosition().target);
    }

    /** A station made a favourite in the list is on Favourites' stations page; its row opens it; a swipe takes it off. */
    @Test
    public void favouriteStationsAreListedOpenedAndRemoved() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
        loginToMap();
        View first = Flows.openStationList().getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.item_name)).getText().toString();
        // The swipe reveals the row's favourite button, and the tap behind makes the station a
        // favourite.
        swipeAndTapBehind(first);

        favourites(1);
        RecyclerView stations = list(R.id.favourites_recyclerView, 1);
        assertEquals(name, ((TextView) stations.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        Flows.assertTextsShown(stations.getChildAt(0), R.id.item_name, R.id.item_info);
        tap(stations.getChildAt(0));
        // The station fragment is found by the tag held in a string resource; its arguments carry
        // the station under "gasStation".
        StationFragment station = (StationFragment) ContextWrapper.getActivity().getSupportFragmentManager().findFragmentByTag(getString(R.string.station_fragment));
        assertEquals(name, ((GeoObject) station.getArguments().getParcelable("gasStation")).getName());
        Flows.backTo(FavouritesFragment.class);
        // The same swipe on the favourites page takes the station off, leaving no rows.
        swipeAndTapBehind(list(R.id.favourites_recyclerView, 1).getChildAt(0));
        list(R.id.favourites_recyclerView, 0);
    }

    /** A route between two tapped stations is saved, listed on Favourites' routes page, shown again, then swiped away. */
    @Test
    public void aSavedRouteIsListedShownAgainAndDeleted() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
        loginToMap();
        Flows.click(R.id.item_routeMode);
        Flows.finishTour();
        Map<Integer, LatLng> all = stations();
        // The ends are the stations nearest the two fixed points, so both ends of the route are
        // stations.
        route(all.get(nearest(all, IF)), all.get(nearest(all, KALUSH)));
        Set<Integer> along = ids(routeMode().getRouteStations());
        Flows.click(R.id.button_save);
        Host.runUntil("the saved route", 30000, () -> getString(R.string.route_saved).equals(ShadowToast.getTextOfLatestToast()));

        favourites(0);
        View row = list(R.id.saved_routes_recyclerView, 1).getChildAt(0);
        assertEquals("Kalush, Ukraine\nKalush ", ((TextView) row.findViewById(R.id.item_destination_address)).getText().toString());
        // The info must read as a positive number of km with one decimal, then the number of
        // stations along the route.
        assertTrue(((TextView) row.findViewById(R.id.item_saved_route_info)).getText().toString().matches("[1-9]\\d*\\.\\d km, " + along.size() + " stations"));
        tap(row);
        assertTrue(MapFragment.getMapFragment().isVisible());
        assertEquals(1, map().getPolylines().size());
        // Showing the saved route again gives the same set of stations and one line.
        assertEquals(along, ids(routeMode().getRouteStations()));
        for (int id : along) assertTrue(markerAt(all.get(id)));

        favourites(0);
        swipeAndTapBehind(list(R.id.saved_routes_recyclerView, 1).getChildAt(0));
        list(R.id.saved_routes_recyclerView, 0);
    }
}

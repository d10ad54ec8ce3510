/*
 * Each test starts from a fresh launch on a device set to Ukraine, waits for the stations on the
 * map and taps through the map's tour, then drives the screen through Flows and checks what it
 * changed. Results are read from the map's cluster manager, whose two marker collections separate
 * single stations from clusters, and from fragments found by tag and from list rows. Anything that
 * loads asynchronously is awaited with Host.runUntil, which takes a description and a timeout.
 */
package com.obdalia.gasvisor;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.ListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen's jobs, each from the app's start: my location, search a place, filter, list, marker tap. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * KALUSH serves as the camera's starting point in the location test and as the place picked in
     * the search test; KOLOMYIA is the device fix that the location button must reach.
     */
    static final LatLng KALUSH = new LatLng(49.0116, 24.3731), KOLOMYIA = new LatLng(48.5305, 25.0401);

    @Before
    public void setUp() throws Exception {
        // Country and position are set before startToMap so that the launch that follows starts
        // with them.
        Host.device("ua", Host.LAT, Host.LNG);
        Flows.startToMap();
        // finishTour calls hints().get(0), so setup depends on the map tour showing after the
        // first download; tapping it away keeps the ShowcaseView from covering the buttons the
        // tests click.
        Flows.finishTour();
    }

    /**
     * The target is compared with equals against exact LatLng values, so the tests expect the
     * camera to land exactly on a point, not merely near it.
     */
    static LatLng camera() {
        return GasVisorApp.getGoogleMap().getCameraPosition().target;
    }

    /** The markers of single stations (items) or of clusters. */
    static MarkerManager.Collection stations(boolean clusters) {
        // Single-station markers and cluster markers live in separate collections of the same
        // cluster manager, so a test can wait for one to fill while the other empties.
        return clusters ? MapFragment.getMapFragment().getController().getClusterManager().getClusterMarkerCollection()
                : MapFragment.getMapFragment().getController().getClusterManager().getMarkerCollection();
    }

    /**
     * Returns null while no fragment with that tag text has been added, which the marker test uses
     * to show that no station screen opened.
     */
    static Fragment screen(int tag) {
        return ContextWrapper.getActivity().getSupportFragmentManager().findFragmentByTag(ContextWrapper.getString(tag));
    }

    /** The shown rows of a list: each row's name and its large text (distance, price or rating). */
    static String[][] rows(int listId) {
        RecyclerView list = (RecyclerView) Flows.view(listId);
        // Only the children the RecyclerView has attached become rows, so rows scrolled out of
        // view are absent; each row holds the name at index 0 and the large text at index 1.
        String[][] rows = new String[list.getChildCount()][];
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            rows[i] = new String[]{((TextView) row.findViewById(R.id.item_name)).getText().toString(),
                    ((TextView) row.findViewById(R.id.item_price)).getText().toString()};
        }
        return rows;
    }

    @Test
    public void theLocationButtonMovesTheMapToTheFixOrAsksToTurnLocationOn() throws Exception {
        // The camera is moved away to Kalush first, so reaching Kolomyia can only come from the
        // button press.
        GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLng(KALUSH));
        Host.moveTo(KOLOMYIA.latitude, KOLOMYIA.longitude);
        Flows.click(R.id.button_location);
        Host.runUntil("the map at the fix", 10000, () -> camera().equals(KOLOMYIA));
        boolean myLocationMarker = false;
        // Scans every marker on the map; the |= keeps the result true once the marker at the fix
        // is found.
        for (Marker m : Host.markers()) myLocationMarker |= m.getPosition().equals(KOLOMYIA);
        assertTrue(myLocationMarker);

        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the same button shows the turn-location-on dialog instead of
        // moving the map.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Flows.click(R.id.button_location);
        assertEquals(ContextWrapper.getString(R.string.gps_alert_dialog_massage), Flows.dialogMessage());
    }

    @Test
    public void typingOffersPlacesAndPickingOneShowsTheStationsThere() throws Exception {
        Flows.click(R.id.item_searchMode);
        AutoCompleteTextView search = (AutoCompleteTextView) Flows.view(R.id.search_autoComplete);
        search.setText("Kalu");
        // Suggestions arrive asynchronously, so the adapter is polled until it has rows before its
        // first item is read.
        Host.runUntil("suggestions", 10000, () -> search.getAdapter().getCount() > 0);
        assertEquals("Kalush, Ukraine", search.getAdapter().getItem(0));
        // Robolectric keeps the window hidden, so the dropdown that the field opens on a device is opened here
        search.showDropDown();
        // Row 0 is the "Kalush, Ukraine" suggestion asserted above.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        // Passes once a single-station marker lies within 0.1 degree of Kalush's longitude; for
        // example 24.41 is 0.037 away and counts, while 25.04 does not.
        Host.runUntil("Kalush's stations", 10000, () -> stations(false).getMarkers().size() > 0
                && Math.abs(stations(false).getMarkers().iterator().next().getPosition().longitude - KALUSH.longitude) < 0.1);
        assertEquals(KALUSH, camera());
    }

    @Test
    public void aFuelFilterLeavesOnlyTheStationsWithThatFuelAndTheIconCountsIt() throws Exception {
        GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.zoomTo(10));
        RecyclerView fuels = openFilter();
        String electricity = ContextWrapper.getString(R.string.electricity);
        // Only the attached fuel rows are checked, and every row whose text equals the electricity
        // string is tapped.
        for (int i = 0; i < fuels.getChildCount(); i++) {
            View item = fuels.getChildAt(i);
            if (((TextView) item.findViewById(R.id.filter_text)).getText().toString().equals(electricity)) item.performClick();
        }
        Flows.click(R.id.apply_item);
        // Both conditions must hold at once: there are no clusters left, and exactly one
        // single-station marker remains.
        Host.runUntil("one station", 10000, () -> stations(true).getMarkers().isEmpty() && stations(false).getMarkers().size() == 1);
        GeoObjectService service = new GeoObjectService(Host.app());
        // The marker's position leads to a GeoObject, and its id is then used to load the full
        // object, whose fuel list is checked.
        GeoObject station = service.getById(service.getByPosition(stations(false).getMarkers().iterator().next().getPosition()).getId());
        boolean ev = false;
        for (Fuel f : station.getFuelList()) ev |= f.getTag().equals("fuel:electricity");
        assertTrue(ev);
        // The filter icon's badge shows how many filters are chosen; one fuel gives "1".
        assertEquals("1", ((TextView) Flows.view(R.id.filter_status)).getText().toString());

        openFilter();
        Flows.click(R.id.clear_item);
        Flows.click(R.id.apply_item);
        // Once the filter is cleared, clusters reappear, and the badge is hidden with GONE rather
        // than showing "0".
        Host.runUntil("all the stations", 10000, () -> !stations(true).getMarkers().isEmpty());
        assertEquals(View.GONE, Flows.view(R.id.filter_status).getVisibility());
    }

    /** Opens the filter screen and waits for its three lists; returns the fuels. */
    static RecyclerView openFilter() throws Exception {
        Flows.click(R.id.filter);
        // All three filter lists must have rows before returning, because the caller taps fuel
        // rows straight away.
        Host.runUntil("the filter lists", 10000, () -> ((RecyclerView) Flows.view(R.id.recyclerView)).getChildCount() > 0
                && ((RecyclerView) Flows.view(R.id.filter_fuel_recyclerView)).getChildCount() > 0
                && ((RecyclerView) Flows.view(R.id.filter_services_recyclerView)).getChildCount() > 0);
        return (RecyclerView) Flows.view(R.id.filter_fuel_recyclerView);
    }

    @Test
    public void theListSortsTheStationsInViewAndItsHeartMarksAFavourite() throws Exception {
        // A login comes first because the favourites read below are selected by the logged-in
        // user's id.
        Flows.loginThenBackToMap(Flows.USER, Flows.USER_PASSWORD);
        Flows.click(R.id.button_menu);
        // More than two rows are awaited, so the order check compares at least two pairs.
        Host.runUntil("the list", 10000, () -> ((RecyclerView) Flows.view(R.id.distances_list)).getChildCount() > 2);
        String[][] byDistance = rows(R.id.distances_list);
        Flows.assertTextsShown(((RecyclerView) Flows.view(R.id.distances_list)).getChildAt(0), R.id.item_name, R.id.item_info, R.id.item_price, R.id.item_tag);
        for (int i = 1; i < byDistance.length; i++) {
            // Distance texts must parse as numbers and must not decrease, for example "0.8"
            // followed by "1.2"; text that is not a number throws.
            assertTrue(Double.parseDouble(byDistance[i - 1][1]) <= Double.parseDouble(byDistance[i][1]));
        }
        ((TabHost) Flows.view(R.id.tabHost)).setCurrentTabByTag("rating");
        Host.runUntil("the rating tab (its order: MapRulesTest)", 10000, () -> ((RecyclerView) Flows.view(R.id.rating_list)).getChildCount() > 2);

        ((RecyclerView) Flows.view(R.id.distances_list)).getChildAt(0).findViewById(R.id.layout_favourite).performClick();
        List<ListItem> favourites = new GeoObjectService(Host.app())
                .getFavouritesStations(new SortingManager().selectFavourites(new UserService(Host.app()).getUserId()));
        assertEquals(1, favourites.size());
        assertEquals(byDistance[0][0], favourites.get(0).getName());
    }

    @Test
    public void aStationMarkerOpensItsStationAndAClusterOnlyCentresTheMap() throws Exception {
        Marker station = stations(false).getMarkers().iterator().next();
        LatLng tapped = station.getPosition();
        GasVisorApp.getGoogleMap().clickMarker(station);
        Host.runUntil("the station", 10000, () -> screen(R.string.station_fragment) != null);
        // The station screen receives the tapped GeoObject in its arguments under "gasStation".
        GeoObject shown = screen(R.string.station_fragment).getArguments().getParcelable("gasStation");
        assertEquals(tapped, shown.getLocation());

        ContextWrapper.getActivity().onBackPressed(); // the edit tutorial that the first station shows
        // The second back press leaves the station screen and returns to the map.
        ContextWrapper.getActivity().onBackPressed();
        // Zooming out to 11 lets stations merge into clusters; the wait ensures at least one
        // cluster marker exists before one is taken.
        GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.zoomTo(11));
        Host.runUntil("clusters", 10000, () -> !stations(true).getMarkers().isEmpty());
        Marker cluster = stations(true).getMarkers().iterator().next();
        LatLng centre = cluster.getPosition();
        GasVisorApp.getGoogleMap().clickMarker(cluster);
        Host.step();
        // Tapping a cluster only centres the camera on the cluster's position; the null check
        // confirms that no station screen was added.
        assertEquals(centre, camera());
        assertNull(screen(R.string.station_fragment));
    }
}

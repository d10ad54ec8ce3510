/*
 * Robolectric tests of the map screen's data rules, run against the app started on a device at
 * Host.LAT/Host.LNG with the tour finished. The filter tests apply ApplyFilterTask and then read
 * the is_filter column of geo_object straight from the database. The sort tests compare
 * neighbouring rows that GeoObjectService.select returns for each SortingManager query. The search
 * tests drive the search box through Flows and check the dialog message or the camera. Several
 * tests change fuel rows, shared preferences or server data and then apply the filter again, so
 * the order of steps within a test matters.
 */
package com.obdalia.gasvisor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.TabHost;

import com.daimajia.swipe.SwipeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obdalia.gasvisor.adapter.PlacesAutoCompleteAdapter;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.StationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.db.service.FuelService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.FilterItem;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.ListItem;
import com.obdalia.gasvisor.model.Service;
import com.obdalia.gasvisor.task.ApplyFilterTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import standin.Host;

import static com.obdalia.gasvisor.MapScreenTest.camera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the map screen's jobs rest on: the filter query, the sort orders, the suggestions, the search's dead ends. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /**
     * Passed for a category with nothing chosen; the second half of the filter test shows that
     * brands and services then constrain nothing.
     */
    static final List<FilterItem> NONE = Collections.emptyList();
    Context context;
    GeoObjectService stations;

    @Before
    public void setUp() throws Exception {
        // The device's country and position are set before Flows.startToMap, so the app that
        // starts sees them; the activity context is read only once the map is up.
        Host.device("ua", Host.LAT, Host.LNG);
        Flows.startToMap();
        Flows.finishTour();
        context = ContextWrapper.getActivity();
        stations = new GeoObjectService(context);
    }

    /**
     * Linear search by item name; a missing entry fails with its name instead of a null surfacing
     * later in the test.
     */
    static FilterItem named(List<FilterItem> items, String name) {
        // The first match wins if two items share a name.
        for (FilterItem item : items) if (item.getItemName().equals(name)) return item;
        throw new AssertionError("no filter item " + name);
    }

    /**
     * Any fuel carrying the tag is enough; a station with an empty fuel list gives false.
     */
    static boolean has(GeoObject station, String fuelTag) {
        for (Fuel f : station.getFuelList()) if (f.getTag().equals(fuelTag)) return true;
        return false;
    }

    /** Every fuel station is marked (is_filter 1) exactly when it is expected; both kinds occur. */
    void assertMarked(Predicate<GeoObject> expected) {
        int marked = 0, stationCount = 0;
        // Only rows of the fuel station group are checked; each is reloaded through getById so the
        // predicate sees its fuels, services and brand.
        Cursor c = DBHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT id, is_filter FROM geo_object WHERE id_geo_group = ?",
                new String[]{String.valueOf(stations.getFuelStationGroup())});
        while (c.moveToNext()) {
            GeoObject station = stations.getById(c.getInt(0));
            // The message carries the station's name and location so a failure points at the row.
            assertEquals(station.getName() + " " + station.getLocation(), expected.test(station), c.getInt(1) == 1);
            marked += c.getInt(1) == 1 ? 1 : 0;
            stationCount++;
        }
        c.close();
        // Requiring at least one marked and one unmarked row makes sure the data really separates
        // the two cases, so the per-row check cannot pass on a filter that marks all or none.
        assertTrue(marked > 0 && marked < stationCount);
    }

    @Test
    public void theFilterMarksTheStationsWithAChosenBrandFuelAndServiceOrWithoutFuel() {
        FilterItem brand = named(stations.getBrandsList(null), "Karpaty Oil");
        FilterItem a98 = named(new FuelService(context).getFuelTypes(), "fuel:octane_98");
        FilterItem atm = named(new FiltersService(context).getServicesList(), "ATM");
        // One brand, one fuel and one service are chosen; the expected predicate needs all three
        // at once, so the categories combine with AND.
        new ApplyFilterTask(context, Arrays.asList(brand), Arrays.asList(a98), Arrays.asList(atm)).applyFilters();
        assertMarked(s -> {
            boolean service = false;
            // The |= keeps scanning every service; one ATM tag anywhere makes it true.
            for (Service sv : s.getServices()) service |= sv.getTag().equals("ATM");
            return s.getBrand().getKey().equals(brand.getBrandKey()) && has(s, "fuel:octane_98") && service;
        });

        // a station whose prices are all gone, and "also show stations with no fuel data" with fuels only
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Removes every fuel row of the fuel station with the lowest id, leaving it with an empty
        // fuel list.
        db.delete("fuel", "id_geoObject = (SELECT min(id) FROM geo_object WHERE id_geo_group = ?)",
                new String[]{String.valueOf(stations.getFuelStationGroup())});
        // commit writes synchronously, so the preference is in place before the next applyFilters
        // reads it.
        context.getSharedPreferences("GasVisor", 0).edit().putBoolean("show_no_fuel", true).commit();
        // With only a fuel chosen and show_no_fuel on, the stations marked are those with that
        // fuel plus the emptied one.
        new ApplyFilterTask(context, NONE, Arrays.asList(a98), NONE).applyFilters();
        assertMarked(s -> has(s, "fuel:octane_98") || s.getFuelList().isEmpty());
    }

    @Test
    public void listsSortByDistanceFromHereOrLatitudeByRatingAndByTheLowestPriceOfTheChosenFuels() {
        // min and max are the southwest and northeast corners of the box that every query here is
        // limited to.
        LatLng here = new LatLng(Host.LAT, Host.LNG), min = new LatLng(48.8, 24.5), max = new LatLng(49.05, 24.9);
        // Sort code 1 with a position orders by distance from it; with null it orders by latitude
        // ascending, as the loop below checks.
        List<ListItem> byDistance = stations.select(1, new SortingManager(1, min, max, here).generateSelectQuery());
        List<ListItem> byLatitude = stations.select(1, new SortingManager(1, min, max, null).generateSelectQuery());
        List<ListItem> byRating = stations.select(3, new SortingManager(3, min, max).generateSelectQuery());
        // The price sort (code 2) is queried only after a fuel is chosen, since each row's price
        // is that of the chosen fuel.
        new ApplyFilterTask(context, NONE, Arrays.asList(named(new FuelService(context).getFuelTypes(), "fuel:octane_95")), NONE).applyFilters();
        List<ListItem> byPrice = stations.select(2, new SortingManager(2, min, max).generateSelectQuery());
        assertEquals(30, byDistance.size());
        assertEquals(30, byPrice.size());
        for (int i = 1; i < 30; i++) {
            assertTrue(StationController.getOfflineDistance(here, byDistance.get(i - 1).getPosition())
                    <= StationController.getOfflineDistance(here, byDistance.get(i).getPosition()));
            assertTrue(byLatitude.get(i - 1).getPosition().latitude <= byLatitude.get(i).getPosition().latitude);
            assertTrue(byRating.get(i - 1).getRating() >= byRating.get(i).getRating());
            // Rating goes in descending order; distance, latitude and price go in ascending order.
            assertTrue(byPrice.get(i - 1).getFuel().getPrice() <= byPrice.get(i).getFuel().getPrice());
        }
        for (ListItem item : byPrice) {
            double lowest = Double.MAX_VALUE;
            for (Fuel f : stations.getById(item.getId()).getFuelList()) {
                if (f.getTag().equals("fuel:octane_95")) lowest = Math.min(lowest, f.getPrice());
            }
            // Each row must show its station's lowest 95 price; a station with entries of 52.0 and
            // 51.5 shows 51.5. lowest starts at Double.MAX_VALUE, so a row without any 95 price
            // would fail here.
            assertEquals(lowest, item.getFuel().getPrice(), 0);
        }
    }

    static List<String> suggestions(PlacesAutoCompleteAdapter adapter, String typed) throws Exception {
        // -1 means the filtering has not finished; the listener stores the result count, which is
        // never negative.
        int[] done = {-1};
        adapter.getFilter().filter(typed, count -> done[0] = count);
        // Polls until the callback has run or the 10000 limit ends the wait.
        Host.runUntil("the suggestions for " + typed, 10000, () -> done[0] >= 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getItem(i));
        return shown;
    }

    @Test
    public void fourLettersOrMoreGetTheDescriptionsOfThePlacesThatMatch() throws Exception {
        PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(R.layout.item_autocomplete);
        // Three letters give nothing and four give matches; Cyrillic input is matched as well, and
        // unknown text gives an empty list.
        assertEquals(Collections.emptyList(), suggestions(adapter, "Kal"));
        assertEquals(Arrays.asList("Kolomyia, Ukraine"), suggestions(adapter, "Kolo"));
        assertEquals(Arrays.asList("Ivano-Frankivsk, Ukraine"), suggestions(adapter, "Івано"));
        assertEquals(Collections.emptyList(), suggestions(adapter, "Zzzz"));
    }

    @Test
    public void anEmptyOrUnknownPlaceIsNotFoundAndMyLocationGoesToTheFix() throws Exception {
        // Switches the toolbar into search mode so the search box and search button exist.
        Flows.click(R.id.item_searchMode);
        for (String place : new String[]{"", "Atlantis"}) {
            // The empty text and an unknown name each end in the place_not_found dialog, which is
            // dismissed so the next round reads a new one.
            Flows.type(R.id.search_autoComplete, place);
            Flows.click(R.id.item_search);
            assertEquals(ContextWrapper.getString(R.string.place_not_found), Flows.dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The camera is first moved away from the fix, so the final check shows that the search
        // moved it back.
        GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLng(MapScreenTest.KALUSH));
        Flows.type(R.id.search_autoComplete, ContextWrapper.getString(R.string.my_location));
        Flows.click(R.id.item_search);
        assertEquals(GasVisorApp.getLocation(), camera());
    }

    @Test
    public void myLocationBeforeTheFirstFixLeavesTheMap() throws Exception {
        // The device is set up again without a position and the app is restarted, so no fix exists
        // when My location is searched.
        Host.device("ua", null, null);
        Flows.startToMap();
        LatLng before = camera();
        Flows.click(R.id.item_searchMode);
        Flows.type(R.id.search_autoComplete, ContextWrapper.getString(R.string.my_location));
        Flows.click(R.id.item_search);
        assertEquals(before, camera());
    }

    /** A station whose price comes back or whose rating rises moves up its list; a row it passed opens with its own place in the list. */
    @Test
    public void aChangedPriceOrRatingMovesItsRowAndTheRowsItPassedKeepTheirPlace() throws Exception {
        FilterItem a95 = named(new FuelService(context).getFuelTypes(), "fuel:octane_95");
        new ApplyFilterTask(context, NONE, Arrays.asList(a95), NONE).applyFilters();
        // The price query uses the visible region, so it matches the rows the list shows.
        LatLngBounds view = GasVisorApp.getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
        List<ListItem> byPrice = stations.select(2, new SortingManager(2, view.southwest, view.northeast).generateSelectQuery());
        // the two cheapest stations lose their fuel data here, and stations without it are shown
        for (int i = 0; i < 2; i++) DBHelper.getInstance(context).getWritableDatabase()
                .delete("fuel", "id_geoObject = ?", new String[]{String.valueOf(byPrice.get(i).getId())});
        // With show_no_fuel on, the two emptied stations stay in the list, which keeps its length
        // equal to byPrice.size().
        context.getSharedPreferences("GasVisor", 0).edit().putBoolean("show_no_fuel", true).commit();
        new ApplyFilterTask(context, NONE, Arrays.asList(a95), NONE).applyFilters();
        Flows.openStationList();
        ((TabHost) Flows.view(R.id.tabHost)).setCurrentTabByTag("price");
        RecyclerView list = (RecyclerView) Flows.view(R.id.prices_list);
        Host.runUntil("the price list", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == byPrice.size());
        List<String> before = StationTest.texts(list, R.id.item_price);

        // opening the last row fetches its prices, and it goes to the top
        openRow(list, before.size() - 1);
        Host.runUntil("the fetched price", 10000, () -> !StationTest.texts(list, R.id.item_price).equals(before));
        List<String> moved = StationTest.texts(list, R.id.item_price);
        // The opened last row moves to the top and the rest keep their order: for prices [a,b,c]
        // with c opened, moved is [c,a,b] and its tail equals [a,b].
        assertEquals(before.subList(0, before.size() - 1), moved.subList(1, moved.size()));

        // the row it pushed down opens as the second: its price, lowered on the server, takes it to the top
        Flows.backTo(TabsFragment.class);
        // The station at database index 2 gets its 95 prices set to 1.0 through a moderator
        // approval posted to the server.
        GeoObject pushed = stations.getById(byPrice.get(2).getId());
        for (Fuel f : pushed.getFuelList()) {
            if (f.getTag().equals("fuel:octane_95")) Flows.post(Flows.MODERATOR, Flows.MODERATOR_PASSWORD, "api/v2/approvals/items", "{\"geoObjectId\":\""
                    + pushed.getKey() + "\",\"approvals\":[{\"action\":\"change\",\"object\":{\"name\":\"" + f.getName()
                    + "\",\"tags\":[\"fuel:octane_95\"],\"price\":1.0}}]}");
        }
        openRow(list, 1);
        Host.runUntil("the lowered price", 10000, () -> StationTest.texts(list, R.id.item_price).contains(String.format("%.2f", 1.0)));
        // Expected order: the row at index 1 leaves its place and 1.00 goes first, so [x,y,z,...]
        // becomes [1.00,x,z,...]. String.format uses the default locale, as the list is assumed
        // to.
        List<String> expected = new ArrayList<>(moved);
        expected.remove(1);
        expected.add(0, String.format("%.2f", 1.0));
        assertEquals(expected, StationTest.texts(list, R.id.item_price));

        // the same in the rating tab: the last row rated 5 moves up, and the row it pushed down, rated 1, keeps its own place
        Flows.backTo(TabsFragment.class);
        ((TabHost) Flows.view(R.id.tabHost)).setCurrentTabByTag("rating");
        RecyclerView rating = (RecyclerView) Flows.view(R.id.rating_list);
        Host.runUntil("the rating list", 10000, () -> rating.getAdapter() != null && rating.getAdapter().getItemCount() == byPrice.size());
        // The rating order is read from the database for the same bounds, so the indexes line up
        // with the rating tab's rows.
        List<ListItem> byRating = stations.select(3, new SortingManager(3, view.southwest, view.northeast).generateSelectQuery());
        rate(byRating.get(byRating.size() - 1), 5);
        openRow(rating, byRating.size() - 1);
        // The rating column uses the item_price view; the wait ends when two rows show 5.0, the
        // row just rated and one already at 5.0.
        Host.runUntil("the new rating", 10000, () -> Collections.frequency(StationTest.texts(rating, R.id.item_price), "5.0") == 2);
        Flows.backTo(TabsFragment.class);
        List<String> rated = StationTest.texts(rating, R.id.item_price);
        rate(byRating.get(1), 1);
        // The second database row is rated 1 and then opened at list index 2, where the earlier
        // move pushed it.
        openRow(rating, 2);
        Host.runUntil("the lowered rating", 10000, () -> !StationTest.texts(rating, R.id.item_price).equals(rated));
        // Lowering it leaves both 5.0 rows in place.
        assertEquals(2, Collections.frequency(StationTest.texts(rating, R.id.item_price), "5.0"));
    }

    /** Lays the list out and taps a row; its station screen shows. */
    static void openRow(RecyclerView list, int row) throws Exception {
        // Reading the names lays out the children so getChildAt(row) finds the row; row is a child
        // index, which matches the adapter position only while all rows are attached.
        StationTest.texts(list, R.id.item_name);
        ((SwipeLayout) list.getChildAt(row)).getSurfaceView().performClick();
        StationTest.shown();
    }

    void rate(ListItem station, int stars) throws Exception {
        // Posted as the user; the station is named by its server key, not its local id, and the
        // stars go as a string such as "5.0".
        Flows.post(Flows.USER, Flows.USER_PASSWORD, "comments", "{\"content\":\"rated\",\"geoObjectId\":\""
                + stations.getById(station.getId()).getKey() + "\",\"rating\":\"" + stars + ".0\"}");
    }
}

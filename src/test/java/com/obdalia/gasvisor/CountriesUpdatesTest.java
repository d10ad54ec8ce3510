/*
 * Robolectric tests for country downloads and updates. Each test starts on the map and then drives
 * either the Countries list in Settings or the daily alarm through Host. It then polls the local
 * services and the map's markers until the server's changes show. Changes are first made on the
 * server as the moderator through Flows, and those approvals apply at once, so the next update has
 * something to fetch. The private helpers lay out the recycler view by hand so its rows exist,
 * find a row by country name, test markers within a tolerance, and read a station's fuel price.
 */
package com.obdalia.gasvisor;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.adapter.CountriesListAdapter;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.BrandService;
import com.obdalia.gasvisor.db.service.FuelService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.manager.FileManager;
import com.obdalia.gasvisor.model.Fuel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Countries (Settings), the update of a country, the daily update and the last-updates notice. */
@RunWith(RobolectricTestRunner.class)
public class CountriesUpdatesTest {
    /**
     * A moderator approval that changes the price of the fuel named there to 99.99 at station
     * gobj-10; price() looks it up among the fuels of local station 10.
     */
    private static final String PRICE = "{\"approvals\":[{\"action\":\"change\",\"object\":{\"name\":\"А-95\","
            + "\"price\":99.99,\"tags\":[\"fuel:octane_95\"]}}],\"date\":1,\"geoObjectId\":\"gobj-10\"}";

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
        // Every test starts on the map screen.
        Flows.startToMap();
    }

    @Test
    public void anotherCountryIsDownloadedOnceAndItsStationsShowOnTheMap() throws Exception {
        openCountries();
        // The device's own country shows its info view, so its data is already present.
        assertEquals(View.VISIBLE, row("Ukraine").itemInfo.getVisibility());
        CountriesListAdapter.ViewHolder poland = row("Poland");
        // The server reports each country's station count before any download.
        assertEquals("16 stations", poland.itemStations.getText().toString());
        poland.download.performClick();
        Host.step();
        // Confirms the download.
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Allows up to a minute, since the info view appears only after the download ends.
        Host.runUntil("the download's end", 60000, () -> poland.itemInfo.getVisibility() == View.VISIBLE);
        boolean full = false;
        // A broadcast carrying progress 100 shows that the download reached its end; |= keeps the
        // flag true once any intent matches.
        for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
            full |= "ExtraDownloadService".equals(i.getAction()) && i.getIntExtra(Host.app().getString(R.string.tag_progress), 0) == 100;
        assertTrue(full);

        // Moving the camera there makes the map load that area's markers.
        GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.0614, 19.9366), 12));
        Host.runUntil("Krakow's stations on the map", 30000, () -> markerNear(50.0614, 19.9366, 0.2));
        // a country already there offers its update, not a second download
        poland.download.performClick();
        Host.step();
        // A second tap on a country that is already present asks to update instead.
        assertEquals(Host.app().getString(R.string.update_alert), Flows.dialogMessage());
    }

    @Test
    public void updateOfACountryAppliesTheServersChanges() throws Exception {
        // Changes a price on the server before the update runs.
        Flows.post(Flows.MODERATOR, Flows.MODERATOR_PASSWORD, "api/v2/approvals/items", PRICE);
        openCountries();
        // Taken before the update; the time saved under the country code must not be earlier than
        // this.
        long before = System.currentTimeMillis();
        row("Ukraine").download.performClick();
        Host.step();
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.runUntil("the new price", 30000, () -> price("А-95") == 99.99);
        Host.runUntil("the update's end", 30000, () -> !new InfoService(Host.app()).isUpdating());
        // The per-country update time is kept in the activity's preferences under the key UA.
        assertTrue(ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getLong("UA", 0) >= before);
    }

    @Test
    public void dailyAlarmUpdatesAllCountriesAndMovesTheUpdateTimeOn() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        // The app must have scheduled a repeating daily alarm at start.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Flows.post(Flows.MODERATOR, Flows.MODERATOR_PASSWORD, "api/v2/approvals/items", PRICE);
        long before = System.currentTimeMillis();
        // Fires the scheduled alarm as if its time had come.
        Host.fireAlarm();
        Host.runUntil("the new price", 30000, () -> price("А-95") == 99.99);
        // InfoService's last date must move to at least the time taken before the alarm.
        Host.runUntil("the update time", 30000, () -> new InfoService(Host.app()).getLastDate() >= before);
    }

    @Test
    public void dailyUpdateThatFailsKeepsTheUpdateTime() throws Exception {
        InfoService info = new InfoService(Host.app());
        long last = info.getLastDate();
        // With the server stopped, the update cannot fetch anything.
        StandInServer.stop();
        Host.fireAlarm();
        Host.runUntil("the update's end", 30000, () -> !info.isUpdating());
        // A failed update leaves the last date as it was.
        assertEquals(last, info.getLastDate());
    }

    @Test
    public void lastUpdatesNoticeAtTheStartUntilTurnedOff() throws Exception {
        // A new process, so the start-up notice logic runs as it does on a fresh launch.
        Host.newProcess();
        Host.launch();
        Host.runUntil("the main screen", 30000, () -> ContextWrapper.getActivity() != null);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Laid out so the first row exists to read.
        RecyclerView list = layOut((RecyclerView) notice.findViewById(R.id.recyclerView));
        assertEquals("Ukraine", ((TextView) list.getChildAt(0).findViewById(R.id.item_country)).getText().toString());
        ((CheckBox) notice.findViewById(R.id.checkBox)).performClick();
        Host.newProcess();
        Host.launch();
        Host.runUntil("the main screen", 30000, () -> ContextWrapper.getActivity() != null);
        // After the relaunch, no dialog other than the earlier notice holds the list, so the
        // notice was not shown again.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(d == notice || d.findViewById(R.id.recyclerView) == null);
    }

    /** The update removes a station the server deleted and fetches the unknown brand of a new one. */
    @Test
    public void deletedStationLeavesTheMapAndUnknownBrandIsFetched() throws Exception {
        // The location of the station about to be deleted, read before the delete.
        LatLng gone = new GeoObjectService(Host.app()).getByKey("gobj-10").getLocation();
        GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(gone, 17));
        Host.runUntil("its marker", 30000, () -> markerNear(gone.latitude, gone.longitude, 1e-6));
        String token = Flows.token(Flows.MODERATOR, Flows.MODERATOR_PASSWORD);
        // Removes the station on the server; the moderator's approval applies at once.
        Flows.api("api/v2/approvals/gobjects", token, "{\"approvals\":[{\"action\":\"remove\",\"object\":{}}],\"geoObjectId\":\"gobj-10\"}");
        // Adds a station 0.001 degrees north of it, with a brand not yet stored locally.
        String added = newStation(token, "wisla", gone.latitude + 0.001, gone.longitude);
        Host.fireAlarm();
        Host.runUntil("the new station", 30000, () -> new GeoObjectService(Host.app()).getByKey(added) != null);
        // The brand's image was fetched along with the station.
        assertNotNull(new BrandService(Host.app()).getImage("wisla"));
        GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(gone, 17));
        // A tolerance of 1e-6 degrees absorbs float rounding but still separates markers 0.001
        // apart.
        Host.runUntil("the new marker, not the deleted one", 30000,
                () -> markerNear(gone.latitude + 0.001, gone.longitude, 1e-6) && !markerNear(gone.latitude, gone.longitude, 1e-6));
        assertNull(new GeoObjectService(Host.app()).getByKey("gobj-10"));
        // The brand's marker file is written later, so it is polled.
        Host.runUntil("the new brand's marker", 30000, () -> FileManager.getMarker(Host.app(), "wisla").exists());
    }

    /** More changes than one page (500): the later pages are fetched too. */
    @Test
    public void updateFetchesEveryPage() throws Exception {
        String token = Flows.token(Flows.MODERATOR, Flows.MODERATOR_PASSWORD), last = null;
        // 501 stations, one more than a page, laid out in rows of 25: for i = 500 the position is
        // 50.40 + 20 × 0.001 = 50.42 and 30.50 + 0 × 0.001 = 30.50.
        for (int i = 0; i < 501; i++) last = newStation(token, "prut", 50.40 + i / 25 * 0.001, 30.50 + i % 25 * 0.001);
        Host.fireAlarm();
        String key = last;
        // Only the last key is checked, since it is expected only after a page beyond the first is
        // fetched.
        Host.runUntil("the second page's station", 60000, () -> new GeoObjectService(Host.app()).getByKey(key) != null);
    }

    private static void openCountries() throws Exception {
        Flows.click(R.id.menu_layout_settings);
        Flows.click(R.id.item_countries_settings);
        // Waits until the server's list of three countries has loaded.
        Host.runUntil("the server's countries", 30000, () -> ((RecyclerView) Flows.view(R.id.recycler_view)).getAdapter().getItemCount() == 3);
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Measured and laid out at a fixed 320 by 400, so the recycler view creates child rows to
        // search.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list;
    }

    private static CountriesListAdapter.ViewHolder row(String country) {
        RecyclerView list = layOut((RecyclerView) Flows.view(R.id.recycler_view));
        for (int i = 0; i < list.getChildCount(); i++) {
            CountriesListAdapter.ViewHolder h = (CountriesListAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
            // Matched on the country text; only the rows the layout created are searched.
            if (h.country.getText().toString().equals(country)) return h;
        }
        // A missing row fails the test with the country's name.
        throw new AssertionError("no row " + country);
    }

    private static boolean markerNear(double lat, double lng, double d) {
        for (Marker m : Host.markers()) {
            // Within d degrees on each axis, which makes a square area rather than a circle.
            if (Math.abs(m.getPosition().latitude - lat) <= d && Math.abs(m.getPosition().longitude - lng) <= d) return true;
        }
        return false;
    }

    private static double price(String fuel) {
        for (Fuel f : new FuelService(Host.app()).getGeoObjectFuelList(10)) if (f.getName().equals(fuel)) return f.getPrice();
        // 0 when the fuel is absent, which the polled price never equals.
        return 0;
    }

    /** A station added on the server by the trusted moderator (applied at once); its key. */
    private static String newStation(String token, String brand, double lat, double lng) throws Exception {
        // Posts an add approval with the brand id and the location in country UA, then reads the
        // new station's key from the first entry of the answer's data.
        return new JSONObject(Flows.api("api/v2/approvals/gobjects", token, "{\"approvals\":[{\"action\":\"add\",\"object\":{\"brand\":{\"id\":\""
                + brand + "\"},\"profile\":{\"address\":{\"country\":\"UA\",\"location\":{\"latitude\":" + lat + ",\"longitude\":" + lng
                + "}}}}}]}")).getJSONArray("data").getJSONObject(0).getJSONObject("object").getString("geoObjectId");
    }
}

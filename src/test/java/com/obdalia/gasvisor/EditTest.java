/*
 * UI tests that drive editing and moderation through a logged-in session, with static helpers that
 * EditRulesTest also uses. Each test sets up the device, uses startLoggedIn to reach the map, and
 * uses tapStation to open a station page. It then clicks views through Flows and lets the main
 * looper run with Host.step, Host.later or Host.runUntil. Results are read from the database
 * through GeoObjectService and FuelService, with fuel looking up a fuel by name and row a list row
 * by name. Dialogs are found by their fragment tags, and the current screen is the string form of
 * ContextWrapper's last fragment, compared with names such as "map_fragment".
 */
package com.obdalia.gasvisor;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.FuelService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Editing prices, adding and removing stations, and moderating others' changes, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /**
     * String.valueOf turns a missing last fragment into "null", so the equals checks in the
     * callers never throw.
     */
    static String top() {
        return String.valueOf(ContextWrapper.getLastFragment());
    }

    /**
     * If no fragment has the tag, getView is called on null and throws, so callers use this only
     * once the dialog is known to be shown.
     */
    static View dialogView(String tag) {
        return ((DialogFragment) ContextWrapper.getActivity().getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** From the start to the map with single stations, past the map tour, logged in. */
    static void startLoggedIn(String email, String password) throws Exception {
        Flows.startToMap();
        // The first load of stations happens during start, so up to 60 s is allowed; the tour is
        // finished only after markers are on the map.
        Host.runUntil("station markers", 60000, () -> Flows.stationMarkers().size() > 0);
        Flows.finishTour();
        Flows.loginThenBackToMap(email, password);
    }

    /** Zooms the map to a station and taps its marker. */
    static void tapStation(String key) throws Exception {
        // The station must already be stored under the key, or getLocation is called on null.
        LatLng at = new GeoObjectService(Host.app()).getByKey(key).getLocation();
        // At zoom 18 the station is expected to have a marker of its own rather than share a
        // cluster.
        GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(at, 18));
        // A one-element array lets the lambda store the marker, since a lambda may capture only
        // effectively final locals.
        Marker[] m = new Marker[1];
        Host.runUntil("the station's marker", 10000, () -> {
            // Positions are matched by exact LatLng equality; if several markers match, the last
            // one found wins.
            for (Marker x : Flows.stationMarkers()) if (x.getPosition().equals(at)) m[0] = x;
            return m[0] != null;
        });
        GasVisorApp.getGoogleMap().clickMarker(m[0]);
        // One step lets the marker's click handling run before the caller goes on.
        Host.step();
    }

    /** A moderator's tap on a waiting station: the moderation dialog opens after the tap's delay. */
    static View moderationDialog(String key) throws Exception {
        tapStation(key);
        // The moderation dialog opens only after a delay following the tap, so time is advanced
        // past it before polling for the tag.
        Host.later(1100);
        Host.runUntil("the moderation dialog", 10000, () -> ContextWrapper.getActivity().getSupportFragmentManager().findFragmentByTag("ModerationDialog") != null);
        return dialogView("ModerationDialog");
    }

    static Fuel fuel(GeoObject station, String name) {
        // The fuels are read from the database on each call, so repeated calls inside runUntil see
        // new writes; null means no fuel has that name, and callers that then call a getter throw.
        for (Fuel f : new FuelService(Host.app()).getGeoObjectFuelList(station.getId())) if (f.getName().equals(name)) return f;
        return null;
    }

    static View row(RecyclerView list, String name) {
        // Only children that are laid out are searched, so a row scrolled out of view is not found
        // and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_name)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    /** The first station page shows the tutorial; the user changes, removes and adds fuels and saves. */
    @Test
    public void editPricesSendsThemForApproval() throws Exception {
        startLoggedIn(Flows.USER, Flows.USER_PASSWORD);
        tapStation("gobj-10");
        Flows.closeTutorial();
        Flows.click(R.id.button_edit);
        assertEquals("edit_mode_fragment", top());
        RecyclerView list = (RecyclerView) Flows.view(R.id.recyclerView);
        // A click on the ДП row's swipe layout marks that fuel for removal; the assertions below
        // expect a remove approval for it.
        row(list, "ДП").findViewById(R.id.swipeLayout).performClick();
        Host.step();
        EditText price = (EditText) row(list, "А-95").findViewById(R.id.item_price);
        price.requestFocus();
        price.setText("99.99");
        Flows.click(R.id.button_add);
        View add = dialogView("CreateItemDialog");
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(1);
        Host.step();
        ((EditText) add.findViewById(R.id.item_price)).setText("44.44");
        // The dialog's save only adds the fuel to the edit list; the screen's own item_save below
        // sends all three edits together.
        add.findViewById(R.id.item_save).performClick();
        Host.step();
        Flows.click(R.id.item_save);
        Host.runUntil("back on the station", 10000, () -> top().equals("station_fragment"));
        GeoObject station = new GeoObjectService(Host.app()).getByKey("gobj-10");
        Fuel changed = fuel(station, "А-95"), removed = fuel(station, "ДП"), added = fuel(station, "CNG");
        assertEquals(99.99, changed.getPrice(), 0.001);
        assertEquals(Action.change, changed.getApproval().getAction());
        assertEquals(Flows.USER, changed.getApproval().getCreatedBy());
        assertEquals(Action.remove, removed.getApproval().getAction());
        assertEquals(44.44, added.getPrice(), 0.001);
        assertEquals(Action.add, added.getApproval().getAction());
        // None of the edited fuels is trusted until a moderator approves them.
        assertFalse(changed.isTrusted() || removed.isTrusted() || added.isTrusted());
        RecyclerView prices = (RecyclerView) Flows.view(R.id.fuel_price_recyclerView);
        // The station page's price list refreshes asynchronously, so the test waits for the added
        // CNG row before checking that the removed ДП row is gone.
        Host.runUntil("the new prices", 5000, () -> row(prices, "CNG") != null);
        assertNull(row(prices, "ДП"));
        assertFalse(row(prices, "А-95").findViewById(R.id.item_background).hasOnClickListeners()); // not one's own
    }

    /** A removal the server turns down (a moderator removed the fuel meanwhile) keeps the edit screen open. */
    @Test
    public void aRefusedSaveStaysOnTheEditScreen() throws Exception {
        startLoggedIn(Flows.USER, Flows.USER_PASSWORD);
        // The fuel's tag is read before any UI change, so the moderator's removal names the same
        // fuel.
        String tag = fuel(new GeoObjectService(Host.app()).getByKey("gobj-10"), "ДП").getTag();
        tapStation("gobj-10");
        Flows.closeTutorial();
        Flows.click(R.id.button_edit);
        row((RecyclerView) Flows.view(R.id.recyclerView), "ДП").findViewById(R.id.swipeLayout).performClick();
        Host.step();
        // This removal is posted after the user marked ДП but before the user saves, so the user's
        // removal reaches the server second.
        Flows.post(Flows.MODERATOR, Flows.MODERATOR_PASSWORD, "api/v2/approvals/items", "{\"approvals\":[{\"action\":\"remove\","
                + "\"object\":{\"name\":\"ДП\",\"tags\":[\"" + tag + "\"]}}],\"date\":1,\"geoObjectId\":\"gobj-10\"}");
        Flows.click(R.id.item_save);
        // The expected text is the receiver of equals, so a null toast gives false rather than
        // throwing.
        Host.runUntil("the refusal", 10000, () -> Host.app().getString(R.string.failed_to_change).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("edit_mode_fragment", top());
    }

    /** An empty brand name and a missing brand are refused; a new brand with a logo goes with the station. */
    @Test
    public void addStationWithANewBrand() throws Exception {
        startLoggedIn(Flows.USER, Flows.USER_PASSWORD);
        Flows.click(R.id.button_add);
        assertEquals("create_gobject_fragment", top());
        LatLng at = new LatLng(48.94, 24.68);
        // The tap on the creation screen's own map sets where the new station goes.
        Flows.mapOf((SupportMapFragment) ContextWrapper.getLastFragment().getChildFragmentManager().findFragmentById(R.id.g_map))
                .clickMap(at);
        RecyclerView brands = (RecyclerView) Flows.view(R.id.recyclerView);
        brands.getChildAt(1).findViewById(R.id.item_filter_background).performClick(); // deselects "no brand"
        Host.later(1000);
        // After a second of the looper running, the save button is still hidden while no brand is
        // chosen.
        assertEquals(View.GONE, Flows.view(R.id.item_save).getVisibility());
        // The first row of the brand list opens the dialog for a new brand.
        brands.getChildAt(0).findViewById(R.id.item_filter_background).performClick();
        Host.step();
        View dialog = dialogView("AddBrandDialog");
        // A save with an empty name is refused, so the dialog is still shown below.
        dialog.findViewById(R.id.item_save).performClick();
        Host.step();
        assertTrue(dialogView("AddBrandDialog").isShown());
        ((EditText) dialog.findViewById(R.id.item_name)).setText("Verkhovyna");
        // A tap on the icon picks a logo; the final assertion expects its image path to end in
        // ".png".
        dialog.findViewById(R.id.item_icon).performClick();
        Host.step();
        dialog.findViewById(R.id.item_save).performClick();
        Host.step();
        Flows.click(R.id.item_save);
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.runUntil("the new station on the map", 10000, () -> {
            for (Marker x : Flows.stationMarkers()) if (x.getPosition().equals(at)) return true;
            return false;
        });
        GeoObjectService stations = new GeoObjectService(Host.app());
        // The station is found by its exact position and then loaded again by id, which also gives
        // its brand.
        GeoObject station = stations.getById(stations.getByPosition(at).getId());
        assertFalse(station.isTrusted());
        assertEquals(Action.add, station.getApproval().getAction());
        assertEquals("Verkhovyna", station.getBrand().getName());
        assertTrue(station.getBrand().getImage().endsWith(".png"));
    }

    /**
     * Removal asks for confirmation; after it the app returns to the map, and the station stays in
     * the local data, untrusted and carrying a remove approval, rather than being deleted.
     */
    @Test
    public void removeStationAsksThenSendsTheRemoval() throws Exception {
        startLoggedIn(Flows.USER, Flows.USER_PASSWORD);
        tapStation("gobj-10");
        Flows.closeTutorial();
        Flows.click(R.id.item_remove);
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.runUntil("back on the map", 10000, () -> top().equals("map_fragment"));
        GeoObject station = new GeoObjectService(Host.app()).getByKey("gobj-10");
        assertFalse(station.isTrusted());
        assertEquals(Action.remove, station.getApproval().getAction());
    }

    /** A moderator approves one user's price and answers the other with a price of their own. */
    @Test
    public void moderatePrices() throws Exception {
        // One user posts two price changes before the moderator's session starts, so both arrive
        // as waiting approvals.
        Flows.post(Flows.USER, Flows.USER_PASSWORD, "api/v2/approvals/items", "{\"geoObjectId\":\"gobj-10\",\"approvals\":["
                + "{\"action\":\"change\",\"object\":{\"name\":\"А-95\",\"price\":11.11,\"tags\":[\"fuel:octane_95\"]}},"
                + "{\"action\":\"change\",\"object\":{\"name\":\"ДП\",\"price\":22.22,\"tags\":[\"fuel:diesel\"]}}]}");
        startLoggedIn(Flows.MODERATOR, Flows.MODERATOR_PASSWORD);
        tapStation("gobj-10");
        Flows.closeTutorial();
        RecyclerView list = (RecyclerView) Flows.view(R.id.fuel_price_recyclerView);
        // A visible item_action view on the ДП row marks its price as waiting; both rows must
        // exist before the taps below.
        Host.runUntil("the pending prices", 10000, () -> row(list, "ДП") != null
                && row(list, "ДП").findViewById(R.id.item_action).getVisibility() == View.VISIBLE);
        // A moderator's tap on a waiting price opens the ModerationDialog.
        row(list, "А-95").findViewById(R.id.item_background).performClick();
        Host.step();
        dialogView("ModerationDialog").findViewById(R.id.item_confirm).performClick();
        GeoObject station = new GeoObjectService(Host.app()).getByKey("gobj-10");
        Host.runUntil("the approved price", 10000, () -> fuel(station, "А-95").isTrusted());
        assertEquals(11.11, fuel(station, "А-95").getPrice(), 0.001);
        row(list, "ДП").findViewById(R.id.item_background).performClick();
        Host.step();
        // Here item_remove does not reject outright: it opens EditPriceDialog, where the moderator
        // gives a price of their own.
        dialogView("ModerationDialog").findViewById(R.id.item_remove).performClick();
        Host.step();
        View edit = dialogView("EditPriceDialog");
        ((EditText) edit.findViewById(R.id.item_price)).setText("33.33");
        edit.findViewById(R.id.item_save).performClick();
        // The moderator's own price is stored as trusted, replacing the user's 22.22.
        Host.runUntil("the moderator's price", 10000, () -> fuel(station, "ДП").isTrusted());
        assertEquals(33.33, fuel(station, "ДП").getPrice(), 0.001);
    }

    /** A station a user added waits on the map; the moderator's tap on it asks, and approval makes it trusted. */
    @Test
    public void moderateStation() throws Exception {
        Flows.post(Flows.USER, Flows.USER_PASSWORD, "api/v2/approvals/gobjects", "{\"approvals\":[{\"action\":\"add\","
                + "\"object\":{\"brand\":{\"id\":\"prut\"},\"name\":\"Prut\",\"profile\":{\"address\":{\"country\":\"UA\","
                + "\"location\":{\"latitude\":48.93,\"longitude\":24.7}}}}}]}");
        startLoggedIn(Flows.MODERATOR, Flows.MODERATOR_PASSWORD);
        // The station the user added is stored locally for the moderator, untrusted, as soon as
        // the session starts.
        GeoObject pending = new GeoObjectService(Host.app()).getByKey("gobj-304");
        assertFalse(pending.isTrusted());
        moderationDialog("gobj-304").findViewById(R.id.item_confirm).performClick();
        Host.runUntil("the approved station", 10000, () -> new GeoObjectService(Host.app()).getByKey("gobj-304").isTrusted());
    }
}

/*
 * Robolectric tests of how the app handles the server's answers to edit requests, built on the
 * helpers of EditTest, which are imported statically. Most tests first post an approval to the
 * server as one user through Flows.post, so the app loads it with its data. They then start the
 * app logged in, tap a station and drive the screens. Each test ends by reading the station or its
 * fuels back through GeoObjectService and FuelService, or by checking the latest toast.
 */
package com.obdalia.gasvisor;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.GeoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

import static com.obdalia.gasvisor.EditTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The operation codes the edit tasks answer, and what approval and rejection do to the local data. */
@RunWith(RobolectricTestRunner.class)
public class EditRulesTest {
    /**
     * A price change for the А-95 fuel of station gobj-10, posted to api/v2/approvals/items; the
     * tag carries the fuel type.
     */
    static final String CHANGE_A95 = "{\"geoObjectId\":\"gobj-10\",\"approvals\":[{\"action\":\"change\","
            + "\"object\":{\"name\":\"А-95\",\"price\":11.11,\"tags\":[\"fuel:octane_95\"]}}]}";
    /**
     * A new station with a brand id, country and location, posted to api/v2/approvals/gobjects;
     * the tests then expect the server to give it the key gobj-304.
     */
    static final String ADD_STATION = "{\"approvals\":[{\"action\":\"add\",\"object\":{\"brand\":{\"id\":\"prut\"},"
            + "\"name\":\"Prut\",\"profile\":{\"address\":{\"country\":\"UA\",\"location\":{\"latitude\":48.93,\"longitude\":24.7}}}}}]}";

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /** A second change of a price that still waits is refused (409, code 1): the waiting price stays. */
    @Test
    public void changingAWaitingPriceFails() throws Exception {
        // The waiting change is posted before the app starts, so it arrives with the station's
        // data.
        Flows.post(Flows.USER, Flows.USER_PASSWORD, "api/v2/approvals/items", CHANGE_A95);
        startLoggedIn(Flows.USER, Flows.USER_PASSWORD);
        tapStation("gobj-10");
        Flows.closeTutorial();
        GeoObject station = new GeoObjectService(Host.app()).getByKey("gobj-10");
        // The approval reaches the local data asynchronously; waiting for it makes the edit below
        // collide with a change that is already known. Each poll reads the database afresh.
        Host.runUntil("the waiting price", 10000, () -> fuel(station, "А-95").getApproval() != null);
        Flows.click(R.id.button_edit);
        EditText price = (EditText) row((RecyclerView) Flows.view(R.id.recyclerView), "А-95").findViewById(R.id.item_price);
        // The field gets focus before its text changes, as a user typing would.
        price.requestFocus();
        price.setText("12.12");
        Flows.click(R.id.item_save);
        // The test waits for any toast and then requires the first one seen to be the failure
        // message.
        Host.runUntil("the answer", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ContextWrapper.getString(R.string.failed_to_change), ShadowToast.getTextOfLatestToast());
        // The stored price is still the waiting 11.11, not the refused 12.12.
        assertEquals(11.11, fuel(station, "А-95").getPrice(), 0.001);
    }

    /** Removing a station the server no longer has (409, code 5) removes it here too. */
    @Test
    public void removingAStationAlreadyGoneDeletesItLocally() throws Exception {
        startLoggedIn(Flows.USER, Flows.USER_PASSWORD);
        tapStation("gobj-10");
        Flows.closeTutorial();
        // The moderator's removal is posted after the station page is open, so the app still shows
        // the station when the user's own removal reaches the server.
        Flows.post(Flows.MODERATOR, Flows.MODERATOR_PASSWORD, "api/v2/approvals/gobjects",
                "{\"geoObjectId\":\"gobj-10\",\"approvals\":[{\"action\":\"remove\",\"object\":{\"name\":\"x\"}}]}");
        Flows.click(R.id.item_remove);
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.runUntil("back on the map", 10000, () -> top().equals("map_fragment"));
        // getByKey gives null once the local row is gone.
        assertNull(new GeoObjectService(Host.app()).getByKey("gobj-10"));
    }

    /** One's own waiting station opens as a station, not for moderation. */
    @Test
    public void ownStationIsNotModerated() throws Exception {
        Flows.post(Flows.USER, Flows.USER_PASSWORD, "api/v2/approvals/gobjects", ADD_STATION);
        startLoggedIn(Flows.USER, Flows.USER_PASSWORD);
        tapStation("gobj-304");
        // 1100 ms passes the tap's delay, the same wait moderationDialog uses, so a moderation
        // dialog would have appeared by now if one were going to.
        Host.later(1100);
        assertEquals("edit_tutorial_fragment", top());
        assertNull(ContextWrapper.getActivity().getSupportFragmentManager().findFragmentByTag("ModerationDialog"));
    }

    /** A moderator's rejection of an added station removes it from the local data. */
    @Test
    public void rejectedStationIsRemoved() throws Exception {
        Flows.post(Flows.USER, Flows.USER_PASSWORD, "api/v2/approvals/gobjects", ADD_STATION);
        startLoggedIn(Flows.MODERATOR, Flows.MODERATOR_PASSWORD);
        // Right after the moderator logs in, the added station is already stored locally,
        // untrusted and carrying an add approval.
        GeoObject pending = new GeoObjectService(Host.app()).getByKey("gobj-304");
        assertEquals(Action.add, pending.getApproval().getAction());
        assertFalse(pending.isTrusted());
        // In the moderation dialog, item_remove rejects the waiting station.
        moderationDialog("gobj-304").findViewById(R.id.item_remove).performClick();
        Host.runUntil("the station gone", 10000, () -> new GeoObjectService(Host.app()).getByKey("gobj-304") == null);
    }
}

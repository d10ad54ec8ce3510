/*
 * Checks station-screen rules about comments and authorization, reusing StationTest's helpers
 * (toMap, open, page, pager, texts, rate) and Flows for server posts and dialogs. Comments are
 * posted straight to the server and then read from the station's comments page at pager index 3.
 * Those rows are compared with what CommentService has cached. StandInServer.stop and
 * StandInServer.reset are called in mid-test to check what the screen keeps when later requests
 * fail.
 */
package com.obdalia.gasvisor;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.CommentService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.station.StationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Host;
import standin.StandInServer;

import static com.obdalia.gasvisor.StationTest.open;
import static com.obdalia.gasvisor.StationTest.page;
import static com.obdalia.gasvisor.StationTest.pager;
import static com.obdalia.gasvisor.StationTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StationRulesTest {

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /** The server's comments replace the cached ones and show newest first: name, text, and a rating only when given. */
    @Test
    public void commentsShowNewestFirstWithTheirRatings() throws Exception {
        StationTest.toMap();
        Marker marker = Flows.stationMarkers().get(0);
        GeoObjectService stations = new GeoObjectService(Host.app());
        // A marker only carries a position, so the station is found by position and then reloaded
        // by id to get the key that comment posts refer to.
        String key = stations.getById(stations.getByPosition(marker.getPosition()).getId()).getKey();
        // The user's comment, rated 3.0, is posted first and the moderator's, unrated, second. The
        // moderator's is therefore the newest and must head the list.
        Flows.post(Flows.USER, Flows.USER_PASSWORD, "comments", "{\"content\":\"older\",\"geoObjectId\":\"" + key + "\",\"rating\":\"3.0\"}");
        Flows.post(Flows.MODERATOR, Flows.MODERATOR_PASSWORD, "comments", "{\"content\":\"newer\",\"geoObjectId\":\"" + key + "\"}");
        StationFragment station = open(marker);
        pager().setCurrentItem(3);
        RecyclerView list = (RecyclerView) page(station, 3).findViewById(R.id.comments_recyclerView);
        // Waiting for "older" shows that the server's comments have reached the list, not just
        // whatever was cached before.
        Host.runUntil("the server's comments", 10000, () -> texts(list, R.id.comment_text).contains("older"));
        assertEquals(Arrays.asList("newer", "older"), texts(list, R.id.comment_text).subList(0, 2));
        assertEquals(Arrays.asList("Marta Moderatorka", "Ivan Petrenko"), texts(list, R.id.comments_user_name).subList(0, 2));
        // The unrated comment hides its rating view entirely (GONE), while the rated one prints
        // the value as it was sent.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rating_text).getVisibility());
        assertEquals("3.0", ((TextView) list.getChildAt(1).findViewById(R.id.rating_text)).getText().toString());
        // The adapter must hold exactly as many comments as CommentService has stored for this
        // key, so the fetched list was cached.
        assertEquals(list.getAdapter().getItemCount(), new CommentService(Host.app()).getAll(key).size());

        // With the server gone, the station opened again keeps the cached comments.
        Flows.backTo(MapFragment.class);
        StandInServer.stop();
        // The station is found again by the first marker's position instead of reusing that Marker
        // object.
        station = open(Flows.stationMarkers().stream().filter(m -> m.getPosition().equals(marker.getPosition())).findFirst().get());
        pager().setCurrentItem(3);
        View comments = page(station, 3);
        // With the server stopped, the comments alert turns visible once the request fails. The
        // list must still show as many rows as the cache holds.
        Host.runUntil("the failed request", 10000, () -> comments.findViewById(R.id.comments_alert).getVisibility() == View.VISIBLE);
        assertEquals(new CommentService(Host.app()).getAll(key).size(),
                ((RecyclerView) comments.findViewById(R.id.comments_recyclerView)).getAdapter().getItemCount());
    }

    /** A guest who taps the comment button is asked to log in and is offered the login screens. */
    @Test
    public void aGuestIsAskedToLogIn() throws Exception {
        StationTest.toMap();
        StationFragment station = open(Flows.stationMarkers().get(0));
        pager().setCurrentItem(3);
        // This step lets the page switch settle before the add button is looked up. The step after
        // the click lets the dialog appear before its message is read.
        Host.step();
        page(station, 3).findViewById(R.id.button_add_comment).performClick();
        Host.step();
        assertEquals(Host.app().getString(R.string.authorization_alert_dialog), Flows.dialogMessage());
        // The positive button must lead to the registration screen, recognised by comparing the
        // top fragment's toString with the registration_fragment string.
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Host.app().getString(R.string.registration_fragment), String.valueOf(ContextWrapper.getLastFragment()));
    }

    /** An access token the server no longer takes is renewed and the post goes through; when the server forgot the session too, the user gets the auth error. */
    @Test
    public void aStaleTokenIsRenewedAndAForgottenSessionFails() throws Exception {
        StationTest.toMap();
        Flows.loginThenBackToMap(Flows.USER, Flows.USER_PASSWORD);
        StationFragment station = open(Flows.stationMarkers().get(0));
        UserService users = new UserService(Host.app());
        // Only the stored access token is replaced and the user id stays. The next post is
        // therefore refused once, renewed and repeated.
        users.saveAccessToken(users.getUserId(), "stale");
        StationTest.rate(station, 5, "renewed");
        RecyclerView list = (RecyclerView) page(station, 3).findViewById(R.id.comments_recyclerView);
        // indexOf 0 requires the new comment to be on top of the list, not merely present.
        Host.runUntil("the comment", 10000, () -> texts(list, R.id.comment_text).indexOf("renewed") == 0);
        assertNotEquals("stale", users.getAccessToken(users.getUserId()));

        // After the reset, renewal must fail as well. The auth_error dialog shows and the station
        // screen stays on top. "renewed" is still the top comment, so the refused one was not
        // added.
        StandInServer.reset();
        StationTest.rate(station, 5, "refused");
        Host.runUntil("the auth error", 10000, () -> Host.app().getString(R.string.auth_error).equals(Flows.dialogMessage()));
        assertTrue(ContextWrapper.getLastFragment() instanceof StationFragment);
        assertEquals("renewed", texts(list, R.id.comment_text).get(0));
    }
}

package com.obdalia.gasvisor;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.ProfileFragment;
import com.obdalia.gasvisor.util.FragmentExtended;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What a user does in the tests: taps, typing, and the steps that many jobs start with. */
final class Flows {
    /**
     * The two test accounts that login, loginThenBackToMap and post are called with.
     */
    static final String MODERATOR = "moderator@gasvisor.example", MODERATOR_PASSWORD = "moderator1";
    static final String USER = "user@gasvisor.example", USER_PASSWORD = "user1";

    private Flows() {
    }

    /** From the launcher to the map with the first country's stations on it. */
    static void startToMap() throws Exception {
        Host.launch();
        // The first country's stations come from a download, so the wait allows up to 90000 ms,
        // that is 90 s.
        Host.runUntil("stations on the map", 90000, Host::stationsShown);
    }

    /** The hints (ShowcaseViews) showing over the screen. */
    static List<ShowcaseView> hints() {
        List<ShowcaseView> hints = new ArrayList<>();
        ViewGroup content = (ViewGroup) ContextWrapper.getActivity().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing())
                hints.add((ShowcaseView) content.getChildAt(i));
        }
        return hints;
    }

    /** Taps the shown hint's button until its tour ends (the map's after the first download, route mode's the first time). */
    static void finishTour() throws Exception {
        // Fails with an index error when no hint is showing, so call this only at a point where a
        // tour has started.
        ShowcaseView hint = hints().get(0);
        // At most 9 taps, so a tour that never closes ends the loop instead of spinning; each step
        // lets the next hint appear.
        for (int i = 0; i < 9 && hint.isShowing(); i++) {
            hint.findViewById(R.id.showcase_button).performClick();
            Host.step();
        }
    }

    /** A view of the screen on top (the last fragment on the stack), else of the whole activity. */
    static View view(int id) {
        FragmentExtended top = ContextWrapper.getLastFragment();
        // The top fragment may have no view yet, or may not hold the id (such as a view of the
        // activity's own layout); both cases fall back to the activity.
        View v = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        return v != null ? v : ContextWrapper.getActivity().findViewById(id);
    }

    static void click(int id) throws Exception {
        view(id).performClick();
        Host.step();
    }

    static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The device's back button. */
    static void back() throws Exception {
        ContextWrapper.getActivity().onBackPressed();
        Host.step();
    }

    /**
     * Each back pops one screen; a screen of this class must be on the stack, or the loop never
     * stops.
     */
    static void backTo(Class<?> screen) throws Exception {
        while (!screen.isInstance(ContextWrapper.getLastFragment())) back();
    }

    /** Logs in through the side menu's header, the login screen and its button; the profile screen shows. */
    static void login(String email, String password) throws Exception {
        click(R.id.menu_layout_profile);
        click(R.id.login_gasVisor);
        type(R.id.login_email_editext, email);
        type(R.id.login_password_editext, password);
        click(R.id.login_fragment_button);
        // The user must be authorized before the profile check, because the server's answer can
        // take up to 30 s.
        Host.runUntil("the login", 30000, () -> new UserService(Host.app()).isUserAuthorized());
        // The user is marked as logged in before the profile screen comes up.
        Host.runUntil("the profile", 10000, () -> ContextWrapper.getLastFragment() instanceof ProfileFragment);
    }

    /** Logs in, then goes back from the profile to the map. */
    static void loginThenBackToMap(String email, String password) throws Exception {
        login(email, password);
        backTo(MapFragment.class);
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog is still the latest one, so it counts as no dialog; a dialog without
        // a message view also gives null.
        TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps a button of the dialog on top. */
    static void pressDialogButton(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Host.step();
    }

    /** The markers of single stations on the map (not the clusters', nor the device's). */
    static List<Marker> stationMarkers() {
        // Copied into a new list, so the caller's list does not follow later changes to the map's
        // markers.
        return new ArrayList<>(MapFragment.getMapFragment().getController().getClusterManager().getMarkerCollection().getMarkers());
    }

    /** The map list's stations, once the list has rows (the map's list button). */
    static RecyclerView openStationList() throws Exception {
        click(R.id.button_menu);
        RecyclerView list = (RecyclerView) view(R.id.distances_list);
        // Rows appear only after the query has run, so the list is empty right after the tap.
        Host.runUntil("the list", 10000, () -> list.getChildCount() > 0);
        return list;
    }

    /** After the list's layout, the row spans the list and each of its texts lies inside the list, wider than 0. */
    static void assertTextsShown(View row, int... ids) throws Exception {
        // The row's parent must be the list. A new layout and a step are needed so the widths read
        // below are measured.
        View list = (View) row.getParent();
        list.requestLayout();
        Host.step();
        assertEquals(list.getWidth(), row.getWidth());
        int[] origin = new int[2], at = new int[2];
        list.getLocationOnScreen(origin);
        for (int id : ids) {
            View text = row.findViewById(id);
            text.getLocationOnScreen(at);
            // Measured from the list's own left edge, so the list's place on screen drops out: a
            // list at x 16 and a text at x 40 give left 24.
            int left = at[0] - origin[0];
            String name = row.getResources().getResourceEntryName(id) + " at " + left + ", " + text.getWidth() + " px wide";
            assertTrue(name, text.getWidth() > 0 && left >= 0 && left + text.getWidth() <= list.getWidth());
        }
    }

    /** The first station screen shows the price-edit tutorial over it; its last page's button closes it. */
    static void closeTutorial() throws Exception {
        // String.valueOf turns a null fragment into "null", so the assertion fails instead of
        // throwing.
        assertEquals("edit_tutorial_fragment", String.valueOf(ContextWrapper.getLastFragment()));
        ((ViewPager) view(R.id.pager)).setCurrentItem(3);
        Host.step();
        click(R.id.item_close);
        assertEquals("station_fragment", String.valueOf(ContextWrapper.getLastFragment()));
    }

    /** The map of a map fragment, once it is ready. */
    static GoogleMap mapOf(SupportMapFragment fragment) throws Exception {
        // A one-element array, because the callback lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        // The callback can come later than this call, so the wait allows up to 5 s for it.
        fragment.getMapAsync(m -> map[0] = m);
        Host.runUntil("the map", 5000, () -> map[0] != null);
        return map[0];
    }

    /**
     * What another device does: a call to the app server's API (a POST of JSON with a token, of a form without one,
     * a GET without a body); it must succeed; the answer's body.
     */
    static String api(String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.app().getString(R.string.server_url) + path).openConnection();
        // The token decides both the Authorization header and, below, the body's content type.
        if (token != null) c.setRequestProperty("Authorization", "bearer " + token);
        if (body != null) {
            // With output enabled, HttpURLConnection sends a POST; without a body the request
            // stays a GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", token == null ? "application/x-www-form-urlencoded" : "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response code sends the request; any code of 300 or more fails with the path
        // and the code.
        assertTrue(path + " " + c.getResponseCode(), c.getResponseCode() < 300);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The access token the app server gives another device for the account. */
    static String token(String email, String password) throws Exception {
        // The email and password go into the form unencoded, so they must not contain &, + or =.
        return new JSONObject(api("security/oauth/token", null, "grant_type=password&scope=read+write&client_id=ITWE_MOBILE_APP&username="
                + email + "&password=" + password)).getString("access_token");
    }

    /** A POST to the app server's API by the account's user on another device; the answer's body. */
    static String post(String email, String password, String path, String json) throws Exception {
        // Every call fetches a new token first, so each post makes two requests.
        return api(path, token(email, password), json);
    }
}

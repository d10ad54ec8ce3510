/*
 * Tests for the settings and about screens, the exit and rate dialogs, the one-time hint tours,
 * and push token registration. Setup only sets the device, because each test launches the app
 * itself and some tests start new processes. Dialog buttons are found by their text across every
 * shown dialog, and clicking one also runs the app's pending work. restart keeps the database
 * between processes, so launch counts and saved choices carry over from one start to the next.
 */
package com.obdalia.gasvisor;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.fragment.AboutFragment;
import com.obdalia.gasvisor.fragment.FragmentCountries;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.SettingsFragment;
import com.obdalia.gasvisor.util.QuickstartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /** The showing dialog's button with this text, or null. */
    private static Button button(int text) {
        // Loops over every dialog Robolectric recorded as shown, but only those still showing and
        // of type AlertDialog are searched.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The values -3, -2 and -1 are AlertDialog's BUTTON_NEUTRAL, BUTTON_NEGATIVE and
            // BUTTON_POSITIVE; the first button whose text matches the string resource is
            // returned.
            for (int which = -3; d.isShowing() && d instanceof AlertDialog && which < 0; which++) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getText().toString().equals(Host.app().getString(text))) return b;
            }
        }
        return null;
    }

    private static void press(int text) throws Exception {
        // A missing button makes this throw a NullPointerException, so calling press also asserts
        // that the expected dialog is showing.
        button(text).performClick();
        Host.step();
    }

    /** A new start of the app with its database in place. */
    private static void restart() throws Exception {
        Host.newProcess();
        // Unlike startToMap, the activity is launched directly and stepped only once, with no wait
        // for the stations.
        Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Host.step();
    }

    @Test
    public void settingsShowTheVersionAndOpenCountries() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_settings);
        assertTrue(ContextWrapper.getLastFragment() instanceof SettingsFragment);
        assertEquals("GasVisor version 1.0", ((TextView) Flows.view(R.id.item_about_settings)).getText().toString());
        Flows.click(R.id.item_countries_settings);
        assertTrue(ContextWrapper.getLastFragment() instanceof FragmentCountries);
        Flows.back();
        assertTrue(ContextWrapper.getLastFragment() instanceof SettingsFragment);
    }

    @Test
    public void mapTypeIsAppliedAndKept() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_settings);
        Flows.click(R.id.item_map_settings);
        Flows.click(R.id.type_terrain);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, GasVisorApp.getGoogleMap().getMapType());
        // The terrain type is read again after a new process, which shows it was stored outside
        // the process.
        Host.newProcess();
        Flows.startToMap();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, GasVisorApp.getGoogleMap().getMapType());
    }

    @Test
    public void aboutOpensThePrivacyPolicyAndSupportMailsFeedback() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_settings);
        Flows.click(R.id.item_about_settings);
        assertTrue(ContextWrapper.getLastFragment() instanceof AboutFragment);
        assertEquals("Version 1.0", ((TextView) Flows.view(R.id.version)).getText().toString());
        Flows.click(R.id.privacy_policy);
        // Received intents are kept in order: index 0 is the browser intent, and index 1 comes
        // from the send tap further down.
        Intent browser = Host.received().get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Host.app().getString(R.string.privacy_policy_url), browser.getDataString());

        Flows.click(R.id.support);
        Flows.type(R.id.feedback_text, "Prices in Kalush are old");
        Flows.click(R.id.send);
        // The mail intent arrives wrapped in EXTRA_INTENT of the second received intent, and it
        // targets the Gmail package.
        Intent mail = Host.received().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals(Host.app().getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // startsWith is used because the mail body may carry more text after the typed feedback.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Prices in Kalush are old"));
    }

    /** The first back press on the map offers to rate the app; Rate opens the store; the next back asks to close. */
    @Test
    public void backOnTheMapOffersToRateThenToClose() throws Exception {
        Flows.startToMap();
        Flows.back();
        press(R.string.rate_dialog_ok);
        Intent store = Host.received().get(0);
        assertEquals("market://details?id=com.obdalia.gasvisor", store.getDataString());
        // After the rate dialog, the next back press asks whether to close, and Yes finishes the
        // activity.
        Flows.back();
        press(R.string.yes);
        assertTrue(ContextWrapper.getActivity().isFinishing());
    }

    @Test
    public void sideMenuExitClosesTheApp() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_exit);
        press(R.string.yes);
        assertTrue(ContextWrapper.getActivity().isFinishing());
    }

    /**
     * Launches are counted from the first start with the database: the first asks to rate; Later puts the
     * count at 22, so the fourth start after it asks again; No starts the count afresh.
     */
    @Test
    public void raterCountsStartsAndRemembersLaterAndNo() throws Exception {
        Flows.startToMap();
        // The first restart is the first start with the database in place, so the rate dialog
        // shows and Later is pressed.
        restart();
        press(R.string.rate_dialog_later);
        for (int i = 0; i < 3; i++) {
            restart();
            // A missing Later button on each of these three starts means no rate dialog showed;
            // the fourth restart below shows it again.
            assertNull(button(R.string.rate_dialog_later));
        }
        restart();
        press(R.string.rate_dialog_no);
        restart();
        assertNull(button(R.string.rate_dialog_later));
    }

    /** The map hints after the first download and the route hints in the first route mode, each once. */
    @Test
    public void hintsShowOnceEach() throws Exception {
        Flows.startToMap();
        Flows.finishTour();
        // Asking the controller for hints again after the tour shows nothing, so the map tour is
        // recorded as seen.
        MapFragment.getMapFragment().getController().showHints();
        assertTrue(Flows.hints().isEmpty());
        Flows.click(R.id.item_routeMode);
        Flows.finishTour();
        // Leaving route mode and entering it again brings no second route tour.
        Flows.click(R.id.item_routeMode);
        Flows.click(R.id.item_routeMode);
        assertTrue(Flows.hints().isEmpty());
    }

    /** The first download registers the InstanceID token with the server, and so does a token refresh. */
    @Test
    public void pushTokenIsSentAfterTheFirstDownloadAndOnRefresh() throws Exception {
        Flows.startToMap();
        Host.runUntil("the token sent", 30000, () -> PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        final List<Intent> done = new ArrayList<>();
        // The receiver is registered only after the first sending, so it catches only the
        // broadcast from the refresh.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        Host.refreshInstanceId();
        Host.runUntil("the new token registered", 30000, () -> !done.isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }
}

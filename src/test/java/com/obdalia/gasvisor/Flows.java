package com.obdalia.gasvisor;

import android.view.View;
import android.widget.TextView;

import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.util.FragmentExtended;

import standin.Host;

/** What a user does in the tests: taps, typing, and the steps that many jobs start with. */
final class Flows {
    static final String MODERATOR = "moderator@gasvisor.example", MODERATOR_PASSWORD = "moderator1";
    static final String USER = "user@gasvisor.example", USER_PASSWORD = "user1";

    private Flows() {
    }

    /** From the launcher to the map with the first country's stations on it. */
    static void startToMap() throws Exception {
        Host.launch();
        Host.runUntil("stations on the map", 90000, Host::stationsShown);
    }

    /** Taps through the map tour that follows a country's download (six cards). */
    static void finishTour() throws Exception {
        for (int i = 0; i < 6; i++) click(com.github.amlcurran.showcaseview.R.id.showcase_button);
    }

    /** A view of the screen on top (the last fragment on the stack), else of the whole activity. */
    static View view(int id) {
        FragmentExtended top = ContextWrapper.getLastFragment();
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

    /** Logs in through the side menu's header, the login screen and its button. */
    static void login(String email, String password) throws Exception {
        click(R.id.menu_layout_profile);
        click(R.id.login_gasVisor);
        type(R.id.login_email_editext, email);
        type(R.id.login_password_editext, password);
        click(R.id.login_fragment_button);
        Host.runUntil("the login", 30000, () -> new UserService(Host.app()).isUserAuthorized());
    }
}

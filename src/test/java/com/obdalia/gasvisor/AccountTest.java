/*
 * Robolectric tests that run each account job from the app's start through the real screens via
 * Flows. They then check the stored user read from UserService. Server round trips are awaited by
 * polling, for up to 20 seconds, for either the open dialog's message or the last fragment shown.
 * Mail from the server is read with Host.mail and its links are followed with Host.view, so
 * confirmation and reset run end to end. The static helpers here are also used by
 * AccountRulesTest, so their behaviour is shared.
 */
package com.obdalia.gasvisor;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.LoginFragment;
import com.obdalia.gasvisor.fragment.ProfileFragment;
import com.obdalia.gasvisor.fragment.RegistrationFragment;
import com.obdalia.gasvisor.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account jobs, each from the app's start: register, confirm, log in, Facebook, reset, profile, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Registration data; the registration test expects NEW not to exist on the server yet.
     */
    static final String NEW = "nadia@mail.test", NEW_PASSWORD = "secret123";
    /**
     * An account the server holds but has not confirmed.
     */
    static final String UNCONFIRMED = "unconfirmed@gasvisor.example", UNCONFIRMED_PASSWORD = "unconfirmed1";

    @Before
    public void setUp() throws Exception {
        Host.device("ua", Host.LAT, Host.LNG);
        // Clears any Facebook token a previous test set, so the Facebook button starts logged out.
        AccessToken.setCurrentAccessToken(null);
    }

    static void waitForMessage(int id) throws Exception {
        String text = Host.app().getString(id);
        // Polls until the latest dialog's message equals the string; the string also labels the
        // failure when 20 seconds pass.
        Host.runUntil(text, 20000, () -> text.equals(Flows.dialogMessage()));
    }

    static void waitForScreen(Class<?> screen) throws Exception {
        // isInstance lets a subclass of the expected screen pass as well.
        Host.runUntil(screen.getSimpleName(), 20000, () -> screen.isInstance(ContextWrapper.getLastFragment()));
    }

    static User user() {
        // Read from the database on each call, so assertions see the latest saved state.
        return new UserService(Host.app()).getAuthorizedUser();
    }

    /** Taps the photo and picks the camera (0) or the gallery (1); the host answers with a picture. */
    static void choosePhoto(int item) throws Exception {
        Flows.click(R.id.registration_photo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // Lets the host's picture answer arrive before the form is filled.
        Host.step();
    }

    static void logIn(String email, String password) throws Exception {
        Flows.type(R.id.login_email_editext, email);
        Flows.type(R.id.login_password_editext, password);
        Flows.click(R.id.login_fragment_button);
    }

    static int get(String url) throws Exception {
        // Opens a plain connection and returns only the status, for example 200 when the photo URL
        // serves the image.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void registerWithACameraPhotoConfirmAndLogIn() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_profile);
        Flows.click(R.id.login_sign_up_view);
        // The camera photo is chosen first; its upload is checked only after login.
        choosePhoto(0);
        Flows.type(R.id.registration_firstName, "Nadia");
        Flows.type(R.id.registration_lastName, "Koval");
        Flows.type(R.id.registration_email, NEW);
        Flows.type(R.id.password_1, NEW_PASSWORD);
        Flows.type(R.id.password_2, NEW_PASSWORD);
        Flows.click(R.id.registration_save_button);
        waitForMessage(R.string.confirm_registration);
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Following the link mailed to the new address confirms the account and leads to the login
        // screen.
        Host.view(Host.mail(NEW));
        waitForScreen(LoginFragment.class);
        logIn(NEW, NEW_PASSWORD);
        waitForScreen(ProfileFragment.class);
        // The photo counts as uploaded once its URL starts with the app's image base URL.
        Host.runUntil("the photo upload", 20000, () -> user().getPhoto().startsWith(Host.app().getString(R.string.image_url)));
        assertEquals("Nadia Koval", ((TextView) Flows.view(R.id.user_name)).getText().toString());
        assertEquals(200, get(user().getPhoto()));
    }

    @Test
    public void unconfirmedAccountGetsTheLinkAgain() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_profile);
        Flows.click(R.id.login_gasVisor);
        logIn(UNCONFIRMED, UNCONFIRMED_PASSWORD);
        // An unconfirmed login first shows this message; accepting it leads to a fresh
        // confirmation mail, announced by the second dialog.
        waitForMessage(R.string.data_is_not_valid);
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForMessage(R.string.confirm_registration);

        // The account's login succeeds only after the resent link is followed.
        Host.view(Host.mail(UNCONFIRMED));
        waitForScreen(LoginFragment.class);
        logIn(UNCONFIRMED, UNCONFIRMED_PASSWORD);
        waitForScreen(ProfileFragment.class);
        assertEquals(UNCONFIRMED, user().getEmail());
    }

    @Test
    public void logInWithFacebook() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_profile);
        // Without a current Facebook token the tap stays on the registration screen.
        Flows.click(R.id.login_facebook);
        assertTrue(ContextWrapper.getLastFragment() instanceof RegistrationFragment);

        // With a token set, the same tap logs in through the server.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "1001"));
        Flows.click(R.id.login_facebook);
        waitForScreen(ProfileFragment.class);
        assertEquals(Host.app().getString(R.string.rank_facebook_junior), user().getRank());
        // Facebook accounts get no profile edit button.
        assertEquals(View.GONE, Flows.view(R.id.update_profile).getVisibility());

        Flows.click(R.id.action_bar_log_out);
        assertTrue(ContextWrapper.getLastFragment() instanceof RegistrationFragment);
        // Logging out clears the stored authorization as well as the screen.
        assertFalse(new UserService(Host.app()).isUserAuthorized());
    }

    @Test
    public void resetThePassword() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_profile);
        Flows.click(R.id.login_gasVisor);
        Flows.type(R.id.login_email_editext, Flows.USER);
        Flows.click(R.id.reset_password);
        waitForMessage(R.string.check_you_mail);
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        String link = Host.mail(Flows.USER);
        // The first mail carries a link to the server's reset path.
        assertTrue(link.contains("/security/password/reset/"));

        // Following the link is expected to return null, and the next mail to the user then holds
        // the new password.
        assertNull(Host.view(link));
        // Removes the mail's fixed lead-in, leaving only the password.
        String password = Host.mail(Flows.USER).replace("your new GasVisor password is ", "");
        logIn(Flows.USER, password);
        waitForScreen(ProfileFragment.class);
        assertEquals(Flows.USER, user().getEmail());
    }

    @Test
    public void updateTheProfile() throws Exception {
        Flows.startToMap();
        Flows.login(Flows.MODERATOR, Flows.MODERATOR_PASSWORD);
        Flows.click(R.id.update_profile);
        // A gallery photo for the update.
        choosePhoto(1);
        Flows.type(R.id.registration_firstName, "Ivanko");
        Flows.type(R.id.registration_lastName, "Petryk");
        Flows.type(R.id.password_1, Flows.MODERATOR_PASSWORD);
        // The two fields differ here: the current password first, then the new one.
        Flows.type(R.id.password_2, "newpassword1");
        Flows.click(R.id.registration_save_button);
        Host.runUntil("the profile", 20000, () -> "Ivanko Petryk".equals(((TextView) Flows.view(R.id.user_name)).getText().toString()));
        assertTrue(user().getPhoto().startsWith(Host.app().getString(R.string.image_url)));
        assertEquals(200, get(user().getPhoto()));

        Flows.click(R.id.action_bar_log_out);
        // Logging in with the new password shows that the change reached the server.
        Flows.login(Flows.MODERATOR, "newpassword1");
        assertEquals("Ivanko", user().getFirstName());

        // Saved again without a new photo: the uploaded one stays, and a password with '&', '=' and '+' logs in.
        String photo = user().getPhoto();
        Flows.click(R.id.update_profile);
        Flows.type(R.id.password_1, "newpassword1");
        // '&', '=' and '+' each have a special meaning in form encoding.
        Flows.type(R.id.password_2, "new&pass=2+");
        Flows.click(R.id.registration_save_button);
        // Waits for the screen rather than a changed name, because the name stays the same.
        waitForScreen(ProfileFragment.class);
        assertEquals(photo, user().getPhoto());
        Flows.click(R.id.action_bar_log_out);
        Flows.login(Flows.MODERATOR, "new&pass=2+");
    }

    @Test
    public void logOut() throws Exception {
        Flows.startToMap();
        Flows.login(Flows.USER, Flows.USER_PASSWORD);
        Flows.click(R.id.action_bar_log_out);
        assertTrue(ContextWrapper.getLastFragment() instanceof RegistrationFragment);
        // The same end state as the Facebook logout: the registration screen and no authorized
        // user.
        assertFalse(new UserService(Host.app()).isUserAuthorized());
    }
}

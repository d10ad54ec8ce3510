/*
 * Robolectric tests that drive the account screens through Flows and check which message dialog
 * each server answer leads to. They also check the recovery from a refused access token, and that
 * UserService keeps the password column unreadable yet returns the plain value. Each test starts
 * from Host.device and reuses AccountTest's login and message helpers. Screen ids and message
 * strings must therefore stay in step with those tests.
 */
package com.obdalia.gasvisor;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

import static com.obdalia.gasvisor.AccountTest.logIn;
import static com.obdalia.gasvisor.AccountTest.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules under the account jobs: the answers each screen tells apart, token refresh, the stored password. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Before
    public void setUp() throws Exception {
        // A fresh device for each test, set to the country code and position that Host provides;
        // every flow below relies on it.
        Host.device("ua", Host.LAT, Host.LNG);
    }

    /** Login: a wrong password is 401; reset: an unconfirmed account is 409. */
    @Test
    public void loginScreenTellsTheAnswersApart() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_profile);
        Flows.click(R.id.login_gasVisor);
        // A known user with a wrong password; waitForMessage polls until the dialog shows the
        // expected text, failing after 20 seconds.
        logIn(Flows.USER, "wrongpassword");
        waitForMessage(R.string.user_not_found);
        // Closes the error dialog before the login form is used again.
        Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Only the e-mail field matters for the reset request.
        Flows.type(R.id.login_email_editext, AccountTest.UNCONFIRMED);
        Flows.click(R.id.reset_password);
        waitForMessage(R.string.account_not_confirmed);
    }

    /** Sign-up: the form's checks stop a bad form; a taken e-mail is 409; an unknown confirmation link is 404. */
    @Test
    public void signUpTellsTheAnswersApart() throws Exception {
        Flows.startToMap();
        Flows.click(R.id.menu_layout_profile);
        // Two passes with the same data: the first registers the address, and the second gets the
        // already-registered answer.
        for (int i = 0; i < 2; i++) {
            Flows.click(R.id.login_sign_up_view);
            Flows.type(R.id.registration_firstName, "Nadia");
            Flows.type(R.id.registration_email, "nadia@mail");
            Flows.type(R.id.password_1, AccountTest.NEW_PASSWORD);
            Flows.type(R.id.password_2, AccountTest.NEW_PASSWORD);
            // With the last name empty and an address the form rejects, saving is refused before
            // any request is sent.
            Flows.click(R.id.registration_save_button);
            assertEquals(Host.app().getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
            assertNotNull(((EditText) Flows.view(R.id.registration_lastName)).getError());
            assertNotNull(((EditText) Flows.view(R.id.registration_email)).getError());
            // No mail for that address shows that nothing reached the server.
            assertNull(Host.mail("nadia@mail"));

            Flows.type(R.id.registration_lastName, "Koval");
            Flows.type(R.id.registration_email, AccountTest.NEW);
            Flows.click(R.id.registration_save_button);
            // In the second pass the same address is answered as already taken.
            waitForMessage(i == 0 ? R.string.confirm_registration : R.string.user_exist);
            Flows.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        // Opens a confirmation link whose token the server never issued.
        Host.view("http://localhost:18080/0123456789abcdef0123456789abcdef");
        waitForMessage(R.string.time_expired);
    }

    /** A stale access token: the call gets 401, the refresh token gets new tokens and the call is repeated. */
    @Test
    public void staleAccessTokenIsRefreshedAndTheCallRepeated() throws Exception {
        Flows.startToMap();
        Flows.login(Flows.MODERATOR, Flows.MODERATOR_PASSWORD);
        UserService users = new UserService(Host.app());
        // Replaces the stored access token with one the server will refuse, while the refresh
        // token stays valid.
        users.saveAccessToken(users.getUserId(), "stale");
        Flows.click(R.id.update_profile);
        Flows.type(R.id.registration_lastName, "Moderova");
        Flows.type(R.id.password_1, Flows.MODERATOR_PASSWORD);
        Flows.type(R.id.password_2, Flows.MODERATOR_PASSWORD);
        Flows.click(R.id.registration_save_button);
        // The new last name appears only if the update was sent again after the refresh.
        Host.runUntil("the new name", 20000, () -> ((TextView) Flows.view(R.id.user_name)).getText().toString().endsWith("Moderova"));
    }

    /** CryptoUtils through UserDao: the table holds the password encrypted, the user comes back with the plain one. */
    @Test
    public void storedPasswordRoundTrip() {
        UserService users = new UserService(Host.app());
        // The password holds a space and a non-ASCII letter, so the encryption must round-trip
        // text beyond ASCII.
        users.insert(new User(0, "Olha", "Lis", "olha@mail.test", null, "pass word ї1", "junior", false));
        // An account with a null password, which must come back as null through the same path.
        users.insert(new User(0, "Fb", "User", "fb@mail.test", null, null, "facebook_junior", false));
        // A raw query bypasses UserService's reads, so the column is seen as it was stored.
        Cursor c = users.getReadableDatabase().rawQuery("select password from user where email = ?", new String[]{"olha@mail.test"});
        c.moveToFirst();
        assertNotEquals("pass word ї1", c.getString(0));
        c.close();
        assertEquals("pass word ї1", users.getUserByEmail("olha@mail.test").getPassword());
        assertNull(users.getUserByEmail("fb@mail.test").getPassword());
        // getAll decrypts the password in the same way that getUserByEmail does.
        assertEquals("pass word ї1", users.getAll().get(0).getPassword());
    }
}

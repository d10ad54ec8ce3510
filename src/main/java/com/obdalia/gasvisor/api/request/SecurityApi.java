/*
 * Sends account-security requests (password reset, password change, confirmation-link resend and
 * account confirmation) to the security server URL from resources, through UserApi.request. Each
 * call logs its URL, header and response with EventTracker and reduces the response to its HTTP
 * status, where 0 stands for no response. The two void methods start AsyncTasks that run the
 * request in the background and react in onPostExecute with dialogs or navigation, so they must be
 * started on the UI thread.
 */
package com.obdalia.gasvisor.api.request;

import android.net.Uri;
import android.os.AsyncTask;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.LoginFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.EventTracker;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SecurityApi {

    /**
     * Asks for a password reset mail; returns the HTTP status, or 0 when no response arrives.
     */
    public static Integer resetPasswordRequest(String email) {
        // A 200 response yields 200; no response yields 0.
        return statusOf(postEmail("password/reset", email));
    }

    /**
     * Retries once after a token refresh on 401; returns the HTTP status, or 0 when no response
     * arrives.
     */
    public static int changePasswordRequest(String oldPwd, String newPwd, int userId) {
        // The access token of the given user is read from local storage, both before and after any
        // refresh.
        UserService userService = new UserService(ContextWrapper.getActivity());
        String url = ContextWrapper.getString(R.string.server_url_security) + "password/change";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("oldPassword", oldPwd);
            jsonBody.put("newPassword", newPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String header = TokenHelper.generateAuthorizationHeader(userService.getAccessToken(userId));
        ResponseEntity<String> responseEntity = post(url, jsonBody, header);

        // Retries only once: if the refreshed token is also rejected, that second 401 is returned.
        // When the refresh fails, the stored token is unchanged and the retry sends the same
        // header.
        if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            TokenApi.refreshTokenRequest(userId);
            header = TokenHelper.generateAuthorizationHeader(userService.getAccessToken(userId));
            responseEntity = post(url, jsonBody, header);
        }
        // Logs the final header and response, so after a retry only the second attempt is
        // recorded.
        EventTracker.logEvent(EventTracker.EDIT_PROFILE, url, header, responseEntity);
        return statusOf(responseEntity);
    }

    /**
     * Called on the UI thread: the request runs in the background and its outcome is shown in a
     * dialog.
     */
    public static void getConfirmationLinkRequest(final String email) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return statusOf(postEmail("confirmation/resend", email));
            }

            @Override
            protected void onPostExecute(Integer status) {
                // Any status other than 200, including 0 for no response, shows the trouble
                // message.
                DialogManager.cancelableDialog(ContextWrapper.getString(status == HttpURLConnection.HTTP_OK
                        ? R.string.confirm_registration : R.string.some_troubles));
            }
        }.execute();
    }

    /**
     * Called on the UI thread with the token from the confirmation link. A confirmed account opens
     * the login screen; an unknown or expired token offers to send a new link.
     */
    public static void confirmationRequest(final String token) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // The token is URI-encoded into the path, so reserved characters cannot split it
                // into extra path or query parts.
                String url = ContextWrapper.getString(R.string.server_url_security) + "confirmation/" + Uri.encode(token);
                // Passes no entity, so the GET goes out without a body or Authorization header.
                ResponseEntity<String> responseEntity = UserApi.request(url, HttpMethod.GET, null);
                EventTracker.logEvent(EventTracker.REGISTRATION, url, "not required", responseEntity);
                return statusOf(responseEntity);
            }

            @Override
            protected void onPostExecute(Integer status) {
                // statusOf returns an int, so the boxed status always holds a value and unboxing
                // it here cannot meet null.
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        NavigationManager.addFragment(new LoginFragment(),
                                ContextWrapper.getString(R.string.login_with_gasvisor_fragment));
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        DialogManager.sendConfirmationEmailDialog();
                        break;
                    default:
                        DialogManager.cancelableDialog(ContextWrapper.getString(R.string.some_troubles));
                        break;
                }
            }
        }.execute();
    }

    /**
     * Shared by the reset and resend calls: the body holds only the email, no Authorization header
     * is sent, and the result is logged under AUTHORIZATION.
     */
    private static ResponseEntity<String> postEmail(String path, String email) {
        String url = ContextWrapper.getString(R.string.server_url_security) + path;
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ResponseEntity<String> responseEntity = post(url, jsonBody, null);
        EventTracker.logEvent(EventTracker.AUTHORIZATION, url, "not required", responseEntity);
        return responseEntity;
    }

    /**
     * Posts the JSON body, with the Authorization header when one is given; null when no response
     * arrives.
     */
    public static ResponseEntity<String> post(String url, JSONObject jsonBody, String header) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("content-type", "application/json; charset=UTF-8");
        if (header != null) {
            requestHeaders.set("Authorization", header);
        }
        // The body is the JSON text. request gives back null for any exception, which callers turn
        // into status 0.
        return UserApi.request(url, HttpMethod.POST, new HttpEntity<>(jsonBody.toString(), requestHeaders));
    }

    /**
     * Maps no response to 0, a value no HTTP status takes, so callers can tell it apart.
     */
    private static int statusOf(ResponseEntity<String> responseEntity) {
        return responseEntity != null ? responseEntity.getStatusCode().value() : 0;
    }
}

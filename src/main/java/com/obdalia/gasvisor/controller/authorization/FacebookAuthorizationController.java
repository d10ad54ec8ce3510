/*
 * Constructing the controller starts a Facebook login with read permissions at once. A successful
 * first answer hands the Facebook token to a background task, which posts it to the server's
 * "facebook" security endpoint, saves or updates the user from the returned tokens and profile,
 * and then opens the profile screen or shows an error dialog. The answered flag makes the shared
 * login callback act on the first result only. Separately, a static token tracker reacts to
 * Facebook token changes by de-authorizing local Facebook users or posting a kept share; the start
 * and stop helpers accept null.
 */
package com.obdalia.gasvisor.controller.authorization;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.api.request.UserApi;
import com.obdalia.gasvisor.api.response.ResponseHelper;
import com.obdalia.gasvisor.controller.UserController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.ProfileFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.User;
import com.obdalia.gasvisor.util.EventTracker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with Facebook, then hands the Facebook token to the GasVisor server, which answers with
 * the user's own tokens; the user is stored as after a normal login.
 */
public class FacebookAuthorizationController {

    /**
     * Used for strings, the server URL and database services, including inside the background
     * task.
     */
    private Activity activity;
    /**
     * The callback stays registered after this login, so a later publish-permission login
     * (SharingManager) must not log the user in again.
     */
    private boolean answered = false;

    public FacebookAuthorizationController(Activity activity) {
        this.activity = activity;
        // The callback is registered on the callback manager obtained through
        // ContextWrapper.getActivity(), not on the activity passed in. It must be registered
        // before the login starts below, so the result has a listener.
        LoginManager.getInstance().registerCallback(ContextWrapper.getActivity().getCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Later successes on the same LoginManager callback, such as another
                        // permission login, are ignored once any answer has come.
                        if (answered) {
                            return;
                        }
                        answered = true;
                        // The Facebook token string becomes params[0] of the task.
                        new ServerLoginTask().execute(loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        // A cancel also counts as the answer, so a later success will not log the
                        // user in; no dialog is shown.
                        answered = true;
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Errors are always printed, but the trouble dialog appears only if no
                        // answer came before.
                        e.printStackTrace();
                        if (answered) {
                            return;
                        }
                        answered = true;
                        DialogManager.cancelableDialog(ContextWrapper.getString(R.string.some_troubles));
                    }
                });
        // The login starts inside the constructor, so creating an instance is what opens the
        // Facebook login.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * A cleared token (Facebook log-out) logs the Facebook user out locally; a new token while a
     * share is kept (publish permission granted) posts that share.
     */
    public static AccessTokenTracker setFacebookTokenTracker(final MainActivity activity) {
        // The tracker is not started here; the caller must pass it to startFacebookTracking.
        return new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A null current token means the Facebook session was cleared.
                if (currentAccessToken == null) {
                    UserService userService = new UserService(activity);
                    User user = userService.getAuthorizedUser();
                    // Only a user whose rank equals the Facebook junior rank, which saveUser sets,
                    // is de-authorized; other users stay logged in.
                    if (user != null && activity.getString(R.string.rank_facebook_junior).equals(user.getRank())) {
                        userService.setAuthorized(user, false);
                    }
                } else if (activity.getShareOpenGraphContent() != null) {
                    ShareOpenGraphContent content = activity.getShareOpenGraphContent();
                    // The share is cleared before posting, so a further token change does not post
                    // it twice.
                    activity.setShareOpenGraphContent(null);
                    // The share result is ignored; errors are only printed.
                    ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        };
    }

    /**
     * A null tracker is skipped.
     */
    public static void startFacebookTracking(AccessTokenTracker tracker) {
        if (tracker != null) {
            tracker.startTracking();
        }
    }

    /**
     * A null tracker is skipped.
     */
    public static void stopFacebookTracking(AccessTokenTracker tracker) {
        if (tracker != null) {
            tracker.stopTracking();
        }
    }

    /**
     * Returns the HTTP status of the server login, 0 when no response arrives.
     */
    private class ServerLoginTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Stays 0 when the request fails, and onPostExecute treats 0 as failure.
            int responseCode = 0;
            String url = activity.getString(R.string.server_url_security) + "facebook";
            JSONObject jsonBody = new JSONObject();
            HttpURLConnection urlConnection = null;
            try {
                jsonBody.put("accessToken", params[0]);
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("content-type", "application/json; charset=UTF-8");
                OutputStream outputStream = urlConnection.getOutputStream();
                // The body is {"accessToken": <facebook token>} in UTF-8.
                outputStream.write(jsonBody.toString().getBytes("UTF-8"));
                outputStream.close();
                responseCode = urlConnection.getResponseCode();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // The connection is set to null on failure, so the event log receives null and
                // disconnect below is skipped.
                urlConnection = null;
            }
            // Logged whatever the outcome, before the body is read.
            EventTracker.logFacebookLoginEvent(url, jsonBody, urlConnection);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    // Any failure while reading or saving resets the code to 0, so onPostExecute
                    // shows the trouble dialog instead of opening the profile.
                    saveUser(new JSONObject(ResponseHelper.getResponse(urlConnection)));
                } catch (Exception e) {
                    e.printStackTrace();
                    responseCode = 0;
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return responseCode;
        }

        /**
         * The answer holds the token fields and "username"; the profile is read as in LoginTask.
         */
        private void saveUser(JSONObject auth) throws JSONException {
            String email = auth.getString("username");
            // Rebuilds the header, e.g. token_type "bearer" and access_token "abc" give "bearer
            // abc".
            String access = auth.getString("token_type") + " " + auth.getString("access_token");
            // Runs on the background thread, with the user's own new header.
            JSONObject userProfile = UserApi.getPersonInfoRequest(email, access);

            User user = new User();
            user.setEmail(email);
            user.setFirstName(userProfile.getString("firstName"));
            user.setLastName(userProfile.getString("lastName"));
            // The trusted flag is requested from the server with the same header.
            user.setTrusted(UserApi.isUserTrusted(activity, access));
            user.setRank(activity.getString(R.string.rank_facebook_junior));
            try {
                // The photo is optional: a missing personProfile or images entry, or an empty
                // array, is caught and leaves the photo unset.
                user.setPhoto(userProfile.getJSONObject("personProfile").getJSONArray("images")
                        .getJSONObject(0).getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UserService service = new UserService(activity);
            User dbUser = service.getUserByEmail(email);
            // An existing row with this email keeps its id and is updated rather than inserted
            // again.
            if (dbUser != null) {
                user.setId(dbUser.getId());
                UserController.updateUserProfile(user);
            } else {
                user.setId(UserController.addNewUser(user));
            }
            // The user is marked authorized first; the token is then stored under the user's id.
            service.setAuthorized(user, true);
            TokenHelper.saveUserToken(user.getId(), auth);
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Runs on the UI thread with the code from doInBackground.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                ProfileFragment userAccountFragment = new ProfileFragment();
                Bundle args = new Bundle();
                // Reads the user that saveUser marked authorized.
                args.putString("userName", new UserService(activity).getAuthorizedUser().getFirstName());
                userAccountFragment.setArguments(args);
                NavigationManager.addFragment(userAccountFragment, ContextWrapper.getString(R.string.user_account_fragment));
            } else {
                // Shown for any code other than 200, including 0 from a failed request or save.
                DialogManager.cancelableDialog(ContextWrapper.getString(R.string.some_troubles));
            }
        }
    }
}

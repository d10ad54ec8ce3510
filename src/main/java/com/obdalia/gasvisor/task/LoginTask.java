/*
 * Logs a user in by email and password in the background, then saves the profile and tokens
 * locally and navigates on the UI thread. doInBackground requests a token, fetches the profile
 * with it, stores user and tokens through updateData, and may upload a local photo. The
 * responseCode field carries the outcome across threads to handleLoginRequest. That method opens
 * the profile fragment on 200 and shows a dialog for other codes.
 */
package com.obdalia.gasvisor.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.api.request.ImageApi;
import com.obdalia.gasvisor.api.request.TokenApi;
import com.obdalia.gasvisor.api.request.UserApi;
import com.obdalia.gasvisor.controller.UserController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.ProfileFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.User;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

public class LoginTask extends AsyncTask<String, Void, User> {
    /**
     * Status of the token request, or 0 if no response came or a later step threw.
     */
    private int responseCode = 0;
    private ProgressDialog dialog = null;
    private Context context;
    /**
     * Used only to prefill the dialog shown on a 400 response.
     */
    private String email;

    public LoginTask(Context c, String s){
        context = c;
        email = s;
    }

    /**
     * Returns the parsed token body only on 200; other statuses are kept in responseCode and give
     * null.
     */
    private JSONObject authorizationRequest(String name, String pass) throws JSONException, IOException {
        String baseUrl = context.getString(R.string.server_url_security);
        ResponseEntity<String> entity = TokenApi.authorizationTokenRequest(baseUrl,
                TokenHelper.generateUserTokenRequest(name, pass));

        if (entity != null) {
            responseCode = entity.getStatusCode().value();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new JSONObject(entity.getBody());
            }
        }

        return null;
    }

    private User getUserInfo(String email, String password, JSONObject auth) throws JSONException {
        User user = new User();

        // Joins token type and access token with a space, so "Bearer" and "xyz" give "Bearer xyz".
        String access = auth.getString("token_type") + " " + auth.getString("access_token");
        JSONObject user_profile = UserApi.getPersonInfoRequest(email, access);

        user.setEmail(user_profile.getString("username"));
        user.setFirstName(user_profile.getString("firstName"));
        user.setLastName(user_profile.getString("lastName"));
        user.setTrusted(UserApi.isUserTrusted(context, access));

        // The photo is the url of the first image under personProfile; if any part is missing this
        // is logged and the user has no photo.
        try {
            String photoUrl = user_profile.getJSONObject("personProfile")
                    .getJSONArray("images")
                    .getJSONObject(0)
                    .getString("url");
            user.setPhoto(photoUrl);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        user.setPassword(password);

        return user;
    }

    /**
     * Reuses the local id of a stored user with this email, or inserts the user to get one. It
     * then stores both tokens under that id and marks the user authorized.
     */
    private void updateData(String email, User user, JSONObject auth) throws JSONException {
        UserService service = new UserService(context);
        User dbUser = service.getUserByEmail(email);
        if (dbUser != null) {
            user.setId(dbUser.getId());
            UserController.updateUserProfile(user);

        } else {
            user.setId(UserController.addNewUser(user));
        }

        service.saveAccessToken(user.getId(), auth.getString("access_token"));
        service.saveRefreshToken(user.getId(), auth.getString("refresh_token"));
        service.setAuthorized(user, true);
        TokenHelper.saveUserToken(user.getId(), auth);
    }

    /**
     * Acts only after a successful login. A photo URL without the app's base image path is
     * uploaded, and the photo is replaced by the image URL prefix plus the returned source. The
     * profile is then PUT to the server, and the local profile is updated only if that returns
     * 200.
     */
    private void checkToLoadImage(User user) {
        if (responseCode == HttpURLConnection.HTTP_OK) {

            if (user.getPhoto() != null && !user.getPhoto().isEmpty()) {
                if (!user.getPhoto().contains(context.getString(R.string.base_image_path))) {
                    String imageSource = ImageApi.upload(context, user.getPhoto());

                    UserService service = new UserService(context);
                    User loggedUser = service.getAuthorizedUser();
                    user.setPhoto(context.getString(R.string.image_url) + imageSource);

                    int result = UserApi.personPutRequest(user);
                    if (result == HttpURLConnection.HTTP_OK) {
                        UserController.updateUserProfile(user);
                    }
                }
            }
        }
    }

    @Override
    protected void onPreExecute(){
        dialog = ProgressDialog.show(context, "", context.getString(R.string.authorization), true);
    }

    @Override
    protected User doInBackground(final String... context){
        User user;
        UserService service = new UserService(this.context);
        // Starts from the stored user or a blank one, so a failed login still returns a non-null
        // User.
        user = service.getUserByEmail(context[0]);
        if (user == null) {
            user = new User();
        }

        try {
            JSONObject auth = authorizationRequest(context[0], context[1]);
            if (auth != null && !auth.toString().isEmpty()) {
                // Reset so that an exception in getUserInfo or updateData leaves 0 and the default
                // error dialog, not a stale 200.
                responseCode = 0;
                user = getUserInfo(context[0], context[1], auth);
                updateData(context[0], user, auth);
                responseCode = HttpURLConnection.HTTP_OK;
            }

            // Called even after a failed login; it does nothing unless responseCode is 200.
            checkToLoadImage(user);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }

    @Override
    protected void onPostExecute(final User user){
        dialog.cancel();
        handleLoginRequest(user, responseCode);
    }

    public void handleLoginRequest(User user, int code) {

        final UserService service = new UserService(context);

        switch (code) {
            case HttpURLConnection.HTTP_OK:

                // Flags the returned user as authorized when no stored user is, then passes the
                // authorized user's first name as the userName argument.
                if (!service.isUserAuthorized()) {
                    service.setAuthorized(user, true);
                }

                ProfileFragment userAccountFragment = new ProfileFragment();
                Bundle args = new Bundle();
                args.putString("userName", service.getAuthorizedUser().getFirstName());
                userAccountFragment.setArguments(args);
                NavigationManager.addFragment(userAccountFragment, ContextWrapper.getString(R.string.user_account_fragment));
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                DialogManager.confirmationAlertDialog(context, context.getString(R.string.data_is_not_valid), email);
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                DialogManager.cancelableDialog(context.getString(R.string.user_not_found));
                break;

            default:
                DialogManager.cancelableDialog(context.getString(R.string.some_troubles));
                break;
        }
    }
}

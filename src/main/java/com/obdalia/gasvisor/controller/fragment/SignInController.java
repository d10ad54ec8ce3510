/*
 * Drives a form that either registers a new account or edits the signed-in user's profile. The
 * mode is chosen once, at construction, from the stored authorization state. The constructor binds
 * the views and, in edit mode, fills them from the stored user. onClick routes photo,
 * show-password and save clicks. Saving validates the fields into the shared user object through
 * getUser and then runs UserRequestTask off the main thread, which either posts a registration or
 * uploads the photo, puts the profile, changes the password and refreshes the token. The result
 * code is turned into a dialog or a navigation step by the two handle methods.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.api.request.ImageApi;
import com.obdalia.gasvisor.api.request.SecurityApi;
import com.obdalia.gasvisor.api.request.TokenApi;
import com.obdalia.gasvisor.api.request.UserApi;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.UserController;
import com.obdalia.gasvisor.controller.validation.ValidationController;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.ChoosePhotoDialog;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.ProfileFragment;
import com.obdalia.gasvisor.fragment.SignInFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.User;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

public class SignInController implements View.OnClickListener {

    private SignInFragment fragment;
    private ImageView photoImageView;
    private EditText firstNameEditText, lastNameEditText, emailEditText, password_1, password_2;
    private TextView emailTextView;
    private CheckBox showPassword;
    /**
     * Fixed at construction and never re-read, so it selects registration or edit behaviour in
     * every method and in the background task for the life of this controller.
     */
    private boolean isUserAuthorized;
    private User user;
    /**
     * The first password field's own input type, restored when the show-password box is unchecked.
     */
    private int inputType;
    /**
     * Written by getUser only when edit-mode validation passes, read by the background task for
     * the password change, and cleared in onPostExecute after every request.
     */
    private String oldPassword;


    public SignInController(View view, SignInFragment fragment) {
        this.fragment = fragment;
        this.isUserAuthorized = new UserService(ContextWrapper.getActivity()).isUserAuthorized();
        if (ContextWrapper.checkAccountPermission(ContextWrapper.getActivity())) {
            ContextWrapper.requestAccountPermission(ContextWrapper.getActivity());
        }

        // init must run first because getUserInfo writes into the views it binds and replaces the
        // user it creates.
        init(view);
        getUserInfo();
    }

    private void init(View view) {
        // A blank user lets setAccountPhotoView and getUser work in registration mode; in edit
        // mode getUserInfo replaces it with the stored user.
        user = new User();

        photoImageView = (ImageView) view.findViewById(R.id.registration_photo);
        firstNameEditText = (EditText) view.findViewById(R.id.registration_firstName);
        lastNameEditText = (EditText) view.findViewById(R.id.registration_lastName);
        emailEditText = (EditText) view.findViewById(R.id.registration_email);
        password_1 = (EditText) view.findViewById(R.id.password_1);
        password_2 = (EditText) view.findViewById(R.id.password_2);
        showPassword = (CheckBox) view.findViewById(R.id.checkBox_registration_show_password);
        emailTextView = (TextView) view.findViewById(R.id.email);

        // Captured before any toggling, so it is the layout's original type rather than the
        // visible-password variation.
        inputType = password_1.getInputType();

        photoImageView.setOnClickListener(this);
        view.findViewById(R.id.registration_save_button).setOnClickListener(this);
        showPassword.setOnClickListener(this);
    }

    private void getUserInfo() {
        if (isUserAuthorized) {
            password_1.setHint(ContextWrapper.getString(R.string.old_password));
            password_2.setHint(ContextWrapper.getString(R.string.new_password));

            // The form edits this stored object in place, so values not shown on the form, such as
            // the id used for the password change, are carried into the save.
            user = new UserService(ContextWrapper.getActivity()).getAuthorizedUser();

            BitmapController.loadProfileBitmap(ContextWrapper.getActivity(), user.getPhoto(), photoImageView);
            firstNameEditText.setText(user.getFirstName());
            lastNameEditText.setText(user.getLastName());
            // In edit mode the email is shown read-only in the text view, and getUser relies on
            // that view being non-empty to take the email from it instead of validating the edit
            // field.
            emailEditText.setVisibility(View.GONE);
            emailTextView.setVisibility(View.VISIBLE);
            emailTextView.setText("" + user.getEmail());

        } else {
            // In registration mode both fields are required, which the trailing asterisk marks; in
            // edit mode they mean old and new password instead.
            password_1.setHint(ContextWrapper.getString(R.string.password) + "*");
            password_2.setHint(ContextWrapper.getString(R.string.repeat_password) + "*");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.registration_photo:
                // The permission request is only started here; the photo chooser opens right away
                // without waiting for the user's answer.
                if (ContextWrapper.checkStoragePermission(ContextWrapper.getActivity())) {
                    ContextWrapper.requestStoragePermission(ContextWrapper.getActivity());
                }
                ChoosePhotoDialog.chooseFromDialog();
                break;

            case R.id.checkBox_registration_show_password:

                // Both fields switch together between the visible-password variation and the saved
                // original type.
                if (showPassword.isChecked()) {
                    password_1.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    password_2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {
                    password_1.setInputType(inputType);
                    password_2.setInputType(inputType);
                }
                break;

            case R.id.registration_save_button:
                NavigationManager.hideKeyboard();
                // Connectivity is checked before validation, so with no connection nothing is
                // validated or sent and only the alert is shown.
                if (InternetController.isInternetConnection()) {
                    registerNewUser();
                } else {
                    DialogManager.internetConnectionAlert(true, ContextWrapper.getActivity().getString(R.string.no_internet_connection));
                }
                break;
        }
    }

    /**
     * Storing the chosen path on the user makes the next edit-mode save upload it, because a photo
     * value that does not start with the image URL is treated as a local file.
     */
    public void setAccountPhotoView(String pathToPhoto) {
        if (user != null) {
            user.setPhoto(pathToPhoto);
            BitmapController.loadProfileBitmap(ContextWrapper.getActivity(), user.getPhoto(), photoImageView);
        }
    }

    /**
     * Validation user credential
     * @return user or null
     */
    public User getUser() {

        // Each call writes the validated values onto the same user object, so calling it again
        // overwrites the earlier results rather than building a new user.
        user.setFirstName(ValidationController.checkName(firstNameEditText));
        user.setLastName(ValidationController.checkName(lastNameEditText));
        // An empty email text view means registration mode, where the typed email must pass
        // validation; in edit mode the displayed email is taken as is.
        if (emailTextView.getText().toString().isEmpty()) {
            user.setEmail(ValidationController.checkEmail(emailEditText));
        } else {
            user.setEmail(emailTextView.getText().toString());
        }
        // The junior rank is assigned on every call, in edit mode as well as at registration.
        user.setRank(ContextWrapper.getString(R.string.rank_junior));
        // This local shadows the field and is copied to it only when the edit-mode check below
        // passes.
        String oldPassword = null;
        try {
            oldPassword = ValidationController.checkPassword(password_1);
            String newPassword = ValidationController.checkPassword(password_2);
            // The password is set only when both fields validate; when registering they must also
            // match, while in edit mode they hold the old and the new password.
            if (newPassword != null && oldPassword != null && (isUserAuthorized || newPassword.equals(oldPassword))) {
                user.setPassword(newPassword);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Edit mode is checked first against the old password; if that fails, the general data
        // check below can still return the user.
        if (this.isUserAuthorized && ValidationController.isUserUpdateDataValid(user, oldPassword)) {
            this.oldPassword = oldPassword;
            return user;
        }

        if (ValidationController.isUserDataValid(user)) {
            return user;
        }

        // Null means the input is invalid, which registerNewUser reports with a toast.
        return null;
    }

    /**
     * Send new user to server, select request type depending of authorization state
     */
    private void registerNewUser() {
        User user = getUser();
        if (user != null) {
            if (!isUserAuthorized) {
                // The registration branch of the task reads only the first parameter, the security
                // server URL; the other values are passed along but not used there.
                new UserRequestTask(user).execute(
                        ContextWrapper.getString(R.string.server_url_security),
                        getUser().getEmail(),
                        getUser().getPassword(),
                        new AuthorizationService(ContextWrapper.getActivity()).getDeviceId());
            } else {
                // In edit mode the task's requests take their targets from the API classes, not
                // from this parameter.
                new UserRequestTask(user).execute(ContextWrapper.getString(R.string.server_url));
            }
        } else {
            Toast.makeText(ContextWrapper.getActivity().getApplicationContext(),
                    ContextWrapper.getString(R.string.invalid_data), Toast.LENGTH_LONG).show();
        }
    }


    private class UserRequestTask extends AsyncTask<String, Void, Integer> {

        /**
         * The task also reads isUserAuthorized, oldPassword and fragment from the enclosing
         * controller.
         */
        private User user;

        public UserRequestTask(User user){
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown on the main thread before the background work starts,
            // and onPostExecute cancels it.
            ContextWrapper.getActivity().setProgressDialog(ProgressDialog.show(ContextWrapper.getActivity(), "",
                    ContextWrapper.getString(R.string.preparing)));
        }

        @Override
        protected Integer doInBackground(String... param) {
            // Zero stands for no usable response; it reaches the default branch of the
            // registration handler and matches no case in the update handler.
            int responseCode = 0;
            if (!isUserAuthorized) {
                responseCode = UserApi.userPostRequest(param[0],
                        new AuthorizationService(ContextWrapper.getActivity()).getDeviceId(), user);
            } else {
                try {
                    // A non-empty photo value that is not already an image URL is treated as a
                    // local path: it is uploaded and replaced by the image URL built from the upload result.
                    if (user.getPhoto() != null && !user.getPhoto().isEmpty()
                            && !user.getPhoto().startsWith(fragment.getString(R.string.image_url))) {
                        user.setPhoto(fragment.getString(R.string.image_url) + ImageApi.upload(ContextWrapper.getActivity(), user.getPhoto()));
                    }
                    responseCode = UserApi.personPutRequest(user);
                    // The password is changed only after the profile update returned 200, and its
                    // code replaces the update's code. For example, update 200 and password change
                    // 401 leave 401, which opens the confirm-registration dialog.
                    if (responseCode == 200 && user.getPassword() != null) {
                        responseCode = SecurityApi.changePasswordRequest(oldPassword, user.getPassword(), user.getId());
                    }

                    // A token is requested again with the current email and the new password after
                    // a successful update; a failed token request does not change the result.
                    if (responseCode == 200 && user.getPassword() != null) {
                        try {
                            updateAccessToken(fragment.getContext(), user.getEmail(), user.getPassword());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    // Any failure in the upload, profile update or password change is reported as
                    // 0.
                    e.printStackTrace();
                    responseCode = 0;
                }
            }

            return responseCode;
        }

        /**
         * Builds a token request from the credentials, sends it to the security server, parses the
         * response body as JSON and saves it under the stored user id; a null response leaves the
         * saved token untouched.
         */
        private void updateAccessToken(Context context, String userName, String password) throws JSONException, IOException {

            ResponseEntity<String> response = TokenApi.authorizationTokenRequest(context.getString(R.string.server_url_security),
                    TokenHelper.generateUserTokenRequest(userName, password));

            if (response != null) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                TokenHelper.saveUserToken(new UserService(context).getUserId(), jsonObject);
            }
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // The dialog is dismissed before the result is handled.
            ContextWrapper.getActivity().cancelProgressDialog();

            // Cleared after every request, so the old password does not outlive the save it was
            // validated for.
            oldPassword = null;
            if (!isUserAuthorized) {
                handleRegistrationResponseCode(responseCode);
            } else {
                handleUserUpdateResponse(responseCode);
            }
        }
    }

    /**
     * Maps the registration result: 200 opens the confirmation dialog, 409 reports an existing
     * user, 500 a server problem, and any other code, including 0, a general error.
     */
    public void handleRegistrationResponseCode(int responseCode) {
        switch (responseCode) {
            case 200:
                DialogManager.confirmRegistrationDialog(fragment);
                break;
            case 409:
                DialogManager.cancelableDialog(ContextWrapper.getString(R.string.user_exist));
                break;
            case 500:
                DialogManager.cancelableDialog(ContextWrapper.getString(R.string.no_connection_with_server));
                break;
            default:
                DialogManager.cancelableDialog(ContextWrapper.getString(R.string.some_troubles));

        }
    }

    /**
     * On 200 the form is read and validated again through getUser, the result updates the stored
     * profile, and this fragment is replaced by the profile fragment; codes not listed here, such
     * as 0 or 500, show nothing.
     */
    public void handleUserUpdateResponse(int responseCode) {
        switch (responseCode) {
            case 200:
                UserController.updateUserProfile(getUser());

                NavigationManager.removeFragment(fragment);
                NavigationManager.addFragment(new ProfileFragment(),
                        ContextWrapper.getString(R.string.user_account_fragment));
                break;
            case 404:
                DialogManager.cancelableDialog(ContextWrapper.getString(R.string.user_not_found));
                break;
            case 409:
                DialogManager.cancelableDialog(ContextWrapper.getString(R.string.data_is_not_valid));
                break;
            case 401:
                DialogManager.confirmRegistrationDialog(fragment);
                break;
        }
    }
}

/*
 * Binds the login form's widgets and handles clicks on its three controls with one listener. On
 * creation it fills the email field with the email of the last authorized user stored through
 * UserService. A click toggles password visibility, starts a password reset for the entered email,
 * or starts a LoginTask with email and password when a connection exists and UpdateService is not
 * running.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.validation.ValidationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.service.UpdateService;
import com.obdalia.gasvisor.task.LoginTask;
import com.obdalia.gasvisor.task.ResetPasswordTask;

public class LoginController implements View.OnClickListener {

    private FragmentActivity activity;
    private View view;

    private EditText editTextEmail, editTextPassword;
    private Button logIn;
    private CheckBox showPassword;
    private TextView resetPassword;
    /**
     * The password field's input type as set in the layout, kept so that unchecking "show
     * password" restores it.
     */
    private int inputType;

    public LoginController(View view, FragmentActivity activity){
        this.view = view;
        this.activity = activity;
        init();
    }

    private void init(){
        editTextEmail = (EditText)view.findViewById(R.id.login_email_editext);
        editTextPassword = (EditText)view.findViewById(R.id.login_password_editext);
        logIn = (Button) view.findViewById(R.id.login_fragment_button);
        showPassword = (CheckBox) view.findViewById(R.id.checkBox_show_password);
        inputType = editTextPassword.getInputType();
        resetPassword = (TextView) view.findViewById(R.id.reset_password);

        UserService userService = new UserService(ContextWrapper.getActivity());
        // getLastAuthorizedUser is called twice; the field stays empty when no user was stored.
        if(userService.getLastAuthorizedUser() != null)
            editTextEmail.setText(userService.getLastAuthorizedUser().getEmail());

        logIn.setOnClickListener(this);
        showPassword.setOnClickListener(this);
        resetPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.checkBox_show_password:
                if (showPassword.isChecked()) {
                    editTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else editTextPassword.setInputType(inputType);
                break;

            case R.id.reset_password:
                // The link is recolored when clicked, before the reset request starts.
                resetPassword.setTextColor(ContextWrapper.getColor(R.color.blue02));
                resetPassword();
                break;

            case R.id.login_fragment_button:
                NavigationManager.hideKeyboard();
                // With a connection but UpdateService running, the click does nothing; the alert
                // appears only when there is no connection.
                if(InternetController.isInternetConnection() && !UpdateService.isRunning(ContextWrapper.getActivity()))
                    new LoginTask(activity, editTextEmail.getText().toString()).execute(
                            editTextEmail.getText().toString(), editTextPassword.getText().toString());
                else if(!InternetController.isInternetConnection()) {
                    DialogManager.internetConnectionAlert(true,
                            activity.getString(R.string.no_internet_connection));
                }
                break;
        }
    }

    /**
     * An empty email field triggers the email check on that field instead of a request. Otherwise
     * the keyboard is hidden and ResetPasswordTask gets the email and the reset link view.
     */
    private void resetPassword(){
        if(editTextEmail.getText().toString().isEmpty())
            ValidationController.checkEmail(editTextEmail);
        else {
            NavigationManager.hideKeyboard();
            new ResetPasswordTask(ContextWrapper.getActivity(), editTextEmail.getText().toString(), resetPassword).execute();
        }
    }
}

/*
 * Requests a password reset email for an address and reports the result in a dialog. MainActivity
 * holds the progress dialog. The reset link view is made blue and clickable again once the request
 * finishes, whatever the outcome.
 */
package com.obdalia.gasvisor.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.api.request.SecurityApi;
import com.obdalia.gasvisor.dialog.DialogManager;

import java.net.HttpURLConnection;

public class ResetPasswordTask extends AsyncTask<String, Integer, Integer> {
    private MainActivity activity;
    private String email;
    private TextView resetPasswordView;

    public ResetPasswordTask(MainActivity mainActivity, String email, TextView resetPasswordView){
        this.activity = mainActivity;
        this.email = email;
        this.resetPasswordView = resetPasswordView;
    }

    @Override
    protected void onPreExecute(){
        activity.setProgressDialog(ProgressDialog.show(activity, "", activity.getString(R.string.sending), true));
    }

    @Override
    protected Integer doInBackground(final String... params){
        // The execute arguments are ignored; the address comes from the constructor.
        return SecurityApi.resetPasswordRequest(email);
    }

    @Override
    protected void onPostExecute(final Integer result){
        activity.cancelProgressDialog();
        switch (result){
            case HttpURLConnection.HTTP_OK:
                DialogManager.cancelableDialog(activity.getString(R.string.check_you_mail));
                break;
            // On 409 the account-not-confirmed message is shown, with the email passed to the
            // confirmation dialog.
            case HttpURLConnection.HTTP_CONFLICT:
                DialogManager.confirmationAlertDialog(activity, activity.getString(R.string.account_not_confirmed), email);
                break;
            default:
                DialogManager.cancelableDialog(activity.getString(R.string.some_troubles));
                break;
        }
        // Runs after every branch so the user can ask again.
        resetPasswordView.setTextColor(ContextCompat.getColor(activity, R.color.blue_main));
        resetPasswordView.setClickable(true);
    }
}

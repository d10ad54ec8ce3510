/*
 * Sends an approve or reject decision for one pending change and reports the outcome. Callers get
 * an instance from postRequest, set a StatusListener and execute with the change id. onPostExecute
 * maps the HTTP status, and for 409 the operation code in the body, either to toasts and dialogs
 * or to the listener's onSuccess. That callback receives the decision and the raw body.
 */
package com.obdalia.gasvisor.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.request.ModerationApi;
import com.obdalia.gasvisor.api.response.ResponseHelper;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.dialog.DialogManager;

import java.net.HttpURLConnection;

import org.springframework.http.ResponseEntity;

public class ModerateChangesTask extends AsyncTask<String, Void, ResponseEntity<String>> {

    private Context context;
    private ProgressDialog dialog;
    /**
     * True approves and false rejects; the value goes both to the request and back to the
     * listener.
     */
    private boolean isConfirmed;
    private StatusListener statusListener;

    public ModerateChangesTask(Context context, boolean isConfirmed) {
        this.context = context;
        this.isConfirmed = isConfirmed;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(context, null, context.getString(R.string.sending), true);
    }

    @Override
    protected ResponseEntity<String> doInBackground(String... item) {
        String itemId = item[0];
        return ModerationApi.confirmChanges(context, itemId, isConfirmed);
    }

    @Override
    protected void onPostExecute(ResponseEntity<String> result) {

        // -1 stands for no response and leads to the default toast.
        int statusCode = -1;
        String body = "";

        if (result != null) {
            statusCode = result.getStatusCode().value();
            body = result.getBody();
        }

        handleResult(statusCode, body);
        // Cancelled only after handling, so the dialog stays up while the listener runs.
        dialog.cancel();
    }

    private void handleResult(int statusCode, String body) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                setSuccess(body);
                break;

            case 501:
                Toast.makeText(context, "Not Implemented", Toast.LENGTH_SHORT).show();
                break;

            case HttpURLConnection.HTTP_FORBIDDEN:
                DialogManager.userForbiddenDialog(context, body);
                break;

            case 503:
                Toast.makeText(context, context.getString(R.string.server_unavailable), Toast.LENGTH_SHORT).show();
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                DialogManager.cancelableDialog(context.getString(R.string.auth_error));
                break;

            case HttpURLConnection.HTTP_CONFLICT:
                int operationCode = ResponseHelper.getOperationCode(body);
                checkErrorCode(operationCode, body);
                break;

            // A 404 reaches the listener as a success.
            case HttpURLConnection.HTTP_NOT_FOUND:
                setSuccess(body);
                break;

            default:
                Toast.makeText(context, context.getString(R.string.some_troubles), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Only operation codes 1 and 8 count as failures. Every other code, unknown ones included,
     * reaches the listener, and 5 also shows a station-not-found toast.
     */
    private void checkErrorCode(int code, String body) {
        switch (code) {
            case 200:
                setSuccess(body);
                break;

            case 1:
                Toast.makeText(context, context.getString(R.string.failed_to_change), Toast.LENGTH_SHORT).show();
                break;

            case 5:
                setSuccess(body);
                Toast.makeText(context, context.getString(R.string.station_not_found), Toast.LENGTH_SHORT).show();
                break;

            case 4:
                setSuccess(body);
                break;

            case 8:
                Toast.makeText(context, context.getString(R.string.failed_to_change), Toast.LENGTH_SHORT).show();
                break;

            case 6:
                setSuccess(body);
                break;

            default:
                setSuccess(body);
                break;
        }
    }

    /**
     * Does nothing if no listener was set before the task finished.
     */
    private void setSuccess(String body) {
        if (this.statusListener != null) {
            this.statusListener.onSuccess(isConfirmed, body);
        }
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Returns null and shows a connection alert when offline, so callers must check for null
     * before setStatusListener or execute.
     */
    public static ModerateChangesTask postRequest(Context context, boolean isConfirmed) {

        if (InternetController.isInternetConnection()) {
            return new ModerateChangesTask(context, isConfirmed);

        } else {
            DialogManager.internetConnectionAlert(true, context.getString(R.string.no_internet_connection));
            return null;
        }
    }

    public interface StatusListener {
        void onSuccess(boolean isConfirmed, String body);
    }

}

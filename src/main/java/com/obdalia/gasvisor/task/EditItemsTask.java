/*
 * Sends edited fuel items for one station to the server in the background and applies the result
 * on the UI thread. The single Boolean passed to execute is forwarded as the active flag of the
 * edit request. onPostExecute reduces the response to a status code and body, and checkStatusCode
 * routes on it. Most branches end in setChangesSuccessful, which stores fuels under the station's
 * key, reloads the station pager from the database, cancels the progress dialog and, if
 * backPressOnSuccess is still set, leaves the screen. Failure branches clear that flag first, so
 * the user stays where they are.
 */
package com.obdalia.gasvisor.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.request.EditApi;
import com.obdalia.gasvisor.api.response.ResponseHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.FuelService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

public class EditItemsTask extends AsyncTask<Boolean, Void, ResponseEntity<String>> {

    private FragmentActivity activity;
    private ArrayList<Fuel> fuelList;
    private GeoObject geoObject;
    private ProgressDialog progressDialog;
    /**
     * Cleared by the failure branches before they call setChangesSuccessful, which only navigates
     * back while it is still true.
     */
    private boolean backPressOnSuccess;

    public EditItemsTask(FragmentActivity activity, ArrayList<Fuel> fuelList, GeoObject geoObject, boolean backPressOnSuccess) {
        this.activity = activity;
        this.geoObject = geoObject;
        this.backPressOnSuccess = backPressOnSuccess;
        this.fuelList = fuelList;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.saving), true);
    }

    @Override
    protected ResponseEntity<String> doInBackground(Boolean... params) {
        // Only the first argument is read, so execute must be given at least one Boolean.
        boolean isActive = params[0];
        return EditApi.editItems(activity, geoObject, fuelList, isActive);
    }

    @Override
    protected void onPostExecute(ResponseEntity<String> result) {
        String body = "";
        // -1 marks a missing response; it matches no case and falls to the default branch with an
        // empty body.
        int statusCode = -1;

        if (result != null) {
            statusCode = result.getStatusCode().value();
            body = result.getBody();
        }

        checkStatusCode(statusCode, body);
    }

    private void checkStatusCode(int statusCode, String body) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_CREATED:
                // On 201 the server's version of the items, with their approval data, is saved
                // instead of the locally edited fuelList.
                ArrayList<Fuel> fuels = parseResponse(body);
                setChangesSuccessful(fuels);
                break;

            case HttpURLConnection.HTTP_FORBIDDEN:
                progressDialog.cancel();
                DialogManager.userForbiddenDialog(activity, body);
                break;

            case HttpURLConnection.HTTP_CONFLICT:
                progressDialog.cancel();
                int operationCode = ResponseHelper.getOperationCode(body);
                checkErrorCode(operationCode);
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                progressDialog.cancel();
                DialogManager.cancelableDialog(activity.getString(R.string.auth_error));
                break;

            default:
                Toast.makeText(activity, activity.getString(R.string.some_troubles), Toast.LENGTH_SHORT).show();
                backPressOnSuccess = false;
                // An empty list still refreshes the pager from the database; with the flag cleared
                // there is no back navigation.
                setChangesSuccessful(new ArrayList<Fuel>());
                progressDialog.dismiss();
                break;
        }
    }

    /**
     * Each entry of the data array yields a Fuel, read by Gson from its object field, with an
     * Approval built from id, action, createdBy, approvedBy and rejectedBy. Returns null when the
     * array is empty or the first entry fails, which makes setChangesSuccessful skip the save. A
     * failure on a later entry returns the fuels parsed before it.
     */
    private ArrayList<Fuel> parseResponse(String body) {
        ArrayList<Fuel> fuels = null;

        try {
            JSONObject object = new JSONObject(body);
            JSONArray array = object.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                String action = item.getString("action");
                String createdBy = item.getString("createdBy");

                JSONArray approvalsArray = item.getJSONArray("approvedBy");
                String[] approvedBy = getStringArray(approvalsArray);

                JSONArray rejectionsArray = item.getJSONArray("rejectedBy");
                String[] rejectedBy = getStringArray(rejectionsArray);

                JSONObject json = item.getJSONObject("object");

                Fuel fuel = new Gson().fromJson(json.toString(), Fuel.class);
                Approval approval = new Approval(action, createdBy, id, approvedBy, rejectedBy);
                fuel.setApproval(approval);

                if (fuels == null) {
                    fuels = new ArrayList<>();
                }
                fuels.add(fuel);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fuels;
    }

    /**
     * If reading an element fails, that slot and all later ones stay null.
     */
    private String[] getStringArray(JSONArray jsonArray) {
        String[] array = new String[jsonArray.length()];
        try {

            for (int i = 0; i < jsonArray.length(); i++) {
                array[i] = jsonArray.getString(i);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Handles the 409 operation code. 200 saves the local fuelList as applied, and 1 and 2 report
     * a failed change without navigating. 5 only shows a toast, with no refresh. Any other code
     * refreshes the pager without new fuels.
     */
    private void checkErrorCode(int code) {
        switch (code) {
            case 200:
                setChangesSuccessful(fuelList);
                break;

            case 1:
                Toast.makeText(activity, activity.getString(R.string.failed_to_change), Toast.LENGTH_SHORT).show();
                backPressOnSuccess = false;
                setChangesSuccessful(new ArrayList<Fuel>());
                break;

            case 2:
                Toast.makeText(activity, activity.getString(R.string.failed_to_change), Toast.LENGTH_SHORT).show();
                backPressOnSuccess = false;
                setChangesSuccessful(new ArrayList<Fuel>());
                break;

            case 5:
                Toast.makeText(activity, activity.getString(R.string.station_not_found), Toast.LENGTH_SHORT).show();
                break;

            default:
                setChangesSuccessful(new ArrayList<Fuel>());
                break;
        }
    }

    /**
     * A null list skips only the save; the refresh, the dialog cancel and the optional back
     * navigation still run. The station fragment is found by its tag, and its pager is given the
     * station as stored after the save.
     */
    private void setChangesSuccessful(ArrayList<Fuel> list) {
        if (list != null) {
            FuelService service = new FuelService(activity);
            service.saveItemChanges(geoObject.getKey(), list);
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        StationFragment stationFragment = (StationFragment) fm.findFragmentByTag(activity.getString(R.string.station_fragment));
        GeoObjectService objectService = new GeoObjectService(activity);
        stationFragment.getController().updateViewPager(objectService.getByKey(geoObject.getKey()));
        progressDialog.cancel();

        if (backPressOnSuccess) {
            // Removes the last fragment, then calls onBackTo on whichever fragment ContextWrapper
            // reports as last afterwards; an IllegalStateException from either step is only
            // logged.
            try {
                NavigationManager.removeFragment(ContextWrapper.getLastFragment());
                ContextWrapper.getLastFragment().onBackTo();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}

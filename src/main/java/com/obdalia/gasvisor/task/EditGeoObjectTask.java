/*
 * Sends a user's edit of a geo object to the server in the background and applies the outcome
 * locally. doInBackground refuses the edit when the object's country is in the downloaded
 * countries list but not available offline. Otherwise it uploads a new brand image when the brand
 * has no key, then calls EditApi. onPostExecute branches on the HTTP status: 201 parses the
 * returned object and writes it through GeoObjectService, 409 branches again on an operation code,
 * and other codes show dialogs or toasts. Removals refresh the map search, drop the row from the
 * tabs list and pop the top fragment. The progress dialog from onPreExecute is closed on each
 * path.
 */
package com.obdalia.gasvisor.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.gson.Gson;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.request.DownloadApi;
import com.obdalia.gasvisor.api.request.EditApi;
import com.obdalia.gasvisor.api.request.ImageApi;
import com.obdalia.gasvisor.api.response.ResponseHelper;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Brand;
import com.obdalia.gasvisor.model.Country;
import com.obdalia.gasvisor.model.GeoObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

public class EditGeoObjectTask extends AsyncTask<GeoObject, Void, ResponseEntity<String>> {
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Set on the background thread and read in onPostExecute.
     */
    private boolean showAlert = false;
    private GeoObject geoObject;
    /**
     * Captured at construction, so geoObject.getApproval() must be non-null when the task is
     * created.
     */
    private Action action;
    private int position;

    public EditGeoObjectTask(Context context, GeoObject geoObject, int... position) {
        this.context = context;
        this.geoObject = geoObject;
        this.action = geoObject.getApproval().getAction();
        // A missing or negative position becomes -1, which stops updateUIfRemoved from removing a
        // tabs list row.
        this.position = position.length > 0 && position[0] >= 0 ? position[0] : -1;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.saving), true);
    }

    @Override
    protected ResponseEntity<String> doInBackground(GeoObject... params) {
        // The params are ignored; the field geoObject is what gets sent.
        ResponseEntity<String> responseEntity = null;

        ArrayList<Country> downloadedCountries = DownloadApi.getCountriesList(context);
        if (geoObject.getAddress() != null) {
            boolean isAvailableOffline = new GeoObjectService(context).isAvailableOffline(geoObject.getAddress().getCountry());
            Country country = new Country(geoObject.getAddress().getCountry(), 1, isAvailableOffline);

            // Membership depends on Country equality against the downloaded list. A match that is
            // not offline-available returns null with showAlert set.
            if (downloadedCountries.contains(country) && !isAvailableOffline) {
                showAlert = true;
                return responseEntity;
            }
        }

        // An image is uploaded only for a brand without a key; a failed upload (null key) clears
        // the image before sending.
        if (geoObject.getBrand().getKey()==null && geoObject.getBrand().getImage() != null){
            String brandImgKey = ImageApi.upload(context, geoObject.getBrand().getImage());
            geoObject.getBrand().setImage(brandImgKey == null ? null : brandImgKey);
        }
        responseEntity = EditApi.editGeoObject(context, geoObject);

        return responseEntity;
    }

    @Override
    protected void onPostExecute(ResponseEntity<String> responseEntity) {
        // The alert path skips the tracking event. Both it and a null response end in
        // setChangesSuccessful(null), which only hides the keyboard and closes the dialog.
        if (showAlert) {
            // show error
            DialogManager.countryUnavailableAlert(context);
        } else {
            FlurryTracker.editStationEvent(geoObject);
            if (responseEntity != null) {
                // return skips the final setChangesSuccessful(null), since each status branch
                // closes the dialog itself.
                checkStatusCode(responseEntity.getStatusCode().value(), responseEntity.getBody());
                return;
            }
        }
        setChangesSuccessful(null);
    }

    private void checkStatusCode(int statusCode, String response) {
        switch (statusCode) {
            // If parseResponse fails it returns null, so nothing is written locally and only the
            // dialog is closed.
            case 201:
                setChangesSuccessful(parseResponse(response));
                break;
            case 401:
                NavigationManager.hideKeyboard();
                progressDialog.cancel();
                DialogManager.cancelableDialog(context.getString(R.string.auth_error));
                break;
            case 403:
                progressDialog.cancel();
                DialogManager.userForbiddenDialog(context, response);
                break;
            case 409:
                progressDialog.cancel();
                checkErrorCode(ResponseHelper.getOperationCode(response));
                break;
            default:
                Toast.makeText(context, context.getString(R.string.some_troubles), Toast.LENGTH_SHORT).show();
                NavigationManager.hideKeyboard();
                progressDialog.dismiss();
                break;
        }
    }

    /**
     * A null argument only hides the keyboard and closes the dialog. Actions other than add and
     * remove write nothing locally but still show the saved toast.
     */
    private void setChangesSuccessful(GeoObject changedGeoObject) {
        NavigationManager.hideKeyboard();

        if (changedGeoObject != null) {
            switch (action) {
                case add:
                    new GeoObjectService(context).insert(changedGeoObject, true);
                    // Centres the map on the new object at zoom level 13.
                    GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(changedGeoObject.getLocation(), 13.0f));
                    break;
                case remove:
                    boolean isFuelBrandInFilter = false;

                    FiltersService filtersService = new FiltersService(context);
                    // The brand filter is re-applied only when the removed station's brand is
                    // marked deleted, the brand filter is enabled, and that brand is in it.
                    if (changedGeoObject.getBrand() != null && changedGeoObject.getBrand().isDeleted()
                            && filtersService.isBrandFilterEnabled()) {
                        if (filtersService.isBrandInFilter(changedGeoObject.getBrand())) {
                            isFuelBrandInFilter = true;
                        }
                    }

                    new GeoObjectService(context).update(changedGeoObject, true, false, true);

                    if (isFuelBrandInFilter) {
                        // The constructor rewrites the filter tables right away; execute then
                        // reflags stations with a dialog and refreshes the UI.
                        new ApplyFilterTask(
                                context,
                                true, true,
                                new FiltersService(context).getActiveBrandFilter()
                        ).execute();
                    }
                    updateUIfRemoved();
                    break;
            }

            Toast.makeText(context, context.getString(R.string.changes_saved), Toast.LENGTH_SHORT).show();
        }
        progressDialog.cancel();
    }

    /**
     * Expects {"data":[{"object":{...}}], "brand":{...}}. A missing brand keeps the brand parsed
     * from the object, while missing data or object yields null.
     */
    private GeoObject parseResponse(String response) {
        GeoObject editedObject = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray dataArray = jsonObject.getJSONArray("data");
            JSONObject dataObject = dataArray.getJSONObject(0);
            JSONObject geoJSON = dataObject.getJSONObject("object");
            editedObject = new Gson().fromJson(geoJSON.toString(), GeoObject.class);

            try {
                JSONObject brandJSON = jsonObject.getJSONObject("brand");
                Brand brand = new Gson().fromJson(brandJSON.toString(), Brand.class);
                editedObject.setBrand(brand);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            editedObject = null;
        }
        return editedObject;
    }

    /**
     * Codes come from the 409 body through ResponseHelper. Codes 4, 6, 200 and any unknown code
     * treat the edit as done using the locally edited geoObject rather than a server copy.
     */
    private void checkErrorCode(int errorCode) {
        UserService userService;

        switch (errorCode) {
            case 1:
                if (action == Action.remove) {
                    // The current user's email is appended to the approvers and the approval is
                    // stored locally through approveIfError.
                    ArrayList<String> approvedBy = geoObject.getApproval().getApprovedBy();
                    userService = new UserService(ContextWrapper.getActivity());
                    approvedBy.add(userService.getUserEmail());
                    geoObject.getApproval().setApprovedBy(approvedBy);
                    new GeoObjectService(context).approveIfError(geoObject.getId(), geoObject.getApproval(), true);

                    updateUIfRemoved();
                    Toast.makeText(context, context.getString(R.string.changes_saved), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(context, context.getString(R.string.failed_to_change), Toast.LENGTH_SHORT).show();
                break;
            case 4:
                setChangesSuccessful(geoObject);
                break;
            case 5:
                if (action == Action.remove) {
                    GeoObjectService geoObjectService = new GeoObjectService(context);
                    // For a removal the object is deleted locally and the UI is refreshed.
                    geoObjectService.delete(geoObject);

                    updateUIfRemoved();
                } else
                    Toast.makeText(context, context.getString(R.string.station_not_found), Toast.LENGTH_SHORT).show();
                break;
            case 6:
                setChangesSuccessful(geoObject);
                break;
            case 8:
                Toast.makeText(context, context.getString(R.string.failed_to_change), Toast.LENGTH_SHORT).show();
                break;

            case 200:
                setChangesSuccessful(geoObject);
                break;

            default:
                setChangesSuccessful(geoObject);
                break;
        }
    }

    private void updateUIfRemoved() {
        try {
            // Assumes the map fragment exists; an IllegalStateException anywhere in this block is
            // caught and only printed.
            MapFragment.getMapFragment().getController().searchStationsForVisibleRegion(false, null);
            TabsFragment f = (TabsFragment) ContextWrapper.getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag(ContextWrapper.getString(R.string.tabs_fragment));
            if (f != null && position >= 0)
                f.getController().remove(position);

            // Pops the top fragment, then tells the fragment that is now on top that it was
            // returned to.
            NavigationManager.removeFragment(ContextWrapper.getLastFragment());
            ContextWrapper.getLastFragment().onBackTo();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}

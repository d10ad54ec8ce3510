/*
 * Applies the server's answer to a user's approve or reject vote on a fuel price or a station to
 * the local database. approve() sends each object to a type-specific handler, which first tries to
 * parse the full updated object and its approval lists from the JSON response. If that parse or
 * the database write fails, it falls back to the response's operation code: on 200 it appends the
 * current user's email to the local copy's approvedBy or rejectedBy list and stores that. For
 * stations, a deleted brand that is part of an active brand filter also triggers reapplying the
 * filter. showModerationDialog() opens the dialog through which a vote is made.
 */
package com.obdalia.gasvisor.controller.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.obdalia.gasvisor.api.response.ResponseHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.db.service.FuelService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.ModerationDialog;
import com.obdalia.gasvisor.model.ApprovableObject;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.task.ApplyFilterTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ModerationHelper {

    /**
     * Objects that are neither Fuel nor GeoObject are ignored.
     */
    public static void approve(Context activity, ApprovableObject object, String response, int itemPosition, boolean isLiked) {
        if (object instanceof Fuel)
            approveFuel(activity, object, response, itemPosition, isLiked);
        else if (object instanceof GeoObject)
            approveGeoObject(activity, object, response, isLiked);
    }

    private static void approveFuel(Context activity, ApprovableObject object, String response, int itemPosition, boolean isLiked) {
        try {
            // Main path: the server's updated fuel replaces the entry at itemPosition, with
            // isLiked passed through to FuelService.
            Fuel rFuel = parseResponseAsFuel(response);
            FuelService fuelService = new FuelService(activity);
            fuelService.approve(itemPosition, rFuel, isLiked);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Fallback: any failure above, including invalid JSON, leads here, and the local
                // object is changed only when the code is 200; other codes leave it unchanged.
                int code = ResponseHelper.getOperationCode(response);
                Fuel lFuel = (Fuel) object;
                if (isLiked && code == 200) {
                    ArrayList<String> approvedBy = lFuel.getApproval().getApprovedBy();
                    // The current user's email is appended to the list and the list is set back,
                    // so the stored approval includes this vote.
                    approvedBy.add(new UserService(ContextWrapper.getActivity()).getUserEmail());
                    lFuel.getApproval().setApprovedBy(approvedBy);
                    new FuelService(activity).approveIfError(itemPosition, lFuel, true);
                } else if (!isLiked && code == 200) {
                    ArrayList<String> rejectedBy = lFuel.getApproval().getRejectedBy();
                    rejectedBy.add(new UserService(ContextWrapper.getActivity()).getUserEmail());
                    lFuel.getApproval().setRejectedBy(rejectedBy);
                    new FuelService(activity).approveIfError(itemPosition, lFuel, false);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The "object" member of the response holds the fuel, and the approval lists are read from the
     * top level of the same response.
     */
    private static Fuel parseResponseAsFuel (String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response).getJSONObject("object");
        Fuel newFuel = new Gson().fromJson(jsonObject.toString(), Fuel.class);
        newFuel.setApproval(parseApproval(response));
        return newFuel;
    }

    private static GeoObject parseResponseAsGeoObject (String response) throws JSONException {
        JSONObject jsonStation = new JSONObject(response).getJSONObject("object");
        GeoObject newStation = new Gson().fromJson(jsonStation.toString(), GeoObject.class);
        newStation.setApproval(parseApproval(response));
        return newStation;
    }

    /**
     * Gson maps the top-level fields of the whole response onto Approval and ignores any that
     * Approval does not declare.
     */
    private static Approval parseApproval(String response) throws JSONException {
        return new Gson().fromJson(response, Approval.class);
    }

    private static void approveGeoObject(Context activity, ApprovableObject object, String response, boolean isLiked) {
        try {
            GeoObject uStation = parseResponseAsGeoObject(response);
            boolean brandFilterWasUpdated = false;

            FiltersService filtersService = new FiltersService(activity);
            // The flag is computed before the update from the server copy and the current filter
            // settings. It is set only when the brand is present, marked deleted, brand filtering
            // is on, and that brand is in the filter.
            if (uStation.getBrand() != null && uStation.getBrand().isDeleted() && filtersService.isBrandFilterEnabled() && filtersService.isBrandInFilter(uStation.getBrand()))
                brandFilterWasUpdated = true;

            new GeoObjectService(activity).update(uStation, false, false, false);

            if (brandFilterWasUpdated)
                new ApplyFilterTask(activity, true, true, new FiltersService(activity).getActiveBrandFilter()).execute();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                int code = ResponseHelper.getOperationCode(response);
                GeoObject lStation = (GeoObject) object;
                if (isLiked && code == 200) {
                    ArrayList<String> approvedBy = lStation.getApproval().getApprovedBy();
                    approvedBy.add(new UserService(ContextWrapper.getActivity()).getUserEmail());
                    lStation.getApproval().setApprovedBy(approvedBy);
                    new GeoObjectService(activity).approveIfError(lStation.getId(), lStation.getApproval(), true);
                } else if (!isLiked && code == 200) {
                    ArrayList<String> rejectedBy = lStation.getApproval().getRejectedBy();
                    rejectedBy.add(new UserService(ContextWrapper.getActivity()).getUserEmail());
                    lStation.getApproval().setRejectedBy(rejectedBy);
                    new GeoObjectService(activity).approveIfError(lStation.getId(), lStation.getApproval(), false);
                } else if (code == 5)
                    new GeoObjectService(activity).delete(lStation);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The object and its list position go to the dialog as arguments, and the dialog is shown on
     * the fragment manager of the activity that ContextWrapper returns.
     */
    public static void showModerationDialog(ApprovableObject object, int position) {
        final String dialogTag = "ModerationDialog";

        Bundle args = new Bundle();
        args.putParcelable("object", object);
        args.putInt("position", position);
        ModerationDialog moderationDialog = new ModerationDialog();
        moderationDialog.setArguments(args);
        moderationDialog.show(ContextWrapper.getActivity().getSupportFragmentManager(), dialogTag);
    }
}

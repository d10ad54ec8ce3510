/*
 * Submits price edits and requests to add or remove geo objects to the approvals endpoints as the
 * logged-in user. Each public method reads the user's stored access token and calls its private
 * twin to build the JSON body and post it. On a null or 401 response it refreshes the token
 * through TokenApi and posts once more. createChangesArray turns fuels into approval entries,
 * while geoObjectRequestBody picks addObjectRequest or removeObjectRequest from the approval
 * action.
 */
package com.obdalia.gasvisor.api.request;

import android.content.Context;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.controller.LocationController;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Address;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.User;
import com.obdalia.gasvisor.util.EventTracker;
import com.obdalia.gasvisor.util.RestResponseErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class EditApi {

    public static ResponseEntity<String> editItems(Context context, GeoObject object, final ArrayList<Fuel> fuelList, boolean isNewTag) {
        UserService userService = new UserService(context);
        User user = userService.getAuthorizedUser();
        String token = userService.getAccessToken(user.getId());
        // If getAuthorizedUser returns null, user.getId() throws before anything is sent.
        ResponseEntity<String> responseEntity = editItems(context, object, fuelList, isNewTag, token);

        if (responseEntity == null || responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            TokenApi.refreshTokenRequest(userService.getUserId());
            // The token is reread by user id after the refresh, so the retry uses the newly stored
            // value; a second failure is returned unchanged.
            token = userService.getAccessToken(userService.getUserId());
            responseEntity = editItems(context, object, fuelList, isNewTag, token);
        }
        return responseEntity;
    }

    private static ResponseEntity<String> editItems(Context context, GeoObject object,
                                                    final ArrayList<Fuel> fuelList, boolean isNewTag, String token) {
        ResponseEntity<String> responseEntity;
        String url = context.getString(R.string.server_url) + "/api/v2/approvals/items";
        JSONObject jsonBody = new JSONObject();
        try {
            // The date is the client clock in milliseconds. If building the approvals throws, the
            // date and geoObjectId are skipped too, the error is printed, and the partial body is
            // still posted.
            jsonBody.put("approvals", createChangesArray(fuelList, isNewTag));
            jsonBody.put("date", System.currentTimeMillis());
            jsonBody.put("geoObjectId", object.getKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("content-type", "application/json; charset=UTF-8");
        String header = TokenHelper.generateAuthorizationHeader(token);
        requestHeaders.set("Authorization", header);

        // Tracked before the request is sent, so the event is recorded even when the post fails.
        FlurryTracker.editFuelEvent(object, fuelList);

        HttpEntity<String> requestEntity = new HttpEntity<>(jsonBody.toString(), requestHeaders);
        RestTemplate restTemplateLogin = new RestTemplate(true);
        restTemplateLogin.setErrorHandler(new RestResponseErrorHandler());
        // Unlike in editGeoObject, exceptions here are not caught and reach the caller.
        responseEntity = restTemplateLogin.exchange(url, HttpMethod.POST, requestEntity, String.class);
        EventTracker.logEditItemsEvent(url, header, jsonBody, responseEntity);
        return responseEntity;
    }

    private static JSONArray createChangesArray(List<Fuel> fuelList, boolean isNewTag) throws JSONException {
        JSONArray changes = new JSONArray();
        // One approval entry per fuel: two fuels give two entries, and an empty list gives an
        // empty approvals array.
        for (Fuel element : fuelList) {
            JSONObject change = new JSONObject();
            change.put("action", element.getApproval().getAction());
            // The same isNewTag flag is applied to every entry.
            change.put("applyToBrand", isNewTag);

            JSONObject object = new JSONObject();
            object.put("name", element.getName());
            object.put("price", element.getPrice());
            JSONArray tagsArray = new JSONArray();
            // Each fuel contributes exactly one tag, wrapped in a single-element array.
            tagsArray.put(element.getTag());
            object.put("tags", tagsArray);

            change.put("object", object);
            changes.put(change);
        }
        return changes;
    }

    public static ResponseEntity<String> editGeoObject(Context context, GeoObject geoObject) {
        UserService userService = new UserService(context);
        User user = userService.getAuthorizedUser();
        String token = userService.getAccessToken(user.getId());
        ResponseEntity<String> responseEntity = editGeoObject(context, geoObject, token);
        if (responseEntity == null || responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            TokenApi.refreshTokenRequest(userService.getUserId());
            token = userService.getAccessToken(userService.getUserId());
            responseEntity = editGeoObject(context, geoObject, token);
        }
        return responseEntity;
    }

    private static ResponseEntity<String> editGeoObject(Context context, GeoObject geoObject, String token) {
        String url = context.getString(R.string.server_url) + "/api/v2/approvals/gobjects";
        HttpEntity<String> requestEntity;
        ResponseEntity<String> responseEntity = null;
        HttpHeaders requestHeaders = new HttpHeaders();
        String header = TokenHelper.generateAuthorizationHeader(token);
        requestHeaders.set("Authorization", header);
        requestHeaders.set("content-type", "application/json; charset=UTF-8");
        JSONObject jsonObject = geoObjectRequestBody(geoObject);

        requestEntity = new HttpEntity<>(jsonObject.toString(), requestHeaders);
        // Any failure, including in the keyboard call, yields null, which makes the public
        // editGeoObject refresh the token and retry.
        try {
            RestTemplate restTemplateLogin = new RestTemplate(true);
            NavigationManager.hideKeyboard();
            restTemplateLogin.setErrorHandler(new RestResponseErrorHandler());
            responseEntity = restTemplateLogin.exchange(url, HttpMethod.POST, requestEntity, String.class);
            EventTracker.logEditGeoEvent(url, header, jsonObject, responseEntity);
        } catch (Exception e) {
            e.printStackTrace();
            responseEntity = null;
        }
        return responseEntity;
    }

    private static JSONObject geoObjectRequestBody(GeoObject object) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The top-level body holds a date and a single-entry approvals array, plus geoObjectId
            // for removals only.
            jsonObject.put("date", System.currentTimeMillis());
            JSONArray array = new JSONArray();
            JSONObject approvalsObject = new JSONObject();
            approvalsObject.put("action", object.getApproval().getAction());
            JSONObject requestObject = null;
            // Matched on the action's string form, so it must be exactly add or remove. Any other
            // action puts a null object, which org.json treats as removing the key, leaving only
            // the action in the entry.
            switch (object.getApproval().getAction().toString()) {
                case "add":
                    requestObject = addObjectRequest(object);
                    break;
                case "remove":
                    jsonObject.put("geoObjectId", object.getKey());
                    requestObject = removeObjectRequest(object);
                    break;
                default:
                    break;
            }
            approvalsObject.put("object", requestObject);
            array.put(approvalsObject);
            jsonObject.put("approvals", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static JSONObject addObjectRequest(GeoObject object) throws JSONException {
        JSONObject addObject = new JSONObject();

        JSONObject brandObject = new JSONObject();
        // A known brand is referred to by its id; a new one is sent by name and image name.
        if (object.getBrand().getKey() != null) {
            brandObject.put("id", object.getBrand().getKey());
        } else {
            brandObject.put("name", object.getBrand().getName());
            brandObject.put("imageName", object.getBrand().getImage());
        }
        addObject.put("brand", brandObject);

        addObject.put("name", object.getName());

        JSONObject profileObject = new JSONObject();
        JSONObject addressObject = new JSONObject();
        Address address = LocationController.getAddress(object.getLocation());
        // When no address is resolved for the location, the address object still carries the
        // coordinates.
        if (address != null) {
            addressObject.put("address1", address.getStreet());
            addressObject.put("city", address.getCity());
            addressObject.put("region", address.getRegion());
            addressObject.put("country", address.getCountry());
        }

        JSONObject locationObject = new JSONObject();
        locationObject.put("latitude", object.getLocation().latitude);
        locationObject.put("longitude", object.getLocation().longitude);

        addressObject.put("location", locationObject);
        profileObject.put("address", addressObject);

        addObject.put("profile", profileObject);

        return addObject;
    }

    private static JSONObject removeObjectRequest(GeoObject object) throws JSONException {
        JSONObject remObject = new JSONObject();
        // A removal sends only the name, because the id travels at the top level of the body.
        remObject.put("name", object.getName());
        return remObject;
    }
}

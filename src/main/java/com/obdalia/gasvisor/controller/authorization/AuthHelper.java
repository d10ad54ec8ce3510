package com.obdalia.gasvisor.controller.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.api.request.SecurityApi;
import com.obdalia.gasvisor.api.request.TokenApi;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.util.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Device login. The registration answer {"device":{"deviceId","securityKey"}} is kept in the
 * "GasVisor" preferences, because the device_registration row is only written after the first
 * download, and it is needed again for every new device token.
 */
public class AuthHelper {

    private static final String DEVICE_REGISTRATION = "device_registration";

    /**
     * Registers this device by its ANDROID_ID and logs it in; returns the full "bearer <token>"
     * header, or null on failure.
     */
    public static String registerDevice(Context context) {
        String url = context.getString(R.string.server_url_security) + "devices";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ResponseEntity<String> responseEntity = SecurityApi.post(url, jsonBody, null);
        EventTracker.logEvent(EventTracker.AUTHORIZATION, url, "not required", responseEntity);

        // A null response means no answer arrived; any status other than 200 also counts as
        // failure, and nothing is kept.
        if (responseEntity == null || responseEntity.getStatusCode() != HttpStatus.OK) {
            return null;
        }
        // Kept before logging in, so refreshDeviceToken can retry the login with this registration
        // even if the login below fails.
        getPreferences(context).edit().putString(DEVICE_REGISTRATION, responseEntity.getBody()).apply();
        return login(context, responseEntity.getBody());
    }

    /**
     * Logs the device in again with its kept security key, registering it anew if that fails.
     * The new token is also stored in device_registration; returns the full header or null.
     */
    public static String refreshDeviceToken(Context context) {
        // Without a kept registration, login returns null at once and the device is registered
        // anew.
        String header = login(context, getPreferences(context).getString(DEVICE_REGISTRATION, null));
        if (header == null) {
            header = registerDevice(context);
        }
        if (header != null) {
            // Only the part after the first space is stored, e.g. "bearer abc" stores "abc".
            new AuthorizationService(context).updateAccessToken(header.substring(header.indexOf(' ') + 1));
        }
        return header;
    }

    private static String login(Context context, String deviceRegistration) {
        // A missing registration, or one TokenHelper cannot turn into a request, ends in null
        // without a network call.
        String request = deviceRegistration != null ? TokenHelper.generateDeviceTokenRequest(deviceRegistration) : null;
        if (request == null) {
            return null;
        }
        ResponseEntity<String> responseEntity = TokenApi.authorizationTokenRequest(
                context.getString(R.string.server_url_security), request);
        // A 200 whose body is null or lacks "access_token" ends in the catch below and gives null.
        try {
            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
                return TokenHelper.generateAuthorizationHeader(
                        new JSONObject(responseEntity.getBody()).getString("access_token"));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static SharedPreferences getPreferences(Context context) {
        // Register and refresh must read and write the same file and key.
        return context.getSharedPreferences("GasVisor", Context.MODE_PRIVATE);
    }
}

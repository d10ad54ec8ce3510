/*
 * Runs on the IntentService worker thread: onHandleIntent fetches a registration token for the
 * configured sender id and posts it to the security server's cloud/register endpoint with an
 * authorization header. It then stores the outcome under SENT_TOKEN_TO_SERVER and broadcasts
 * REGISTRATION_COMPLETE locally, whatever the outcome. A 401 answer leads to one device-token
 * refresh and a single retry.
 */
package com.obdalia.gasvisor.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.api.request.SecurityApi;
import com.obdalia.gasvisor.controller.authorization.AuthHelper;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.util.EventTracker;
import com.obdalia.gasvisor.util.QuickstartPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Gets the InstanceID token of this app, sends it to the server, records in the default
 * preferences whether that worked and broadcasts REGISTRATION_COMPLETE.
 */
public class CloudRegistrationService extends IntentService {

    public CloudRegistrationService() {
        super("CloudRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false if any step throws, so a failure is still recorded and broadcast.
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sent = sendRegistrationToServer(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Written on every run, success or not, and before the broadcast, so receivers of
        // REGISTRATION_COMPLETE can already read the flag.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    /**
     * Sent with the device token; after a 401 the device token is refreshed and the request
     * retried once.
     */
    private boolean sendRegistrationToServer(String token) throws JSONException {
        String url = getString(R.string.server_url_security) + "cloud/register";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("token", token);
        // The first attempt uses the stored access token; only a 401 replaces this header.
        String header = TokenHelper.generateAuthorizationHeader(new AuthorizationService(this).getAccessToken());
        ResponseEntity<String> responseEntity = SecurityApi.post(url, jsonBody, header);

        // A null response skips the retry and counts as not sent.
        if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            header = AuthHelper.refreshDeviceToken(this);
            // If the refresh gives no header, the 401 response is kept and the result is false.
            if (header != null) {
                responseEntity = SecurityApi.post(url, jsonBody, header);
            }
        }
        EventTracker.logEvent("CLOUD_REGISTRATION", url, header, responseEntity);
        // Only HTTP 200 counts as sent; any other status, including other 2xx codes, gives false.
        return responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK;
    }
}

/*
 * Requests OAuth tokens from the server's oauth/token endpoint with a form-encoded body, and
 * stores refreshed tokens for a user. SecurityApi and UserApi call refreshTokenRequest after a
 * 401, before their single retry.
 */
package com.obdalia.gasvisor.api.request;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.util.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class TokenApi {

    /**
     * Posts a form built by TokenHelper to the token endpoint; returns null when no response
     * arrives.
     */
    public static ResponseEntity<String> authorizationTokenRequest(String baseUrl, String formBody) {
        // The path is appended directly, so baseUrl must end with a slash.
        String url = baseUrl + "oauth/token";

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("content-type", "application/x-www-form-urlencoded");
        ResponseEntity<String> responseEntity = UserApi.request(url, HttpMethod.POST,
                new HttpEntity<>(formBody, requestHeaders));
        EventTracker.logEvent(EventTracker.AUTHORIZATION, url, "not required", responseEntity);
        return responseEntity;
    }

    /**
     * Exchanges the user's stored refresh token for new tokens and stores them; on failure the
     * stored tokens stay as they were.
     */
    public static void refreshTokenRequest(int userId) {
        String refreshToken = new UserService(ContextWrapper.getActivity()).getRefreshToken(userId);
        // Without a stored refresh token nothing is sent, and the caller's retry reuses the old
        // access token.
        if (refreshToken == null) {
            return;
        }
        ResponseEntity<String> responseEntity = authorizationTokenRequest(
                ContextWrapper.getString(R.string.server_url_security),
                TokenHelper.generateRefreshTokenRequest(refreshToken));
        // Only a 200 is saved. A missing or non-JSON body is printed and ignored, leaving the
        // stored tokens untouched.
        if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
            try {
                TokenHelper.saveUserToken(userId, new JSONObject(responseEntity.getBody()));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}

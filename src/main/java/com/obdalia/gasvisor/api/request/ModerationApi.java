/*
 * Approves or rejects a pending approval identified by apiKey as the logged-in user. It retries
 * once after a token refresh when the first post gives no response or a 401.
 */
package com.obdalia.gasvisor.api.request;

import android.content.Context;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.model.User;
import com.obdalia.gasvisor.util.EventTracker;
import com.obdalia.gasvisor.util.RestResponseErrorHandler;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class ModerationApi {

    public static ResponseEntity<String> confirmChanges(Context context, String apiKey, boolean isConfirm) {
        UserService userService = new UserService(context);
        User user = userService.getAuthorizedUser();
        String header = TokenHelper.generateAuthorizationHeader(userService.getAccessToken(user.getId()));
        // For key 42 with isConfirm true, the URL ends in api/v2/approvals/42/approve; with false
        // it ends in reject.
        String baseURL = context.getString(R.string.server_url) + "api/v2/approvals/" + apiKey + "/";
        baseURL += isConfirm ? "approve" : "reject";
        ResponseEntity<String> responseEntity = postRequest(baseURL, header);

        if (responseEntity == null || responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            TokenApi.refreshTokenRequest(userService.getUserId());
            // The header is rebuilt from the token stored after the refresh, read by the same
            // user's id.
            header = TokenHelper.generateAuthorizationHeader(userService.getAccessToken(user.getId()));
            responseEntity = postRequest(baseURL, header);
        }
        // Logged once, for the final attempt only, with the header that attempt used.
        EventTracker.logEvent("MODERATE", baseURL, header, responseEntity);
        return responseEntity;
    }

    private static ResponseEntity<String> postRequest(String baseURL, String header) {
        JSONObject jsonBody = new JSONObject();
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("Authorization", header);
        ResponseEntity<String> responseEntity = null;
        // The body is always the empty object {} with no content-type set; the action itself lies
        // in the URL.
        HttpEntity<String> requestEntity = new HttpEntity<>(jsonBody.toString(), requestHeaders);
        RestTemplate restTemplateLogin = new RestTemplate(true);
        restTemplateLogin.setErrorHandler(new RestResponseErrorHandler());
        try {
            responseEntity = restTemplateLogin.exchange(baseURL, HttpMethod.POST, requestEntity, String.class);
        } catch (Exception e) {
            // Any failure is printed and turned into null, which confirmChanges treats like a 401.
            e.printStackTrace();
        }
        return responseEntity;
    }
}

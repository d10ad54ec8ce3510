/*
 * Posts a rated comment on a geo object as the logged-in user, and opens a plain GET connection
 * that lists an object's comments. postComment reads the stored access token and sends the request
 * through postCommentRequest. On a missing or 401 response it refreshes the token via TokenApi and
 * tries exactly once more.
 */
package com.obdalia.gasvisor.api.request;

import android.content.Context;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.model.User;
import com.obdalia.gasvisor.util.EventTracker;
import com.obdalia.gasvisor.util.RestResponseErrorHandler;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class CommentsApi {

    public static ResponseEntity<String> postComment(Context context, String message, String rate, String objId) {

        UserService userService = new UserService(context);
        User user = userService.getAuthorizedUser();
        String token = userService.getAccessToken(user.getId());
        // If getAuthorizedUser returns null, user.getId() throws before any request is made.
        ResponseEntity<String> responseEntity = postCommentRequest(context, message, rate, objId, token);

        if (responseEntity == null || responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            TokenApi.refreshTokenRequest(userService.getUserId());
            // The token is reread after the refresh, so the retry carries whatever TokenApi
            // stored; a second 401 is returned to the caller as is.
            token = userService.getAccessToken(userService.getUserId());
            responseEntity = postCommentRequest(context, message, rate, objId, token);
        }
        return responseEntity;
    }

    private static ResponseEntity<String> postCommentRequest(Context context, String message, String rate,
                                                             String objId, String token) {
        ResponseEntity<String> responseEntity;
        String url = context.getString(R.string.server_url) + "comments";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("content", message);
            jsonBody.put("geoObjectId", objId);
            // The rating travels as the string passed in, not as a number; a JSON failure leaves a
            // partial body that is still sent.
            jsonBody.put("rating", rate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("content-type", "application/json; charset=UTF-8");
        String header = TokenHelper.generateAuthorizationHeader(token);
        requestHeaders.set("Authorization", header);
        HttpEntity<String> requestEntity = new HttpEntity<>(jsonBody.toString(), requestHeaders);
        RestTemplate restTemplateLogin = new RestTemplate(true);
        restTemplateLogin.setErrorHandler(new RestResponseErrorHandler());
        // The 401 check in postComment relies on exchange handing back the response instead of
        // throwing for that status.
        responseEntity = restTemplateLogin.exchange(url, HttpMethod.POST, requestEntity, String.class);
        EventTracker.logEvent("COMMENT", url, header, responseEntity);
        return responseEntity;
    }

    public static HttpURLConnection getComments(Context context, String geoObjectId) {
        HttpURLConnection urlConnection = null;
        try {
            // The id is appended to the query without encoding and no Authorization header is set.
            // Any failure returns null; on success the caller receives an already connected
            // connection and owns reading and closing it.
            URL url = new URL(context.getString(R.string.server_url)
                    + "comments/search/geoObjectId?geoObjectId=" + geoObjectId);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
        } catch (Exception e) {
            e.printStackTrace();
            urlConnection = null;
        }
        return urlConnection;
    }
}

/*
 * Builds and sends user-account requests (registration, profile update, lookup by username and the
 * trusted-flag check), and holds the get and request helpers that SecurityApi, TokenApi and
 * UpdatesApi share. Every call ends in request, which builds a new RestTemplate with
 * RestResponseErrorHandler and turns any exception into a null response. personBody shapes the
 * user JSON used by both registration and update; only registration adds the password. Callers map
 * null to a status of their own: 500 for registration, 0 for the profile update.
 */
package com.obdalia.gasvisor.api.request;

import android.content.Context;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.model.User;
import com.obdalia.gasvisor.util.EventTracker;
import com.obdalia.gasvisor.util.RestResponseErrorHandler;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class UserApi {

    /**
     * Registers a new user; returns the HTTP status, or 500 when the server could not be reached.
     */
    public static int userPostRequest(String baseUrl, String deviceId, User user) {
        String url = baseUrl + "users";
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("content-type", "application/json; charset=UTF-8");
        // The deviceId header is sent only when an id is known.
        if (deviceId != null) {
            requestHeaders.set("deviceId", deviceId);
        }
        JSONObject jsonBody = personBody(user);
        try {
            // The password goes only into the registration body; personPutRequest sends personBody
            // without it.
            jsonBody.put("password", user.getPassword());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ResponseEntity<String> responseEntity = request(url, HttpMethod.POST,
                new HttpEntity<>(jsonBody.toString(), requestHeaders));
        EventTracker.logEvent(EventTracker.REGISTRATION, url, "not required", responseEntity);
        // No response is reported as 500, so callers cannot tell it apart from a real server
        // error.
        return responseEntity != null ? responseEntity.getStatusCode().value() : HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * Updates the authorized user's profile; retries once after a token refresh on 401. Returns the
     * HTTP status, or 0 when no response arrives.
     */
    public static int personPutRequest(User user) {
        UserService userService = new UserService(ContextWrapper.getActivity());
        String url = ContextWrapper.getString(R.string.server_url_security) + "users/me";
        // The user id and its access token are read from local storage; the same id is used for
        // the refresh below.
        String header = TokenHelper.generateAuthorizationHeader(userService.getAccessToken(userService.getUserId()));
        ResponseEntity<String> responseEntity = personPut(url, header, user);

        // One retry after refreshing; a second 401 is returned as it is.
        if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            TokenApi.refreshTokenRequest(userService.getUserId());
            header = TokenHelper.generateAuthorizationHeader(userService.getAccessToken(userService.getUserId()));
            responseEntity = personPut(url, header, user);
        }
        EventTracker.logEvent(EventTracker.EDIT_PROFILE, url, header, responseEntity);
        return responseEntity != null ? responseEntity.getStatusCode().value() : 0;
    }

    private static ResponseEntity<String> personPut(String url, String header, User user) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("content-type", "application/json; charset=UTF-8");
        requestHeaders.set("Authorization", header);
        return request(url, HttpMethod.PUT, new HttpEntity<>(personBody(user).toString(), requestHeaders));
    }

    /**
     * Returns the person JSON (username, firstName, lastName, personProfile), or null on any
     * failure.
     */
    public static JSONObject getPersonInfoRequest(String email, String authHeader) {
        JSONObject person = null;
        try {
            String url = ContextWrapper.getString(R.string.server_url_security)
                    + "users/search/findByUsername?username=" + URLEncoder.encode(email, "UTF-8");
            ResponseEntity<String> responseEntity = get(url, authHeader);
            EventTracker.logEvent(EventTracker.AUTHORIZATION, url, authHeader, responseEntity);
            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
                person = new JSONObject(responseEntity.getBody());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return person;
    }

    /**
     * Returns false when there is no response, a status other than 200, a missing body, or no
     * boolean "trusted" field.
     */
    public static boolean isUserTrusted(Context context, String authHeader) {
        boolean trusted = false;
        String url = context.getString(R.string.server_url_security) + "users/me/trusted";
        ResponseEntity<String> responseEntity = get(url, authHeader);
        try {
            if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
                trusted = new JSONObject(responseEntity.getBody()).getBoolean("trusted");
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return trusted;
    }

    /**
     * Sends no content type since there is no body; UpdatesApi also calls it directly within the
     * package.
     */
    static ResponseEntity<String> get(String url, String authHeader) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("Authorization", authHeader);
        return request(url, HttpMethod.GET, new HttpEntity<String>(requestHeaders));
    }

    /**
     * The URL goes in as a URI, so a query that is already encoded is sent unchanged. Every status
     * comes back as a response; null when none arrives.
     */
    static ResponseEntity<String> request(String url, HttpMethod method, HttpEntity<String> requestEntity) {
        ResponseEntity<String> responseEntity = null;
        try {
            RestTemplate restTemplate = new RestTemplate(true);
            restTemplate.setErrorHandler(new RestResponseErrorHandler());
            // URI.create throws IllegalArgumentException on a malformed url, which the catch below
            // turns into null just like a network failure.
            responseEntity = restTemplate.exchange(URI.create(url), method, requestEntity, String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseEntity;
    }

    /**
     * The person JSON as the server returns it; the photo goes to personProfile.images[0].url.
     */
    private static JSONObject personBody(User user) {
        // Rank is always sent. personProfile is added only for a non-empty photo, so a user with
        // photo "" gets a body with no personProfile key at all.
        JSONObject person = new JSONObject();
        try {
            person.put("username", user.getEmail());
            person.put("firstName", user.getFirstName());
            person.put("lastName", user.getLastName());
            person.put("rank", user.getRank());
            if (user.getPhoto() != null && !user.getPhoto().isEmpty()) {
                JSONObject image = new JSONObject();
                image.put("url", user.getPhoto());
                JSONObject profile = new JSONObject();
                profile.put("images", new JSONArray().put(image));
                person.put("personProfile", profile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return person;
    }
}

/*
 * Builds form-encoded bodies for password and refresh-token grants and formats the bearer
 * Authorization header used by the request classes. It also stores returned tokens: device tokens
 * through AuthorizationService and user tokens through UserService, both built from
 * ContextWrapper's activity.
 */
package com.obdalia.gasvisor.api;

import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.db.service.UserService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TokenHelper {

    public static String generateAuthorizationHeader(String accessToken) {
        return "bearer " + accessToken;
    }

    /**
     * Content must hold a device object with deviceId and securityKey; if any of them is missing,
     * the error is printed and null is returned.
     */
    public static String generateDeviceTokenRequest(String content) {
        String request = null;
        try {
            JSONObject jsonObj = new JSONObject(content);
            request = "grant_type=password&scope=read+write&client_id=ITWE_MOBILE_APP&username="
                    + jsonObj.getJSONObject("device").get("deviceId").toString()
                    + "&password="
                    + jsonObj.getJSONObject("device").get("securityKey").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static String generateUserTokenRequest(String userName, String password) {

        // Both values are form-encoded, so a password such as a&b is sent as a%26b and cannot
        // split the body apart.
        return "grant_type=password&scope=read+write&client_id=ITWE_MOBILE_APP&username=" + formEncode(userName)
                + "&password=" + formEncode(password);
    }

    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generateRefreshTokenRequest(String refreshToken) {

        return "grant_type=refresh_token&refresh_token=" + refreshToken;
    }

    public static void saveDeviceAccessToken(String token) {
        // The token must contain a space, as in bearer abc; only the second piece, abc, is stored,
        // and a token without a space makes the indexing throw.
        String[] str = token.split(" ");
        new AuthorizationService(ContextWrapper.getActivity()).updateAccessToken(str[1]);
    }

    public static void saveUserToken(long userId, JSONObject jsonObject) {
        try {
            UserService userService = new UserService(ContextWrapper.getActivity());
            userService.saveAccessToken(userId, jsonObject.getString("access_token"));
            // The access token is saved first, so a response missing refresh_token still keeps the
            // new access token.
            userService.saveRefreshToken(userId, jsonObject.getString("refresh_token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}

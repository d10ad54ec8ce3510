/*
 * Uploads an image file as multipart form data under the user's bearer token and returns the file
 * name taken from the URL the service reports. upload makes a first attempt and at most one retry.
 * After a 401 it first refreshes the token through TokenApi; after any other failure, including no
 * response, it simply tries again.
 */
package com.obdalia.gasvisor.api.request;

import android.content.Context;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.util.RestResponseErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class ImageApi {

    public static String upload(Context context, String imagePath) {
        String url = null;
        ResponseEntity<String> responseEntity = uploadFile(context, imagePath);
        if (isSuccessful(responseEntity)) {
            String responseUrl = responseEntity.getBody();
            url = getUrl(responseUrl);
        } else if (isAuthorizationError(responseEntity)) {
            // No token is passed on; uploadFile rereads the stored token, so the retry carries the
            // refreshed one.
            TokenApi.refreshTokenRequest(new UserService(context).getUserId());
            responseEntity = uploadFile(context, imagePath);
            if (isSuccessful(responseEntity)) {
                String responseUrl = responseEntity.getBody();
                url = getUrl(responseUrl);
            }
        } else {
            responseEntity = uploadFile(context, imagePath);
            if (isSuccessful(responseEntity)) {
                String responseUrl = responseEntity.getBody();
                url = getUrl(responseUrl);
            }
        }
        // Stays null unless one of the attempts returned 200 with a body holding a url field.
        return url;
    }

    private static String getUrl(String responseEntity) {
        String name = null;
        try {
            if (responseEntity != null) {
                JSONObject jsonObject = new JSONObject(responseEntity);
                name = jsonObject.getString("url");
                // Keeps the text after the last slash, so a/b/c.jpg gives c.jpg; a value with no
                // slash is returned whole, since lastIndexOf gives -1.
                name = name.substring(name.lastIndexOf("/") + 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    private static boolean isSuccessful(ResponseEntity<String> responseEntity) {
        // Null counts as neither a success nor an authorization error, which sends upload to the
        // plain retry.
        return responseEntity != null && responseEntity.getStatusCode().value() == 200;
    }

    private static boolean isAuthorizationError(ResponseEntity<String> responseEntity) {
        return responseEntity != null && responseEntity.getStatusCode().value() == 401;
    }

    private static ResponseEntity<String> uploadFile(Context context, String imagePath) {
        UserService userService = new UserService(context);
        // The token is read by the current user id on every call and turned into a bearer header
        // here.
        return uploadFile(imagePath, TokenHelper.generateAuthorizationHeader(userService.getAccessToken(userService.getUserId())));
    }

    private static ResponseEntity<String> uploadFile(String imagePath, String accessToken) {
        ResponseEntity<String> responseEntity = null;
        try {
            Resource resource = new FileSystemResource(imagePath);
            MultiValueMap<String, Object> multiValueMap = new LinkedMultiValueMap<>();
            multiValueMap.add("file", resource);

            HttpHeaders requestHeaders = new HttpHeaders();
            // Sent chunked as multipart form data, with the file resource as the part named file.
            requestHeaders.set("transfer-encoding", "chunked");
            requestHeaders.set("Authorization", accessToken);
            requestHeaders.set("content-type", "multipart/form-data");

            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(multiValueMap, requestHeaders);

            RestTemplate restTemplate = new RestTemplate(true);
            restTemplate.setErrorHandler(new RestResponseErrorHandler());
            responseEntity = restTemplate.exchange(ContextWrapper.getString(R.string.url_image_service), HttpMethod.POST, requestEntity, String.class);
        } catch (ResourceAccessException e) {
            e.printStackTrace();
        }
        return responseEntity;
    }
}

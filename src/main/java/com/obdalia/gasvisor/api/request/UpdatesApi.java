package com.obdalia.gasvisor.api.request;

import android.content.Context;
import android.net.Uri;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.controller.authorization.AuthHelper;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.util.EventTracker;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Every method returns the response body on 200 and null otherwise.
 */
public class UpdatesApi {

    /**
     * The url is used as it is, with its query already encoded.
     */
    public static String getUpdates(Context context, String url) {
        return get(context, EventTracker.DAILY_UPDATE, url);
    }

    /**
     * idsQuery is "ids=key1&ids=key2"; the answer is a JSON array of brands.
     */
    public static String getBrands(Context context, String idsQuery) {
        // idsQuery is appended unencoded, so its values must already be encoded.
        return get(context, EventTracker.DAILY_UPDATE,
                context.getString(R.string.url_update) + "brands/search/byKeys?" + idsQuery);
    }

    /**
     * The answer is one geo object.
     */
    public static String getUpdatesForGeoObject(Context context, String key) {
        return get(context, EventTracker.GEO_UPDATE,
                context.getString(R.string.url_update) + "gobjects/" + Uri.encode(key));
    }

    /**
     * Sends the device token; after a 401 the device token is refreshed and the request retried
     * once.
     */
    private static String get(Context context, String eventName, String url) {
        // These requests use the device token, not a user's token.
        String header = TokenHelper.generateAuthorizationHeader(new AuthorizationService(context).getAccessToken());
        ResponseEntity<String> responseEntity = UserApi.get(url, header);

        if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            // When the refresh gives no header, the 401 response stands, the result is null, and
            // the logged header is null.
            header = AuthHelper.refreshDeviceToken(context);
            if (header != null) {
                responseEntity = UserApi.get(url, header);
            }
        }
        EventTracker.logEvent(eventName, url, header, responseEntity);
        // Any status but 200 gives null, 204 included.
        return responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody() : null;
    }
}

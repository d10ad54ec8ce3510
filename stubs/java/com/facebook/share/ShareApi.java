// Stand-in for the Facebook SDK 4.x share API: the service is not reachable here, so nothing is
// posted. Without an access token the share fails; with one it succeeds locally. The answer comes
// later on the main thread, as the real request's would.
// Stand-in hook (not in the real API): shared() lists the contents it accepted in this process.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareApi {

    private static final List<ShareOpenGraphContent> shared = new ArrayList<>();

    private ShareApi() {
    }

    public static List<ShareOpenGraphContent> shared() {
        return shared;
    }

    public static void share(final ShareOpenGraphContent content, final FacebookCallback<Sharer.Result> callback) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ShareOpenGraphAction action = content.getAction();
                if (token == null) {
                    callback.onError(new FacebookException("No access token"));
                } else if (action == null || action.get(content.getPreviewPropertyName()) == null) {
                    callback.onError(new FacebookException("Preview property is not in the action"));
                } else {
                    shared.add(content);
                    callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }
}

/*
 * Publishes a user's station rating to Facebook as an Open Graph story. shareOnFacebook derives a
 * display name and an address from the GeoObject. It builds a gasvisor:gasstation object with the
 * comment text, rating, brand image URL and coordinates, wraps it in a gasvisor:rate_station
 * action, and posts it with ShareApi. On error the built content is kept on the activity and a
 * login asking for the publish_actions permission is started.
 */
package com.obdalia.gasvisor.manager;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.model.Comment;
import com.obdalia.gasvisor.model.GeoObject;

import java.util.Arrays;

public class SharingManager {

    public static void shareOnFacebook(Comment commentObj, GeoObject geoObject){
        String name = geoObject.getBrand().getName();
        // When the brand name equals this fixed literal, the station's own name is shown instead.
        if (name.equals("Без бренда")) {
            name = geoObject.getName();
        }
        // StringBuffer appends a null street or region as the text null, and the three replaces
        // strip it. For example, street Main St 5 with a null region gives Main St 5 null, which
        // ends as Main St 5 with a trailing space.
        String address = new StringBuffer().append(geoObject.getAddress().getStreet()).append(" ")
                .append(geoObject.getAddress().getRegion()).toString();
        address = address.replace(", null", "");
        address = address.replace("null, ", "");
        address = address.replace("null", "");
        // og:image is built from the image_url resource, then facebook/brand/, the brand image
        // name without .png, /rating/, and the rating. A brand image abc.png gives
        // .../facebook/brand/abc/rating/ followed by the rating.
        ShareOpenGraphObject gasStation = new ShareOpenGraphObject.Builder().putString("fb:app_id", ContextWrapper.getString(R.string.facebook_app_id))
                .putString("og:type", "gasvisor:gasstation")
                .putString("og:title", name + ": " + address)
                .putString("og:description", "\n" + commentObj.getContent() + "\n")
                .putString("og:description", "\n" + commentObj.getContent() + "\n")
                .putString("og:image", new StringBuffer().append(ContextWrapper.getString(R.string.image_url)).append("facebook/brand/")
                        .append(geoObject.getBrand().getImage().replace(".png", ""))
                        .append("/rating/")
                        .append(commentObj.getRating()).toString())
                .putString("og:image:type", "image/png")
                .putString("og:image:width", "100")
                .putString("og:image:height", "100")
                .putString("og:url", ContextWrapper.getString(R.string.gasvisor_web_link))
                .putString("og:rich_attachment", "true")
                .putDouble("gasvisor:rating", commentObj.getRating())
                .putString("gasvisor:name", name)
                .putString("gasvisor:address", address)
                .putDouble("place:location:latitude", geoObject.getLocation().latitude)
                .putDouble("place:location:longitude", geoObject.getLocation().longitude)
                .build();
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder().setActionType("gasvisor:rate_station")
                .putBoolean("fb:explicitly_shared", true)
                .putObject("gas_station", gasStation)
                .build();
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("gas_station")
                .setAction(action)
                .build();
       // The success and cancel callbacks are empty; only errors get handling.
       ShareApi.share(content, new FacebookCallback<Sharer.Result>() {

           @Override
           public void onSuccess(Sharer.Result result) {

           }

           @Override
           public void onCancel() {

           }

           @Override
           public void onError(FacebookException e) {
               e.printStackTrace();
               // The content is stored on the activity before the login starts, so it stays
               // reachable after the permission request.
               ContextWrapper.getActivity().setShareOpenGraphContent(content);
               LoginManager.getInstance().logInWithPublishPermissions(ContextWrapper.getActivity(), Arrays.asList("publish_actions"));
           }
       } );
    }
}

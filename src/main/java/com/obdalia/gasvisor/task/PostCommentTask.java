/*
 * Posts a comment with a rating for a station, may share it on Facebook, and closes the rating
 * fragment. doInBackground sends the request, parses the body into a Comment and records the
 * status in a field that onPostExecute passes to handleStatusCode. On 201 the comment is stored
 * locally and added to the open station's comment list. Every outcome ends by cancelling the
 * dialog and removing the fragment.
 */
package com.obdalia.gasvisor.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.request.CommentsApi;
import com.obdalia.gasvisor.db.service.CommentService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.RateStationFragment;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.manager.SharingManager;
import com.obdalia.gasvisor.model.Comment;
import com.obdalia.gasvisor.model.GeoObject;

import java.net.HttpURLConnection;

import org.springframework.http.ResponseEntity;

public class PostCommentTask extends AsyncTask<String, Void, Comment> {
    private ProgressDialog dialog;
    /**
     * Stays 0 when no response arrived, which shows the generic trouble toast.
     */
    private int statusCode = 0;
    private RateStationFragment fragment;
    private boolean postOnFacebook;

    public PostCommentTask(RateStationFragment fragment, boolean postOnFacebook) {
        this.fragment = fragment;
        // Decided once at construction: sharing needs both the caller's request and a current
        // Facebook access token.
        this.postOnFacebook = postOnFacebook && AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    protected void onPreExecute(){
        dialog = ProgressDialog.show(fragment.getActivity(), "", fragment.getString(R.string.sending), true);
    }

    @Override
    protected Comment doInBackground(String... arg){
        // Arguments are comment text, rating and station id, in that order.
        String comment = arg[0];
        String rating = arg[1];
        String stationId = arg[2];

        Comment result = null;

        ResponseEntity<String> entity = CommentsApi.postComment(fragment.getActivity(), comment, rating, stationId);
        if (entity != null) {
            statusCode = entity.getStatusCode().value();
            try {
                // The body is parsed whatever the status, so result can be an error body mapped to
                // a Comment, or null if parsing fails.
                result = new Gson().fromJson(entity.getBody(), Comment.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            // Sharing runs in the background before the status is checked; postOnFacebook skips
            // only a null comment.
            if (postOnFacebook) {
                postOnFacebook(result, stationId);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(final Comment result){
        handleStatusCode(statusCode, result);
    }

    private void handleStatusCode(int code, Comment comment) {
        switch (code) {
            case HttpURLConnection.HTTP_CREATED:
                onSuccess(comment);
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                DialogManager.cancelableDialog(fragment.getString(R.string.auth_error));
                break;

            case 500:
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.no_connection_with_server), Toast.LENGTH_SHORT).show();
                break;

            default:
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.some_troubles), Toast.LENGTH_SHORT).show();
                break;
        }

        if (dialog != null) {
            dialog.cancel();
        }

        // The rating fragment is removed after success and failure alike.
        NavigationManager.removeFragment(fragment);
    }

    /**
     * Any exception, for example when no fragment has the station tag, is only logged. The local
     * insert runs first, so it may already be done when the list update fails.
     */
    private void onSuccess(Comment comment) {
        try {
            FragmentManager fm = fragment.getActivity().getSupportFragmentManager();

            StationFragment stationFragment = (StationFragment) fm.findFragmentByTag(fragment.getString(R.string.station_fragment));

            CommentService commentService = new CommentService(fragment.getActivity());
            commentService.insert(comment);
            stationFragment.getController()
                    .getPagerAdapter()
                    .getCommentsFragment()
                    .getController().addComment(comment);

            stationFragment.getController().checkForUpdates();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postOnFacebook(Comment comment, String stationId) {
        if (comment != null) {
            GeoObjectService geoObjectService = new GeoObjectService(fragment.getActivity());
            // The station is read from the local database by the id used in the request.
            GeoObject geoObject = geoObjectService.getByKey(stationId);

            SharingManager.shareOnFacebook(comment, geoObject);
        }
    }
}

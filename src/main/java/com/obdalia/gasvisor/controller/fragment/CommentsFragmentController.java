/*
 * Shows the comments for one station: cached comments from the local database appear first, then,
 * when online, a background task fetches fresh ones, stores them and rebuilds the list. A floating
 * rate button and a connection alert hide on downward flings and return on drags. The responseCode
 * field links the fetch to the alert: it starts at 0, and only a 200 reply keeps the alert hidden.
 * Tapping the rate button opens the rating screen only for a signed-in user.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.CommentsAdapter;
import com.obdalia.gasvisor.api.request.CommentsApi;
import com.obdalia.gasvisor.api.response.ResponseHelper;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.view.BtnAnimController;
import com.obdalia.gasvisor.db.service.CommentService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.RateStationFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Comment;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.util.JSONParser;
import com.software.shell.fab.ActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class CommentsFragmentController implements View.OnClickListener {

    private Context context;
    private GeoObject station;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView noComments;
    /**
     * Index taken from the fragment arguments; here it is only passed on to RateStationFragment.
     */
    private int position;
    /**
     * Current list; it starts empty, then holds the cached rows and later the fetched result, and
     * the background task falls back to it.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private CommentsAdapter adapter;
    private BtnAnimController animController;
    private TextView connectionAlert;
    /**
     * Status of the last comments request; it stays 0 when no request ran or the connection failed
     * before a reply, and showConnectionAlert treats 0 as not 200.
     */
    private int responseCode = 0;

    public CommentsFragmentController(View rootView, Context context, Bundle bundle) {

        this.context = context;

        // Views are bound before displayComments runs because it writes to them, and station is
        // read before that call because its key is needed.
        init(rootView);

        station = bundle.getParcelable("gasStation");
        position = bundle.getInt("position");

        displayComments();
    }

    private void init(View rootView) {

        recyclerView = (RecyclerView) rootView.findViewById(R.id.comments_recyclerView);
        noComments = (TextView) rootView.findViewById(R.id.no_comments);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        ActionButton buttonRate = (ActionButton) rootView.findViewById(R.id.button_add_comment);

        connectionAlert = (TextView) rootView.findViewById(R.id.comments_alert);

        animController = new BtnAnimController(buttonRate);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        buttonRate.setOnClickListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // A dy above 1 while settling is a fling toward later items, so the button
                // animates out and the alert hides; a dy below 1 while dragging brings both back,
                // and scrolls in any other state leave them alone.
                if (dy > 1 && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {

                    animController.startAnim(AnimationUtils.loadAnimation(context, R.anim.anim_out), View.GONE);

                    showConnectionAlert(View.GONE);

                } else if (dy < 1 && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {

                    animController.startAnim(AnimationUtils.loadAnimation(context, R.anim.anim_in), View.VISIBLE);

                    showConnectionAlert(View.VISIBLE);
                }
            }
        });
    }

    private void displayComments() {

        CommentService commentService = new CommentService(context);
        // Cached rows for this station are shown at once, before any network work, so the screen
        // has content offline.
        comments = commentService.getAll(station.getKey());
        updateAdapter(comments);

        if (InternetController.isInternetConnection()) {

            getCommentsJson(station.getKey());

        } else showConnectionAlert(View.VISIBLE);
    }

    public void updateAdapter(ArrayList<Comment> comments) {

        // An empty list shows the "no comments" label, and a null list hides it like a non-empty
        // one; each call builds a new adapter rather than updating the old one.
        if (comments != null && comments.size() == 0) {

            noComments.setVisibility(View.VISIBLE);

        } else {

            noComments.setVisibility(View.GONE);
        }

        adapter = new CommentsAdapter(comments);
        recyclerView.setAdapter(adapter);
    }

    public void addComment(Comment comment) {

        noComments.setVisibility(View.GONE);
        // Relies on the adapter that displayComments sets during construction; the list then
        // scrolls back to position 0.
        adapter.addComment(comment);
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View v) {

        UserService userService = new UserService(context);

        // Both an empty user table and the lack of an authorized user lead to the alert instead of
        // the rating screen.
        if (userService.getAll().size() == 0 || userService.getAuthorizedUser() == null) {

            DialogManager.onlyForAuthorizedAlert();

        } else {

            RateStationFragment rateStationFragment = new RateStationFragment();
            Bundle bundle = new Bundle();
            bundle.putString("geoObjectId", station.getKey());
            bundle.putInt("position", position);
            rateStationFragment.setArguments(bundle);

            NavigationManager.addFragment(rateStationFragment, context.getString(R.string.rate_station_fragment));
        }
    }

    private void getCommentsJson(final String geoObjectId) {

        AsyncTask<Void, Void, ArrayList<Comment>> task = new AsyncTask<Void, Void, ArrayList<Comment>>() {

            @Override
            protected void onPreExecute() {

                // The spinner appears only when the label is visible, that is when the cached list
                // was empty; with cached comments on screen the fetch runs without a spinner.
                if (noComments.getVisibility() == View.VISIBLE) {

                    progressBar.setVisibility(View.VISIBLE);
                    noComments.setVisibility(View.GONE);
                }
            }

            @Override
            protected ArrayList<Comment> doInBackground(Void... params) {

                ArrayList<Comment> comments = CommentsFragmentController.this.comments;
                HttpURLConnection mHttpURLConnection;

                try {

                    mHttpURLConnection = CommentsApi.getComments(context, geoObjectId);
                    // The status is recorded before parsing, so a non-200 reply whose body fails
                    // to parse keeps the cached list but still lets the alert show.
                    responseCode = mHttpURLConnection.getResponseCode();
                    comments = JSONParser.parseComments(new JSONObject(ResponseHelper.getResponse(mHttpURLConnection)));

                    CommentService commentService = new CommentService(context);
                    // Fetched comments are handed to CommentService.addAll under the station key;
                    // if this step throws, the parsed list is still returned.
                    commentService.addAll(comments, geoObjectId);

                } catch (Exception e) {
                    // On any failure before parsing completes, the cached list is returned, so
                    // the comments already on screen stay.
                    e.printStackTrace();
                }

                return comments;
            }

            @Override
            protected void onPostExecute(ArrayList<Comment> result) {

                comments = result;

                progressBar.setVisibility(View.GONE);

                // Passing VISIBLE shows the alert only when responseCode is not 200, so a
                // successful fetch leaves it hidden.
                showConnectionAlert(View.VISIBLE);

                updateAdapter(result);
            }
        };

        task.execute();
    }

    public void showConnectionAlert(int visibility) {

        // Example: offline, responseCode is still 0, so the alert shows; after a 200 reply the
        // call does nothing, whatever visibility is passed.
        if (responseCode != 200) {

            connectionAlert.setVisibility(visibility);
        }
    }
}

/*
 * Runs the rate-a-station form: a star rating, a comment box with a remaining-character counter,
 * and a checkbox for sharing through Facebook. The constructor reads the station id from the
 * fragment arguments and wires the widgets, and the checkbox state is stored through InfoService.
 * Sending hides the keyboard, then checks authorization, connectivity and that the input is not
 * empty. It then logs the event and posts the comment, rating and station id through
 * PostCommentTask.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.RateStationFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.task.PostCommentTask;

public class RateStationController implements View.OnClickListener {

    /**
     * The counter shows this value minus the text length, for example 25 characters show 115;
     * nothing in this class caps the input itself.
     */
    private int maxEms = 140;
    private CheckBox checkBox;
    private EditText commentEditText;
    private RateStationFragment fragment;
    private RatingBar ratingBar;
    private String geoObjectId;
    private TextView textCounter;

    public RateStationController(View root, RateStationFragment fragment) {
        this.fragment = fragment;
        geoObjectId = fragment.getArguments().getString("geoObjectId");
        init(root);
    }

    private void init(View view) {
        ratingBar = (RatingBar) view.findViewById(R.id.station_rating_bar);

        // On API 21 and below, the rating bar's progress drawable is tinted blue_main in code.
        if (Build.VERSION.SDK_INT <= 21) {
            Drawable progress = ratingBar.getProgressDrawable();
            DrawableCompat.setTint(progress, ContextWrapper.getColor(R.color.blue_main));
        }

        commentEditText = (EditText) view.findViewById(R.id.comment_editText);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        textCounter = (TextView) view.findViewById(R.id.textCounter);

        // Without a current Facebook token the checkbox is hidden, but it can still be checked
        // from the stored setting below, and its state is still used in validation and sent.
        if (AccessToken.getCurrentAccessToken() == null)
            checkBox.setVisibility(View.GONE);

        final InfoService infoService = new InfoService(fragment.getActivity());
        // Restores the last sharing choice; the listener is attached afterwards, so this restore
        // does not write the value back.
        if (infoService.isFbActive())
            checkBox.setChecked(true);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                infoService.setFbActive(b);
            }
        });

        // Any editor action, such as the keyboard's done key, only hides the keyboard and consumes
        // the event.
        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                NavigationManager.hideKeyboard();
                return true;
            }
        });

        // All three callbacks recompute the counter. In beforeTextChanged, s is the text before
        // the edit, so the shown value ends up coming from the later two callbacks.
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textCounter.setText(Integer.toString(maxEms - s.length()));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textCounter.setText(Integer.toString(maxEms - s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                textCounter.setText(Integer.toString(maxEms - s.length()));
            }
        });

        view.findViewById(R.id.send_comment_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_comment_button:
                prepareComment();
                break;
        }
    }

    private void prepareComment() {
        NavigationManager.hideKeyboard();
        if (new UserService(fragment.getActivity()).isUserAuthorized()) {
            if (InternetController.isInternetConnection()) {
                // Because && binds tighter than ||, a comment is required when sharing is checked,
                // or when the rating is 0. For example, 4 stars with the box unchecked and no
                // comment is sent, while 0 stars with no comment shows the error.
                if ((checkBox.isChecked() && commentEditText.getText().toString().isEmpty())
                        || ratingBar.getRating() == 0 && commentEditText.getText().toString().isEmpty()) {
                    commentEditText.setError(fragment.getString(R.string.empty_field));
                } else
                    postComment();
            } else
                DialogManager.internetConnectionAlert(true, fragment.getString(R.string.no_internet_connection));
        } else
            DialogManager.onlyForAuthorizedAlert();
    }

    private void postComment() {
        String comment = commentEditText.getText().toString();
        // The float rating is sent as text, such as "4.0" or "3.5".
        String grate = String.valueOf(ratingBar.getRating());
        boolean isChecked = checkBox.isChecked();
        FlurryTracker.rateEvent(comment, grate, isChecked, geoObjectId);
        new PostCommentTask(fragment, isChecked)
                .execute(comment, grate, geoObjectId);
    }
}

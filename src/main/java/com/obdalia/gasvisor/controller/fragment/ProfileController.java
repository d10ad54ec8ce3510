/*
 * Fills the profile screen with the authorized user from UserService (full name, email and photo)
 * and opens the sign-up form when update profile is tapped. If no user is authorized, the views
 * keep their layout defaults.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.SignInFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.User;

public class ProfileController implements View.OnClickListener {
    private View view;
    private FragmentActivity activity;
    private User user;



    public ProfileController(View view, FragmentActivity activity) {
        this.view = view;
        this.activity = activity;
        user = new UserService(activity).getAuthorizedUser();
        init();
    }

    private void init() {
        TextView userName = (TextView) view.findViewById(R.id.user_name);
        TextView email = (TextView) view.findViewById(R.id.email);
        ImageView itemPhoto = (ImageView) view.findViewById(R.id.account_photo);
        itemPhoto.setOnClickListener(this);
        TextView updateProfile = (TextView) view.findViewById(R.id.update_profile);
        updateProfile.setOnClickListener(this);

        if (user != null) {
            // A user whose rank equals the Facebook junior rank string does not see the
            // update-profile link; a null rank keeps it visible.
            if (user.getRank() != null && user.getRank().equals(activity.getString(R.string.rank_facebook_junior)))
                updateProfile.setVisibility(View.GONE);
            // Joins the names with one space, for example "Ann" and "Lee" give "Ann Lee"; a null
            // part is appended as the text "null".
            userName.setText(new StringBuffer()
                    .append(user.getFirstName()).append(" ").append(user.getLastName()).toString());
            email.setText(user.getEmail());
            BitmapController.loadProfileBitmap(activity, user.getPhoto(), itemPhoto);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_profile:
                // Opens the same SignInFragment form that the registration screen uses for
                // sign-up.
                NavigationManager
                        .addFragment(new SignInFragment(), activity
                                .getString(R.string.sign_up_with_gasvisor));
                break;
        }
    }
}

/*
 * Routes activity-level events to the matching fragment or service. checkActivityAction handles
 * incoming VIEW links. onActivityResult passes camera, gallery and logo-picker results to a
 * SignInFragment or CreateGobjectFragment, which it finds by tag. The two check methods test
 * whether an intent can be resolved and whether Google Play services can be used. Every method is
 * static and keeps no state.
 */
package com.obdalia.gasvisor.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.api.request.SecurityApi;
import com.obdalia.gasvisor.controller.CameraController;
import com.obdalia.gasvisor.controller.view.ImageController;
import com.obdalia.gasvisor.fragment.CreateGobjectFragment;
import com.obdalia.gasvisor.fragment.LoginFragment;
import com.obdalia.gasvisor.fragment.SignInFragment;

import java.io.File;
import java.util.List;

public class ActivityManager {

    /**
     * Only ACTION_VIEW intents are handled. If any path segment equals "done", the login fragment
     * is opened; otherwise the first segment is sent to SecurityApi.confirmationRequest. A URI
     * with no path segments makes get(0) throw, and the exception is caught and printed, so
     * nothing else happens.
     */
    public static void checkActivityAction(Context context, Intent intent){
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            List<String> segments = intent.getData().getPathSegments();
            if (segments.contains("done")){
                NavigationManager.addFragment(new LoginFragment(), context.getString(R.string.login_with_gasvisor_fragment));
            } else
                try {
                    SecurityApi.confirmationRequest(segments.get(0));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Every branch requires RESULT_OK and a request code that matches an integer resource; any
     * other result is ignored. The target fragment is looked up by its tag, and the branch does
     * nothing when the fragment is absent.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, FragmentActivity activity){
        // The camera branch does not read data. The photo is taken to be the file that
        // CameraController.getLastModifiedFile picks from the gasVisor folder on external storage.
        if (requestCode == activity.getResources().getInteger(R.integer.REQUEST_CODE_CAMERA) && resultCode == Activity.RESULT_OK) {
            SignInFragment fragment = (SignInFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.sign_up_with_gasvisor));
            // Only a sign-up fragment that is currently visible is updated, so a result that
            // arrives after the user has left that screen is dropped.
            if (fragment != null && fragment.isVisible())
                fragment.getController().setAccountPhotoView(CameraController.getLastModifiedFile(new File(Environment.getExternalStorageDirectory() + "/gasVisor/")).getAbsolutePath());
        } else
        if (requestCode == activity.getResources().getInteger(R.integer.REQUEST_CODE_GALLERY) && resultCode == Activity.RESULT_OK && data != null) {
            SignInFragment fragment = (SignInFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.sign_up_with_gasvisor));
            if (fragment != null && fragment.isVisible())
                fragment.getController().setAccountPhotoView(ImageController.getImageFromGallery(data.getData(), activity));
        } else if (requestCode == activity.getResources().getInteger(R.integer.REQUEST_CODE_CHOOSE_LOGO) && resultCode == Activity.RESULT_OK && data != null) {
            // The logo result is forwarded unchanged to the brand dialog. The fragment, its
            // controller and the dialog are each checked for null before the call.
            CreateGobjectFragment fragment = (CreateGobjectFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.create_gobject_fragment));
            if(fragment != null && fragment.getController() != null && fragment.getController().getBrandDialog() != null)
                fragment.getController().getBrandDialog().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * resolveActivity returns null when no installed activity matches the intent, so this reports
     * whether the intent has a target before it is started.
     */
    public static boolean canHandleIntent(Context context, Intent intent){
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Returns true only when Play services report SUCCESS. On an error the user can resolve, it
     * shows the library's error dialog with request code 9000; on any other error it finishes the
     * activity. Both failure paths return false.
     */
    public static boolean checkPlayServices(MainActivity activity) {
        int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }
}

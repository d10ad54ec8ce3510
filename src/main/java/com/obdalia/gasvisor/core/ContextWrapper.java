/*
 * Keeps the running MainActivity in a static field. Static methods expose its strings, colours,
 * fragment back stack, version name and runtime permission checks to code that has no Context.
 * setActivity, called directly or through the constructor, must run before any other method, since
 * each one uses the stored activity.
 */
package com.obdalia.gasvisor.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.facebook.share.model.ShareOpenGraphContent;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.util.FragmentExtended;

import java.util.EmptyStackException;

/**
 * <div class="ru">
 *
 * Класс-обертка, служащий для взаиморедействия с Activity и ресурсами
 *
 * </div>
 */

public class ContextWrapper {

    /**
     * Shared by every static method and replaced on each setActivity call.
     */
    private static MainActivity activity;
    private static ShareOpenGraphContent shareOpenGraphContent;

    public ContextWrapper(MainActivity activity) {
        setActivity(activity);
    }

    public static MainActivity getActivity() {
        return activity;
    }

    public static Resources getResources() {
        return activity.getResources();
    }

    public static void setActivity(MainActivity activity) {
        ContextWrapper.activity = activity;
    }

    public static String getString(int resId) {
        return activity.getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(activity, resId);
    }

    public static void addFragmentToStack(FragmentExtended fragment) {
        activity.getFragments().push(fragment);
    }

    /**
     * Pops the activity's fragment stack. When the stack is empty it returns the map fragment from
     * MapFragment.getMapFragment instead of throwing.
     */
    public static FragmentExtended getLastFragmentAndRemove() {
        try {
            return (FragmentExtended) activity.getFragments().pop();
        } catch (EmptyStackException e) {
            return MapFragment.getMapFragment();
        }
    }

    /**
     * Same fallback as getLastFragmentAndRemove, but leaves the top entry in place.
     */
    public static FragmentExtended getLastFragment() {
        try {
            return (FragmentExtended) activity.getFragments().peek();
        } catch (EmptyStackException e) {
            return MapFragment.getMapFragment();
        }
    }

    /**
     * Returns the package's versionName, or an empty string when the lookup throws.
     */
    public static String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        if (pInfo != null) {
            version = pInfo.versionName;
        }
        return version;
    }

    /**
     * Returns true when GET_ACCOUNTS is not yet granted, meaning a request is needed. Below API 23
     * permissions are granted at install, so it returns false.
     */
    public static boolean checkAccountPermission(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasAccountPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);

            return hasAccountPermission != PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public static void requestAccountPermission(Activity activity) {
        // Uses request code 0, the same code as requestStoragePermission.
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.GET_ACCOUNTS}, 0);
    }

    /**
     * True when either CAMERA or READ_EXTERNAL_STORAGE is missing; always false below API 23.
     */
    public static boolean checkStoragePermission(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            int hasStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            return hasCameraPermission != PackageManager.PERMISSION_GRANTED || hasStoragePermission != PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
    }

    /**
     * First reloads stations for the map's visible region, if the map fragment and its controller
     * exist. Then it refreshes the tabs fragment, found by a tag held in a string resource, when
     * that fragment is attached.
     */
    public static void refreshContent(){
        if(MapFragment.getMapFragment() != null && MapFragment.getMapFragment().getController() != null)
            MapFragment.getMapFragment().getController().searchStationsForVisibleRegion(false, null);
        TabsFragment fragment = (TabsFragment)getActivity().getSupportFragmentManager().findFragmentByTag(ContextWrapper.getString(R.string.tabs_fragment));
        if(fragment != null && fragment.getController() != null)
            fragment.getController().refreshContent();
    }
}

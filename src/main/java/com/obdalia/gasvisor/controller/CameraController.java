/*
 * Starts the system camera so the picture is written to a time-named file under a fixed storage
 * path, and separately picks the most recently modified entry of a directory.
 */
package com.obdalia.gasvisor.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.obdalia.gasvisor.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraController {

    public static void launchCamera(final FragmentActivity activity) {
        try {
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera app write the full image to this file URI instead of
            // returning only a small bitmap in the result.
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getOutputCameraFile()));
            // The result comes back to the activity's onActivityResult under the request code read
            // from resources.
            activity.startActivityForResult(pictureIntent, activity.getResources().getInteger(R.integer.REQUEST_CODE_CAMERA));
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the capture action, so the user gets a short
            // toast instead.
            Toast.makeText(activity, activity.getString(R.string.camera_does_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    private static File getOutputCameraFile() {
        // The name carries only the time of day, so a capture at 14:05:09 on any day is named
        // IMG_140509.jpg.
        File path = new File(new StringBuilder("").
                append("/mnt/sdcard/gasVisor/IMG_").
                append(new SimpleDateFormat("HHmmss").format(new Date())).append(".jpg").toString());

        return path;
    }

    public static File getLastModifiedFile(File dir) {
        // Needs dir to be a readable directory with at least one entry, since files[0] seeds the
        // search.
        File[] files = dir.listFiles();
        File lastModifiedFile = files[0];
        for (File file : files) {
            // The strict comparison keeps the earliest listed file when modification times tie.
            if (lastModifiedFile.lastModified() < file.lastModified()) {
                lastModifiedFile = file;
            }
        }

        return lastModifiedFile;
    }

}

/*
 * Shows a list that lets the user take a photo with the camera or pick one from the gallery, on
 * the activity that ContextWrapper reports as current. The camera choice goes to
 * CameraController.launchCamera. The gallery choice starts an ACTION_PICK intent with
 * REQUEST_CODE_GALLERY, so the picked image comes back to that activity's onActivityResult.
 */
package com.obdalia.gasvisor.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.CameraController;
import com.obdalia.gasvisor.core.ContextWrapper;

public class ChoosePhotoDialog {

    public static void chooseFromDialog() {

        new AlertDialog.Builder(ContextWrapper.getActivity()).setTitle(R.string.choose_photo_from)
                .setItems(new String[]{ContextWrapper.getString(R.string.camera), ContextWrapper.getString(R.string.gallery)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent galleryIntent;
                        // which is the index of the tapped item: 0 is the camera and 1 is the
                        // gallery. The order of the items array must match these cases.
                        switch (which) {
                            case 0:
                                CameraController.launchCamera(ContextWrapper.getActivity());
                                dialog.dismiss();
                                break;
                            case 1:
                                galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                ContextWrapper.getActivity().startActivityForResult(galleryIntent, ContextWrapper.getActivity().getResources().getInteger(R.integer.REQUEST_CODE_GALLERY));
                                dialog.dismiss();
                                break;
                        }

                    }

                }).setCancelable(true).show();
    }
}

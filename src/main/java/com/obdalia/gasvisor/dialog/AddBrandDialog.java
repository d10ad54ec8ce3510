/*
 * Dialog fragment where the user enters a brand name and optionally picks a logo image from the
 * gallery. A picked image is accepted in onActivityResult only if its file is at most 1000 KB, and
 * the accepted path is kept in imagePath. Save builds a Brand from the current name and path. If
 * isDataValid passes, the dialog hands a Brand to the listener and dismisses itself. The listener
 * must be set through setOnBrandCreatedListener before Save is pressed, because onClick calls it
 * with no null check. onDestroy removes the fragment from NavigationManager.
 */
package com.obdalia.gasvisor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.controller.view.ImageController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.FileManager;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Brand;

public class AddBrandDialog extends DialogFragment implements View.OnClickListener {

    private TextView itemAlert;
    private EditText itemName;
    private ImageView itemLogo;

    /**
     * Holds the accepted logo path. It is null until a gallery pick of at most 1000 KB succeeds,
     * and is set back to null when a later pick is too large.
     */
    private String imagePath;

    private AddBrandDialog.OnBrandCreatedListener listener;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets its content view, which is
        // why it is done here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_brand, container);
        init(view);
        return view;
    }


    private void init(View view) {
        itemLogo = (ImageView) view.findViewById(R.id.item_icon);
        itemName = (EditText) view.findViewById(R.id.item_name);
        itemAlert = (TextView) view.findViewById(R.id.item_alert);

        itemLogo.setOnClickListener(this);
        view.findViewById(R.id.item_save).setOnClickListener(this);
        view.findViewById(R.id.item_cancel).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.item_cancel:
                // Cancel dismisses the fragment; its onDestroy also unregisters it from
                // NavigationManager.
                dismiss();
                break;

            case R.id.item_save:
                // getName marks the field with an error and yields null when the text is empty.
                // Text made only of spaces passes this check.
                Brand item = createItem();
                if (item.isDataValid()) {
                    // createItem runs again here, so the listener gets a second Brand built from
                    // the same current fields, not the instance that was validated.
                    listener.onBrandCreated(createItem());
                    dismiss();
                }
                break;

            case R.id.item_icon:
                if (ContextWrapper.checkStoragePermission(ContextWrapper.getActivity())) {
                    ContextWrapper.requestStoragePermission(ContextWrapper.getActivity());
                }
                final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The pick is started from the activity, not from this fragment. The fragment's
                // onActivityResult therefore sees the result only if the activity passes it on.
                ContextWrapper.getActivity().startActivityForResult(galleryIntent, getResources().getInteger(R.integer.REQUEST_CODE_CHOOSE_LOGO));
                break;
        }
    }

    private String getName() {
        String name = itemName.getText().toString();
        if (name.length() == 0 || name.isEmpty()) {
            itemName.setError(getString(R.string.empty_field));
            name = null;
        }

        return name;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_CHOOSE_LOGO) && resultCode == Activity.RESULT_OK && (data != null)) {
            String path = ImageController.getImageFromGallery(data.getData(), getActivity());
            // Files up to 1000 KB are shown as the logo. A larger file hides nothing else: it
            // shows the alert, restores the placeholder background and clears any earlier accepted
            // path.
            if (FileManager.getFileSizeInKb(path) <= 1000L) {
                imagePath = path;
                // Removes the placeholder background so the chosen bitmap is not drawn over it.
                itemLogo.setBackgroundResource(0);
                BitmapController.displayBitmapFromFile(getContext(), imagePath, itemLogo);
                itemAlert.setVisibility(View.GONE);
            } else {
                itemAlert.setVisibility(View.VISIBLE);
                itemLogo.setImageBitmap(null);
                itemLogo.setBackgroundResource(R.drawable.item_photo_add);
                imagePath = null;
            }
        }
    }

    private Brand createItem() {
        return new Brand(null, getName(), imagePath);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss listener keeps the dialog's teardown from
        // calling back into the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        if (getDialog() != null && getRetainInstance()) getDialog().setOnDismissListener(null);

        NavigationManager.removeDialogFragment(this);
        super.onDestroy();
    }

    public interface OnBrandCreatedListener {

        void onBrandCreated(Brand brand);
    }

    public void setOnBrandCreatedListener(AddBrandDialog.OnBrandCreatedListener listener) {
        this.listener = listener;
    }
}

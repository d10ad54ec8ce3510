/*
 * Asks the user to name a map point and save it as a favourite place. The constructor stores the
 * point and the two map controls, then builds and shows the dialog straight away. The message
 * shows the address looked up for the point, and a single-line text field collects the name. The
 * positive button builds a Place from that address, the typed name and the point, saves it for the
 * current user and hides both controls. Either button first hides the soft keyboard if the field
 * was tapped.
 */
package com.obdalia.gasvisor.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.LocationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Address;
import com.obdalia.gasvisor.model.Place;
import com.software.shell.fab.ActionButton;

public class PlaceDialog {
    /**
     * Set when the text field is tapped and never reset, so a button handler knows whether the
     * keyboard may be open.
     */
    private boolean isKeyboard = false;
    private LatLng latLng;
    private EditText input;
    private ImageView placeBtn;
    private ActionButton saveBtn;

    public PlaceDialog(LatLng latLng, ImageView placeBtn, ActionButton saveBtn) {
        this.latLng = latLng;
        this.placeBtn = placeBtn;
        this.saveBtn = saveBtn;
        // Because building also shows the dialog, creating a PlaceDialog is enough to display it.
        buildDialog();
    }

    public void buildDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ContextWrapper.getActivity());
        Address address = LocationController.getAddress(latLng);
        // When the lookup returns null, both the message and the saved place's address fall back
        // to an empty string.
        final String placeAddress = address == null ? "" : address.toString();
        alertDialog.setTitle(ContextWrapper.getString(R.string.what_is_this_place));
        alertDialog.setMessage(placeAddress);

        // Must run before any click, because onPositiveButtonClick reads the input field that
        // buildInputView assigns.
        alertDialog.setView(buildInputView());

        alertDialog.setPositiveButton(ContextWrapper.getString(R.string.add_to_favourites), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onPositiveButtonClick(dialog, placeAddress);
            }
        });

        alertDialog.setNegativeButton(ContextWrapper.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onNegativeBtnClick(dialog);
            }
        });
        alertDialog.show();
    }

    private void onNegativeBtnClick(DialogInterface dialog) {
        if (isKeyboard) {
            NavigationManager.hideKeyboardFromDialog();
        }
        dialog.cancel();
    }

    private void onPositiveButtonClick(DialogInterface dialog, String placeAddress) {
        if (isKeyboard) {
            NavigationManager.hideKeyboardFromDialog();
        }
        // The name is taken as typed, so an empty field gives a place with an empty name.
        Place place = new Place(-1, placeAddress, input.getText().toString(), latLng);
        // When savePlace returns false, the already-saved toast is shown and the dialog cancelled;
        // in both outcomes the two lines below still hide the controls.
        if (!new GeoObjectService(ContextWrapper.getActivity()).savePlace(place, new UserService(ContextWrapper.getActivity()).getUserId())) {
            Toast.makeText(ContextWrapper.getActivity(), ContextWrapper.getString(R.string.place_already_saves), Toast.LENGTH_SHORT).show();
            dialog.cancel();
        }
        placeBtn.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);
    }

    private View buildInputView() {
        input = new EditText(ContextWrapper.getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so this is 20 px on the left, top and right, not scaled by
        // density.
        lp.setMargins(20, 20, 20, 0);
        input.setLayoutParams(lp);
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Only a click on the field sets the flag; focus gained any other way leaves it false.
        input.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                isKeyboard = true;
            }
        });

        // The field is wrapped in a LinearLayout so that its LinearLayout.LayoutParams, margins
        // included, take effect.
        LinearLayout linearLayout = new LinearLayout(ContextWrapper.getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(input);
        return linearLayout;
    }
}

/*
 * Backs a screen for editing the fuel items of one geo object passed in the arguments bundle under
 * "geoObject". It shows the object's name, address and brand icon, loads its fuels from local
 * storage into an editable list, and lets the user add fuels through a dialog. saveChanges copies
 * the adapter's full result list onto the object; when online it sends only the edited fuels with
 * an asynchronous task, along with whether the checkbox is ticked. With no edits it just leaves
 * the screen. The checkbox is made visible only for trusted users.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.EditListAdapter;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.validation.ValidationController;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.FuelService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.CreateItemDialog;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.EditModeFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.task.EditItemsTask;

import java.util.ArrayList;

/**
 * Manage Edit item work
 */
public class EditModeController implements View.OnClickListener {

    private EditListAdapter adapter;
    private ArrayList<Fuel> fuelList;
    /**
     * Holds the user's email, passed to the add-item dialog under "userName".
     */
    private String userName;
    private CheckBox checkBox;
    private EditModeFragment fragment;
    private GeoObject geoObject;

    public EditModeController(View view, EditModeFragment fragment, Bundle arg) {
        this.fragment = fragment;
        userName = new UserService(fragment.getContext()).getUserEmail();
        init(view, arg);
    }

    private void init(View view, Bundle arg) {
        TextView itemName = (TextView) view.findViewById(R.id.item_name);
        TextView itemInfo = (TextView) view.findViewById(R.id.item_info);
        ImageView itemIcon = (ImageView) view.findViewById(R.id.item_icon);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // Visibility is only ever set to VISIBLE here; for other users it keeps whatever the
        // layout gives it.
        if (new UserService(fragment.getContext()).isUserTrusted()) {
            checkBox.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.button_add).setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ContextWrapper.getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no arguments, geoObject and adapter stay null; the getters then return empty lists,
        // but saveChanges and addItem need both set.
        if (arg != null) {
            geoObject = arg.getParcelable("geoObject");
        }
        if (geoObject != null) {
            itemName.setText(geoObject.getName());
            itemInfo.setText(ValidationController.checkAddress(geoObject.getAddress().toString()));
            BitmapController.displayStationBitmap(fragment.getContext(), geoObject.getBrand().getImage(), itemIcon);
            // The dialog is given this list from the object, while the adapter is filled from
            // local storage by the object's id.
            fuelList = geoObject.getFuelList();
            FuelService fuelService = new FuelService(fragment.getContext());
            adapter = new EditListAdapter(fragment.getContext(), fuelService.getGeoObjectFuelList(geoObject.getId()));
            recyclerView.setAdapter(adapter);
        }
    }

    private ArrayList<Fuel> getEdited() {
        // Null-safe: with no adapter this yields an empty list, so saveChanges takes the no-edits
        // path.
        return adapter != null ? adapter.getEdited() : new ArrayList<Fuel>();
    }

    private ArrayList<Fuel> getResultList() {
        return adapter != null ? adapter.getResultList() : new ArrayList<Fuel>();
    }

    //prepare information and call the task to save on server
    public void saveChanges() {
        // The full result list is stored on the object before the connectivity check, so it is
        // updated even when offline.
        geoObject.setItems(getResultList());
        if (InternetController.isInternetConnection()) {
            ArrayList<Fuel> editedList = getEdited();
            if (editedList.size() > 0) {
                EditItemsTask task = new EditItemsTask(fragment.getActivity(), editedList, geoObject, true);
                // The checkbox state is the task's execute argument.
                task.execute(checkBox.isChecked());
            } else {
                // No edits: the top fragment is removed, and then the fragment now on top is told
                // via onBackTo.
                NavigationManager.removeFragment(ContextWrapper.getLastFragment());
                ContextWrapper.getLastFragment().onBackTo();
            }
        } else {
            DialogManager.internetConnectionAlert(true, fragment.getString(R.string.no_internet_connection));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add:
                showDialog();
                break;
        }
    }

    private void showDialog() {
        Bundle bundle = new Bundle();
        // Passes the user's email and the current fuel list, so the dialog sees fuels added
        // earlier in this session.
        bundle.putString("userName", userName);
        bundle.putParcelableArrayList("fuels", fuelList);
        CreateItemDialog itemDialog = new CreateItemDialog();
        itemDialog.setArguments(bundle);
        itemDialog.show(ContextWrapper.getActivity().getSupportFragmentManager(), "CreateItemDialog");
    }

    public void addItem(Fuel fuel) {
        // Added to both the list passed to the dialog and the adapter, so later dialogs see it;
        // requires the adapter to exist.
        fuelList.add(fuel);
        adapter.addItem(fuel);
    }

    public EditListAdapter getAdapter() {
        return adapter;
    }

}

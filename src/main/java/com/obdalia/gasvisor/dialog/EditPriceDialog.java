/*
 * Shows a title-less dialog for editing the price of one fuel. onViewCreated reads the "fuel"
 * Parcelable from the arguments and shows its name and formatted price. On save, onClick parses
 * the new price, accepting a comma or a dot as decimal separator, and updates the same Fuel
 * object. It then passes the fuel to the prices fragment's controller, reached through the
 * StationFragment found by tag and its pager adapter.
 */
package com.obdalia.gasvisor.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.StationController;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.widget.SensibleEditText;

public class EditPriceDialog extends DialogFragment implements View.OnClickListener {

    private SensibleEditText itemPrice;
    private Fuel fuel;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the dialog window supplies the layout context.
        View v = inflater.inflate(R.layout.dialog_edit_price, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        itemPrice = (SensibleEditText) view.findViewById(R.id.item_price);
        TextView itemName = (TextView) view.findViewById(R.id.item_name);

        view.findViewById(R.id.item_cancel).setOnClickListener(this);
        view.findViewById(R.id.item_save).setOnClickListener(this);

        // The arguments must hold a "fuel" Parcelable; the next lines dereference it directly.
        fuel = getArguments().getParcelable("fuel");

        itemName.setText(fuel.getName());
        itemPrice.setText(StationController.formatPrice(fuel.getPrice(), true));
    }

    @Override
    public void onDestroy() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        NavigationManager.removeDialogFragment(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_cancel:
                onDestroy();
                break;
            case R.id.item_save:
                double price = 0;
                try {
                    // The comma is replaced so that "2,5" parses as 2.5. Unparseable text leaves
                    // price at 0, which the check below rejects.
                    price = Double.valueOf(itemPrice.getText().toString().replace(",", "."));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // A price is accepted only if it is at least 0.01 and differs from the current
                // one; for example, 0 or an unchanged price shows an error and the dialog stays
                // open.
                if (price >= 0.01 && price != fuel.getPrice()) {
                    fuel.setPrice(price);
                    // The edited fuel is marked not trusted and gets a change Approval carrying
                    // the current user's email before it is handed on.
                    fuel.setTrusted(false);

                    fuel.setApproval(new Approval(Action.change,
                            new UserService(getContext()).getUserEmail()));

                    StationFragment stationFragment = (StationFragment) getActivity()
                            .getSupportFragmentManager()
                            .findFragmentByTag(getString(R.string.station_fragment));
                    // Any missing link in the fragment chain throws NullPointerException, which is
                    // only printed; the dialog still closes below.
                    try {
                        stationFragment.getController().getPagerAdapter().getPricesFragment()
                                .getController().saveChanges(getActivity(), fuel);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    onDestroyView();
                    onDestroy();
                } else {
                    itemPrice.setError(getString(R.string.price_not_valid));
                }
                break;
        }
    }
}

/*
 * Shows a title-less dialog for adding a fuel entry. The user picks a fuel type from a spinner,
 * types a name with suggestions loaded for that type, and enters a price. onCreateView reads
 * "userName" and the "fuels" list from the arguments, and init wires the views and fills the
 * spinner with a prompt entry followed by one label per tag. onItemSelected unlocks the name field
 * once a real type is picked. On save, onClick asks createItem to validate the input,
 * checkIfItemExists to reject a duplicate of a passed-in fuel, and the EditModeFragment's
 * controller to take the new Fuel.
 */
package com.obdalia.gasvisor.dialog;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.db.service.FuelService;
import com.obdalia.gasvisor.fragment.EditModeFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.manager.TagManager;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.util.Transliterator;

import java.util.ArrayList;
import java.util.Iterator;

public class CreateItemDialog extends DialogFragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Name input: disabled until a fuel type is chosen, then prefilled with that type's label and
     * given suggestions from hintList.
     */
    private AutoCompleteTextView itemName;
    private Spinner spinner;
    private EditText itemPrice;
    /**
     * Existing fuels from the "fuels" argument; used only by checkIfItemExists to detect
     * duplicates.
     */
    private ArrayList<Fuel> fuels;
    private String userName;
    /**
     * Raw tags from FuelService; the tag for spinner position p is tags.get(p - 1), because
     * position 0 is the prompt.
     */
    private ArrayList<String> tags;
    private ArrayList<String> hintList;

    /**
     * Set by onItemSelected; createItem returns null while this is false, even if the other fields
     * are valid.
     */
    private boolean isTypeSelected = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, so it is done
        // right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_price, container);
        // getArguments() must be non-null and carry "userName" and "fuels"; otherwise this line or
        // later uses of fuels fail.
        userName = getArguments().getString("userName");
        fuels = getArguments().getParcelableArrayList("fuels");
        init(view);
        return view;
    }

    private void init(View view) {
        spinner = (Spinner) view.findViewById(R.id.spinner);
        itemPrice = (EditText) view.findViewById(R.id.item_price);
        itemName = (AutoCompleteTextView) view.findViewById(R.id.item_name);

        view.findViewById(R.id.item_save).setOnClickListener(this);
        view.findViewById(R.id.item_cancel).setOnClickListener(this);

        // The display width in pixels becomes the suggestion drop-down width, so suggestions span
        // the screen.
        Point pointSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(pointSize);

        itemName.setDropDownWidth(pointSize.x);
        itemName.setDropDownWidth(pointSize.x);
        itemName.setDropDownBackgroundResource(R.color.teal);

        tags = new FuelService(getContext()).getFuelTags();
        ArrayList<String> fuelTypes = new ArrayList<>();
        // The prompt sits at index 0, so mapped labels start at 1; for example, position 2 maps to
        // tags.get(1), assuming TagManager.getFuelTags keeps one label per tag in the same order.
        fuelTypes.add(getString(R.string.choose_fuel_type));
        fuelTypes.addAll(TagManager.getFuelTags(tags));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.item_spinner, fuelTypes);
        spinner.setOnItemSelectedListener(this);
        arrayAdapter.setDropDownViewResource(R.layout.dropdown_spinner);
        spinner.setAdapter(arrayAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_save:
                // createItem returns null on invalid input, after marking the offending fields
                // with errors.
                Fuel item = createItem();

                if (item != null) {
                    if (!checkIfItemExists(item)) {
                        // The target fragment is found by its tag string; if it is missing, the
                        // item is dropped and the dialog stays open.
                        EditModeFragment fragment = (EditModeFragment) getActivity().getSupportFragmentManager()
                                .findFragmentByTag(getString(R.string.edit_mode_fragment));
                        if (fragment != null) {
                            fragment.getController().addItem(item);
                            onDestroy();
                        }
                    } else {
                        // A name and tag combination that is already present is reported on the
                        // name field and nothing is added.
                        itemName.setError(getString(R.string.item_exists));
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.item_cancel:
                onDestroy();
        }

    }

    /**
     * Walks the fuels until the first match. A match needs Transliterator.compare to accept both
     * names and the tags to be equal ignoring case and all whitespace, so "A 95" matches "a95".
     * Returns false for an empty list.
     */
    private boolean checkIfItemExists(Fuel item) {
        boolean exist = false;

        for (Iterator<Fuel> iterator = fuels.iterator(); iterator.hasNext() && !exist; ) {
            Fuel fuel = iterator.next();
            exist = Transliterator.compare(fuel.getName(), item.getName()) &&
                    fuel.getTag().replaceAll("\\s", "")
                            .equalsIgnoreCase(item.getTag().replaceAll("\\s", ""));
        }

        return exist;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the prompt entry, not a fuel type, so it locks the name field instead.
        if (position != 0) {
            String tag = tags.get(position - 1);
            itemName.setEnabled(true);
            itemName.setText(TagManager.getFuelTag(tag));
            // Puts the cursor after the prefilled label so typing continues from there.
            itemName.setSelection(itemName.getText().toString().length());
            // Suggestions are reloaded for each chosen tag, replacing those of the previous type.
            hintList = new FuelService(getContext()).getFuelNames(tag);
            itemName.setAdapter(new ArrayAdapter<>(getContext(),
                    R.layout.item_autocomplete, hintList));
            isTypeSelected = true;
        } else {
            isTypeSelected = false;
            itemName.setEnabled(false);
        }
    }

    /**
     * Collects the price, name and tag and returns a new Fuel, or null if any of them is invalid.
     * Text that fails to parse leaves the price at 0, which counts as invalid.
     */
    private Fuel createItem() {
        double price = 0;
        try {
            price = Double.valueOf(itemPrice.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String name = itemName.getText().toString();
        String tag = null;

        int position = spinner.getSelectedItemPosition();

        if (position != 0) {
            tag = tags.get(spinner.getSelectedItemPosition() - 1);
        }

        // The price and name errors are both set before the combined check, so the user sees every
        // problem at once.
        if (price == 0) {
            itemPrice.setError(getString(R.string.illegal_price));
        }

        if (name.isEmpty()) {
            itemName.setError(getString(R.string.illegal_name));
        }

        if (price == 0 || !isTypeSelected || name.isEmpty() || tag == null) {
            return null;
        } else {
            // The new Fuel gets a null first field, the current time in milliseconds, false for
            // its boolean flag, and an Approval tagged Action.add with this user's name.
            return new Fuel(null, name, price, System.currentTimeMillis(),
                    tag, false, new Approval(
                    Action.add.toString(), userName, null, null, null));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onDestroy() {
        // When the instance is retained, the dismiss listener is cleared before teardown. The
        // dialog is then removed from NavigationManager's bookkeeping before the superclass runs.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        onDestroyView();
        NavigationManager.removeDialogFragment(this);
        super.onDestroy();
    }

}

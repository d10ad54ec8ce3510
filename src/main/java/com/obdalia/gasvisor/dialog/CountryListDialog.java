/*
 * Builds a single-choice list of country names and downloads the chosen country through
 * DownloadService.launch, passing that country's code. The displayed names come from the map's
 * values, and the codes list comes from its keys. A tapped index maps to the matching code because
 * keySet and values iterate in the same order for the standard Map implementations while the map
 * is unchanged. The dialog is built once in the constructor, and show can be called any time
 * afterwards.
 */
package com.obdalia.gasvisor.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.Toast;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.service.DownloadService;

import java.util.ArrayList;
import java.util.Map;

public class CountryListDialog {

    private AlertDialog dialog;
    /**
     * Starts at 0 to match the item checked by default in setSingleChoiceItems. Pressing Download
     * without tapping a row therefore selects the first country.
     */
    private int position = 0;
    private MainActivity activity;

    public CountryListDialog(MainActivity activity, final Map<String, String> countryCodes) {
        this.activity = activity;
        buildDialog(countryCodes);
    }

    public void buildDialog(final Map<String, String> countryCodes) {
        final ArrayList<String> codes = new ArrayList<>();
        codes.addAll(countryCodes.keySet());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Html.fromHtml applies the inline font colour and bold style to the title string.
        builder.setTitle(Html.fromHtml("<font color='#33b5e6'><b>" + activity.getString(R.string.select_country) + "</b></font>"))
                .setSingleChoiceItems(countryCodes.values().toArray(new String[countryCodes.size()]), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        position = i;
                    }
                }).setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With an empty map there is no code at any index, so get throws. The exception is
                // caught and a download-impossible toast is shown instead.
                try {
                    DownloadService.launch(activity, codes.get(position));
                } catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getString(R.string.download_impossible), Toast.LENGTH_SHORT).show();
                }

            }
        }).setCancelable(false);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}

/*
 * Decides whether to show the app-rating prompt and shows it. checkForRateApp shows the prompt
 * only when the database file exists and one of two things holds: InfoService says rating is due,
 * or the needToRate preference (default true) is still set and the launch count is at least 1. The
 * first showing clears needToRate, so from then on only InfoService.needToRateApp decides. Each
 * button stores a new launch count in InfoService before dismissing.
 */
package com.obdalia.gasvisor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.InfoService;

public class AppRater {

    public static void checkForRateApp(MainActivity activity) {
        final SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean needToRate = sharedPreferences.getBoolean("needToRate", true);
        InfoService service = new InfoService(activity);

        // Example: on a fresh install, needToRate is true, so a launch count of 1 shows the dialog
        // even if needToRateApp returns false.
        if (DBHelper.isDatabaseFile() && (service.needToRateApp() || (needToRate && service.getLaunchCount() >= 1))) {
            showRateDialog(activity);
            // The flag is written only while it is still true. apply saves the change without
            // waiting for the disk write.
            if (needToRate) editor.putBoolean("needToRate", false);
            editor.apply();
        }
    }


    public static void showRateDialog(final Context context) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(context.getString(R.string.rate_dialog_title) + " " + context.getString(R.string.app_name));

        // set dialog message
        alertDialogBuilder.setMessage(context.getString(R.string.rate_dialog_message)).setCancelable(true)
                .setPositiveButton(context.getString(R.string.rate_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Rating resets the launch count to 0 and opens the store page for the
                        // package through a market: URI.
                        new InfoService(ContextWrapper.getActivity()).setLaunchCount(0);

                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obdalia.gasvisor")));
                        dialog.dismiss();
                    }
                }).setNeutralButton(context.getString(R.string.rate_dialog_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Later stores a launch count of 22, unlike Rate and No, which both store 0.
                new InfoService(ContextWrapper.getActivity()).setLaunchCount(22);
                dialog.dismiss();
            }
        }).setNegativeButton(context.getString(R.string.rate_dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                new InfoService(ContextWrapper.getActivity()).setLaunchCount(0);
                dialog.dismiss();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}

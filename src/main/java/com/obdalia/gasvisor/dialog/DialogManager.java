/*
 * Static helpers that build and show AlertDialogs for app-wide cases: bans, email confirmation,
 * unavailable countries, station deletion, connectivity, GPS, exit, a missing navigation app,
 * registration, route limits and offline updates. Most take their context from
 * ContextWrapper.getActivity() and their strings from ContextWrapper.getString, so an activity
 * must be registered there. A few use the Context or FragmentActivity passed in. Button handlers
 * hand off to SecurityApi requests, NavigationManager fragment changes, EditGeoObjectTask, or
 * system settings screens. internetConnectionAlert and gpsAlert return the dialog they show.
 */
package com.obdalia.gasvisor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.UpdateDialogAdapter;
import com.obdalia.gasvisor.api.request.SecurityApi;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.validation.ValidationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.FavouritesFragment;
import com.obdalia.gasvisor.fragment.FragmentCountries;
import com.obdalia.gasvisor.fragment.RegistrationFragment;
import com.obdalia.gasvisor.fragment.SignInFragment;
import com.obdalia.gasvisor.manager.DateManager;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.Country;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.task.EditGeoObjectTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogManager {

    /**
     * Reads "banEndDate" from the response JSON and appends the formatted date to the ban message.
     * If parsing throws JSONException or NullPointerException, it falls back to the message
     * without a date. Either way the dialog is built on ContextWrapper's activity, not on the
     * context argument.
     */
    public static void userForbiddenDialog(Context context, String response) {
        try {
            long date = new JSONObject(response).getLong("banEndDate");
            cancelableDialog(context.getString(R.string.user_forbidden) +
                    " " + DateManager.formatDate(date));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            cancelableDialog(context.getString(R.string.user_forbidden_without_date));
        }
    }

    /**
     * Cancelable message with a single "send again" button, which requests a new confirmation link
     * for the given email with all spaces removed.
     */
    public static void confirmationAlertDialog(Context context, String message, final String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(ContextWrapper.getString(R.string.send_again),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SecurityApi.getConfirmationLinkRequest(email.replace(" ", ""));
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The positive button opens the countries list through NavigationManager; the negative button
     * only closes the dialog.
     */
    public static void countryUnavailableAlert(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.create_station_alert))
                .setCancelable(true)
                .setPositiveButton(ContextWrapper.getString(R.string.show_countries_list),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                NavigationManager.addFragment(new FragmentCountries(),
                                        context.getString(R.string.countries_fragment));
                            }
                        })
                .setNegativeButton(ContextWrapper.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
    }

    /**
     * Confirms deleting a station. On confirm, if the device is online, it stamps the GeoObject
     * with a remove Approval carrying the current user's email and runs EditGeoObjectTask with the
     * given list position. Offline, it shows a cancelable connectivity alert instead and changes
     * nothing.
     */
    public static void deleteStationDialog(final Context context,
                                           final GeoObject geoObject,
                                           final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.delete_station));
        builder.setCancelable(true);
        builder.setPositiveButton(ContextWrapper.getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (InternetController.isInternetConnection()) {
                            // The Approval has to be set before the task starts, because the task
                            // receives this same geoObject.
                            geoObject.setApproval(new Approval(Action.remove,
                                    new UserService(ContextWrapper.getActivity()).getUserEmail()));
                            new EditGeoObjectTask(ContextWrapper.getActivity(), geoObject, position).execute();
                        } else {
                            DialogManager.internetConnectionAlert(true, context.getString(R.string.no_internet_connection));
                        }
                    }
                });
        builder.setNegativeButton(ContextWrapper.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Minimal cancelable dialog with one OK button; other helpers such as userForbiddenDialog
     * route their messages through it.
     */
    public static void cancelableDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContextWrapper.getActivity());
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(ContextWrapper.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Asks for an email after an expired confirmation and requests a new link for it. The input
     * field and its wrapping vertical LinearLayout are built in code, with 20-pixel side and top
     * margins.
     */
    public static void sendConfirmationEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                ContextWrapper.getActivity());
        builder.setMessage(ContextWrapper.getString(R.string.time_expired));
        builder.setCancelable(true);
        final EditText input = new EditText(ContextWrapper.getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 20, 20, 0);
        input.setLayoutParams(lp);
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(ContextWrapper.getString(R.string.email));
        // ValidationController.checkEmail is attached to the field before the dialog shows, so its
        // checks apply as the user types.
        ValidationController.checkEmail(input);
        LinearLayout ll = new LinearLayout(
                ContextWrapper.getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(input);
        builder.setView(ll);
        builder.setPositiveButton(ContextWrapper.getString(R.string.send),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String userName = input.getText().toString();
                        // An empty field sends no request; otherwise all spaces are stripped from
                        // the text before the request.
                        if (!userName.isEmpty()) {
                            dialog.cancel();
                            SecurityApi.getConfirmationLinkRequest(userName.replace(" ", ""));
                        }
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Connectivity alert whose positive button opens the system Wi-Fi settings. isCancelable
     * decides whether back or an outside tap can close it. The shown dialog is returned to the
     * caller.
     */
    public static AlertDialog internetConnectionAlert(boolean isCancelable, String massage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContextWrapper.getActivity());
        alertDialogBuilder.setMessage(massage);
        alertDialogBuilder.setCancelable(isCancelable);
        alertDialogBuilder.setPositiveButton(ContextWrapper.getString(R.string.internet_alert_dialog_positive_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ContextWrapper.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * GPS alert that cannot be cancelled; its only button opens the system location-source
     * settings. The shown dialog is returned to the caller.
     */
    public static AlertDialog gpsAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContextWrapper.getActivity());
        alertDialogBuilder.setMessage(ContextWrapper.getString(R.string.gps_alert_dialog_massage));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(ContextWrapper.getString(R.string.gps_alert_dialog_positive_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ContextWrapper.getActivity().startActivity(
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Asks before exiting; "yes" finishes ContextWrapper's activity.
     */
    public static void closeAppDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContextWrapper.getActivity());
        dialogBuilder.setMessage(ContextWrapper.getString(R.string.close_app_dialog));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(ContextWrapper.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ContextWrapper.getActivity().finish();
                    }
                });
        dialogBuilder.setNegativeButton(ContextWrapper.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });

        // show() throws BadTokenException when the activity window is no longer valid; catching it
        // keeps a late call from crashing the app.
        try {
            dialogBuilder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike most helpers here, this one uses the activity passed in for both the builder and its
     * strings.
     */
    public static void cantPerformAction(FragmentActivity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(activity.getString(R.string.install_google_navigation));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Cannot be cancelled, so the user must press OK, which removes the given SignInFragment
     * before closing.
     */
    public static void confirmRegistrationDialog(final SignInFragment fragment) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContextWrapper.getActivity());
        alertDialogBuilder.setMessage(ContextWrapper.getString(R.string.confirm_registration));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(ContextWrapper.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        NavigationManager.removeFragment(fragment);
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Positive button opens RegistrationFragment; negative only closes. Any exception from show()
     * is caught and printed, so a failed show is silent.
     */
    public static void onlyForAuthorizedAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContextWrapper.getActivity());
        alertDialogBuilder.setMessage(ContextWrapper.getString(R.string.authorization_alert_dialog));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(ContextWrapper.getString(R.string.authorization_positive_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        NavigationManager.addFragment(new RegistrationFragment(),
                                ContextWrapper.getString(R.string.registration_fragment));
                    }
                });
        alertDialogBuilder.setNegativeButton(ContextWrapper.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        try {
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK is the positive button here; the negative "show routes" button opens FavouritesFragment
     * with "position" set to 0 in its arguments.
     */
    public static void routesLimitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContextWrapper.getActivity());
        alertDialogBuilder.setMessage(ContextWrapper.getString(R.string.route_limit));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(ContextWrapper.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setNegativeButton(ContextWrapper.getString(R.string.show_routes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        FavouritesFragment favouritesFragment = new FavouritesFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", 0);
                        favouritesFragment.setArguments(bundle);
                        NavigationManager.addFragment(favouritesFragment,
                                ContextWrapper.getString(R.string.favourites_fragment));
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Shows the list of offline countries only when DBHelper.isDatabaseFile() is true and the
     * "show_updates" flag in the "GasVisorPref" preferences is true. The flag defaults to true
     * when it has never been written. The countries come from GeoObjectService and are shown in a
     * vertical RecyclerView through UpdateDialogAdapter.
     */
    public static void updateInfoDialog(final Context context) {
        boolean isDatabaseFile = DBHelper.isDatabaseFile();
        if (isDatabaseFile) {
            SharedPreferences preferences = context.getSharedPreferences("GasVisorPref", Context.MODE_PRIVATE);
            boolean show = preferences.getBoolean("show_updates", true);
            if (show) {
                ArrayList<Country> countries = new GeoObjectService(context).getOfflineCountries();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View view = View.inflate(context, R.layout.dialog_updates_alert, null);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
                UpdateDialogAdapter adapter = new UpdateDialogAdapter(countries);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                // The checkbox stores the inverse of its state: checked writes show_updates=false,
                // which suppresses the dialog on later calls, and unchecking writes true again.
                // commit() writes synchronously.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        context.getSharedPreferences("GasVisorPref",
                                Context.MODE_PRIVATE).edit().putBoolean("show_updates", !isChecked).commit();
                    }
                });
                builder.setCancelable(true)
                        .setView(view)
                        .setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            // Empty handler: the button only closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create()
                        .show();
            }
        }

    }
}

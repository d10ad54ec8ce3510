/*
 * Downloads a country data archive, unzips it and imports it into the local database, reporting
 * progress as broadcasts on the DOWNLOAD_SERVICE_TAG action. Activity-side static helpers start
 * it: checkIfStartDownloadService and launch start the service only when the database file or the
 * marker files are missing, and first register a receiver that drives DownloadingFragment. In the
 * service, onStartCommand does its work on an AsyncTask, in this order: network check, foreground
 * notification, choice of country code, availability check, download, then import.
 * waitingForLocation is shared between that task and the location callbacks, and decides which one
 * stops the service.
 */
package com.obdalia.gasvisor.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.api.request.DownloadApi;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.LocationController;
import com.obdalia.gasvisor.controller.LocationListener;
import com.obdalia.gasvisor.controller.authorization.AuthHelper;
import com.obdalia.gasvisor.controller.helper.DownloadHelper;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.fragment.DownloadingFragment;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.manager.ActivityManager;
import com.obdalia.gasvisor.manager.DatabaseManager;
import com.obdalia.gasvisor.manager.FileManager;
import com.obdalia.gasvisor.util.DecompressZip;

public class DownloadService extends Service {

    public static final String DOWNLOAD_SERVICE_TAG = "DownloadService";

    /**
     * Set before a location lookup starts and cleared by its callbacks. The start task reads it so
     * that it does not stop the service while a location result is still pending; volatile makes
     * the writes visible across threads.
     */
    private volatile boolean waitingForLocation;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The intent is null when the system restarts the service without redelivering it.
                // In that case nothing is done, and the service is stopped in onPostExecute.
                if (intent != null && isNetworkConnection()) {
                    startForeground();
                    // getExtras() is expected to be non-null here; both static launchers in this
                    // class put isCountry.
                    boolean isCountry = intent.getExtras().getBoolean("isCountry");
                    // When isCountry is false, the "UA" code is ignored, because
                    // downloadDefaultCountry then works out the code itself.
                    downloadDefaultCountry(isCountry, isCountry ? intent.getStringExtra("code") : "UA");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after doInBackground. If a location lookup was started,
                // the service is left running, and the location callbacks stop it instead.
                if (!waitingForLocation)
                    onDestroy();
            }
        }.execute();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        this.stopSelf();
    }

    /**
     * If there is no internet connection (Wi-Fi or Mobile) publishes a -1 progress
     */
    private boolean isNetworkConnection() {
        // A -1 progress is the value the download receiver treats as "no connection". On that
        // value, the receiver switches to waiting for a network change.
        if (InternetController.isWifi(this) || InternetController.isMobile3G(this)) {
            return true;
        } else {
            DownloadHelper.publishProgress(getApplicationContext(), DOWNLOAD_SERVICE_TAG, -1);
            return false;
        }
    }

    /**
     * This method creates notification where will be showing downloading progress
     * (it needs for working service in background)
     */
    private void startForeground() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_downloading);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.logo_small)
                .setContent(remoteViews)
                .setAutoCancel(false)
                .build();

        // startForeground needs a nonzero notification id, and a resource int is used as that id.
        startForeground(R.mipmap.spl_ru, notification);
    }

    /**
     * This method checks Wi-Fi or Mobile connection, location, country code
     *
     * @param isCountry to check who called this method:
     *                  if isCountry = true than "code" is country code
     *                  else code will be calculated in this method
     */
    private void downloadDefaultCountry(boolean isCountry, String code) {
        if (InternetController.isWifi(this) || InternetController.isMobile3G(this)) {
            // The returned header is passed along to every later API and download call.
            final String deviceHeader = AuthHelper.registerDevice(getApplicationContext());
            if (isCountry) {
                download(code, deviceHeader);
            } else {
                // Codes are tried in this order: the ISO code from LocationController, then a GPS
                // location lookup, and finally the literal "notFound".
                String isoCode = LocationController.getISOCode(getApplicationContext());
                if (isoCode != null && !isoCode.isEmpty())
                    checkCode(isoCode, deviceHeader);
                else if (LocationController.isGpsEnabled(this)) {
                    getCountryCodeFromLocation(deviceHeader);
                } else {
                    checkCode("notFound", deviceHeader);
                }
            }
        } else
            DownloadHelper.publishProgress(this, DOWNLOAD_SERVICE_TAG, -1);
    }

    /**
     * This method will get location point from Google services
     * and then will be calculate country code from location latitude and longitude
     * and if all will be ok code will be checked
     */
    private void getCountryCodeFromLocation(final String deviceHeader) {
        // Without location permission, the lookup is skipped and "notFound" is checked at once.
        if (GasVisorApp.isLocationPermissions(getApplicationContext())) {
            // This must be set before the listener is created. The start task's onPostExecute runs
            // only after this method returns, so the task always sees true.
            waitingForLocation = true;
            new LocationListener(this, false).setLocationListener(new LocationListener.OnLocationListener() {
                @Override
                public void locationChanged(final LatLng latLng) {
                    // checkCode makes the availability call and may download and import, so it
                    // runs off the main thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            checkCode(LocationController.getCountryCode(getApplicationContext(), latLng), deviceHeader);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            waitingForLocation = false;
                            onDestroy();
                        }
                    }.execute();
                }

                @Override
                public void locationNotFound() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            checkCode("notFound", deviceHeader);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            waitingForLocation = false;
                            onDestroy();
                        }
                    }.execute();
                }

                @Override
                public void locationDisabled() {
                    // No code is checked here, so no result is broadcast before the service stops.
                    waitingForLocation = false;
                    onDestroy();
                }
            });
        } else {
            checkCode("notFound", deviceHeader);
        }
    }

    private void checkCode(String code, String deviceHeader) {
        // Upper-casing turns "notFound" into "NOTFOUND". The equalsIgnoreCase test below matches
        // it, while the equals test does not.
        code = code.toUpperCase();
        boolean isAvailable = DownloadApi.isCountryAvailable(this, code, deviceHeader);

        // Outcomes: a code the API reports as unavailable shows the countries list dialog.
        // "NOTFOUND" reported as available sends the no-countries alert. Any other available code,
        // such as "ua" becoming "UA", is downloaded.
        if (code.equalsIgnoreCase("notFound") || !isAvailable) {
            if(!isAvailable) {
                DownloadHelper.countriesListDialog(this, DOWNLOAD_SERVICE_TAG, deviceHeader);
            } else if(!code.equals("notFound")) {
                DownloadHelper.sendNoCountriesAlert(getApplicationContext(), DOWNLOAD_SERVICE_TAG);
            }
        } else download(code, deviceHeader);
    }

    /**
     * Download file from defined url
     */
    private void download(String code, String header) {
        // Only a successful download is imported, and only then are the downloads cleared. A
        // failed download just ends here.
        boolean success = DownloadHelper.downloadZip(getApplicationContext(), DOWNLOAD_SERVICE_TAG, code, header);
        if (success) {
            handleFile(header);
            DownloadHelper.clearDownloads(getApplicationContext());
        }
    }

    /**
     * This method unzip downloaded file and import data to local data base
     */
    private void handleFile(String header) {
        // Opens the database first, so that it exists before the unzipped data is imported into
        // it.
        DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        new DecompressZip(getApplicationContext()).unzip();
        new DatabaseManager().importData(getApplicationContext(), true);
        DatabaseManager.addDefaultData(getApplicationContext(), header);
        // Results are published only after both the import and the default data have been written.
        DownloadHelper.publishDownloadingResults(this, DOWNLOAD_SERVICE_TAG);
    }

    /**
     * The tag check keeps repeated calls from stacking several DownloadingFragments.
     */
    private static void showDownloadingFragment(MainActivity context) {
        if (context.getSupportFragmentManager().findFragmentByTag("DownloadingFragment") == null) {
            context.getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new DownloadingFragment(), "DownloadingFragment").commit();
            if (context.getSupportActionBar() != null)
                context.getSupportActionBar().hide();
        }
    }

    /**
     * Returns null while the fragment is not added. Because commit() is asynchronous, a fragment
     * committed just before may not be found yet.
     */
    private static DownloadingFragment updateUIonStart(MainActivity context) {
        return (DownloadingFragment) context.getSupportFragmentManager().findFragmentByTag("DownloadingFragment");
    }

    private static void onDownloadFinished(MainActivity context, DownloadingFragment downloadingFragment) {
        // Sets the IS_DB flag in the preferences of the activity returned by ContextWrapper, not
        // necessarily in the preferences of the context passed in.
        SharedPreferences preferences = ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_DB", true);
        editor.apply();

        context.getSupportActionBar().show();
        // A null fragment or a transaction made after the state was saved throws here. This is
        // caught, so the map refresh below still runs.
        try {
            context.getSupportFragmentManager().beginTransaction().remove(downloadingFragment).commit();
        } catch (IllegalStateException | NullPointerException e) {
            e.printStackTrace();
        }
        MapFragment.getMapFragment().getController().setActionBarVisibility(0);
        MapFragment.getMapFragment().getController().clearMap();
        MapFragment.getMapFragment().getController().searchStationsForVisibleRegion(false, null);
        MapFragment.getMapFragment().getController().showHints();
        // Cloud registration starts only when Play services are available.
        if (ActivityManager.checkPlayServices(context)) {
            Intent registrationService = new Intent(context, CloudRegistrationService.class);
            context.startService(registrationService);
        }
    }

    /**
     * Shows the fragment at once, then handles every broadcast on DOWNLOAD_SERVICE_TAG. Each
     * broadcast first makes sure the fragment exists and is started.
     */
    public static void registerDownloadReceiver(final MainActivity context) {
        showDownloadingFragment(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context1, Intent intent) {
                DownloadingFragment downloadingFragment = null;
                try {
                    downloadingFragment = updateUIonStart(context);
                    if (downloadingFragment != null) {
                        downloadingFragment.start();
                    } else {
                        showDownloadingFragment(context);
                        // The fragment may still be null right after showDownloadingFragment,
                        // because its commit has not run yet.
                        downloadingFragment = updateUIonStart(context);
                        if (downloadingFragment != null)
                            downloadingFragment.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // The checks run in a fixed order: countries list, FINISHED, progress -1,
                        // progress above 0, ConnectException. A missing progress reads as 0, so it
                        // falls through to the ConnectException check. The receiver unregisters
                        // itself on each of these events except progress; on a ConnectException it
                        // does so only when the fragment exists.
                        if (bundle.getBoolean("showCountriesList")) {
                            context.unregisterReceiver(this);
                            DownloadApi.showCountriesDialog(context, bundle.getString("header"));
                        } else if (bundle.getString(context1.getString(R.string.tag_result)) != null && bundle.getString(context1.getString(R.string.tag_result)).equals("FINISHED")) {
                            context.unregisterReceiver(this);
                            onDownloadFinished(context, downloadingFragment);
                        } else if (bundle.getInt(context1.getString(R.string.tag_progress)) == -1) {
                            if (downloadingFragment != null)
                                downloadingFragment.unknown(context.getString(R.string.internet_alert_dialog_massage));
                            // Swaps this receiver for a network receiver. On reconnect, that
                            // receiver runs checkIfStartDownloadService again, which registers a
                            // new download receiver.
                            context.unregisterReceiver(this);
                            registerNetworkReceiver(context);
                        } else if (bundle.getInt(context1.getString(R.string.tag_progress)) > 0) {
                            if (downloadingFragment != null) {
                                int value = bundle.getInt(context1.getString(R.string.tag_progress));
                                downloadingFragment.updateProgress(value);
                                // Reaching 100 only marks success in the UI. The receiver stays
                                // registered until the FINISHED result arrives.
                                if (value >= 100)
                                    downloadingFragment.success();
                            }
                        } else if (bundle.getString("ConnectException") != null) {
                            if (downloadingFragment != null) {
                                String massage = bundle.getString("ConnectException");
                                downloadingFragment.fail(massage);
                                context.unregisterReceiver(this);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(DOWNLOAD_SERVICE_TAG));
    }

    private static void registerNetworkReceiver(final MainActivity context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context1, Intent intent) {
                if (intent.getExtras() != null) {
                    ConnectivityManager cm =
                            (ConnectivityManager) context1.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting();
                    // Unregisters only after a connection is seen, so broadcasts with no
                    // connection keep it waiting.
                    if (isConnected) {
                        checkIfStartDownloadService(context);
                        context.unregisterReceiver(this);
                    }
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void checkIfStartDownloadService(MainActivity context) {
        boolean isFileMarkers = FileManager.isMarkers(context);
        boolean isDBFile = DBHelper.isDatabaseFile();
        // The download runs if either the database file or the marker files are missing. Otherwise
        // the existing database is opened through the DBHelper singleton.
        if (!isDBFile || !isFileMarkers) {
            DownloadService.registerDownloadReceiver(context);
            Intent intent = new Intent(context, DownloadService.class);
            // With false, the service works out the country code itself from ISO or location data.
            intent.putExtra("isCountry", false);
            context.startService(intent);
        } else {
            DBHelper.getInstance(context);
        }

    }
    /**
     * Same check as checkIfStartDownloadService, but passes an explicit country code, so no
     * location lookup is made.
     */
    public static void launch(MainActivity context, String code) {
        boolean isFileMarkers = FileManager.isMarkers(context);
        boolean isDBFile = DBHelper.isDatabaseFile();
        if (!isDBFile || !isFileMarkers) {
            DownloadService.registerDownloadReceiver(context);
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("isCountry", true);
            intent.putExtra("code", code);
            context.startService(intent);
        } else {
            DBHelper.getInstance(context);
        }
    }
}

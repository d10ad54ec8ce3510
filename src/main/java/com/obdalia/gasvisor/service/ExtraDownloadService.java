/*
 * Downloads one country's data archive in a foreground service and imports it into the local
 * database, while a country row in the activity follows the progress. onStartCommand runs the work
 * on an AsyncTask: it shows a notification naming the country, checks the connection, fetches the
 * zip with a bearer token, then unzips, imports, reapplies any active filters and publishes the
 * results. Each stage is published through DownloadHelper under the same tag that
 * registerExtraDownloadReceiver filters on, and the receiver updates the row's ViewHolder to
 * match. commitDownload clears the activity's "is_downloading" and "code_download" preferences
 * once a download ends.
 */
package com.obdalia.gasvisor.service;

import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.activity.MainActivity;
import com.obdalia.gasvisor.adapter.CountriesListAdapter;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.helper.DownloadHelper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.manager.DatabaseManager;
import com.obdalia.gasvisor.manager.DateManager;
import com.obdalia.gasvisor.manager.UpdateManager;
import com.obdalia.gasvisor.task.ApplyFilterTask;
import com.obdalia.gasvisor.util.DecompressZip;

import java.util.List;
import java.util.Locale;

public class ExtraDownloadService extends Service {

	/**
	 * The same string is both the tag handed to DownloadHelper and the IntentFilter action of the
	 * receiver, so the two sides only meet while these stay equal.
	 */
	private static final String EXTRA_DOWNLOAD_SERVICE_TAG = "ExtraDownloadService";

	public ExtraDownloadService() {
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Download and import block, so they run off the main thread and onStartCommand returns at
		// once.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				// A null intent, which a restarted service can receive, skips all work, but
				// onPostExecute still runs the teardown.
				if (intent != null) {
					String countryCode = intent.getStringExtra("code");
					startForeground(countryCode);
					downloadExtraCountry(countryCode);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs the notify, remove-notification and stopSelf steps once the background work
				// has finished, whether or not the download succeeded.
				onDestroy();
			}

		}.execute();
		return super.onStartCommand(intent, flags, startId);
	}

	private void startForeground(String code) {
		RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_downloading);
		// A Locale with an empty language and the country code turns, for example, "FR" into
		// "France" on an English device.
		Locale loc = new Locale("", code);
		String countryName = loc.getDisplayCountry();
		remoteView.setTextViewText(R.id.item_text, countryName);

		Notification downloading = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.logo_small)
				.setContent(remoteView)
				.setAutoCancel(false)
				.build();

		// The resource id serves only as the notification id, which startForeground requires to be
		// nonzero.
		startForeground(R.mipmap.splash, downloading);
	}

	@Override
	public void onDestroy() {
		DownloadHelper.notifyServiceHasBeenStopped(this, EXTRA_DOWNLOAD_SERVICE_TAG);
		stopForeground(true);
		stopSelf();
	}

	private void downloadExtraCountry(String code) {
		// With neither Wi-Fi nor 3G, progress -1 is published, which the receiver treats as a
		// failure: it clears the download preferences, hides the bar and unregisters.
		if (InternetController.isWifi(getApplicationContext()) || InternetController.isMobile3G(getApplicationContext())) {
			AuthorizationService auth = new AuthorizationService(getApplicationContext());
			String accessToken = "bearer " + auth.getAccessToken();
			boolean isSuccess = DownloadHelper.downloadZip(getApplicationContext(), EXTRA_DOWNLOAD_SERVICE_TAG, code, accessToken);
			if (isSuccess) {
				handleFile();
			}
		} else {
			DownloadHelper.publishProgress(this, EXTRA_DOWNLOAD_SERVICE_TAG, -1);
		}
	}

	private void handleFile() {
		DBHelper.getInstance(getApplicationContext()).getWritableDatabase();

		//unzip archive and insert data into database
		DownloadHelper.publishPreparingEvent(this, EXTRA_DOWNLOAD_SERVICE_TAG);
		// Unzipping comes before the import, and filters are reapplied only after the import.
		new DecompressZip(getApplicationContext()).unzip();
		new DatabaseManager().importData(this, false);

		//refresh loaded filters
		FiltersService filtersService = new FiltersService(getApplicationContext());
		if (filtersService.isFilterEnabled()) {
			List brandFilter = filtersService.getActiveBrandFilter();
			List fuelFilter = filtersService.getActiveFuelFilter();
			List servicesFilter = filtersService.getActiveServicesList();
			// The three lists are passed in a fixed order: brand, fuel, services.
			new ApplyFilterTask(getApplicationContext(), new List[]{brandFilter, fuelFilter, servicesFilter}).applyFilters();
		}

		//publish downloading results
		DownloadHelper.publishDownloadingResults(this, EXTRA_DOWNLOAD_SERVICE_TAG);
		DownloadHelper.clearDownloads(getApplicationContext());
	}

	public static void registerExtraDownloadReceiver(final MainActivity activity, final String code, final CountriesListAdapter.ViewHolder holder) {
		IntentFilter mStatusIntentFilter = new IntentFilter(EXTRA_DOWNLOAD_SERVICE_TAG);
		BroadcastReceiver mDownloadInProcessReceiver = new BroadcastReceiver() {

			// Holds the IMPORT dialog across callbacks so a later updateUI call can cancel it; it
			// stays null until IMPORT arrives.
			ProgressDialog dialog;

			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle b = intent.getExtras();
				if (b != null) {
					//FINISHED - update process was successful
					if ((b.getString(context.getString(R.string.tag_result))) != null && (b.getString(context.getString(R.string.tag_result))).equals("FINISHED")) {
						activity.unregisterReceiver(this);
						updateUI(holder, 0 ,View.GONE, dialog);
						UpdateManager.updateCountryDate(code, true);
						holder.download.setAnimation(null);
						holder.download.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_sync_white_18dp));
						holder.download.setOnClickListener(CountriesListAdapter.updateListener(activity, code, holder));
						holder.itemInfo.setVisibility(View.VISIBLE);
						holder.itemInfo.setText(DateManager.getUpdatePeriod(System.currentTimeMillis()));
						if (MapFragment.getMapFragment() != null) {
							MapFragment.getMapFragment().getController().searchStationsForVisibleRegion(false, null);
						}
						commitDownload(activity);
					//IMPORT - preparing downloaded file (unzip and import data)
					}	else if ((b.getString(context.getString(R.string.tag_result))) != null && (b.getString(context.getString(R.string.tag_result))).equals("IMPORT")) {
						dialog = ProgressDialog.show(context, "", activity.getString(R.string.saving_new_country) + " " + new Locale("", code).getDisplayCountry(), true);
					//update process fails
					} else if (b.getInt(activity.getString(R.string.tag_progress)) == -1) {
						commitDownload(activity);
						updateUI(holder, 0 ,View.GONE, dialog);
						activity.unregisterReceiver(this);
					//update process in progress
					} else if (b.getInt(activity.getString(R.string.tag_progress)) > 0) {
						// For example, progress 42 sets the bar to 42 and shows "42 %".
						updateUI(holder, b.getInt(activity.getString(R.string.tag_progress)), View.VISIBLE, dialog);
					//no connection Exception
					} else if (b.getString("ConnectException") != null) {
						commitDownload(activity);
						updateUI(holder, 0 ,View.GONE, dialog);
						activity.unregisterReceiver(this);
					//stop process method called
					} else if (b.getBoolean("STOP")) {
						commitDownload(activity);
					}
				}
			}
		};
		activity.registerReceiver(mDownloadInProcessReceiver, mStatusIntentFilter);
	}

	/**
	 * Callers pass 0 and GONE to reset and hide the row's progress; any open import dialog is
	 * cancelled as well.
	 */
	private static void updateUI(CountriesListAdapter.ViewHolder holder, int progress, int visibility, ProgressDialog dialog) {
		holder.progressBar.setProgress(progress);
		holder.progressBar.setVisibility(visibility);
		holder.itemProgress.setText(Integer.toString(progress) + " %");
		holder.itemProgress.setVisibility(visibility);
		if (dialog != null) {
			dialog.cancel();
		}
	}

	public static void commitDownload(Activity activity) {
		// getPreferences uses a file private to this activity, so the flags must be read back
		// through the same activity.
		SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("is_downloading", false);
		editor.putString("code_download", "");
		editor.apply();
	}

}

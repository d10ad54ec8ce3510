/*
 * Fetches incremental brand and station updates from the server in a background service, writes
 * them to SQLite and shows percent progress in a notification. onStartCommand marks InfoService as
 * updating and shows the notification before update() runs for one country, when a "code" extra is
 * given, or otherwise for all offline countries changed since the last update date. Stations whose
 * write fails gather in failList; handleFails then fetches their brands by id and retries them
 * once. Afterwards the brand filter is reapplied and the updating flag cleared. An all-country run
 * moves the last date forward only while updateFailed stays false, and a single-country run
 * broadcasts "UPDATE_SERVICE" instead; the instance fields carry progress and failure state across
 * these calls.
 */
package com.obdalia.gasvisor.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.request.UpdatesApi;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.BrandService;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.manager.DateManager;
import com.obdalia.gasvisor.model.Brand;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.task.ApplyFilterTask;
import com.obdalia.gasvisor.util.JSONParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set by update() when no country code is given; onPostExecute uses it to choose between
	 * storing the date and first_update, or sending the broadcast.
	 */
	private boolean isUpdateAll = false;// this variable changed when update all performing
	/**
	 * Sent as the size parameter of every update URL.
	 */
	private final int pageSize = 500;
	/**
	 * Counts successful station writes over the whole run, including retried ones.
	 */
	private int currentProgress = 0;
	/**
	 * Taken from the page header of the first geo-object response; it is the divisor for the
	 * percentage.
	 */
	private int totalElements = 0;
	//geo objects that could not be updated on the first attempt
	private ArrayList<GeoObject> failList = new ArrayList<>();
	//set when the update stopped on an error, so the last date is not moved forward
	private boolean updateFailed = false;

	/**************************************************************************************************************************************************
	 * 																SERVICE METHODS																  *
	 *************************************************************************************************************************************************/

	public UpdateService() {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// onPreExecute runs on the main thread before doInBackground, so the updating flag and
		// notificationBuilder exist before publishProgress is called.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				InfoService service = new InfoService(getApplicationContext());
				service.setUpdating(true);
				showNotification();//notify user about update process
			}

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					String countryCode = intent.getStringExtra("code");
					// Without a "date" extra, the stored last update date is used.
					long lastDate = intent.getLongExtra("date",
							new InfoService(getApplicationContext()).getLastDate());//get last update date
					update(countryCode, lastDate);
				} catch (Exception e) {
					// Any exception ends the run early, but onPostExecute still runs, and this
					// flag keeps the last date from moving forward.
					updateFailed = true;
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				//apply active filter on stations mosaic
				if (new FiltersService(getApplicationContext()).isBrandFilterEnabled()) {
					// Only the brand filter is reapplied here, not the fuel or services filters.
					new ApplyFilterTask(getApplicationContext(), false, false,
							new FiltersService(getApplicationContext()).getActiveBrandFilter()
					).execute();
				}
				InfoService infoService = new InfoService(getApplicationContext());
				infoService.setUpdating(false);
				//if update for all countries was performed then set first_update == false
				if (isUpdateAll) {
					if (!updateFailed) {
						infoService.setLastDate(System.currentTimeMillis());
					}
					SharedPreferences settings = getApplicationContext().
							getSharedPreferences("GasVisor", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("first_update", false);
					editor.apply();
				} else {
					// A single-country run never touches the last date or first_update.
					sendBroadcast(new Intent("UPDATE_SERVICE"));
				}
				//destroy notification and stop service
				if (notificationManager != null) {
					// R.string.updating is the id used by showNotification and publishProgress, so
					// this removes that notification.
					notificationManager.cancel(R.string.updating);
				}
				stopSelf();
			}

		}.execute();

		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Clears the flag again in case the service is destroyed before onPostExecute runs.
		InfoService infoService = new InfoService(getApplicationContext());
		infoService.setUpdating(false);
		super.onDestroy();
	}

	/**************************************************************************************************************************************************
	 * 															CONTEXT METHODS																      *
	 *************************************************************************************************************************************************/

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The bar starts indeterminate; the first publishProgress switches it to a determinate
		// value.
		notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.logo_small)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon))
				.setContentTitle(getText(R.string.updating))
				.setProgress(100, 0, true);
		notificationManager.notify(R.string.updating, notificationBuilder.build());
	}

	public void publishProgress(int progress) {
		// Called from the background thread through updateProgress.
		notificationBuilder.setContentText(Integer.toString(progress) + " %").setProgress(100, progress, false);
		notificationManager.notify(R.string.updating, notificationBuilder.build());
	}

	/**************************************************************************************************************************************************
	 * 															SERVER INTERACTION METHODS														      *
	 *************************************************************************************************************************************************/

	private void update(String countryCode, long lastDate) {
		// On API 19 and above, write-ahead logging is on for the whole run, letting reads continue
		// while writes go on.
		enableWriteAheadLogging();
		if (countryCode != null) {
			// Brands are saved before stations in both branches.
			updateBrands(getUpdateCountryUrl(countryCode, "brands", lastDate));
			updateGeoObjects(getUpdateCountryUrl(countryCode, "gobjects", lastDate));
		} else {
			isUpdateAll = true;
			//refresh brands
			updateBrands(getUpdateAllUrl("brands"));
			updateGeoObjects(getUpdateAllUrl("gobjects"));
		}
		// Retries run after both fetches and before WAL is turned off.
		handleFails();
		disableWriteAheadLogging();
	}

	private void updateBrands(String url) {
		String response = UpdatesApi.getUpdates(getApplicationContext(), url);
		handleBrandsResponse(response, false);
	}

	private void updateGeoObjects(String url) {
		try {
			int totalPages = 0;

			String response = UpdatesApi.getUpdates(getApplicationContext(), url);
			JSONObject resp = new JSONObject(response);
			JSONObject page = resp.getJSONObject("page");
			// The first request has no page suffix, so the loop covers the rest; with totalPages
			// 3, the requests are url, url&page=1 and url&page=2.
			totalPages = page.getInt("totalPages");
			totalElements = page.getInt("totalElements");
			handleGeoResponse(response);

			for (int i = 1; i < totalPages; i++) {
				response = UpdatesApi.getUpdates(getApplicationContext(), url.concat("&page=" + i));
				handleGeoResponse(response);
			}

		} catch (JSONException e) {
			// Malformed JSON marks the run failed and stops paging this type.
			updateFailed = true;
			e.printStackTrace();
		}
	}

	private void enableWriteAheadLogging() {
		if (Build.VERSION.SDK_INT >= 19) {
			SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
			db.enableWriteAheadLogging();
		}
	}

	private void disableWriteAheadLogging() {
		if (Build.VERSION.SDK_INT >= 19) {
			SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
			db.disableWriteAheadLogging();
		}
	}

	private void handleFails() {
		if (failList.size() > 0) {
			// Fetches the brands of the failed stations by brand key, in the hope that the missing
			// brands caused the failures.
			String response = UpdatesApi.getBrands(getApplicationContext(), getBrandIds(failList));
			handleBrandsResponse(response, true);
			// Stations still failing here are added to failList again.
			ArrayList<GeoObject> retryList = new ArrayList<>(failList);
			failList.clear();
			saveDataToDb(retryList);
		}
	}

	private void handleGeoResponse(String response) {
		if (response != null && !response.isEmpty()) {
			ArrayList<GeoObject> geoObjects = JSONParser.parseGeoObjects(response);
			saveDataToDb(geoObjects);
		}
	}

	private void handleBrandsResponse(String response, boolean type) {
		if (response != null && !response.isEmpty()) {
			// true parses the by-id brand response from handleFails; false parses the update
			// search response.
			ArrayList<Brand> brands = type ? JSONParser.parseBrandsArray(response) : JSONParser.parseBrands(response);
			saveBrandsToDb(brands);
		}
	}

	public void saveDataToDb(ArrayList<GeoObject> list) {
		SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
		GeoObjectService geoObjectService = new GeoObjectService(getApplicationContext());
		try {
			// One transaction per list: a failed station goes to failList instead of aborting the
			// batch, and an exception skips setTransactionSuccessful, so finally rolls it back.
			db.beginTransactionNonExclusive();
			for (GeoObject object : list) {
				boolean isSuccess = geoObjectService.update(object, true, false, false);
				if (isSuccess) {
					updateProgress();
				} else {
					failList.add(object);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void updateProgress() {
		currentProgress++;
		// Integer percent: 250 of 1000 elements gives 25.
		publishProgress(currentProgress * 100 / totalElements);
	}

	public void saveBrandsToDb(ArrayList<Brand> list) {
		SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
		BrandService brandService = new BrandService(getApplicationContext());
		try {
			db.beginTransactionNonExclusive();
			for (Brand brand : list) {
				brandService.save(brand);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private String getUpdateAllUrl(String iType) {
		Calendar gd = Calendar.getInstance();
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("GasVisor", Context.MODE_PRIVATE);
		boolean first_update = prefs.getBoolean("first_update", true);
		InfoService infoService = new InfoService(getApplicationContext());
		long offlineDate = infoService.getLastDate();
		// The start date goes back one day on a first update or when no date is stored; otherwise
		// it is the stored last date.
		if (first_update || offlineDate == 0 ) {
			gd.add(Calendar.DATE, -1);
		} else {
			gd.setTimeInMillis(offlineDate);
		}
		Date newDate = gd.getTime();
		String encoded = Uri.encode(DateManager.encodeDate(newDate));

		GeoObjectService geoObjectService = new GeoObjectService(getApplicationContext());
		String coun = geoObjectService.getOfflineCountries().toString();
		// A value like "[DE, FR]" becomes "DE,FR".
		String countries = coun.replace("[", "").replace("]", "").replaceAll("\\s", "");

		return new StringBuffer().append(getString(R.string.url_update)).append(iType).append("/search/byCountriesAfterDate")
				.append("?timestamp=").append(encoded).append("&countries=").append(countries).append("&size=" + pageSize).toString();
	}

	private String getUpdateCountryUrl(String code, String iType, long lastDate) {
		Calendar gd = Calendar.getInstance();
		// A lastDate of 0 falls back to one day ago.
		if (lastDate != 0) {
			gd.setTimeInMillis(lastDate);
		} else {
			gd.add(Calendar.DATE, -1);
		}

		String date = DateManager.encodeDate(gd.getTime());
		String encoded = Uri.encode(date);

		return new StringBuffer().append(getString(R.string.url_update)).append(iType).append("/search/byCountriesAfterDate")
				.append("?countries=").append(code).append("&timestamp=").append(encoded).append("&size=" + pageSize).toString();
	}

	/**************************************************************************************************************************************************
	 * 																HELPER METHODS																  *
	 *************************************************************************************************************************************************/

	public static boolean isRunning(Context context) {
		boolean isUpdating = false;
		// Besides returning the flag, it shows a toast while updating; any exception is printed
		// and reported as not running.
		try {
			InfoService infoService = new InfoService(context);
			isUpdating = infoService.isUpdating();
			if (isUpdating) {
				Toast.makeText(context, context.getString(R.string.action_blocked), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isUpdating;
	}

	private String getBrandIds(ArrayList<GeoObject> list) {
		StringBuilder sb = new StringBuilder();
		for (GeoObject go : list) {
			sb.append("&ids=").append(go.getBrandKey());
		}

		// Keys 7 and 9 give "&ids=7&ids=9", and dropping the leading '&' leaves "ids=7&ids=9"; an
		// empty list gives "".
		return sb.length() > 0 ? sb.deleteCharAt(0).toString() : sb.toString();
	}

}

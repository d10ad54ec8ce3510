/*
 * Hosts the app's main screen. onCreate starts the Facebook, Fabric and Flurry libraries and
 * registers this activity with ContextWrapper. It then either requests location permission or
 * fetches the app singleton, shows the map fragment on a fresh start, and runs the download,
 * update, rating, info-dialog and intent-action checks. The lifecycle callbacks start and stop
 * Facebook token tracking and Flurry sessions in pairs. Back presses go to the last fragment that
 * ContextWrapper returns. Other code shares the dialogs, fragment stack and share content through
 * the accessors.
 */
package com.obdalia.gasvisor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareOpenGraphContent;
import com.flurry.android.FlurryAgent;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.controller.authorization.FacebookAuthorizationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.dialog.AppRater;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.DownloadingFragment;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.manager.ActivityManager;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.manager.UpdateManager;
import com.obdalia.gasvisor.model.FuelInfo;
import com.obdalia.gasvisor.service.DownloadService;
import com.obdalia.gasvisor.util.FragmentExtended;
import com.obdalia.gasvisor.view.adapters.GasStationItem;

import io.fabric.sdk.android.Fabric;

import java.util.Comparator;
import java.util.Stack;

public class MainActivity extends AppCompatActivity {

	/**
	 * Orders the older version's station items by the price of the selected car's fuel, cheapest
	 * first; items without such a price come last.
	 */
	public static final Comparator<GasStationItem> PRICE_COMPARATOR = new Comparator<GasStationItem>() {
		@Override
		public int compare(GasStationItem lhs, GasStationItem rhs) {
			FuelInfo l = lhs.getFavoriteFuel(), r = rhs.getFavoriteFuel();
			// An item counts as priced only when its favourite fuel is non-null and its price is
			// above zero, so a zero price is treated the same as no price.
			boolean lPriced = l != null && l.getPriceValue() > 0, rPriced = r != null && r.getPriceValue() > 0;
			if (lPriced && rPriced) {
				return Double.compare(l.getPriceValue(), r.getPriceValue());
			}
			// Example: prices 0 and 42.5 give lPriced false and rPriced true, so the result is 1
			// and the 42.5 item sorts first. Two unpriced items compare equal and keep their
			// relative order in a stable sort.
			return lPriced ? -1 : rPriced ? 1 : 0;
		}
	};

	private CallbackManager callbackManager;
	private AccessTokenTracker tokenTracker;
	private ProgressDialog dialog;
	/**
	 * The stack is handed out by getFragments, so callers push and pop on this same instance.
	 */
	private Stack<FragmentExtended> fragments = new Stack<FragmentExtended>();
	private ShareOpenGraphContent shareOpenGraphContent;
	/**
	 * This field is separate from dialog; cancelProgressDialog and setProgressDialogMessage act
	 * only on this one.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(getApplication());

		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		FlurryTracker.initFlurry(this);

		ContextWrapper.setActivity(this);

		// When permission is missing, the request is sent and the singleton is not fetched here.
		// The grant result arrives later in onRequestPermissionsResult.
		if (!GasVisorApp.isLocationPermissions(this)) {
			GasVisorApp.requestLocationPermissions(this);
		} else {
			GasVisorApp.getInstance();
		}

		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		callbackManager = CallbackManager.Factory.create();
		tokenTracker = FacebookAuthorizationController.setFacebookTokenTracker(this);

		// A null bundle means a fresh start. After a recreation the fragment manager restores its
		// own fragments, so adding the map fragment again would stack a duplicate.
		if (savedInstanceState == null) {
			NavigationManager.moveToFragment(new MapFragment(), ContextWrapper.getString(R.string.map_fragment));
		}
		DownloadService.checkIfStartDownloadService(this);
		// The daily update service is scheduled only while no database file exists yet.
		if (!DBHelper.isDatabaseFile()) {
			UpdateManager.scheduleDailyUpdateService(this);
		}
		AppRater.checkForRateApp(this);
		DialogManager.updateInfoDialog(this);
		ActivityManager.checkActivityAction(this, getIntent());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1745 sets up the location listener, and it does so without reading
		// grantResults.
		if (requestCode == 1745) {
			GasVisorApp.getInstance().setUpLocationListener();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result goes first to the Facebook callback manager and then to ActivityManager with
		// this activity.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		ActivityManager.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public void onBackPressed() {
		// Back handling is left entirely to that fragment; super is not called, so the activity
		// does not finish by itself here.
		ContextWrapper.getLastFragment().onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication());
		FacebookAuthorizationController.startFacebookTracking(tokenTracker);
		try {
			// Once the database file exists, a leftover downloading fragment found by its tag is
			// removed. Any exception from the lookup, the cast or the commit is printed and
			// ignored.
			DownloadingFragment fragment = (DownloadingFragment) getSupportFragmentManager()
					.findFragmentByTag("DownloadingFragment");
			if (fragment != null && DBHelper.isDatabaseFile()) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Tracking stops before super.onPause, pairing the start in onResume.
		FacebookAuthorizationController.stopFacebookTracking(tokenTracker);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry is initialised and a session opened on every onStart, matched by onEndSession in
		// onStop.
		FlurryAgent.init(this, getString(R.string.flurry_key));
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}

	public ProgressDialog getDialog() {
		return dialog;
	}

	public void setDialog(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	public Stack<FragmentExtended> getFragments() {
		return fragments;
	}

	public ShareOpenGraphContent getShareOpenGraphContent() {
		return shareOpenGraphContent;
	}

	public void setShareOpenGraphContent(ShareOpenGraphContent shareOpenGraphContent) {
		this.shareOpenGraphContent = shareOpenGraphContent;
	}

	public void cancelProgressDialog() {
		if (progressDialog != null) progressDialog.cancel();
	}

	public void setProgressDialogMessage(String msg) {
		if (progressDialog != null) progressDialog.setMessage(msg);
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
}

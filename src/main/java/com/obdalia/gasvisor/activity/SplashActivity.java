/*
 * Shows a full-screen splash image and, after two seconds on a background thread, opens
 * MainActivity and finishes. When the default locale's country or the detected country code is
 * "ru", a Handler on the main thread first swaps in a second image. The thread then waits another
 * 1.5 seconds before moving on.
 */
package com.obdalia.gasvisor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.db.service.GeoObjectService;

import java.util.Locale;

public class SplashActivity extends Activity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		FrameLayout layout = new FrameLayout(this);
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		layout.setBackgroundResource(R.mipmap.splash);
		setContentView(layout);
		final FrameLayout frameLayout = layout;
		// The Handler is created in onCreate on the UI thread, so handleMessage runs there and can
		// change views, which the background thread must not. The isFinishing check skips the
		// image swap once the activity is closing.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!isFinishing()) {
					frameLayout.setBackgroundResource(R.mipmap.spl_ru);
					setContentView(frameLayout);
				}
			}

		};

		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Because this runs in finally, MainActivity still opens even when the first
					// sleep throws.
					if (showCountryCode()) {
						Log.d("preferences", "showCode");
						handler.sendEmptyMessage(1);

						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							startMainActivity();
						}
					} else {
						Log.d("preferences", "go to main");
						startMainActivity();
					}
				}
			}
		};
		splashThread.start();
	}

	private boolean showCountryCode() {
		// The locale is checked first. getCountryCode, with its database and telephony lookups,
		// runs only when the locale country is not "ru", and it runs on the splash thread.
		return Locale.getDefault().getCountry().equalsIgnoreCase("ru") ||
				getCountryCode().equalsIgnoreCase("ru");
	}

	public String getCountryCode() {
		GeoObjectService service = new GeoObjectService(this);
		String countryCode = service.getCountryCode();
		// A stored code other than "ru" is replaced by the network country ISO, whatever value
		// that holds.
		if (!countryCode.equalsIgnoreCase("ru")) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			countryCode = tm.getNetworkCountryIso();
		}
		return countryCode;
	}

	private final void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		// finish removes the splash from the back stack, so Back from MainActivity does not return
		// here.
		finish();
	}
}

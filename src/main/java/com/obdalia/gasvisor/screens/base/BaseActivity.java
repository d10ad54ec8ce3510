/*
 * Shared base for the app's screens. The static onCreate hides the title bar and applies the theme
 * chosen in settings. The static init fills the common header views (logo, selected fuel, user
 * login), each only if the current layout contains it. The instance lifecycle methods call both,
 * so a subclass gets the theme at creation and a header refresh whenever its content view changes.
 */
package com.obdalia.gasvisor.screens.base;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Window;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.FuelSettings;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.app.Settings;

public class BaseActivity extends Activity {
	
	public static void onCreate(Activity activity) {
    	// The window feature has to be requested before any content view is set.
    	activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	activity.setTheme(GasVisorApp.getInstance().getSettings().getTheme());

 	}
	
	public static void init(Activity activity) {
		Resources res = activity.getResources();
		Settings settings = GasVisorApp.getInstance().getSettings();
		FuelSettings fuelSettings = settings.getFuelSettings();
		
		TextView gasstationsLogo = (TextView)activity.findViewById(R.id.gasstations_logo);
		TextView selectedFuelSettings = (TextView)activity.findViewById(R.id.selected_fuel_settings);
		TextView userLogin = (TextView)activity.findViewById(R.id.user_login);
		
		if(gasstationsLogo != null) {
			TypedValue typedvalueattr = new TypedValue();
			// The logo text resource comes from a theme attribute, so each theme can supply its
			// own HTML logo string.
			activity.getTheme().resolveAttribute(R.attr.gasstations_logo, typedvalueattr, true);
			gasstationsLogo.setText(Html.fromHtml(res.getString(typedvalueattr.resourceId)));
		}
		
		if(selectedFuelSettings != null) {
			// An index of -1 means no fuel entry is selected, shown as empty text.
			selectedFuelSettings.setText(
					fuelSettings.getSelectedEntryIndex() == -1? "":
					fuelSettings.
						getEntryList().
						get(fuelSettings.getSelectedEntryIndex()).getName());
		}

		if(userLogin != null) {
			userLogin.setText(settings.getUserLogin());
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCreate(this);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		
	    System.gc();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
		init(this);
	}
}

/*
 * Shows one gas station passed in through the launching intent's extras. onCreate sets the layout,
 * then init reads the parcelable station item, fills the station info and service logos, and binds
 * the fuel list to a ListView through the inner adapter. The options menu offers a favorite
 * toggle, a path action and edit links that appear only when the station's editable flags allow
 * them. onPrepareOptionsMenu rewrites the first item each time the menu is shown so it matches the
 * current favorite state. Both the path item and onClick go through gotoSearchResultActivity,
 * which picks its action from the "second_page_key" flag read in init.
 */
package com.obdalia.gasvisor.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.image.LoadableImageDrawable;
import com.obdalia.gasvisor.model.FuelInfo;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.GasStationServiceInfo;
import com.obdalia.gasvisor.screens.base.BaseActivity;
import com.obdalia.gasvisor.utils.Helper;
import com.obdalia.gasvisor.view.adapters.GasStationItem;

import java.util.List;

public final class StationInfoActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Read from the "second_page_key" extra; when true, the path action just finishes this
	 * activity instead of launching another screen.
	 */
	private boolean mSecond;
	
	/**
	 * Extras key under which the caller puts the parcelable GasStationItem; init throws if the
	 * intent has no extras at all.
	 */
	public static final String GAS_STATION_DATA = "GAS_STATION_DATA";
	
	private GasStationItem mGasStationData;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_info);

        // init has to run after setContentView, because it looks up views in the inflated layout.
        init();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-runs the station info update each time the screen comes back to the foreground.
    	Helper.updateStationInfo(this, mGasStationData);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Favorite state is re-read from the app-wide settings every time the menu is prepared.
    	boolean isFavorite = GasVisorApp.getInstance().getFavoriteGasStationSettings().contains(mGasStationData.getGasStation());
    	
    	// Item 0 is the favorite toggle added first in onCreateOptionsMenu; its title and icon
    	// switch to the remove variant when the station is already a favorite.
    	menu.getItem(0).
	    	setTitle(isFavorite? R.string.title_remove_from_favorites: R.string.title_add_to_favorites).
	    	setIcon(isFavorite? R.drawable.star_favorite_gray: R.drawable.star_favorite)
	    	;
        
        return super.onPrepareOptionsMenu(menu);
    }	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0 to 3 here must match the cases handled in onMenuItemSelected.
    	menu.add(0, 0, 1, R.string.title_add_to_favorites).
    		setIcon(R.drawable.star_favorite);
    	menu.add(0, 1, 2, R.string.title_view_path).
    		setIcon(android.R.drawable.ic_menu_mapmode);
    	GasStation station = mGasStationData.getGasStation();
    	
    	// Edit items are added only when the station allows editing, so ids 2 and 3 may be absent
    	// from the menu.
    	if(station.isFuelEditable()) {
        	menu.add(0, 2, 3, R.string.menu_edit_fuels).
	    		setIcon(android.R.drawable.ic_menu_edit);
    	}
    	if(station.isStationEditable()) {
        	menu.add(0, 3, 4, R.string.menu_edit_station).
	    		setIcon(android.R.drawable.ic_menu_edit);
    	}

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case 0:
            	// Toggles membership: a station already in favorites is removed, any other is
            	// added, then the station info is updated to reflect the new state.
            	boolean isFavorite = GasVisorApp.getInstance().getFavoriteGasStationSettings().contains(mGasStationData.getGasStation());
            	if(isFavorite) {
            		GasVisorApp.getInstance().getFavoriteGasStationSettings().remove(mGasStationData.getGasStation());
            	} else {
            		GasVisorApp.getInstance().getFavoriteGasStationSettings().add(mGasStationData.getGasStation());
            	}
            	Helper.updateStationInfo(this, mGasStationData);
            	break;
            case 1:
            	gotoSearchResultActivity();
            	break;
            case 2:
            	Helper.openEditLink(this, mGasStationData.getGasStation().getEditFuelsUrl());
                break;
            case 3:
            	Helper.openEditLink(this, mGasStationData.getGasStation().getEditStatinUrl());
            	break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void init() {
    	BaseActivity.init(this);

    	Bundle extras = getIntent().getExtras();
    	// Without extras there is no station to show, so the screen refuses to start.
    	if(extras == null) {
    		throw new IllegalArgumentException();
    	}
    	mGasStationData = extras.getParcelable(GAS_STATION_DATA);
    	// The unparcelled item is initialised with this activity before any view is filled from
    	// it.
    	mGasStationData.init(this);
    	
    	mSecond = extras.getBoolean("second_page_key");

    	Helper.fillStationInfo(this, mGasStationData);
    	initServices(mGasStationData.getGasStation().getGasStationServices());

    	List<FuelInfo> fuels = mGasStationData.getGasStation().getFuelInfoList();

    	ListView list = (ListView)findViewById(R.id.list);
    	// The fuel list is bound only if the layout contains R.id.list.
    	if(list != null) {
    		list.setAdapter(new StationAdapter(this, R.layout.fuel_list_item, fuels));
    	}

    }

    private void initServices(List<GasStationServiceInfo> services) {
    	LinearLayout servLayout = (LinearLayout)findViewById(R.id.station_services);
    	// Clears logos from earlier calls so repeated calls don't stack duplicates.
    	servLayout.removeAllViews();
    	
    	// A null or empty service list leaves the container empty.
    	if(services != null && services.size() != 0) {
        	for(int i = 0; i < services.size(); i++) {
        		ImageView serviceLogo = new ImageView(this);
        		// Each logo drawable is given the service's image URL and the app's default
        		// bitmap.
        		serviceLogo.setImageDrawable(
        				new LoadableImageDrawable(
        						services.get(i).getImageUrl(), 
        						GasVisorApp.getInstance().getDefaultBitmap()));
        		serviceLogo.setAdjustViewBounds(true);
        		
        		// Each logo gets a 30 by 30 dip box with 4 dip margins on every side, so it takes
        		// 38 dips along the row.
        		TableRow.LayoutParams params = new TableRow.LayoutParams(
        				Helper.toDips(30, this), Helper.toDips(30, this));
        		int margin = Helper.toDips(4, this);
        		params.setMargins(margin, margin, margin, margin);
        		
        		serviceLogo.setLayoutParams(params);

        		servLayout.addView(serviceLogo);
        	}
		}
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	public void onClick(View v) {
		gotoSearchResultActivity();
	}

	private final void gotoSearchResultActivity() {
    	// When opened as a second page, finishing returns to the screen below; otherwise the
    	// search result screen is opened with this station, a true flag and the last known
    	// location.
    	if(mSecond) {
    		finish();
    	} else {
    		Helper.gotoSearchResultActivity(
    				this, 
    				mGasStationData, 
    				true, 
    				GasVisorApp.getInstance().getLastKnownLocation());
    	}
	}
	
    /**
     * Renders each FuelInfo into a fuel_list_item row showing the fuel name, the price and how
     * long ago it was updated.
     */
    private class StationAdapter extends ArrayAdapter<FuelInfo> {

    	
        public StationAdapter(Context context, int textViewResourceId, List<FuelInfo> objects) {
			super(context, textViewResourceId, objects);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as is; a new row is inflated only when the ListView offers
            // none.
            if (row == null) {
                LayoutInflater inflater =
                	    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.fuel_list_item, null);
            }
            TextView name = (TextView)row.findViewById(R.id.fuel_name);
            TextView prise = (TextView)row.findViewById(R.id.main_info);
            TextView updated = (TextView)row.findViewById(R.id.sub_main_info);

    		FuelInfo info = getItem(position);
            // A missing fuel type gives an empty name, and a missing formatted price shows the
            // placeholder "-//-".
            name.setText(info.getFuelType() == null? "": info.getFuelType().getName());
            prise.setText(info.getFormatedPrice() == null? "-//-": info.getFormatedPrice());

            // The update age is shown only for a positive price and is the elapsed milliseconds
            // since getUpdated, e.g. an update 60000 ms ago passes 60000 to Helper.formatDate.
            // Otherwise the text is set to empty, which also clears leftover text from a recycled
            // row.
            if(info.getPriceValue() > 0.0d) {
            	updated.setText(Helper.formatDate(StationInfoActivity.this, System.currentTimeMillis() - info.getUpdated().getTime()));
            } else {
            	updated.setText("");
            }
            
            return row;
        }
        
    }
    
}

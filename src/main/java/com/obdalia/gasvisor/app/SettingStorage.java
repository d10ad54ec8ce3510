/*
 * Persists app configuration in the shared preferences file gasvisor_settings: theme, search
 * radius, server price thresholds, the car list with its selected index, fuel categories, a rating
 * flag and a launch counter. retrieveSettings fills a Settings object from these keys, and
 * saveSettings writes them back. Car entries and fuel categories are stored as JSON array strings.
 * Car list failures surface as StorageException codes, while fuel category JSON errors become
 * RuntimeException.
 */
package com.obdalia.gasvisor.app;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.model.FuelCategory;
import com.obdalia.gasvisor.model.FuelConsumption;
import com.obdalia.gasvisor.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingStorage {

	private SharedPreferences mAppPreferences;

	/**
	 * Non-static inner class, so each instance belongs to a SettingStorage. The code tells callers
	 * whether the car list was absent (1), could not be parsed (2) or could not be converted for
	 * saving (3).
	 */
	public class StorageException extends Exception {

		private static final long serialVersionUID = 1L;

		public static final int OPTION_ISNT_AVAILABLE = 1;
		public static final int OPTION_IS_DAMAGED = 2;
		public static final int OPTION_ISNT_SAVED = 3;
		private final int mCode;

		public StorageException( final int code ) {
			mCode = code;
		}

		public int getCode() {
			return mCode;
		}

	}

	private static final String SEARCH_RADIUS = "search_radius";
	private static final String SETTINGS_NAME = "gasvisor_settings";
	private static final String THEME = "THEME";
	private static final String SERVER_SETTINGS = "SERVER_SETTINGS";
	private static final String CAR_CURRENT_INDEX = "dasvisor_car_index";
	private static final String CARS_LIST = "gasvisor_cars_list";
	private static final String FUEL_CATEGORY_LIST = "gasvisor_fuel_category_list";
	private static final String CONSUMPTION = "consumption";
	/**
	 * type_id, type_name and type_fuel_ids are used both in the car entry JSON and in the fuel
	 * category JSON.
	 */
	private static final String TYPE_FUEL_IDS = "type_fuel_ids"; // JSONArray
	private static final String NAME = "name"; // String
	private static final String TYPE_ID = "type_id"; // String
	private static final String TYPE_NAME = "type_name"; // String
	private static final String RATING_APP = "RATING_APP";
	private static final String LAUNCH_COUNTER = "LAUNCH_COUNTER";

	/**
	 * Radius bounds in metric units; Settings.setUnitType converts the min and max through Helper
	 * when the unit changes from metric.
	 */
	static final int DEFAULT_RADIUS = 5000;
	static final int MIN_RADIUS = 500; // 500 meters
	static final int MAX_RADIUS = 20000;

	public SettingStorage( final Context context ) {
		// The static radius methods below open this same file and key without needing an instance.
		mAppPreferences = context.getSharedPreferences( SETTINGS_NAME,
				Context.MODE_MULTI_PROCESS );
	}

	/**
	 * Retrives app configuration from shared preference storage. If SearchRadius
	 * not in preference storage, DEFAULT_RADIUS is used
	 * 
	 * @param settings
	 *            output configuration
	 * @throws StorageException
	 *             when fuel settings are missing or can't be parsed
	 */
	public final void retrieveSettings( final Settings settings ) throws StorageException {
		settings.setUserLogin( "GUEST" );
		// Min and max are set before the unit type and the current radius, because
		// setCurrentRadius checks the stored value against them. A stored radius below the minimum
		// makes it throw IllegalArgumentException.
		settings.setMinRadius( MIN_RADIUS );
		settings.setMaxRadius( MAX_RADIUS );
		// Falls back to BlackTheme when no theme is stored.
		settings.setTheme( mAppPreferences.getInt( THEME, mAppPreferences.getInt( THEME,
				R.style.BlackTheme ) ) );
		settings.setUnitType( Helper.getCurrentUnitType() );

		settings.setCurrentRadius( mAppPreferences.getInt( SEARCH_RADIUS, DEFAULT_RADIUS ) );
		// With nothing stored, "1.3:1.8" is split on ':' into the thresholds [1.3, 1.8].
		settings.setServerSettings( ServerSettings.load( mAppPreferences.getString(
				SERVER_SETTINGS, "1.3:1.8" ) ) );
		// Fuel settings are read last. If the car list is missing or damaged, the StorageException
		// leaves the fields set above already written into settings.
		settings.setFuelSettings( retrieveFuelSetting() );
	}

	/**
	 * Retrieve a planned radius from app preference
	 * 
	 * @param context
	 * @return planned radius
	 */
	public final static int getCurrentRadius( final Context context ) {
		final SharedPreferences appPreferences = context.getSharedPreferences( SETTINGS_NAME,
				Context.MODE_MULTI_PROCESS );
		return appPreferences.getInt( SEARCH_RADIUS, DEFAULT_RADIUS );
	}

	/**
	 * Save a planned radius to app preference
	 * 
	 * @param rad
	 *            radius value
	 * @param context
	 *            current context
	 */
	public final static void saveCurrentRadius( final int rad, final Context context ) {
		// Any failure is only printed, so the caller cannot tell whether the radius was saved.
		try {
			final SharedPreferences appPreferences = context.getSharedPreferences( SETTINGS_NAME,
					Context.MODE_MULTI_PROCESS );
			final SharedPreferences.Editor editor = appPreferences.edit();
			editor.putInt( SEARCH_RADIUS, rad );
			editor.commit();

		} catch( final Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Save app configuration: theme, server settings, current radius and
	 * fuel settings.
	 * 
	 * @param setting
	 *            current app configuration
	 */
	public final void saveSettings( final Settings setting ) {

		try {
			// Theme, server thresholds and radius are committed first. A failing fuel save
			// afterwards, such as an empty car list, is caught below and does not undo them.
			final SharedPreferences.Editor editor = mAppPreferences.edit();
			editor.putInt( THEME, setting.getTheme() );
			// A null ServerSettings or a null threshold list throws here, before the commit, so
			// nothing from this editor is saved.
			editor.putString( SERVER_SETTINGS, setting.getServerSettings().persist() );

			editor.putInt( SEARCH_RADIUS, setting.getCurrentRadius() );

			editor.commit();

			// Uses its own editor and commit, separate from the keys above.
			saveFuelSetting( setting.getFuelSettings() );

		} catch( final Exception e ) {
			e.printStackTrace();
		}

	}

	public void setRatingApp() {
		final SharedPreferences.Editor editor = mAppPreferences.edit();
		editor.putBoolean( RATING_APP, true );
		editor.commit();
	}

	public boolean getRatingApp() {
		return mAppPreferences.getBoolean( RATING_APP, false );
	}

	public void incrementLaunchNum() {
		// With no stored count the read defaults to 1, so the first call stores 2; getLaunchNum
		// returns 0 until then.
		final int currentVal = mAppPreferences.getInt( LAUNCH_COUNTER, 1 );

		final SharedPreferences.Editor editor = mAppPreferences.edit();
		editor.putInt( LAUNCH_COUNTER, currentVal + 1 );
		editor.commit();
	}

	public int getLaunchNum() {
		return mAppPreferences.getInt( LAUNCH_COUNTER, 0 );
	}

	public boolean isShownAppIsOnSdCardAlert() {
		return mAppPreferences.getBoolean( "isShownAppIsOnSdCardAlert", false );
	}

	public void appIsOnSdCardAlertShown() {
		final SharedPreferences.Editor editor = mAppPreferences.edit();
		editor.putBoolean( "isShownAppIsOnSdCardAlert", true );
		editor.commit();
	}

	public final FuelSettings retrieveFuelSetting() throws StorageException {
		final FuelSettings setting = new FuelSettings();

		// An absent key is reported as OPTION_ISNT_AVAILABLE. A stored but empty array "[]" gives
		// a FuelSettings with no entries.
		if ( !mAppPreferences.contains( CARS_LIST ) ) throw new StorageException(
				StorageException.OPTION_ISNT_AVAILABLE );
		try {
			String data = mAppPreferences.getString( CARS_LIST, "[]" );

			// Entries must be added before the index is set, because setSelectedEntryIndex checks
			// the index against the list size.
			for ( FuelSettings.Entry element : EntryConverter.stringToEntry( data ) ) {
				setting.addEntry( element );
			}
			// A stored index outside [-1, size-1] throws IllegalArgumentException. That exception
			// is not caught here and reaches the caller unwrapped.
			setting.setSelectedEntryIndex( mAppPreferences.getInt( CAR_CURRENT_INDEX, -1 ) );

		} catch( OperationCanceledException e ) {
			e.printStackTrace();
			throw new StorageException( StorageException.OPTION_IS_DAMAGED );
		}

		return setting;

	}

	public final void saveFuelSetting( final FuelSettings setting ) throws Exception {
		// A null or empty car list is rejected, so the stored CARS_LIST is never replaced by an
		// empty array here.
		if ( setting == null || setting.getEntryList().size() == 0 ) {
			throw new IllegalArgumentException();
		} else {
			try {
				final String data = EntryConverter.entryToString( setting.getEntryList() );

				final SharedPreferences.Editor editor = mAppPreferences.edit();
				editor.putString( CARS_LIST, data );
				// The list and the selected index go into one commit, so both are written
				// together.
				editor.putInt( CAR_CURRENT_INDEX, setting.getSelectedEntryIndex() );
				editor.commit();

			} catch( OperationCanceledException e ) {

				throw new StorageException( StorageException.OPTION_ISNT_SAVED );

			}

		}
	}

	public List<FuelCategory> getFuelCategories() {
		String listData = mAppPreferences.getString( FUEL_CATEGORY_LIST, "[]" );
		try {
			JSONArray arr = new JSONArray( listData );
			List<FuelCategory> result = null;

			// Returns null, not an empty list, when the key is absent or holds an empty array.
			if ( arr.length() != 0 ) {
				result = new ArrayList<FuelCategory>( arr.length() );

				for ( int i = 0; i < arr.length(); i++ ) {
					JSONObject obj = arr.getJSONObject( i );

					// Each object must carry type_id, type_name and type_fuel_ids. A missing one
					// raises JSONException, which is rethrown as RuntimeException.
					result.add( new FuelCategory( obj.getString( TYPE_ID ), obj
							.getString( TYPE_NAME ), jsonArrayToList( obj
							.getJSONArray( TYPE_FUEL_IDS ) ) ) );
				}
			}
			return result;
		} catch( JSONException e ) {
			e.printStackTrace();
			throw new RuntimeException( e );
		}
	}

	public void saveFuelCategories( List<FuelCategory> list ) {
		try {
			JSONArray arr = new JSONArray();

			for ( FuelCategory fuelCategory : list ) {
				JSONObject obj = new JSONObject();
				JSONArray idArr = new JSONArray( fuelCategory.getFuelTypeIds() );
				obj.put( TYPE_ID, fuelCategory.getId() );
				obj.put( TYPE_NAME, fuelCategory.getName() );
				obj.put( TYPE_FUEL_IDS, idArr );

				arr.put( obj );
			}

			String listData = arr.toString();

			SharedPreferences.Editor editor = mAppPreferences.edit();
			// Replaces the whole stored category list; an empty input list stores "[]".
			editor.putString( FUEL_CATEGORY_LIST, listData );
			editor.commit();
		} catch( JSONException e ) {
			e.printStackTrace();
			throw new RuntimeException( e );
		}
	}

	private static List<String> jsonArrayToList( JSONArray arr ) {
		List<String> result = new ArrayList<String>( arr.length() );
		try {
			for ( int i = 0; i < arr.length(); i++ ) {
				result.add( arr.getString( i ) );
			}
			return result;
		} catch( JSONException e ) {
			e.printStackTrace();
			throw new RuntimeException( e );
		}

	}

	public static class EntryConverter {
		/**
		 * Converter entry object to string object for saving in preference
		 * storage
		 * 
		 * @param entry
		 *            fuel type instance
		 * @return string object
		 * @throws OperationCanceledException
		 *             when can't conver FuelType instance to string fyrmat
		 */
		public static final String entryToString( List<FuelSettings.Entry> entry )
				throws OperationCanceledException {

			JSONArray entryArr = new JSONArray();

			for ( FuelSettings.Entry item : entry ) {

				JSONObject obj = new JSONObject();
				// Built outside the try, so an exception here, for example from a null fuel
				// category, is not converted to OperationCanceledException.
				JSONArray arr = new JSONArray( item.getFuelCategory().getFuelTypeIds() );
				try {
					obj.put( NAME, item.getName() );
					obj.put( TYPE_ID, item.getFuelCategory().getId() );
					obj.put( TYPE_NAME, item.getFuelCategory().getName() );
					obj.put( TYPE_FUEL_IDS, arr );
					// Each entry becomes an object with name, type_id, type_name, type_fuel_ids
					// and a numeric consumption; stringToEntry reads back exactly these fields.
					obj.put( CONSUMPTION, item.getFuelConsumption().getConsumption() );

				} catch( Exception e ) {
					throw new OperationCanceledException( e );
				}
				entryArr.put( obj );
			}
			return entryArr.toString();
		}

		/**
		 * Converter from json string character to list of entries
		 *
		 * @param entry
		 *            json encoded string
		 * @return list of entries
		 * @throws OperationCanceledException
		 *             when settings can't be converted
		 */
		public static final List<FuelSettings.Entry> stringToEntry( final String entry )
				throws OperationCanceledException {
			final List<FuelSettings.Entry> entries = new ArrayList<FuelSettings.Entry>();
			try {
				// Any failure, whether malformed JSON, a missing field or a non-numeric
				// consumption, aborts the whole parse. No partial list is returned.
				JSONArray objArr = new JSONArray( entry );

				for ( int i = 0; i < objArr.length(); i++ ) {
					JSONObject obj = objArr.getJSONObject( i );
					FuelSettings.Entry e = new FuelSettings.Entry( obj.getString( NAME ),
							new FuelCategory( obj.getString( TYPE_ID ), obj
									.getString( TYPE_NAME ), jsonArrayToList( obj
									.getJSONArray( TYPE_FUEL_IDS ) ) ),
							new FuelConsumption( obj.getDouble( CONSUMPTION ) ) );
					entries.add( e );
				}
			} catch( Exception e ) {
				throw new OperationCanceledException( e );
			}
			return entries;
		}
	}
}

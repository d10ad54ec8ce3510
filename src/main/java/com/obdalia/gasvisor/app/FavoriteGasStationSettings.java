package com.obdalia.gasvisor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdalia.gasvisor.api.GasStationWrapper;
import com.obdalia.gasvisor.model.GasStation;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Your favorite settings storage
 */

@Deprecated
public class FavoriteGasStationSettings {
	/**
	 * Shared mapper used both to write stations in add and to read wrappers back in getAll.
	 */
	final ObjectMapper mMapper;

	private static final String FAVORITE_GAS_STATION_SETTINGS = "FAVORITE_GAS_STATION_SETTINGS";
	/**
	 * One preference key per station id, e.g. id 42 gives "FAVORITE_GAS_STATION_42", so duplicates
	 * are detected by key presence.
	 */
	private static final String ID_KEY_PATTERN = "FAVORITE_GAS_STATION_%s";

	private Context mContext;

	public FavoriteGasStationSettings( final Context context ) {
		this.mContext = context;
		mMapper = new ObjectMapper();
	}

	/**
	 * Add station object to favorite settings
	 * 
	 * @param station
	 *            gas station object
	 * @throws IllegalArgumentException
	 *             if this station is already exist in the storage
	 * @throws RuntimeException
	 *             if there are any storage errors
	 */
	public void add( final GasStation station ) {
		// Each call re-opens the private preferences file by name; nothing is cached between
		// calls.
		final SharedPreferences preferences = mContext.getSharedPreferences( FAVORITE_GAS_STATION_SETTINGS,
				Context.MODE_PRIVATE );
		final String key = getKey( station );
		// Duplicates are rejected rather than overwritten, so callers must check isFavorite first
		// to avoid the exception.
		if( isFavorite( preferences, key ) ) {
			// station is already exist
			throw new IllegalArgumentException();
		} else {
			final Writer writer = new StringWriter();
			final SharedPreferences.Editor editor = preferences.edit();

			try {
				mMapper.writeValue( writer, station );
				// The JSON text is taken before the writer is closed; the editor is only committed
				// after both succeed.
				editor.putString( key, writer.toString() );
				writer.close();
				// If serialization throws, commit is never reached, so no partial entry is stored.
				editor.commit();
			} catch( final JsonGenerationException e ) {
				e.printStackTrace();
				throw new RuntimeException( e );
			} catch( final JsonMappingException e ) {
				e.printStackTrace();
				throw new RuntimeException( e );
			} catch( final IOException e ) {
				e.printStackTrace();
				throw new RuntimeException( e );
			}
		}
	}

	/**
	 * Remove a station object from favorite settings
	 * 
	 * @param station
	 *            station object
	 * @throws IllegalArgumentException
	 *             if station isn't exist
	 */
	public void remove( final GasStation station ) {
		final SharedPreferences preferences = mContext.getSharedPreferences( FAVORITE_GAS_STATION_SETTINGS,
				Context.MODE_PRIVATE );
		final String key = getKey( station );
		// Removing a station that is not stored is an error, not a no-op.
		if( !isFavorite( preferences, key ) ) {
			throw new IllegalArgumentException();
		} else {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.remove( key );
			editor.commit();
		}
	}

	/**
	 * Return all gas station as list
	 * 
	 * @return list of favorite stations
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<GasStation> getAll() {
		final SharedPreferences preferences = mContext.getSharedPreferences( FAVORITE_GAS_STATION_SETTINGS,
				Context.MODE_PRIVATE );
		// Every value in this preferences file is assumed to be a JSON string written by add; any
		// other type fails the cast below.
		final Map<String, ?> favoritesMap = preferences.getAll();
		final ArrayList<GasStation> resultList = new ArrayList<GasStation>();
		// Order of the result follows the map's iteration order, not insertion order.
		for( final Object value : favoritesMap.values() ) {
			final String strValue = (String)value;
			try {
				final GasStationWrapper wrapper = mMapper.readValue( strValue, GasStationWrapper.class );
				// Stations are rebuilt with null for both arguments, so any data those arguments
				// supply is absent from favorites.
				GasStation station = wrapper.toGasStation( null, null );
				resultList.add( station );
			} catch( JsonParseException e ) {
				e.printStackTrace();
				// One unreadable entry aborts the whole list rather than being skipped.
				throw new RuntimeException( e );
			} catch( JsonMappingException e ) {
				e.printStackTrace();
				throw new RuntimeException( e );
			} catch( IOException e ) {
				e.printStackTrace();
				throw new RuntimeException( e );
			}
		}
		return resultList;
	}

	/**
	 * Check that provided station is in the favorite list
	 * 
	 * @param station
	 *            gas station object
	 * @return true if station present in the favorite list
	 */
	public boolean isFavorite( GasStation station ) {
		final SharedPreferences preferences = mContext.getSharedPreferences( FAVORITE_GAS_STATION_SETTINGS,
				Context.MODE_PRIVATE );
		String key = getKey( station );
		return isFavorite( preferences, key );
	}

	/**
	 * Check that provided station is in the favorite list
	 * 
	 * @param preferences
	 *            preference object
	 * @param key
	 *            the key of station
	 * @return true if station has the same key in the favorite list
	 */
	private boolean isFavorite( final SharedPreferences preferences, final String key ) {
		return preferences.contains( key );
	}

	private String getKey( GasStation station ) {
		// Two stations with the same id map to the same key and count as the same favorite.
		return String.format( ID_KEY_PATTERN, station.getId() );
	}
}

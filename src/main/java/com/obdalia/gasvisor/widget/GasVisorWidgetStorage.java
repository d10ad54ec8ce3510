/*
 * Per-widget storage under one name, tableName. The favorites flag, the loading flag and the last
 * error live in a SharedPreferences file of that name, and the station records live in a
 * GasStationStorage table of the same name. Each setter writes with commit, so the value is saved
 * before the call returns.
 */
package com.obdalia.gasvisor.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdalia.gasvisor.db.GasStationStorage;
import com.obdalia.gasvisor.model.Distance;
import com.obdalia.gasvisor.model.GasStation;

import java.util.ArrayList;

public class GasVisorWidgetStorage {

	private final SharedPreferences mPreferences;
	private final GasStationStorage mDbStorage;
	

	public GasVisorWidgetStorage(Context context, String tableName) {
		// The preferences and the database share the name, so storages built with different
		// tableName values keep separate data.
		mPreferences = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
		mDbStorage = new GasStationStorage(context, tableName);
	}

	public boolean isFavorites() {
		return mPreferences.getBoolean("isFavorites", false);
	}

	public void setIsFavorites(boolean isFavorites) {
		final SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("isFavorites", isFavorites);		
		editor.commit();
	}
	
	public boolean isLoading() {
		return mPreferences.getBoolean("?isLoading", false);
	}

	public void setIsLoading(boolean isLoading) {
		final SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("?isLoading", isLoading);		
		editor.commit();
	}
	
	public String getError() {
		// Returns null when no error has been stored.
		return mPreferences.getString("?error", null);
	}

	public void setError(String error) {
		final SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("?error", error);		
		editor.commit();
	}
	
	public void add(GasStation gasStation, Distance distance) {
		mDbStorage.add(gasStation);
	}
		
	public void update(GasStation gasStation, Distance distance) {
		mDbStorage.update(gasStation);
	}
		
	public void remove(String id) {
		mDbStorage.remove(id);
	}
	
	public boolean isEmpty() {
		return mDbStorage.isEmpty();
	}
		
	public GasStation getGasStation(String gasStationId) {
		return mDbStorage.getGasStation(gasStationId); 
	}
		
	public ArrayList<String> getGasStationIds() {
		return mDbStorage.getGasStationIds();
	}
	
	public void refresh(ArrayList<GasStation> gasStationList, ArrayList<Distance> distanceList) {
		// Passes the whole station list to the database storage's list update in one call.
		mDbStorage.update(gasStationList);
	}
	
	public void clear() {
		mDbStorage.clear();
	}
}

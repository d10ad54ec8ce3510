/*
 * Wraps the table-backed station store from the db package. Each add, update, bulk update or
 * remove delegates to that store and then broadcasts a favorites-updated intent so widget
 * providers refresh. The read methods isEmpty, getAll and contains go straight to the store
 * without a broadcast.
 */
package com.obdalia.gasvisor.app;

import android.content.Context;
import android.content.Intent;

import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.widget.BaseGasVisorWidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class GasStationStorage {
	
	private final com.obdalia.gasvisor.db.GasStationStorage mDbStorage;
	private final Context mContext;

	public GasStationStorage( final Context context, final String tableName ) {
		this.mContext = context;
		// The fully qualified name is needed because the db class has the same simple name as this
		// one.
		mDbStorage = new com.obdalia.gasvisor.db.GasStationStorage( context, tableName );
	}

	/**
	 * Notify all widget providers to refresh current data
	 */
	private void onUpdated() {
		Intent updateIntent = new Intent()
		.setAction( BaseGasVisorWidgetProvider.ACTION_WIDGET_FAVORITES_UPDATED );
		mContext.sendBroadcast( updateIntent );
	}

	public void add( final GasStation station ) {
		mDbStorage.add( station );
		// The broadcast follows the store call, so a store call that throws sends nothing.
		onUpdated();
	}

	public void update( final GasStation station ) {
		mDbStorage.update( station );
		onUpdated();
	}
	
	public void bulkUpdate( final List<GasStation> stations ) {
		mDbStorage.bulkUpdate( stations );
		onUpdated();
	}

	public void remove( final GasStation station ) {
		// Only the id reaches the store, so any station object with the same id removes the same
		// entry.
		mDbStorage.remove( station.getId() );
		onUpdated();
	}

	public boolean isEmpty() {
		return mDbStorage.isEmpty();
	}

	public ArrayList<GasStation> getAll() {
		return mDbStorage.getAll();
	}

	public boolean contains( final GasStation station ) {
		return mDbStorage.contains( station.getId() );
	}

}

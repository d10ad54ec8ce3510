/*
 * Serves place-name search suggestions as a read-only content provider. query lowercases the last
 * path segment of the URI and asks the maps API for matching places. It returns the matches as a
 * MatrixCursor in the suggestion column layout, while insert, update, delete and getType do
 * nothing.
 */
package com.obdalia.gasvisor.search.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.model.Place;
import com.ellaza.wsc.Response;

import java.util.List;

public class LocationSearchProvider extends ContentProvider {

    /**
     * Holds the _id column plus the suggestion text and intent data columns; query fills both of
     * those with the place name.
     */
    private final String COLUMNS[] = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA };
    
    public LocationSearchProvider() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
    	
    	final List<Place> places = retrieveSugestions(uri.getLastPathSegment().toLowerCase());
    	// A failed lookup gives a null cursor rather than an empty one.
    	if (places == null) {
    		return null;
    	}
    	MatrixCursor cursor = new MatrixCursor(COLUMNS, places.size());
    	
    	// Row ids count up from 0 in result order, so three places get ids 0, 1 and 2.
    	int i = 0;
    	for (Place place : places) {
    		cursor.addRow(new Object[]{i++, place.getPlace(), place.getPlace()});
    	}
    	
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
    
    private List<Place> retrieveSugestions(String query) {
    	// The lookup returns its response directly, so it runs on whatever thread calls query.
    	final Response<List<Place>> responce = GasVisorApp.getInstance().getMapsApi().findPlaces(query);
    	return responce.withError() ? null : responce.getResult();
    }

}

/*
 * Gives callers fuel data through FuelDao: the fuel list of one geo object, fuel tags and names,
 * and fuel types as filter items. It also passes on writes that save item changes or record
 * approvals. Each call opens a new DAO on the readable or writable database, depending on whether
 * it reads or writes.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;

import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.FuelDao;
import com.obdalia.gasvisor.model.FilterItem;
import com.obdalia.gasvisor.model.Fuel;

import java.util.ArrayList;

public class FuelService extends ServiceOpenDB {

    public FuelService(Context context) {
        super(context);
    }

    public ArrayList<Fuel> getGeoObjectFuelList(int geoObjectId) {
        return new FuelDao(getReadableDatabase()).selectFuel(geoObjectId);
    }

    public ArrayList<String> getFuelTags() {
        return new FuelDao(getReadableDatabase()).getFuelTags();
    }

    public ArrayList<String> getFuelNames(String tag) {
        return new FuelDao(getReadableDatabase()).getFuelNames(tag);
    }

    public ArrayList<FilterItem> getFuelTypes() {
        return new FuelDao(getReadableDatabase()).getFuelTypes();
    }

    /**
     * Here confirmedId is a String, while approve takes an int and approveIfError a long. Each
     * value is handed to the DAO as given.
     */
    public void saveItemChanges(String confirmedId, ArrayList<Fuel> items) {
        new FuelDao(getWritableDatabase()).saveItemChanges(confirmedId, items);
    }

    public void approve(int confirmedId, Fuel fuel, boolean approve) {
        new FuelDao(getWritableDatabase()).approve(confirmedId, fuel, approve);
    }

    public void approveIfError(long confirmedId, Fuel fuel, boolean approve) {
        new FuelDao(getWritableDatabase()).approveIfError(confirmedId, fuel, approve);
    }
}

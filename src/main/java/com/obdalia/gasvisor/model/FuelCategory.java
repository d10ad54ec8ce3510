/*
 * Groups fuel types into one category by holding their ids, and picks the cheapest matching entry
 * from a station's list of fuel prices. hasFuelType does the id match, and getCheaper filters and
 * compares prices through it. Two categories are equal when their ids are equal, and display text
 * comes from the mapped name.
 */
package com.obdalia.gasvisor.model;

import com.obdalia.gasvisor.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class FuelCategory {

    public static final String ID_UNKNOWN = "-1";

    protected String mId;
    protected String mName;

    protected List<String> mFuelTypeIds;

    /**
     * Does a linear search of the id list against fuelType.getId(). A null id list gives false.
     * The argument must be non-null because getId is called on it.
     */
    public boolean hasFuelType(FuelType fuelType) {
        boolean result = false;

        if (mFuelTypeIds != null) {
            for (String fuelTypeId : mFuelTypeIds) {
                if (fuelTypeId.equals(fuelType.getId())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Entries with no fuel type, or with a type outside this category, are skipped. The result is
     * the first entry with the strictly lowest price, or null if nothing matches. The list itself
     * must be non-null. Example: matching prices 1.5, 1.4, 1.4 return the second entry, because
     * the tie does not replace it.
     */
    public FuelInfo getCheaper(List<FuelInfo> fuelInfoList) {
        FuelInfo res = null;
        for (FuelInfo i : fuelInfoList) {
            if (i.getFuelType() != null)
                if (hasFuelType(i.getFuelType())) {
                    if (res == null) {
                        res = i;
                    } else {
                        if (res.getPriceValue() > i.getPriceValue())
                            res = i;
                    }
                }
        }
        return res;
    }

    public FuelCategory(String id, String name, List<String> fuelTypeIds) {
        mId = id;
        mName = name;
        mFuelTypeIds = fuelTypeIds;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public List<String> getFuelTypeIds() {
        // A null id list comes back as a new empty list, so callers can iterate without a null
        // check.
        return mFuelTypeIds == null ? new ArrayList<String>(0) : mFuelTypeIds;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Equality rests only on mId. The argument is cast without a type check, so passing any
        // other type throws ClassCastException.
        return mId.equals(((FuelCategory) o).mId);
    }

    @Override
    public String toString() {
        return Helper.mapFuleTypeName(mName);
    }
}

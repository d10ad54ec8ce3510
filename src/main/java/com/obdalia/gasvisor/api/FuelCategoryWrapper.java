/*
 * Subclass of FuelCategory that gives Jackson setters for the inherited fields and reduces the
 * nested fuel type objects to their ids.
 */
package com.obdalia.gasvisor.api;

import com.obdalia.gasvisor.model.FuelCategory;
import com.obdalia.gasvisor.model.FuelType;

import java.util.ArrayList;
import java.util.List;

final class FuelCategoryWrapper extends FuelCategory
{
	FuelCategoryWrapper()
	{
		super(null, null, null);
	}

	void setId(String id)
	{
		mId = id;
	}
	
	void setName(String name)
	{
		mName = name;
	}
	
	void setFuelTypes(List<FuelTypeWrapper> fuelTypes)
	{
		// A null list leaves the id list as the constructor set it.
		if (fuelTypes != null)
		{
			mFuelTypeIds = new ArrayList<String>(fuelTypes.size());
			for(FuelType fuelType :fuelTypes)
				mFuelTypeIds.add(fuelType.getId());
		}
	}
}

/*
 * Subclass of FuelType that gives Jackson setters for the inherited id and name.
 */
package com.obdalia.gasvisor.api;

import com.obdalia.gasvisor.model.FuelType;

final class FuelTypeWrapper extends FuelType
{
	FuelTypeWrapper()
	{
		super(null, null);
	}

	void setId(String id)
	{
		mId = id;
	}
	
	void setName(String name)
	{
		mName = name;
	}
}

/*
 * Pairs a gas station id with a bit mask of rights. The constants are distinct single bits, so
 * rights combine with | and are tested with &.
 */
package com.obdalia.gasvisor.model;

public class Permission {
	
	/**
	 * The values are 1, 2 and 4. For example, UPDATE_FUEL | EDIT_GAS_STATION gives 6, and 6 &
	 * UPDATE_FUEL_PRICE is 0.
	 */
	public static final int UPDATE_FUEL_PRICE = 1;
	public static final int UPDATE_FUEL = 1 << 1;
	public static final int EDIT_GAS_STATION = 1 << 2;
	
	private String mGasStationId;
	private int mPermission;
	
	public Permission(String gasStationId, int permission) {
		mGasStationId = gasStationId;
		mPermission = permission;
	}
	
	public String getGasStationId() {
		return mGasStationId;
	}
	
	public int getPermission() {
		return mPermission;
	}
}

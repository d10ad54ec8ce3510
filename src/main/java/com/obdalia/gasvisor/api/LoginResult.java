/*
 * Outcome of a login attempt: a status equal to OK or FAIL, plus the granted permissions, both
 * returned as given. Only code in this package can construct one.
 */
package com.obdalia.gasvisor.api;

import com.obdalia.gasvisor.model.Permission;

import java.util.List;

public final class LoginResult
{
	public static final int OK = 0;
	public static final int FAIL = 1;

	private int mStatus;
	private List<Permission> mPermissions;

	LoginResult(int status, List<Permission> permissions)
	{
		mStatus = status;
		mPermissions = permissions;
	}

	public int getStatus()
	{
		return mStatus;
	}

	public List<Permission> getPermissions()
	{
		return mPermissions;
	}
}

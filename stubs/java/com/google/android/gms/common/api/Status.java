// Stand-in for Google Play services' Status (play-services-base), which can't be had here: how a call ended.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public final class Status
{
	private final int mStatusCode;

	public Status(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public boolean isSuccess()
	{
		return mStatusCode == ConnectionResult.SUCCESS;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	@Override
	public String toString()
	{
		return "Status{statusCode=" + mStatusCode + "}";
	}
}

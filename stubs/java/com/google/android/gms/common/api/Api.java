// Stand-in for Google Play services' Api (play-services-base), which can't be had here: an API a client is built with.
package com.google.android.gms.common.api;

public final class Api
{
	private final String mName;

	public Api(String name)
	{
		mName = name;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}

// Stand-in for Google Play services' Scope (play-services-base), which can't be had here: an OAuth scope a client asks for.
package com.google.android.gms.common.api;

public final class Scope
{
	private final String mScopeUri;

	public Scope(String scopeUri)
	{
		mScopeUri = scopeUri;
	}

	@Override
	public String toString()
	{
		return mScopeUri;
	}
}

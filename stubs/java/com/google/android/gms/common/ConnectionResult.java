// Stand-in for Google Play services' ConnectionResult (play-services-base), which can't be had here:
// the result codes the project compares against.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}

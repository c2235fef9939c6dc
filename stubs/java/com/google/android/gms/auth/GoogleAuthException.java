// Stand-in for Google Play services' GoogleAuthException (play-services-auth), which can't be had here:
// a token request the user can't fix.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}
}

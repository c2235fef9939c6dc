// Stand-in for Google Play services' UserRecoverableAuthException (play-services-auth), which can't be had here:
// a token request the user can fix through the activity of its intent (e.g. by granting access).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		mIntent = intent;
	}

	public Intent getIntent()
	{
		return mIntent == null ? null : new Intent(mIntent);
	}
}

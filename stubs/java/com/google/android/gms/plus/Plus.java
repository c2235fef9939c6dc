// Stand-in for Google Play services' Plus (the Google+ API, not served any more): its API and entry points.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus
{
	public static final Api API = new Api("Plus.API");
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	private Plus()
	{
	}
}

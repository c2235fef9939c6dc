// Stand-in for Google Play services' Plus Account API (the Google+ API, not served any more).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.GoogleAccounts;

public final class Account
{
	Account()
	{
	}

	/** Forgets the app's default account: its clients no longer connect until it is given a token again. */
	public void clearDefaultAccount(GoogleApiClient client)
	{
		GoogleAccounts.setDefault(client.getContext(), null);
	}
}

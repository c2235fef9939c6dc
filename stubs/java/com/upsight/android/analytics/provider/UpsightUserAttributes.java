// Stand-in for the Upsight SDK's user attributes (com.upsight.android.analytics.provider.UpsightUserAttributes):
// each attribute is kept in the app's private preferences, as the SDK keeps them for the events it sends.
package com.upsight.android.analytics.provider;

import android.content.Context;

public final class UpsightUserAttributes
{
	static final String PREFERENCES = "upsight_user_attributes";

	private UpsightUserAttributes()
	{
	}

	public static void put(UpsightSessionContext context, String key, String value)
	{
		context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}

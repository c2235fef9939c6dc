// Stand-in for the Upsight SDK's user attributes (com.upsight.android.analytics.provider.UpsightUserAttributes):
// the SDK keeps them for the events it sends; the stand-in sends none, so it keeps nothing.
package com.upsight.android.analytics.provider;

public final class UpsightUserAttributes
{
	private UpsightUserAttributes()
	{
	}

	public static void put(UpsightSessionContext context, String key, String value)
	{
	}
}

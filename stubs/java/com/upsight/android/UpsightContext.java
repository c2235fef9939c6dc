// Stand-in for the Upsight SDK's context (com.upsight.android.UpsightContext): the application's context, as the
// SDK hands it to the app's session callbacks and notification builder factory.
package com.upsight.android;

import android.content.Context;
import android.content.ContextWrapper;

import com.upsight.android.analytics.provider.UpsightSessionContext;

public class UpsightContext extends ContextWrapper implements UpsightSessionContext
{
	UpsightContext(Context base)
	{
		super(base);
	}
}

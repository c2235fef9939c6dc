// Stand-in for the Upsight SDK's push billboard (com.upsight.android.googlepushservices.UpsightPushBillboard): the
// billboard of the push scope, which takes the content of an Upsight push the app received.
package com.upsight.android.googlepushservices;

import com.upsight.android.UpsightContext;
import com.upsight.android.marketing.UpsightBillboard;

public final class UpsightPushBillboard
{
	public static final String PUSH_SCOPE = "com_upsight_push_scope";

	private UpsightPushBillboard()
	{
	}

	public static UpsightBillboard create(UpsightContext context, UpsightBillboard.Handler handler)
	{
		return UpsightBillboard.create(context, PUSH_SCOPE, handler);
	}
}

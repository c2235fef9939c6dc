// Stand-in for the Upsight SDK's push receiver (com.upsight.android.googlepushservices.internal.PushBroadcastReceiver),
// the receiver the app switches off in its manifest where Upsight can't start. An Upsight push (one with a
// message_id) makes its content available to the push billboard.
package com.upsight.android.googlepushservices.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.upsight.android.Upsight;
import com.upsight.android.googlepushservices.UpsightPushBillboard;
import com.upsight.android.marketing.UpsightBillboard;

public class PushBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.hasExtra("message_id"))
		{
			UpsightBillboard.contentAvailable(Upsight.createContext(context), UpsightPushBillboard.PUSH_SCOPE);
		}
	}
}

// Stand-in for Amazon Device Messaging's ADM (see ADMMessageHandlerBase): the app's handle on the messaging service.
// startRegister registers the app as the service does: a new registration id comes back to the app's receiver in a
// REGISTRATION Intent.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM
{
	private final Context context;

	public ADM(Context context)
	{
		this.context = context;
	}

	public void startRegister()
	{
		Intent registration = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION);
		registration.setPackage(context.getPackageName());
		registration.putExtra("registration_id", UUID.randomUUID().toString());
		context.sendBroadcast(registration);
	}
}

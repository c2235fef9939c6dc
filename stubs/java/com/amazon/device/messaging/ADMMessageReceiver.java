// Stand-in for Amazon Device Messaging's ADMMessageReceiver (see ADMMessageHandlerBase): the receiver the messaging
// service broadcasts to; it passes each Intent on to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver
{
	private final Class<? extends ADMMessageHandlerBase> handlerClass;

	public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass)
	{
		this.handlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent handlerIntent = new Intent(intent);
		handlerIntent.setClass(context, handlerClass);
		context.startService(handlerIntent);
	}
}

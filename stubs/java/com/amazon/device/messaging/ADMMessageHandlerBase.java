// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase, which can't be had: an IntentService that turns the
// Intents the messaging service sends to the app (through its ADMMessageReceiver) into the handler's calls: a
// registration Intent carries "registration_id", "unregistered" or "error"; a message Intent carries the message's data.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

	protected ADMMessageHandlerBase(String name)
	{
		super(name);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String error);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		if (ACTION_REGISTRATION.equals(intent.getAction()))
		{
			if (intent.hasExtra("error"))
			{
				onRegistrationError(intent.getStringExtra("error"));
			}
			else if (intent.hasExtra("unregistered"))
			{
				onUnregistered(intent.getStringExtra("unregistered"));
			}
			else
			{
				onRegistered(intent.getStringExtra("registration_id"));
			}
		}
		else if (ACTION_RECEIVE.equals(intent.getAction()))
		{
			onMessage(intent);
		}
	}
}

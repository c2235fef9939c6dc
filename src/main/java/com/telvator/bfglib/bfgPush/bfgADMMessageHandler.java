/*
 * Receives Amazon Device Messaging callbacks on the handler's worker thread and passes them to the
 * rest of the library. Registration, unregistration and registration errors are each logged, then
 * posted through the default NSNotificationCenter under a fixed name, with the registration id or
 * error text sent along. An incoming message is handed to bfgPushManager, which shows it as a
 * local notification. The nested Receiver is the broadcast entry point that routes ADM intents to
 * this handler class.
 */
package com.telvator.bfglib.bfgPush;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgADMMessageHandler extends ADMMessageHandlerBase
{
	public static final String TAG = "bfgADMMessageHandler";
	
	/**
	 * Names that observers listen for on NSNotificationCenter, each posted together with the id or
	 * error string from the matching callback.
	 */
	public static final String REGISTERED_NOTIFICATION = "AMAZON_REGISTERED_NOTIFICATION";
	public static final String UNREGISTERED_NOTIFICATION = "AMAZON_UNREGISTERED_NOTIFICATION";
	public static final String REGISTRATION_FAILED_NOTIFICATION = "AMAZON_REGISTRATION_FAILED_NOTIFICATION";
	
	private static final String TITLE_KEY = "title";
	private static final String MESSAGE_KEY = "message";

	public bfgADMMessageHandler()
	{
		/**
		* The base constructor requires a name to be given to the
		* worker thread.
		*/
		super("bfgADMMessageHandler");
	}

	@Override
	protected void onRegistered(final String newRegistrationId)
	{
		bfgLog.d(TAG, "BFG SDK - onRegistered: " + newRegistrationId);
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// When there is no default center, the event is only logged and then dropped; it is not
		// queued or retried.
		if (nc != null)
		{
			NSNotification notification = NSNotification.notificationWithName(REGISTERED_NOTIFICATION, newRegistrationId);
			nc.postNotification(notification, 0);
		}
	}

	@Override
	protected void onUnregistered(final String oldRegistrationId)
	{	
		bfgLog.d(TAG, "BFG SDK - onUnregistered: " + oldRegistrationId);

		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
		{
			NSNotification notification = NSNotification.notificationWithName(UNREGISTERED_NOTIFICATION, oldRegistrationId);
			nc.postNotification(notification, 0);
		}		
	}

	@Override
	protected void onRegistrationError(final String error)
	{
		bfgLog.e("bfgSampleADMMessage", "onRegisterationError: " + error);

		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
		{
			NSNotification notification = NSNotification.notificationWithName(REGISTRATION_FAILED_NOTIFICATION, error);
			nc.postNotification(notification, 0);
		}
	}

	@Override
	protected void onMessage(final Intent intent)
	{
		String message = null;
		String title = null;
		
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// The message stays null when the extras have no "message" key; if the intent has no
			// extras at all, the message, the title and the extras are all passed on as null.
			message = extras.getString(MESSAGE_KEY, null);
			// When the push carries no "title", the title falls back to the application's label
			// string.
			title = extras.getString(TITLE_KEY, this.getString(this.getApplicationInfo().labelRes));		
		}
		
			// Show the notification, then log it.
		bfgPushManager.sendNotification(this.getBaseContext(), message, title, extras, null, true);
		bfgLog.debug("bfgSampleADMMessage", "Got a message: " + message + ", " + title);			
	}
	
	/**
	* The Receiver component's only job is to receive the ADM
	* message and send it to the ADMMessageHandler for processing.
	*/
	public static class Receiver extends ADMMessageReceiver
	{
		public Receiver()
		{
			/*
		* The receiver must use the class token to identify the
		* class that will handle the message and registration.
		*/
			super(bfgADMMessageHandler.class);
		}
	}
}

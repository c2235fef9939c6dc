package com.telvator.bfglib.bfgPush;

import android.os.Bundle;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class bfgFirebaseMessagingService extends FirebaseMessagingService 
{
    private static final String TAG = "bfgFirebase";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
		if( remoteMessage.getData() == null )
		{
			bfgLog.e(TAG, "Remote message has no data.");
			return;
		}
		
		Bundle extras = new Bundle();
		
		for (String key : remoteMessage.getData().keySet())
		{
			// Copy the message data into a Bundle for the shared notification code.
			extras.putString(key, remoteMessage.getData().get(key));
		}
	
		if (!extras.containsKey("title"))
		{
			extras.putString("title", this.getString(this.getApplicationInfo().labelRes));
		}
	
		if (remoteMessage.getData().containsKey("message_id")) // This is a push notification from Upsight; it is not shown here.
		{
			bfgLog.debug(TAG, "Notification is from Upsight.");
		}
		else
		{
			bfgPushManager.sendNotification(this, extras.getString("message"), extras.getString("title"), extras, remoteMessage.getCollapseKey(), true);
		}
    }
}

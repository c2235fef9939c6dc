package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm bfgLocalNotificationManager sets for each scheduled local notification and hands it to
 * processAlarmIntent, which shows the notification. When the alarm wakes a process the game has not started,
 * the manager is set up here first, from the records settings kept.
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		bfgLocalNotificationManager.initializeWithContext(context.getApplicationContext());
		bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
	}
}

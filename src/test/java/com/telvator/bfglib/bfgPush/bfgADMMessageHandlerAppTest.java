/*
 * Launches the Amazon store build and checks that it registers with Amazon Device Messaging and
 * keeps its registration id in the settings. It then broadcasts a message to the app, which must
 * show as a notification with the message text, the title and a tap intent.
 */
package com.telvator.bfglib.bfgPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgADMMessageHandlerAppTest
{
	@Test
	public void amazonBuildRegistersAtFirstLaunchAndShowsItsMessages() throws Exception
	{
		// The Amazon build of the game registers with Amazon Device Messaging at its first launch.
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("app_store", "amazon");
		App app = App.launch(true, settings);
		app.runUntil(() -> bfgSettings.getString("adm_registration_id", null) != null);

		// Amazon's messaging service delivers a message to the app.
		Context context = RuntimeEnvironment.getApplication();
		// setPackage keeps the broadcast to this app's receivers; the message and title extras are
		// what the notification shows.
		context.sendBroadcast(new Intent(ADMMessageHandlerBase.ACTION_RECEIVE).setPackage(context.getPackageName())
				.putExtra("message", "A new chapter is out").putExtra("title", "Haunted"));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is posted asynchronously, so the test polls for it.
		app.runUntil(() -> notifications.size() > 0);

		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("A new chapter is out", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Haunted", shown.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(shown.contentIntent);
		app.stop();
	}
}

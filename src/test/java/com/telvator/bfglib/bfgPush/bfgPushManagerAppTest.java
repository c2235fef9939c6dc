/*
 * Launches the app with two notification channels configured beside the general one and checks
 * that each is created with the right importance. A push message delivered to the Firebase
 * messaging service while the player is away must show on the offers channel under the app's name.
 * Opening it must bring back the same game activity and hand it the payload. The click must be
 * reported to message tracking exactly once.
 */
package com.telvator.bfglib.bfgPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telbelor.NeActivity;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgPushManagerAppTest
{
	@Test
	public void pushMessageShowsOnItsChannelAndOpeningItHandsItsPayloadToTheGame() throws Exception
	{
		// The app's settings name a channel for offers beside the general one, and one for news that gives no importance.
		Hashtable<String, String> offers = new Hashtable<>();
		offers.put("id", "Offers");
		offers.put("name", "Offers");
		// Importance 4 becomes IMPORTANCE_HIGH, as asserted below; the news channel gives none and
		// gets IMPORTANCE_DEFAULT.
		offers.put("importance", "4");
		Vector<Hashtable<String, String>> channels = new Vector<>();
		channels.add(offers);
		Hashtable<String, String> news = new Hashtable<>();
		news.put("id", "News");
		news.put("name", "News");
		channels.add(news);
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("notification_channels", channels);
		App app = App.launch(true, settings);
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel("general"));
		// The channels are found by lower-case ids, "offers" and "news", though they are
		// configured as "Offers" and "News".
		assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("offers").getImportance());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("news").getImportance());

		// The player has left the game when the push service delivers a message for the offers channel.
		NeActivity game = app.game();
		app.leave();
		// The receive intent is sent straight to the service, and its channel_name "Offers"
		// selects the offers channel.
		context.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, bfgFirebaseMessagingService.class)
				.putExtra("message", "Double coins tonight").putExtra("tracking", "{\"id\":42}").putExtra("channel_name", "Offers"));
		app.idle();

		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Double coins tonight", shown.extras.getString(Notification.EXTRA_TEXT));
		// The message carries no title, so the notification's title is the app's label.
		assertEquals(context.getString(context.getApplicationInfo().labelRes), shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("offers", shown.getChannelId());

		// The player opens it: the game comes back as it was left, gets the message's payload, and the click is reported.
		shown.contentIntent.send();
		app.idle();
		assertSame(game, app.top());
		assertTrue(game.isResumed());
		// The payload is checked through the line the game logs when it receives it.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Payload received from push notification") && log.msg.contains("{\"id\":42}")));
		app.runUntil(() -> !app.server.received("/msgtracking/").isEmpty());
		// Idling after the first tracking call lets any further call arrive before the count of
		// one is checked.
		app.idle();
		assertEquals(1, app.server.received("/msgtracking/").size());
		// The tracking body carries the id 42 from the message's tracking extra.
		assertTrue(app.server.received("/msgtracking/").get(0).bodyText().contains("42"));
		app.stop();
	}
}

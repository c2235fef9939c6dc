package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telbelor.NeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgLocalNotificationManagerAppTest
{
	@Test
	public void scheduledNotificationShowsAtItsTimeAndOpensTheAppWhileACancelledOneNeverShows() throws Exception
	{
		App app = App.launch();
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

		// The game schedules two reminders and takes the earlier one back; the player leaves the game.
		long at = System.currentTimeMillis() + 3600000;
		bfgLocalNotificationManager manager = bfgLocalNotificationManager.sharedInstance();
		long cancelled = manager.scheduleNotification("Haunted", "Never shown", R.drawable.ic_notification_small, null, at - 60000, true);
		long id = manager.scheduleNotification("Haunted", "The lake is waiting", R.drawable.ic_notification_small, null, at, true);
		manager.cancelNotification(cancelled);
		NeActivity game = app.game();
		app.leave();

		// Android fires the one alarm left at its time.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at, alarm.getTriggerAtMs());
		assertEquals(0, notifications.size());
		alarms.fireAlarm(alarm);
		app.idle();

		assertEquals(1, notifications.size());
		Notification shown = notifications.getNotification((int) id);
		assertEquals("The lake is waiting", shown.extras.getString(Notification.EXTRA_TEXT));
		assertNull(notifications.getNotification((int) cancelled));

		// The player taps it: the game comes back as it was left, and the session knows what opened it.
		shown.contentIntent.send();
		app.idle();
		assertSame(game, app.top());
		assertTrue(game.isResumed());
		assertEquals("local_notification", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType);

		// A reminder under an id the game chose beyond the int range shows at its time too, under that id as an int, and its record goes.
		long chosen = manager.scheduleNotification("Haunted", "The boat is back", R.drawable.ic_notification_small, 5_000_000_000L, null, at + 60000, true);
		app.leave();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		app.idle();
		assertEquals("The boat is back", notifications.getNotification((int) chosen).extras.getString(Notification.EXTRA_TEXT));
		assertNull(manager.findNotification(chosen));
		app.stop();
	}
}

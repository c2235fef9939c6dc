package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class bfgLocalNotificationManagerTest
{
	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		NSNotificationCenter.initialize();
		bfgLocalNotificationManager.initializeWithContext(app);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown()
	{
		bfgLocalNotificationManager.destroy();
		NSNotificationCenter.destroy();
	}

	@Test
	public void scheduledNotificationShowsWhenItsAlarmGoesOffAndTappingItOpensTheApp()
	{
		long at = System.currentTimeMillis() + 60000;
		long id = bfgLocalNotificationManager.sharedInstance().scheduleNotification("Haunted", "The lake is waiting", R.drawable.ic_notification_small, null, at, true);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at, alarm.getTriggerAtMs());
		assertEquals(0, notifications.size());

		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		Notification shown = notifications.getNotification((int) id);
		assertEquals("Haunted", shown.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("com.telbelor.StartActivity", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("openedFromLocal", false));
	}

	@Test
	public void cancelledNotificationLeavesNoAlarm()
	{
		bfgLocalNotificationManager manager = bfgLocalNotificationManager.sharedInstance();
		long id = manager.scheduleNotification("Haunted", "Never shown", R.drawable.ic_notification_small, null, System.currentTimeMillis() + 60000, true);

		manager.cancelNotification(id);

		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(0, notifications.size());
	}
}

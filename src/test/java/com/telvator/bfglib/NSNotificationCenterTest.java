/*
 * Checks that NSNotificationCenter delivers a posted notification by calling the method named at
 * registration, skips an observer whose named method does not exist while still reaching the
 * others, and delivers nothing after removeObserver. Each test starts from a freshly initialized
 * center and destroys it afterwards, so observers left over from one test are never heard in the
 * other.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest
{
	/**
	 * Keeps the last notification handed to onEvent, the method name the observers register with.
	 */
	public static class Observer
	{
		NSNotification received;

		public void onEvent(NSNotification notification)
		{
			received = notification;
		}
	}

	@Before
	public void setUp()
	{
		NSNotificationCenter.initialize();
	}

	@After
	public void tearDown()
	{
		NSNotificationCenter.destroy();
	}

	@Test
	public void postedNotificationReachesNamedMethodAndMissingMethodIsSkipped()
	{
		Observer good = new Observer();
		Observer bad = new Observer();
		// The observer with the missing method shares the event name, so its failure must not keep
		// the notification from reaching good.
		NSNotificationCenter.defaultCenter().addObserver(bad, "noSuchMethod", "EVENT", null);
		NSNotificationCenter.defaultCenter().addObserver(good, "onEvent", "EVENT", null);

		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("EVENT", "payload"), 0);
		// Delivery runs on the main looper, so it is idled before asserting.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertEquals("payload", good.received.getObject());
		assertNull(bad.received);
	}

	@Test
	public void removedObserverHearsNothing()
	{
		Observer observer = new Observer();
		NSNotificationCenter.defaultCenter().addObserver(observer, "onEvent", "EVENT", null);
		NSNotificationCenter.defaultCenter().removeObserver(observer);

		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("EVENT", null), 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertNull(observer.received);
	}
}

/*
 * Checks device registration. The advertising id and limit-ad-tracking flag are written to the
 * secure settings before launch, and the app then posts its device info, including google_aid, to
 * the stub DeviceService under its bfgUDID. A resend keeps the same bfgUDID and posts the update
 * notification with that id to a registered observer. While the server is down, a further send
 * announces nothing and leaves the stored BFGUDID as it was.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.App;
import stubserver.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class bfgUDIDManagerAppTest
{
	/**
	 * Keeps the last notification it was given; the notification center is handed this method by
	 * its name, "updated", so renaming the method breaks the registration.
	 */
	public static class Observer
	{
		public NSNotification received;

		public void updated(NSNotification notification)
		{
			received = notification;
		}
	}

	@Test
	public void deviceServiceAnswerIsStoredWithTheAdIdAndAnnounced() throws Exception
	{
		// Written before launch so that the app's start-up reading of the advertising id sees
		// them.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", "ad-id-of-this-phone");
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 1);
		App app = App.launch();
		DeviceService devices = app.server.service(DeviceService.class);
		app.runUntil(() -> devices.payload(bfgUtils.bfgUDID()) != null);

		String udid = bfgUtils.bfgUDID();
		JsonObject deviceInfo = devices.payload(udid).getAsJsonObject("deviceInfo");
		assertEquals("ad-id-of-this-phone", bfgUtils.googleAid());
		assertEquals(1, bfgUtils.googleLimitAdTracking());
		assertEquals("ad-id-of-this-phone", deviceInfo.get("google_aid").getAsString());
		// With only the Google id set, the Amazon id stays null.
		assertNull(bfgUtils.amazonAid());

		// Sent again, the same device keeps its bfgUDID, and the update is announced.
		Observer observer = new Observer();
		NSNotificationCenter.defaultCenter().addObserver(observer, "updated", bfgUDIDManager.BFUDID_NOTIFICATION_UPDATED, null);
		bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();
		app.runUntil(() -> observer.received != null);
		assertEquals(udid, observer.received.getObject());
		assertEquals(udid, bfgUtils.bfgUDID());

		// A device service that can't be reached changes nothing and announces nothing.
		observer.received = null;
		app.server.setDown(true);
		// Counting the /device/ calls first lets the wait end as soon as the failed call is made,
		// and idle then lets any handling of it finish before the checks.
		int calls = app.server.received("/device/").size();
		bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();
		app.runUntil(() -> app.server.received("/device/").size() > calls);
		app.idle();
		assertNull(observer.received);
		// The stored id must survive the failed call unchanged.
		assertEquals(udid, bfgSettings.getString("BFGUDID", null));
		app.stop();
	}
}

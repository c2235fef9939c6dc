package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgReportingAppTest
{
	@Test
	public void sessionEndAddsTheSessionOnceToAPlaytimeSavedAsAnInteger() throws Exception
	{
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("game_playtime", 100);
		App app = App.launch(true, settings);
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> !reporting.events("sessionStart").isEmpty());
		Thread.sleep(5000);

		// The screen goes off: the app resigns and the session ends.
		((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResignApplication();
		app.runUntil(() -> !reporting.events("sessionEnd").isEmpty());
		JsonObject data = reporting.events("sessionEnd").get(0).data();
		long playTime = data.get("playTime").getAsLong();
		long duration = data.get("sessionDuration").getAsLong();
		assertTrue(duration >= 4);
		assertTrue("playTime " + playTime + " duration " + duration, Math.abs(playTime - 100 - duration) <= 2);
		assertEquals(playTime, bfgSettings.getLong("game_playtime", 0));
		app.stop();
	}
}

package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.tune.Tune;
import com.tune.TuneTracker;
import com.tune.ma.application.TuneActivity;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.App;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgReportingAppTest
{
	@Test
	public void aFirstRunReportsItsInstallAndSessionToTheServerAndTuneAndWhenTheUserLeavesTheSessionEnd() throws Exception
	{
		// The playtime of earlier runs, as a saved settings file holds a small number; the company opens Tune's window.
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("game_playtime", 100);
		String appId = RuntimeEnvironment.getApplication().getPackageName();
		App app = App.launchWithStartupSettings(settings,
				"{\"tracking\":[{\"vendor\":\"hasoffers\",\"setting\":{\"startDatetime\":\"2000-01-01\",\"endDatetime\":\"2999-01-01\"}}]}");
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> reporting.events("install").size() == 1 && reporting.events("sessionStart").size() == 1);
		assertEquals("/reporting/install/v1/" + appId, reporting.events("install").get(0).path);
		ReportingService.Event start = reporting.events("sessionStart").get(0);
		assertEquals("/reporting/sessionStart/v1/" + appId, start.path);
		assertEquals("launch", start.data().get("sessionStartedType").getAsString());
		assertEquals(bfgUtils.bfgUDID(), start.json.get("bfgudid").getAsString());

		// Crash reports carry the device, the session and the player; Tune measures for the player.
		Crashlytics crashlytics = Crashlytics.getInstance();
		assertEquals(bfgUtils.bfgUDID(), crashlytics.keys.get("BFGUDID"));
		assertEquals(bfgSettings.getString("session_id", null), crashlytics.keys.get("session_id"));
		assertTrue(crashlytics.keys.containsKey("bfgSdkVersion"));
		assertEquals(bfgRaveInternal.sharedInstance().currentRaveId(), crashlytics.userIdentifier);
		app.runUntil(() -> bfgHasOffers.sharedInstance().tuneIsAvailable());
		assertEquals(bfgRaveInternal.sharedInstance().raveId() + "_" + bfgUtils.bfgUDID(), Tune.getInstance().userId);

		// The store hands the install's referrer to the app.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(appId).putExtra("referrer", "utm_source=ads&utm_campaign=spring"));
		app.idle();
		assertEquals(List.of("utm_source=ads&utm_campaign=spring"), TuneTracker.referrers);

		// The user plays a while, leaves for the home screen and comes back.
		Thread.sleep(3000);
		TuneActivity.steps.clear();
		app.leave();
		assertEquals(List.of("onStop NeActivity"), TuneActivity.steps);
		app.comeBack();
		app.runUntil(() -> reporting.events("sessionEnd").size() == 1 && reporting.events("sessionStart").size() == 2);
		ReportingService.Event end = reporting.events("sessionEnd").get(0);
		assertEquals("/reporting/sessionEnd/v1/" + appId, end.path);
		long duration = end.data().get("sessionDuration").getAsLong();
		long playTime = end.data().get("playTime").getAsLong();
		assertTrue("duration " + duration, duration >= 3);
		// The playtime adds the time on the screen (from its resume, a moment before the session's start event) once.
		// The time on screen is read on the time server's clock, whose offset may move by its whole-second answers.
		long onScreen = bfgSettings.getLong("session_duration", 0) / 1000;
		assertTrue("playTime " + playTime + " on screen " + onScreen, onScreen + 1 >= duration && Math.abs(playTime - 100 - onScreen) <= 1);
		assertEquals("resume", reporting.events("sessionStart").get(1).data().get("sessionStartedType").getAsString());
		assertEquals(1, reporting.events("install").size());
		assertEquals(List.of("onStop NeActivity", "onStart NeActivity", "onResume NeActivity"), TuneActivity.steps);
		app.stop();
	}
}

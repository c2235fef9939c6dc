package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.App;
import stubserver.DeviceService;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest
{
	@Test
	public void openedAppStartsTheSdkAgainstItsServersAndShowsTheGameScreen() throws Exception
	{
		App app = App.launchWithStartupSettings("{\"appStoreId\":\"store-id-from-server\"}");
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> !reporting.events("install").isEmpty() && !reporting.events("sessionStart").isEmpty());

		assertSame(app.game(), app.top());
		assertNotNull(app.tools());
		// Startup settings, the device's bfgUDID, and the clock come from the stand-in the settings name.
		assertEquals("store-id-from-server", bfgSettings.getString("app_store_id", null));
		assertNotNull(app.server.service(DeviceService.class).payload(bfgUtils.bfgUDID()));
		assertTrue(bfgSettings.getBoolean("first_launch", false));
		assertTrue(bfgTimeManager.sharedInstance().getDidUpdateThisSession());
		assertFalse(app.server.received("/time/").isEmpty());
		assertTrue(Math.abs(bfgSettings.getLong("time_manager_delta", Long.MAX_VALUE)) < 2000);
		// Without its setting a service is at its default host.
		assertEquals("https://mobile.gamestudio.example/device/android/v1/" + bfgUtils.getAppIdentifier(),
				bfgUtils.standardizePostURL("no_such_setting", "https://mobile.gamestudio.example", bfgConsts.BFGCONST_DEVICE_SERVICE));
		assertEquals(1, reporting.events("install").size());
		// The start screen put its loading dialog up once; with the game screen up it shows no more.
		List<Dialog> loading = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof CustomProgressDialog).collect(Collectors.toList());
		assertEquals("loading dialogs shown while the app started", 1, loading.size());
		assertFalse("the loading dialog still shows over the game screen", loading.get(0).isShowing());

		// A rotation recreates StartActivity (the manifest gives it no configChanges): only the new one hears the SDK.
		app.start.recreate();
		app.idle();
		int calls = app.gameCalls().size();
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MAINMENU, null), 0);
		app.idle();
		assertEquals(List.of("goToMainMenu"), app.gameCallsSince(calls));
		app.stop();
	}
}

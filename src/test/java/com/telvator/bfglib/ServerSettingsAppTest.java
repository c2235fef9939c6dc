package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsAppTest
{
	@Test
	public void serverSettingsPointTheSdkAtTheirHostsAndTheDefaultsStandWithoutThem() throws Exception
	{
		App app = App.launch();

		assertEquals(app.server.url() + "/device/android/v1/" + bfgUtils.getAppIdentifier(),
				bfgUtils.standardizePostURL("mts_serverdomain", "https://mobile.gamestudio.example", bfgConsts.BFGCONST_DEVICE_SERVICE));
		assertEquals("https://mobile.gamestudio.example/device/android/v1/" + bfgUtils.getAppIdentifier(),
				bfgUtils.standardizePostURL("no_such_setting", "https://mobile.gamestudio.example", bfgConsts.BFGCONST_DEVICE_SERVICE));

		// The time manager asked the time service the setting names and took its clock.
		app.runUntil(() -> bfgTimeManager.sharedInstance().getDidUpdateThisSession());
		assertTrue(!app.server.received("/time/").isEmpty());
		assertTrue(Math.abs(bfgSettings.getLong("time_manager_delta", Long.MAX_VALUE)) < 2000);
		app.stop();
	}
}

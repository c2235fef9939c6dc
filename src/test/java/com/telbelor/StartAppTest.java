package com.telbelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest
{
	@Test
	public void openedAppStartsTheSdkAgainstItsServersAndShowsTheGameScreen() throws Exception
	{
		App app = App.launch();
		app.runUntil(() -> bfgSettings.getBoolean("first_launch", false));

		assertSame(app.game(), app.top());
		assertNotNull(app.tools());
		assertFalse(app.server.received("/startup/settings/v1/").isEmpty());
		assertNotNull(app.server.service(DeviceService.class).payload(bfgUtils.bfgUDID()));
		app.stop();
	}
}

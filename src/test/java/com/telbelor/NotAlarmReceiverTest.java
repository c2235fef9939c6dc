package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotAlarmReceiverTest
{
	@Test
	public void alarmStartsTheDownloaderWhoseLicenceCheckRefusesSoTheExpansionFileStaysMissing()
	{
		Application app = RuntimeEnvironment.getApplication();
		File expansionFile = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");

		new NotAlarmReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotDownloaderService.class.getName(), started.getComponent().getClassName());

		NotDownloaderService service = Robolectric.buildService(NotDownloaderService.class, started).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

		assertFalse(expansionFile.exists());
		new NotAlarmReceiver().onReceive(app, new Intent());
		assertEquals(NotDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}

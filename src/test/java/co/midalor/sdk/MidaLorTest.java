/*
 * Starts the SDK through SdkRun against a stub server and checks how it starts up: resuming the
 * last session, starting without a network, failing without a server URL, and merging the game's
 * configuration over manifest settings. Each test gets a new server and run. tearDown destroys the
 * SDK and then stops the server.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.net.ConnectivityManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MidaLorTest
{
	private StubServer server;
	private SdkRun run;

	@Before
	public void setUp() throws Exception
	{
		server = StubServer.start();
		run = new SdkRun(server);
	}

	@After
	public void tearDown()
	{
		run.stop();
		server.stop();
	}

	@Test
	public void aRestartTakesUpTheLastSessionWithoutANewGuest() throws Exception
	{
		run.start(run.configuration());
		String raveId = MidaLor.getCurrentUser().getRaveId();
		run.stop();

		// A second SdkRun on the same server stands for the next launch of the app, and the first
		// run's stop leaves the SDK's state on the device.
		SdkRun again = new SdkRun(server).start(run.configuration());

		assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
		// One /auth/guest request over both starts shows that the second start reused the stored
		// session, and its listener heard no status change.
		assertEquals(1, server.received("/auth/guest").size());
		assertEquals(List.of(), again.statuses);
	}

	@Test
	public void withoutNetworkAtStartTheGuestComesWhenItIsBackUnderTheVolatileId() throws Exception
	{
		// A server started and then stopped yields a URL that nothing listens on.
		StubServer unreachable = StubServer.start();
		unreachable.stop();
		run.start(run.configuration().put("RaveSettings.General.ServerURL", unreachable.url()));

		// The start still completes without an error and leaves the SDK initialized, though not
		// logged in; only the first status carries the failure.
		assertNull(run.startError);
		assertTrue(MidaLor.isInitialized());
		assertFalse(MidaLor.isLoggedIn());
		assertTrue(run.statuses.get(0).startsWith("ERROR"));
		String volatileId = MidaLor.getVolatileRaveId();

		// Pointing the setting back at the live server, then onStart and a connectivity broadcast,
		// make the SDK try again; await runs the looper until it is logged in.
		RaveSettings.set(RaveSettings.General.ServerURL, server.url());
		MidaLor.onStart(Robolectric.buildActivity(Activity.class).setup().get());
		SdkRun.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		SdkRun.await(MidaLor::isLoggedIn);

		// The guest logs in under the volatile id handed out while offline, so the player's id
		// does not change.
		assertEquals(volatileId, MidaLor.getCurrentUser().getRaveId());
		assertEquals("LOGGED_IN", run.statuses.get(1));
	}

	@Test
	public void aStartWithoutTheServerUrlFails() throws Exception
	{
		// Both the stored setting and the configuration key are cleared, so no server URL is
		// available from either source.
		RaveSettings.set(RaveSettings.General.ServerURL, null);
		JSONObject configuration = run.configuration();
		configuration.remove("RaveSettings.General.ServerURL");

		run.start(configuration);

		assertTrue(run.startError instanceof RavePluginConfigurationException);
		assertFalse(MidaLor.isInitialized());
	}

	@Test
	public void theGameConfigurationOverridesTheManifestSettings() throws Exception
	{
		Bundle metaData = new Bundle();
		metaData.putString("RaveSettings.General.ServerURL", "https://unreachable.example");
		metaData.putString("RaveSettings.General.LogLevel", "Warn");
		metaData.putString("com.other.Setting", "not the SDK's");
		// The meta-data is put into the package info that Robolectric's package manager shadow
		// holds, so the SDK reads it as if it came from the manifest.
		Shadows.shadowOf(SdkRun.context().getPackageManager()).getInternalMutablePackageInfo(SdkRun.context().getPackageName())
				.applicationInfo.metaData = metaData;

		run.start(run.configuration().put("BigFishSettings.General.NewsletterName", "Ünïcode news"));

		assertTrue(MidaLor.isLoggedIn());
		// The configuration's URL wins over the manifest's, and its trailing slash from
		// SdkRun.configuration is gone. LogLevel, which only the manifest sets, is taken from
		// there, while the key outside the SDK's settings is not taken at all.
		assertEquals(server.url(), RaveSettings.get(RaveSettings.General.ServerURL));
		assertEquals("Warn", RaveSettings.get(RaveSettings.General.LogLevel));
		assertEquals("Ünïcode news", RaveSettings.get("BigFishSettings.General.NewsletterName"));
		assertNull(RaveSettings.get("com.other.Setting"));
	}
}

package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.net.ConnectivityManager;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUsersManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;

import stubserver.RaveService;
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
	public void startSignsInANewGuestAndTellsTheListener() throws Exception
	{
		run.start(run.configuration());

		assertNull(run.startError);
		assertTrue(MidaLor.isInitialized());
		assertTrue(MidaLor.isLoggedInAsGuest());
		assertFalse(MidaLor.isAuthenticated());
		String raveId = MidaLor.getCurrentUser().getRaveId();
		assertTrue(server.service(RaveService.class).user(raveId).get("is_guest").getAsBoolean());
		assertEquals(List.of("LOGGED_IN"), run.statuses);
		assertEquals(server.url(), RaveSettings.get(RaveSettings.General.ServerURL));
	}

	@Test
	public void aRestartTakesUpTheLastSessionWithoutANewGuest() throws Exception
	{
		run.start(run.configuration());
		String raveId = MidaLor.getCurrentUser().getRaveId();
		run.stop();

		SdkRun again = new SdkRun(server).start(run.configuration());

		assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
		assertEquals(1, server.received("/auth/guest").size());
		assertEquals(List.of(), again.statuses);
	}

	@Test
	public void withoutNetworkAtStartTheGuestComesWhenItIsBackUnderTheVolatileId() throws Exception
	{
		StubServer unreachable = StubServer.start();
		unreachable.stop();
		run.start(run.configuration().put("RaveSettings.General.ServerURL", unreachable.url()));

		assertNull(run.startError);
		assertTrue(MidaLor.isInitialized());
		assertFalse(MidaLor.isLoggedIn());
		assertTrue(run.statuses.get(0).startsWith("ERROR"));
		String volatileId = MidaLor.getVolatileRaveId();

		RaveSettings.set(RaveSettings.General.ServerURL, server.url());
		MidaLor.onStart(Robolectric.buildActivity(Activity.class).setup().get());
		SdkRun.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		SdkRun.await(MidaLor::isLoggedIn);

		assertEquals(volatileId, MidaLor.getCurrentUser().getRaveId());
		assertEquals("LOGGED_IN", run.statuses.get(1));
	}

	@Test
	public void aStartWithoutTheServerUrlFails() throws Exception
	{
		RaveSettings.set(RaveSettings.General.ServerURL, null);
		JSONObject configuration = run.configuration();
		configuration.remove("RaveSettings.General.ServerURL");

		run.start(configuration);

		assertTrue(run.startError instanceof RavePluginConfigurationException);
		assertFalse(MidaLor.isInitialized());
	}

	@Test
	public void logOutEndsTheSessionThenANewGuestComes() throws Exception
	{
		run.start(run.configuration());
		String guest = MidaLor.getCurrentUser().getRaveId();

		assertNull(SdkRun.complete(MidaLor::logOut));
		SdkRun.await(MidaLor::isLoggedIn);

		assertEquals(List.of("LOGGED_IN", "LOGGED_OUT", "LOGGED_IN"), run.statuses);
		assertNotEquals(guest, MidaLor.getCurrentUser().getRaveId());
		assertEquals("DELETE", server.received("/auth").get(1).method);
	}

	@Test
	public void bigFishSignInMakesTheGuestAnAccountUser() throws Exception
	{
		run.start(run.configuration());
		String guest = MidaLor.getCurrentUser().getRaveId();
		BFIDConnectPlugin bigFish = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		bigFish.setAuthenticator(handler -> handler.onAuthenticated("susi-token", "Ann@example.com", "ann"));

		assertNull(SdkRun.complete(l -> MidaLor.loginWith("BigFish", l)));

		assertTrue(MidaLor.isAuthenticated());
		assertEquals(guest, MidaLor.getCurrentUser().getRaveId());
		assertEquals("ann", MidaLor.getCurrentUser().getThirdPartyId());
		assertEquals("susi-token", MidaLor.authenticationManager.getCurrentTokenFrom("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS));
		assertEquals("Ann@example.com", BFIDConnectPlugin.getLastUsedEmailAddress());
		assertEquals(List.of("LOGGED_IN", "LOGGED_IN"), run.statuses);
		boolean[] exists = new boolean[3];
		MidaLor.usersManager.checkThirdPartyAccountExists("ann@example.com", (account, password, e) -> {
			exists[0] = account;
			exists[1] = password;
			exists[2] = true;
		});
		SdkRun.await(() -> exists[2]);
		assertTrue(exists[0] && exists[1]);
		assertTrue(SdkRun.complete(l -> MidaLor.loginWith("BigFish", l)) instanceof RaveAlreadyAuthenticatedException);
	}

	@Test
	public void aRefusedSignInIsAnErrorAndTheGuestStays() throws Exception
	{
		run.start(run.configuration());
		BFIDConnectPlugin bigFish = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		bigFish.setAuthenticator(handler -> handler.onFailed("Wrong password"));

		RaveException error = SdkRun.complete(l -> MidaLor.loginWith("BigFish", l));

		assertEquals("Wrong password", error.getMessage());
		assertEquals("ERROR: Wrong password", run.statuses.get(1));
		assertTrue(MidaLor.isLoggedInAsGuest());
		assertEquals(0, server.received("/auth/bigfish").size());
	}

	@Test
	public void aDisplayNameChangeIsKeptAndObserversAreTold() throws Exception
	{
		run.start(run.configuration());
		List<Collection<String>> changes = new ArrayList<>();
		MidaLor.usersManager.addCurrentUserObserver(changes::add);
		RaveUsersManager.RaveUserChanges change = new RaveUsersManager.RaveUserChanges();
		change.setDisplayName("Captain");

		assertNull(SdkRun.complete(l -> MidaLor.usersManager.pushUserChanges(change, l)));

		assertEquals("Captain", MidaLor.getCurrentUser().getDisplayName());
		assertTrue(MidaLor.isPersonalized());
		assertEquals(List.of(List.of("displayName")), changes);
		assertEquals("Captain", server.service(RaveService.class).user(MidaLor.getCurrentUser().getRaveId()).get("display_name").getAsString());
	}

	@Test
	public void theGameConfigurationOverridesTheManifestSettings() throws Exception
	{
		Bundle metaData = new Bundle();
		metaData.putString("RaveSettings.General.ServerURL", "https://unreachable.example");
		metaData.putString("RaveSettings.General.LogLevel", "Warn");
		metaData.putString("com.other.Setting", "not the SDK's");
		Shadows.shadowOf(SdkRun.context().getPackageManager()).getInternalMutablePackageInfo(SdkRun.context().getPackageName())
				.applicationInfo.metaData = metaData;

		run.start(run.configuration().put("BigFishSettings.General.NewsletterName", "Ünïcode news"));

		assertTrue(MidaLor.isLoggedIn());
		assertEquals(server.url(), RaveSettings.get(RaveSettings.General.ServerURL));
		assertEquals("Warn", RaveSettings.get(RaveSettings.General.LogLevel));
		assertEquals("Ünïcode news", RaveSettings.get("BigFishSettings.General.NewsletterName"));
		assertNull(RaveSettings.get("com.other.Setting"));
	}
}

/*
 * Drives bfgRave through a whole account life on a launched app: a guest id at start, display-name
 * checks, sign-out into a fresh guest, and cross-app login into an account another game made on
 * the device. The stub server is seeded before launch by signInElsewhere. The test compares the
 * SDK's state with RaveService's user records and the requests the server received. Delegate turns
 * each delegate callback into a short string, so order and content can be asserted as plain lists.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import start.App;
import stubserver.RaveService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class bfgRaveAppTest
{
	/** What the game's delegate is told. */
	static class Delegate implements bfgRave.bfgRaveDelegate
	{
		/**
		 * Entries are appended in callback order; only the name-change failure and the login carry
		 * details (the message, the previous id and a CAL marker).
		 */
		final List<String> calls = new ArrayList<>();

		public void bfgRaveSignInCOPPAResult(boolean passedCOPPA) { calls.add("coppa " + passedCOPPA); }
		public void bfgRaveSignInSucceeded() { calls.add("signIn"); }
		public void bfgRaveSignInCancelled() { calls.add("signInCancelled"); }
		public void bfgRaveSignInFailedWithError(Exception e) { calls.add("signInFailed"); }
		public void bfgRaveUserDidLogout() { calls.add("logout"); }
		public void bfgRaveUserLoginError(Exception e) { calls.add("loginError"); }
		/**
		 * After a cross-app login from a guest with id g2, this records "login g2 CAL".
		 */
		public void bfgRaveUserDidLogin(bfgRave.LoginDetails details) { calls.add("login " + details.previousRaveId + (details.loginViaCAL ? " CAL" : "")); }
		public void bfgRaveProfileSucceeded() { calls.add("profile"); }
		public void bfgRaveProfileFailedWithError(Exception e) { calls.add("profileFailed"); }
		public void bfgRaveProfileCanceled() { calls.add("profileCanceled"); }
		public void bfgRaveChangeDisplayNameDidSucceed() { calls.add("nameChanged"); }
		public void bfgRaveChangeDisplayNameDidFailWithError(Exception e) { calls.add("nameRefused " + e.getMessage()); }
	}

	@Test
	public void theGameStartsAsAGuestRenamesItSignsOutAndTakesTheAccountOfAnotherGame() throws Exception
	{
		// another game of the family signed in on this phone before (its account user is the device's)
		String[] otherGameUser = new String[1];
		// The third argument runs against the stub server before the app starts, so the other
		// game's user exists when the SDK first asks; the one-element array carries its id out of
		// the lambda.
		App app = App.launch(true, new Hashtable<>(), server -> otherGameUser[0] = signInElsewhere(server));
		bfgRave rave = bfgRave.sharedInstance();
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);
		assertTrue(ShadowLog.getLogsForTag("bfgRave").stream().anyMatch(log -> log.msg.equals("BFG SDK - Rave initialized.")));
		String guest = rave.currentRaveId();
		RaveService server = app.server.service(RaveService.class);
		assertTrue(rave.isCurrentGuest());
		assertTrue(server.user(guest).get("is_guest").getAsBoolean());
		assertEquals(guest, bfgRaveInternal.sharedInstance().raveId());
		assertEquals("none", rave.getCurrentAuthenticatedPlugin());

		Delegate delegate = new Delegate();
		rave.setDelegate(delegate);
		List<RaveLoginStatus> statuses = new ArrayList<>();
		rave.setupLoginStatusCallbackWithExternalCallback((status, e) -> statuses.add(status));

		bfgRave.changeRaveDisplayName("abc");
		bfgRave.changeRaveDisplayName("Captain Nemo 1870");
		// "abc" has 3 characters and "Captain Nemo 1870" has 17, both outside 4-16, and both
		// refusals are recorded before any wait, so they arrive without a round trip.
		assertEquals(List.of("nameRefused Display name must be 4-16 characters.", "nameRefused Display name must be 4-16 characters."), delegate.calls);
		bfgRave.changeRaveDisplayName("Captain Nemo 187");
		app.runUntil(() -> delegate.calls.contains("nameChanged"));
		assertEquals("Captain Nemo 187", bfgRave.currentRaveDisplayName());
		assertEquals("Captain Nemo 187", server.user(guest).get("display_name").getAsString());
		// Only the valid 16-character name reaches the server, hence exactly one PUT to /me.
		assertEquals(1, app.server.received("/me").stream().filter(call -> call.method.equals("PUT")).count());

		rave.logoutCurrentUser();
		// Logout reports LOGGED_OUT and then LOGGED_IN for the new guest, so a second status marks
		// its end.
		app.runUntil(() -> statuses.size() == 2);
		assertEquals(List.of(RaveLoginStatus.LOGGED_OUT, RaveLoginStatus.LOGGED_IN), statuses);
		assertTrue(delegate.calls.contains("logout"));
		assertNotEquals(guest, rave.currentRaveId());
		assertEquals(guest, rave.lastRaveId());
		assertFalse(MidaLor.isPersonalized());
		assertTrue(app.server.received("/auth").stream().anyMatch(call -> call.method.equals("DELETE")));
		String newGuest = rave.currentRaveId();

		rave.performCrossAppLogin(app.top());
		app.runUntil(() -> rave.isCurrentAuthenticated());
		assertEquals(otherGameUser[0], rave.currentRaveId());
		assertEquals("ann", bfgRaveInternal.sharedInstance().hmid());
		assertEquals("login " + newGuest + " CAL", delegate.calls.get(delegate.calls.size() - 1));
		app.stop();
	}

	/** Another game signs in on this phone with its account (the SDK's server keeps the device's account user). */
	private static String signInElsewhere(StubServer server)
	{
		try
		{
			// Sending the same ANDROID_ID the SDK reports ties the other game's account to this
			// device, which the later cross-app login relies on.
			String device = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
			HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/auth/bigfish").openConnection();
			login.setRequestMethod("POST");
			login.setDoOutput(true);
			login.getOutputStream().write(("{\"email\":\"ann@example.com\",\"username\":\"ann\",\"token\":\"t\",\"device_id\":\"" + device + "\"}").getBytes(StandardCharsets.UTF_8));
			// The uuid inside the response's user object is the id the cross-app login is expected
			// to switch to.
			return JsonParser.parseString(new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonObject("user").get("uuid").getAsString();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}

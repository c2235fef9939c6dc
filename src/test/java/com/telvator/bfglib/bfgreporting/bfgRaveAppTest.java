package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.RaveService;

@RunWith(RobolectricTestRunner.class)
public class bfgRaveAppTest
{
	/** What the game's delegate is told. */
	static class Delegate implements bfgRave.bfgRaveDelegate
	{
		final List<String> calls = new ArrayList<>();

		public void bfgRaveSignInCOPPAResult(boolean passedCOPPA) { calls.add("coppa"); }
		public void bfgRaveSignInSucceeded() { calls.add("signIn"); }
		public void bfgRaveSignInCancelled() { calls.add("signInCancelled"); }
		public void bfgRaveSignInFailedWithError(Exception e) { calls.add("signInFailed"); }
		public void bfgRaveUserDidLogout() { calls.add("logout"); }
		public void bfgRaveUserLoginError(Exception e) { calls.add("loginError"); }
		public void bfgRaveUserDidLogin(bfgRave.LoginDetails details) { calls.add("login " + details.previousRaveId); }
		public void bfgRaveProfileSucceeded() { calls.add("profile"); }
		public void bfgRaveProfileFailedWithError(Exception e) { calls.add("profileFailed"); }
		public void bfgRaveProfileCanceled() { calls.add("profileCanceled"); }
		public void bfgRaveChangeDisplayNameDidSucceed() { calls.add("nameChanged"); }
		public void bfgRaveChangeDisplayNameDidFailWithError(Exception e) { calls.add("nameRefused " + e.getMessage()); }
	}

	@Test
	public void theGameStartsAsAGuestRenamesItAndSignsOut() throws Exception
	{
		App app = App.launch();
		bfgRave rave = bfgRave.sharedInstance();
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);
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
		assertEquals(List.of("nameRefused Display name must be 4-16 characters.", "nameRefused Display name must be 4-16 characters."), delegate.calls);
		bfgRave.changeRaveDisplayName("Captain Nemo 187");
		app.runUntil(() -> delegate.calls.contains("nameChanged"));
		assertEquals("Captain Nemo 187", bfgRave.currentRaveDisplayName());
		assertEquals("Captain Nemo 187", server.user(guest).get("display_name").getAsString());
		assertEquals(1, app.server.received("/me").stream().filter(call -> call.method.equals("PUT")).count());

		rave.logoutCurrentUser();
		app.runUntil(() -> statuses.size() == 2);
		assertEquals(List.of(RaveLoginStatus.LOGGED_OUT, RaveLoginStatus.LOGGED_IN), statuses);
		assertTrue(delegate.calls.contains("logout"));
		assertNotEquals(guest, rave.currentRaveId());
		assertEquals(guest, rave.lastRaveId());
		assertFalse(MidaLor.isPersonalized());
		app.stop();
	}
}

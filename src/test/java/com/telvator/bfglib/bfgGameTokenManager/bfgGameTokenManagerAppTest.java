/*
 * Waits for the app's start to store a game-service token that the stub service issued. It then
 * checks that a waiter gets a kept token at once, and that a stored environment other than prod
 * makes initialize fetch anew, announce the refresh and answer its waiter. Finally it checks that
 * with neither a token nor a service id the waiter gets an error.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.GameTokenService;

@RunWith(RobolectricTestRunner.class)
public class bfgGameTokenManagerAppTest
{
	/**
	 * Keeps whatever the token manager hands back; refreshing is the method registered for the
	 * refresh notification.
	 */
	public static class Waiter implements bfgGameTokenManager.TokenListener
	{
		public String token;
		public Exception error;
		public NSNotification refreshing;

		@Override
		public void onCompletion(String token)
		{
			this.token = token;
		}

		@Override
		public void onError(Exception e)
		{
			error = e;
		}

		public void refreshing(NSNotification notification)
		{
			refreshing = notification;
		}
	}

	@Test
	public void tokenIsFetchedOnceKeptAndRefreshedForAnotherEnvironment() throws Exception
	{
		App app = App.launch();
		app.runUntil(() -> bfgSettings.getString("game_service_token", null) != null);
		String token = bfgSettings.getString("game_service_token", null);
		assertTrue(app.server.service(GameTokenService.class).isIssued(token));

		// A kept token is answered at once.
		Waiter now = new Waiter();
		bfgGameTokenManager.waitForToken(now);
		// Answered synchronously: the token is already set when waitForToken returns, with no run
		// of the app in between.
		assertEquals(token, now.token);

		// A token of another environment is fetched anew; the refresh is announced and its waiters are told.
		Waiter later = new Waiter();
		NSNotificationCenter.defaultCenter().addObserver(later, "refreshing", bfgGameTokenManager.BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION, null);
		// The stored environment no longer matches, so initialize fetches again, and the new fetch
		// sets it back to prod.
		bfgSettings.set("game_service_token_environment", "test");
		bfgGameTokenManager.initialize();
		bfgGameTokenManager.waitForToken(later);
		app.runUntil(() -> later.token != null);
		assertNotNull(later.refreshing);
		// The stub issues the same token again, so the refetched token equals the first one.
		assertEquals(token, later.token);
		assertEquals("prod", bfgSettings.getString("game_service_token_environment", null));
		// Two requests reached the token service: the one made at start and the refetch.
		assertEquals(2, app.server.received("/gametoken/v1/").size());

		// Without a game service id there is no token to wait for.
		Waiter none = new Waiter();
		bfgSettings.set("game_service_token", null);
		bfgSettings.set("game_service_identifier", null);
		bfgGameTokenManager.waitForToken(none);
		// The error arrives without running the app.
		assertNotNull(none.error);
		app.stop();
	}
}

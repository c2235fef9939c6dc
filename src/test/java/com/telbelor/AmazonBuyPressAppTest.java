package com.telbelor;

import static org.junit.Assert.assertEquals;

import android.net.NetworkInfo;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class AmazonBuyPressAppTest
{
	/** The game's buy button: the dialog it shows and what the game is told. */
	private static void buyPressShows(App app, String message) throws Exception
	{
		int told = app.gameCalls().size();
		app.tools().buyPress();
		app.idle();
		assertEquals(message, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
	}

	@Test
	public void offlineOrNotSignedInToTheAmazonStoreBuyingShowsWhy() throws Exception
	{
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("app_store", "amazon");
		App app = App.launch(true, settings);
		app.idle();
		NetworkInfo online = app.network(null);
		buyPressShows(app, "str_no_internet_connection");

		app.network(online);
		buyPressShows(app, "str_no_logged_in_amazon");
		app.stop();
	}
}

package com.telbelor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgReachability;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		List<String> calls = app.gameCalls();
		assertEquals(List.of("fullHideWait"), calls.subList(told, calls.size()));
	}

	private static void network(App app, NetworkInfo network) throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, network == null));
		app.runUntil(() -> (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) == (network != null));
	}

	@Test
	public void offlineOrNotSignedInToTheAmazonStoreBuyingShowsWhy() throws Exception
	{
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("app_store", "amazon");
		App app = App.launch(true, settings);
		app.idle();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();

		network(app, null);
		buyPressShows(app, "str_no_internet_connection");

		network(app, online);
		buyPressShows(app, "str_no_logged_in_amazon");
		app.stop();
	}
}

package com.telvator.bfglib.deeplinking;

import static org.junit.Assert.assertFalse;

import com.tune.Tune;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgDeferredDeepLinkTrackerAppTest
{
	@Test
	public void linkReceivedWhileAwayReachesTheStartScreenOnceTheAppIsBackOrAfterARestart() throws Exception
	{
		// The attribution SDK (Tune) is on for the app: it hands over the deferred deep links it finds.
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("hasoffers", new Hashtable<String, Object>());
		App app = App.launch(true, settings);
		app.runUntil(() -> Tune.getInstance() != null && Tune.getInstance().deeplinkListener != null);

		// A link found while the player is away waits until the app is back.
		app.leave();
		Tune.getInstance().deeplinkListener.didReceiveDeeplink("hsw://chapter/2");
		app.idle();
		assertFalse(received("hsw://chapter/2"));
		app.comeBack();
		app.runUntil(() -> received("hsw://chapter/2"));

		// One found while away, the process ending before the player is back, reaches the next run.
		app.leave();
		Tune.getInstance().deeplinkListener.didReceiveDeeplink("hsw://chapter/3");
		app.idle();
		assertFalse(received("hsw://chapter/3"));
		app.restartAs(AfterTheRestart.class);
		app.stop();
	}

	/** The app's next process: the link the last one kept reaches the start screen. */
	@RunWith(RobolectricTestRunner.class)
	public static class AfterTheRestart
	{
		@Test
		public void opens() throws Exception
		{
			App app = App.relaunch();
			app.runUntil(() -> received("hsw://chapter/3"));
		}
	}

	// StartActivity, the app's listener, logs each link it gets.
	static boolean received(String link)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg.startsWith("Received Deferred Deep link: " + link + " from provider: Tune"))
			{
				return true;
			}
		}
		return false;
	}
}

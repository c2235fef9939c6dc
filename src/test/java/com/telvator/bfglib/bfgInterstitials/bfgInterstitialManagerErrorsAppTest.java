package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import start.App;
import stubserver.InterstitialService;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgInterstitialManagerErrorsAppTest
{
	static class Listener implements bfgInterstitialManager.PlacementListener
	{
		volatile String shown;
		volatile Exception error;

		@Override
		public void onShown(String placementKey)
		{
			shown = placementKey;
		}

		@Override
		public void onClicked(String placementKey)
		{
		}

		@Override
		public void onDismissed(String placementKey)
		{
		}

		@Override
		public void onError(String placementKey, Exception ex)
		{
			error = ex;
		}
	}

	@Test
	public void aScenarioThatFailsItsChecksOrTimesOutReachesTheListenersOnError() throws Exception
	{
		App app = App.launch();
		InterstitialService ads = app.server.service(InterstitialService.class);

		ads.setScenario("bad", Scenarios.scenario("", "http://page"));
		Listener bad = new Listener();
		bfgInterstitialManager.showPlacement("bad", bad);
		app.runUntil(() -> bad.error != null);
		assertEquals("Scenario failed to conform to requirements", bad.error.getMessage());
		assertNull(bad.shown);

		// The scenario's image never comes and the screen it asked for is not up yet when the show time runs out.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			ads.setScenario("slow", Scenarios.scenario("http://127.0.0.1:" + silent.getLocalPort() + "/slow.png", "http://page"));
			Listener slow = new Listener();
			bfgInterstitialManager.showPlacement("slow", slow);
			for (int i = 0; i < 100 && slow.error == null; i++)
			{
				Thread.sleep(100);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull("the listener was not told of the timeout", slow.error);
			assertEquals("Interstitial timed out after 5s", slow.error.getMessage());
			assertNull(slow.shown);
		}

		// Each failure reaches the reporting server.
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> placementErrors(reporting).size() == 2);
		assertEquals(Set.of("bad", "slow"), placementErrors(reporting));
		app.stop();
	}

	private static Set<String> placementErrors(ReportingService reporting)
	{
		return reporting.events("error").stream().filter(event -> "interstitialError".equals(event.data().get("eventName").getAsString()))
				.map(event -> event.data().getAsJsonObject("eventData").get("placementName").getAsString()).collect(Collectors.toSet());
	}
}

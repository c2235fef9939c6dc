/*
 * Checks two ways a placement fails before any screen shows. In the first, a scenario whose
 * overlay has no image fails the scenario checks. In the second, a scenario service that never
 * answers runs out the show time. Each failure must reach the listener's onError with its message,
 * must leave onShown uncalled, and must be reported to the reporting server as an
 * interstitialError that names the placement.
 */
package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvator.bfglib.bfgSettings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.InterstitialService;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgInterstitialManagerErrorsAppTest
{
	/**
	 * Keeps the placement a show reported and the first error. The fields are volatile, so writes
	 * from another thread are seen by the runUntil polling.
	 */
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
			if (error == null) // the first: a request answered after the timeout tells the listener again, "Placement cancelled"
			{
				error = ex;
			}
		}
	}

	@Test
	public void aScenarioThatFailsItsChecksOrTimesOutReachesTheListenersOnError() throws Exception
	{
		App app = App.launch();
		InterstitialService ads = app.server.service(InterstitialService.class);

		// An empty image URL makes the overlay fail the checks: the fetch succeeds, but the
		// scenario is refused.
		ads.setScenario("bad", Scenarios.scenario("", "http://page"));
		Listener bad = new Listener();
		bfgInterstitialManager.showPlacement("bad", bad);
		app.runUntil(() -> bad.error != null);
		assertEquals("Scenario failed to conform to requirements", bad.error.getMessage());
		assertNull(bad.shown);

		// The scenario service does not answer before the show time runs out (so no screen was asked for).
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			// Points the manager at the silent socket for the rest of this run.
			bfgSettings.set("bfg_interstitial_service", "http://127.0.0.1:" + silent.getLocalPort() + "/scenario/v1/scenario");
			Listener slow = new Listener();
			bfgInterstitialManager.showPlacement("slow", slow);
			app.runUntil(() -> slow.error != null);
			assertEquals("Interstitial timed out after 5s", slow.error.getMessage());
			assertNull(slow.shown);
		}

		// Each failure reaches the reporting server.
		ReportingService reporting = app.server.service(ReportingService.class);
		// The reports arrive asynchronously, so the test waits for both before comparing the
		// placement names.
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

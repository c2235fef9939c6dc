/*
 * Runs one interstitial end to end against the stub ad service. A one-overlay, one-hotspot
 * scenario is set for the main-menu placement, the game logs its events, and the interstitial
 * screen opens. Tapping the hotspot must open the scenario's page in the in-app browser, report
 * the show and the click to the reporting server, and record both transitions with the ad service.
 */
package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.telvator.bfglib.bfgWebBrowser;
import com.telvator.bfglib.bfgreporting.bfgRave;

import java.util.Arrays;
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
public class bfgInterstitialManagerAppTest
{
	@Test
	public void aPlacementTheGameLogsShowsItsInterstitialWhoseHotspotOpensItsPage() throws Exception
	{
		App app = App.launch();
		InterstitialService ads = app.server.service(InterstitialService.class);
		String page = app.server.url() + "/company/privacy.html";
		ads.setAsset("menu.png", Scenarios.png());
		ads.setScenario("mainmenu_shown", Scenarios.scenario(app.server.url() + "/scenario/v1/assets/menu.png", page));

		app.runUntil(() -> bfgRave.sharedInstance().currentRaveId() != null);
		app.tools().logEvents(2); // the game's main menu is up
		app.runUntil(() -> app.top() instanceof bfgInterstitialActivity && Scenarios.hotspot(app.top()) != null);
		Scenarios.hotspot(app.top()).performClick();
		app.runUntil(() -> app.top() instanceof bfgWebBrowser);

		WebView browser = (WebView) app.top().findViewById(5001);
		assertEquals(page, Shadows.shadowOf(browser).getLastLoadedUrl());
		// The reporting server hears the interstitial shown, then its hotspot tapped.
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> reporting.events("mktTracking").size() == 2);
		// The two tracking events differ only in their clicked flag, which is 1 for the tap.
		// Comparing sets leaves their arrival order unchecked.
		assertEquals(Set.of("shown io1", "clicked io1"), reporting.events("mktTracking").stream()
				.map(event -> (event.data().get("clicked").getAsInt() == 1 ? "clicked " : "shown ") + event.data().get("overlayId").getAsString())
				.collect(Collectors.toSet()));
		app.runUntil(() -> ads.transitions().size() == 2);
		// t1 is the start transition that showed the overlay and t2 the hotspot's page transition;
		// they must be recorded in that order.
		assertEquals(Arrays.asList("t1", "t2"), ads.transitions());
		app.stop();
	}
}

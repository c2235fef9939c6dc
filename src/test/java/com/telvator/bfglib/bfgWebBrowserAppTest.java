/*
 * Opens the privacy and terms pages in the in-app browser, with the stub server publishing both
 * pages before launch. shownPage fetches whatever URL the WebView was given, so the test can check
 * the address and the HTML. While the browser is up the game is paused. The browser's own Back
 * button and the phone's back key each return to the game, unpause it, and post the closed
 * notification once.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import start.App;
import start.Heard;
import stubserver.StubServer;
import stubserver.WebPageService;

@RunWith(RobolectricTestRunner.class)
public class bfgWebBrowserAppTest
{
	/** The page the browser's WebView was given, as the WebView would fetch it (Robolectric's loads nothing). */
	static String shownPage(App app) throws Exception
	{
		// Takes the last URL the shadow WebView recorded and fetches it from the stub server over
		// plain HTTP.
		String url = Shadows.shadowOf((WebView) app.top().findViewById(5001)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream())
		{
			// Prefixes the body with the URL and a space, so a single startsWith can check both.
			return url + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void privacyAndTermsOpenTheBrowserOnTheCompanysPagesAndBackClosesIt() throws Exception
	{
		// The third argument sets up the stub server before launch, so both pages exist when the
		// browser opens.
		App app = App.launch(true, new Hashtable<String, Object>(), (StubServer server) -> {
			server.service(WebPageService.class).publish("/company/privacy.html", "Privacy", "What the company keeps.");
			server.service(WebPageService.class).publish("/company/terms.html", "Terms", "What the player agrees to.");
		});
		// Heard keeps a running count per notification name for the whole test.
		Heard closed = new Heard("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED");

		app.tools().showPrivacy();
		app.runUntil(() -> app.top() instanceof bfgWebBrowser);
		assertTrue(shownPage(app).startsWith(app.server.url() + "/company/privacy.html <!DOCTYPE html>"));
		assertTrue(bfgManager.isPaused());
		app.top().findViewById(5000).performClick(); // the browser's Back button
		// Waits for both the game to be back on top and the first close to be heard.
		app.runUntil(() -> app.top() == app.game() && closed.count("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED") == 1);
		assertFalse(bfgManager.isPaused());

		app.tools().showTerms();
		app.runUntil(() -> app.top() instanceof bfgWebBrowser);
		assertTrue(shownPage(app).contains("<h1>Terms</h1>"));
		app.top().onBackPressed(); // the phone's back key
		// Two, because the count carries on from the first close.
		app.runUntil(() -> app.top() == app.game() && closed.count("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED") == 2);
		assertFalse(bfgManager.isPaused());
		app.stop();
	}
}

package com.telvator.bfglib.bfgwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telbelor.NeActivity;
import com.telvator.bfglib.bfgManagerInternal;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.App;
import start.Heard;
import stubserver.DashboardService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class bfgWebGDNViewControllerAppTest
{
	/** The WebView engine's part (Robolectric's WebView loads nothing): the page's request goes through the client. */
	static String load(WebView view, String url) throws Exception
	{
		WebResourceResponse response = Shadows.shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
		try (InputStream in = response.getData())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void theDashboardShowsItsPageOverTheColdStartAndItsContinueLinkReachesTheGame() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		// The player let the game use the storage on an earlier run, so nothing stands before the dashboard.
		Shadows.shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("dashboard_active", 1);
		settings.put("dashboard_show_after_this_many_runs", 0);
		settings.put("gdnt", 60000); // settings hold numbers
		App app = App.launch(false, settings, (StubServer server) -> server.service(DashboardService.class).promote("Another Game", "market://details?id=another.game"));
		Heard continued = new Heard("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE");

		app.runUntil(() -> app.top() instanceof bfgWebGDNViewController);
		bfgWebGDNViewController dashboard = (bfgWebGDNViewController) app.top();
		String dynamicUrl = bfgWebGDNViewController.buildFullUrl(app.server.url() + "/gdn/");
		assertEquals(dynamicUrl, Shadows.shadowOf(dashboard.mWebView).getLastLoadedUrl());

		// The page comes, passes the controller's check (its script finds class gdn-webview and reports so)...
		String page = load(dashboard.mWebView, dynamicUrl);
		assertTrue(page.contains("gdn-webview"));
		StubServer.Call pageCall = app.server.received("/gdn/").get(app.server.received("/gdn/").size() - 1);
		assertEquals("only-if-cached", pageCall.headers.get("cache-control")); // the dashboard is shown from the cache only
		Shadows.shadowOf(dashboard.mWebView).getWebViewClient().onPageFinished(dashboard.mWebView, dynamicUrl);
		((bfgControllerInterfaceForJavaScript) Shadows.shadowOf(dashboard.mWebView).getJavascriptInterface("bfgWebGDNViewControllerInterface")).ReportPageValid();
		app.idle();
		assertEquals(android.view.View.VISIBLE, dashboard.mWebView.getVisibility());

		// ...and the player taps Continue.
		Matcher link = Pattern.compile("id=\"btn-continue\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		WebViewClient client = Shadows.shadowOf(dashboard.mWebView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(dashboard.mWebView, link.group(1)));
		app.runUntil(() -> NeActivity.getInstance() != null);
		assertEquals(1, continued.count("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE"));
		assertNotNull(app.game());

		// Continuing preloads the dashboard for the next time: the same page the dashboard showed, then its static page.
		Field loaderField = bfgManagerInternal.class.getDeclaredField("sGdnLoader");
		loaderField.setAccessible(true);
		WebView loader = (WebView) loaderField.get(null);
		assertEquals(dynamicUrl, Shadows.shadowOf(loader).getLastLoadedUrl());
		load(loader, dynamicUrl);
		Shadows.shadowOf(loader).getWebViewClient().onPageFinished(loader, dynamicUrl);
		assertEquals(bfgWebGDNViewController.buildFullUrl(app.server.url() + "/gdn/static/"), Shadows.shadowOf(loader).getLastLoadedUrl());
		app.stop();
	}
}

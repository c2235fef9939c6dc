/*
 * Checks the newsletter sign-up that the game's splash button opens. With every sign-in flow
 * sampled, the test types an address, picks a birth year, continues, and taps Done, all through
 * Scenes, which finds the sign-in UI by name. It then checks the subscription flags, the account
 * and the password mail on the stub SusiService, and the raveAuthFlow report that reaches the
 * reporting server. Pressing the button again afterwards shows no scene.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgreporting.bfgRave;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import start.Scenes;
import stubserver.ReportingService;
import stubserver.SusiService;

@RunWith(RobolectricTestRunner.class)
public class bfgSplashAppTest
{
	@Test
	public void theGamesNewsletterButtonSubscribesAnAddressOnce() throws Exception
	{
		// The company samples every sign-in flow.
		Hashtable<String, Object> settings = new Hashtable<>();
		// At 100 percent, the raveAuthFlow report checked below is always sent rather than only
		// sometimes.
		settings.put("authFlowReportingSamplePercentage", 100);
		App app = App.launch(true, settings);
		Scenes scenes = new Scenes(app);
		bfgRave rave = bfgRave.sharedInstance();
		// The button is pressed only once Rave is initialised and has a current id.
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);
		assertFalse(app.tools().isiSplashSubscr());

		app.tools().iSplashPress();
		app.idle();
		scenes.type("signup-email-field", "aronnax@example.com");
		scenes.tap("selectBirthYear");
		((ListView) scenes.find(ListView.class::isInstance)).performItemClick(null, 30, 30);
		scenes.tap("continueSignUp");
		// Polls, because the done scene appears some time after the tap and not on it.
		app.runUntil(() -> scenes.shown("sign-up-done"));
		scenes.tap("done");
		assertNull(scenes.showing());

		assertTrue(app.tools().isiSplashSubscr());
		assertTrue(bfgSettings.getBoolean("newsletter_subscribed", false));
		SusiService susi = app.server.service(SusiService.class);
		// The stub account service must hold an account created under the typed address.
		assertEquals("aronnax@example.com", susi.account("aronnax@example.com").email);
		// the address gets its account's password by mail
		assertEquals("[aronnax@example.com]", susi.resetMails().toString());
		// the reporting server gets the sign-in flow: the scenes shown, from the main menu, and the taps made
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> !reporting.events("bfgCustom").isEmpty());
		JsonObject report = reporting.events("bfgCustom").get(0).data();
		assertEquals("raveAuthFlow", report.get("eventName").getAsString());
		List<String> flow = new ArrayList<>();
		for (JsonElement event : report.getAsJsonObject("eventData").getAsJsonArray("flow"))
		{
			JsonObject step = event.getAsJsonObject();
			// Each step becomes "tapped <hotSpot>" when it has a clicked key and "shown <uiName>"
			// otherwise, so the flow compares as a short list whatever other fields the steps
			// carry.
			flow.add(step.has("clicked") ? "tapped " + step.get("hotSpot").getAsString() : "shown " + step.get("uiName").getAsString());
		}
		assertEquals(List.of("shown newsletter signup", "tapped sign up", "shown newsletter subscribed"), flow);
		// The first step's origin records where the flow began.
		assertEquals("mainmenu", report.getAsJsonObject("eventData").getAsJsonArray("flow").get(0).getAsJsonObject().get("origin").getAsString());

		// subscribed (and signed in): the button shows nothing more
		app.tools().iSplashPress();
		app.idle();
		// Once subscribed, a second press leaves no scene showing.
		assertNull(scenes.showing());
		app.stop();
	}
}

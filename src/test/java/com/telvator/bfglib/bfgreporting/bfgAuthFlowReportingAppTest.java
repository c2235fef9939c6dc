package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import co.midalor.xmlscene.util.XMLSceneUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgAuthFlowReportingAppTest
{
	private App app;

	@Test
	public void theNewsletterSignUpTheGameOpensIsReportedWhenItClosesAsTheScenesShownAndTheTapsMade() throws Exception
	{
		// The company samples every sign-in flow.
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("authFlowReportingSamplePercentage", 100);
		app = App.launch(true, settings);
		app.runUntil(() -> bfgRave.sharedInstance().isRaveInitialized() && bfgRave.sharedInstance().currentRaveId() != null);
		ReportingService reporting = app.server.service(ReportingService.class);

		// The player opens the newsletter from the main menu and subscribes; with no birth year given, the player is
		// told of being too young, and closes.
		app.tools().iSplashPress();
		app.idle();
		((EditText) XMLSceneUtils.findXMLViewById(app.top().findViewById(android.R.id.content), "signup-email-field")).setText("reader@example.com");
		tap("continueSignUp");
		tap("handleClose");
		app.runUntil(() -> !reporting.events("bfgCustom").isEmpty());
		JsonObject report = reporting.events("bfgCustom").get(0).data();
		assertEquals("raveAuthFlow", report.get("eventName").getAsString());
		List<String> flow = new ArrayList<>();
		JsonArray events = report.getAsJsonObject("eventData").getAsJsonArray("flow");
		events.forEach(event -> flow.add(describe(event.getAsJsonObject())));
		assertEquals(List.of("shown newsletter signup", "tapped newsletter signup: sign up", "shown newsletter underage",
				"tapped newsletter underage: close"), flow);
		assertEquals("mainmenu", events.get(0).getAsJsonObject().get("origin").getAsString());
		assertEquals("/telemetry/bfgCustom/v1/" + app.top().getPackageName(), reporting.events("bfgCustom").get(0).path);
		assertFalse(app.tools().isiSplashSubscr());
		app.stop();
	}

	private static String describe(JsonObject event)
	{
		String ui = event.get("uiName").getAsString();
		return event.has("clicked") ? "tapped " + ui + ": " + event.get("hotSpot").getAsString() : "shown " + ui;
	}

	/** The user taps what raises the scene's event. */
	private void tap(String event) throws InterruptedException
	{
		find(app.top().findViewById(android.R.id.content), event).performClick();
		app.idle();
	}

	private static View find(View view, String event)
	{
		if (event.equals(view.getTag(XMLSceneUtils.TAP_EVENT_TAG_KEY)) && view.isShown())
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), event);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}

package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.tune.Tune;

import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.App;
import stubserver.ReportingService;

/** What outlives the app's process: the events not yet sent, and the sessions a user-acquisition rule counts. */
@RunWith(RobolectricTestRunner.class)
public class bfgReportingRestartAppTest
{
	@Test
	public void anEventLoggedWhileTheServerIsDownIsSentOnceByTheNextRunAndTheThirdRunSendsItsTuneEvent() throws Exception
	{
		// The company opens Tune's window in the startup settings.
		App app = App.launchWithStartupSettings("{\"tracking\":[{\"vendor\":\"hasoffers\",\"setting\":{\"startDatetime\":\"2000-01-01\",\"endDatetime\":\"2999-01-01\"}}]}");
		ReportingService reporting = app.server.service(ReportingService.class);
		// Waits for the first session and for Tune before the custom-event route is replaced
		// below.
		app.runUntil(() -> reporting.events("sessionStart").size() == 1 && bfgHasOffers.sharedInstance().tuneIsAvailable());

		// An event the server refuses as a bad request (400) leaves the queue; one it does not take while down stays.
		String customEvents = "/telemetry/custom/v1/" + RuntimeEnvironment.getApplication().getPackageName();
		// Bodies naming chapter_lost get a 400; every other custom event goes to the usual
		// ReportingService handler.
		app.server.mount(customEvents, call -> {
			if (call.bodyText().contains("chapter_lost"))
			{
				call.json(400, "{\"result\":\"failed\"}");
			}
			else
			{
				reporting.handle(call);
			}
		});
		app.tools().logCustomEvent("chapter_lost", 1, 2, "story", "", "", "{}");
		// The server saw the event once, and it has left the queue, so the 400 dropped it rather
		// than keeping it for a retry.
		app.runUntil(() -> lost(app) == 1 && !bfgSettings.getString("eventQueue", "").contains("chapter_lost"));
		app.server.setDown(true);
		app.tools().logCustomEvent("chapter_done", 1, 2, "story", "", "", "{\"chapter\":\"2\"}");
		// Also waits for the settings file on disk to hold the event, because restartAs copies the
		// disk and not the in-memory bfgSettings.
		app.runUntil(() -> app.server.received("/telemetry/").stream().anyMatch(call -> call.bodyText().contains("chapter_done"))
				&& String.valueOf(bfgUtils.readFromDisk(RuntimeEnvironment.getApplication(), "bfglib_settings", new Hashtable<>())
				.get("eventQueue")).contains("chapter_done"));
		app.idle();
		// Only one session so far, so Sessions3 has not fired.
		assertEquals(0, sessions3());
		app.server.setDown(false);
		// Returns only after SecondRun, and the ThirdRun it starts, have both passed.
		app.restartAs(SecondRun.class);

		List<JsonObject> chapters = reporting.events("custom").stream().map(ReportingService.Event::data)
				.filter(data -> "story".equals(data.get("eventName").getAsString())).collect(Collectors.toList());
		// Exactly one story event arrives, because chapter_done was sent once and chapter_lost was
		// never accepted.
		assertEquals(1, chapters.size());
		JsonObject data = chapters.get(0).getAsJsonObject("eventData");
		assertEquals("chapter_done", data.get("name").getAsString());
		assertEquals("2", data.get("chapter").getAsString());
		assertEquals(2, data.get("level").getAsInt());
		// One sessionStart for each of the three processes.
		assertEquals(3, reporting.events("sessionStart").size());
		// Still one, so no later run retried the refused event.
		assertEquals(1, lost(app));
		app.stop();
	}

	private static long lost(App app)
	{
		// Counts every telemetry call whose body names chapter_lost, including the one that was
		// refused.
		return app.server.received("/telemetry/").stream().filter(call -> call.bodyText().contains("chapter_lost")).count();
	}

	/** The app's second process: it sends what the first saved; two sessions do not reach the "third session" rule. */
	@RunWith(RobolectricTestRunner.class)
	public static class SecondRun
	{
		@Test
		public void opens() throws Exception
		{
			App app = App.relaunch();
			// The queue loses chapter_done only once this run has sent it.
			app.runUntil(() -> !bfgSettings.getString("eventQueue", "").contains("chapter_done") && bfgHasOffers.sharedInstance().tuneIsAvailable());
			app.idle();
			assertEquals(0, sessions3());
			app.restartAs(ThirdRun.class);
		}
	}

	/** The third: the rule sends its Tune event. */
	@RunWith(RobolectricTestRunner.class)
	public static class ThirdRun
	{
		@Test
		public void opens() throws Exception
		{
			App app = App.relaunch();
			// The third session start makes the rule measure Sessions3.
			app.runUntil(() -> sessions3() == 1);
		}
	}

	private static long sessions3()
	{
		// Before the SDK creates Tune, getInstance is null, so the count is 0.
		return Tune.getInstance() == null ? 0 : Tune.getInstance().measuredEvents.stream().filter(event -> "Sessions3".equals(event.eventName)).count();
	}
}

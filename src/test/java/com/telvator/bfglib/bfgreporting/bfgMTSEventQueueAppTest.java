package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.App;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgMTSEventQueueAppTest
{
	@Test
	public void anEventTheGameLogsWhileTheServerIsDownIsSentOnceAfterARestart() throws Exception
	{
		App app = App.launch();
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> reporting.events("sessionStart").size() == 1);

		app.server.setDown(true);
		app.tools().logCustomEvent("chapter_done", 1, 2, "story", "", "", "{\"chapter\":\"2\"}");
		app.runUntil(() -> app.server.received("/telemetry/").stream().anyMatch(call -> call.bodyText().contains("chapter_done"))
				&& String.valueOf(bfgUtils.readFromDisk(RuntimeEnvironment.getApplication(), "bfglib_settings", new Hashtable<>())
				.get("eventQueue")).contains("chapter_done"));
		app.idle();
		app.server.setDown(false);
		app.restartAs(AfterTheRestart.class);

		List<JsonObject> chapters = reporting.events("custom").stream().map(ReportingService.Event::data)
				.filter(data -> "story".equals(data.get("eventName").getAsString())).collect(Collectors.toList());
		assertEquals(1, chapters.size());
		JsonObject data = chapters.get(0).getAsJsonObject("eventData");
		assertEquals("chapter_done", data.get("name").getAsString());
		assertEquals("2", data.get("chapter").getAsString());
		assertEquals(2, data.get("level").getAsInt());
		assertEquals(2, reporting.events("sessionStart").size());
		app.stop();
	}

	/** The app's next process: it opens and sends what the last one saved. */
	@RunWith(RobolectricTestRunner.class)
	public static class AfterTheRestart
	{
		@Test
		public void opens() throws Exception
		{
			App app = App.relaunch();
			app.runUntil(() -> !bfgSettings.getString("eventQueue", "").contains("chapter_done"));
		}
	}
}

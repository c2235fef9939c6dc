/*
 * Checks that custom events the game logs reach Kontagent and the reporting server. Startup
 * settings open Kontagent's date window with two API keys. An event logged while both the network
 * and the server are down reaches neither; once they are back, one Kontagent call per key and one
 * custom reporting event arrive. A later event without a value or level reaches the server without
 * those fields. With reportingPercentage at 50, fewer than all of forty events reach the server.
 * castle and named filter the server's custom events by eventName.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgSettings;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.KontagentService;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgGameReportingAppTest
{
	@Test
	public void aCustomEventTheGameLogsOfflineReachesKontagentForEachKeyAndTheReportingServerOnceTheNetworkIsBack() throws Exception
	{
		// The company opens Kontagent's window, with two API keys, in the startup settings.
		App app = App.launchWithStartupSettings("{\"tracking\":[{\"vendor\":\"kontagent\",\"setting\":"
				+ "{\"startDatetime\":\"2000-01-01\",\"endDatetime\":\"2999-01-01\",\"apiKey1\":\"key-one\",\"apiKey2\":\"key-two\"}}]}");
		// Waits until the startup settings have switched Kontagent on before logging anything.
		app.runUntil(() -> bfgKontagent.sharedInstance().isEnabled());
		KontagentService kontagent = app.server.service(KontagentService.class);
		ReportingService reporting = app.server.service(ReportingService.class);

		// The phone loses its network; the game logs a won level.
		app.server.setDown(true);
		// network(null) hands back the previous network info, which is kept so it can be restored
		// later.
		NetworkInfo network = app.network(null);
		app.idle();
		app.tools().logCustomEvent("level_won", 3, 12, "castle", "", "", "{\"stars\":\"2\"}");
		app.idle();
		// Nothing may arrive while offline, so the event has to be held until the network returns.
		assertEquals(0, kontagent.events().size());
		assertTrue(castle(reporting).isEmpty());

		// The network comes back: each key's event reaches Kontagent, the event the reporting server.
		app.server.setDown(false);
		app.network(network);
		// Waits for both targets: two Kontagent calls, one per key, and one reporting event.
		app.runUntil(() -> kontagent.events().size() == 2 && castle(reporting).size() == 1);
		Set<String> keys = new TreeSet<>();
		for (KontagentService.Event event : kontagent.events())
		{
			keys.add(event.apiKey);
			assertEquals("level_won", event.query.get("n"));
			assertEquals("3", event.query.get("v"));
			assertEquals("12", event.query.get("l"));
			assertEquals("castle", event.query.get("st1"));
			// The data parameter is URL-safe Base64 JSON, so it is decoded before looking for the
			// extra field.
			String data = new String(Base64.getUrlDecoder().decode(event.query.get("data")), StandardCharsets.UTF_8);
			assertTrue(data, data.contains("\"stars\":\"2\""));
		}
		assertEquals(Set.of("key-one", "key-two"), keys);
		// On the reporting server the value and level arrive as numbers, and the JSON extra
		// "stars" appears as a field of eventData itself.
		JsonObject data = castle(reporting).get(0).getAsJsonObject("eventData");
		assertEquals("level_won", data.get("name").getAsString());
		assertEquals(3, data.get("value").getAsInt());
		assertEquals(12, data.get("level").getAsInt());
		assertEquals("2", data.get("stars").getAsString());
		app.idle();
		// Idling and counting again checks that the held event is not sent to Kontagent a second
		// time.
		assertEquals(2, kontagent.events().size());

		// The game logs an opened chest with neither a value nor a level: the reporting server gets it without them.
		app.tools().logCustomEvent("chest_opened", null, null, "castle", "", "", "{\"chest\":\"gold\"}");
		app.runUntil(() -> castle(reporting).size() == 2);
		JsonObject chest = castle(reporting).get(1).getAsJsonObject("eventData");
		assertEquals("chest_opened", chest.get("name").getAsString());
		assertEquals("gold", chest.get("chest").getAsString());
		// Nulls for value and level must leave those keys out altogether, not send them empty.
		assertFalse(chest.toString(), chest.has("value") || chest.has("level"));

		// The startup settings sample half the custom events: of forty the game logs, some reach the server, not all.
		bfgSettings.set("reportingPercentage", 50);
		for (int i = 0; i < 40; i++)
		{
			app.tools().logCustomEvent("coin_found", i, 12, "cave", "", "", "{}");
		}
		// Waits until at least one cave event has arrived and the stored eventQueue no longer
		// holds any coin_found, meaning all forty have left the queue.
		app.runUntil(() -> named(reporting, "cave").size() > 0 && !bfgSettings.getString("eventQueue", "").contains("coin_found"));
		// With each event kept at 50 percent, all forty would get through only 1 time in 2^40, so
		// fewer than 40 shows that sampling applied.
		assertTrue(String.valueOf(named(reporting, "cave").size()), named(reporting, "cave").size() < 40);
		app.stop();
	}

	private static List<JsonObject> castle(ReportingService reporting)
	{
		return named(reporting, "castle");
	}

	/**
	 * Collects the data of each custom event on the reporting server whose eventName matches, in
	 * the order received.
	 */
	private static List<JsonObject> named(ReportingService reporting, String eventName)
	{
		return reporting.events("custom").stream().map(ReportingService.Event::data)
				.filter(data -> eventName.equals(data.get("eventName").getAsString())).collect(Collectors.toList());
	}
}

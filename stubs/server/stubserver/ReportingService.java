package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reporting server (MTS): the app POSTs each event as JSON to /reporting/..., /telemetry/... or
 * /msgtracking/..., ending in the app's id. An event it can read (a JSON object with an eventType)
 * is kept and answered {"result":"ok"}; anything else gets 400.
 */
public class ReportingService implements StubServer.Service
{
	/** One event received: the path it was sent to and its JSON. */
	public static class Event
	{
		public final String path;
		public final JsonObject json;

		Event(String path, JsonObject json)
		{
			this.path = path;
			this.json = json;
		}

		public String eventType()
		{
			return json.get("eventType").getAsString();
		}

		public JsonObject data()
		{
			return json.getAsJsonObject("data");
		}
	}

	private final List<Event> events = new CopyOnWriteArrayList<>();

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		JsonObject json = null;
		try
		{
			JsonElement element = JsonParser.parseString(call.bodyText());
			if (element.isJsonObject() && element.getAsJsonObject().has("eventType"))
			{
				json = element.getAsJsonObject();
			}
		}
		catch (JsonSyntaxException e)
		{
			json = null;
		}
		if (!"POST".equals(call.method) || json == null)
		{
			call.json(400, "{\"result\":\"failed\",\"error\":\"unreadable event\"}");
			return;
		}
		events.add(new Event(call.path, json));
		call.json(200, "{\"result\":\"ok\"}");
	}

	public List<Event> events()
	{
		return new ArrayList<>(events);
	}

	/** The events of one type (install, sessionStart, sessionEnd, custom, bfgCustom, error, mktTracking). */
	public List<Event> events(String eventType)
	{
		List<Event> found = new ArrayList<>();
		for (Event event : events)
		{
			if (eventType.equals(event.eventType()))
			{
				found.add(event);
			}
		}
		return found;
	}
}

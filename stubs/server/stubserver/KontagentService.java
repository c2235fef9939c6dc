package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kontagent's event API, mounted on /kontagent/ (a run sets the app's kt_serverdomain to url() + "/kontagent"):
 * the app GETs .../api/v1/<api key>/evt/?s=<user>&n=<name>&... once per event
 * and key. A call naming a key, a user and an event is kept (its API key and query values) and answered 200;
 * anything else gets 400.
 */
public class KontagentService implements StubServer.Service
{
	/** One event URL received: the API key in it, and its query's values. */
	public static class Event
	{
		public final String apiKey;
		public final Map<String, String> query;

		Event(String apiKey, Map<String, String> query)
		{
			this.apiKey = apiKey;
			this.query = query;
		}
	}

	private static final Pattern EVENT_PATH = Pattern.compile(".*/api/v1/([^/]+)/evt/?");

	private final List<Event> events = new CopyOnWriteArrayList<>();

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		Matcher path = EVENT_PATH.matcher(call.path);
		if (!"GET".equals(call.method) || !path.matches() || !notEmpty(call.query.get("s")) || !notEmpty(call.query.get("n")))
		{
			call.reply(400, "text/plain", "bad request");
			return;
		}
		events.add(new Event(path.group(1), call.query));
		call.reply(200, "text/plain", "OK");
	}

	private static boolean notEmpty(String value)
	{
		return value != null && !value.isEmpty();
	}

	public List<Event> events()
	{
		return new ArrayList<>(events);
	}
}

package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The purchase server, under /purchase/:
 * - the health check, GET serviceCheck/v1/{store}/{appId}/{sdkVersion}/{osRelease}/{seed}: answers
 *   {"result": "<seed>:<epoch seconds>"}. The real server encrypts that text with a key the app's
 *   native library holds and sends it in Base64; no such key exists here, so it goes as plain text,
 *   which the app can't read: it counts the check as failed.
 * - the store key, GET google/v1/getToken/{appId}: a licence key, which this stand-in never has:
 *   always refused (403).
 * - the purchase report, POST {google|amazon}/v1/{appId}: the purchase event is read; with no store
 *   key or store to check its receipt against, the verdict is {"result":"failed"}. An event it can't
 *   read gets 400.
 */
public class PurchaseService implements StubServer.Service
{
	private final List<String> healthChecks = new CopyOnWriteArrayList<>();

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		String[] parts = call.path.split("/");   // "", "purchase", ...
		if (parts.length == 9 && "serviceCheck".equals(parts[2]) && "GET".equals(call.method) && parts[8].matches("\\d+"))
		{
			healthChecks.add(parts[4]);
			String answer = parts[8] + ":" + (System.currentTimeMillis() / 1000);
			call.json(200, "{\"result\":\"" + answer + "\"}");
		}
		else if (parts.length == 6 && "getToken".equals(parts[4]))
		{
			call.json(403, "{\"result\":\"failed\",\"error\":\"no store key for " + parts[5] + "\"}");
		}
		else if (parts.length == 5 && "POST".equals(call.method) && parts[3].equals("v1"))
		{
			if (!readablePurchaseEvent(call.bodyText()))
			{
				call.json(400, "{\"result\":\"failed\",\"error\":\"unreadable purchase event\"}");
				return;
			}
			call.json(200, "{\"result\":\"failed\",\"error\":\"the receipt can't be verified\"}");
		}
		else
		{
			call.json(404, "{\"result\":\"failed\",\"error\":\"no such purchase service\"}");
		}
	}

	/** Whether the body is a purchase event: a JSON object whose "data" object has a "productId". */
	private static boolean readablePurchaseEvent(String body)
	{
		try
		{
			JsonElement element = JsonParser.parseString(body);
			return element.isJsonObject() && element.getAsJsonObject().has("data")
					&& element.getAsJsonObject().get("data").isJsonObject()
					&& element.getAsJsonObject().getAsJsonObject("data").has("productId");
		}
		catch (JsonSyntaxException | IllegalStateException e)
		{
			return false;
		}
	}

	/** The store named by each health check received, in order. */
	public List<String> healthChecks()
	{
		return new ArrayList<>(healthChecks);
	}
}

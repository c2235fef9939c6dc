package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interstitial ad service. GET /scenario/v1/scenario?user=..&gametoken=..&placement=..&timezone=.. answers the
 * scenario a run gave for the placement (setScenario), 404 for a placement without one; GET
 * /scenario/v1/assets/NAME answers the image a run gave (setAsset); POST /scenario/v1/transitions/ID?user=..&gametoken=..
 * records the transition (transitions). The scenario and transition calls need Basic credentials and a game token
 * the game token service issued (401 otherwise); images are open to all.
 */
public class InterstitialService implements StubServer.Service
{
	private final GameTokenService gameTokens;
	private final Map<String, String> scenarios = new ConcurrentHashMap<>();
	private final Map<String, byte[]> assets = new ConcurrentHashMap<>();
	private final List<String> transitions = new CopyOnWriteArrayList<>();

	public InterstitialService(GameTokenService gameTokens)
	{
		this.gameTokens = gameTokens;
	}

	public void setScenario(String placement, String json)
	{
		scenarios.put(placement, json);
	}

	public void setAsset(String name, byte[] png)
	{
		assets.put(name, png);
	}

	/** The ids of the transitions reported, in order. */
	public List<String> transitions()
	{
		return transitions;
	}

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		if (call.method.equals("GET") && call.path.startsWith("/scenario/v1/assets/"))
		{
			byte[] png = assets.get(call.path.substring("/scenario/v1/assets/".length()));
			if (png == null)
			{
				call.reply(404, "text/plain", "no such asset");
			}
			else
			{
				call.reply(200, "image/png", png);
			}
			return;
		}
		String auth = call.headers.get("authorization");
		String token = call.query.get("gametoken");
		if (auth == null || !auth.startsWith("Basic ") || token == null || !gameTokens.isIssued(token))
		{
			call.reply(401, "text/plain", "no credentials or unknown game token");
		}
		else if (call.method.equals("GET") && call.path.equals("/scenario/v1/scenario"))
		{
			String scenario = scenarios.get(String.valueOf(call.query.get("placement")));
			if (scenario == null)
			{
				call.reply(404, "text/plain", "no scenario for this placement");
			}
			else
			{
				call.json(200, scenario);
			}
		}
		else if (call.method.equals("POST") && call.path.startsWith("/scenario/v1/transitions/"))
		{
			transitions.add(call.path.substring("/scenario/v1/transitions/".length()));
			call.json(200, "{}");
		}
		else
		{
			call.reply(404, "text/plain", "no such interstitial service");
		}
	}
}

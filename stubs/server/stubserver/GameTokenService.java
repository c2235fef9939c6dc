package stubserver;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game token service (GET /gametoken/v1/BUNDLE_ID/GAME_SERVICE_ID): issues a game a token the first time it
 * asks and answers the same token from then on; isIssued tells the other services whether a token is one of them.
 */
public class GameTokenService implements StubServer.Service
{
	private final Map<String, String> tokenByGame = new ConcurrentHashMap<>();

	public boolean isIssued(String token)
	{
		return tokenByGame.containsValue(token);
	}

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		String[] parts = call.path.split("/");
		if (!call.method.equals("GET") || parts.length != 5)
		{
			call.reply(404, "text/plain", "no such game");
			return;
		}
		String token = tokenByGame.computeIfAbsent(parts[3] + "/" + parts[4], game -> UUID.randomUUID().toString());
		call.json(200, "{\"token\":\"" + token + "\"}");
	}
}

package stubserver;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The startup settings service (GET /startup/settings/v1/LANGUAGE/BUNDLE_ID/APP_VERSION): answers the settings
 * the company keeps for the app (set with setSettings), an empty object for an app it keeps none for.
 */
public class StartupSettingsService implements StubServer.Service
{
	private final Map<String, String> settingsByBundle = new ConcurrentHashMap<>();

	public void setSettings(String bundleId, String json)
	{
		settingsByBundle.put(bundleId, json);
	}

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		String[] parts = call.path.split("/");
		// "", "startup", "settings", "v1", language, bundle id, app version
		if (!call.method.equals("GET") || parts.length != 7)
		{
			call.reply(404, "text/plain", "no such settings");
			return;
		}
		call.json(200, settingsByBundle.getOrDefault(parts[5], "{}"));
	}
}

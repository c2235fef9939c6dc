package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device service (POST /device/android/v1/BUNDLE_ID): a device is known by its Android id (deviceInfo.android_id
 * of the payload it is sent); the first time it is seen it gets a new bfgUDID, which is answered from then on.
 * The last payload each bfgUDID sent is kept.
 */
public class DeviceService implements StubServer.Service
{
	private final Map<String, String> udidByDevice = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> payloadByUdid = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	public JsonObject payload(String bfgudid)
	{
		return payloadByUdid.get(bfgudid);
	}

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		String[] parts = call.path.split("/");
		if (!call.method.equals("POST") || parts.length != 5)
		{
			call.reply(404, "text/plain", "no such device service");
			return;
		}
		JsonObject payload = JsonParser.parseString(call.bodyText()).getAsJsonObject();
		JsonElement deviceInfo = payload.get("deviceInfo");
		JsonElement androidId = deviceInfo == null ? null : deviceInfo.getAsJsonObject().get("android_id");
		if (androidId == null)
		{
			call.json(400, "{\"error\":\"no android_id\"}");
			return;
		}
		String udid = udidByDevice.computeIfAbsent(parts[4] + "/" + androidId.getAsString(), device -> newUdid());
		payloadByUdid.put(udid, payload);
		call.json(200, "{\"bfgudid\":\"" + udid + "\"}");
	}

	private String newUdid()
	{
		StringBuilder udid = new StringBuilder();
		for (int i = 0; i < 20; i++)
		{
			udid.append(String.format("%02x", random.nextInt(256)));
		}
		return udid.toString();
	}
}

package stubserver;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's data-download server (bfgDownload's setting data_url, skin files): a file PUT to a path is kept, and a
 * GET of that path serves it, from the byte a "Range: bytes=N-" header asks for (206, or 416 past its end).
 */
public class DataService implements StubServer.Service
{
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		if (call.method.equals("PUT"))
		{
			files.put(call.path, call.body);
			call.reply(201, "text/plain", "stored");
			return;
		}
		byte[] file = files.get(call.path);
		if (file == null)
		{
			call.reply(404, "text/plain", "no such file");
			return;
		}
		String range = call.headers.get("range");
		if (range == null || !range.startsWith("bytes="))
		{
			call.reply(200, "application/octet-stream", file);
			return;
		}
		int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
		if (from >= file.length)
		{
			call.header("Content-Range", "bytes */" + file.length);
			call.reply(416, "text/plain", "");
			return;
		}
		call.header("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
		call.reply(206, "application/octet-stream", file, from, file.length - from);
	}
}

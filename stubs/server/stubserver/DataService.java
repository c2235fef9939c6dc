package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's data-download server (bfgDownload's setting data_url, skin files): a file a run puts at a path
 * is kept, and a GET of that path serves it, from the byte a "Range: bytes=N-" header asks for (206, or 416 past its
 * end). It sends a file 32 KB at a time, a piece every 20 ms, as a server across a phone's network, so a large download
 * takes a while.
 */
public class DataService implements StubServer.Service
{
	private static final int PIECE = 32 * 1024;
	private static final long PIECE_MILLIS = 20;

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public void put(String path, byte[] file)
	{
		files.put(path, file);
	}

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		byte[] file = files.get(call.path);
		if (file == null)
		{
			call.reply(404, "text/plain", "no such file");
			return;
		}
		String range = call.headers.get("range");
		boolean ranged = range != null && range.startsWith("bytes=");
		int from = 0;
		if (ranged)
		{
			from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			if (from >= file.length)
			{
				call.header("Content-Range", "bytes */" + file.length);
				call.reply(416, "text/plain", "");
				return;
			}
			call.header("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
		}
		try (OutputStream out = call.body(ranged ? 206 : 200, "application/octet-stream", file.length - from))
		{
			for (int at = from; at < file.length; at += PIECE)
			{
				out.write(file, at, Math.min(PIECE, file.length - at));
				out.flush();
				Thread.sleep(PIECE_MILLIS);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The app stopped reading (a stopped download): the rest is not sent.
		}
	}
}

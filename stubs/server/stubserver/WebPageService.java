package stubserver;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The company's web pages (GET /company/...: privacy, terms): the pages a run publishes, by path; any other
 * path is not found.
 */
public class WebPageService implements StubServer.Service
{
	private final Map<String, String> pages = new ConcurrentHashMap<>();

	public void publish(String path, String title, String text)
	{
		pages.put(path, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + text + "</p></body></html>");
	}

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		String page = pages.get(call.path);
		if (!call.method.equals("GET") || page == null)
		{
			call.reply(404, "text/plain", "no such page");
			return;
		}
		call.reply(200, "text/html; charset=utf-8", page);
	}
}

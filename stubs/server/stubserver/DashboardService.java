package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The promo dashboard (GET /gdn/ for the dynamic page, /gdn/static/ for the static one, each with the device's
 * query): a page the SDK's checks accept (class gdn-webview, sdkReady, #btn-continue and #btn-resume on the
 * SDK's hidden continue/resume links) listing the games a run promotes (promote), each an SDK open-link. Pages
 * carry an ETag of their content and may be cached for a day; a request that names the current ETag gets 304.
 */
public class DashboardService implements StubServer.Service
{
	private static final String SDK = "http://bfg_android_sdk";

	private final List<String[]> games = new CopyOnWriteArrayList<>();

	public void promote(String title, String url)
	{
		games.add(new String[] {title, url});
	}

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		if (!call.method.equals("GET") || !(call.path.equals("/gdn/") || call.path.equals("/gdn/static/")))
		{
			call.reply(404, "text/plain", "no such dashboard page");
			return;
		}
		String page = page(call.path.endsWith("/static/"), call.query);
		String etag = "\"" + Integer.toHexString(page.hashCode()) + "\"";
		call.header("ETag", etag);
		call.header("Cache-Control", "max-age=86400");
		if (etag.equals(call.headers.get("if-none-match")))
		{
			call.reply(304, "text/html; charset=utf-8", "");
			return;
		}
		call.reply(200, "text/html; charset=utf-8", page);
	}

	private String page(boolean isStatic, Map<String, String> query)
	{
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>More games</title>")
				.append("<script>function sdkReady() { document.body.className += ' ready'; }</script></head>")
				.append("<body><div class=\"gdn-webview\" data-page=\"").append(isStatic ? "static" : "dynamic")
				.append("\" data-language=\"").append(escape(query.getOrDefault("language", ""))).append("\"><ul>");
		for (String[] game : games)
		{
			html.append("<li><a href=\"").append(SDK).append("/bfgOpenUrl?url=")
					.append(URLEncoder.encode(game[1], StandardCharsets.UTF_8)).append("\">").append(escape(game[0])).append("</a></li>");
		}
		return html.append("</ul><a id=\"btn-continue\" href=\"").append(SDK).append("/bfgTapContinue\">Continue</a>")
				.append("<a id=\"btn-resume\" href=\"").append(SDK).append("/bfgTapResume\">Resume</a></div></body></html>")
				.toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the company's servers, which can't be had: one JDK HttpServer on 127.0.0.1 that the start
 * command and the tests point the app's server settings at. Each service is a class beside this one,
 * mounted on the path the app calls; it keeps what it is sent and answers from it. Every call is kept
 * (received), and every reply carries a Date header, which is what the time service answers with.
 */
public class StubServer
{
	/** One service of the stand-in, mounted on a path prefix. */
	public interface Service
	{
		void handle(Call call) throws IOException;
	}

	private final HttpServer server;
	private final List<Call> received = new CopyOnWriteArrayList<>();
	private final Map<Class<?>, Service> services = new ConcurrentHashMap<>();
	private volatile boolean down;

	private StubServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mount("/", call -> call.reply(404, "text/plain", "no such page"));
		// Each service of the stand-in is mounted here, on the path the app calls.
		mount("/startup/settings/v1/", new StartupSettingsService());
		mount("/time/", new TimeService());
		mount("/device/android/v1/", new DeviceService());
		GameTokenService gameTokens = new GameTokenService(); mount("/gametoken/v1/", gameTokens);
		ReportingService reporting = new ReportingService(); mount("/reporting/", reporting); mount("/telemetry/", reporting); mount("/msgtracking/", reporting);
		mount("/kontagent/", new KontagentService());
		mount("/api/mobile/", new HelpDeskService());
		mount("/data/", new DataService());
		mount("/purchase/", new PurchaseService());
		mount("/gdn/", new DashboardService());
		mount("/company/", new WebPageService());
		mount("/scenario/v1/", new InterstitialService(gameTokens));
		SusiService susi = new SusiService(); mount("/sallig/", susi); mount("/api/rave/signup", susi);
		RaveService rave = new RaveService(); mount("/auth", rave); mount("/me", rave); mount("/users/", rave); mount("/application/", rave);
	}

	/** Starts the stand-in on a free port of this machine. */
	public static StubServer start() throws IOException
	{
		StubServer stub = new StubServer();
		stub.server.start();
		return stub;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** While down, every call fails with 503, as a server that can't be reached. */
	public void setDown(boolean down)
	{
		this.down = down;
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<Call> received()
	{
		return new ArrayList<>(received);
	}

	public List<Call> received(String pathPrefix)
	{
		List<Call> calls = new ArrayList<>();
		for (Call call : received)
		{
			if (call.path.startsWith(pathPrefix))
			{
				calls.add(call);
			}
		}
		return calls;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type)
	{
		return (T) services.get(type);
	}

	/** Mounts a service on a path prefix; the longest prefix that matches a call handles it. */
	public void mount(String pathPrefix, Service service)
	{
		services.put(service.getClass(), service);
		server.createContext(pathPrefix, exchange -> {
			Call call = new Call(exchange);
			received.add(call);
			try
			{
				if (down)
				{
					call.reply(503, "text/plain", "down");
				}
				else
				{
					service.handle(call);
				}
			}
			catch (RuntimeException | IOException e)
			{
				call.reply(500, "text/plain", String.valueOf(e));
			}
			finally
			{
				exchange.close();
			}
		});
	}

	/** One call the app made: what it sent, and the reply. */
	public static class Call
	{
		public final String method;
		public final String path;
		public final Map<String, String> query = new LinkedHashMap<>();
		public final Map<String, String> headers = new LinkedHashMap<>();
		public final byte[] body;
		public int status;
		private final HttpExchange exchange;

		Call(HttpExchange exchange) throws IOException
		{
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getRawPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null)
			{
				query.putAll(form(rawQuery));
			}
			exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
			body = exchange.getRequestBody().readAllBytes();
		}

		public String bodyText()
		{
			return new String(body, StandardCharsets.UTF_8);
		}

		public void reply(int status, String contentType, String text) throws IOException
		{
			reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
		}

		public void reply(int status, String contentType, byte[] bytes) throws IOException
		{
			try (OutputStream out = body(status, contentType, bytes.length))
			{
				out.write(bytes);
			}
		}

		/** Sends the status and headers of a reply of this length, and hands back its body to write (and close). */
		public OutputStream body(int status, String contentType, int length) throws IOException
		{
			this.status = status;
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().set("Date", http.format(new Date()));
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
			return exchange.getResponseBody();
		}

		public void header(String name, String value)
		{
			exchange.getResponseHeaders().set(name, value);
		}

		public void json(int status, String json) throws IOException
		{
			reply(status, "application/json", json);
		}

		/** The token of the call's "Authorization: Bearer <token>" header, or null. */
		public String bearer()
		{
			String authorization = headers.get("authorization");
			return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring("Bearer ".length()) : null;
		}
	}

	/** Splits an application/x-www-form-urlencoded text (a query or a form body). */
	public static Map<String, String> form(String text)
	{
		Map<String, String> values = new LinkedHashMap<>();
		for (String pair : text.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}
}

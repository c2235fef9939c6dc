package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sign-in service the sign-up scenes call (SusiAPI): accounts are created by POST /api/rave/signup (JSON email,
 * pass, locale, newsletter, optIn) and kept; POST /sallig/signin/post checks a form's e-mail and password against them and
 * answers a new token; GET /sallig/forgotpass/post keeps a password reset mail for a known account. Answers are the
 * JSON the client reads: success, or the verdicts on the fields.
 */
public class SusiService implements StubServer.Service
{
	/** One account, as it was sent. */
	public static class Account
	{
		public final String email;
		public final String pass;
		public final String username;

		Account(String email, String pass)
		{
			this.email = email;
			this.pass = pass;
			this.username = email.substring(0, email.indexOf('@'));
		}
	}

	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final List<String> resetMails = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();

	public Account account(String email)
	{
		return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
	}

	/** The e-mail addresses password reset mails went to, in order. */
	public List<String> resetMails()
	{
		return resetMails;
	}

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		if (call.method.equals("POST") && call.path.equals("/api/rave/signup"))
		{
			signUp(call);
		}
		else if (call.method.equals("POST") && call.path.equals("/sallig/signin/post") && "login".equals(call.query.get("action")))
		{
			signIn(call, StubServer.form(call.bodyText()));
		}
		else if (call.method.equals("GET") && call.path.equals("/sallig/forgotpass/post") && "forgot_pass".equals(call.query.get("action")))
		{
			forgotPassword(call);
		}
		else
		{
			call.reply(404, "text/plain", "no such sign-in service");
		}
	}

	private void signUp(StubServer.Call call) throws IOException
	{
		JsonObject body = JsonParser.parseString(call.bodyText()).getAsJsonObject();
		String email = body.has("email") ? body.get("email").getAsString().trim() : "";
		String pass = body.has("pass") ? body.get("pass").getAsString() : "";
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
		{
			call.json(200, error("Please enter a valid e-mail address.", "1"));
		}
		else if (pass.length() < 5 || pass.length() > 12)
		{
			call.json(200, error("Passwords are 5 to 12 characters long.", "2"));
		}
		else if (accounts.putIfAbsent(email.toLowerCase(Locale.ROOT), new Account(email, pass)) != null)
		{
			call.json(200, error("An account with this e-mail address already exists.", "3"));
		}
		else
		{
			call.json(200, "{\"success\":true}");
		}
	}

	private void signIn(StubServer.Call call, Map<String, String> form) throws IOException
	{
		Account account = account(form.get("email_login"));
		JsonObject answer = new JsonObject();
		answer.addProperty("success", false);
		if (account == null)
		{
			answer.add("email_login", message("No account exists for this e-mail address."));
		}
		else if (!account.pass.equals(form.get("pass")))
		{
			answer.add("pass", message("The password is incorrect."));
		}
		else
		{
			String token = String.format("%032x", new BigInteger(128, random));
			answer.addProperty("success", true);
			answer.addProperty("usertoken", token);
			answer.addProperty("useremail", account.email);
			answer.addProperty("username", account.username);
		}
		call.json(200, answer.toString());
	}

	private void forgotPassword(StubServer.Call call) throws IOException
	{
		Account account = account(call.query.get("email_forgot"));
		if (account == null)
		{
			call.json(200, "{\"success\":false,\"forgotPassword\":" + message("No account exists for this e-mail address.") + "}");
			return;
		}
		resetMails.add(account.email);
		call.json(200, "{\"success\":true}");
	}

	private static JsonObject message(String text)
	{
		JsonObject message = new JsonObject();
		message.addProperty("msg", text);
		return message;
	}

	private static String error(String message, String code)
	{
		JsonObject errors = new JsonObject();
		errors.addProperty("message", message);
		errors.addProperty("code", code);
		JsonObject answer = new JsonObject();
		answer.addProperty("success", false);
		answer.add("errors", errors);
		return answer.toString();
	}
}

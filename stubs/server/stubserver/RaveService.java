/*
 * Serves each call under one lock, because handle is synchronized, so no two calls change the maps
 * at once. handle picks a branch by path and method; calls under /me first turn the bearer token
 * into a user through sessions, then me() picks again, and save-key calls go on to saveKeys.
 * Guest, plugin and cross-app sign-ins all end in session(), which issues the token. Users are
 * JsonObjects changed in place, so every answer and user() show the live object. connect() is the
 * only place that writes to accounts.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sign-in SDK's server (RaveSettings.General.ServerURL; the paths /auth, /me, /users/, /application/). It keeps the
 * users it created (guests, and the users of connect-plugin accounts: "bigfish" by e-mail, others by the uid or token
 * they send), their sessions (access tokens), the last account user of each device, what friends each user sent,
 * each user's app data keys, and the profile pictures users uploaded (PUT /me with "profile_image", base64), served at
 * the user's profile_image_url (/users/<uuid>/profile_image). A run gives an account on a source its friends' ids there
 * (friends()): a contacts POST naming no ids answers the users who connected the friends of the user's account on that
 * source (its gp_uid or fb_uid).
 * A refusal is {"error": {"code", "message", "messages"}}: 401 without a session, 404
 * for nothing found, 440 for an e-mail another user has, 442 (with that "user") for an account connected to another
 * user, which a connect with "merge" takes, with every account of that user.
 */
public class RaveService implements StubServer.Service
{
	/**
	 * saveKeys gets the path after this prefix; for example "/me/application/save_keys/k1" gives
	 * "/k1", and the prefix alone gives "".
	 */
	private static final String KEYS = "/me/application/save_keys";

	/**
	 * Keyed by uuid and never removed; the objects are changed in place by connect and PUT /me.
	 */
	private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
	/**
	 * Access token to uuid; only DELETE /auth removes one, so a user may hold many tokens at once.
	 */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/**
	 * Keyed by "authKey:id" as account() builds it (bigfish e-mails lowercased); the value is the
	 * uuid of the user who owns that account.
	 */
	private final Map<String, String> accounts = new ConcurrentHashMap<>();
	/**
	 * Filled only by plugin logins, not guest sign-ins; read by cross_app_login.
	 */
	private final Map<String, String> deviceAccountUser = new ConcurrentHashMap<>();
	/**
	 * Keyed by "uuid:source"; every id from every contacts POST is added here and none is removed.
	 */
	private final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
	/**
	 * Keyed by "source:id"; only friends() writes it.
	 */
	private final Map<String, List<String>> accountFriends = new ConcurrentHashMap<>();
	private final Map<String, Keys> keys = new ConcurrentHashMap<>();
	private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

	/** A user's app data keys on the application. */
	private static class Keys
	{
		/**
		 * A key stays in available after it is rejected or unresolved; only DELETE removes it.
		 * selected is null when no key is chosen.
		 */
		final Set<String> available = new LinkedHashSet<>();
		final Set<String> rejected = new LinkedHashSet<>();
		final Set<String> unresolved = new LinkedHashSet<>();
		String selected;
	}

	public JsonObject user(String uuid)
	{
		return users.get(uuid);
	}

	/** Gives the account with this id on a source ("gplus": the Google token, "facebook": the user id) its friends' ids there. */
	public void friends(String source, String id, String... friendIds)
	{
		// A later call for the same account replaces its list, and List.of throws on a null id.
		accountFriends.put(source + ":" + id, List.of(friendIds));
	}

	@Override
	public synchronized void handle(StubServer.Call call) throws IOException
	{
		String path = call.path;
		String method = call.method;
		// An empty body reads as an empty object, so text() gives null for every field.
		JsonObject body = call.body.length == 0 ? new JsonObject() : JsonParser.parseString(call.bodyText()).getAsJsonObject();
		// This test comes before the general "/auth/" branch; without it a guest sign-in would
		// reach login() with authKey "guest".
		if (path.equals("/auth/guest") && method.equals("POST"))
		{
			String uuid = text(body, "uuid");
			JsonObject guest = uuid == null ? null : users.get(uuid);
			if (guest == null || !guest.get("is_guest").getAsBoolean())
			{
				// A sent uuid that names a guest signs that guest in again. Otherwise a new guest
				// is made, and it keeps the sent uuid only when that uuid is 32 lowercase hex
				// digits and unused; for example, the uuid of a user who has connected an account
				// gives a guest with a random uuid.
				guest = newUser(uuid != null && uuid.matches("[0-9a-f]{32}") && !users.containsKey(uuid) ? uuid : null, true);
			}
			session(call, guest);
		}
		else if (path.startsWith("/auth/") && method.equals("POST"))
		{
			login(call, path.substring("/auth/".length()), body);
		}
		else if (path.equals("/auth") && method.equals("DELETE"))
		{
			// Answers 200 even when the token was unknown or missing.
			sessions.remove(String.valueOf(call.bearer()));
			call.json(200, "{}");
		}
		else if (path.equals("/application/cross_app_login") && method.equals("GET"))
		{
			// A missing device_id looks up "null", the same key that login() stores when its body
			// has no device_id.
			String uuid = deviceAccountUser.get(String.valueOf(call.query.get("device_id")));
			if (uuid == null)
			{
				error(call, 404, 404, "No account user on this device");
			}
			else
			{
				session(call, users.get(uuid));
			}
		}
		else if (path.equals("/users/account_exists") && method.equals("GET"))
		{
			String email = String.valueOf(call.query.get("email")).toLowerCase();
			JsonObject answer = new JsonObject();
			// exists looks at every user's e-mail, without regard to case; has_password is true
			// only when a bigfish account uses that e-mail.
			answer.addProperty("exists", byEmail(email) != null);
			answer.addProperty("has_password", accounts.containsKey("bigfish:" + email));
			call.json(200, answer.toString());
		}
		else if (path.startsWith("/users/") && path.endsWith("/profile_image") && method.equals("GET"))
		{
			// Takes the uuid between the prefix and the suffix, so "/users/ab12/profile_image"
			// gives "ab12"; no session is needed.
			byte[] picture = pictures.get(path.substring("/users/".length(), path.length() - "/profile_image".length()));
			if (picture == null)
			{
				error(call, 404, 404, "No picture");
			}
			else
			{
				call.reply(200, "image/jpeg", picture);
			}
		}
		else if (path.startsWith("/users/") && path.endsWith("/save_key") && method.equals("GET"))
		{
			Keys userKeys = keys.get(path.substring("/users/".length(), path.length() - "/save_key".length()));
			if (userKeys == null || userKeys.selected == null)
			{
				error(call, 404, 404, "No selected key");
			}
			else
			{
				call.json(200, object("uuid", userKeys.selected).toString());
			}
		}
		else if (path.equals("/application/users/save_keys") && method.equals("POST"))
		{
			JsonArray sets = new JsonArray();
			for (JsonElement uuid : body.getAsJsonArray("user_uuids"))
			{
				Keys userKeys = keys.get(uuid.getAsString());
				// Users with no selected key are left out of the answer rather than refused.
				if (userKeys != null && userKeys.selected != null)
				{
					JsonObject set = object("user_uuid", uuid.getAsString());
					set.addProperty("app_data_key_uuid", userKeys.selected);
					sets.add(set);
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("key_sets", sets);
			call.json(200, answer.toString());
		}
		else if (path.equals("/me") || path.startsWith("/me/"))
		{
			String uuid = sessions.get(String.valueOf(call.bearer()));
			if (uuid == null)
			{
				error(call, 401, 401, "Not signed in");
			}
			else
			{
				me(call, users.get(uuid), path, method, body);
			}
		}
		else
		{
			error(call, 404, 404, "No such call: " + method + " " + path);
		}
	}

	private void me(StubServer.Call call, JsonObject user, String path, String method, JsonObject body) throws IOException
	{
		String uuid = user.get("uuid").getAsString();
		if (path.equals("/me") && method.equals("PUT"))
		{
			String email = text(body, "email");
			JsonObject holder = email == null ? null : byEmail(email.toLowerCase());
			// Compares by identity, which works because byEmail returns the stored objects; a user
			// may set the e-mail it already has.
			if (holder != null && holder != user)
			{
				// The HTTP status is 422, while the error code in the body is 440.
				error(call, 422, 440, "Invalid user", "email is already taken");
				return;
			}
			// Only these fields are copied: an absent field keeps its value, and a JSON null
			// clears it.
			for (String field : new String[] { "display_name", "email" })
			{
				if (body.has(field))
				{
					user.add(field, body.get(field));
				}
			}
			if (text(body, "profile_image") != null)
			{
				pictures.put(uuid, java.util.Base64.getDecoder().decode(text(body, "profile_image")));
				// The address is built from the call's Host header, so it points back at this
				// server.
				user.addProperty("profile_image_url", "http://" + call.headers.get("host") + "/users/" + uuid + "/profile_image");
			}
			call.json(200, object("user", user).toString());
		}
		else if (path.equals("/me"))
		{
			// Any method other than PUT on /me only reads the user.
			call.json(200, object("user", user).toString());
		}
		else if (path.startsWith("/me/connect/") && method.equals("POST"))
		{
			String authKey = path.substring("/me/connect/".length());
			String account = account(authKey, body);
			String owner = accounts.get(account);
			// With "merge" true the caller keeps the account even when another user owns it.
			if (owner != null && !owner.equals(uuid) && !(body.has("merge") && body.get("merge").getAsBoolean()))
			{
				JsonObject refusal = object("code", 442);
				refusal.addProperty("message", "This account is connected to another user");
				refusal.add("user", users.get(owner));
				// The HTTP status is 409, and the other user is sent with the refusal.
				call.json(409, object("error", refusal).toString());
				return;
			}
			// merged: the user takes every account of the other
			accounts.replaceAll((other, accountUser) -> accountUser.equals(owner) ? uuid : accountUser);
			connect(user, authKey, account, body);
			JsonObject answer = object(authKey, object("connected", true));
			answer.add("user", user);
			call.json(200, answer.toString());
		}
		else if (path.startsWith("/me/contacts/") && method.equals("POST"))
		{
			String source = path.substring("/me/contacts/".length());
			Set<String> sent = friends.computeIfAbsent(uuid + ":" + source, k -> new LinkedHashSet<>());
			for (JsonElement id : body.getAsJsonArray("contacts"))
			{
				sent.add(id.getAsString());
			}
			String account = source + ":" + text(user, uidField(source));
			JsonArray contacts = new JsonArray();
			// An empty contacts list answers the friends that friends() gave for the user's own
			// account on this source; otherwise every id this user has ever sent is used. For
			// example, a user with gp_uid "t1" and friends("gplus", "t1", "a") gets whoever owns
			// "gplus:a".
			for (String id : body.getAsJsonArray("contacts").size() == 0 ? accountFriends.getOrDefault(account, List.of()) : sent)
			{
				String friend = accounts.get(source + ":" + id);
				if (friend != null)
				{
					contacts.add(users.get(friend));
				}
			}
			call.json(200, object("contacts", contacts).toString());
		}
		else if (path.startsWith(KEYS))
		{
			// A user's Keys are created by the first save-key call.
			saveKeys(call, keys.computeIfAbsent(uuid, k -> new Keys()), path.substring(KEYS.length()), method, body);
		}
		else
		{
			error(call, 404, 404, "No such call: " + method + " " + path);
		}
	}

	private void saveKeys(StubServer.Call call, Keys userKeys, String rest, String method, JsonObject body) throws IOException
	{
		if (rest.isEmpty() && method.equals("POST"))
		{
			// Every change falls through to the state answer at the end.
			userKeys.available.add(text(body, "uuid"));
		}
		else if (rest.equals("/unresolve") && method.equals("PUT"))
		{
			// An unresolved key is made available again and taken out of rejected; if it was the
			// selected key, selected is cleared.
			for (JsonElement key : body.getAsJsonArray("app_data_keys"))
			{
				userKeys.available.add(key.getAsString());
				userKeys.unresolved.add(key.getAsString());
				userKeys.rejected.remove(key.getAsString());
				if (key.getAsString().equals(userKeys.selected))
				{
					userKeys.selected = null;
				}
			}
		}
		else if (rest.startsWith("/") && !rest.equals("/available") && method.equals("PUT"))
		{
			String key = rest.substring(1);
			// Choosing a key rejects every unresolved key and the previous selection, then clears
			// rejected of the chosen key. For example, with A selected and B and C unresolved, PUT
			// /C leaves rejected {B, A} and selected C.
			for (String other : userKeys.unresolved)
			{
				userKeys.rejected.add(other);
			}
			userKeys.unresolved.clear();
			if (userKeys.selected != null)
			{
				userKeys.rejected.add(userKeys.selected);
			}
			userKeys.rejected.remove(key);
			userKeys.available.add(key);
			userKeys.selected = key;
		}
		else if (rest.startsWith("/") && !rest.equals("/available") && method.equals("DELETE"))
		{
			String key = rest.substring(1);
			userKeys.available.remove(key);
			userKeys.rejected.remove(key);
			userKeys.unresolved.remove(key);
			if (key.equals(userKeys.selected))
			{
				userKeys.selected = null;
			}
		}
		else if (rest.equals("/available") && method.equals("GET"))
		{
			// Answers only the available list, not the state object.
			call.json(200, object("uuids", array(userKeys.available)).toString());
			return;
		}
		else if (!rest.isEmpty() || !method.equals("GET"))
		{
			error(call, 404, 404, "No such call: " + method + " " + KEYS + rest);
			return;
		}
		JsonObject state = object("selected", userKeys.selected);
		state.add("rejected", array(userKeys.rejected));
		state.add("unresolved", array(userKeys.unresolved));
		call.json(200, state.toString());
	}

	/** Signs in as the user of a plugin's account: its own user, else the guest who sent it (who keeps it), else a new user. */
	private void login(StubServer.Call call, String authKey, JsonObject body) throws IOException
	{
		String account = account(authKey, body);
		if (account == null)
		{
			error(call, 422, 440, "Nothing identifies the " + authKey + " account");
			return;
		}
		String uuid = accounts.get(account);
		JsonObject user = uuid == null ? null : users.get(uuid);
		// Happens only when nobody owns the account: a guest caller takes it and stops being a
		// guest, and any other caller gets a new user.
		if (user == null)
		{
			String caller = sessions.get(String.valueOf(call.bearer()));
			user = caller != null && users.get(caller).get("is_guest").getAsBoolean() ? users.get(caller) : newUser(null, false);
			connect(user, authKey, account, body);
		}
		// Each plugin login marks this device's account user, including logins to an existing
		// account.
		deviceAccountUser.put(String.valueOf(text(body, "device_id")), user.get("uuid").getAsString());
		session(call, user);
	}

	/** Gives the user the plugin's account (authKey:id, as account() makes it) that the body sent. */
	private void connect(JsonObject user, String authKey, String account, JsonObject body)
	{
		accounts.put(account, user.get("uuid").getAsString());
		user.addProperty("is_guest", false);
		if (authKey.equals("bigfish"))
		{
			user.addProperty("email", text(body, "email"));
			user.addProperty("third_party_id", text(body, "username"));
			// Only fills an empty display name, so a name the user set is kept.
			if (user.get("display_name").isJsonNull())
			{
				user.addProperty("display_name", text(body, "username"));
			}
		}
		else
		{
			// Stores the id from the account key; for example "gplus:tok" sets gp_uid to "tok".
			user.addProperty(uidField(authKey), account.substring(authKey.length() + 1));
		}
	}

	/** The user's field that holds the id of its account on a connect plugin's source. */
	private static String uidField(String authKey)
	{
		// Any other source gets "<authKey>_uid", which newUser does not create.
		return authKey.equals("facebook") ? "fb_uid" : authKey.equals("gplus") ? "gp_uid" : authKey + "_uid";
	}

	private static String account(String authKey, JsonObject body)
	{
		// uid wins over token, so {"uid":"7","token":"x"} on facebook gives "facebook:7".
		String id = authKey.equals("bigfish") ? text(body, "email") : text(body, "uid") != null ? text(body, "uid") : text(body, "token");
		return id == null ? null : authKey + ":" + (authKey.equals("bigfish") ? id.toLowerCase() : id);
	}

	private JsonObject newUser(String uuid, boolean guest)
	{
		JsonObject user = new JsonObject();
		// A random UUID without its dashes has 32 hex digits, the same form that the guest branch
		// accepts for a sent uuid.
		user.addProperty("uuid", uuid != null ? uuid : UUID.randomUUID().toString().replace("-", ""));
		user.addProperty("is_guest", guest);
		// These fields begin as JSON null because byEmail and connect read them with get(), which
		// would return null for a missing field.
		for (String field : new String[] { "display_name", "email", "profile_image_url", "fb_uid", "gp_uid", "third_party_id" })
		{
			user.add(field, JsonNull.INSTANCE);
		}
		users.put(user.get("uuid").getAsString(), user);
		return user;
	}

	private void session(StubServer.Call call, JsonObject user) throws IOException
	{
		// A new token for every sign-in; earlier tokens stay valid.
		String token = UUID.randomUUID().toString();
		sessions.put(token, user.get("uuid").getAsString());
		JsonObject answer = object("access_token", token);
		answer.add("user", user);
		call.json(200, answer.toString());
	}

	private JsonObject byEmail(String email)
	{
		for (JsonObject user : users.values())
		{
			// The first match in the map's order wins.
			if (!user.get("email").isJsonNull() && user.get("email").getAsString().equalsIgnoreCase(email))
			{
				return user;
			}
		}
		return null;
	}

	private static String text(JsonObject body, String name)
	{
		JsonElement value = body.get(name);
		// A missing field and a JSON null both give null.
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static JsonObject object(String name, Object value)
	{
		JsonObject object = new JsonObject();
		if (value instanceof JsonElement)
		{
			object.add(name, (JsonElement) value);
		}
		else if (value instanceof Boolean)
		{
			object.addProperty(name, (Boolean) value);
		}
		else if (value instanceof Number)
		{
			object.addProperty(name, (Number) value);
		}
		else
		{
			// A null value lands here, and Gson stores it as JSON null, so an unset selected key
			// is sent as "selected": null.
			object.addProperty(name, (String) value);
		}
		return object;
	}

	private static JsonArray array(Set<String> values)
	{
		JsonArray array = new JsonArray();
		for (String value : values)
		{
			array.add(value);
		}
		return array;
	}

	private static void error(StubServer.Call call, int status, int code, String message, String... messages) throws IOException
	{
		JsonObject error = object("code", code);
		error.addProperty("message", message);
		// The set drops duplicate messages but keeps their order; error(call, 422, 440, "Invalid
		// user", "email is already taken") sends status 422 with
		// {"error":{"code":440,"message":"Invalid user","messages":["email is already taken"]}}.
		error.add("messages", array(new LinkedHashSet<>(List.of(messages))));
		call.json(status, object("error", error).toString());
	}
}

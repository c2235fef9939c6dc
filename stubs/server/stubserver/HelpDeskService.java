/*
 * Keeps a help desk in memory: handle strips the /api/mobile/ prefix and picks a branch by path
 * and method. Registration has to come first, because anonymous access succeeds only when the
 * client-identifier header matches the client_identifier of an app stored by a PUT of its
 * settings. The access token issued there maps to the user's sdk_guid, and user() resolves the
 * bearer token through that map before any upload or ticket call. A ticket then names upload
 * tokens in comment.uploads, each checked against the user's id, and a repeated token is attached
 * once. Articles, users, uploads and tickets are numbered from their count plus one.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The help desk (the help-desk SDK's mobile API, mounted on /api/mobile/). Its admin side registers apps (their client
 * id and mobile settings), ticket fields and help articles; the app's side gets an access token for a device's
 * anonymous user, uploads files, creates tickets and lists that user's tickets back. Everything is kept as sent.
 * A ticket is refused (422) without a subject or description, with a custom field the help desk doesn't have, or with
 * an upload that isn't its user's.
 */
public class HelpDeskService implements StubServer.Service
{
	private final Map<String, JsonObject> apps = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Set<Long> ticketFields = ConcurrentHashMap.newKeySet();
	private final Map<String, JsonObject> uploads = new ConcurrentHashMap<>();
	private final List<JsonObject> tickets = new CopyOnWriteArrayList<>();
	private final List<JsonObject> articles = new CopyOnWriteArrayList<>();

	@Override
	public void handle(StubServer.Call call) throws IOException
	{
		String path = call.path.substring("/api/mobile/".length());
		boolean post = call.method.equals("POST");
		if (path.startsWith("sdk/settings/") && path.endsWith(".json"))
		{
			String appId = path.substring("sdk/settings/".length(), path.length() - ".json".length());
			if (call.method.equals("PUT"))
			{
				JsonObject registered = body(call);
				apps.put(appId, registered);
				call.json(200, registered.toString());
				return;
			}
			JsonObject app = apps.get(appId);
			if (app == null)
			{
				call.json(404, "{\"error\":\"RecordNotFound\",\"description\":\"No app " + appId + "\"}");
				return;
			}
			JsonObject reply = new JsonObject();
			reply.add("settings", app.has("settings") ? app.get("settings") : new JsonObject());
			call.json(200, reply.toString());
		}
		else if (path.equals("access/sdk/anonymous") && post)
		{
			authenticate(call);
		}
		else if (path.equals("ticket_fields.json") && post)
		{
			JsonObject field = body(call).getAsJsonObject("ticket_field");
			ticketFields.add(field.get("id").getAsLong());
			call.json(201, field.toString());
		}
		else if (path.equals("help_center/articles.json"))
		{
			if (post)
			{
				JsonObject article = body(call).getAsJsonObject("article");
				article.addProperty("id", articles.size() + 1);
				articles.add(article);
				call.json(201, article.toString());
				return;
			}
			JsonArray list = new JsonArray();
			articles.forEach(list::add);
			JsonObject reply = new JsonObject();
			reply.add("articles", list);
			call.json(200, reply.toString());
		}
		else if (path.equals("uploads.json") && post)
		{
			JsonObject user = user(call);
			if (user != null)
			{
				upload(call, user);
			}
		}
		else if (path.equals("requests.json"))
		{
			JsonObject user = user(call);
			if (user != null && post)
			{
				createTicket(call, user);
			}
			else if (user != null)
			{
				JsonArray list = new JsonArray();
				for (JsonObject ticket : tickets)
				{
					if (ticket.get("requester_id").equals(user.get("id")))
					{
						list.add(ticket);
					}
				}
				JsonObject reply = new JsonObject();
				reply.add("requests", list);
				call.json(200, reply.toString());
			}
		}
		else
		{
			call.json(404, "{\"error\":\"InvalidEndpoint\"}");
		}
	}

	/** The tickets created so far, as kept. */
	public List<JsonObject> tickets()
	{
		List<JsonObject> copies = new ArrayList<>();
		tickets.forEach(ticket -> copies.add(ticket.deepCopy()));
		return copies;
	}

	private void authenticate(StubServer.Call call) throws IOException
	{
		String client = call.headers.get("client-identifier");
		boolean known = apps.values().stream().anyMatch(app -> app.has("client_identifier") && app.get("client_identifier").getAsString().equals(client));
		JsonObject sent = body(call).getAsJsonObject("user");
		if (!known || sent == null || !sent.has("sdk_guid"))
		{
			call.json(401, "{\"error\":\"invalid_client\"}");
			return;
		}
		JsonObject user = users.computeIfAbsent(sent.get("sdk_guid").getAsString(), guid -> {
			JsonObject created = new JsonObject();
			created.addProperty("id", users.size() + 1);
			return created;
		});
		for (String key : new String[]{"name", "email"})
		{
			if (sent.has(key))
			{
				user.add(key, sent.get(key));
			}
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, sent.get("sdk_guid").getAsString());
		call.json(201, "{\"authentication\":{\"access_token\":\"" + token + "\"}}");
	}

	/** The user the call's access token belongs to, or null after answering 401. */
	private JsonObject user(StubServer.Call call) throws IOException
	{
		String token = call.bearer();
		String guid = token == null ? null : tokens.get(token);
		if (guid == null)
		{
			call.json(401, "{\"error\":\"invalid_token\"}");
			return null;
		}
		return users.get(guid);
	}

	private void upload(StubServer.Call call, JsonObject user) throws IOException
	{
		String name = call.query.get("filename");
		if (name == null || call.body.length == 0)
		{
			call.json(422, "{\"error\":\"RecordInvalid\",\"description\":\"A file and its name are needed\"}");
			return;
		}
		JsonObject attachment = new JsonObject();
		attachment.addProperty("id", uploads.size() + 1);
		attachment.addProperty("file_name", name);
		attachment.addProperty("content_type", call.headers.getOrDefault("content-type", "application/octet-stream"));
		attachment.addProperty("size", call.body.length);
		attachment.add("owner_id", user.get("id"));
		String token = UUID.randomUUID().toString();
		uploads.put(token, attachment);
		JsonObject upload = new JsonObject();
		upload.addProperty("token", token);
		upload.add("attachment", attachment);
		JsonObject reply = new JsonObject();
		reply.add("upload", upload);
		call.json(201, reply.toString());
	}

	private void createTicket(StubServer.Call call, JsonObject user) throws IOException
	{
		JsonObject sent = body(call).getAsJsonObject("request");
		JsonObject comment = sent == null ? null : sent.getAsJsonObject("comment");
		List<String> problems = new ArrayList<>();
		if (sent == null || text(sent, "subject").isEmpty() || comment == null || text(comment, "body").isEmpty())
		{
			problems.add("subject and description are needed");
		}
		JsonArray fields = sent != null && sent.has("custom_fields") ? sent.getAsJsonArray("custom_fields") : new JsonArray();
		for (JsonElement field : fields)
		{
			long id = field.getAsJsonObject().get("id").getAsLong();
			if (!ticketFields.contains(id))
			{
				problems.add("no ticket field " + id);
			}
		}
		JsonArray attachments = new JsonArray();
		Set<String> seen = new HashSet<>();
		JsonArray sentUploads = comment != null && comment.has("uploads") ? comment.getAsJsonArray("uploads") : new JsonArray();
		for (JsonElement token : sentUploads)
		{
			JsonObject upload = uploads.get(token.getAsString());
			if (upload == null || !upload.get("owner_id").equals(user.get("id")))
			{
				problems.add("no upload " + token.getAsString());
			}
			else if (seen.add(token.getAsString()))
			{
				attachments.add(upload);
			}
		}
		if (!problems.isEmpty())
		{
			call.json(422, "{\"error\":\"RecordInvalid\",\"description\":\"" + String.join("; ", problems) + "\"}");
			return;
		}
		JsonObject ticket = new JsonObject();
		ticket.addProperty("id", String.valueOf(tickets.size() + 1));
		ticket.addProperty("subject", text(sent, "subject"));
		ticket.addProperty("description", text(comment, "body"));
		ticket.addProperty("status", "new");
		ticket.addProperty("comment_count", 1);
		ticket.add("requester_id", user.get("id"));
		ticket.add("requester", user.deepCopy());
		ticket.add("custom_fields", fields);
		ticket.add("attachments", attachments);
		for (String key : new String[]{"tags", "ticket_form_id", "metadata"})
		{
			if (sent.has(key))
			{
				ticket.add(key, sent.get(key));
			}
		}
		tickets.add(ticket);
		JsonObject reply = new JsonObject();
		reply.add("request", ticket);
		call.json(201, reply.toString());
	}

	private static String text(JsonObject object, String key)
	{
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString().trim() : "";
	}

	private static JsonObject body(StubServer.Call call)
	{
		String text = call.bodyText();
		return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
	}
}

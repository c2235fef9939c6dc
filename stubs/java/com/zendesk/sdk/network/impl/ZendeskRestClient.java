// Stand-in for the help-desk SDK's (Zendesk) network layer: calls the help desk's mobile API under
// <help desk url>/api/mobile/ on a background thread and answers on the main thread. Calls for the user first get an
// access token for this device's identity (access/sdk/anonymous, with the app's client id).
package com.zendesk.sdk.network.impl;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.storage.IdentityStorage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZendeskRestClient
{
	public static final String JSON = "application/json";
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ZendeskConfig config;

	ZendeskRestClient(ZendeskConfig config)
	{
		this.config = config;
	}

	/** Sends one call; the callback gets the reply's JSON (empty when it has none) or the failure. */
	public void send(final String method, final String path, final boolean asUser, final String contentType, final byte[] body, final ZendeskCallback<JSONObject> callback)
	{
		EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (!config.isInitialized())
					{
						throw new Failure(-1, "The help desk SDK is not initialized", null);
					}
					final JSONObject result = expect(exchange(method, path, asUser ? accessToken() : null, contentType, body));
					main.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onSuccess(result);
						}
					});
				}
				catch (final Failure failure)
				{
					if (asUser && failure.getStatus() == 401)
					{
						// The help desk no longer knows the token: the next call gets a new one.
						config.storage().identityStorage().storeAccessToken(null);
					}
					post(callback, failure);
				}
				catch (IOException | JSONException e)
				{
					post(callback, new Failure(-1, String.valueOf(e), null));
				}
			}
		});
	}

	public static ErrorResponse error(String reason)
	{
		return new Failure(-1, reason, null);
	}

	private void post(final ZendeskCallback<JSONObject> callback, final ErrorResponse error)
	{
		main.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onError(error);
			}
		});
	}

	private String accessToken() throws IOException, JSONException, Failure
	{
		IdentityStorage storage = config.storage().identityStorage();
		String token = storage.getAccessToken();
		if (token == null)
		{
			JSONObject user = new JSONObject().put("sdk_guid", storage.getSdkGuid());
			Identity identity = storage.getIdentity();
			if (identity != null)
			{
				user.putOpt("name", identity.getName()).putOpt("email", identity.getEmail());
			}
			byte[] body = new JSONObject().put("user", user).toString().getBytes(StandardCharsets.UTF_8);
			token = expect(exchange("POST", "access/sdk/anonymous", null, JSON, body)).getJSONObject("authentication").getString("access_token");
			storage.storeAccessToken(token);
		}
		return token;
	}

	private static JSONObject expect(String[] reply) throws JSONException, Failure
	{
		int status = Integer.parseInt(reply[0]);
		if (status / 100 != 2)
		{
			throw new Failure(status, reply[1], reply[2]);
		}
		return reply[2].isEmpty() ? new JSONObject() : new JSONObject(reply[2]);
	}

	/** Returns the status, reason and body of the reply. */
	private String[] exchange(String method, String path, String token, String contentType, byte[] body) throws IOException
	{
		String base = config.getZendeskUrl().replaceAll("/+$", "");
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/mobile/" + path).openConnection();
		try
		{
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", JSON);
			connection.setRequestProperty("Client-Identifier", config.getOauthClientId());
			if (token != null)
			{
				connection.setRequestProperty("Authorization", "Bearer " + token);
			}
			if (body != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null)
			{
				try (InputStream stream = in)
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = stream.read(buffer)) > 0; )
					{
						text.write(buffer, 0, n);
					}
				}
			}
			String reason = connection.getResponseMessage();
			return new String[]{String.valueOf(status), reason == null ? "" : reason, text.toString("UTF-8")};
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static final class Failure extends Exception implements ErrorResponse
	{
		private final int status;
		private final String reason;
		private final String body;

		Failure(int status, String reason, String body)
		{
			super(reason);
			this.status = status;
			this.reason = reason;
			this.body = body;
		}

		@Override
		public int getStatus()
		{
			return status;
		}

		@Override
		public String getReason()
		{
			return reason;
		}

		@Override
		public String getResponseBody()
		{
			return body;
		}

		@Override
		public boolean isHTTPError()
		{
			return status > 0;
		}
	}
}

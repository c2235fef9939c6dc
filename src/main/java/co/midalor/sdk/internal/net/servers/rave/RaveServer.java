/*
 * Builds Volley JSON requests against the configured server URL and queues them on this instance's
 * own request queue. On success the handler gets the answer and a null exception. On failure it
 * gets a null answer and the exception made by toRaveException. The access token is read each time
 * the headers are built, so a request carries the token that is current when Volley sends it.
 */
package co.midalor.sdk.internal.net.servers.rave;

import android.content.Context;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.RaveAccessTokenManager;
import co.midalor.sdk.internal.net.RaveServerGateway;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's server (RaveSettings.General.ServerURL): JSON requests over Volley, signed with the session's access
 * token. A refusal comes back as {"error": {"code", "message", "messages"}}; no answer at all means no network.
 */
public class RaveServer {

	private final Context context;
	private final RequestQueue queue;

	public RaveServer(Context context) {
		this.context = context.getApplicationContext();
		queue = Volley.newRequestQueue(this.context);
	}

	public JsonObjectRequest createRequest(int method, String path, JSONObject body,
			final RaveServerGateway.RaveServerJSONResponseHandler handler) {
		JsonObjectRequest request = new JsonObjectRequest(method, RaveSettings.get(RaveSettings.General.ServerURL) + path, body,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						handler.onResponse(response, null);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.onResponse(null, toRaveException(error));
					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				String token = RaveAccessTokenManager.getToken(context);
				if (token != null) {
					headers.put("Authorization", "Bearer " + token);
				}
				return headers;
			}
		};
		// Caching is off, so every call reaches the server and no stored answer is reused.
		request.setShouldCache(false);
		return request;
	}

	public void add(Request<?> request) {
		queue.add(request);
	}

	static RaveException toRaveException(VolleyError error) {
		// A missing networkResponse means no HTTP answer came back at all, so it is reported as no
		// network rather than as a server refusal.
		if (error.networkResponse == null) {
			return new RaveNoNetworkException("The server could not be reached: " + error);
		}
		int status = error.networkResponse.statusCode;
		try {
			JSONObject refusal = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).getJSONObject("error");
			JSONArray reasons = refusal.optJSONArray("messages");
			// With no "messages" array the result is an empty array, not null; for example
			// ["a","b"] gives two messages.
			String[] messages = new String[reasons == null ? 0 : reasons.length()];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = reasons.getString(i);
			}
			// The body's own code takes precedence over the HTTP status; a refusal body with no
			// code, sent with status 409, yields code 409.
			return new RaveException(refusal.optInt("code", status), refusal.optString("message"), messages).withData(refusal);
		} catch (Exception e) {
			// Any body that is not JSON with an "error" object falls back to the bare status and a
			// generic message.
			return new RaveException(status, "The server answered " + status, null);
		}
	}
}

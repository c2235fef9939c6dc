/*
 * Turns an HTTP method, path, body and handler into a Volley JSON request made by the server
 * registered as RAVE, and queues requests on that server; the gateway itself keeps no state.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/** Builds JSON requests to the SDK's server (registered as ServerType.RAVE) and queues them. */
public class RaveServerGateway {

	/** The server's answer, or why there is none. */
	public interface RaveServerJSONResponseHandler {
		void onResponse(JSONObject response, RaveException exception);
	}

	/**
	 * The context is not kept.
	 */
	public RaveServerGateway(Context context) {
	}

	public JsonObjectRequest createJSONGETRequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
		return server().createRequest(Request.Method.GET, path, body, handler);
	}

	public JsonObjectRequest createJSONPOSTRequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
		return server().createRequest(Request.Method.POST, path, body, handler);
	}

	public JsonObjectRequest createJSONPUTRequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
		return server().createRequest(Request.Method.PUT, path, body, handler);
	}

	public JsonObjectRequest createJSONDELETERequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
		return server().createRequest(Request.Method.DELETE, path, body, handler);
	}

	public void queueRequest(Request<?> request) {
		server().add(request);
	}

	/**
	 * Looked up on every call, so the RAVE server must be registered with GGServiceManager before
	 * any request; with none registered this returns null and the callers throw
	 * NullPointerException.
	 */
	private static RaveServer server() {
		return (RaveServer) GGServiceManager.getInstance().getServerByType(ServerType.RAVE);
	}
}

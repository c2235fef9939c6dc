package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The session's user: /me. A user answer is {"user"}. */
public class MeApiController extends AbsApiController<RaveServer> {

	public MeApiController() {
		super(ServerType.RAVE);
	}

	public void getMe(RaveServerJSONResponseHandler handler) {
		send(Request.Method.GET, "/me", null, handler);
	}

	public void updateMe(JSONObject changes, RaveServerJSONResponseHandler handler) {
		send(Request.Method.PUT, "/me", changes, handler);
	}

	/** Connects a plugin's account: answers {"<authKey>": {"connected"}, "user"}. */
	public void connect(String authKey, JSONObject authData, RaveServerJSONResponseHandler handler) {
		send(Request.Method.POST, "/me/connect/" + authKey, authData, handler);
	}

	/** Sends the ids of the user's friends on a source (none: the server reads them itself); answers {"contacts"}. */
	public void postContacts(ContactsSource source, JSONArray ids, RaveServerJSONResponseHandler handler) throws JSONException {
		send(Request.Method.POST, "/me/contacts/" + source.getPath(), new JSONObject().put("contacts", ids == null ? new JSONArray() : ids), handler);
	}
}

package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/** Sessions: /auth. A session answer is {"access_token", "user"}. */
public class CommonApiController extends AbsApiController<RaveServer> {

	public CommonApiController() {
		super(ServerType.RAVE);
	}

	/** Starts a guest session under the guest id the device proposes. */
	public void loginAsGuest(String deviceId, String guestId, RaveServerJSONResponseHandler handler) throws JSONException {
		send(Request.Method.POST, "/auth/guest", new JSONObject().put("device_id", deviceId).put("uuid", guestId), handler);
	}

	/** Starts a session as the user of a connect plugin's account ("bigfish", "facebook", "gplus"); authData gets the device id and is sent. */
	public void loginWith(String authKey, JSONObject authData, String deviceId, RaveServerJSONResponseHandler handler)
			throws JSONException {
		send(Request.Method.POST, "/auth/" + authKey, authData.put("device_id", deviceId), handler);
	}

	public void logout(RaveServerJSONResponseHandler handler) {
		send(Request.Method.DELETE, "/auth", null, handler);
	}
}

package co.midalor.sdk.internal.net.action.v2.applications;

import android.net.Uri;

import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import com.android.volley.Request;

/** The application family: /application. */
public class ApplicationApiController extends AbsApiController<RaveServer> {

	public ApplicationApiController() {
		super(ServerType.RAVE);
	}

	/** The session of the user last signed in on this device in another application of the family, if any. */
	public void crossAppLogin(String deviceId, RaveServerJSONResponseHandler handler) {
		send(Request.Method.GET, "/application/cross_app_login?device_id=" + Uri.encode(deviceId), null, handler);
	}
}

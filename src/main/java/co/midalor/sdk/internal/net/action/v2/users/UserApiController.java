/*
 * Sends the user-lookup calls to the server registered for ServerType.RAVE. accountExists builds a
 * GET path and passes it, with its handler, to the inherited send.
 */
package co.midalor.sdk.internal.net.action.v2.users;

import android.net.Uri;

import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import com.android.volley.Request;

/** Other users: /users. */
public class UserApiController extends AbsApiController<RaveServer> {

	public UserApiController() {
		super(ServerType.RAVE);
	}

	/** Whether an account with this e-mail exists; answers {"exists", "has_password"}. */
	public void accountExists(String email, RaveServerJSONResponseHandler handler) {
		// Uri.encode percent-escapes the e-mail so that characters such as + or @ keep their
		// meaning in the query, and the request has no body.
		send(Request.Method.GET, "/users/account_exists?email=" + Uri.encode(email), null, handler);
	}
}

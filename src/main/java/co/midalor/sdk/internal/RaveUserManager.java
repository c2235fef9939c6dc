/*
 * Asks the server whether an account exists for an e-mail and turns the JSON answer into the
 * listener's two flags.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUsersManager.RaveAccountExistsListener;
import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;

import org.json.JSONObject;

/** Other users of the SDK's server (/users). */
public class RaveUserManager {

	private final RaveSessionMediator mediator;

	public RaveUserManager(RaveSessionMediator mediator) {
		this.mediator = mediator;
	}

	public void checkAccountExists(String email, final RaveAccountExistsListener listener) {
		mediator.getManagersController().getController(UserApiController.class).accountExists(email, new RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				// On a failed request both flags are reported false along with the error.
				if (exception != null) {
					listener.onComplete(false, false, exception);
				} else {
					// A missing "exists" or "has_password" field reads as false.
					listener.onComplete(response.optBoolean("exists"), response.optBoolean("has_password"), null);
				}
			}
		});
	}
}

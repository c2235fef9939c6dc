package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;

/** The application family at the SDK's server (/application). */
public class RaveApplicationManager {

	private final RaveSessionMediator mediator;

	public RaveApplicationManager(RaveSessionMediator mediator) {
		this.mediator = mediator;
	}

	/** Asks for the session of the user signed in on this device in another application of the family. */
	public void crossAppLogin(RaveServerJSONResponseHandler handler) {
		mediator.getManagersController().getController(ApplicationApiController.class)
				.crossAppLogin(RaveSystemManager.getInstance().getDeviceIdManager().getDeviceId(), handler);
	}
}

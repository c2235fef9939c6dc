package co.midalor.sdk.internal;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;

import org.json.JSONException;
import org.json.JSONObject;

/** Sessions with the SDK's server for this device: as a guest, as a connect plugin's user, and their end. */
public class RaveCommonManager {

	private final RaveSessionMediator mediator;

	public RaveCommonManager(RaveSessionMediator mediator) {
		this.mediator = mediator;
	}

	public void loginAsGuest(String guestId, RaveServerJSONResponseHandler handler) {
		try {
			controller().loginAsGuest(deviceId(), guestId, handler);
		} catch (JSONException e) {
			handler.onResponse(null, new RaveException(e));
		}
	}

	/** Signs in at the server with what the plugin's service said about the user. */
	public void loginWith(RaveConnectPlugin plugin, RaveServerJSONResponseHandler handler) {
		try {
			controller().loginWith(plugin.getRaveAuthKey(), new JSONObject(plugin.getRaveAuthDictionary()), deviceId(), handler);
		} catch (JSONException e) {
			handler.onResponse(null, new RaveException(e));
		}
	}

	public void logout(RaveServerJSONResponseHandler handler) {
		controller().logout(handler);
	}

	private String deviceId() {
		return RaveSystemManager.getInstance().getDeviceIdManager().getDeviceId();
	}

	private CommonApiController controller() {
		return mediator.getManagersController().getController(CommonApiController.class);
	}
}

package co.midalor.sdk.connect;

import co.midalor.sdk.RaveException;

import java.util.List;

/** Told when a share ends: the request ids and the users they went to. */
public interface RaveConnectPluginShareRequestsListener {
	void onComplete(List<String> requestIds, List<String> userIds, RaveException exception);
}

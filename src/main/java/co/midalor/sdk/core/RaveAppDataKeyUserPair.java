package co.midalor.sdk.core;

/** A user and the app data key selected for it. */
public class RaveAppDataKeyUserPair {

	public final String raveId;
	public final String appDataKey;

	public RaveAppDataKeyUserPair(String raveId, String appDataKey) {
		this.raveId = raveId;
		this.appDataKey = appDataKey;
	}
}

package co.midalor.sdk.internal.core.auth;

/** The user a session with the SDK's server is for. */
public class RaveMetaUser {

	private final String raveId;

	public RaveMetaUser(String raveId) {
		this.raveId = raveId;
	}

	public String getRaveId() {
		return raveId;
	}
}

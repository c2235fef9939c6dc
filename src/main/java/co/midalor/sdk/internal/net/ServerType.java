package co.midalor.sdk.internal.net;

/** The servers the SDK talks to, as GGServiceManager registers them. */
public enum ServerType {
	RAVE
}

package co.midalor.sdk;

/** The server could not be reached: the device is offline or the connection failed. */
public class RaveNoNetworkException extends RaveException {

	public RaveNoNetworkException(String message) {
		super(message);
	}
}

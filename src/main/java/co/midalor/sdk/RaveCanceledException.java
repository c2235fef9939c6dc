package co.midalor.sdk;

/** The user canceled the operation. */
public class RaveCanceledException extends RaveException {

	public RaveCanceledException(String message) {
		super(message);
	}
}

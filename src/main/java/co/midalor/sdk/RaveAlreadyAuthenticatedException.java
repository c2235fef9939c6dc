package co.midalor.sdk;

/** A sign-in was asked for while a user is already authenticated. */
public class RaveAlreadyAuthenticatedException extends RaveException {

	public RaveAlreadyAuthenticatedException() {
		super("A user is already authenticated");
	}
}

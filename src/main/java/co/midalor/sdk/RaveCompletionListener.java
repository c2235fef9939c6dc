package co.midalor.sdk;

/** Told when an operation ends: the error, or null on success. */
public interface RaveCompletionListener {
	void onComplete(RaveException exception);
}

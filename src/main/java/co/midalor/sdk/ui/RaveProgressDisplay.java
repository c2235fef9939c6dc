package co.midalor.sdk.ui;

/**
 * A progress display shown over the scenes while the SDK works (the scene pack's is its progress dialog scene):
 * its message can change while it shows, and its cancel button tells a CancelHandler.
 */
public interface RaveProgressDisplay {

	interface CancelHandler {
		void onCancel();
	}

	void setMessage(CharSequence message);
}

package co.midalor.sdk.ui;

import co.midalor.sdk.RaveException;

/**
 * Told once when a scene finishes: whether it was canceled, and the error it ended with (null if none).
 */
public interface RaveSceneListener {
	void onSceneComplete(boolean canceled, RaveException exception);
}

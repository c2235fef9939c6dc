package co.midalor.sdk.ui;

import android.content.Context;

/** Shows the SDK's toasts; the game may put its own in place (RaveToast.setImplementation). */
public interface RaveToastDisplay {

	void showToast(Context context, String message);

	void showWelcomeUserToast(Context context, String displayName);
}

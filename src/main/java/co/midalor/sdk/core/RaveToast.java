/*
 * Routes the SDK's welcome toast through one replaceable, process-wide display; the default
 * display shows a short Android toast.
 */
package co.midalor.sdk.core;

import android.content.Context;
import android.widget.Toast;

import co.midalor.sdk.ui.RaveToastDisplay;

/** The SDK's toasts: Android toasts unless the game sets another display. */
public class RaveToast {

	private static RaveToastDisplay implementation = new RaveToastDisplay() {
		@Override
		public void showToast(Context context, String message) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void showWelcomeUserToast(Context context, String displayName) {
			showToast(context, "Welcome, " + displayName);
		}
	};

	/**
	 * The display is static, so a replacement applies to every later call from anywhere in the
	 * process.
	 */
	public static void setImplementation(RaveToastDisplay display) {
		implementation = display;
	}

	/**
	 * Uses whichever display is set at the time of the call.
	 */
	public static void showWelcomeUserToast(Context context, String displayName) {
		implementation.showWelcomeUserToast(context, displayName);
	}
}

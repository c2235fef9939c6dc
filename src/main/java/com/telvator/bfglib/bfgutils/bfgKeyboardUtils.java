/*
 * Shows or hides the soft keyboard by posting the work to the main thread. Callers on any thread
 * return at once, before the keyboard changes. Failures inside the posted work are logged as
 * warnings instead of reaching the caller.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.telvator.bfglib.bfgManagerInternal;

public class bfgKeyboardUtils
{
	private static final String TAG = bfgKeyboardUtils.class.getSimpleName();

	/**
	 * Bound to the main looper when the class loads, so posted work always runs on the UI thread.
	 */
	private static Handler sHandler = new Handler(Looper.getMainLooper());
	
	public static void showSoftKeyboard(final Activity activity)
	{
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						// SHOW_FORCED keeps the keyboard up until it is closed explicitly.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				} catch (Exception ex) {
					bfgLog.w(TAG, "Unable to show keyboard", ex);
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public static void hideSoftKeyboard(final Activity activity)
	{
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager != null) {
						// The decor view's application window token identifies the window whose
						// keyboard is dismissed.
						inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
					}
					// The always-hidden soft input mode stops the keyboard reopening on its own
					// when the window regains focus.
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				} catch (Exception ex) {
					bfgLog.w(TAG, "Unable to hide keyboard", ex);
				}
			}
		});
	}

    /**
     * Ensures soft keyboard does not disappear once it has been shown.
     */
    public static void disableAutoKeyboardClosing(Activity activity) {
        // Delegates entirely to bfgManagerInternal.
        bfgManagerInternal.disableAutoKeyboardClosing(activity);
    }
}

/*
 * Static forwarders to the app data keys manager held in MidaLor's field; the field is read at
 * each call, so they act on whichever manager it holds at that moment, and results and errors
 * reach the listeners only as that manager delivers them.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;

/** Shortcuts to the app data keys manager. */
public class RaveAppDataKeys {

	public static void setStateObserver(RaveAppDataKeysManager.RaveAppDataKeysStateObserver observer) {
		MidaLor.appDataKeysManager.setStateObserver(observer);
	}

	public static void selectKey(String key, RaveCompletionListener listener) {
		MidaLor.appDataKeysManager.selectKey(key, listener);
	}

	public static void fetchSelected(RaveAppDataKeysManager.AppDataKeyListener listener) {
		MidaLor.appDataKeysManager.fetchSelected(listener);
	}

	public static void fetchCurrentState(RaveAppDataKeysManager.RaveAppDataKeysStateListener listener) {
		MidaLor.appDataKeysManager.fetchCurrentState(listener);
	}
}

package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

/** The app data keys manager's side the SDK itself uses. */
public interface RaveCoreAppDataKeys {

	/** Fetches the state again and tells the state observer when it changed. */
	void updateStatus(RaveCompletionListener listener);

	/** The key last selected on this device (kept while offline). */
	String getLastSelectedKey();
}

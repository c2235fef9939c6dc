package co.midalor.sdk.internal.core;

/** Tells whether a network's live friend list differs from the contacts last synced. */
public interface RaveLiveContactsDecorator {

	void checkNeedsSync(NeedsSyncCallback callback);

	interface NeedsSyncCallback {
		void needsSync(boolean needsSync);
	}
}

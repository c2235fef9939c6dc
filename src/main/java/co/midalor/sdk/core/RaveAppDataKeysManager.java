package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * App data keys: the keys a user's game data is kept under on this application. One key is selected; keys
 * from several devices that disagree are unresolved until the user selects one, the others become rejected.
 */
public interface RaveAppDataKeysManager {

	void setStateObserver(RaveAppDataKeysStateObserver observer);

	void clearCache();

	void fetchCurrentState(RaveAppDataKeysStateListener listener);

	void fetchUnresolved(AppDataKeyListListener listener);

	void fetchSelected(AppDataKeyListener listener);

	void fetchAvailable(AppDataKeyListListener listener);

	void selectKey(String key, RaveCompletionListener listener);

	void deactivateKey(String key, RaveCompletionListener listener);

	void unresolveKeys(RaveCompletionListener listener, List<String> keys);

	void fetchUserKey(String raveId, AppDataKeyListener listener);

	void fetchUserKeySet(List<String> raveIds, AppDataKeySetListener listener);

	void fetchUserKeySetForContacts(AppDataKeySetListener listener);

	interface RaveAppDataKeysStateObserver {
		void appDataKeyStateChanged(String selectedKey, List<String> unresolvedKeys);
	}

	interface RaveAppDataKeysStateListener {
		void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException exception);
	}

	interface AppDataKeyListener {
		void onComplete(String key, RaveException exception);
	}

	interface AppDataKeyListListener {
		void onComplete(List<String> keys, RaveException exception);
	}

	interface AppDataKeySetListener {
		void onComplete(List<RaveAppDataKeyUserPair> keys, RaveException exception);
	}
}

package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

import java.util.List;

/** The current user's contacts. */
public interface RaveContactsManager {

	/** The contacts known so far (the last sync's). */
	List<RaveContact> getAll();

	interface RaveContactsListener {
		void onComplete(List<RaveContact> contacts, RaveException exception);
	}
}

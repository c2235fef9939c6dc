/*
 * Reads the contacts the me cache keeps for the current Rave id and wraps each JSON object of that
 * array as a contact; nothing is fetched from the server here.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RaveSystemManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The current user's contacts, as the server answered the last contacts sync. */
public class RaveCoreContacts extends RaveCoreSupport implements RaveContactsManager {

	public RaveCoreContacts(Context context) {
		super(context);
	}

	@Override
	public List<RaveContact> getAll() {
		// A new list is built on every call, so callers can change it without touching the cache.
		List<RaveContact> contacts = new ArrayList<RaveContact>();
		RaveSystemManager manager = RaveSystemManager.getInstance();
		JSONArray users = manager.getMeManager().getCache().getContacts(manager.getConfigManager().getCurrentRaveId());
		for (int i = 0; i < users.length(); i++) {
			// Entries that are not JSON objects are skipped: for [{...}, "x", {...}] the result
			// holds two contacts.
			if (users.optJSONObject(i) != null) {
				contacts.add(new RaveContactImpl(new RaveUser(users.optJSONObject(i))));
			}
		}
		return contacts;
	}
}

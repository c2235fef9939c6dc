package co.midalor.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's state kept across runs: the Rave id of the session's user, and the id this device proposes for its
 * next guest (known before the server has it, it is the volatile Rave id).
 */
public class RaveConfigManager {

	private static final String PREFS = "RaveConfig";
	private static final String CURRENT_RAVE_ID = "current_rave_id";
	private static final String GUEST_ID = "guest_id";

	private final SharedPreferences prefs;

	public RaveConfigManager(Context context, RaveSessionMediator mediator) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getCurrentRaveId() {
		return prefs.getString(CURRENT_RAVE_ID, null);
	}

	public void setCurrentRaveId(String raveId) {
		prefs.edit().putString(CURRENT_RAVE_ID, raveId).commit();
	}

	public synchronized String getGuestId() {
		String id = prefs.getString(GUEST_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(GUEST_ID, id).commit();
		}
		return id;
	}

	/** The proposed guest id was used up: the next guest gets a new one. */
	public void clearGuestId() {
		prefs.edit().remove(GUEST_ID).commit();
	}
}

package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.RaveMeManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** The current user: the session's user as the me cache holds it; every change of it is told to the observers. */
public class RaveCoreUsers extends RaveCoreSupport implements RaveUsersManager {

	private static final String TAG = "RaveCoreUsers";

	/** The user's fields at the server, and the names observers are told they changed under. */
	private static final String[][] FIELDS = { { "uuid", "raveId" }, { "is_guest", "isGuest" }, { "display_name", "displayName" },
			{ "email", "email" }, { "profile_image_url", "pictureURL" }, { "fb_uid", "facebookId" }, { "gp_uid", "googlePlusId" },
			{ "third_party_id", "thirdPartyId" } };

	private final List<RaveCurrentUserObserver> observers = new CopyOnWriteArrayList<RaveCurrentUserObserver>();

	public RaveCoreUsers(Context context) {
		super(context);
	}

	@Override
	public RaveUser getCurrent() {
		JSONObject data = getCurrentData();
		return data == null ? null : new RaveUser(data);
	}

	/** The current user as the server described it last, or null without a session. */
	public JSONObject getCurrentData() {
		RaveMetaUser metaUser = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();
		return metaUser == null ? null : me().getCache().getUser(metaUser.getRaveId());
	}

	@Override
	public void updateCurrent(RaveCompletionListener listener) {
		JSONObject before = getCurrentData();
		if (before == null) {
			callSafely(TAG, listener, new RaveException("No current user"));
			return;
		}
		me().fetchMe(publishing(before, listener));
	}

	@Override
	public void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener) {
		JSONObject before = getCurrentData();
		if (before == null) {
			callSafely(TAG, listener, new RaveException("No current user"));
			return;
		}
		JSONObject data = new JSONObject();
		try {
			if (changes.displayName != null) {
				data.put("display_name", changes.displayName);
			}
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		me().pushChanges(data, publishing(before, listener));
	}

	@Override
	public void checkThirdPartyAccountExists(String email, RaveAccountExistsListener listener) {
		RaveSystemManager.getInstance().getUsersManager().checkAccountExists(email, listener);
	}

	@Override
	public void addCurrentUserObserver(RaveCurrentUserObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void removeCurrentUserObserver(RaveCurrentUserObserver observer) {
		observers.remove(observer);
	}

	/** Tells the observers which fields differ between the current user before and after a change. */
	public void publishChanges(JSONObject before, JSONObject after) {
		List<String> changed = new ArrayList<String>();
		for (String[] field : FIELDS) {
			String old = before == null || before.isNull(field[0]) ? null : before.optString(field[0]);
			String now = after == null || after.isNull(field[0]) ? null : after.optString(field[0]);
			if (old == null ? now != null : !old.equals(now)) {
				changed.add(field[1]);
			}
		}
		if (changed.isEmpty()) {
			return;
		}
		for (RaveCurrentUserObserver observer : observers) {
			try {
				observer.userChanged(changed);
			} catch (Throwable t) {
				RaveLog.e(TAG, "Error telling " + observer.getClass().getName() + " of user changes", t);
			}
		}
	}

	/** Answers the listener after the me cache took the server's user, and tells the observers what changed since before. */
	private RaveServerJSONResponseHandler publishing(final JSONObject before, final RaveCompletionListener listener) {
		return new RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception == null) {
					publishChanges(before, getCurrentData());
				}
				callSafely(TAG, listener, exception);
			}
		};
	}

	private static RaveMeManager me() {
		return RaveSystemManager.getInstance().getMeManager();
	}
}

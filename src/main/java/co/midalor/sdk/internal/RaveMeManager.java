/*
 * Talks to the server about the session's user and keeps the answers on the device. Each
 * user-returning call wraps the caller's handler, so the returned "user" object is cached under
 * its uuid before the caller sees the response. Posted contacts are cached under the current Rave
 * id plus ".contacts". They are reported either to the listener of that call or to the single
 * operation callback.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The session's user at the server (/me) and the cache of users and contacts the answers fill. */
public class RaveMeManager implements IOperationManager {

	private final RaveSessionMediator mediator;
	private final Cache cache;
	/**
	 * Set through setOperationCallback; postContacts reads it only for calls made without a
	 * listener.
	 */
	private IOperationCallback operationCallback;

	public RaveMeManager(RaveSessionMediator mediator) {
		this.mediator = mediator;
		// Reads the mediator's context here, so the mediator must have its context set before this
		// manager is built.
		cache = new Cache(mediator.getContext());
	}

	public Cache getCache() {
		return cache;
	}

	@Override
	public void setOperationCallback(IOperationCallback callback) {
		operationCallback = callback;
	}

	public void fetchMe(RaveServerJSONResponseHandler handler) {
		controller().getMe(cachingUser(handler));
	}

	public void pushChanges(JSONObject changes, RaveServerJSONResponseHandler handler) {
		controller().updateMe(changes, cachingUser(handler));
	}

	public void connect(String authKey, JSONObject authData, RaveServerJSONResponseHandler handler) {
		controller().connect(authKey, authData, cachingUser(handler));
	}

	/**
	 * Sends the user's friends on a source; the server's answer becomes the user's contacts and goes to the listener, or,
	 * for a call made without one, to the operation callback set for it.
	 */
	public void postContacts(ContactsSource source, List<String> externalIds, final RaveCompletionListener listener) {
		// Captured when the call is made, so a callback set or replaced while the request is out
		// does not change where this answer goes; when a listener is given, the callback is never
		// told.
		final IOperationCallback callback = listener == null ? operationCallback : null;
		try {
			controller().postContacts(source, externalIds == null ? null : new JSONArray(externalIds), new RaveServerJSONResponseHandler() {
				@Override
				public void onResponse(JSONObject response, RaveException exception) {
					if (exception == null) {
						JSONArray contacts = response.optJSONArray("contacts");
						// Stored under the Rave id current when the answer arrives; a response
						// without "contacts" is cached as an empty list.
						cache.putContacts(MidaLor.getManager().getConfigManager().getCurrentRaveId(), contacts == null ? new JSONArray() : contacts);
						if (callback != null) {
							callback.publishResult(OP_POST_CONTACTS, contacts);
						}
					} else if (callback != null) {
						// A non-zero server error code is passed on as it is; a code of 0 falls
						// back to OP_POST_CONTACTS, so such an error reaches the callback as 1.
						callback.error(exception.getErrorCode() != 0 ? exception.getErrorCode() : OP_POST_CONTACTS, exception.getMessage());
					}
					if (listener != null) {
						listener.onComplete(exception);
					}
				}
			});
		} catch (JSONException e) {
			if (listener != null) {
				listener.onComplete(new RaveException(e));
			}
		}
	}

	private MeApiController controller() {
		return mediator.getManagersController().getController(MeApiController.class);
	}

	private RaveServerJSONResponseHandler cachingUser(final RaveServerJSONResponseHandler handler) {
		return new RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				// The caller's handler runs in every case, after the cache is updated, so it can
				// read the new user from the cache.
				if (exception == null && response.optJSONObject("user") != null) {
					cache.putUser(response.optJSONObject("user"));
				}
				handler.onResponse(response, exception);
			}
		};
	}

	/** Users by Rave id, and each user's contacts, kept on the device. */
	public static class Cache {

		private static final String CONTACTS = ".contacts";

		private final SharedPreferences prefs;

		Cache(Context context) {
			prefs = context.getSharedPreferences("RaveMeCache", Context.MODE_PRIVATE);
		}

		/**
		 * Returns null when nothing is stored or the stored text is not valid JSON.
		 */
		public JSONObject getUser(String raveId) {
			try {
				String user = prefs.getString(String.valueOf(raveId), null);
				return user == null ? null : new JSONObject(user);
			} catch (JSONException e) {
				return null;
			}
		}

		public void putUser(JSONObject user) {
			prefs.edit().putString(user.optString("uuid"), user.toString()).commit();
		}

		/**
		 * Missing or unparsable contacts come back as an empty array, never null.
		 */
		public JSONArray getContacts(String raveId) {
			try {
				return new JSONArray(prefs.getString(raveId + CONTACTS, "[]"));
			} catch (JSONException e) {
				return new JSONArray();
			}
		}

		void putContacts(String raveId, JSONArray contacts) {
			prefs.edit().putString(raveId + CONTACTS, contacts.toString()).commit();
		}

		public void clear() {
			prefs.edit().clear().commit();
		}

		/** Forgets everything but what belongs to this user. */
		public void clearExcept(String raveId) {
			SharedPreferences.Editor editor = prefs.edit();
			for (String key : prefs.getAll().keySet()) {
				// Keys are matched by prefix: for id "abc" both "abc" (the user) and
				// "abc.contacts" are kept; a null id removes every key.
				if (raveId == null || !key.startsWith(raveId)) {
					editor.remove(key);
				}
			}
			editor.commit();
		}
	}
}

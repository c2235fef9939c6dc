/*
 * Drives the login state over the server managers. The guest, plugin and cross-app login paths
 * each end in one response handler, which stores the token, the Rave id and the user and then
 * notifies the listeners. metaUser marks whether a session is held, and connectTo and logOut
 * depend on it. The user's data is snapshotted before each change so the users manager can publish
 * what changed.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RaveAccessTokenManager;
import co.midalor.sdk.internal.RaveConfigManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.net.RaveServerGateway.RaveServerJSONResponseHandler;
import co.midalor.sdk.login.RaveAuthenticationManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sessions with the SDK's server: a guest's, a connect plugin account's or another application's (cross-app login),
 * the plugins' accounts connected to the user, and the end of a session. Every change of the login state is told
 * to the login status listener.
 */
public class RaveCoreAuthentication extends RaveCoreSupport implements RaveAuthenticationManager {

	private static final String TAG = "RaveCoreAuthentication";

	/**
	 * Keyed by the plugin's key name: a plugin registered under an existing name replaces the
	 * first one, and insertion order is kept for logOut and startSession.
	 */
	private final Map<String, RaveConnectPlugin> plugins = new LinkedHashMap<String, RaveConnectPlugin>();
	/**
	 * Non-null while a session is held; set by restoreSession or startSession and cleared by
	 * logOut.
	 */
	private RaveMetaUser metaUser;
	/** Who waits for the guest login on its way; null while none is. */
	private List<RaveCompletionListener> guestLoginListeners;

	public RaveCoreAuthentication(Context context) {
		super(context);
	}

	public void registerConnectPlugin(RaveConnectPlugin plugin) {
		plugin.initialize(context);
		plugins.put(plugin.getKeyName(), plugin);
	}

	public RaveMetaUser getMetaUser() {
		return metaUser;
	}

	/** Takes up the session of the last run, if its user and token are still on the device. */
	public boolean restoreSession() {
		// Needs all three: the stored Rave id, the access token and the cached user for that id;
		// otherwise metaUser is left as it was.
		String raveId = config().getCurrentRaveId();
		if (raveId != null && RaveAccessTokenManager.getToken(context) != null
				&& RaveSystemManager.getInstance().getMeManager().getCache().getUser(raveId) != null) {
			metaUser = new RaveMetaUser(raveId);
		}
		// Also returns true when a session was already held before this call.
		return metaUser != null;
	}

	@Override
	public RaveConnectPlugin getConnectPlugin(String keyName) {
		return plugins.get(keyName);
	}

	@Override
	public Collection<RaveConnectPlugin> getConnectPlugins() {
		return new ArrayList<RaveConnectPlugin>(plugins.values());
	}

	@Override
	public String getCurrentTokenFrom(String keyName, RaveConnectPlugin.RaveTokenType tokenType) {
		RaveConnectPlugin plugin = plugins.get(keyName);
		return plugin == null ? null : plugin.getCurrentToken(tokenType);
	}

	/** Starts a session as a new guest, under the id this device proposed (once: a second call waits for the first). */
	public void loginAsGuest(RaveCompletionListener listener) {
		// A login is already under way: this listener is answered when that one finishes, and no
		// second request is sent.
		if (guestLoginListeners != null) {
			guestLoginListeners.add(listener);
			return;
		}
		guestLoginListeners = new ArrayList<RaveCompletionListener>();
		guestLoginListeners.add(listener);
		RaveSystemManager.getInstance().getCommonManager().loginAsGuest(config().getGuestId(), sessionHandler(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				// The list is detached before the waiters run, so a waiter that calls loginAsGuest
				// starts a fresh login instead of joining a finished one.
				List<RaveCompletionListener> waiting = guestLoginListeners;
				guestLoginListeners = null;
				for (RaveCompletionListener waiter : waiting) {
					callSafely(TAG, waiter, exception);
				}
			}
		}));
	}

	/** Takes the session of the user last signed in on this device in another application of the family, if there is one. */
	public void loginWithCrossApp(final RaveCompletionListener listener) {
		RaveSystemManager.getInstance().getApplicationManager().crossAppLogin(new RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				// A 404 means no other application of the family has a session for this device:
				// the listener hears success, but no session starts and no login status is sent.
				if (exception != null && exception.getErrorCode() == 404) {
					callSafely(TAG, listener, null);
				} else {
					sessionHandler(listener).onResponse(response, exception);
				}
			}
		});
	}

	@Override
	public void loginWith(String keyName, final RaveCompletionListener listener) throws RaveAlreadyAuthenticatedException {
		// Fails at once when already authenticated; the token fetch and the server login run only
		// otherwise.
		if (MidaLor.isAuthenticated()) {
			throw new RaveAlreadyAuthenticatedException();
		}
		final RaveConnectPlugin plugin = plugin(keyName, listener);
		if (plugin != null) {
			plugin.getNewToken(new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException exception) {
					if (exception != null) {
						// A token failure counts as a login failure: the listener gets it and the
						// status listener hears ERROR.
						loginFailed(listener, exception);
					} else {
						RaveSystemManager.getInstance().getCommonManager().loginWith(plugin, sessionHandler(listener));
					}
				}
			});
		}
	}

	@Override
	public void connectTo(String keyName, final RaveCompletionListener listener) {
		final RaveConnectPlugin plugin = plugin(keyName, listener);
		if (plugin == null) {
			return;
		}
		// Connecting needs a session to attach the account to; connect failures reach only this
		// listener, never the login status listener.
		if (metaUser == null) {
			callSafely(TAG, listener, new RaveException("No user to connect " + keyName + " to"));
			return;
		}
		plugin.getNewToken(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception != null) {
					callSafely(TAG, listener, exception);
					return;
				}
				sendConnect(plugin, false, listener);
			}
		});
	}

	/** Connects the plugin's account; one that belongs to another user is merged in when the merge policy decides so. */
	private void sendConnect(final RaveConnectPlugin plugin, final boolean merge, final RaveCompletionListener listener) {
		// The snapshot is taken again on the merge retry, so publishChanges compares against the
		// data current when each request was sent.
		final JSONObject before = users().getCurrentData();
		Map<String, Object> auth = new HashMap<String, Object>(plugin.getRaveAuthDictionary());
		if (merge) {
			auth.put("merge", true);
		}
		RaveSystemManager.getInstance().getMeManager().connect(plugin.getRaveAuthKey(), new JSONObject(auth),
				new RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(final JSONObject response, final RaveException error) {
						// Error 442 with a "user" in its data means the account belongs to another
						// user; any other outcome leaves other null and goes straight to
						// connected.
						JSONObject other = error == null || error.getErrorCode() != 442 || error.getData() == null ? null : error.getData().optJSONObject("user");
						// A retry that already carries merge is not asked about again, and without
						// a merge policy the 442 error itself reaches the listener.
						if (other == null || merge || MidaLor.getMergePolicy() == null) {
							connected(plugin, before, response, error, listener);
							return;
						}
						MidaLor.getMergePolicy().makeUserMergeDecision(new RaveUser(other), new RaveMergePolicy.RaveMergeDecisionListener() {
							@Override
							public void mergeDecision(boolean decision) {
								if (decision) {
									sendConnect(plugin, true, listener);
								} else {
									// Declining keeps the first request's 442 error, so the
									// listener is told that the connect failed.
									connected(plugin, before, response, error, listener);
								}
							}
						});
					}
				});
	}

	private void connected(RaveConnectPlugin plugin, JSONObject before, JSONObject response, RaveException error, RaveCompletionListener listener) {
		if (error == null) {
			try {
				// A reply that the plugin maps as not connected becomes an error even though the
				// request succeeded.
				if (!plugin.mapConnectResponse(response).isConnected) {
					error = new RaveException(plugin.getDisplayName() + " account was not connected");
				}
			} catch (JSONException e) {
				error = new RaveException(e);
			}
		}
		if (error != null) {
			// the plugin keeps no token of an account that is not the user's
			if (plugin instanceof RaveConnectPluginBase) {
				((RaveConnectPluginBase) plugin).checkTokenMatchesUser();
			}
			callSafely(TAG, listener, error);
			return;
		}
		JSONObject after = users().getCurrentData();
		// Observers see the change before the listener is answered.
		users().publishChanges(before, after);
		callSafely(TAG, listener, null);
		// Only a move from guest to non-guest counts as a login: e.g. before is_guest true and
		// after false gives LOGGED_IN; a missing is_guest reads as guest, and a null snapshot
		// gives no status.
		if (before != null && before.optBoolean("is_guest", true) && !after.optBoolean("is_guest", true)) {
			notifyStatus(RaveLoginStatus.LOGGED_IN, null);
		}
	}

	/** Signs the plugins out and ends the session here and at the server; a new guest follows when AutoGuestLogin is set. */
	public void logOut(final RaveCompletionListener listener) {
		// Every plugin is signed out first, even when no session is held.
		for (RaveConnectPlugin plugin : plugins.values()) {
			plugin.logOut();
		}
		// Without a session the listener hears success at once, with no server call and no
		// LOGGED_OUT.
		if (metaUser == null) {
			callSafely(TAG, listener, null);
			return;
		}
		RaveSystemManager.getInstance().getCommonManager().logout(new RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception != null) {
					// A server failure is only logged; the local session is ended regardless.
					RaveLog.w(TAG, "The server did not end the session: " + exception.getMessage());
				}
				// The snapshot is taken before the cache policy's logout step, so observers are
				// told against the user as it was.
				JSONObject before = users().getCurrentData();
				RaveSystemManager.getInstance().getCachePolicy().onLogout();
				metaUser = null;
				config().setCurrentRaveId(null);
				users().publishChanges(before, null);
				callSafely(TAG, listener, null);
				notifyStatus(RaveLoginStatus.LOGGED_OUT, null);
				if (RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
					// No listener is passed; the outcome of the new guest session shows through
					// the login status listener.
					loginAsGuest(null);
				}
			}
		});
	}

	/**
	 * An unknown name is reported to the listener as a configuration exception and null is
	 * returned, so callers simply stop.
	 */
	private RaveConnectPlugin plugin(String keyName, RaveCompletionListener listener) {
		RaveConnectPlugin plugin = plugins.get(keyName);
		if (plugin == null) {
			callSafely(TAG, listener, new RavePluginConfigurationException("No connect plugin named " + keyName));
		}
		return plugin;
	}

	/** Starts the session the server answered with ({"access_token", "user"}), then answers the listener. */
	private RaveServerJSONResponseHandler sessionHandler(final RaveCompletionListener listener) {
		return new RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception == null) {
					try {
						// A reply missing "access_token" or "user" throws here and is handled as a
						// failed login.
						startSession(response.getString("access_token"), response.getJSONObject("user"));
					} catch (JSONException e) {
						exception = new RaveException(e);
					}
				}
				if (exception != null) {
					loginFailed(listener, exception);
				} else {
					// The listener is answered before the login status listener hears LOGGED_IN.
					callSafely(TAG, listener, null);
					notifyStatus(RaveLoginStatus.LOGGED_IN, null);
				}
			}
		};
	}

	private void startSession(String accessToken, JSONObject user) throws JSONException {
		String raveId = user.getString("uuid");
		JSONObject before = users().getCurrentData();
		// An answer with the same Rave id as the held session is not a new user: held "g1" and
		// answer "g1" keep the caches and show no welcome, while a different id or no session
		// resets them.
		boolean newUser = metaUser == null || !raveId.equals(metaUser.getRaveId());
		metaUser = new RaveMetaUser(raveId);
		config().setCurrentRaveId(raveId);
		// The proposed guest id is now spent, so the next guest login proposes a fresh one.
		config().clearGuestId();
		if (newUser) {
			RaveSystemManager.getInstance().getCachePolicy().resetForNewUser();
		}
		RaveAccessTokenManager.setToken(context, accessToken);
		RaveSystemManager.getInstance().getMeManager().getCache().putUser(user);
		RaveSystemManager.getInstance().getCachePolicy().onLogin();
		users().publishChanges(before, user);
		for (RaveConnectPlugin plugin : plugins.values()) {
			if (plugin instanceof RaveConnectPluginBase) {
				((RaveConnectPluginBase) plugin).checkTokenMatchesUser();
			}
		}
		RaveUser current = new RaveUser(user);
		// The welcome shows only for a new, non-guest user with a display name.
		if (newUser && !current.isGuest() && current.getDisplayName() != null) {
			RaveToast.showWelcomeUserToast(context, current.getDisplayName());
		}
	}

	private void loginFailed(RaveCompletionListener listener, RaveException exception) {
		RaveLog.e(TAG, "Login failed: " + exception.getMessage());
		callSafely(TAG, listener, exception);
		notifyStatus(RaveLoginStatus.ERROR, exception);
	}

	private void notifyStatus(RaveLoginStatus status, RaveException exception) {
		RaveLoginStatusListener loginListener = MidaLor.getLoginListener();
		if (loginListener != null) {
			try {
				// Any throwable from the listener is logged and swallowed so the login flow that
				// called this carries on.
				loginListener.onLoginStatusChanged(status, exception);
			} catch (Throwable t) {
				RaveLog.e(TAG, "Error telling the login status listener of " + status, t);
			}
		}
	}

	private static RaveConfigManager config() {
		return RaveSystemManager.getInstance().getConfigManager();
	}

	private static RaveCoreUsers users() {
		// Requires the users manager to be a RaveCoreUsers; any other implementation fails here
		// with ClassCastException.
		return (RaveCoreUsers) MidaLor.usersManager;
	}
}

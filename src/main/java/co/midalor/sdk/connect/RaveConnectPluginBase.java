package co.midalor.sdk.connect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.util.logger.RaveLog;

import java.util.List;

/**
 * What connect plugins share: their tokens kept on the device, activities started for a result through the proxy
 * activity, the date of the last friends sync, listener calls that can't break the plugin, and what a plugin that
 * has no friends or sharing answers.
 */
public abstract class RaveConnectPluginBase implements RaveConnectPlugin {

	private static final String TAG = "RaveConnectPluginBase";
	private static final String TOKENS = "RaveConnectPluginTokens";
	/** Where tokens were kept before: one preference per token key in the default preferences. */
	private static final String V2_TOKEN_PREFIX = "co.midalor.token.";

	private Context context;

	/** Told whether the plugin's cached token is the current user's account. */
	public interface UIDMatchListener {
		void onCompletion(boolean matches, RaveException exception);
	}

	@Override
	public void initialize(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The application's context, from initialize. */
	protected Context getContext() {
		return context;
	}

	/** Moves a token kept the old way into the plugin's token store. */
	protected void migrateV2TokenStorage(String key) {
		SharedPreferences old = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		String token = old.getString(V2_TOKEN_PREFIX + key, null);
		if (token != null) {
			cacheToken(key, token);
			old.edit().remove(V2_TOKEN_PREFIX + key).commit();
		}
	}

	@Override
	public String getCurrentToken() {
		return getCurrentToken(RaveTokenType.ACCESS);
	}

	protected void cacheToken(String key, String token) {
		tokens().edit().putString(key, token).commit();
	}

	protected String getCachedToken(String key) {
		return tokens().getString(key, null);
	}

	/** Starts an activity whose result comes back to this plugin's onActivityResult. */
	protected void startActivityForResult(Intent intent, int requestCode) {
		new RaveConnectPluginProxyActivity(this, MidaLor.getManager().getCurrentActivity()).startActivityForResult(intent, requestCode);
	}

	protected void saveLastFriendsSyncDate() {
		tokens().edit().putLong(getKeyName() + ".lastFriendsSync", System.currentTimeMillis()).commit();
	}

	/** When the friends were last synced (ms), 0 if never. */
	public long getLastFriendsSyncDate() {
		return tokens().getLong(getKeyName() + ".lastFriendsSync", 0L);
	}

	/** Signs the plugin out of its cached token when it is another user's account than the current user's. */
	public void checkTokenMatchesUser() {
		if (getCurrentToken() == null) {
			return;
		}
		checkTokenUidMatchesRaveId(new UIDMatchListener() {
			@Override
			public void onCompletion(boolean matches, RaveException exception) {
				if (!matches) {
					RaveLog.i(TAG, getKeyName() + " token is not the current user's, signing out of it");
					logOut();
				}
			}
		});
	}

	protected abstract void checkTokenUidMatchesRaveId(UIDMatchListener listener);

	@Override
	public void logOut() {
		tokens().edit().remove(getKeyName() + ".lastFriendsSync").commit();
	}

	protected static void callSafely(String tag, RaveCompletionListener listener, RaveException exception) {
		RaveCoreSupport.callSafely(tag, listener, exception);
	}

	protected void callSafely(String tag, RaveContactsManager.RaveContactsListener listener, List<RaveContact> contacts, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(contacts, exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	@Override
	public boolean supportsExternalContacts() {
		return false;
	}

	@Override
	public boolean supportsShare() {
		return false;
	}

	@Override
	public void syncFriends(RaveCompletionListener listener) {
		callSafely(TAG, listener, new RaveException(getDisplayName() + " has no friends to sync"));
	}

	@Override
	public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {
		callSafely(TAG, listener, null, new RaveException(getDisplayName() + " has no contacts"));
	}

	@Override
	public void post(String subject, String comment, String filePath, RaveCompletionListener listener) {
		callSafely(TAG, listener, new RaveException(getDisplayName() + " can't post"));
	}

	@Override
	public void share(List<String> users, String description, String text, RaveConnectPluginShareRequestsListener listener) {
		if (listener != null) {
			listener.onComplete(null, null, new RaveException(getDisplayName() + " can't share"));
		}
	}

	@Override
	public String getShareInstallId() {
		return null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private SharedPreferences tokens() {
		return context.getSharedPreferences(TOKENS, Context.MODE_PRIVATE);
	}
}

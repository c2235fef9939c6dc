/*
 * Signs the user in to Facebook through the Facebook app's ProxyAuth activity and stores the
 * returned token as the Facebook SDK's current access token. getNewToken starts that login unless
 * an unexpired token is already held, and parks the listener. onActivityResult later takes that
 * listener once and stores the token, so the two calls pair up. Token, uid and the auth dictionary
 * are all read from the current token. Friends are fetched from the Graph API as contacts, while
 * syncFriends asks the server to sync from the Facebook source.
 */
package co.midalor.sdk.internal.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.NativeProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Facebook" connect plugin. The user signs in through the Facebook app's login activity, which answers with the
 * user's access token, id and token lifetime (access_token, user_id, expires_in); the token is kept as the Facebook
 * SDK's current access token. The user's friends are read from the Graph API; the SDK's server syncs them itself.
 */
public class RaveFacebookConnectPlugin extends RaveConnectPluginBase {

	private static final String TAG = RaveFacebookConnectPlugin.class.getSimpleName();

	public static final String TYPE = "Facebook";
	private static final String APPLICATION_ID = "RaveSettings.Facebook.ApplicationId";
	private static final String READ_PERMISSIONS = "RaveSettings.Facebook.ReadPermissions";
	private static final String FACEBOOK_APP = "com.facebook.katana";
	private static final int LOGIN_REQUEST_CODE = 0xface;

	/**
	 * Set only while a login started by getNewToken awaits its result, and cleared when the result
	 * arrives, so each login answers one listener.
	 */
	private RaveCompletionListener newTokenListener;

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		String applicationId = RaveSettings.get(APPLICATION_ID);
		// The SDK is configured here only when it is not yet initialized and an app id is set.
		// Otherwise, unless something else initializes it, isServiceAvailable stays false and
		// getNewToken reports a configuration error.
		if (!FacebookSdk.isInitialized() && !TextUtils.isEmpty(applicationId)) {
			FacebookSdk.setApplicationId(applicationId);
			FacebookSdk.sdkInitialize(context.getApplicationContext());
		}
	}

	@Override
	public String getKeyName() {
		return TYPE;
	}

	@Override
	public String getDisplayName() {
		return TYPE;
	}

	@Override
	public boolean isServiceAvailable() {
		return FacebookSdk.isInitialized();
	}

	@Override
	public void getNewToken(RaveCompletionListener listener) {
		if (!isServiceAvailable()) {
			callSafely(TAG, listener, new RavePluginConfigurationException("Facebook is not set up: " + APPLICATION_ID + " is missing"));
			return;
		}
		AccessToken token = AccessToken.getCurrentAccessToken();
		// An unexpired token answers the listener at once without opening the login activity.
		if (token != null && !token.isExpired()) {
			callSafely(TAG, listener, null);
			return;
		}
		newTokenListener = listener;
		String permissions = RaveSettings.get(READ_PERMISSIONS);
		// Targets the Facebook app's activity by package and class name. With no ReadPermissions
		// setting, only public_profile is requested.
		Intent login = new Intent().setClassName(FACEBOOK_APP, FACEBOOK_APP + ".ProxyAuth")
				.putExtra(NativeProtocol.FACEBOOK_PROXY_AUTH_APP_ID_KEY, FacebookSdk.getApplicationId())
				.putExtra(NativeProtocol.FACEBOOK_PROXY_AUTH_PERMISSIONS_KEY, permissions == null ? "public_profile" : permissions);
		startActivityForResult(login, LOGIN_REQUEST_CODE);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests return false, meaning they are not handled here.
		if (requestCode != LOGIN_REQUEST_CODE) {
			return false;
		}
		RaveCompletionListener listener = newTokenListener;
		newTokenListener = null;
		Bundle result = data == null ? null : data.getExtras();
		// A cancel counts as the user's own only when no "error" extra came back. A cancel that
		// carries an error falls through to the error path below.
		if (resultCode == Activity.RESULT_CANCELED && (result == null || !result.containsKey("error"))) {
			callSafely(TAG, listener, new RaveCanceledException("Canceled"));
			return true;
		}
		String token = result == null ? null : result.getString(AccessToken.ACCESS_TOKEN_KEY);
		String userId = result == null ? null : result.getString(AccessToken.USER_ID_KEY);
		if (resultCode != Activity.RESULT_OK || token == null || userId == null) {
			// The message is error_message if present, else error, else the default text below.
			String error = result == null ? null : result.getString("error_message", result.getString("error"));
			callSafely(TAG, listener, new RaveException(error != null ? error : "Facebook login gave no token"));
			return true;
		}
		Object expiresIn = result.get(AccessToken.EXPIRES_IN_KEY);
		// expires_in is in seconds from now; for example "3600" gives the current time plus
		// 3,600,000 ms. With no expires_in, the expiry is null.
		Date expires = expiresIn == null ? null : new Date(System.currentTimeMillis() + 1000L * Long.parseLong(expiresIn.toString()));
		// Stored as the SDK's current token, which getCurrentToken, getCurrentUid and the Graph
		// friends request then read.
		AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), userId, null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, new Date(), null));
		callSafely(TAG, listener, null);
		return true;
	}

	/** The Facebook SDK's current access token, or null when Facebook is not set up. */
	private AccessToken currentAccessToken() {
		// Before the SDK is initialized this yields null, so the token and uid both read as null.
		return isServiceAvailable() ? AccessToken.getCurrentAccessToken() : null;
	}

	@Override
	public String getCurrentToken(RaveConnectPlugin.RaveTokenType tokenType) {
		AccessToken token = currentAccessToken();
		return token == null ? null : token.getToken();
	}

	@Override
	public String getCurrentUid() {
		AccessToken token = currentAccessToken();
		return token == null ? null : token.getUserId();
	}

	@Override
	public String getConnectedId(RaveUser user) {
		return user.getFacebookId();
	}

	@Override
	public void logOut() {
		if (isServiceAvailable()) {
			// The SDK token is cleared only when the SDK is initialized; the base logout runs
			// either way.
			AccessToken.setCurrentAccessToken(null);
		}
		super.logOut();
	}

	/** Nothing to do as an activity starts or stops: the Facebook SDK keeps the token across them. */
	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onStop() {
	}

	@Override
	public String getRaveAuthKey() {
		return "facebook";
	}

	@Override
	public Map<String, ?> getRaveAuthDictionary() {
		Map<String, String> authDict = new HashMap<String, String>();
		authDict.put("token", getCurrentToken());
		authDict.put("uid", getCurrentUid());
		return authDict;
	}

	@Override
	public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject data) throws JSONException {
		RaveConnectPlugin.ConnectState cs = new RaveConnectPlugin.ConnectState();
		// getJSONObject and getBoolean throw JSONException when "facebook", "user" or "connected"
		// is missing. A missing fb_uid gives an empty string instead.
		cs.isConnected = data.getJSONObject("facebook").getBoolean("connected");
		cs.userId = data.getJSONObject("user").optString("fb_uid");
		return cs;
	}

	@Override
	protected void checkTokenUidMatchesRaveId(UIDMatchListener listener) {
		String uid = getCurrentUid();
		RaveUser user = MidaLor.getCurrentUser();
		if (uid == null || user == null) {
			// A missing uid or user is reported as an error rather than as a mismatch.
			listener.onCompletion(false, new RaveException("No Facebook user or no user available to check"));
		} else {
			listener.onCompletion(uid.equals(user.getFacebookId()), null);
		}
	}

	@Override
	public boolean supportsExternalContacts() {
		return true;
	}

	@Override
	public void syncFriends(final RaveCompletionListener listener) {
		// Only the presence of a token is checked here; the contacts are posted with no list, for
		// the server to sync from the Facebook source.
		if (getCurrentToken() == null) {
			callSafely(TAG, listener, new RaveException("No token available"));
			return;
		}
		MidaLor.getManager().getMeManager().postContacts(ContactsSource.FACEBOOK, null, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception == null) {
					// The sync date is saved only on success, so a failed sync stays due for the
					// next check by RaveScheduler.
					saveLastFriendsSyncDate();
				}
				callSafely(TAG, listener, exception);
			}
		});
	}

	@Override
	public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {
		AccessToken token = currentAccessToken();
		if (token == null) {
			callSafely(TAG, listener, null, new RaveException("No token available"));
			return;
		}
		GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback() {
			@Override
			public void onCompleted(JSONArray friends, GraphResponse response) {
				// A Graph error or a null list ends with an error and no contacts.
				if (response.getError() != null || friends == null) {
					callSafely(TAG, listener, null, new RaveException("Error getting Facebook friends: "
							+ (response.getError() != null ? response.getError().getErrorMessage() : "none")));
					return;
				}
				List<RaveContact> contacts = new ArrayList<RaveContact>();
				for (int i = 0; i < friends.length(); i++) {
					// Entries that are not objects are skipped. A missing id becomes an empty
					// string, while a missing name or picture URL becomes null.
					JSONObject friend = friends.optJSONObject(i);
					if (friend != null) {
						JSONObject picture = friend.optJSONObject("picture");
						JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
						contacts.add(new RaveContactImpl(getKeyName(), friend.optString("id"), friend.optString("name", null),
								pictureData == null ? null : pictureData.optString("url", null)));
					}
				}
				callSafely(TAG, listener, contacts, null);
			}
		}).executeAsync();
	}
}

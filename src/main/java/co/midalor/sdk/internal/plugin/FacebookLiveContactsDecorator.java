/*
 * Decides whether live contacts need syncing by comparing the user's current Facebook friend ids
 * with a set cached in the default shared preferences. checkNeedsSync first requires a Facebook
 * connect plugin that holds a current token, and otherwise answers false at once. When the plugin
 * is present, it issues an asynchronous friends request. The completion handler answers false on a
 * request error. It answers true when the fetched ids differ from the cache, and in that case it
 * overwrites the cache with the new ids.
 */
package co.midalor.sdk.internal.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveLiveContactsDecorator;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveContactsDecorator implements RaveLiveContactsDecorator {
	private static final String TAG = "FacebookLiveContactsDecorator";

	/**
	 * The preference key is prefixed with the class tag so it is kept apart from other entries in
	 * the default preferences.
	 */
	private static final String TOKEN_FACEBOOK_FRIEND_ID_SET = TAG + ".TOKEN_FACEBOOK_FRIEND_ID_SET";

	private Context context;

	public FacebookLiveContactsDecorator(Context context) {
		this.context = context;
	}

	@Override
	public void checkNeedsSync(final NeedsSyncCallback callback) {
		if (isValidFacebookPlugin()) {
			GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray objects, GraphResponse response) {
					// Only the response's error is passed on; the friend array arrives as the
					// separate objects argument.
					handleNewMyFriendsRequestOnCompleted(objects, response.getError(), callback);
				}
			}).executeAsync();
		} else {
			callback.needsSync(false);
		}
	}

	public void handleNewMyFriendsRequestOnCompleted(JSONArray objects, FacebookRequestError error,
			NeedsSyncCallback callback) {

		RaveLog.d(TAG, "Objects: " + objects);
		// On any request error the friend list is ignored, the cache is left unchanged and no sync
		// is requested.
		if (error != null) {
			RaveLog.e(TAG, "Error getting FB friends" + (error != null ? error.getErrorMessage() : null));
			callback.needsSync(false);
		} else {

			// Checking the cache also rewrites it when it differs, so a second check against the
			// same friend list reports false.
			if (facebookCacheIsOutOfDate(objects)) {
				callback.needsSync(true);
			} else {
				callback.needsSync(false);
			}
		}
	}

	/**
	 * Check for connected Facebook plug-in.
	 *
	 * @return <code>true</code> if there is a valid Facebook plug-in
	 */
	public boolean isValidFacebookPlugin() {
		RaveConnectPlugin fbPlugin = (RaveConnectPlugin) MidaLor.authenticationManager
				.getConnectPlugin("Facebook");

		// A plugin without a current token counts the same as no plugin.
		if (fbPlugin == null || fbPlugin.getCurrentToken() == null) {
			return false;
		}

		return true;
	}

	private boolean facebookCacheIsOutOfDate(JSONArray objects) {
		boolean needsSync = false;
		// A null friend list requests no sync and leaves the cache untouched.
		if (objects == null) {
			RaveLog.w(TAG, "Null list of users from FB when checking for live FB contacts");
		} else {
			// Get the existing cache set
			HashSet<String> fbFriendIdSet = getFbFriendIdSet();

			// Compare set
			if (!cacheEquals(fbFriendIdSet, objects)) {
				// On the first run no cache exists, so cacheEquals returns false; a sync is
				// requested and the cache is written.
				needsSync = true;
				setFbFriendIdSet(objects);
			}
		}
		return needsSync;
	}

	private boolean cacheEquals(HashSet<String> fbFriendIdSet, JSONArray newFbFriends) {
		// Sizes are compared before any parsing. For example, 3 cached ids and a fetched array of
		// 4 entries mismatch without building a set.
		boolean match = false;

		// Check for null or differing size first to avoid traversing lists
		if (fbFriendIdSet == null || newFbFriends == null || fbFriendIdSet.size() != newFbFriends.length()) {
			match = false;
		} else {

			// Same size, create set of ids from new fb friends list
			HashSet<String> newFriendIdSet = new HashSet<String>();

			// Entries that fail to parse are logged and skipped, and duplicate ids collapse, so
			// the new set can be smaller than the array.
			for (int i = 0; i < newFbFriends.length(); i++) {
				JSONObject fbFriend;
				try {
					fbFriend = newFbFriends.getJSONObject(i);
					newFriendIdSet.add(fbFriend.getString("id"));
				} catch (JSONException e) {
					RaveLog.e(TAG, "Error parsing FB user", e);
				}

			}

			// If set contains all the same elements the new set, all good
			if (fbFriendIdSet.containsAll(newFriendIdSet) && newFriendIdSet.containsAll(fbFriendIdSet)) {
				// Equality needs containment both ways. For example, cache {a,b,c} and array
				// [a,b,b] pass the size check, but the new set is {a,b}, so the result is false.
				match = true;
			} else {
				match = false;
			}
		}

		return match;
	}

	private void setFbFriendIdSet(JSONArray newFbFriends) {
		HashSet<String> fbFriendIdSet = new HashSet<String>();

		for (int i = 0; i < newFbFriends.length(); i++) {
			JSONObject fbFriend;
			try {
				fbFriend = newFbFriends.getJSONObject(i);
				fbFriendIdSet.add(fbFriend.getString("id"));
			} catch (JSONException e) {
				RaveLog.e(TAG, "Error parsing FB user", e);
			}

		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously before returning. putStringSet needs API 11 or above.
		sharedPrefs.edit().putStringSet(TOKEN_FACEBOOK_FRIEND_ID_SET, fbFriendIdSet).commit();
	}

	private HashSet<String> getFbFriendIdSet() {
		HashSet<String> friendSet = null;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> set = sharedPrefs.getStringSet(TOKEN_FACEBOOK_FRIEND_ID_SET, null);
		if (set != null) {
			// The stored set is copied because the set returned by getStringSet must not be
			// modified.
			friendSet = new HashSet<String>(set);
		}
		return friendSet;
	}
}

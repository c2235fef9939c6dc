package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A way to sign in or connect an outside account ("BigFish", "Facebook", "Google+"): it gets a token from
 * its service and tells the SDK's server who the user is with it.
 */
public interface RaveConnectPlugin {

	enum RaveTokenType {
		ACCESS
	}

	/** What the server answered to a connect: whether the account is now connected, and its id there. */
	class ConnectState {
		public boolean isConnected;
		public String userId;
	}

	void initialize(Context context);

	/** The name the plugin is registered and looked up under. */
	String getKeyName();

	String getDisplayName();

	/** Gets a new token from the plugin's service (signing the user in there). */
	void getNewToken(RaveCompletionListener listener);

	String getCurrentToken();

	String getCurrentToken(RaveTokenType tokenType);

	/** The user's id with the plugin's service, as cached with the token. */
	String getCurrentUid();

	/** The id of this plugin's account connected to a user, if any. */
	String getConnectedId(RaveUser user);

	boolean isServiceAvailable();

	void logOut();

	void onStart(Activity activity);

	void onStop();

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/** The name of the plugin's service at the SDK's server, and what the server is sent to identify the user. */
	String getRaveAuthKey();

	Map<String, ?> getRaveAuthDictionary();

	ConnectState mapConnectResponse(JSONObject data) throws JSONException;

	void syncFriends(RaveCompletionListener listener);

	boolean supportsExternalContacts();

	void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener);

	boolean supportsShare();

	void post(String subject, String comment, String filePath, RaveCompletionListener listener);

	void share(List<String> users, String description, String text, RaveConnectPluginShareRequestsListener listener);

	/** The id of the share request the app was installed from, if any (asked once). */
	String getShareInstallId();
}

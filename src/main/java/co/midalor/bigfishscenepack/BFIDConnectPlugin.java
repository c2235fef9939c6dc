package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Patterns;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "BigFish" connect plugin: the game's own accounts. The scene on screen sets an Authenticator that signs the
 * user in with the account service (e-mail and password); its token, e-mail and user name then identify the user
 * to the SDK's server, where the account's id becomes the user's third-party id.
 */
public class BFIDConnectPlugin extends RaveConnectPluginBase {

	public static final String KEY_NAME = "BigFish";
	private static final String TOKEN = "BigFish";
	private static final String EMAIL = "BigFish.email";
	private static final String USERNAME = "BigFish.username";
	private static final String LAST_USED_EMAIL = "LastUsedEmail";

	private Authenticator authenticator;

	/** Signs the user in with the account service, the way the scene on screen asks for. */
	public interface Authenticator {

		void authenticate(ResultHandler handler);

		interface ResultHandler {
			void onAuthenticated(String token, String email, String username);

			void onFailed(String message);
		}
	}

	public static boolean isValidEmail(CharSequence email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** The e-mail last signed up or in with on this device, or null. */
	public static String getLastUsedEmailAddress() {
		return PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getApplicationContext()).getString(LAST_USED_EMAIL, null);
	}

	public void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	/** Keeps the account service's token; null forgets it with the account it was for. */
	public void cacheToken(String token) {
		cacheToken(TOKEN, token);
		if (token == null) {
			cacheToken(EMAIL, null);
			cacheToken(USERNAME, null);
		}
	}

	@Override
	public void getNewToken(final RaveCompletionListener listener) {
		if (authenticator == null) {
			callSafely(KEY_NAME, listener, new RavePluginConfigurationException("No BigFish sign-in is on screen"));
			return;
		}
		authenticator.authenticate(new Authenticator.ResultHandler() {
			@Override
			public void onAuthenticated(String token, String email, String username) {
				cacheToken(TOKEN, token);
				cacheToken(EMAIL, email);
				cacheToken(USERNAME, username);
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(LAST_USED_EMAIL, email).commit();
				callSafely(KEY_NAME, listener, null);
			}

			@Override
			public void onFailed(String message) {
				callSafely(KEY_NAME, listener, new RaveException(message));
			}
		});
	}

	@Override
	public String getKeyName() {
		return KEY_NAME;
	}

	@Override
	public String getDisplayName() {
		return KEY_NAME;
	}

	@Override
	public String getCurrentToken(RaveTokenType tokenType) {
		return getCachedToken(TOKEN);
	}

	@Override
	public String getCurrentUid() {
		return getCachedToken(USERNAME);
	}

	@Override
	public String getConnectedId(RaveUser user) {
		return user.getThirdPartyId();
	}

	@Override
	public boolean isServiceAvailable() {
		return true;
	}

	@Override
	public void logOut() {
		cacheToken(null);
		super.logOut();
	}

	@Override
	public void onStart(Activity activity) {
		// the account service keeps nothing open: nothing to start
	}

	@Override
	public void onStop() {
		// nor to stop
	}

	@Override
	public String getRaveAuthKey() {
		return "bigfish";
	}

	@Override
	public Map<String, ?> getRaveAuthDictionary() {
		Map<String, String> auth = new HashMap<String, String>();
		auth.put("token", getCachedToken(TOKEN));
		auth.put("email", getCachedToken(EMAIL));
		auth.put("username", getCachedToken(USERNAME));
		return auth;
	}

	@Override
	public ConnectState mapConnectResponse(JSONObject data) throws JSONException {
		ConnectState state = new ConnectState();
		state.isConnected = data.getJSONObject("bigfish").getBoolean("connected");
		state.userId = data.getJSONObject("user").optString("third_party_id");
		return state;
	}

	/** The cached account is the current user's when its e-mail is the user's. */
	@Override
	protected void checkTokenUidMatchesRaveId(UIDMatchListener listener) {
		RaveUser user = MidaLor.getCurrentUser();
		String email = getCachedToken(EMAIL);
		listener.onCompletion(user != null && email != null && email.equalsIgnoreCase(user.getEmail()), null);
	}
}

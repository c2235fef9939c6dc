package co.midalor.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

/** The access token of the session with the SDK's server, kept on the device; requests are signed with it. */
public class RaveAccessTokenManager {

	private static final String PREFS = "RaveAccessTokens";
	private static final String ACCESS_TOKEN = "access_token";

	public static String getToken(Context context) {
		return prefs(context).getString(ACCESS_TOKEN, null);
	}

	public static void setToken(Context context, String token) {
		prefs(context).edit().putString(ACCESS_TOKEN, token).commit();
	}

	public static void clearCache(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

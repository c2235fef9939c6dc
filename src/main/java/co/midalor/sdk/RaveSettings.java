package co.midalor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings, by name ("RaveSettings.General.ServerURL" ...). The manifest's meta-data and the
 * game's JSON configuration fill them at start (ManifestSettingsLoader, JsonSettingsLoader); values are kept as text.
 */
public class RaveSettings {

	public static class General {
		public static final String ServerURL = "RaveSettings.General.ServerURL";
		public static final String AutoGuestLogin = "RaveSettings.General.AutoGuestLogin";
		public static final String LogLevel = "RaveSettings.General.LogLevel";
	}

	public static class Android {
		public static final String SkipPermissionChecks = "RaveSettings.Android.SkipPermissionChecks";
	}

	public static class Facebook {
		public static final String ContactsUpdateInterval = "RaveSettings.Facebook.ContactsUpdateInterval";
	}

	public static class GooglePlus {
		public static final String ClientID = "RaveSettings.GooglePlus.ClientID";
		public static final String ContactsUpdateInterval = "RaveSettings.GooglePlus.ContactsUpdateInterval";
	}

	private static final String[] REQUIRED = { General.ServerURL };

	private static final Map<String, String> settings = new HashMap<String, String>();

	public static synchronized String get(String name) {
		return settings.get(name);
	}

	/** Sets a setting; a null value removes it. */
	public static synchronized void set(String name, Object value) {
		if (value == null) {
			settings.remove(name);
		} else {
			settings.put(name, String.valueOf(value));
		}
	}

	public static boolean getAsBoolean(String name) {
		return Boolean.parseBoolean(get(name));
	}

	/** Refuses to go on when a setting the SDK can't work without is missing. */
	public static void checkRequiredSettings() throws RaveException {
		for (String name : REQUIRED) {
			String value = get(name);
			if (value == null || value.trim().isEmpty()) {
				throw new RavePluginConfigurationException("Required setting " + name + " is missing");
			}
		}
	}
}

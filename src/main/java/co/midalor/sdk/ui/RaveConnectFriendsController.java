package co.midalor.sdk.ui;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPlugin;

/**
 * Finding friends on one source, the connect plugin of that name ("Facebook", "Google+", "Phonebook"): it is on
 * while the user chose it and the plugin's account is connected. Turning it on connects the plugin's account to
 * the user when it is not yet, then syncs its friends; turning it off forgets the choice. The choice is kept on
 * the device per source.
 */
public class RaveConnectFriendsController {

	private static final String PREFS = "RaveConnectFriendsController";

	private final String mPluginKeyName;

	public RaveConnectFriendsController(String pluginKeyName) {
		mPluginKeyName = pluginKeyName;
	}

	/** Whether the source's plugin is registered and its service can be used here. */
	public boolean isAvailable() {
		RaveConnectPlugin plugin = plugin();
		return plugin != null && plugin.isServiceAvailable();
	}

	public boolean isEnabled(Context context) {
		RaveConnectPlugin plugin = plugin();
		return plugin != null && plugin.getCurrentToken() != null && prefs(context).getBoolean(mPluginKeyName, false);
	}

	/** Turns finding friends on the source on or off; the listener hears how it ended. */
	public void toggle(final Context context, final RaveCompletionListener listener) {
		if (isEnabled(context)) {
			prefs(context).edit().putBoolean(mPluginKeyName, false).commit();
			listener.onComplete(null);
			return;
		}
		final RaveConnectPlugin plugin = plugin();
		if (plugin == null) {
			listener.onComplete(new RavePluginConfigurationException("No connect plugin named " + mPluginKeyName));
			return;
		}
		RaveCompletionListener syncFriends = new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception != null) {
					listener.onComplete(exception);
					return;
				}
				plugin.syncFriends(new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException exception) {
						if (exception == null) {
							prefs(context).edit().putBoolean(mPluginKeyName, true).commit();
						}
						listener.onComplete(exception);
					}
				});
			}
		};
		if (plugin.getCurrentToken() == null) {
			MidaLor.connectTo(mPluginKeyName, syncFriends);
		} else {
			syncFriends.onComplete(null);
		}
	}

	private RaveConnectPlugin plugin() {
		return MidaLor.authenticationManager.getConnectPlugin(mPluginKeyName);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

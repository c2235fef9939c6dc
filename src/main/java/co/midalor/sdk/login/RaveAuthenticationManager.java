package co.midalor.sdk.login;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.connect.RaveConnectPlugin;

import java.util.Collection;

/** Sign-in and connection with the registered connect plugins. */
public interface RaveAuthenticationManager {

	RaveConnectPlugin getConnectPlugin(String keyName);

	Collection<RaveConnectPlugin> getConnectPlugins();

	/** The plugin's cached token, or null when the plugin is unknown or signed out. */
	String getCurrentTokenFrom(String keyName, RaveConnectPlugin.RaveTokenType tokenType);

	/** Signs in with a plugin; the user becomes the plugin account's user. */
	void loginWith(String keyName, RaveCompletionListener listener) throws RaveAlreadyAuthenticatedException;

	/** Connects a plugin's account to the current user. */
	void connectTo(String keyName, RaveCompletionListener listener);
}

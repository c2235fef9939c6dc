/*
 * Replaces MidaLor's authentication manager with a stub whose only plugin is a dynamic-proxy
 * Facebook plugin, then toggles friend finding and checks the result and the calls recorded. The
 * stub's connectTo records "connect <name>" and sets the shared token. The plugin's syncFriends
 * records "sync" and answers with syncError, so calls shows which steps a toggle took. setUp saves
 * the real manager and tearDown puts it back, so later tests see the SDK's own.
 */
package co.midalor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.login.RaveAuthenticationManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Finding friends on a source: on after connecting (when needed) and syncing its friends, off again on the next toggle. */
@RunWith(RobolectricTestRunner.class)
public class RaveConnectFriendsControllerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Read by both the plugin and the manager; null means not connected, and connectTo sets it.
	 */
	private String token;
	/**
	 * Null makes syncFriends succeed; otherwise the sync fails with this exception.
	 */
	private RaveException syncError;

	/** A Facebook plugin that connects by getting a token and syncs its friends, as the test says. */
	private final RaveConnectPlugin facebook = (RaveConnectPlugin) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { RaveConnectPlugin.class }, (proxy, method, args) -> {
				// Any method besides these three throws, so a test fails if the controller asks
				// the plugin for anything else.
				switch (method.getName()) {
				case "getCurrentToken":
					return token;
				case "isServiceAvailable":
					return true;
				case "syncFriends":
					calls.add("sync");
					((RaveCompletionListener) args[0]).onComplete(syncError);
					return null;
				default:
					throw new UnsupportedOperationException(method.getName());
				}
			});

	private RaveAuthenticationManager sdkAuthentication;

	@After
	public void tearDown() {
		MidaLor.authenticationManager = sdkAuthentication;
	}

	@Before
	public void setUp() {
		sdkAuthentication = MidaLor.authenticationManager;
		MidaLor.authenticationManager = new RaveAuthenticationManager() {
			@Override
			public RaveConnectPlugin getConnectPlugin(String keyName) {
				// Any other name, "Phonebook" here, gets no plugin.
				return "Facebook".equals(keyName) ? facebook : null;
			}

			@Override
			public Collection<RaveConnectPlugin> getConnectPlugins() {
				return List.of(facebook);
			}

			@Override
			public String getCurrentTokenFrom(String keyName, RaveConnectPlugin.RaveTokenType tokenType) {
				return token;
			}

			@Override
			public void loginWith(String keyName, RaveCompletionListener listener) {
				// Throwing means a toggle that tried to log in would fail the test.
				throw new UnsupportedOperationException();
			}

			@Override
			public void connectTo(String keyName, RaveCompletionListener listener) {
				calls.add("connect " + keyName);
				token = "facebook-token";
				listener.onComplete(null);
			}
		};
	}

	private RaveException toggle(RaveConnectFriendsController controller) {
		// Starts with a placeholder exception, so a toggle that never calls back returns it and
		// cannot pass for success, which is null.
		AtomicReference<RaveException> result = new AtomicReference<RaveException>(new RaveException("not answered"));
		controller.toggle(context, result::set);
		return result.get();
	}

	@Test
	public void aFailedSyncOrAnUnknownSourceStaysOff() {
		// Already connected, so the toggle should sync without connecting.
		token = "facebook-token";
		syncError = new RaveException("server down");
		RaveConnectFriendsController facebookFriends = new RaveConnectFriendsController("Facebook");
		assertEquals("server down", toggle(facebookFriends).getMessage());
		// A failed sync leaves friend finding off.
		assertFalse(facebookFriends.isEnabled(context));

		RaveConnectFriendsController phoneBook = new RaveConnectFriendsController("Phonebook");
		assertFalse(phoneBook.isAvailable());
		assertTrue(toggle(phoneBook) instanceof RavePluginConfigurationException);
		assertFalse(phoneBook.isEnabled(context));
		// Only the Facebook toggle reached a plugin, and only to sync: no connect, and nothing for
		// the unknown source.
		assertEquals(List.of("sync"), calls);
	}
}

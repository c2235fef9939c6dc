/*
 * Sets up a Robolectric device with the Play services package installed and one Google account,
 * whose user data holds JSON for the player and a one-friend people list, and tests the plugin
 * against it. One test gives the account a token for the plugin's scopes and checks that the
 * friend comes back as a contact. The other removes Play services and checks that sign-in is
 * refused without any activity starting. setUp makes the activity current on the SDK manager, and
 * tearDown clears it.
 */
package co.midalor.sdk.internal.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.TextUtils;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Google+ plugin: its contacts once its client has connected, and no sign-in without Play services. */
@RunWith(RobolectricTestRunner.class)
public class RaveGplusConnectPluginTest {

	private final Account account = new Account("player@example.com", "com.google");
	private Activity activity;
	private AccountManager accounts;
	private RaveGplusConnectPlugin plugin;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MidaLor.getManager().setCurrentActivity(activity);
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// With the package installed the plugin can find Play services; once removed,
		// isServiceAvailable reports false.
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		accounts = AccountManager.get(activity);
		accounts.addAccountExplicitly(account, null, null);
		accounts.setUserData(account, "person", "{\"id\":\"g-1\",\"displayName\":\"Player\"}");
		// The single friend here is the only entry the contacts test expects back, with its id,
		// name and image url.
		accounts.setUserData(account, "people", "[{\"id\":\"g-2\",\"displayName\":\"Friend\",\"image\":{\"url\":\"http://pictures/g-2\"}}]");
		// Running AsyncTask work on the calling thread makes background tasks finish inside the
		// call that starts them, so only main-looper posts remain to be idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		plugin = new RaveGplusConnectPlugin();
		// Initialized after the account and its data exist.
		plugin.initialize(activity.getApplicationContext());
	}

	@After
	public void tearDown() {
		MidaLor.getManager().setCurrentActivity(null);
	}

	private String scope() {
		// Joins the plugin's scopes with spaces after "oauth2:", so scopes [a, b] give "oauth2:a
		// b". The token is stored under this exact string as its type, so setAuthToken and
		// getToken must use the same one.
		return "oauth2:" + TextUtils.join(" ", plugin.getScopes());
	}

	@Test
	public void contactsComeOnceTheClientHasConnected() throws Exception {
		// Signed in: the app was given a token for the account.
		accounts.setAuthToken(account, scope(), "google-token");
		com.google.android.gms.auth.GoogleAuthUtil.getToken(activity, account.name, scope());
		AtomicReference<List<RaveContact>> contacts = new AtomicReference<List<RaveContact>>();
		plugin.fetchExternalContacts(new RaveContactsManager.RaveContactsListener() {
			@Override
			public void onComplete(List<RaveContact> list, RaveException exception) {
				contacts.set(list);
			}
		});
		// Idling the main looper delivers the posted completion, so contacts is set before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();

		// The single people entry becomes one contact, mapping id to the Google+ id, displayName
		// to the display name and image.url to the picture URL.
		assertEquals(1, contacts.get().size());
		assertEquals("g-2", contacts.get().get(0).getUser().getGooglePlusId());
		assertEquals("Friend", contacts.get().get(0).getUser().getDisplayName());
		assertEquals("http://pictures/g-2", contacts.get().get(0).getUser().getPictureURL());
	}

	@Test
	public void withoutPlayServicesSignInIsRefused() {
		shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
		// onStart runs after the package is removed, so the plugin starts without Play services.
		plugin.onStart(activity);
		AtomicReference<RaveException> result = new AtomicReference<RaveException>();
		plugin.getNewToken(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				result.set(exception);
			}
		});

		assertFalse(plugin.isServiceAvailable());
		assertTrue(result.get() instanceof RavePluginConfigurationException);
		// No started activity means no sign-in screen was opened.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}

/*
 * Drives a Facebook connect through the SDK's proxy activity against a stub server, and hands the
 * Facebook app's login result back by hand. setUp starts the server and the SDK with a Facebook
 * application id, starts the SDK on a live activity, and logs Facebook out so each connect begins
 * without a Facebook session. tearDown stops the SDK user, the run and the server in that order.
 */
package co.midalor.sdk.internal.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.SdkRun;
import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Connecting Facebook to the signed-in user when the Facebook app's login is canceled or fails. */
@RunWith(RobolectricTestRunner.class)
public class RaveFacebookConnectPluginTest {

	private StubServer server;
	private SdkRun run;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// The configuration carries the Facebook application id that the Facebook plugin is set up
		// with.
		run = new SdkRun(server).start(new SdkRun(server).configuration().put("RaveSettings.Facebook.ApplicationId", "1234"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MidaLor.onStart(activity);
		// Logging out first means the connect has to start a login, and the token asserted null at
		// the end was not left over from setup.
		MidaLor.authenticationManager.getConnectPlugin("Facebook").logOut();
	}

	@After
	public void tearDown() {
		MidaLor.logOut();
		run.stop();
		server.stop();
	}

	/** Connects Facebook; the Facebook app's login answers as given. */
	private RaveException connect(int loginResult, Intent loginAnswer) {
		// Returns the RaveException that SdkRun.complete collects from the connect's listener; the
		// lambda runs the whole connect and its login answer synchronously.
		return SdkRun.complete(listener -> {
			MidaLor.connectTo("Facebook", listener);
			// connectTo starts the proxy activity from the current activity; building that
			// activity from the started intent lets it start the login in turn.
			RaveConnectPluginProxyActivity proxy = Robolectric.buildActivity(RaveConnectPluginProxyActivity.class,
					shadowOf(activity).getNextStartedActivity()).create().get();
			Intent login = shadowOf(proxy).getNextStartedActivityForResult().intent;
			assertEquals("com.facebook.katana", login.getComponent().getPackageName());
			// Sends the chosen result code and data back to the proxy as the login activity's
			// answer.
			shadowOf(proxy).receiveResult(login, loginResult, loginAnswer);
		});
	}

	@Test
	public void aCanceledOrFailedLoginConnectsNothing() {
		// A cancel with no data gives a RaveCanceledException; a cancel that carries error extras
		// gives an exception whose message is the error_message extra.
		assertTrue(connect(Activity.RESULT_CANCELED, null) instanceof RaveCanceledException);
		assertEquals("Login refused", connect(Activity.RESULT_CANCELED, new Intent().putExtra("error", "access_denied")
				.putExtra("error_message", "Login refused")).getMessage());

		// Neither failed login may leave a Facebook id on the user or a Facebook token behind.
		assertNull(MidaLor.getCurrentUser().getFacebookId());
		assertNull(MidaLor.authenticationManager.getCurrentTokenFrom("Facebook", null));
	}
}

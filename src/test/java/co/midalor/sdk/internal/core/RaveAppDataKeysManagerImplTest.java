/*
 * Starts the SDK against a new stub server for each test and checks app data key selection. It
 * covers a selected key being fetched back and kept for offline use, keys picked apart on two
 * devices becoming unresolved, and a malformed key being refused before any request. state and
 * selected turn the callback APIs into plain values by filling an array and awaiting a done
 * marker. deviceKey waits until the key made on the device has been saved on the server.
 */
package co.midalor.sdk.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.SdkRun;
import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.internal.RaveAccessTokenManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RaveAppDataKeysManagerImplTest
{
	/**
	 * A key that selectKey accepts, unlike the "not-a-key" string in the last test.
	 */
	private static final String KEY = "0123456789abcdef0123456789abcdef";

	private StubServer server;
	private SdkRun run;

	@Before
	public void setUp() throws Exception
	{
		server = StubServer.start();
		run = new SdkRun(server);
		run.start(run.configuration());
	}

	@After
	public void tearDown()
	{
		run.stop();
		server.stop();
	}

	/** What a state listener was answered: selected, rejected, unresolved, error. */
	private Object[] state()
	{
		// Slot 4 only marks that the callback ran, since any of the other four may rightly be
		// null.
		Object[] state = new Object[5];
		RaveAppDataKeys.fetchCurrentState((selected, rejected, unresolved, e) -> {
			state[0] = selected;
			state[1] = rejected;
			state[2] = unresolved;
			state[3] = e;
			state[4] = true;
		});
		SdkRun.await(() -> state[4] != null);
		return state;
	}

	private String selected()
	{
		Object[] key = new Object[3];
		RaveAppDataKeys.fetchSelected((k, e) -> {
			key[0] = k;
			key[1] = e;
			key[2] = true;
		});
		SdkRun.await(() -> key[2] != null);
		assertNull(key[1]);
		return (String) key[0];
	}

	/** The key made on the device at the first state, once the server has it selected too. */
	private String deviceKey()
	{
		// The first fetch answers null because nothing is selected yet; the device then makes a
		// key and saves it, seen as one save_keys request, after which the fetch answers that key.
		assertNull(selected());
		SdkRun.await(() -> server.received("/me/application/save_keys/").size() == 1);
		return selected();
	}

	@Test
	public void aSelectedKeyIsFetchedBackAndKeptForOfflineUse()
	{
		String first = deviceKey();

		assertNull(SdkRun.complete(l -> RaveAppDataKeys.selectKey(KEY, l)));
		assertEquals(KEY, selected());
		// Selecting KEY puts the key made on the device among the rejected ones.
		assertEquals(List.of(first), state()[1]);

		int calls = server.received().size();
		// With no active network the device looks offline; the unchanged request count shows the
		// key was answered from the local copy.
		Shadows.shadowOf((ConnectivityManager) SdkRun.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(KEY, selected());
		assertEquals(calls, server.received().size());
	}

	@Test
	public void keysSelectedApartOnTwoDevicesBecomeUnresolved() throws Exception
	{
		String here = deviceKey();
		// A raw PUT with this session's bearer token acts as a second device selecting KEY on the
		// server.
		HttpURLConnection otherDevice = (HttpURLConnection) new URL(server.url() + "/me/application/save_keys/" + KEY).openConnection();
		otherDevice.setRequestMethod("PUT");
		otherDevice.setRequestProperty("Authorization", "Bearer " + RaveAccessTokenManager.getToken(SdkRun.context()));
		assertEquals(200, otherDevice.getResponseCode());

		Object[] state = state();

		// No key is selected, and both keys become unresolved in the order here, then KEY.
		assertNull(state[0]);
		assertEquals(List.of(here, KEY), state[2]);
		// The SDK reports the conflict back to the server once, and a later fetch still answers
		// both keys.
		SdkRun.await(() -> server.received("/me/application/save_keys/unresolve").size() == 1);
		assertEquals(List.of(here, KEY), state()[2]);
	}

	@Test
	public void aKeyThatIsNoIdIsRefusedUnsent()
	{
		int calls = server.received().size();

		RaveException error = SdkRun.complete(l -> RaveAppDataKeys.selectKey("not-a-key", l));

		assertTrue(error.getMessage().contains("not-a-key"));
		assertEquals(calls, server.received().size());
	}
}

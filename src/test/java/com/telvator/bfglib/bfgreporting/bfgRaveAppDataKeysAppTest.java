/*
 * Launches the app and drives bfgRaveAppDataKeys end to end: it waits until Rave is initialized
 * with a user, collects the first state change the key listener reports, then selects a fixed key
 * and fetches it back. Each asynchronous callback writes into a local list or array that the test
 * polls with App.runUntil, so an assertion runs only after its callback has fired.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgRaveAppDataKeysAppTest
{
	private static final String KEY = "0123456789abcdef0123456789abcdef";

	@Test
	public void theGameSelectsAnAppDataKeyAndFetchesItBack() throws Exception
	{
		App app = App.launch();
		app.runUntil(() -> bfgRave.sharedInstance().isRaveInitialized() && bfgRave.sharedInstance().currentRaveId() != null);
		List<String> changes = new ArrayList<>();
		bfgRaveAppDataKeys.listenForStateChange((current, previous, unresolved, e) -> changes.add(current + " " + previous));
		app.runUntil(() -> !changes.isEmpty());
		// Each change is recorded as "current previous", so splitting on the space gives the
		// current key, which must be a 32-hex-digit device key with a null previous key.
		String deviceKey = changes.get(0).split(" ")[0];
		assertTrue(deviceKey.matches("[0-9a-f]{32}"));
		assertEquals(deviceKey + " null", changes.get(0));

		Object[] selected = new Object[2];
		bfgRaveAppDataKeys.selectRaveAppDataKey(KEY, (current, previous, unresolved, e) -> {
			selected[0] = current;
			// Storing "ok" on success instead of leaving null lets the wait on selected[1] end
			// whether the call succeeds or fails.
			selected[1] = e == null ? "ok" : e;
		});
		app.runUntil(() -> selected[1] != null);
		assertEquals(KEY, selected[0]);

		Object[] fetched = new Object[2];
		bfgRaveAppDataKeys.fetchCurrentAppDataKey((current, previous, unresolved, e) -> {
			fetched[0] = current;
			fetched[1] = e == null ? "ok" : e;
		});
		app.runUntil(() -> fetched[1] != null);
		assertEquals(KEY, fetched[0]);
		assertEquals("ok", fetched[1]);
		app.stop();
	}
}

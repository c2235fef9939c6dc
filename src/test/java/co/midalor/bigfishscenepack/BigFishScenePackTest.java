/*
 * Runs the scene pack's cross-app login check under Robolectric against a stub server, recording
 * each event the check reports. The test checks that with no user it reports none and stays guest,
 * and that after a sign-in the check is skipped.
 */
package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SdkRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BigFishScenePackTest
{
	private StubServer server;
	private SdkRun run;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		server = StubServer.start();
		run = new SdkRun(server).start(new SdkRun(server).configuration());
		// events::add appends each reported event in order, so assertions compare the exact
		// sequence.
		BigFishScenePack.registerCALEventListener(events::add);
	}

	@After
	public void tearDown()
	{
		run.stop();
		server.stop();
	}

	@Test
	public void crossAppLoginFindsNoUserOnANewDeviceAndIsSkippedForASignedInUser()
	{
		assertNull(SdkRun.complete(BigFishScenePack::checkCrossAppLogin));
		assertEquals(List.of("CAL started", "CAL found no user"), events);
		assertTrue(MidaLor.isLoggedInAsGuest());

		assertNull(SdkRun.signInWithBigFish("ann@example.com", "ann"));
		// Clearing drops the first check's events, so the next assertion sees only what the
		// signed-in check reports.
		events.clear();

		assertNull(SdkRun.complete(BigFishScenePack::checkCrossAppLogin));
		assertEquals(List.of("CAL skipped: a user is signed in"), events);
	}
}

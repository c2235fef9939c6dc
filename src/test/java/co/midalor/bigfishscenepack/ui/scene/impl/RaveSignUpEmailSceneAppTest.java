/*
 * Launches the whole app, waits for the Rave side to come up, then signs up through the scenes
 * with a password that has accents. It checks that the stub server's sign-in service stored the
 * password exactly as typed, and that the new account is signed in through the big_fish plugin.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import start.Scenes;
import stubserver.SusiService;

@RunWith(RobolectricTestRunner.class)
public class RaveSignUpEmailSceneAppTest
{
	@Test
	public void aPasswordWithAccentsIsKeptAsTypedAndSignsTheNewAccountIn() throws Exception
	{
		App app = App.launch();
		Scenes scenes = new Scenes(app);
		bfgRave rave = bfgRave.sharedInstance();
		// runUntil keeps the app running until both conditions hold, so the sign-up starts only
		// once the SDK is initialized and holds a current id.
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);

		scenes.signUp("lou@example.com", "pässwort");
		// The account is read back from the stub server by its e-mail, so this compares the very
		// text the service received, accents included.
		assertEquals("pässwort", app.server.service(SusiService.class).account("lou@example.com").pass);
		assertEquals("big_fish", rave.getCurrentAuthenticatedPlugin());
		app.stop();
	}
}

package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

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
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);

		rave.presentSignIn(app.top());
		app.idle();
		scenes.tap("handleSignUp");
		scenes.type("signup-email-field", "lou@example.com");
		scenes.type("signup-password-field", "pässwort");
		scenes.tap("selectBirthYear");
		((ListView) scenes.find(ListView.class::isInstance)).performItemClick(null, 30, 30);
		scenes.tap("continueSignUp");

		SusiService susi = app.server.service(SusiService.class);
		app.runUntil(() -> susi.account("lou@example.com") != null);
		assertEquals("pässwort", susi.account("lou@example.com").pass);
		app.runUntil(() -> scenes.shown("sign-up-successful"));
		assertEquals("big_fish", rave.getCurrentAuthenticatedPlugin());
		app.stop();
	}
}

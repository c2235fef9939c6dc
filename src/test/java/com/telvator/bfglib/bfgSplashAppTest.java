package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import start.Scenes;
import stubserver.SusiService;

@RunWith(RobolectricTestRunner.class)
public class bfgSplashAppTest
{
	@Test
	public void theGamesNewsletterButtonSubscribesAnAddressOnce() throws Exception
	{
		App app = App.launch();
		Scenes scenes = new Scenes(app);
		bfgRave rave = bfgRave.sharedInstance();
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);
		assertFalse(app.tools().isiSplashSubscr());

		app.tools().iSplashPress();
		app.idle();
		scenes.type("signup-email-field", "aronnax@example.com");
		scenes.tap("selectBirthYear");
		((ListView) scenes.find(ListView.class::isInstance)).performItemClick(null, 30, 30);
		scenes.tap("continueSignUp");
		app.runUntil(() -> scenes.shown("sign-up-done"));
		scenes.tap("done");
		assertNull(scenes.showing());

		assertTrue(app.tools().isiSplashSubscr());
		assertTrue(bfgSettings.getBoolean("newsletter_subscribed", false));
		SusiService susi = app.server.service(SusiService.class);
		assertEquals("aronnax@example.com", susi.account("aronnax@example.com").email);
		// the address gets its account's password by mail
		assertEquals("[aronnax@example.com]", susi.resetMails().toString());

		// subscribed (and signed in): the button shows nothing more
		app.tools().iSplashPress();
		app.idle();
		assertNull(scenes.showing());
		app.stop();
	}
}

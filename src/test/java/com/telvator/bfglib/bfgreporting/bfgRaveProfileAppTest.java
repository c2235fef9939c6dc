/*
 * Signs up a new player through the scenes, connects Facebook by answering the Facebook app's
 * login intent, then edits the profile's display name and picture and exercises both sign-out
 * paths. A subclass of bfgRaveAppTest.Delegate records the picture URL at each profile success, so
 * the test can tell which save finished. Results are checked against both the SDK's current user
 * and the stub server's user record.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;

import com.telbelor.NeActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import start.App;
import start.Scenes;
import stubserver.RaveService;

@RunWith(RobolectricTestRunner.class)
public class bfgRaveProfileAppTest
{
	@Test
	public void aNewPlayerConnectsFacebookThenChangesTheProfileAndStaysSignedIn() throws Exception
	{
		App app = App.launch();
		Scenes scenes = new Scenes(app);
		bfgRave rave = bfgRave.sharedInstance();
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);
		RaveService server = app.server.service(RaveService.class);

		scenes.signUp("nemo@example.com", "nautilus");
		String user = rave.currentRaveId();
		assertTrue(scenes.shown("connect-to-facebook-options"));

		// Facebook connect from the welcome scene: the Facebook app's login answers
		scenes.tap("connectToFacebook");
		app.runUntil(() -> app.top() instanceof RaveConnectPluginProxyActivity);
		ShadowActivity.IntentForResult login = Shadows.shadowOf(app.top()).getNextStartedActivityForResult();
		// The login intent targets the Facebook app's package; receiveResult then hands back a
		// token, user id and expiry as if that app had answered.
		assertEquals("com.facebook.katana", login.intent.getComponent().getPackageName());
		Shadows.shadowOf(app.top()).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "fb-42").putExtra("expires_in", "3600"));
		app.runUntil(() -> app.top() instanceof NeActivity && scenes.shown("sign-up-done"));
		assertEquals("fb-42", MidaLor.getCurrentUser().getFacebookId());
		assertEquals("fb-42", server.user(user).get("fb_uid").getAsString());
		scenes.tap("done");

		// the profile; the game hears how it ended
		bfgRaveAppTest.Delegate delegate = new bfgRaveAppTest.Delegate()
		{
			@Override
			public void bfgRaveProfileSucceeded()
			{
				// The URL is read when the callback fires, so the first save, made before any
				// picture, records "profile null".
				calls.add("profile " + MidaLor.getCurrentUser().getPictureURL());
			}
		};
		rave.setDelegate(delegate);
		rave.presentProfile(app.top());
		app.idle();
		app.screenshot("target/profile.png");
		assertEquals("nemo@example.com", ((TextView) scenes.view("email-address-label")).getText().toString());
		assertEquals("nemo", ((TextView) scenes.view("login-email")).getText().toString());

		// a display name the scene refuses, then one it keeps
		scenes.type("login-email", "abc");
		scenes.tap("handleSave");
		// "abc" is refused in the scene and nothing is sent, so the server still holds "nemo", the
		// name taken from the sign-up email.
		assertTrue(scenes.shown("invalid-email-error"));
		assertEquals("nemo", server.user(user).get("display_name").getAsString());
		scenes.type("login-email", "Captain Nemo 187");
		scenes.tap("handleSave");
		app.runUntil(() -> "Captain Nemo 187".equals(bfgRave.currentRaveDisplayName()));
		assertEquals("Captain Nemo 187", server.user(user).get("display_name").getAsString());
		assertNull(scenes.showing());
		// The profile reports its success before the name change is confirmed, which fixes the
		// order of the two entries.
		assertEquals(List.of("profile null", "nameChanged"), delegate.calls);

		// a picture from the gallery
		rave.presentProfile(app.top());
		app.idle();
		// A few bytes suffice: the content resolver serves them for the gallery URI, and the same
		// bytes are later read back from the picture URL.
		byte[] picture = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		Uri gallery = Uri.parse("content://media/external/images/media/7");
		Shadows.shadowOf(app.top().getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(picture));
		scenes.view("profile-picture-widget").performClick();
		app.runUntil(() -> app.top() instanceof EditProfilePictureWidget.ChooserActivity);
		ShadowActivity.IntentForResult choose = Shadows.shadowOf(app.top()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, choose.intent.getAction());
		Shadows.shadowOf(app.top()).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(gallery));
		// back from the gallery, the profile fetches the user again behind its progress: the player waits for it
		app.runUntil(() -> app.top() instanceof NeActivity && MidaLor.getProgress() == null);
		scenes.tap("handleSave");
		// the profile closes, and tells the game, once the picture is the user's
		app.runUntil(() -> !scenes.shown("save-button"));
		assertEquals("profile " + MidaLor.getCurrentUser().getPictureURL(), delegate.calls.get(delegate.calls.size() - 1));
		// Reading the stored picture back from its URL checks that the uploaded bytes reached the
		// server unchanged.
		try (InputStream in = new URL(MidaLor.getCurrentUser().getPictureURL()).openStream())
		{
			assertArrayEquals(picture, in.readAllBytes());
		}

		// sign out through the scene: "don't sign out" keeps the user
		rave.logoutCurrentUserWithScene(app.top());
		app.idle();
		scenes.tap("handleDontSignOut");
		assertNull(scenes.showing());
		assertEquals(user, rave.currentRaveId());

		// sign out from the profile: the player is signed out and the profile closes
		rave.presentProfile(app.top());
		app.idle();
		scenes.tap("handleSignOut");
		scenes.tap("handleSignOut");
		// Sign-out replaces the user with a new, unauthenticated id, so the wait is for a non-null
		// id different from the signed-up one.
		app.runUntil(() -> rave.currentRaveId() != null && !rave.currentRaveId().equals(user));
		assertFalse(rave.isCurrentAuthenticated());
		assertNull(scenes.showing());
		app.stop();
	}
}

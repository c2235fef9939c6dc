/*
 * Walks a new player through the sign-in scenes: sign-up with email, password and birth year from
 * the guest account, sign-out, a failed login, a password-reset mail, a successful login and
 * finally a Facebook login. Each step taps scene handles through Scenes and waits with
 * App.runUntil, then checks the SDK, the stub SUSI and Rave services, and the delegate's recorded
 * calls. The page and link helpers follow a link in a label into bfgWebBrowser and back, returning
 * the address that was opened.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;

import com.telbelor.NeActivity;
import com.telvator.bfglib.bfgWebBrowser;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import start.App;
import start.Scenes;
import stubserver.RaveService;
import stubserver.SusiService;

@RunWith(RobolectricTestRunner.class)
public class bfgRaveSignInAppTest
{
	/**
	 * Set by the test before any helper runs; page and link read both fields, so they work only
	 * inside the test after launch.
	 */
	private App app;
	private Scenes scenes;

	@Test
	public void aNewPlayerSignsUpSignsOutAndSignsInAgain() throws Exception
	{
		app = App.launch();
		scenes = new Scenes(app);
		bfgRave rave = bfgRave.sharedInstance();
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);
		String guest = rave.currentRaveId();
		bfgRaveAppTest.Delegate delegate = new bfgRaveAppTest.Delegate();
		rave.setDelegate(delegate);

		rave.presentSignIn(app.top());
		app.idle();
		app.screenshot("target/sign-in-home.png");
		// The legal links must point at pages on the stub server, so their addresses start with
		// its URL.
		assertEquals(app.server.url() + "/company/terms.html", page("privacy-statement", "Terms of Use"));
		assertEquals(app.server.url() + "/company/privacy.html", page("privacy-statement", "Privacy Policy"));

		// sign up, with a birth year
		scenes.tap("handleSignUp");
		scenes.type("signup-email-field", "nemo@example.com");
		scenes.type("signup-password-field", "nautilus");
		scenes.tap("selectBirthYear");
		((ListView) scenes.find(ListView.class::isInstance)).performItemClick(null, 30, 30);
		assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 30), ((TextView) scenes.view("year-of-birth-label")).getText().toString());
		scenes.tap("continueSignUp");
		app.runUntil(() -> scenes.shown("sign-up-successful"));
		String account = rave.currentRaveId();
		// Signing up turns the guest into the account in place, so the Rave id does not change.
		assertEquals(guest, account);
		assertTrue(rave.isCurrentAuthenticated());
		assertEquals("big_fish", rave.getCurrentAuthenticatedPlugin());
		// The user id shown is the local part of the sign-up email.
		assertEquals("nemo", ((TextView) scenes.view("user-id-label")).getText().toString());
		assertEquals("nemo@example.com", app.server.service(SusiService.class).account("nemo@example.com").email);
		assertEquals("nemo@example.com", app.server.service(RaveService.class).user(account).get("email").getAsString());
		scenes.tap("handleNotNow");
		app.idle();
		assertTrue(delegate.calls.toString(), delegate.calls.contains("signIn"));
		// Both the sign-in success and a passed COPPA check reach the delegate once "not now"
		// closes the scene.
		assertTrue(delegate.calls.toString(), delegate.calls.contains("coppa true"));

		// sign out
		rave.logoutCurrentUserWithScene(app.top());
		app.idle();
		scenes.tap("handleSignOut");
		app.runUntil(() -> rave.currentRaveId() != null && !rave.currentRaveId().equals(account));
		assertFalse(rave.isCurrentAuthenticated());

		// sign in again: a wrong password first, then a forgotten one
		rave.presentSignIn(app.top());
		app.idle();
		scenes.tap("handleSignIn");
		// The login scene comes pre-filled with the email of the account signed out earlier.
		assertEquals("nemo@example.com", ((EditText) scenes.view("login-email")).getText().toString());
		scenes.type("login-password-field", "wrong12");
		scenes.tap("loginWithEmail");
		// The failed login answers asynchronously, so the wait needs the latest dialog to be an
		// alert that is actually showing.
		app.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The password is incorrect.", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(rave.isCurrentAuthenticated());
		assertTrue(delegate.calls.toString(), delegate.calls.contains("loginError"));

		scenes.tap("handleForgot");
		assertEquals("http://support.example/help/index.html", page("need-help-label", "Contact us"));
		assertEquals("nemo@example.com", ((EditText) scenes.view("signup-email-field")).getText().toString());
		scenes.tap("send_email");
		app.runUntil(() -> scenes.shown("email-sent-scene"));
		// resetMails lists each address a reset mail went to, here only the one account.
		assertEquals("[nemo@example.com]", app.server.service(SusiService.class).resetMails().toString());
		scenes.tap("handleSignIn");
		app.idle();

		scenes.type("login-password-field", "nautilus");
		scenes.tap("loginWithEmail");
		app.runUntil(() -> scenes.shown("sign-up-successful"));
		assertEquals(account, rave.currentRaveId());
		// The passwords went in the sign-ins' bodies, out of their addresses.
		assertTrue(app.server.received("/sallig/signin/").stream().noneMatch(call -> call.query.containsKey("pass")));
		scenes.tap("handleNotNow");
		app.idle();
		// Two signIn calls: one from the sign-up and one from this login.
		assertEquals(2, delegate.calls.stream().filter("signIn"::equals).count());

		// sign out, then sign in with Facebook: the login scene on screen welcomes the player
		String user = rave.currentRaveId();
		rave.logoutCurrentUserWithScene(app.top());
		app.idle();
		scenes.tap("handleSignOut");
		app.runUntil(() -> rave.currentRaveId() != null && !rave.currentRaveId().equals(user));

		rave.presentSignIn(app.top());
		app.idle();
		scenes.tap("handleSignIn");
		scenes.view("sign-in-with-facebook-widget-google-disabled").performClick();
		app.runUntil(() -> app.top() instanceof RaveConnectPluginProxyActivity);
		ShadowActivity.IntentForResult login = Shadows.shadowOf(app.top()).getNextStartedActivityForResult();
		Shadows.shadowOf(app.top()).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "fb-42").putExtra("expires_in", "3600"));
		app.runUntil(() -> app.top() instanceof NeActivity && scenes.shown("sign-up-successful"));
		assertEquals("facebook", rave.getCurrentAuthenticatedPlugin());
		scenes.tap("done");
		app.idle();
		// The Facebook login adds the third signIn call.
		assertEquals(3, delegate.calls.stream().filter("signIn"::equals).count());
		app.stop();
	}

	/** The user opens a label's link to a web page, then comes back from it; answers the page's address. */
	private String page(String xmlId, String text) throws InterruptedException
	{
		// The user leaves the scene for the browser; the address is read from the browser's
		// "startURL" extra before going back.
		link(xmlId, text);
		app.runUntil(() -> app.top() instanceof bfgWebBrowser);
		String url = app.top().getIntent().getExtras().getString("startURL");
		app.top().onBackPressed();
		// Waiting until the label is found again ensures the scene is back on screen before the
		// caller taps anything.
		app.runUntil(() -> app.top() instanceof NeActivity && scenes.view(xmlId) != null);
		return url;
	}

	/** The user taps the link with this text in a label. */
	private void link(String xmlId, String text)
	{
		TextView label = (TextView) scenes.view(xmlId);
		Spanned spanned = (Spanned) label.getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
		{
			// The span whose covered text equals the link text exactly is clicked; the first match
			// wins.
			if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text))
			{
				span.onClick(label);
				return;
			}
		}
		// With no matching span the test fails here and shows the label's full text.
		throw new AssertionError("No link " + text + " in " + spanned);
	}
}

package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telbelor.NeActivity;
import com.telvator.bfglib.bfgWebBrowser;

import java.util.Calendar;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import start.App;
import stubserver.RaveService;
import stubserver.SusiService;

@RunWith(RobolectricTestRunner.class)
public class bfgRaveSignInAppTest
{
	private App app;

	@Test
	public void aNewPlayerSignsUpSignsOutAndSignsInAgain() throws Exception
	{
		app = App.launch();
		bfgRave rave = bfgRave.sharedInstance();
		app.runUntil(() -> rave.isRaveInitialized() && rave.currentRaveId() != null);
		String guest = rave.currentRaveId();
		bfgRaveAppTest.Delegate delegate = new bfgRaveAppTest.Delegate();
		rave.setDelegate(delegate);

		rave.presentSignIn(app.top());
		app.idle();
		app.screenshot("target/sign-in-home.png");
		assertEquals(app.server.url() + "/company/terms.html", page("privacy-statement", "Terms of Use"));
		assertEquals(app.server.url() + "/company/privacy.html", page("privacy-statement", "Privacy Policy"));

		// sign up, with a birth year
		tap("handleSignUp");
		type("signup-email-field", "nemo@example.com");
		type("signup-password-field", "nautilus");
		tap("selectBirthYear");
		((ListView) find(ListView.class::isInstance, true)).performItemClick(null, 30, 30);
		assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 30), ((TextView) view("year-of-birth-label")).getText().toString());
		tap("continueSignUp");
		app.runUntil(() -> shown("sign-up-successful"));
		String account = rave.currentRaveId();
		assertEquals(guest, account);
		assertTrue(rave.isCurrentAuthenticated());
		assertEquals("big_fish", rave.getCurrentAuthenticatedPlugin());
		assertEquals("nemo", ((TextView) view("user-id-label")).getText().toString());
		assertEquals("nemo@example.com", app.server.service(SusiService.class).account("nemo@example.com").email);
		assertEquals("nemo@example.com", app.server.service(RaveService.class).user(account).get("email").getAsString());
		tap("handleNotNow");
		app.idle();
		assertTrue(delegate.calls.toString(), delegate.calls.contains("signIn"));
		assertTrue(delegate.calls.toString(), delegate.calls.contains("coppa true"));

		// sign out
		rave.logoutCurrentUserWithScene(app.top());
		app.idle();
		tap("handleSignOut");
		app.runUntil(() -> rave.currentRaveId() != null && !rave.currentRaveId().equals(account));
		assertFalse(rave.isCurrentAuthenticated());

		// sign in again: a wrong password first, then a forgotten one
		rave.presentSignIn(app.top());
		app.idle();
		tap("handleSignIn");
		assertEquals("nemo@example.com", ((EditText) view("login-email")).getText().toString());
		type("login-password-field", "wrong12");
		tap("loginWithEmail");
		app.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The password is incorrect.", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(rave.isCurrentAuthenticated());
		assertTrue(delegate.calls.toString(), delegate.calls.contains("loginError"));

		tap("handleForgot");
		assertEquals("http://support.example/help/index.html", page("need-help-label", "Contact us"));
		assertEquals("nemo@example.com", ((EditText) view("signup-email-field")).getText().toString());
		tap("send_email");
		app.runUntil(() -> shown("email-sent-scene"));
		assertEquals("[nemo@example.com]", app.server.service(SusiService.class).resetMails().toString());
		tap("handleSignIn");
		app.idle();

		type("login-password-field", "nautilus");
		tap("loginWithEmail");
		app.runUntil(() -> shown("sign-up-successful"));
		assertEquals(account, rave.currentRaveId());
		tap("handleNotNow");
		app.idle();
		assertEquals(2, delegate.calls.stream().filter("signIn"::equals).count());
		app.stop();
	}

	/** The scene in front. */
	private View scene()
	{
		ViewGroup content = (ViewGroup) app.top().findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--)
		{
			if (content.getChildAt(i) instanceof SceneContextView && !((SceneContextView) content.getChildAt(i)).isDialog())
			{
				return content.getChildAt(i);
			}
		}
		throw new AssertionError("No scene on screen");
	}

	private View find(Predicate<View> condition, boolean shown)
	{
		View found = find(scene(), condition, shown);
		if (found == null)
		{
			throw new AssertionError("Not on the scene");
		}
		return found;
	}

	private static View find(View view, Predicate<View> condition, boolean shown)
	{
		if (condition.test(view) && (!shown || view.isShown()))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), condition, shown);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private View view(String xmlId)
	{
		return XMLSceneUtils.findXMLViewById(scene(), xmlId);
	}

	private boolean shown(String xmlId)
	{
		View view = view(xmlId);
		return view != null && view.isShown();
	}

	/** The user taps what raises the scene's event. */
	private void tap(String event) throws InterruptedException
	{
		find(view -> event.equals(view.getTag(XMLSceneUtils.TAP_EVENT_TAG_KEY)), true).performClick();
		app.idle();
	}

	private void type(String xmlId, String text)
	{
		((EditText) view(xmlId)).setText(text);
	}

	/** The user opens a label's link to a web page, then comes back from it; answers the page's address. */
	private String page(String xmlId, String text) throws InterruptedException
	{
		link(xmlId, text);
		app.runUntil(() -> app.top() instanceof bfgWebBrowser);
		String url = app.top().getIntent().getExtras().getString("startURL");
		app.top().onBackPressed();
		app.runUntil(() -> app.top() instanceof NeActivity && view(xmlId) != null);
		return url;
	}

	/** The user taps the link with this text in a label. */
	private void link(String xmlId, String text)
	{
		TextView label = (TextView) view(xmlId);
		Spanned spanned = (Spanned) label.getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
		{
			if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text))
			{
				span.onClick(label);
				return;
			}
		}
		throw new AssertionError("No link " + text + " in " + spanned);
	}
}

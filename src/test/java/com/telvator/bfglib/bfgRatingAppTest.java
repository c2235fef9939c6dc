package com.telvator.bfglib;

import static com.telvator.bfglib.bfgRatingDialogs.shown;
import static com.telvator.bfglib.bfgRatingDialogs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.telvator.bfglib.bfgRating.RatingsDialogFragment;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.hauntedsilentwatersgoog.R;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.App;
import stubserver.StartupSettingsService;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingAppTest
{
	@Test
	public void promptShowsAndRateOpensTheReviewLinkOfTheStartupSettingsOnce() throws Exception
	{
		// The company's startup settings for the app name its review link (rating_url) and turn the prompt on.
		String appId = RuntimeEnvironment.getApplication().getPackageName();
		String reviewLink = "market://details?id=" + appId;
		App app = App.launch(true, new Hashtable<String, Object>(), server -> server.service(StartupSettingsService.class)
				.setSettings(appId, "{\"rating_url\":\"" + reviewLink + "\",\"ratingsPrompt\":1}"));
		app.runUntil(() -> reviewLink.equals(bfgSettings.getString("rating_url", null)));
		assertFalse(app.tools().isRatedFunc());

		// The game asks for the prompt.
		app.tools().rateMe();
		app.runUntil(() -> shown(app.top(), RatingsDialogFragment.class) != null);
		RatingsDialogFragment prompt = shown(app.top(), RatingsDialogFragment.class);
		TextView text = view(prompt, R.id.ratings_alert_text);
		assertTrue(text.getText().toString().contains(bfgUtils.getAppDisplayName()));
		app.screenshot(prompt.getDialog().getWindow(), "target/rating_prompt.png");

		// Rate: the review link opens, the prompt closes and the game counts as rated.
		view(prompt, R.id.positive_button).performClick();
		Intent review = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("Rate opened nothing", review);
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(reviewLink, review.getDataString());
		app.idle();
		assertNull(shown(app.top(), RatingsDialogFragment.class));
		assertTrue(app.tools().isRatedFunc());

		// Asked again, the game gets no prompt.
		Activity rateScreen = app.top();
		app.tools().rateMe();
		app.idle();
		assertSame(rateScreen, app.top());
		assertNull(shown(rateScreen, RatingsDialogFragment.class));
		app.stop();
	}
}

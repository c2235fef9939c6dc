package com.telvator.bfglib;

import static com.telvator.bfglib.bfgRatingDialogs.shown;
import static com.telvator.bfglib.bfgRatingDialogs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.telbelor.RateActivity;
import com.telvator.bfglib.bfgRating.RatingsDialogFragment;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.hauntedsilentwatersgoog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingAppTest
{
	@Test
	public void thePromptShowsOnlineUntilRateOpensTheReviewLinkOfTheStartupSettings() throws Exception
	{
		// The company's startup settings for the app name its review link (rating_url) and turn the prompt on.
		String appId = RuntimeEnvironment.getApplication().getPackageName();
		String reviewLink = "market://details?id=" + appId;
		App app = App.launchWithStartupSettings("{\"rating_url\":\"" + reviewLink + "\",\"ratingsPrompt\":1}");
		app.runUntil(() -> reviewLink.equals(bfgSettings.getString("rating_url", null)));

		// Offline, the game's requests for the prompt and the survey open nothing.
		NetworkInfo network = app.network(null);
		app.tools().rateMe();
		app.tools().feedbackPress();
		app.idle();
		assertSame(app.game(), app.top());

		// Online, the game asks for the prompt: it shows over the game, which pauses.
		app.network(network);
		assertFalse(app.tools().isRatedFunc());
		app.tools().rateMe();
		app.runUntil(() -> shown(app.top(), RatingsDialogFragment.class) != null);
		assertTrue(app.top() instanceof RateActivity);
		RatingsDialogFragment prompt = shown(app.top(), RatingsDialogFragment.class);
		TextView text = view(prompt, R.id.ratings_alert_text);
		assertTrue(text.getText().toString().contains(bfgUtils.getAppDisplayName()));
		app.screenshot(prompt.getDialog().getWindow(), "target/rating_prompt.png");
		assertTrue(bfgManager.isPaused());

		// The player leaves with the prompt up and comes back to it: the game is still paused.
		app.leaveAndReturn();
		prompt = shown(app.top(), RatingsDialogFragment.class);
		assertNotNull(prompt);
		assertTrue(bfgManager.isPaused());

		// Later: the prompt and its screen close, the game goes on, not rated.
		view(prompt, R.id.neutral_button).performClick();
		app.runUntil(() -> app.top() == app.game());
		assertFalse(bfgManager.isPaused());
		assertFalse(app.tools().isRatedFunc());

		// Asked again, Rate: the review link opens and the game counts as rated.
		app.tools().rateMe();
		app.runUntil(() -> shown(app.top(), RatingsDialogFragment.class) != null);
		view(shown(app.top(), RatingsDialogFragment.class), R.id.positive_button).performClick();
		Intent review = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("Rate opened nothing", review);
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(reviewLink, review.getDataString());
		app.idle();
		assertNull(shown(app.top(), RatingsDialogFragment.class));
		assertTrue(app.tools().isRatedFunc());

		// The player comes back from the store to the game; asked again, the game gets no prompt.
		app.leaveAndReturn();
		app.runUntil(() -> app.top() == app.game());
		app.tools().rateMe();
		app.idle();
		assertSame(app.game(), app.top());
		app.stop();
	}
}

package com.telvator.bfglib;

import static com.telvator.bfglib.bfgRatingDialogs.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telvator.bfglib.bfgRating.RatingsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingMenuAppTest
{
	@Test
	public void withThePromptTurnedOffTheMenusRateOpensTheReviewLink() throws Exception
	{
		// The company's startup settings for the app name its review link and turn the prompt off.
		String appId = RuntimeEnvironment.getApplication().getPackageName();
		String reviewLink = "market://details?id=" + appId;
		App app = App.launchWithStartupSettings("{\"rating_url\":\"" + reviewLink + "\",\"ratingsPrompt\":0}");
		app.runUntil(() -> reviewLink.equals(bfgSettings.getString("rating_url", null)));

		// The game asks for the prompt: none shows; the player leaves the rating screen with the back key.
		app.tools().rateMe();
		app.idle();
		assertNull(shown(app.top(), RatingsDialogFragment.class));
		app.top().onBackPressed();
		app.runUntil(() -> app.top() == app.game());

		// The main menu offers Rate while the game is not rated; pressed, it opens the review link and the game counts as rated.
		assertFalse(app.tools().isRatedFunc());
		app.tools().ratePress();
		Intent review = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("Rate opened nothing", review);
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(reviewLink, review.getDataString());
		assertTrue(app.tools().isRatedFunc());

		// Asked for the prompt now, the game gets no screen.
		app.tools().rateMe();
		app.idle();
		assertSame(app.game(), app.top());
		app.stop();
	}
}

package com.telvator.bfglib;

import static com.telvator.bfglib.bfgRatingDialogs.shown;
import static com.telvator.bfglib.bfgRatingDialogs.view;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telbelor.RateActivity;
import com.telvator.bfglib.bfgRating.RatingsDialogFragment;
import com.telvator.bfglib.bfgRating.SurveyDialogFragment;
import com.telvator.bfglib.bfgRating.ThankYouDialogFragment;
import com.telvator.hauntedsilentwatersgoog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingFeedbackAppTest
{
	@Test
	public void theMenusFeedbackOpensTheSurveyAndItsScreenClosesAfterTheThanks() throws Exception
	{
		App app = App.launch();

		// From the main menu the player gives feedback: the survey shows at once, over the paused game.
		app.tools().feedbackPress();
		app.runUntil(() -> shown(app.top(), SurveyDialogFragment.class) != null);
		assertTrue(app.top() instanceof RateActivity);
		assertNull(shown(app.top(), RatingsDialogFragment.class));
		assertTrue(bfgManager.isPaused());
		assertTrue(app.tools().isRatedFunc());

		// Submitted, the thank-you shows; closed, the rating screen goes and the game goes on.
		view(shown(app.top(), SurveyDialogFragment.class), R.id.btnSubmit).performClick();
		app.runUntil(() -> shown(app.top(), ThankYouDialogFragment.class) != null);
		view(shown(app.top(), ThankYouDialogFragment.class), R.id.positive_button).performClick();
		app.runUntil(() -> app.top() == app.game());
		assertFalse(bfgManager.isPaused());
		app.stop();
	}
}

package com.telvator.bfglib;

import static com.telvator.bfglib.bfgRatingDialogs.shown;
import static com.telvator.bfglib.bfgRatingDialogs.view;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgRating.RatingsDialogFragment;
import com.telvator.hauntedsilentwatersgoog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingPauseAppTest
{
	@Test
	public void theGameStaysPausedWhileThePromptIsUpAcrossALeaveAndReturn() throws Exception
	{
		App app = App.launch();
		assertFalse(bfgManager.isPaused());

		app.tools().rateMe();
		app.runUntil(() -> shown(app.top(), RatingsDialogFragment.class) != null);
		assertTrue(bfgManager.isPaused());

		// The player leaves for the home screen with the prompt up and comes back to it.
		app.leaveAndReturn();
		RatingsDialogFragment prompt = shown(app.top(), RatingsDialogFragment.class);
		assertNotNull(prompt);
		assertTrue(bfgManager.isPaused());

		// Later: the prompt closes and the game goes on.
		view(prompt, R.id.neutral_button).performClick();
		app.runUntil(() -> shown(app.top(), RatingsDialogFragment.class) == null);
		app.idle();
		assertFalse(bfgManager.isPaused());
		app.stop();
	}
}

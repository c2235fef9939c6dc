/*
 * Drives the rating flow through the launched app. The game asks for the prompt, the player
 * answers No, fills in and submits the survey, then closes the thank-you, after which the game
 * runs again and counts as rated. After the player leaves and returns, the test checks that the
 * stub reporting server's session-end event carries the survey answers and the "no". The answers
 * helper digs that payload out of the server's custom events and returns null until it arrives, so
 * the test polls it instead of asserting at once.
 */
package com.telvator.bfglib;

import static com.telvator.bfglib.bfgRatingDialogs.shown;
import static com.telvator.bfglib.bfgRatingDialogs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgRating.RatingsDialogFragment;
import com.telvator.bfglib.bfgRating.SurveyDialogFragment;
import com.telvator.bfglib.bfgRating.ThankYouDialogFragment;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.hauntedsilentwatersgoog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingSurveyAppTest
{
	@Test
	public void noLeadsToTheSurveyWhoseAnswersReachTheReportingServerThenToTheThanks() throws Exception
	{
		App app = App.launch();
		ReportingService reporting = app.server.service(ReportingService.class);
		// Polls the stub reporting service until at least one sessionStart event is recorded, so
		// the prompt is requested only after a session has been reported.
		app.runUntil(() -> !reporting.events("sessionStart").isEmpty());

		app.tools().rateMe();
		app.runUntil(() -> shown(app.top(), RatingsDialogFragment.class) != null);
		// Tapping No replaces the rating dialog with the survey, and the assertion after the wait
		// checks that the rating dialog no longer shows.
		view(shown(app.top(), RatingsDialogFragment.class), R.id.negative_button).performClick();
		app.runUntil(() -> shown(app.top(), SurveyDialogFragment.class) != null);
		assertNull(shown(app.top(), RatingsDialogFragment.class));

		SurveyDialogFragment survey = shown(app.top(), SurveyDialogFragment.class);
		TextView request = view(survey, R.id.textview_detail_request);
		// The survey's request line has to name the app as bfgUtils reports it.
		assertTrue(request.getText().toString().contains(bfgUtils.getAppDisplayName()));
		((CheckBox) view(survey, R.id.checkbox_confused)).setChecked(true);
		((CheckBox) view(survey, R.id.checkbox_tech_issue)).setChecked(true);
		((EditText) view(survey, R.id.edittext_comments)).setText("The third level would not load.");
		// Submitting closes the survey and opens the thank-you; the next two lines check both.
		view(survey, R.id.btnSubmit).performClick();
		app.runUntil(() -> shown(app.top(), ThankYouDialogFragment.class) != null);
		assertNull(shown(app.top(), SurveyDialogFragment.class));
		view(shown(app.top(), ThankYouDialogFragment.class), R.id.positive_button).performClick();
		// Waits until the thank-you has gone before idling and checking that the game is unpaused
		// and counts as rated.
		app.runUntil(() -> shown(app.top(), ThankYouDialogFragment.class) == null);
		app.idle();
		assertFalse(bfgManager.isPaused());
		assertTrue(app.tools().isRatedFunc());

		// The player leaves the game and the session ends: its SDK report carries the answers and the "no".
		app.leaveAndReturn();
		// The answers only appear once the session ends, so this polls the server rather than
		// reading it straight after leaveAndReturn.
		app.runUntil(() -> answers(reporting) != null);
		JsonObject answers = answers(reporting);
		// The question answers arrive as integers, one per question; only the three asserted keys
		// and the comment text are checked.
		assertEquals(1, answers.get("sdkSurveyQuestion1").getAsInt());
		assertEquals(0, answers.get("sdkSurveyQuestion2").getAsInt());
		assertEquals(1, answers.get("sdkSurveyQuestion3").getAsInt());
		assertEquals("The third level would not load.", answers.get("sdkSurveyText").getAsString());
		// The No tap is reported as ratePromptType with the value of bfgRating.BFG_RATING_NO.
		assertEquals(bfgRating.BFG_RATING_NO, answers.get("ratePromptType").getAsString());
		app.stop();
	}

	/**
	 * Returns the eventData of the first custom event named sdkSessionEnd that has sdkSurveyText,
	 * or null when there is none; session-end events without survey text are skipped.
	 */
	private static JsonObject answers(ReportingService reporting)
	{
		for (ReportingService.Event event : reporting.events("custom"))
		{
			JsonObject data = event.data();
			if (data != null && "sdkSessionEnd".equals(data.get("eventName").getAsString())
					&& data.getAsJsonObject("eventData").has("sdkSurveyText"))
			{
				return data.getAsJsonObject("eventData");
			}
		}
		return null;
	}
}

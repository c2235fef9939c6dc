package com.telvator.bfglib;

import static com.telvator.bfglib.bfgRatingDialogs.shown;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telvator.bfglib.bfgRating.RatingsDialogFragment;
import com.telvator.bfglib.bfgRating.SurveyDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingOfflineAppTest
{
	@Test
	public void offlineNeitherThePromptNorTheSurveyShows() throws Exception
	{
		App app = App.launch();

		// The phone loses its network.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		app.runUntil(() -> bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE);

		// The game asks for the prompt and for the survey: no screen opens.
		app.tools().rateMe();
		app.tools().feedbackPress();
		app.idle();
		assertSame(app.game(), app.top());

		// A significant event on the game screen itself shows no prompt either.
		bfgRating.sharedInstance().userDidSignificantEvent(app.game());
		app.idle();
		assertNull(shown(app.game(), RatingsDialogFragment.class));
		assertNull(shown(app.game(), SurveyDialogFragment.class));
		app.stop();
	}
}

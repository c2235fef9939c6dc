package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.tune.Tune;
import com.tune.TuneEvent;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgUAReportingAppTest
{
	@Test
	public void aRuleSendsItsTuneEventOnceWhenItsSessionCountIsReached() throws Exception
	{
		Hashtable<String, Object> hasoffers = new Hashtable<>();
		hasoffers.put("start_datetime", "2000-01-01");
		hasoffers.put("end_datetime", "2999-01-01");
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("hasoffers", hasoffers);
		App app = App.launch(true, settings);
		Application context = RuntimeEnvironment.getApplication();
		app.runUntil(() -> bfgHasOffers.sharedInstance().tuneIsAvailable());

		// The launch began the first session; two sessions do not reach the "Third session" rule.
		runStartedRuleServices(context);
		while (sessions(context) < 2)
		{
			bfgUAReporting.sessionStarted(context);
			runStartedRuleServices(context);
		}
		assertEquals(0, measured("Sessions3"));

		bfgUAReporting.sessionStarted(context);
		runStartedRuleServices(context);
		assertEquals(3, sessions(context));
		assertEquals(1, measured("Sessions3"));

		// Its repeatMax is 1: a fourth session sends nothing more.
		bfgUAReporting.sessionStarted(context);
		runStartedRuleServices(context);
		assertEquals(1, measured("Sessions3"));
		app.stop();
	}

	private static int sessions(Application context)
	{
		String count = new bfgUAReportingDatabase(context).executeQuery("select sum(SessionCnt) as n from DaySession").get("n");
		return count == null ? 0 : Integer.parseInt(count);
	}

	private static int measured(String name)
	{
		int count = 0;
		for (TuneEvent event : Tune.getInstance().measuredEvents)
		{
			count += name.equals(event.eventName) ? 1 : 0;
		}
		return count;
	}

	// The host's part: Android runs the rule service each time the app starts it.
	private static void runStartedRuleServices(Application context)
	{
		Intent intent;
		while ((intent = Shadows.shadowOf(context).getNextStartedService()) != null)
		{
			if (new ComponentName(context, bfgUAReporting.class).equals(intent.getComponent()))
			{
				Robolectric.buildIntentService(bfgUAReporting.class, intent).create().handleIntent().destroy();
			}
		}
	}
}

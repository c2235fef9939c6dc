package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgUAReportingTest
{
	@Test
	public void aRuleThatMatchesWhileTuneCannotBeReachedStaysToBeReported()
	{
		// The SDK has ended its notification center, so Tune is not ready; three sessions start the service.
		NSNotificationCenter.destroy();
		for (int session = 0; session < 3; session++)
		{
			Robolectric.buildService(bfgUAReporting.class).create().get().onHandleIntent(null);
		}

		// The "third session" rule matched, but its event was not sent: it is neither counted nor disabled.
		bfgUAReportingRule sessions3 = new bfgUAReportingDatabase(RuntimeEnvironment.getApplication()).getRules().getRules().get(2);
		assertEquals(3, sessions3.getRuleId());
		assertTrue(sessions3.isEnabled());
		assertEquals(0, sessions3.getRepeatCnt());
	}
}

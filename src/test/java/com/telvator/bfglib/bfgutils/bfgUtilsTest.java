/*
 * Checks bfgUtils date handling: parsing timestamps in two zone formats, and testing whether the
 * current time falls inside a window.
 */
package com.telvator.bfglib.bfgutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgUtilsTest
{
	@Test
	public void timestampsKeepTheirTimeOfDayAndZone()
	{
		assertEquals(1709649015000L, bfgUtils.standardizedDateFromTimestamp("2024-03-05 14:30:15 GMT").getTime());
		// The same wall-clock time at -0800 comes out 28800000 ms (eight hours) later, so the
		// offset is applied.
		assertEquals(1709677815000L, bfgUtils.standardizedDateFromTimestamp("2024-03-05T14:30:15-0800").getTime());
	}

	@Test
	public void windowOfAFewHoursTodayIsOpenNow()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		long now = System.currentTimeMillis();

		// The window runs from one hour before now to one hour after, written in GMT with its
		// zone, so now is inside it in any local zone.
		assertTrue(bfgUtils.isDateEnabled(format.format(new Date(now - 3600000)), format.format(new Date(now + 3600000))));
	}
}

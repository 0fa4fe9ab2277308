/*
 * Checks the weekday mask in DaysOfWeek: how many days lie from a given day to the next set day,
 * whether two masks share a day, and the text the app shows for a mask, read from the Robolectric
 * application's resources.
 */
package com.belsanor.backup.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaysOfWeekTest {

	/**
	 * A fixed Wednesday, so the expected day counts do not depend on the day the test runs.
	 */
	private static Calendar wednesday() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 16, 10, 0, 0);
		return c;
	}

	@Test
	public void nextDayCountsFromTodayToTheNextSetDay() {
		// bit 0 is Monday, bit 2 Wednesday, bit 4 Friday
		assertEquals(0, new DaysOfWeek(1 << 2).nextDay(wednesday()));
		assertEquals(2, new DaysOfWeek(1 << 4).nextDay(wednesday()));
		// Only Monday is set, so from Wednesday the count passes Thursday, Friday, Saturday and
		// Sunday to reach Monday at 5; a set Wednesday counts as 0, and an empty mask gives -1.
		assertEquals(5, new DaysOfWeek(1).nextDay(wednesday()));
		assertEquals(-1, new DaysOfWeek(0).nextDay(wednesday()));
	}

	@Test
	public void intersectsOnlyOnACommonDay() {
		assertTrue(new DaysOfWeek(0x05).intersects(0x04));
		assertFalse(new DaysOfWeek(0x05).intersects(0x0a));
	}

	@Test
	public void textNamesTheSetDays() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Never", new DaysOfWeek(0).toText(context));
		assertEquals("Every day", new DaysOfWeek(0x7f).toText(context));
		DaysOfWeek days = new DaysOfWeek(0);
		days.setDay(0, true);
		days.setDay(2, true);
		assertEquals("Mon, Wed", days.toText(context));
	}
}

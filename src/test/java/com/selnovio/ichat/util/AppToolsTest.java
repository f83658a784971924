/*
 * Checks AppTools' helpers under Robolectric: distance text, relative time, month and day fields
 * and a day key, hit-testing a touch against a bounds array, and choosing a bitmap sample size.
 * Each test feeds fixed inputs and compares exact outputs. Small private builders supply the time
 * text call, the touch event and the decoded bitmap size.
 */
package com.selnovio.ichat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppToolsTest {

	@Test
	public void distanceIsInMetresBelowAKilometreElseInKilometres() {
		// Identical points give "0m", with no decimals in the metre form.
		assertEquals("0m", AppTools.transformDistance(116.397, 39.908, 116.397, 39.908));
		// 0.0045 degrees of latitude are about 500 m
		assertEquals("500m", AppTools.transformDistance(116.397, 39.908, 116.397, 39.9125));
		// Beijing to Shanghai: longitude first, then latitude
		assertEquals("1068.1km", AppTools.transformDistance(116.397, 39.908, 121.473, 31.230));
		// Swapping the two points gives the same distance.
		assertEquals("1068.1km", AppTools.transformDistance(121.473, 31.230, 116.397, 39.908));
	}

	@Test
	public void timeAgoIsNowThenWholeMinutesHoursAndDays() {
		// the code reads the host's clock, which may run a little ahead of the test's
		long now = System.currentTimeMillis();
		// Every offset sits half a minute inside its bucket, so clock drift cannot push it over a
		// boundary; for example, 59 min 30 s still reads "59 min ago".
		long minute = 60 * 1000L;
		assertEquals("just now", ago(now - 30 * 1000));
		assertEquals("1 min ago", ago(now - minute - 30 * 1000));
		assertEquals("59 min ago", ago(now - 59 * minute - 30 * 1000));
		assertEquals("1 h ago", ago(now - 60 * minute - 30 * 1000));
		// One minute short of 24 h rounds down to 23 h.
		assertEquals("23 h ago", ago(now - 24 * 60 * minute + minute));
		// 2 days and 5 minutes rounds down to 2 days.
		assertEquals("2 d ago", ago(now - 2 * 24 * 60 * minute - 5 * minute));
	}

	@Test
	public void monthIsOneBasedDayHasTwoDigitsAndTheDayKeyGroupsOneDay() {
		Calendar c = Calendar.getInstance();
		// The milliseconds keep their current value, which cannot move a time into another day.
		c.set(2014, Calendar.MARCH, 5, 0, 1, 0);
		long earlyMorning = c.getTimeInMillis();
		// Calendar.MARCH is 2, so the result 3 shows the month is one-based; the day is padded to
		// two digits.
		assertEquals(3, AppTools.getMonth(earlyMorning));
		assertEquals("05", AppTools.getDay(earlyMorning));
		c.set(2014, Calendar.DECEMBER, 31, 23, 59, 0);
		assertEquals(12, AppTools.getMonth(c.getTimeInMillis()));
		assertEquals("31", AppTools.getDay(c.getTimeInMillis()));

		c.set(2014, Calendar.MARCH, 5, 23, 59, 0);
		// 00:01 and 23:59 of one day share the key, while the next midnight gets another.
		assertEquals(AppTools.DataFormatENYYMMDD.format(earlyMorning), AppTools.DataFormatENYYMMDD.format(c.getTimeInMillis()));
		c.set(2014, Calendar.MARCH, 6, 0, 0, 0);
		assertFalse(AppTools.DataFormatENYYMMDD.format(earlyMorning).equals(AppTools.DataFormatENYYMMDD.format(c.getTimeInMillis())));
	}

	@Test
	public void containsTakesTheEdgesInAndLeavesTheOutsideOut() {
		// Read as left, top, right, bottom, so x runs from 10 to 110 and y from 20 to 70, edges
		// included.
		int[] loc = {10, 20, 110, 70};
		assertTrue(AppTools.contains(loc, touch(60, 45)));
		assertTrue(AppTools.contains(loc, touch(10, 20)));
		assertTrue(AppTools.contains(loc, touch(110, 70)));
		assertFalse(AppTools.contains(loc, touch(9, 45)));
		assertFalse(AppTools.contains(loc, touch(60, 71)));
		assertFalse(AppTools.contains(loc, touch(111, 19)));
	}

	@Test
	public void sampleSizeKeepsAPictureWithinItsPixelBudget() {
		// nothing decoded yet: no sampling
		assertEquals(1, AppTools.computeSampleSize(size(0, 0), -1, 800 * 600));
		// 800×600 is exactly the 480000-pixel budget, so no sampling; 1600×1200 has four times the
		// pixels, so the factor is 2.
		assertEquals(1, AppTools.computeSampleSize(size(800, 600), -1, 800 * 600));
		assertEquals(2, AppTools.computeSampleSize(size(1600, 1200), -1, 800 * 600));
		// a factor of 3.5 rounds up to the power of two 4
		assertEquals(4, AppTools.computeSampleSize(size(3000, 2000), -1, 800 * 600));
		// above 8, multiples of 8
		assertEquals(16, AppTools.computeSampleSize(size(8000, 6000), -1, 800 * 600));
		// the shorter side keeps at least minSideLength pixels
		assertEquals(4, AppTools.computeSampleSize(size(4000, 1200), 300, -1));
	}

	private static String ago(long time) {
		// Passes the application as the context for howTimeAgo's text.
		return AppTools.howTimeAgo(RuntimeEnvironment.getApplication(), time);
	}

	private static MotionEvent touch(float x, float y) {
		// A down event at the given point; only its coordinates are read by contains.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
	}

	private static BitmapFactory.Options size(int width, int height) {
		// Only the out sizes are set, as if the bitmap's bounds had been decoded without its
		// pixels.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = width;
		opts.outHeight = height;
		return opts;
	}
}

/*
 * Keeps a time in milliseconds and an interval in seconds and maps them to interval starts aligned
 * to UTC midnight, so an interval that does not divide a day is cut short at the day's end.
 */
package com.rsa.securidlib.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Time state of a code: a time and an interval; intervals are counted from the start of the UTC
 * day, as the seconds left of a passcode are.
 */
public final class TimeUtils {

	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");

	private static final long DAY = 24 * 60 * 60 * 1000L;

	// milliseconds since the epoch
	private long time;

	// seconds
	private int interval = 60;

	public final void setTime(long time) {
		this.time = time;
	}

	/**
	 * Back to the default interval of 60 seconds; the time stays.
	 */
	public final void reset() {
		interval = 60;
	}

	public final void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * @param index 0 for the interval that holds the time, 1 for the next one
	 * @return the start of that interval
	 */
	public final Date getIntervalStart(int index) {
		// Example: interval 60 and a time 125 s after midnight give 125000 / 60000 = 2 whole
		// intervals, so index 0 starts at 120 s and index 1 at 180 s.
		long t = time + index * interval * 1000L;
		long dayStart = t - t % DAY;
		return new Date(dayStart + (t - dayStart) / (interval * 1000L) * interval * 1000L);
	}
}

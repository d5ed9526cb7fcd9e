/*
 * Turns a millisecond time into the VTIME text of the three collected tables, using the default
 * time zone. The fixed-width digits make the texts sort as text in time order, which the VTIME<?
 * comparison of purgeBefore relies on.
 */
package com.evvalio.bpms.commons.log.sla.collection.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The time slots (VTIME) of the collected data tables: five-minute slots (yyyyMMddHHmm, minute
 * floored to a multiple of 5), hour slots (yyyyMMddHH) and day slots (yyyyMMdd).
 */
public final class CollectionUtil {

	/**
	 * Minutes in one slot of the minute table
	 */
	public static final int MINUTE_ZONE = 5;

	private CollectionUtil() {
	}

	/**
	 * The five-minute slot of the time: 10:37 gives ...1035
	 */
	public static String getMinuteDataZone(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Integer division floors the minute, so 04 gives 00 and 59 gives 55. The seconds stay in
		// the Calendar, but the pattern drops them.
		c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / MINUTE_ZONE * MINUTE_ZONE);
		return new SimpleDateFormat("yyyyMMddHHmm").format(c.getTime());
	}

	public static String getHourDataZone(long time) {
		return new SimpleDateFormat("yyyyMMddHH").format(time);
	}

	public static String getDayDataZone(long time) {
		return new SimpleDateFormat("yyyyMMdd").format(time);
	}
}

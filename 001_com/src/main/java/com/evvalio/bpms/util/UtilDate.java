package com.evvalio.bpms.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.evvalio.i18n.I18nRes;

/**
 * Date helper: formats dates in the platform's formats (date "yyyy-MM-dd", time "HH:mm:ss",
 * date and time "yyyy-MM-dd HH:mm:ss"), parses text into dates and timestamps, and gives short
 * aliases of a date relative to today ("今天 10:30", "昨天" ...).
 * Formatting null gives ""; parsing an empty text gives null; text that is no date throws
 * IllegalArgumentException.
 */
public class UtilDate {

	public static final String DATE_PATTERN = "yyyy-MM-dd";
	public static final String TIME_PATTERN = "HH:mm:ss";
	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static Calendar getCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"
	 */
	public static String datetimeFormat(Date date) {
		return format(date, DATETIME_PATTERN);
	}

	/**
	 * The date in the pattern of SimpleDateFormat
	 */
	public static String datetimeFormat(Date date, String pattern) {
		return format(date, UtilString.isEmpty(pattern) ? DATETIME_PATTERN : pattern);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", hours on the 24-hour clock
	 */
	public static String datetimeFormat24(Date date) {
		return format(date, DATETIME_PATTERN);
	}

	/**
	 * "yyyy-MM-dd"
	 */
	public static String dateFormat(Date date) {
		return format(date, DATE_PATTERN);
	}

	/**
	 * "HH:mm:ss"
	 */
	public static String timeFormat(Date date) {
		return format(date, TIME_PATTERN);
	}

	/**
	 * "yyyy"
	 */
	public static String yearFormat(Date date) {
		return format(date, "yyyy");
	}

	/**
	 * "MM"
	 */
	public static String monthFormat(Date date) {
		return format(date, "MM");
	}

	private static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses the text in the pattern of SimpleDateFormat
	 */
	public static Date parse(String text, String pattern) {
		if (UtilString.isEmpty(text)) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		try {
			return sdf.parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("[" + text + "] is no date of the pattern " + pattern, e);
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH" or "yyyy-MM-dd"
	 * (also with '/' in place of '-')
	 */
	public static Date parse(String text) {
		if (UtilString.isEmpty(text)) {
			return null;
		}
		String s = text.trim().replace('/', '-').replace('T', ' ');
		int dot = s.indexOf('.');
		if (dot > 0 && s.indexOf(' ') > 0) {
			// fractional seconds, e.g. the text of a java.sql.Timestamp
			s = s.substring(0, dot);
		}
		String pattern;
		int colons = s.length() - s.replace(":", "").length();
		if (s.indexOf(' ') < 0) {
			pattern = DATE_PATTERN;
		} else if (colons >= 2) {
			pattern = DATETIME_PATTERN;
		} else if (colons == 1) {
			pattern = "yyyy-MM-dd HH:mm";
		} else {
			pattern = "yyyy-MM-dd HH";
		}
		return parse(s, pattern);
	}

	/**
	 * Parses a date, with or without time (see {@link #parse(String)})
	 */
	public static Date parseDatetime(String text) {
		return parse(text);
	}

	public static Timestamp parseTs(String text, String pattern) {
		Date d = parse(text, pattern);
		return d == null ? null : new Timestamp(d.getTime());
	}

	/**
	 * Parses "yyyy-MM-dd" (a time after the date is ignored) into a timestamp at the start of the day
	 */
	public static Timestamp parseTsFromDate(String text) {
		if (UtilString.isEmpty(text)) {
			return null;
		}
		String s = text.trim().replace('/', '-');
		int space = s.indexOf(' ');
		if (space > 0) {
			s = s.substring(0, space);
		}
		return parseTs(s, DATE_PATTERN);
	}

	/**
	 * Parses a date and time (or a date alone, see {@link #parse(String)}) into a timestamp
	 */
	public static Timestamp parseTsFromDateTime(String text) {
		Date d = parse(text);
		return d == null ? null : new Timestamp(d.getTime());
	}

	/**
	 * The milliseconds since 1970 of the text in the pattern
	 */
	public static long getTimes(String text, String pattern) {
		Date d = parse(text, pattern);
		if (d == null) {
			throw new IllegalArgumentException("empty date");
		}
		return d.getTime();
	}

	/**
	 * A short form of the day: "今天" (today), "昨天" (yesterday), "MM-dd" within this year,
	 * else "yyyy-MM-dd"
	 */
	public static String getAliasDate(Date date) {
		if (date == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int days = daysBeforeToday(c);
		if (days == 0) {
			return I18nRes.findValue("_bpm.platform", "今天");
		}
		if (days == 1) {
			return I18nRes.findValue("_bpm.platform", "昨天");
		}
		if (c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			return format(date, "MM-dd");
		}
		return format(date, DATE_PATTERN);
	}

	/**
	 * The alias of a date given as text (see {@link #parse(String)})
	 */
	public static String getAliasDate(String text) {
		return getAliasDate(parse(text));
	}

	/**
	 * A short form of the day and time: "今天 10:30", "昨天 10:30", "MM-dd HH:mm" within this
	 * year, else "yyyy-MM-dd HH:mm"
	 */
	public static String getAliasDatetime(Date date) {
		if (date == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int days = daysBeforeToday(c);
		String time = format(date, "HH:mm");
		if (days == 0 || days == 1) {
			return getAliasDate(date) + " " + time;
		}
		if (c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			return format(date, "MM-dd HH:mm");
		}
		return format(date, "yyyy-MM-dd HH:mm");
	}

	/**
	 * The alias of a date and time given as text (see {@link #parse(String)}); an empty text gives ""
	 */
	public static String getAliasDatetime(String text) {
		if (UtilString.isEmpty(text)) {
			return "";
		}
		return getAliasDatetime(parse(text));
	}

	/**
	 * Whole days between the day of c and today (negative for a day after today)
	 */
	private static int daysBeforeToday(Calendar c) {
		Calendar day = (Calendar) c.clone();
		startOfDay(day);
		Calendar today = Calendar.getInstance();
		startOfDay(today);
		long diff = today.getTimeInMillis() - day.getTimeInMillis();
		return (int) Math.round(diff / (24d * 60 * 60 * 1000));
	}

	private static void startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
}

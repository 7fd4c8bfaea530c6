/*
 * Formats timestamps as Chinese relative strings and estimates the server's current time from a
 * monotonic clock. getRelativeTime2 hands the first hour to getRelativeTime and compares calendar
 * days after that.
 */
package com.quavivio.app.family.util;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	/**
	 * "刚刚" within a minute, then "x分钟前", "x小时前" within a day, then the date and time. 0 (never
	 * set) gives "未知".
	 */
	public static String getRelativeTime(long time) {
		if (time <= 0) {
			return "未知";
		}
		// A timestamp in the future gives a negative diff, so it reads as 刚刚.
		long diff = System.currentTimeMillis() - time;
		if (diff < 60 * 1000) {
			return "刚刚";
		}
		if (diff < 60 * 60 * 1000) {
			// Integer division rounds down, so 125000 ms gives 2分钟前.
			return diff / 60000 + "分钟前";
		}
		if (diff < 24 * 60 * 60 * 1000) {
			return diff / 3600000 + "小时前";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * "刚刚" and "x分钟前" within an hour, then "今天 HH:mm", "昨天 HH:mm", else "MM-dd HH:mm" ("yyyy-MM-dd"
	 * in an earlier year). 0 (never located) gives "未知".
	 */
	public static String getRelativeTime2(long time) {
		if (time <= 0) {
			return "未知";
		}
		if (System.currentTimeMillis() - time < 60 * 60 * 1000) {
			return getRelativeTime(time);
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String hm = new SimpleDateFormat("HH:mm").format(then.getTime());
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			// An earlier year drops the time of day. A timestamp from a later year also ends up
			// here.
			return new SimpleDateFormat("yyyy-MM-dd").format(then.getTime());
		}
		// Compares day of year within the same year. For example, 22:00 one day seen at 09:00 the
		// next gives 1, so the result is 昨天 22:00.
		int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
		if (days == 0) {
			return "今天 " + hm;
		}
		if (days == 1) {
			return "昨天 " + hm;
		}
		return new SimpleDateFormat("MM-dd ").format(then.getTime()) + hm;
	}

	/** The server's time now: the server time at the first sync plus the time elapsed since. */
	public static long syncServerTime(long firstSyncElapsedRealtime, long serverTime) {
		// elapsedRealtime counts from boot, includes sleep and ignores wall-clock changes, so both
		// values must come from the same boot.
		return serverTime + (SystemClock.elapsedRealtime() - firstSyncElapsedRealtime);
	}
}

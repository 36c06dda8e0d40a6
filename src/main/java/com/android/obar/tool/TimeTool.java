/*
 * Formats the current date, or a date offset from it, with SimpleDateFormat patterns, builds
 * time-based keys, and renders how long ago an MM-dd HH:mm string was. Every method assigns a new
 * pattern to the one static sdf before using it.
 */
package com.android.obar.tool;

import com.android.obar.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * 时间转换类
 */
public class TimeTool {
	private static SimpleDateFormat sdf;
	private static String TAG = "TimeTool";
	private static Random random = new Random();

	/** 获取当前日期 */
	public static String getCurrentDate() {
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date());
	}

	/** 获取当前月日(MMdd) */
	public static String getCurrentMonthDayStr() {
		sdf = new SimpleDateFormat("MMdd");
		return sdf.format(new Date());
	}

	/** 获取当前日期(yyyyMMdd) */
	public static String getCurrentDateCompactStr() {
		sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date());
	}

	/** 获取当前时间 */
	public static String getCurrentTime() {
		sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(new Date());
	}

	/** 获取当前日期时间 */
	public static String getCurrentDateAndTime() {
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	/** 获取当前日期短时间 */
	public static String getCurrentShortTime() {
		sdf = new SimpleDateFormat("MM-dd HH:mm");
		return sdf.format(new Date());
	}

	/** 获取当前日期时间字串 */
	public static String getCurrentDateAndTimeStr() {
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}

	/** 获取指定日期 */
	public static String getTheDate(int day) {
		// day may be negative, e.g. -1 gives yesterday in yyyy-MM-dd.
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, day);
		return sdf.format(cal.getTime());
	}

	/** 返回一个唯一的key */
	public static String getOnlyKeyStr() {
		// The key joins a 14-digit timestamp, the epoch millis and an unpadded random 0 to 999, so
		// its length varies. Two calls in the same millisecond give equal keys only if the random
		// parts match.
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateStr = sdf.format(new Date());
		StringBuffer key = new StringBuffer();
		key.append(dateStr);
		key.append(System.currentTimeMillis());
		key.append(Math.abs(random.nextInt(1000)));
		return key.toString();
	}

	/**
	 * 根据一个字符串日期,返回要现在的时间间隔
	 */
	public static String getTimeToNow(String dateString) {
		// Both strings are parsed without a year, so the year is not compared. The gap is
		// absolute, so future times count too. For example, 03-01 10:00 checked at 03-01 12:30 is
		// 9000 s, which gives 2小时前.
		sdf = new SimpleDateFormat("MM-dd HH:mm");
		String temp = " ";
		try {
			Date beginDate = sdf.parse(dateString);
			Date endDate = sdf.parse(getCurrentShortTime());
			long betweenTime = 0;
			// 相差秒数
			betweenTime = Math.abs((endDate.getTime() - beginDate.getTime())
					/ 1000);
			long days = betweenTime / (24 * 3600);
			if (days > 0) {
				temp = new StringBuilder(String.valueOf(days)).append("天前")
						.toString();
			} else {
				long houres = betweenTime / 3600;
				if (houres > 0) {
					temp = new StringBuilder(String.valueOf(houres)).append(
							"小时前").toString();
				} else {
					long minutes = betweenTime / 60;
					if (minutes > 0) {
						temp = new StringBuilder(String.valueOf(minutes))
								.append("分钟前").toString();
					} else {
						temp = new StringBuilder(String.valueOf(betweenTime))
								.append("秒前").toString();
					}
				}
			}
		} catch (Exception e) {
			// On a parse failure, the error is logged and a single space is returned.
			MyLog.e(TAG, e.getMessage(), e);
		}
		return temp;

	}

}

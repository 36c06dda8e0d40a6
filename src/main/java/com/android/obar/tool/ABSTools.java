/*
 * Formats profile fields for display: whole-year age and star sign from a yyyy-MM-dd birthday, a
 * server time as yyyy-MM-dd HH:mm:ss, how long ago a user was online, and the sex icon ready for a
 * compound drawable. The birthday methods share parseBirthday and give "" for a bad birthday, and
 * loadOnLine gives back unparsable input as it is.
 */
package com.android.obar.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.android.obar.R;
import com.android.obar.bean.NearItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 资料显示: 年龄、星座、上线时间、性别图标
 */
public class ABSTools {

	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String[] CONSTELLATIONS = { "摩羯座", "水瓶座", "双鱼座",
			"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座",
			"射手座", "摩羯座" };
	/**
	 * 每月中换星座的日子
	 */
	private static final int[] CONSTELLATION_DAYS = { 20, 19, 21, 20, 21, 22,
			23, 23, 23, 24, 23, 22 };

	/**
	 * Any parse failure, null input included, gives null.
	 */
	private static Calendar parseBirthday(String birthday) {
		try {
			Date date = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA)
					.parse(birthday);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 根据生日(yyyy-MM-dd)算周岁, 生日不对时为""
	 */
	public static String loadAge(String birthday) {
		Calendar birth = parseBirthday(birthday);
		if (birth == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH);
		int birthMonth = birth.get(Calendar.MONTH);
		// The year difference drops by one until this year's birthday is reached: born on the 10th
		// of a month 24 years ago, on the 9th of that month the age is 23.
		if (nowMonth < birthMonth
				|| (nowMonth == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birth
						.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return String.valueOf(Math.max(0, age));
	}

	/**
	 * 根据生日(yyyy-MM-dd)得到星座, 生日不对时为""
	 */
	public static String loadConstellation(String birthday) {
		Calendar birth = parseBirthday(birthday);
		if (birth == null) {
			return "";
		}
		int month = birth.get(Calendar.MONTH);
		int day = birth.get(Calendar.DAY_OF_MONTH);
		// A day before the month's change day keeps index month, otherwise index month + 1: month
		// index 0, day 19 gives 摩羯座 and day 20 gives 水瓶座; month index 11, day 22 reaches the last
		// entry, 摩羯座 again.
		return day < CONSTELLATION_DAYS[month] ? CONSTELLATIONS[month]
				: CONSTELLATIONS[month + 1];
	}

	/**
	 * 把服务器的时间(毫秒数或 yyyy-MM-dd HH:mm:ss)换成 yyyy-MM-dd HH:mm:ss
	 */
	public static String changeStringFormatDate(String time) {
		// Only an all-digit string is read as milliseconds since the epoch, formatted in the
		// device's default time zone; anything else, null included, comes back unchanged.
		if (time != null && time.matches("\\d+")) {
			return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA)
					.format(new Date(Long.parseLong(time)));
		}
		return time;
	}

	/**
	 * 上线时间(yyyy-MM-dd HH:mm:ss)到现在多久
	 */
	public static String loadOnLine(String time) {
		try {
			Date date = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA)
					.parse(time);
			// A time in the future counts as zero minutes, and each unit rounds down: 90 minutes
			// gives 1小时前, 1500 minutes gives 1天前.
			long minutes = Math.max(0,
					(System.currentTimeMillis() - date.getTime()) / 60000);
			if (minutes < 1) {
				return "刚刚";
			} else if (minutes < 60) {
				return minutes + "分钟前";
			} else if (minutes < 24 * 60) {
				return minutes / 60 + "小时前";
			}
			return minutes / (24 * 60) + "天前";
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 性别图标, "0"为男, 其他为女. 已设好大小, 可直接用于setCompoundDrawables
	 */
	public static Drawable loadSexDrawable(Context context, NearItem item) {
		Drawable drawable;
		if ("0".equals(item.getSex())) {
			drawable = context.getResources().getDrawable(
					R.drawable.activity_index_image_man);
		} else {
			drawable = context.getResources().getDrawable(
					R.drawable.activity_index_image_woman);
		}
		// setCompoundDrawables draws with the bounds already set, so they are sized to the
		// drawable's minimum size here.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		return drawable;
	}
}

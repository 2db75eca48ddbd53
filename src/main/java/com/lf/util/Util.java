/*
 * Date helpers that work on yyyy-MM-dd text.
 */
package com.lf.util;

import com.lf.lfbase.util.TextUtils;

/**
 * 日期工具：按日期（格式yyyy-MM-dd）取所在月份的第一天、所在星期的最后一天
 */
public final class Util {

	/**
	 * 传入日期所在月份的第一天，格式：yyyy-MM-dd
	 */
	public static String getFirstDay(String date) {
		if (date == null || date.length() < 7) {
			return "";
		}
		// Keeps the year-month prefix. Text shorter than seven characters gives an empty string.
		return date.substring(0, 7) + "-01";
	}

	/**
	 * 传入日期所在星期的最后一天，即星期日的日期（星期一由TextUtils.weekStartDate得到），格式：yyyy-MM-dd
	 */
	public static String getWeekEnd(String date) {
		// Adds six days to the Monday of the week.
		return TextUtils.shiftDate(TextUtils.weekStartDate(date), 6);
	}
}

/*
 * Resolves error codes to message text from xt_error_code and offers small string checks on codes.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

public final class ErrorMessages {

	private static boolean ready = true;

	public static String errorMessage(String errCode) {
		// error102 gets a fixed text, matched case-insensitively, without querying.
		if (errCode.equalsIgnoreCase("error102"))
			return "系统错误，请重新启用系统";
		String sql = "select name from  xt_error_code where id ='" + errCode.replace("'", "''")
				+ "'";
		String[] recode = QueryUtil.query(sql);
		// A missing row, or more than one value, gives an empty string.
		if (recode != null && recode.length == 1)
			return recode[0];
		else
			return "";
	}

	/**
	 * 如果传入的参数包含"error"，返回true；否则返回false
	 */
	public static boolean isErrorCode(String txt) {
		if (txt.indexOf("error") >= 0)
			return true;
		return false;
	}

	public static String leadingCode(String txt) {
		// Text shorter than eight characters throws StringIndexOutOfBoundsException.
		return txt.substring(0, 8);
	}

	public static boolean isReady() {
		return ready;
	}
}

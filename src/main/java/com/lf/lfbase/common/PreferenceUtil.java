/*
 * Reads go through a lazily filled static cache. Each write path updates xt_preference and then
 * clears the cache, so the next read reloads it together with AppConfig's preferences.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 系统首选项：保存在表xt_preference中，按名称（name列）读写值（value列）。
 * 首次读取时把全部首选项读入缓存（名称、值依次排列），修改后清空缓存。
 */
public final class PreferenceUtil {
	/**
	 * Flat array with names at even indexes and values at odd ones; null means not yet loaded.
	 */
	private static String[] cache = null;

	/**
	 * 按名称取首选项的值，名称不区分大小写；没有该首选项时返回空字符串
	 */
	public static String getPreferenceValue(String name) {
		String[] rows = loadCache();
		// The i + 1 bound skips a trailing name without a value, and a null name returns "". Both
		// sides are trimmed, so " Foo " matches "foo".
		for (int i = 0; name != null && i + 1 < rows.length; i += 2) {
			if (name.trim().equalsIgnoreCase(rows[i].trim())) {
				return rows[i + 1];
			}
		}
		return "";
	}

	/**
	 * 修改首选项的值，该首选项不存在时新增一行
	 */
	public static void updatePreference(String name, String value) {
		String escapedName = TextUtils.escapeSingleQuote(name);
		String escapedValue = TextUtils.escapeSingleQuote(value == null ? "" : value);
		// The update runs first, and its affected-row count decides whether to insert. On insert
		// the name is reused as id, name and title.
		int count = UpdateUtil.executeUpdate("update xt_preference set value='" + escapedValue + "' where name='" + escapedName + "'");
		if (count == 0) {
			UpdateUtil.executeUpdate("insert into xt_preference (id,name,title,value,discription,xtbz,ssbm,ssry,autokeyword) values ('"
					+ escapedName + "','" + escapedName + "','" + escapedName + "','" + escapedValue + "','','1','','','')");
		}
		clearCache();
	}

	/**
	 * 保存首选项设置页面提交的值：请求中与首选项同名的参数即为该首选项的新值，未提交的首选项不变
	 */
	public static void savePreferences(HttpServletRequest request) {
		String[] names = QueryUtil.query("select name from xt_preference");
		for (int i = 0; i < names.length; i++) {
			// The parameter is looked up by the trimmed name, while the update below matches the
			// stored name as read.
			String value = request.getParameter(names[i].trim());
			if (value != null) {
				UpdateUtil.executeUpdate("update xt_preference set value='" + TextUtils.escapeSingleQuote(value)
						+ "' where name='" + TextUtils.escapeSingleQuote(names[i]) + "'");
			}
		}
		clearCache();
	}

	/**
	 * 清空缓存，下次读取时重新从数据库读入
	 */
	public static synchronized void clearCache() {
		cache = null;
	}

	/**
	 * Synchronized like clearCache, so a reload and a clear never interleave. Callers then scan
	 * the returned array reference outside the lock.
	 */
	private static synchronized String[] loadCache() {
		if (cache == null) {
			cache = QueryUtil.query("select name,value from xt_preference");
			// 用户默认密码等由AppConfig保存的首选项一并重新读入
			AppConfig.loadPreferences();
		}
		return cache;
	}
}

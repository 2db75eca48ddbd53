/*
 * Caches the rows of xt_time_qx as TimeQxItem objects. A call reloads them from the database
 * unless AppConfig.statusFlag is "1" and a load has already happened, and clearCache makes the
 * next call reload.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

/**
 * 时间权限的缓存：模块只允许操作一定期限内的单据
 */
public final class TimeQxCache {

	private static TimeQxItem[] items = null;

	public static synchronized TimeQxItem[] getTimeQxItems() {
		if (items == null || !AppConfig.statusFlag.equalsIgnoreCase("1")) {
			String[] rs = QueryUtil.query("select modul_id,free_qxz_ids,time_range,limit_qxz_ids from xt_time_qx");
			// The query returns one flat array with four values per row, so 8 strings give 2
			// items, and a trailing partial row is dropped by the integer division.
			TimeQxItem[] loaded = new TimeQxItem[rs.length / 4];
			for (int i = 0; i < loaded.length; i++) {
				loaded[i] = new TimeQxItem();
				loaded[i].itemName = rs[i * 4].trim();
				loaded[i].itemFlag = rs[i * 4 + 1].trim();
				loaded[i].itemValue = rs[i * 4 + 2].trim();
				loaded[i].itemId = rs[i * 4 + 3].trim();
			}
			// The field is set only after the whole array is built, so an exception while trimming
			// leaves the previously cached array in place.
			items = loaded;
		}
		return items;
	}

	public static synchronized void clearCache() {
		items = null;
	}
}

/*
 * Caches xt_batch_bill rows as UserRecord objects keyed by their trimmed first column.
 * getBatchBill reloads the table on every call unless AppConfig.statusFlag is "1", and then loads
 * only while the cache is empty.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

public final class BatchBillCache {
	private static FormCache cache = new FormCache();

	public static void clear() {
		cache.clear();
	}

	private static void loadBatchBills() {
		String sql = "select * from xt_batch_bill ";
		String[] fields = new String[8];
		String[] recode = QueryUtil.query(sql);
		// The query returns one flat array with eight values per row, so row i starts at index
		// i*8.
		for (int i = 0; i < recode.length / 8; i++) {
			for (int j = 0; j < 8; j++) {
				fields[j] = recode[i * 8 + j];
			}
			// 用第一列作为key
			String key = recode[i * 8];
			UserRecord usr = new UserRecord();
			usr.fill(fields);
			cache.put(key.trim(), usr);
		}
	}

	public static synchronized UserRecord getBatchBill(String id) {
		if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
			loadBatchBills();
		} else if (cache.isEmpty()) {
			loadBatchBills();
		}
		UserRecord item = new UserRecord();
		// The id is trimmed to match the trimmed keys, and a null id throws NullPointerException.
		item = (UserRecord) cache.get(id.trim());
		return item;
	}
	
}

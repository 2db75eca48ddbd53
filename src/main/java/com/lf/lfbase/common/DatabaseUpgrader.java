/*
 * Adds columns that older databases lack, once per process start. runStartupMaintenance allows a
 * single pass through upgradeSchema, which probes each listed table and column with a query and
 * issues an alter table when the probe fails.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;

/**
 * 数据库升级：为旧版本的数据库补上程序用到的新字段
 */
public final class DatabaseUpgrader {

	// 本机运行编号，由OptionCode在首次载入时生成（当前毫秒数开头的流水号）
	public static String machineCode = null;

	// 本次启动是否已经做过升级检查
	private static boolean maintained = false;

	// 需要补充的字段：表名、字段名、字段定义
	private static final String[][] addedColumns = {
		{ "xt_sql_bak", "sqlbaksum", "text null" },
		{ "xt_yh", "lastlogintime", "varchar(20) null" },
		{ "xt_yh", "ukey", "varchar(255) null" },
		{ "xt_yh", "is_ukey", "varchar(1) null" },
		{ "xt_xtxx", "firstrun", "varchar(10) null" },
	};

	/**
	 * 程序启动后第一次登录时做一次升级检查
	 */
	public static synchronized void runStartupMaintenance() {
		// The check and set happen inside one synchronized method, so concurrent first logins run
		// the upgrade once and later calls return at once.
		if (maintained) {
			return;
		}
		upgradeSchema();
		maintained = true;
	}

	/**
	 * 逐个检查需要补充的字段，查询该字段出错（字段不存在）时为表加上该字段
	 */
	public static void upgradeSchema() {
		for (int i = 0; i < addedColumns.length; i++) {
			String table = addedColumns[i][0];
			String column = addedColumns[i][1];
			try {
				// where 1=2 returns no rows, so this only tests that the column exists; any
				// exception here is taken as a missing column.
				QueryUtil.query("select " + column + " from " + table + " where 1=2");
			} catch (Exception missing) {
				try {
					UpdateUtil.executeUpdate("alter table " + table + " add " + column + " " + addedColumns[i][2]);
				} catch (Exception e) {
					if (Api.getDebugStatus()) e.printStackTrace();
				}
			}
		}
	}
}

/*
 * Caches xt_dynamic_table definitions as DateRangeCondition objects keyed by table_name and turns
 * a stored SQL template into runnable SQL. getTable reloads on every call unless
 * AppConfig.statusFlag is "1", and then loads only while the cache is empty. resolveSql builds on
 * getTable: it fills the template's markers and records outer-clause flags on the object it got
 * back.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import lombok.SneakyThrows;

public final class DynamicTableCache {
	private static FormCache cache = new FormCache();

	public static void clear() {
		cache.clear();
	}

	private static void loadTables() {
		String sql = " select table_name,template,filter_title,filter_name,filter_type, item_date_format,default_value1,default_value2  from xt_dynamic_table";
		String[] recode = QueryUtil.query(sql);
		// Each row has eight columns in select order, and table_name serves as both the cache key
		// and the first constructor argument.
		for (int i = 0; i < recode.length / 8; i++) {
			DateRangeCondition table = new DateRangeCondition(recode[i * 8],
					recode[i * 8 + 1], recode[i * 8 + 2], recode[i * 8 + 3],
					recode[i * 8 + 4], recode[i * 8 + 5], recode[i * 8 + 6],
					recode[i * 8 + 7]);
			cache.put(recode[i * 8], table);
		}
	}

	public static synchronized DateRangeCondition getTable(String tableName) {
		// A blank name returns null before any load is attempted.
		if( TextUtils.isBlank((tableName)) ){
			return null;
		}
		
		if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
			loadTables();
		} else if (cache.isEmpty()) {
			loadTables();
		}
		DateRangeCondition table = (DateRangeCondition) cache.get(tableName);
		if( table != null ){
			// 当要使用动态表时，总是返回一个表的复本
			return table.copy();  
		}
		return null;
	}

	/**
	 * Lombok's SneakyThrows lets the checked Exception for an unknown table escape without a
	 * throws clause.
	 */
	@SneakyThrows
	public static String resolveSql(String tableName, String fromName,
			String fromPlaceHolder, String toName, String toPlaceHolder,
			String filterValue) {
		DateRangeCondition table = getTable(tableName);
		if (table == null)
			throw new Exception("未找到动态表的定义：" + tableName);
		String sql = table.template;
		// Every _where_filter_ marker becomes " and (filterValue)", so filterValue must be a
		// boolean SQL condition; for example, filterValue "a=1" turns a marker into " and (a=1)".
		while (sql.indexOf("_where_filter_") >= 0) {
			sql = TextUtils.replaceBeforeTag(sql, "_where_filter_", " and ("
					+ filterValue + ")");
		}
		// Each _no_outer_ marker is replaced with empty text and sets a flag on the returned
		// object: where sets required, groupby sets hidden, and orderby sets readOnly.
		if (sql.indexOf("_no_outer_where_") >= 0) {
			sql = TextUtils.replaceBeforeTag(sql, "_no_outer_where_", "");
			table.required = true;
		}
		if (sql.indexOf("_no_outer_groupby_") >= 0) {
			sql = TextUtils.replaceBeforeTag(sql, "_no_outer_groupby_", "");
			table.hidden = true;
		}
		if (sql.indexOf("_no_outer_orderby_") >= 0) {
			sql = TextUtils.replaceBeforeTag(sql, "_no_outer_orderby_", "");
			table.readOnly = true;
		}
		// The date-range names are swapped for their placeholders last, the from name before the
		// to name.
		while (sql.indexOf(fromName) > 0) {
			sql = TextUtils.replaceBeforeTag(sql, fromName, fromPlaceHolder);
		}
		while (sql.indexOf(toName) > 0) {
			sql = TextUtils.replaceBeforeTag(sql, toName, toPlaceHolder);
		}
		return sql;
	}

}

/*
 * Reads a list's keyword-search columns from xt_list_keyword_item, in id order, as "table.column"
 * strings.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

/**
 * 列表的关键字查询列（xt_list_keyword_item）
 */
public final class ListKeywordItem
{
	public String columnName;										// 表名.字段名

	public static ListKeywordItem[] loadKeywordColumns(String listId)
	{
		String[] rs = QueryUtil.query("select table_name,table_col_name from xt_list_keyword_item where list_id = '" + listId + "' order by id");
		// Each row holds two values, and an odd trailing value is ignored. The parts are trimmed,
		// so " t" and "c " give "t.c".
		ListKeywordItem[] items = new ListKeywordItem[rs == null ? 0 : rs.length / 2];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new ListKeywordItem();
			items[i].columnName = rs[i * 2].trim() + "." + rs[i * 2 + 1].trim();
		}
		return items;
	}
}

/*
 * Holds one page of a query as a flat array of field values plus paging numbers, and derives the
 * page and record counts from them.
 */
package com.lf.util;

/**
 * 分页查询结果：调用者设置每页行数、当前页和已知的总记录数，查询后放入总记录数和本页数据
 */
public class ObjPageBean {
	// 每页行数
	public int rows = 20;
	// 每行显示的记录数
	public int cols = 1;
	// 当前页，从1开始
	public int start_page = 1;
	// 总记录数，-1表示尚未统计
	public int sum_count = -1;
	// 每条记录的字段数
	public int resultCols = 0;
	// 本页数据，按记录依次排列的字段值
	public String[] r = new String[0];

	/**
	 * 总页数
	 */
	public int getPageCount() {
		int pageSize = rows * cols;
		if (sum_count <= 0 || pageSize <= 0) {
			return 0;
		}
		// Ceiling division, e.g. 45 records with 20 rows of 1 column give (45 + 19) / 20 = 3
		// pages.
		return (sum_count + pageSize - 1) / pageSize;
	}

	/**
	 * 本页的记录数（需设置每条记录的字段数resultCols）
	 */
	public int getRecordCount() {
		if (r == null || resultCols <= 0) {
			return 0;
		}
		// Integer division, so leftover values that do not fill a whole record are not counted.
		return r.length / resultCols;
	}

	/**
	 * 总记录数一行，其后本页数据每个字段一行（前台按文本输出）
	 */
	public String toString() {
		return sum_count + "\n" + String.join("\n", r);
	}
}

/*
 * Builds T-SQL statements (top N, isnull, datepart) for a configured list page and runs them.
 * buildListSql assembles the select list, group by and order by from the page's column
 * definitions, plus a where clause from the user filter template, permission data filter, keyword
 * search, default filter, parent-record key, enabled flag, display filter and relation filter.
 * queryPage runs that SQL one page at a time and logs it to xt_sql_bak; queryAll runs a key-only
 * variant; buildCountSql builds the summary row. The methods write to the passed ListPageBuilder
 * (filterSql, sqlBackupId and the listModule flags required, hidden and readOnly), and later steps
 * in the same builder read those values back.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.ProcedureUtil;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.PageNavigator;
import com.lf.lfbase.util.TextUtils;

import lombok.SneakyThrows;

/**
 * 列表SQL构建器，负责组装列表查询SQL、汇总SQL，
 * 并执行分页查询与全部查询。
 */
public final class ListSqlBuilder {

	/**
	 * 构建关系权限过滤条件。
	 * @param tableName 主表名
	 * @param request Servlet请求
	 * @return SQL WHERE子句片段
	 */
	public static String buildRelationFilter(String tableName, HttpServletRequest request) {
		// Reads the access-control link for this table. Only the first two values returned are
		// used, as the column name and the related table.
		String sql = "select colume_name, relatetable_name from view_relation_qx_control_display where table_name = '"
				+ tableName.trim() + "'";
		String[] relations = QueryUtil.query(sql);
		// The neutral " 1=1 " lets every caller append " and " without checking whether a filter
		// exists.
		String result = " 1=1 ";
		if (relations != null && relations.length >= 2) {
			String columnName = relations[0];
			String relateTable = relations[1];
			String displayFilter = buildDisplayFilter(relateTable, request);
			// A display filter containing "1=1" anywhere counts as unrestricted, so no id
			// restriction is applied.
			if (displayFilter.indexOf("1=1") >= 0) {
				return result;
			}
			// The IN list starts with an empty literal, so it is never syntactically empty. For
			// example, ids {a,b} give "t.col in ( '','a','b')", and no ids give "t.col in ( '')".
			String idFilter = " ''";
			sql = "select id from " + relateTable + " where " + displayFilter;
			String[] ids = QueryUtil.query(sql);
			for (int i = 0; (ids != null) && (i < ids.length); i++) {
				idFilter += ",'" + ids[i] + "'";
			}
			result = tableName + "." + columnName + " in (" + idFilter + ")";
			return result;
		}
		return result;
	}

	/**
	 * 构建显示定义过滤条件。
	 * @param billName 单据名
	 * @param request Servlet请求
	 * @return SQL WHERE子句片段
	 */
	public static String buildDisplayFilter(String billName, HttpServletRequest request) {
		// Finds the type-3 module whose display bill is the trimmed name plus "_List". For
		// example, "orders " becomes "orders_List".
		String sql = "select id,display_bill_id from xt_modul where modul_type = '3' and display_bill_id  = '"
				+ billName.trim() + "_List'";
		String[] modulInfo = QueryUtil.query(sql);
		String result = " 1=1 ";
		if (modulInfo != null && modulInfo.length >= 2) {
			String modulId = modulInfo[0];
			String displayBillId = modulInfo[1];
			// Takes the cached list definition for that display bill and feeds its permission
			// column settings and main table into PermissionChecker. The result is returned as the
			// filter in place of " 1=1 ".
			ListPageBuilder cached = ListDefineCache.getDefineCopy(displayBillId);
			String dataFilter = PermissionChecker.buildDataFilter(cached.qxBmCols, cached.qxRyCols,
					cached.groupColFlags, cached.qxColFlags, request, modulId, cached.tableNames[0]);
			return dataFilter;
		}
		return result;
	}

	/**
	 * 查询分页数据，并将本次查询SQL备份到xt_sql_bak。
	 * @param listPage 列表定义
	 * @param request Servlet请求
	 * @param runCount 是否执行count查询
	 * @return 分页导航器
	 */
	@SneakyThrows
	public static PageNavigator queryPage(ListPageBuilder listPage,
			HttpServletRequest request, boolean runCount) {
		// one_row is false, so the statement is "select top 99999999 ..."; the paging itself is
		// done by the query utilities.
		String sql = buildListSql(listPage, request, false);
		PageNavigator navigator = new PageNavigator();
		// rowsPerPage is text; Integer.valueOf throws NumberFormatException if it is not numeric.
		navigator.pageSize = Integer.valueOf(listPage.rowsPerPage);
		navigator.rowsPerUnit = 1;
		String pageParam = request.getParameter("start_page");
		// The page number comes from the start_page request parameter and defaults to 1.
		navigator.currentPage = (pageParam == null) ? 1 : Integer.valueOf(pageParam);
		String sumCountParam = request.getParameter("sum_count");
		// This value is always overwritten after the query, by the count or by 0.
		navigator.totalRows = (sumCountParam == null) ? -1 : Integer.valueOf(sumCountParam);
		String[][] pageData = null;
		try {
			// Grouped lists page through ProcedureUtil; plain lists go through QueryUtil. Both
			// receive runCount, which decides whether a count is computed.
			if (listPage.isGroup.equals("1")) {
				pageData = ProcedureUtil.queryPageByProcedureOptional(sql, navigator.currentPage,
						navigator.pageSize, runCount);
			} else {
				pageData = QueryUtil.queryPage(sql, navigator.currentPage, navigator.pageSize, runCount);
			}
		} catch (Exception e) {
			// When the database message contains the ORDER BY marker text, the query is retried
			// with the SQL cut just before the first lowercase "order by". The retry uses the
			// ...WithCount variants, which take no runCount flag.
			if (e.getMessage().indexOf("ORDER BY \u5b50\u53e5\u4e2d") >= 0) {
				if (listPage.isGroup.equals("1")) {
					pageData = ProcedureUtil.queryPageByProcedure(
							sql.substring(0, sql.indexOf("order by")),
							navigator.currentPage, navigator.pageSize);
				} else {
					pageData = QueryUtil.queryPageWithCount(
							sql.substring(0, sql.indexOf("order by")),
							navigator.currentPage, navigator.pageSize);
				}
			} else {
				// Any other failure is rethrown; @SneakyThrows lets checked exceptions leave
				// without a throws clause.
				throw e;
			}
		}
		// The result's row 0 holds the count in its first cell and row 1 holds the page items.
		// Without runCount, totalRows is set to 0 rather than left at the request value.
		if (runCount) {
			navigator.totalRows = TextUtils.parseIntSafe(pageData[0][0]);
		} else {
			navigator.totalRows = 0;
		}
		navigator.items = pageData[1];
		// Collects the column ids with a trailing comma, for example "a,b,c,", and stores them
		// with the backup row.
		String qzdys = "";
		for (int i = 0; i < listPage.columns.size(); i++) {
			qzdys += listPage.columns.get(i).id + ",";
		}
		String pageStart = String.valueOf(navigator.currentPage);
		// The SQL is single-quote escaped because it is embedded as a string literal in the
		// insert. The row is keyed by a new sequence id and stamped with the current date-time.
		String backupId = TextUtils.nextSequenceId();
		String escapedSql = TextUtils.escapeSingleQuote(sql);
		UpdateUtil.executeUpdate(" insert into xt_sql_bak ( id,sqlbak,pageStart,jlrq,items)values ('" + backupId + "','"
				+ escapedSql + "','" + pageStart + "','" + TextUtils.nowDateTime() + "','" + qzdys + "') ");
		// Keeps the backup id on the list definition so later code can find the SQL that produced
		// this page.
		listPage.sqlBackupId = backupId;
		return navigator;
	}

	/**
	 * 查询全部数据（不分页）。
	 * @param listPage 列表定义
	 * @param request Servlet请求
	 * @return 页面导航器
	 */
	@SneakyThrows
	public static PageNavigator queryAll(ListPageBuilder listPage, HttpServletRequest request) {
		// When the permission cache is disabled, sql stays empty and that empty text is what gets
		// queried below.
		String sql = "";
		if (PermissionChecker.cacheEnabled) {
			// The join text may contain marker tokens that are resolved further down, once the
			// where filter is known.
			String sql_tables = TableDefine.buildJoinCondition(listPage.listModule, listPage.tableNames);
			String sql_temp = "";
			LoginUser user = LoginUser.currentUser(request);
			// Each where fragment below is appended with a trailing " and ", which is stripped
			// once after all the fragments are added.
			String aqfwxx = listPage.filterTemplate.buildWhereClause(user);
			if (!TextUtils.isBlank(aqfwxx)) {
				sql_temp += "  " + aqfwxx + " and  ";
			}
			// Warning-result lists get an extra condition built from the request.
			if (listPage.tableNames[0].equalsIgnoreCase("xt_warn_result")) {
				sql_temp += "  " + WarnDefineCache.buildWarnResultCondition(request) + " and  ";
			}
			String searchModulId = listPage.modulId;
			// Falls back to the module registered for this list id when the page has no module id
			// of its own.
			if (TextUtils.isBlank(searchModulId)) {
				searchModulId = ModulRegistry.findControlModulId(listPage.listId);
			}
			String qx_data = PermissionChecker.buildDataFilter(listPage.qxBmCols, listPage.qxRyCols,
					listPage.groupColFlags, listPage.qxColFlags, request, searchModulId,
					listPage.tableNames[0]);
			sql_temp += "  " + qx_data + " and  ";
			if (listPage.searchItems != null) {
				// Each keyword becomes a parenthesised OR across all the search columns, and the
				// keywords are ANDed together. Terms are uppercased and quote-escaped, and at most
				// AppConfig.maxKeywordCount are used. For example, "ab cd" over c1 and c2 gives "(
				// c1 like '%AB%' or c2 like '%AB%' ) and ( c1 like '%CD%' or c2 like '%CD%' )
				// and".
				if (!TextUtils.isBlank(request.getParameter("keyword"))) {
					String keyword = request.getParameter("keyword");
					String[] keys = TextUtils.splitWhitespace(keyword);
					for (int i = 0; i < keys.length; i++) {
						keys[i] = TextUtils.escapeSingleQuote(keys[i].toUpperCase());
					}
					int num = (keys.length > AppConfig.maxKeywordCount) ? AppConfig.maxKeywordCount : keys.length;
					for (int i = 0; i < num; i++) {
						sql_temp = sql_temp + " ( ";
						for (int v = 0; v < listPage.searchItems.length; v++) {
							if (v < (listPage.searchItems.length - 1)) {
								sql_temp = sql_temp + listPage.searchItems[v].columnName + " like '%"
										+ keys[i].trim() + "%' or  ";
							} else {
								sql_temp = sql_temp + listPage.searchItems[v].columnName + " like '%"
										+ keys[i].trim() + "%' ";
							}
						}
						sql_temp = sql_temp + " ) and ";
					}
				}
			}
			// Only the relation filter is added here; buildListSql also adds the display filter.
			sql_temp += buildRelationFilter(listPage.tableNames[0], request) + " and ";
			// Trimming removes the spaces after the final "and", and the last three characters are
			// then dropped. For example, "x=1 and 1=1 and " becomes "x=1 and 1=1".
			String aqfw = sql_temp.trim();
			if (aqfw.endsWith("and")) {
				aqfw = aqfw.substring(0, aqfw.length() - 3);
			}
			// 处理关联定义中的占位标记
			if (listPage.listModule != null) {
				// Every _where_filter_ marker is resolved with " and (filter)", which pushes the
				// filter inside the join text. The loop continues until no such marker is left.
				while (sql_tables.indexOf("_where_filter_") >= 0) {
					sql_tables = TextUtils.replaceBeforeTag(sql_tables,
							"_where_filter_", " and (" + aqfw + ")");
				}
				// These markers set flags on listModule. In buildCountSql and buildListSql, the
				// flags suppress the outer where, group by or order by. The flags stay set on the
				// module after this call.
				if (sql_tables.indexOf("_no_outer_where_") >= 0) {
					sql_tables = TextUtils.replaceBeforeTag(sql_tables,
							"_no_outer_where_", "");
					listPage.listModule.required = true;
				}
				if (sql_tables.indexOf("_no_outer_groupby_") >= 0) {
					sql_tables = TextUtils.replaceBeforeTag(sql_tables,
							"_no_outer_groupby_", "");
					listPage.listModule.hidden = true;
				}
				if (sql_tables.indexOf("_no_outer_orderby_") >= 0) {
					sql_tables = TextUtils.replaceBeforeTag(sql_tables,
							"_no_outer_orderby_", "");
					listPage.listModule.readOnly = true;
				}
			}
			String orderby = "";
			String bmid_table = "";
			ArrayList<ListItem> list = listPage.columns;
			// Uses the column name of the last primary-key column; if none is marked, it stays
			// empty.
			for (int i_arl = 0; i_arl < list.size(); i_arl++) {
				if (list.get(i_arl).isPrimaryKey.equalsIgnoreCase("1")) {
					orderby = list.get(i_arl).tableColName;
				}
			}
			// For "for_count" lists, the key is taken from the last table whose relation to the
			// main table has deleteFlag "1". All other lists use the main table.
			if (listPage.listId.indexOf("for_count") >= 0) {
				for (int i = 0; i < listPage.tableNames.length; i++) {
					ColumnMapping dz = TableRelationRegistry.findRelation(
							listPage.tableNames[0], listPage.tableNames[i]);
					if (dz != null) {
						if (dz.deleteFlag.equalsIgnoreCase("1")) {
							bmid_table = listPage.tableNames[i];
						}
					}
				}
			} else {
				bmid_table = listPage.tableNames[0];
			}
			// Selects only the key column, capped at 99999999 rows.
			sql = "select top 99999999  " + bmid_table + "." + orderby + " from " + sql_tables
					+ "  where 1=1";
			if (!TextUtils.isBlank(listPage.defaultFilter)) {
				aqfw += " and " + listPage.defaultFilter;
			}
			if (!TextUtils.isBlank(aqfw)) {
				sql += " and " + aqfw;
			}
		}
		String query_sql = sql;
		PageNavigator result = new PageNavigator();
		String[] str_results;
		try {
			// Uses the same fallback as queryPage: if the database rejects the ORDER BY, the query
			// is retried without it.
			str_results = QueryUtil.queryWithRowNumber(query_sql);
		} catch (Exception e) {
			if (e.getMessage().indexOf("ORDER BY \u5b50\u53e5\u4e2d") >= 0) {
				query_sql = query_sql.substring(0, query_sql.indexOf("order by"));
				str_results = QueryUtil.queryWithRowNumber(query_sql);
			} else {
				throw e;
			}
		}
		// The result array holds two entries per row, so the row count is half its length.
		result.totalRows = str_results.length / 2;
		result.items = str_results;
		String qzdys = "";
		for (int i = 0; i < listPage.columns.size(); i++) {
			qzdys += listPage.columns.get(i).id + ",";
		}
		return result;
	}

	/**
	 * 构建汇总查询SQL（用于统计各项汇总值）。
	 * @param listPage 列表定义
	 * @param request Servlet请求
	 * @return 汇总SQL语句
	 */
	public static String buildCountSql(ListPageBuilder listPage, HttpServletRequest request) {
		String sql_temp = "";
		String sql_hz_group = "";
		String sql_sh_hz_cols = "";
		// Produces one select expression per column, in column order: count(*) for count_row,
		// sum(table.col) for summed columns, and an empty literal otherwise to keep positions
		// aligned. For example, [name, amount(sum), count_row] gives "'', sum(t.amount) ,
		// count(*)".
		for (int i = 0; i < listPage.columns.size(); i++) {
			if (listPage.columns.get(i).tableColName.equals("count_row")) {
				sql_sh_hz_cols += " count(*) ,";
			} else if (listPage.columns.get(i).isRequiredSum.equalsIgnoreCase("1")) {
				sql_sh_hz_cols += " sum(" + listPage.columns.get(i).tableName + "."
						+ listPage.columns.get(i).tableColName + ") ,";
			} else {
				sql_sh_hz_cols += "'',";
			}
		}
		if (sql_sh_hz_cols.endsWith(",")) {
			sql_sh_hz_cols = sql_sh_hz_cols.substring(0, sql_sh_hz_cols.length() - 1);
		}
		LoginUser user = LoginUser.currentUser(request);
		String aqfwxx = listPage.filterTemplate.buildWhereClause(user);
		if (!TextUtils.isBlank(aqfwxx))
			sql_temp += "  " + aqfwxx + " and  ";
		// Unlike the other builders, this always uses the registered module for the list id and
		// ignores listPage.modulId.
		String searchModulId = ModulRegistry.findControlModulId(listPage.listId);
		String qx_data = PermissionChecker.buildDataFilter(listPage.qxBmCols, listPage.qxRyCols,
				listPage.groupColFlags, listPage.qxColFlags, request, searchModulId,
				listPage.tableNames[0]);
		sql_temp += "  " + qx_data + " and  ";
		if (listPage.searchItems != null) {
			if (!TextUtils.isBlank(request.getParameter("keyword"))) {
				String keyword = request.getParameter("keyword");
				String[] keys = TextUtils.splitWhitespace(keyword);
				for (int i = 0; i < keys.length; i++) {
					keys[i] = TextUtils.escapeSingleQuote(keys[i].toUpperCase());
				}
				int num = (keys.length > AppConfig.maxKeywordCount) ? AppConfig.maxKeywordCount : keys.length;
				for (int i = 0; i < num; i++) {
					sql_temp = sql_temp + " ( ";
					for (int v = 0; v < listPage.searchItems.length; v++) {
						if (v < (listPage.searchItems.length - 1)) {
							sql_temp = sql_temp + listPage.searchItems[v].columnName + " like '%"
									+ keys[i].trim() + "%' or  ";
						} else {
							sql_temp = sql_temp + listPage.searchItems[v].columnName + " like '%"
									+ keys[i].trim() + "%' ";
						}
					}
					sql_temp = sql_temp + " ) and ";
				}
			}
		}
		if (!TextUtils.isBlank(listPage.defaultFilter)) {
			sql_temp = sql_temp + "   " + listPage.defaultFilter + " and ";
		}
		// The parent record is read from the request here, whereas buildListSql takes it from
		// listPage.getMainRef().
		MainRecordKey ckzDy = MainRecordKey.fromRequest(request, listPage.tableNames[0]);
		if (!TextUtils.isBlank(ckzDy.mainCn)) {
			// For a multi-level parent table, child rows match by prefix: mainId "0102" gives
			// "like '0102%'". Otherwise an exact match is used. This applies only when the parent
			// table differs from the main table and a sub field is registered.
			boolean isMultiLevel = OptionSourceService.isMultiLevelTable(ckzDy.mainCn);
			if (!ckzDy.mainCn.equalsIgnoreCase(listPage.tableNames[0])) {
				String ziKeziduanm = TableRelationRegistry.getSubField(ckzDy.mainCn, listPage.tableNames[0]);
				if (!TextUtils.isBlank(ziKeziduanm)) {
					if (isMultiLevel) {
						sql_temp = sql_temp + " " + ziKeziduanm + " like '" + ckzDy.mainId + "%' and ";
					} else {
						sql_temp = sql_temp + " " + ziKeziduanm + " = '" + ckzDy.mainId + "' and ";
					}
				}
			}
		}
		// When enabledControl is "1", only rows with enabled='1' are kept.
		if (listPage.enabledControl.equalsIgnoreCase("1")) {
			sql_temp = sql_temp + " enabled='1' and ";
		}
		sql_temp += buildRelationFilter(listPage.tableNames[0], request) + " and ";
		String aqfw = sql_temp.trim();
		if (aqfw.endsWith("and")) {
			aqfw = aqfw.substring(0, aqfw.length() - 3);
		}
		// The finished filter is stored on the list definition for other callers to use.
		listPage.filterSql = aqfw;
		String sql_temp2 = "";
		for (int i = 0; i < listPage.columns.size(); i++) {
		}
		if (sql_temp2.length() > 0) {
			sql_temp2 = sql_temp2.substring(0, sql_temp2.length() - 1);
		}
		String sql_tables = TableDefine.buildJoinCondition(listPage.listModule, listPage.tableNames);
		// 处理关联定义中的占位标记
		if (listPage.listModule != null) {
			while (sql_tables.indexOf("_where_filter_") >= 0) {
				sql_tables = TextUtils.replaceBeforeTag(sql_tables, "_where_filter_",
						" and (" + aqfw + ")");
			}
			if (sql_tables.indexOf("_no_outer_where_") >= 0) {
				sql_tables = TextUtils.replaceBeforeTag(sql_tables, "_no_outer_where_", "");
				listPage.listModule.required = true;
			}
			if (sql_tables.indexOf("_no_outer_groupby_") >= 0) {
				sql_tables = TextUtils.replaceBeforeTag(sql_tables, "_no_outer_groupby_", "");
				listPage.listModule.hidden = true;
			}
			if (sql_tables.indexOf("_no_outer_orderby_") >= 0) {
				sql_tables = TextUtils.replaceBeforeTag(sql_tables, "_no_outer_orderby_", "");
				listPage.listModule.readOnly = true;
			}
		}
		// The trailing count(*) follows the per-column aggregates, so the last value is always the
		// row count.
		String sql = "select  " + sql_sh_hz_cols + ",count(*) from " + sql_tables + "  ";
		if (!TextUtils.isBlank(aqfw)) {
			// When the required flag is set, the filter was already placed inside the join text,
			// so no outer where is added.
			if (listPage.listModule == null || !listPage.listModule.required) {
				sql = sql + "where " + aqfw;
			}
		}
		if (sql_temp2.length() > 0) {
			if (listPage.listModule == null || !listPage.listModule.hidden) {
				sql = sql + " group by " + sql_temp2;
			}
		}
		// A "|" in the configured SQL pieces stands for a comma; it is escaped because replaceAll
		// takes a regex.
		if (sql.indexOf("|") >= 0) {
			sql = sql.replaceAll("\\|", ",");
		}
		return sql;
	}

	/**
	 * 构建列表查询SQL。
	 * @param listPage 列表定义
	 * @param request Servlet请求
	 * @param one_row 是否只查询一行
	 * @return SQL查询语句
	 */
	public static String buildListSql(ListPageBuilder listPage, HttpServletRequest request,
			boolean one_row) {
		String sql_by_bmid = "";
		String where_sql_tables = "";
		String sql_group = "";
		String sql_order = "";
		String sql_order_default = "";
		String sql_order_sort = "";
		String paixuzd = "";
		String paixufs = "";
		// Returns an empty statement when the permission cache is disabled.
		if (!PermissionChecker.cacheEnabled) {
			return "";
		}
		String query_sql = "";
		// Group mode changes almost every branch below: which columns are selected, whether sums
		// appear and how the order by is built.
		boolean is_huizong = listPage.isGroup.equals("1") ? true : false;
		if (!TextUtils.isBlank(listPage.sortOrder.colName)) {
			paixuzd = listPage.sortOrder.sortColumn;
			paixufs = listPage.sortOrder.orderType;
		}
		int num = 0;
		// With more than one table, columns are prefixed with their table name so the names are
		// unambiguous.
		if (listPage.tableNames.length > 1) {
			num = 1;
		}
		ArrayList<ListItem> list = listPage.columns;
		for (int i = 0; i < list.size(); i++) {
			String column = "";
			if (num == 1) {
				column += list.get(i).tableName + ".";
			}
			column += list.get(i).tableColName;
			// The branch order matters because the first match wins. In non-group mode the primary
			// key is aliased "id"; with joins, isnull falls back to the main table's key column
			// when the joined value is null.
			if (!is_huizong && list.get(i).isPrimaryKey.equals("1")) {
				if (num == 1) {
					sql_by_bmid += "isnull(" + column + "," + listPage.tableNames[0] + "." + listPage.keyColumnName
							+ ") id,";
					sql_group += " isnull(" + column + "," + listPage.tableNames[0] + "."
							+ listPage.keyColumnName + "),";
				} else {
					sql_by_bmid += column + " id,";
					sql_group += column + ",";
				}
			} else if (list.get(i).itemType.equals("7")) {
				// Type 7 selects and groups by the first four characters and is aliased
				// table_col7. It is sorted by the requested direction if chosen, and descending
				// otherwise.
				sql_by_bmid += " substring(" + column + ",1,4)  " + list.get(i).tableName + "_"
						+ list.get(i).tableColName + "7,";
				sql_group += " substring(" + column + ",1,4),";
				if (paixuzd.equalsIgnoreCase(list.get(i).id)) {
					sql_order_sort += " substring(" + column + ",1,4) "
							+ paixufs + ",";
				} else {
					sql_order_default += " substring(" + column + ",1,4) desc,";
				}
			} else if (list.get(i).itemType.equals("8")) {
				// Type 8 uses the quarter from datepart(qq, ...) and is aliased with the suffix 8.
				sql_by_bmid += " datepart(qq," + column + ")" + " " + list.get(i).tableName + "_"
						+ list.get(i).tableColName + "8,";
				sql_group += " datepart(qq," + column + "),";
				if (paixuzd.equalsIgnoreCase(list.get(i).id)) {
					sql_order_sort += " datepart(qq," + column + ")" + paixufs + ",";
				} else {
					sql_order_default += " datepart(qq," + column + ") desc,";
				}
			} else if (list.get(i).itemType.equals("9")) {
				// Type 9 uses the two characters starting at position 6 and is aliased with the
				// suffix 9.
				sql_by_bmid += " substring(" + column + ",6,2)  " + list.get(i).tableName + "_"
						+ list.get(i).tableColName + "9,";
				sql_group += " substring(" + column + ",6,2),";
				if (paixuzd.equalsIgnoreCase(list.get(i).id)) {
					sql_order_sort += " substring(" + column + ",6,2) "
							+ paixufs + ",";
				} else {
					sql_order_default += " substring(" + column + ",6,2) desc,";
				}
			} else if (list.get(i).tableColName.equals("count_row")) {
				// count_row is selected and sorted but never added to the group by.
				sql_by_bmid += " count(*) " + list.get(i).tableName + "_" + list.get(i).tableColName
						+ "_count,";
				if (paixuzd.equalsIgnoreCase(list.get(i).id)) {
					sql_order_sort += " count(*) " + paixufs + ",";
				} else {
					sql_order_default += " count(*) desc,";
				}
			} else if (list.get(i).isRequiredSum.equals("1") && is_huizong) {
				// Summed columns appear only in group mode, with the alias table_col_sum. They get
				// an order entry only when they are the chosen sort column.
				sql_by_bmid += "sum(" + column + ") " + list.get(i).tableName + "_"
						+ list.get(i).tableColName + "_sum,";
				if (paixuzd.equalsIgnoreCase(list.get(i).id)) {
					sql_order_sort += "sum(" + column + ") " + paixufs + ",";
				}
			} else if (!is_huizong || !list.get(i).tableColName.equalsIgnoreCase("id")) {
				sql_by_bmid += column + " " + list.get(i).tableName + "_" + list.get(i).tableColName
						+ ",";
				if (list.get(i).itemType.equals("3")) {
					sql_group += column + ",";
					if (paixuzd.equalsIgnoreCase(list.get(i).id)) {
						sql_order_sort += column + " " + paixufs + ",";
					} else {
						sql_order_default += column + " desc,";
					}
				} else {
					sql_group += column + ",";
					if (paixuzd.equalsIgnoreCase(list.get(i).id)) {
						sql_order_sort += column + " " + paixufs + ",";
					} else {
						sql_order_default += column + ",";
					}
				}
			}
		}
		// Each list was built with trailing commas, so the last comma is dropped before use.
		if (sql_by_bmid.endsWith(",")) {
			sql_by_bmid = sql_by_bmid.substring(0, sql_by_bmid.length() - 1);
		}
		if (sql_group.endsWith(",")) {
			sql_group = sql_group.substring(0, sql_group.length() - 1);
		}
		if (sql_order_default.endsWith(",")) {
			sql_order_default = sql_order_default.substring(0, sql_order_default.length() - 1);
		}
		if (sql_order_sort.endsWith(",")) {
			sql_order_sort = sql_order_sort.substring(0, sql_order_sort.length() - 1);
		}
		LoginUser user = LoginUser.currentUser(request);
		String aqfwxx = listPage.filterTemplate.buildWhereClause(user);
		if (!TextUtils.isBlank(aqfwxx))
			where_sql_tables += "  " + aqfwxx + " and  ";
		if (listPage.tableNames[0].equalsIgnoreCase("xt_warn_result")) {
			where_sql_tables += "  "
					+ WarnDefineCache.buildWarnResultCondition(request) + " and  ";
		}
		String searchModulId = listPage.modulId;
		if (TextUtils.isBlank(searchModulId)) {
			searchModulId = ModulRegistry.findControlModulId(listPage.listId);
		}
		String qx_data = PermissionChecker.buildDataFilter(listPage.qxBmCols, listPage.qxRyCols,
				listPage.groupColFlags, listPage.qxColFlags, request, searchModulId,
				listPage.tableNames[0]);
		where_sql_tables += "  " + qx_data + " and  ";
		if (listPage.searchItems != null) {
			if (!TextUtils.isBlank(request.getParameter("keyword"))) {
				String keyword = request.getParameter("keyword");
				String[] keys = TextUtils.splitWhitespace(keyword);
				for (int i = 0; i < keys.length; i++) {
					keys[i] = TextUtils.escapeSingleQuote(keys[i].toUpperCase());
				}
				int num2 = (keys.length > AppConfig.maxKeywordCount) ? AppConfig.maxKeywordCount : keys.length;
				for (int i = 0; i < num2; i++) {
					where_sql_tables = where_sql_tables + " ( ";
					for (int v = 0; v < listPage.searchItems.length; v++) {
						if (v < (listPage.searchItems.length - 1)) {
							where_sql_tables = where_sql_tables + listPage.searchItems[v].columnName
									+ " like '%" + keys[i].trim() + "%' or  ";
						} else {
							where_sql_tables = where_sql_tables + listPage.searchItems[v].columnName
									+ " like '%" + keys[i].trim() + "%' ";
						}
					}
					where_sql_tables = where_sql_tables + " ) and ";
				}
			}
		}
		if (!TextUtils.isBlank(listPage.defaultFilter)) {
			where_sql_tables = where_sql_tables + "   " + listPage.defaultFilter + " and ";
		}
		// The parent reference can be null here, so it is checked before use.
		MainRecordKey ckzDy = listPage.getMainRef();
		if ((ckzDy != null) && !TextUtils.isBlank(ckzDy.mainCn)) {
			boolean isMultiLevel = OptionSourceService.isMultiLevelTable(ckzDy.mainCn);
			if (!ckzDy.mainCn.equalsIgnoreCase(listPage.tableNames[0])) {
				String ziKeziduanm = TableRelationRegistry.getSubField(ckzDy.mainCn, listPage.tableNames[0]);
				if (!TextUtils.isBlank(ziKeziduanm)) {
					if (isMultiLevel) {
						where_sql_tables = where_sql_tables + " " + ziKeziduanm + " like '" + ckzDy.mainId + "%' and ";
					} else {
						where_sql_tables = where_sql_tables + " " + ziKeziduanm + " = '" + ckzDy.mainId + "' and ";
					}
				}
			}
		}
		if (listPage.enabledControl.equalsIgnoreCase("1")) {
			where_sql_tables = where_sql_tables + " enabled='1' and ";
		}
		// Both the display filter and the relation filter apply to the main table here.
		where_sql_tables += buildDisplayFilter(listPage.tableNames[0], request) + " and ";
		where_sql_tables += buildRelationFilter(listPage.tableNames[0], request) + " and ";
		String aqfw = where_sql_tables.trim();
		if (aqfw.endsWith("and")) {
			aqfw = aqfw.substring(0, aqfw.length() - 3);
		}
		listPage.filterSql = aqfw;
		String sql_tables = TableDefine.buildJoinCondition(listPage.listModule, listPage.tableNames);
		// 处理关联定义中的占位标记
		if (listPage.listModule != null) {
			while (sql_tables.indexOf("_where_filter_") >= 0) {
				sql_tables = TextUtils.replaceBeforeTag(sql_tables, "_where_filter_",
						" and (" + aqfw + ")");
			}
			if (sql_tables.indexOf("_no_outer_where_") >= 0) {
				sql_tables = TextUtils.replaceBeforeTag(sql_tables, "_no_outer_where_", "");
				listPage.listModule.required = true;
			}
			if (sql_tables.indexOf("_no_outer_groupby_") >= 0) {
				sql_tables = TextUtils.replaceBeforeTag(sql_tables, "_no_outer_groupby_", "");
				listPage.listModule.hidden = true;
			}
			if (sql_tables.indexOf("_no_outer_orderby_") >= 0) {
				sql_tables = TextUtils.replaceBeforeTag(sql_tables, "_no_outer_orderby_", "");
				listPage.listModule.readOnly = true;
			}
		}
		// The one_row flag limits the query to top 1; otherwise it is capped at 99999999 rows.
		if (one_row == true) {
			query_sql = "select top 1 " + sql_by_bmid + " from " + sql_tables + "  ";
		} else {
			query_sql = "select top 99999999 " + sql_by_bmid + " from " + sql_tables
					+ "  ";
		}
		if (!TextUtils.isBlank(aqfw)) {
			if (listPage.listModule == null || !listPage.listModule.required) {
				query_sql += "where " + aqfw;
			}
		}
		// The group by is added only in group mode, only when there are grouping columns, and only
		// when the hidden marker did not suppress it.
		if (is_huizong) {
			if (sql_group.length() > 0) {
				if (listPage.listModule == null || !listPage.listModule.hidden) {
					query_sql += " group by " + sql_group;
				}
			}
		}
		// Outside group mode, the order comes from getSortString, which is replaced by
		// sortOrder.orderBy() when that is non-empty. The key column is then appended descending
		// unless its name already occurs as a substring. For example, "t.name asc" with key "id"
		// becomes "t.name asc,id desc".
		if (!is_huizong) {
			String caozuo_paixu = listPage.getSortString();
			if (listPage.sortOrder != null && listPage.sortOrder.orderBy().length() > 0) {
				if (!TextUtils.isBlank(caozuo_paixu)) {
					caozuo_paixu.split(" ");
				}
				caozuo_paixu = listPage.sortOrder.orderBy();
			}
			String bmid = listPage.keyColumnName;
			if (TextUtils.isBlank(caozuo_paixu)) {
				caozuo_paixu += bmid + "  desc ";
			} else {
				if (caozuo_paixu.indexOf(bmid) < 0) {
					caozuo_paixu += "," + bmid + "  desc ";
				}
			}
			sql_order = sql_order + caozuo_paixu;
		} else if (listPage.sortOrder != null) {
			if (listPage.sortOrder.orderBy().length() > 0) {
				String ziduan = listPage.sortOrder.orderBy().split(" ")[0];
				if (sql_by_bmid.indexOf(ziduan.replaceAll("\\.", "_") + "_sum") >= 0) {
					String ziduan_paiixu = ziduan.replaceAll("\\.", "_") + "_sum";
					sql_order_default = ziduan_paiixu + " "
							+ listPage.sortOrder.orderBy().split(" ")[1] + ","
							+ sql_order_default;
				} else {
					sql_order_default = listPage.sortOrder.orderBy() + "," + sql_order_default;
				}
			}
			sql_order = sql_order_default;
		} else if ((sql_order_sort.length() > 0) && (sql_order_default.length() > 0)) {
			sql_order += sql_order_sort + "," + sql_order_default;
		} else if (sql_order_sort.length() > 0) {
			sql_order += sql_order_sort;
		} else if (sql_order_default.length() > 0) {
			sql_order += sql_order_default;
		}
		// The order by is omitted when the readOnly flag was set by the _no_outer_orderby_ marker.
		if (sql_order.trim().length() > 0) {
			if (listPage.listModule == null || !listPage.listModule.readOnly) {
				query_sql += " order by " + sql_order;
			}
		}
		if (query_sql.indexOf("|") >= 0) {
			query_sql = query_sql.replaceAll("\\|", ",");
		}
		return query_sql;
	}
}

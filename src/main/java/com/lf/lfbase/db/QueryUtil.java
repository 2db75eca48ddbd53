/*
 * Runs SQL through PreparedStatements and returns every column value of every row as one flat
 * string array, row after row. Each query opens and closes its own connection from
 * ConnectionRetrier. The paging methods build SQL Server "select top" statements that skip earlier
 * rows by excluding their keys. Except queryPage with isKeepUniqueID false, they also run a
 * separate count(*) query, which costs a second connection. queryRows replaces a literal
 * 'row_number' in the first column with each row's absolute 1-based position.
 */
package com.lf.lfbase.db;

import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.CharsetConverter;
import com.lf.lfbase.util.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * 工具类，用于生成查询sql
 */
public final class QueryUtil {

	// sql编码控制
	private static String encodeSql = "false";
	/**
	 * While encodeSql is "false" no conversion happens. Otherwise the SQL is converted with
	 * dbCharset and fromCharset before it is prepared.
	 */
	private static String dbCharset = "GBK";
	private static String fromCharset = "ISO8859_1";

	@SneakyThrows
	public static String[] query(String sql) {
		// 默认其实行号为－1
		return queryRows(sql, -1);
	}

	private static String[] queryRows(String sql, int beginLine)
			throws Exception {
		String[] result;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ss = null;
		int line = 0;
		// SQL that contains "alert" in any case is run without being echoed to the console.
		if (sql.toLowerCase().indexOf("alert") < 0) {

			if (Api.getDebugStatus()) {
				System.out.println(sql + "--[" + TextUtils.nowDateTime() + "]");
			}

		}

		try {
			conn = ConnectionRetrier.getConnectionWithRetry();
			if (encodeSql.equalsIgnoreCase("true")) {
				sql = CharsetConverter.convert(sql, dbCharset, fromCharset);
			}
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();

			Vector<Object> v1 = new Vector<>();
			// 列的个数
			int colSize = 0;
			String v = null;
			colSize = rs.getMetaData().getColumnCount();

			while (rs.next()) {
				for (int i = 1; i < colSize + 1; i++) {
					v = rs.getString(i);
					// A BigDecimal zero with scale 8 prints as "0E-8"; here it is shown as "0.00".
					if (v != null && v.equalsIgnoreCase("0E-8")) {
						v = "0.00";
					}

					// 第一列的 'row_number' 占位替换为实际行号
					if (beginLine >= 0 && i == 1 && v != null
							&& v.equalsIgnoreCase("row_number")) {
						// Example: with beginLine 21 the first row's placeholder becomes "21" and
						// the next row's becomes "22", because beginLine is incremented after
						// every row.
						v = beginLine + "";
					}
					// getString returns a real null here, which is mapped to "" together with
					// values that read "null" or are empty.
					v1.addElement(v == null || v.equalsIgnoreCase("null")
							|| v.equalsIgnoreCase("") ? "" : v);
				}
				beginLine++;
			}
			String[] v2 = new String[v1.size()];
			v1.size();
			v1.copyInto(v2);
			result = v2;

		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return result;
	}

	/**
	 * 根据传入的sql、当前页、当前页上的数据行数，得到对应的分页数据 第一个string是查询结果记录的个数
	 * 第二个string是相应的当前页上的数据，该数据一页最多只有pageSize条
	 * 
	 * @param strsql 原始查询sql
	 * @param pagen 当前页
	 * @param pageSize 每页记录数
	 */
	@SneakyThrows
	public static String[][] queryPageWithCount(String strsql, int pagen,
			int pageSize)// 第一页pagen=1
	{

		// Example: pagen 3 and pageSize 10 give beginLine 21, so the page is the top 10 rows whose
		// id is not among the first 20 ids. The query must therefore expose an id column.
		int beginLine = (pagen - 1) * pageSize + 1;

		String str = " select count(*) from (" + strsql + ")  as x  \r\n";

		String querySql = " select top " + String.valueOf(pageSize)
				+ " 'row_number',* from (" + strsql
				+ ")  as x "
				+ "where id not in ( select top  "
				+ String.valueOf(beginLine - 1)
				+ " id from " + "  (" + strsql + ")  as y )";

		// The ordering returned by buildOrderByClause for the original SQL is applied only to the
		// outer select, not to the inner "top" subquery.
		querySql = querySql + TextUtils.buildOrderByClause(strsql);

		String[][] result = new String[2][];
		// result[0] is a one-element array holding the count as text.
		result[0] = queryRows(str, -1);
		// 查询结果的个数

		result[1] = queryRows(querySql, beginLine);
		return result;
	}

	
	/**
	 * 按照传入的字段名进行分页
	 * @param strsql 原始查询sql
	 * @param column 按照哪个字段进行分页
	 * @param pagen 当前页
	 * @param pageSize 每页记录数
	 */
	@SneakyThrows
	public static String[][] queryPageByColumn(String strsql, String column, int pagen,
			  int pageSize)
	{

		int beginLine = (pagen - 1) * pageSize + 1;

		String str = " select count(*) from (" + strsql + ")  as x  \r\n";

		// column is spliced in as raw SQL text, both as the exclusion key and as the inner select
		// list. No order by clause is appended here.
		strsql = " select top " + String.valueOf(pageSize)
				+ " 'row_number',* from (" + strsql
				+ ")  as x "
				+ "where "
				+ column
				+ " not in ( select top  "
				+ String.valueOf(beginLine - 1)
				+ " "
				+ column
				+ " from "
				+ "  ("
				+ strsql
				+ ")  as y )";

		String[][] result = new String[2][];
		result[0] = queryRows(str, -1);
		// 查询结果的个数

		result[1] = queryRows(strsql, beginLine);
		return result;
	}

	// isKeepUniqueID 为 true 时按 queryPageWithCount 查询，否则记录数固定返回 "0"
	@SneakyThrows
	public static String[][] queryPage(String sql, int pagen, int pageSize, boolean isKeepUniqueID)
			{
		if(isKeepUniqueID)
		{
			return queryPageWithCount(sql, pagen, pageSize);
		}else{
		int beginLine = (pagen - 1) * pageSize + 1; // 起始记录号

		// Builds the same statement as queryPageWithCount but skips the count query.
		String querySql = " select top " + String.valueOf(pageSize)
				+ " 'row_number',* from (" + sql
				+ ")  as x where id not in ( select top  "
				+ String.valueOf(beginLine - 1) + " id from " + "  (" + sql
				+ ")  as y )";

		querySql = querySql + TextUtils.buildOrderByClause(sql);
		String[][] result = new String[2][];
		result[0] = new String[] { "0" };
		result[1] = queryRows(querySql, beginLine);

		return result;
		}
	}
	
	@SneakyThrows
	public static String[][] queryPageWithFilter(String strsql, int pagen,
			int pageSize,String strFilter)// 第一页pagen=1
	{

		int beginLine = (pagen - 1) * pageSize + 1;

		String str = " select count(*) from (" + strsql + ")  as x  \r\n";

			
		strsql = " select top " + String.valueOf(pageSize)
				+ " 'row_number',* from (" + strsql
				+ ")  as x "
				+ "where id not in ( select top  "
				+ String.valueOf(beginLine - 1)
				+ " id from " + "  (" + strsql + ")  as y ) ";

		// The filter is appended after the exclusion subquery's closing parenthesis, so it must be
		// valid SQL there, for example an "and" condition or an order by clause.
		if (!TextUtils.isBlank(strFilter)) {
			strsql += strFilter;
		}

		String[][] result = new String[2][];
		result[0] = queryRows(str, -1);
		// 查询结果的个数

		result[1] = queryRows(strsql, beginLine);
		return result;
	}

	// 在查询结果前增加 'row_number' 列
	@SneakyThrows
	public static String[] queryWithRowNumber(String sql) {
		// beginLine -1 stops queryRows from replacing the placeholder, so each row's first value
		// stays the literal text row_number.
		String querySql = " select  'row_number',* from (" + sql + ") as x ";
		return queryRows(querySql, -1);
	}

	/**
	 * Flattens results like queryRows but without row numbering or console echo. Any failure,
	 * including failing to get a connection, surfaces only as the generic "sql拼写错误" exception, and
	 * the original cause is dropped.
	 */
	@SneakyThrows
	public static String[] queryChecked(String sql) {
		String[] result;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ss = null;
		int line = 0;

		try {
			conn = ConnectionRetrier.getConnectionWithRetry();
			if (encodeSql.equalsIgnoreCase("true")) {
				sql = CharsetConverter.convert(sql, dbCharset, fromCharset);
			}
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();

			Vector<Object> v1 = new Vector<>();
			// 列的个数
			int colSize = 0;
			colSize = rs.getMetaData().getColumnCount();
			String v = null;
			while (rs.next()) {
				for (int i = 1; i < colSize + 1; i++) {
					v = rs.getString(i);
					if (v != null && v.equalsIgnoreCase("0E-8")) {
						v = "0.00";
					}
					v1.addElement(v == null || v.equalsIgnoreCase("null")
							|| v.equalsIgnoreCase("") ? "" : v);
				}
			}
			String[] v2 = new String[v1.size()];
			v1.size();
			v1.copyInto(v2);
			result = v2;

		} catch (SQLException e) {
			throw new Exception("sql拼写错误");
		} catch (Exception e1) {
			throw new Exception("sql拼写错误");
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return result;
	}
}

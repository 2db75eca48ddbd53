/*
 * Runs SQL through JDBC CallableStatements. Each method takes a connection from ConnectionRetrier
 * and closes the result set, statement and connection in its finally block. Results are flattened
 * into one string array: every column of every row, row after row, with SQL NULL and empty values
 * turned into "". The paging methods wrap the caller's query in a SQL Server temporary-table
 * batch, pass it to the getPage procedure and read each result set with readRows. Lombok's
 * @SneakyThrows lets checked exceptions escape without being declared.
 */
package com.lf.lfbase.db;

import com.lf.lfbase.service.Api;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 *执行存储过程的方法
 **/
public final class ProcedureUtil {

	/**
	    访问数据库中的存储过程,而且该存储过程没有返回记录集
	 * @param procedure 存储过程的语句 以 { 回车符 n空格 call 存储过程名字 } ,insert
	 *            into语句
	 */
	@SneakyThrows
	public static void execute2(String procedure) {

		String strSQL = procedure;

		Connection conn = null;
		CallableStatement stmt = null;

		try {
			conn = ConnectionRetrier.getConnectionWithRetry();
			stmt = conn.prepareCall(strSQL);
			stmt.execute();

		} catch (Exception e) {
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * 根据传入的sql，得到相应的记录，如果有一个，返回一个，如果有百条，返回一百条记录
	 */
	@SneakyThrows
	public static String[] queryProcedure(String strSQL) {
		String[] result = null;
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionRetrier.getConnectionWithRetry();
			stmt = conn.prepareCall(strSQL);
			rs = stmt.executeQuery();
			Vector<Object> v1 = new Vector<>();
			// 列的个数
			int colSize = 0;
			colSize = rs.getMetaData().getColumnCount();
			String v = null;
			// Values are appended row by row. With 3 columns, the value at row r and column c
			// lands at index r*3+c. The column count is not returned, so callers must know it.
			while (rs.next()) {
				for (int i = 1; i < colSize + 1; i++) {
					if (rs.getObject(i) instanceof java.sql.Clob) {
						Clob clob = rs.getClob(i);
						// The whole CLOB is read. Its long length is turned into an int by way of
						// a string, which throws NumberFormatException if the length is above
						// Integer.MAX_VALUE.
						v = clob.getSubString(1, Integer.valueOf(String
								.valueOf(clob.length())));
					} else {
						v = String.valueOf(rs.getObject(i));
					}
					// String.valueOf turns SQL NULL into the text "null", so real nulls and values
					// that literally spell null in any case both become "".
					v1.addElement(v.equalsIgnoreCase("null")
							|| v.equalsIgnoreCase("") ? "" : v);
				}
			}

			String[] v2 = new String[v1.size()];
			v1.size();
			v1.copyInto(v2);
			result = v2;
		} catch (Exception e) {
			throw e;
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

	// 根据传入的sql、当前页、当前页上的数据行数，得到对应的分页数据
	// 第一个string是查询结果记录的个数
	// 第二个string是相应的当前页上的数据，该数据一页最多只有pageSize条
	// 第一页pagen =1
	/**
	 * 通过执行存储过程来进行查询
	 * 
	 * @see com.lf.lfbase.db.QueryUtil#queryPageWithCount(java.lang.String,
	 *      int, int)
	 * @param sql
	 *            --待分页查询的sql语句
	 * @param pagen
	 *            --当前页
	 * @param pageSize
	 *            --每页显示的记录数
	 */
	@SneakyThrows
	public static String[][] queryPageByProcedure(String sql, int pagen,
			int pageSize) {

		if (Api.getDebugStatus()) {
			System.out.println(sql);
		}

		// Example: pagen 3 and pageSize 10 give beginline 21 and endline 30, the identity numbers
		// of that page's rows.
		int beginline = (pagen - 1) * pageSize + 1;
		// 结束行号＝起始行号＋每页显示的记录数-1
		int endline = beginline + pageSize - 1;

		// 生成带行号查询的临时表
		sql = "select identity(int,1,1) as identity_id, * into #ttt from ("
				+ sql + ")  as x ";

		// 查询该临时表，得到符合条件的记录数
		sql += " select count(*) from #ttt ";

		// 查询该临时表，得到pagen页上的数据记录
		sql += " select * from #ttt where identity_id between  "
				+ String.valueOf(beginline) + " and " + String.valueOf(endline);
		if (Api.getDebugStatus()) {
			System.out.println(sql);
		}

		// 调用存储过程，得到相应的记录
		String strcall = "{call getPage (?)}";
		Connection connection = null;
		CallableStatement cus = null;
		ResultSet rss = null;
		// i counts the result sets read so far and is the next free slot in results, which has
		// room for 50.
		int i = 0;
		// 查询结果的个数
		String[][] results = new String[50][];
		try {
			connection = ConnectionRetrier.getConnectionWithRetry();
			cus = connection.prepareCall(strcall);
			cus.setString(1, sql); // 设置输入参数的值
			cus.execute();
			// getUpdateCount is -1 only for a result set or when no results remain. This loop
			// therefore skips update counts, such as the one from select into, and leaves the
			// count query's result set current.
			while (cus.getUpdateCount() != -1)
				// 因为下面要用到getMoreResults() 所以进行相关处理
				cus.getMoreResults();

			rss = cus.getResultSet();
			// For this batch, the first result set is the total count and the next one is the
			// page's rows.
			results[i++] = readRows(rss);

			// getMoreResults also returns false on an update count, so reading stops at the first
			// result after this that is not a result set.
			while (cus.getMoreResults()) {
				rss = cus.getResultSet();
				results[i++] = readRows(rss);
			}

			// 按实际取到的结果集个数重新生成results
			String[][] results2 = new String[i][];

			for (int j = 0; j < i; j++) {
				results2[j] = results[j];
			}
			results = results2;
		} catch (SQLException sql2) {
			// A SQL Server message about text, ntext and image columns is replaced by a
			// user-facing message; other SQL errors are rethrown unchanged.
			if (sql2.getMessage().indexOf("text、ntext 和 image") > 0) {
				throw new Exception("列表中存在不符合汇总条件的列！比如：大文本。");
			} else {
				throw sql2;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rss != null)
				rss.close();
			if (cus != null)
				cus.close();
			if (connection != null)
				connection.close();
		}
		return results;
	}

	// isNoPage为true时按queryPageByProcedure查询（含记录数），否则记录数固定返回"0"
	@SneakyThrows
	public static String[][] queryPageByProcedureOptional(String sql, int pagen,
			int pageSize, boolean isNoPage) {

		if (isNoPage) {
			return queryPageByProcedure(sql, pagen, pageSize);
		}

		if (Api.getDebugStatus()) {
			System.out.println(sql);
		}
		int beginline = (pagen - 1) * pageSize + 1;
		// 结束行号＝起始行号＋每页显示的记录数-1
		int endline = beginline + pageSize - 1;

		// 生成带行号查询的临时表
		sql = "select identity(int,1,1) as identity_id, * into #ttt from ("
				+ sql + ")  as x ";

		// 查询该临时表，得到pagen页上的数据记录
		sql += " select * from #ttt where identity_id between  "
				+ String.valueOf(beginline) + " and " + String.valueOf(endline);

		if (Api.getDebugStatus()) {
			System.out.println(sql);
		}

		// 调用存储过程，得到相应的记录
		String strcall = "{call getPage (?)}";
		Connection connection = null;
		CallableStatement cus = null;
		ResultSet rss = null;
		// 查询结果的个数
		String[][] results = new String[2][];
		try {
			connection = ConnectionRetrier.getConnectionWithRetry();
			cus = connection.prepareCall(strcall);
			cus.setString(1, sql); // 设置输入参数的值
			cus.execute();
			while (cus.getUpdateCount() != -1)
				// 因为下面要用到getMoreResults() 所以进行相关处理
				cus.getMoreResults();

			rss = cus.getResultSet();
			// No count query is sent on this path, so only the first result set, the page rows, is
			// read.
			results[0] = new String[] { "0" };
			results[1] = readRows(rss);
		} catch (SQLException sql2) {
			if (sql2.getMessage().indexOf("text、ntext 和 image") > 0) {
				throw new Exception("列表中存在不符合汇总条件的列！比如：大文本。");
			} else {
				throw sql2;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rss != null)
				rss.close();
			if (cus != null)
				cus.close();
			if (connection != null)
				connection.close();
		}
		return results;
	}

	// 读记录
	private static String[] readRows(ResultSet rss) throws SQLException {

		// Drains rss and flattens it the same way as queryProcedure; afterwards the cursor is past
		// the last row.
		Vector<Object> v1 = new Vector<>();
		String[] v2;
		ResultSetMetaData rsmd = rss.getMetaData();
		int colSize = rsmd.getColumnCount();
		String v = null;
		while (rss.next()) {
			for (int i = 1; i < colSize + 1; i++) {
				if (rss.getObject(i) instanceof java.sql.Clob) {
					Clob clob = rss.getClob(i);
					v = clob.getSubString(1, Integer.valueOf(String.valueOf(clob
							.length())));
				} else {
					v = String.valueOf(rss.getObject(i));
				}

				v1.addElement(v.equalsIgnoreCase("null")
						|| v.equalsIgnoreCase("") ? "" : v);
			}
		}
		v2 = new String[v1.size()];
		v1.size();
		v1.copyInto(v2);
		return v2;
	}

}

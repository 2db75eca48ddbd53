/*
 * Executes one data-changing SQL string in its own transaction and returns the affected-row count.
 * It commits on success and rolls back on any exception. executeBatch joins several statements
 * into one such string.
 */
package com.lf.lfbase.db;

import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.CharsetConverter;
import com.lf.lfbase.util.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

/**
 * 用于执行add、update、delete等数据修改操作
 */
public final class UpdateUtil {
	private static String is8859 = "false";
	private static String fromCharset = "ISO8859_1";
	public static String toCharset = "GB2312";

	/**
	 * 获取已经编码过的sql语句，并执行该sql语句
	 * 
	 * @param sql
	 * @return int
	 * @throws Exception
	 */
	@SneakyThrows
	public static int executeUpdate(String sql) {

		Connection conn = null;
		PreparedStatement stmt = null;
		int dot = 0;

		// Blank SQL returns 0 without opening a connection.
		if (TextUtils.isBlank(sql)) {
			return dot;
		}

		if (Api.getDebug()) {
			System.out.println(sql);
		}

		// 编码
		if (is8859.equalsIgnoreCase("true")) {
			sql = CharsetConverter.convert(sql, fromCharset, toCharset);
		}

		try {
			conn = ConnectionRetrier.getConnectionWithRetry();

			// 开始事务
			conn.setAutoCommit(false);

			stmt = conn.prepareStatement(sql);

			// toCharset is public and static, so after the first call it reads "GBK" for every
			// later conversion here and for any other reader.
			toCharset = "GBK";

			// This condition is always true, so the update always runs.
			if ("GBK".equalsIgnoreCase("GBK"))
				dot = stmt.executeUpdate();

			// 提交事务
			conn.commit();
		} catch (Exception e) {
			// 如果出现异常，则事务回滚
			if (conn != null) {
				conn.rollback();
			}
			if (Api.getDebugStatus()) {
				e.printStackTrace();
			}
			// The rethrown exception carries only the message; the original stack trace appears
			// only in the debug print.
			throw new Exception(e.getMessage());
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		} // end try

		return dot;
	}

	/**
	 * 批量执行sql,里面的sql不编码
	 * 
	 * @param batch
	 * @throws Exception
	 */
	@SneakyThrows
	public static void executeBatch(String[] batch) {
		String temp = "";

		final String ENTER_FLAG = "\r\n";

		// The statements are joined with CRLF and sent as one string, so they share a single
		// transaction and the update count is discarded. An empty array yields an empty string.
		for (int i = 0; i < batch.length; i++) {
			temp = temp + batch[i] + ENTER_FLAG;
		}

		UpdateUtil.executeUpdate(temp);

	}
}

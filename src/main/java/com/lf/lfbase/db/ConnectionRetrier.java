/*
 * Obtains a JDBC connection from the shared connection source. When the source returns null or
 * throws SQLException, it tries up to three more times, pausing 20 ms after each attempt. If no
 * connection is obtained it throws a generic "server busy" exception.
 */
package com.lf.lfbase.db;

import com.lf.lfbase.service.Api;

import java.sql.Connection;
import java.sql.SQLException;

// 用于实现重试机制
public final class ConnectionRetrier {

	/**
	 * 一个简单的重试机制
	 */
	public static Connection getConnectionWithRetry() throws Exception {
		// This first attempt sits outside the try, so any exception it throws reaches the caller
		// without a retry.
		Connection conn = openConnection();
		String connection_retry_times = "3";

		if (connection_retry_times == "") {
			connection_retry_times = "3";
		}

		for (int i = 0; i < Integer.parseInt(connection_retry_times)
				&& conn == null; i++) {
			try {
				conn = openConnection();
				Thread.sleep(20);
			} catch (SQLException e) {
				if (Api.getDebugStatus()) {
					e.printStackTrace();
				}
			} catch (InterruptedException e) {
				if (Api.getDebugStatus()) {
					e.printStackTrace();
				}
			}
		}

		if (conn == null) {
			throw new Exception("服务器数据库忙，请稍后再试！");
		}

		return conn;
	}

	private static Connection openConnection() throws Exception {
		return ConnectionSourceHolder.getInstance().getConnection();
	}
}

/*
 * Supplies connections from a container DataSource that is looked up once by JNDI when the class
 * loads, or from DBConnectionPoolFactory when Api.isPack is true.
 */
package com.lf.lfbase.db;

import com.lf.lfbase.service.Api;
import com.lf.sql.DBConnectionPoolFactory;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public final class DataSourceConnectionSource implements ConnectionSource {

	private static DataSource dataSource;

	static {
		try {
			if (!Api.isPack) {
				InitialContext ctx = new InitialContext();
				dataSource = (DataSource) ctx
						.lookup("java:comp/env/jdbc/lfDS");
			}
		} catch (Exception e) {
			if (Api.getDebugStatus()) {
				e.printStackTrace();
			}
			// A failed lookup leaves dataSource null, so getConnection returns null and the
			// retrier counts that as a failed attempt.
			dataSource = null;
		}
	}

	@Override
	public synchronized Connection getConnection() throws Exception {
		Connection result = null;
		if (!Api.isPack) {
			if (dataSource == null) {
				return result;
			}
			result = dataSource.getConnection();
		} else {
			result = DBConnectionPoolFactory.getConn();
		}
		return result;
	}

}

/*
 * Creates a single DataSourceConnectionSource on first use and returns that same object
 * afterwards; if construction fails, it returns null.
 */
package com.lf.lfbase.db;

import com.lf.lfbase.service.Api;

public final class ConnectionSourceHolder {

	private static ConnectionSource instance = null;

	public static ConnectionSource getInstance() {
		try {
			if (instance == null) {
				instance = new DataSourceConnectionSource();
			}
		} catch (Exception e) {
			if (Api.getDebugStatus()) {
				e.printStackTrace();
			}
		}
		return instance;
	}

}

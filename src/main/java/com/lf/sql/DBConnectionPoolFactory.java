/*
 * Opens a new JDBC connection on each call. loadSettings reads the four connection settings once
 * and caches them. getConn then registers the driver class, if one is named, and asks
 * DriverManager for the connection.
 */
package com.lf.sql;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * 打包运行（Api.isPack）时没有容器提供的数据源，由这里按配置直接打开数据库连接。
 * 配置取自系统属性lfbase.db.driver、lfbase.db.url、lfbase.db.user、lfbase.db.password，
 * 没有设置的项取类路径上db.properties中的driver、url、user、password。
 * 每次取得一个新连接，调用者用完后关闭。
 */
public final class DBConnectionPoolFactory {

	/**
	 * Stays null until a load finds a url. A failed load is not cached, so the next call tries
	 * again.
	 */
	private static Properties settings = null;

	public static Connection getConn() throws Exception {
		Properties config = loadSettings();
		String driver = config.getProperty("driver");
		if (driver != null && driver.trim().length() > 0) {
			// Loading the class registers the driver. A blank name skips this and leaves it to
			// DriverManager.
			Class.forName(driver.trim());
		}
		return DriverManager.getConnection(config.getProperty("url"), config.getProperty("user", ""),
				config.getProperty("password", ""));
	}

	/**
	 * synchronized so that concurrent first calls build the settings only once.
	 */
	private static synchronized Properties loadSettings() throws Exception {
		if (settings == null) {
			Properties file = new Properties();
			InputStream in = DBConnectionPoolFactory.class.getResourceAsStream("/db.properties");
			if (in != null) {
				try {
					file.load(in);
				} finally {
					in.close();
				}
			}
			Properties config = new Properties();
			String[] keys = { "driver", "url", "user", "password" };
			for (int i = 0; i < keys.length; i++) {
				// A system property wins over the file. A key set in neither is left out, so user
				// and password fall back to empty strings in getConn.
				String value = System.getProperty("lfbase.db." + keys[i], file.getProperty(keys[i]));
				if (value != null) {
					config.setProperty(keys[i], value);
				}
			}
			if (config.getProperty("url") == null) {
				throw new Exception("没有设置数据库连接地址（lfbase.db.url 或 db.properties 中的 url）");
			}
			settings = config;
		}
		return settings;
	}
}

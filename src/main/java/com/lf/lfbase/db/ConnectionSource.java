/*
 * Supplies JDBC connections; the retrier treats a null return as a failed attempt.
 */
package com.lf.lfbase.db;

import java.sql.Connection;

public interface ConnectionSource {

	Connection getConnection() throws Exception;

}

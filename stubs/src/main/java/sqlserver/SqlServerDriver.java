/*
 * Stand-in for Microsoft SQL Server (not the real server), used because SQL Server cannot be had here.
 * A JDBC driver for the URLs
 *   jdbc:sqlserver-standin:<folder>     the H2 file database <folder>/lfbase
 *   jdbc:sqlserver-standin:mem:<name>   an H2 in-memory database, kept while the JVM lives
 * whose connections take T-SQL. User and password are not checked.
 */
package sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlServerDriver implements Driver {

	public static final String PREFIX = "jdbc:sqlserver-standin:";

	static {
		try {
			DriverManager.registerDriver(new SqlServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String rest = url.substring(PREFIX.length());
		String h2Url = rest.startsWith("mem:") ? StandInDatabase.memUrl(rest.substring(4)) : StandInDatabase.fileUrl(rest);
		return StandInDatabase.open(h2Url, null);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

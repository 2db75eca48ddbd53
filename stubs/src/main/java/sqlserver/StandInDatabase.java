/*
 * Stand-in for Microsoft SQL Server (not the real server), used because SQL Server cannot be had here.
 * Opens the H2 database behind it: on the first connection to a database it creates SQL Server's catalogue
 * (SqlServerCatalog) and, while the database has no tables of its own, runs the schema script from the class path.
 */
package sqlserver;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.h2.tools.RunScript;

final class StandInDatabase {

	/** Words SQL Server does not reserve but H2 does, used by the product as column names. */
	static final String NON_KEYWORDS = "VALUE,KEY,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,ROW,ROWS,RANGE,LIMIT,OFFSET,"
			+ "MINUS,ROWNUM,WINDOW,GROUPS,QUALIFY,REGEXP,INTERVAL";

	static final String SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
			+ ";IGNORECASE=TRUE;DB_CLOSE_DELAY=-1;NON_KEYWORDS=" + NON_KEYWORDS;

	/** Schema script used when none is set: system property sqlserver.standin.schema, else /schema.sql. */
	static final String DEFAULT_SCHEMA = System.getProperty("sqlserver.standin.schema", "/schema.sql");

	private static final Set<String> prepared = new HashSet<>();

	private StandInDatabase() {
	}

	/** The H2 URL of the file database <folder>/lfbase. */
	static String fileUrl(String folder) {
		String path = folder.startsWith("~") ? folder + "/lfbase" : new File(folder, "lfbase").getAbsolutePath();
		return "jdbc:h2:file:" + path + SETTINGS;
	}

	/** The H2 URL of an in-memory database, kept while the JVM lives. */
	static String memUrl(String name) {
		return "jdbc:h2:mem:" + name + SETTINGS;
	}

	/** A new connection to the database at h2Url, wrapped so that it takes T-SQL. */
	static Connection open(String h2Url, String schemaResource) throws SQLException {
		Properties login = new Properties();
		login.setProperty("user", "sa");
		login.setProperty("password", "");
		Connection c = new org.h2.Driver().connect(h2Url, login);
		try {
			synchronized (prepared) {
				if (!prepared.contains(h2Url)) {
					prepare(c, schemaResource == null ? DEFAULT_SCHEMA : schemaResource);
					prepared.add(h2Url);
				}
			}
		} catch (SQLException | RuntimeException e) {
			c.close();
			throw e;
		}
		return new StandInConnection(c, false).proxy;
	}

	private static void prepare(Connection c, String schemaResource) throws SQLException {
		SqlServerCatalog.create(c);
		if (hasTables(c)) return;
		URL script = findResource(schemaResource);
		if (script == null) return;
		try (Reader in = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8)) {
			RunScript.execute(c, in);
		} catch (java.io.IOException | SQLException e) {
			// leave the database empty, so that the next start runs the whole script again
			try (Statement st = c.createStatement()) {
				st.execute("DROP ALL OBJECTS");
			}
			throw new SQLException("schema script " + script + " failed: " + e.getMessage(), e);
		}
	}

	/** True if the database has tables of its own (the catalogue is views only). */
	private static boolean hasTables(Connection c) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
				"SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = CURRENT_SCHEMA AND table_type = 'BASE TABLE'")) {
			rs.next();
			return rs.getInt(1) > 0;
		}
	}

	private static URL findResource(String name) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		URL url = cl == null ? null : cl.getResource(name.startsWith("/") ? name.substring(1) : name);
		return url != null ? url : StandInDatabase.class.getResource(name.startsWith("/") ? name : "/" + name);
	}
}

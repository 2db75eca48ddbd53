/*
 * Stand-in for Microsoft SQL Server (not the real server), used because SQL Server cannot be had here.
 * SQL Server's catalogue over H2: the views sysobjects and syscolumns and the functions object_id,
 * objectproperty and the CONVERT date styles, registered in the H2 database as aliases of the static methods below.
 */
package sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlServerCatalog {

	private static final String TYPE = "CAST(CASE WHEN table_type = 'VIEW' THEN 'V' ELSE 'U' END AS VARCHAR_IGNORECASE(2))";

	/** Statements that create the catalogue; safe to run on every start. */
	static final String[] CREATE = {
		"CREATE ALIAS IF NOT EXISTS sqlserver_object_key DETERMINISTIC FOR 'sqlserver.SqlServerCatalog.objectKey'",
		"CREATE ALIAS IF NOT EXISTS object_id FOR 'sqlserver.SqlServerCatalog.objectId'",
		"CREATE ALIAS IF NOT EXISTS objectproperty FOR 'sqlserver.SqlServerCatalog.objectProperty'",
		"CREATE ALIAS IF NOT EXISTS sqlserver_convert DETERMINISTIC FOR 'sqlserver.SqlServerCatalog.convert'",
		"CREATE OR REPLACE VIEW sysobjects AS"
			+ " SELECT sqlserver_object_key(table_name) AS id, CAST(table_name AS VARCHAR_IGNORECASE(128)) AS name,"
			+ " " + TYPE + " AS xtype, " + TYPE + " AS type, 0 AS uid, 0 AS parent_obj, CAST(NULL AS TIMESTAMP) AS crdate"
			+ " FROM information_schema.tables WHERE table_schema = CURRENT_SCHEMA"
			+ " AND table_type IN ('BASE TABLE', 'VIEW') AND table_name NOT IN ('sysobjects', 'syscolumns')"
			+ " UNION ALL SELECT DISTINCT sqlserver_object_key(routine_name), CAST(routine_name AS VARCHAR_IGNORECASE(128)),"
			+ " CAST('P' AS VARCHAR_IGNORECASE(2)), CAST('P' AS VARCHAR_IGNORECASE(2)), 0, 0, CAST(NULL AS TIMESTAMP)"
			+ " FROM information_schema.routines WHERE routine_schema = CURRENT_SCHEMA"
			+ " AND routine_name NOT IN ('sqlserver_object_key', 'object_id', 'objectproperty', 'sqlserver_convert')",
		"CREATE OR REPLACE VIEW syscolumns AS"
			+ " SELECT sqlserver_object_key(table_name) AS id, CAST(column_name AS VARCHAR_IGNORECASE(128)) AS name,"
			+ " ordinal_position AS colid, ordinal_position AS colorder,"
			+ " CASE UPPER(data_type) WHEN 'CHARACTER VARYING' THEN 167 WHEN 'VARCHAR_IGNORECASE' THEN 167"
			+ " WHEN 'CHARACTER' THEN 175 WHEN 'INTEGER' THEN 56 WHEN 'BIGINT' THEN 127 WHEN 'SMALLINT' THEN 52"
			+ " WHEN 'TINYINT' THEN 48 WHEN 'NUMERIC' THEN 108 WHEN 'DECIMAL' THEN 106 WHEN 'DOUBLE PRECISION' THEN 62"
			+ " WHEN 'REAL' THEN 59 WHEN 'TIMESTAMP' THEN 61 WHEN 'DATE' THEN 40 WHEN 'TIME' THEN 41 WHEN 'BOOLEAN' THEN 104"
			+ " WHEN 'CHARACTER LARGE OBJECT' THEN 35 WHEN 'BINARY LARGE OBJECT' THEN 34 WHEN 'BINARY VARYING' THEN 165"
			+ " WHEN 'UUID' THEN 36 ELSE 0 END AS xtype,"
			+ " CAST(LEAST(COALESCE(character_maximum_length, numeric_precision, 8), 2147483647) AS INT) AS length,"
			+ " numeric_precision AS prec, numeric_scale AS scale, CASE WHEN is_nullable = 'YES' THEN 1 ELSE 0 END AS isnullable"
			+ " FROM information_schema.columns WHERE table_schema = CURRENT_SCHEMA AND table_name NOT IN ('sysobjects', 'syscolumns')",
	};

	private static final Pattern DATE = Pattern.compile(
			"(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?\\s*(?:[+-].*)?");

	private SqlServerCatalog() {
	}

	/** Creates the catalogue in the database of c. */
	static void create(Connection c) throws SQLException {
		try (Statement st = c.createStatement()) {
			for (String sql : CREATE) st.execute(sql);
		}
	}

	/** sysobjects.id of an object: a number made from its name, so object_id() finds the same one. */
	public static int objectKey(String name) {
		return name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffff;
	}

	/** object_id('name'), also [dbo].[name] and tempdb..#name; null if there is no such table, view or procedure. */
	public static Integer objectId(Connection c, String name) throws SQLException {
		if (name == null) return null;
		String n = name.replace("[", "").replace("]", "").trim();
		n = n.substring(n.lastIndexOf('.') + 1);
		if (n.startsWith("#")) n = TsqlRewriter.tempName(n);
		n = n.toLowerCase(Locale.ROOT);
		try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM information_schema.tables WHERE LOWER(table_name) = ?1"
				+ " UNION ALL SELECT 1 FROM information_schema.routines WHERE LOWER(routine_name) = ?1")) {
			ps.setString(1, n);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? objectKey(n) : null;
			}
		}
	}

	/** objectproperty(id, 'IsUserTable' | 'IsTable' | 'IsView' | 'IsProcedure'): 1 or 0, null for an unknown id. */
	public static Integer objectProperty(Connection c, Integer id, String property) throws SQLException {
		if (id == null || property == null) return null;
		String type;
		try (PreparedStatement ps = c.prepareStatement("SELECT xtype FROM sysobjects WHERE id = ?")) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				type = rs.getString(1);
			}
		}
		switch (property.toLowerCase(Locale.ROOT)) {
			case "isusertable":
			case "istable":
				return type.equals("U") ? 1 : 0;
			case "isview":
				return type.equals("V") ? 1 : 0;
			case "isprocedure":
				return type.equals("P") ? 1 : 0;
			default:
				return null;
		}
	}

	/** CONVERT(varchar, value, style) for the date styles of TsqlRewriter; text that is no date stays as it is. */
	public static String convert(String value, int style) {
		String pattern = TsqlRewriter.DATE_STYLES.get(style);
		Matcher m = DATE.matcher(value == null ? "" : value.trim());
		if (pattern == null || !m.matches()) return value;
		try {
			String fraction = m.group(7) == null ? "0" : (m.group(7) + "00000000").substring(0, 9);
			LocalDateTime t = LocalDateTime.of(num(m.group(1)), num(m.group(2)), num(m.group(3)),
					num(m.group(4)), num(m.group(5)), num(m.group(6)), Integer.parseInt(fraction));
			return DateTimeFormatter.ofPattern(pattern).format(t);
		} catch (DateTimeException e) {
			return value;
		}
	}

	private static int num(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}
}

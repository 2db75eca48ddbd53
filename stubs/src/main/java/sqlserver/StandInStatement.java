/*
 * Stand-in for Microsoft SQL Server (not the real server), used because SQL Server cannot be had here.
 * A Statement / PreparedStatement / CallableStatement that takes T-SQL: it runs what TsqlRewriter makes of the
 * text on one H2 session, keeps every result (rows materialised, or an update count) and hands them out in
 * JDBC order. EXEC and IF commands are carried out here; procedures are H2 aliases called by reflection.
 */
package sqlserver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

final class StandInStatement implements InvocationHandler {

	private static final Pattern BACKUP_TO = Pattern.compile("(?s)^BACKUP TO '((?:[^']|'')*)'$");
	private static RowSetFactory rowSets;

	private final StandInConnection conn;
	private final String sql;                                    // the prepared text; null for a plain Statement
	final Object proxy;
	private final Map<Integer, Object> params = new TreeMap<>();   // ? values by index
	private final Map<Integer, Integer> outParams = new TreeMap<>(); // registered OUT parameters: index -> type
	private final Map<Integer, Object> outValues = new HashMap<>();
	final List<Object> results = new ArrayList<>();              // ResultSet or Integer (update count)
	private final List<String> batch = new ArrayList<>();
	private int current;                                         // index of the current result
	private int nextParam;                                       // next ? to bind while running
	private boolean wasNull, closed;

	StandInStatement(StandInConnection conn, String sql, Class<?> type) {
		this.conn = conn;
		this.sql = sql;
		proxy = Proxy.newProxyInstance(StandInStatement.class.getClassLoader(), new Class<?>[] { type }, this);
	}

	@Override
	public Object invoke(Object p, Method m, Object[] a) throws Throwable {
		String name = m.getName();
		int n = a == null ? 0 : a.length;
		String text = n > 0 && a[0] instanceof String ? (String) a[0] : sql;
		switch (name) {
			case "execute":
				run(text);
				return current() instanceof ResultSet;
			case "executeQuery":
				run(text);
				return firstResultSet();
			case "executeUpdate":
				run(text);
				return (int) updateSum();
			case "executeLargeUpdate":
				run(text);
				return updateSum();
			case "getResultSet":
				return current() instanceof ResultSet ? current() : null;
			case "getUpdateCount":
				return current() instanceof Integer ? current() : -1;
			case "getLargeUpdateCount":
				return current() instanceof Integer ? (long) (Integer) current() : -1L;
			case "getMoreResults":
				current++;
				return current() instanceof ResultSet;
			case "addBatch":
				batch.add(text);
				return null;
			case "clearBatch":
				batch.clear();
				return null;
			case "executeBatch":
				return executeBatch();
			case "registerOutParameter":
				if (!(a[0] instanceof Integer)) break;
				outParams.put((Integer) a[0], a[1] instanceof Integer ? (Integer) a[1] : Types.OTHER);
				return null;
			case "clearParameters":
				params.clear();
				return null;
			case "wasNull":
				return wasNull;
			case "close":
				closed = true;
				results.clear();
				return null;
			case "isClosed":
				return closed;
			case "getConnection":
				return conn.proxy;
			case "getWarnings":
			case "clearWarnings":
			case "getMetaData":
			case "getParameterMetaData":
				return null;
			case "getResultSetType":
				return ResultSet.TYPE_FORWARD_ONLY;
			case "getResultSetConcurrency":
				return ResultSet.CONCUR_READ_ONLY;
			case "isWrapperFor":
				return false;
			case "equals":
				return p == a[0];
			case "hashCode":
				return System.identityHashCode(p);
			case "toString":
				return "SQL Server stand-in statement: " + sql;
			default:
				break;
		}
		if (name.startsWith("set") && n >= 2 && a[0] instanceof Integer) {
			params.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
			return null;
		}
		if (name.startsWith("set") && n == 1) return null;  // fetch size, timeouts, ...: ignored
		if (name.startsWith("get") && n >= 1 && a[0] instanceof Integer && m.getDeclaringClass() == CallableStatement.class) {
			Object v = outValues.get(a[0]);
			wasNull = v == null;
			return convert(v, n == 2 && a[1] instanceof Class ? (Class<?>) a[1] : m.getReturnType());
		}
		if (name.startsWith("get") && n == 0) return convert(null, m.getReturnType());  // getMaxRows, ...: 0
		throw new SQLFeatureNotSupportedException("SQL Server stand-in: " + name + " is not supported");
	}

	private Object current() {
		return current < results.size() ? results.get(current) : null;
	}

	private ResultSet firstResultSet() throws SQLException {
		for (current = 0; current < results.size(); current++) {
			if (results.get(current) instanceof ResultSet) return (ResultSet) results.get(current);
		}
		throw new SQLException("The statement did not return a result set.");
	}

	private long updateSum() {
		long sum = 0;
		for (Object r : results) {
			if (r instanceof Integer) sum += (Integer) r;
		}
		return sum;
	}

	private int[] executeBatch() throws SQLException {
		int[] counts = new int[batch.size()];
		for (int i = 0; i < counts.length; i++) {
			run(batch.get(i));
			counts[i] = (int) updateSum();
		}
		batch.clear();
		return counts;
	}

	// ---- running ----

	private void run(String text) throws SQLException {
		if (closed) throw new SQLException("The statement is closed.");
		if (text == null) throw new SQLException("No SQL text to execute.");
		results.clear();
		outValues.clear();
		current = 0;
		nextParam = 1;
		for (String piece : TsqlRewriter.rewrite(text)) runPiece(piece);
	}

	private void runPiece(String piece) throws SQLException {
		if (piece.startsWith("EXEC ") || piece.equals("EXEC")) {
			callProcedure(TsqlRewriter.execParts(piece));
		} else if (piece.startsWith("IF EXISTS (")) {
			runIf(piece);
		} else if (piece.startsWith("BACKUP TO '")) {
			runBackup(piece);
		} else {
			runSql(piece);
		}
	}

	private void runSql(String piece) throws SQLException {
		try (PreparedStatement ps = conn.real.prepareStatement(piece)) {
			bind(ps);
			if (ps.execute()) {
				results.add(cache(ps.getResultSet()));
			} else {
				results.add(ps.getUpdateCount());
			}
		} catch (SQLException e) {
			// a grouped query ordered by a column it lacks: SQL Server's error 8127, whose text the product looks for
			Matcher m = GROUP_BY_COLUMN.matcher(String.valueOf(e.getMessage()));
			int order = piece.toLowerCase().lastIndexOf("order by");
			if (e.getErrorCode() != 90016 || order < 0 || !m.find() || piece.toLowerCase().indexOf(m.group(1), order) < 0) throw e;
			throw new SQLException("列 \"" + m.group(1) + "\" 在 ORDER BY 子句中无效，因为该列没有包含在聚合函数或 GROUP BY 子句中。", "42000", 8127, e);
		}
	}

	private static final Pattern GROUP_BY_COLUMN = Pattern.compile("Column \"(?:[^\"]*\\.)?([^\".]+)\" must be in the GROUP BY list");

	/** Binds the next ? values to the parameters of an H2 statement. */
	private void bind(PreparedStatement ps) throws SQLException {
		int count = ps.getParameterMetaData().getParameterCount();
		for (int i = 1; i <= count; i++) ps.setObject(i, params.get(nextParam++));
	}

	/** IF EXISTS (SELECT 1 WHERE cond) body: runs the body (T-SQL) when the condition query has a row. */
	private void runIf(String piece) throws SQLException {
		int open = piece.indexOf('(');
		int close = TsqlRewriter.matchParen(piece, open);
		boolean hit;
		try (PreparedStatement ps = conn.real.prepareStatement(piece.substring(open + 1, close))) {
			bind(ps);
			try (ResultSet rs = ps.executeQuery()) {
				hit = rs.next();
			}
		}
		if (hit) {
			for (String p : TsqlRewriter.rewrite(piece.substring(close + 1))) runPiece(p);
		}
	}

	/** BACKUP TO 'file': makes the folder first (and reads \ as / where that is the separator). */
	private void runBackup(String piece) throws SQLException {
		Matcher m = BACKUP_TO.matcher(piece);
		if (!m.matches()) {
			runSql(piece);
			return;
		}
		String file = m.group(1).replace("''", "'");
		if (File.separatorChar == '/') file = file.replace('\\', '/');
		File f = new File(file).getAbsoluteFile();
		f.getParentFile().mkdirs();
		runSql("BACKUP TO '" + f.getPath().replace("'", "''") + "'");
	}

	// ---- procedures ----

	/** Calls the static Java method behind the H2 alias parts[0] with the arguments parts[1..]. */
	private void callProcedure(List<String> parts) throws SQLException {
		String name = parts.get(0);
		List<Object> values = new ArrayList<>();
		Integer outIndex = null;
		String outVar = null;                                        // @v OUTPUT: the session variable for the value
		for (String arg : parts.subList(1, parts.size())) {
			if (arg.startsWith("@") && arg.endsWith(" OUTPUT")) {
				outVar = arg.substring(0, arg.indexOf(' '));
			} else if (!arg.equals("?")) {
				values.add(TsqlRewriter.literal(arg));
			} else if (outParams.containsKey(nextParam)) {
				outIndex = nextParam++;
			} else {
				values.add(params.get(nextParam++));
			}
		}
		Method method = findMethod(name, values.size());
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		int from = types.length > 0 && types[0] == Connection.class ? 1 : 0;
		if (from == 1) args[0] = conn.forProcedure();
		if (types.length - from < values.size()) {
			throw new SQLException("Procedure or function " + name + " has too many arguments specified.");
		}
		for (int i = from; i < types.length; i++) {
			args[i] = convert(i - from < values.size() ? values.get(i - from) : null, types[i]);
		}
		List<String> tempTables = localTempTables();
		try {
			takeReturn(method, invoke(method, args), outIndex, outVar);
		} finally {
			// as in SQL Server, #temp tables made inside the procedure end with it
			try (Statement st = conn.real.createStatement()) {
				for (String t : localTempTables()) {
					if (!tempTables.contains(t)) st.execute("DROP TABLE IF EXISTS \"" + t + "\"");
				}
			}
		}
	}

	private static Object invoke(Method method, Object[] args) throws SQLException {
		try {
			return method.invoke(null, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof SQLException) throw (SQLException) cause;
			throw new SQLException(cause.getMessage(), cause);
		} catch (IllegalAccessException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** What the procedure's return value becomes: results, or the value of the OUT parameter or @variable. */
	private void takeReturn(Method method, Object ret, Integer outIndex, String outVar) throws SQLException {
		if (method.getReturnType() == void.class) return;
		if (ret instanceof ResultSet) {
			results.add(ret instanceof CachedRowSet ? ret : cache((ResultSet) ret));
		} else if (ret instanceof Statement) {
			takeResults((Statement) ret);
		} else if (outIndex != null) {
			outValues.put(outIndex, ret);
		} else if (outVar != null) {
			try (PreparedStatement ps = conn.real.prepareStatement("SET " + outVar + " = ?")) {
				ps.setObject(1, ret);
				ps.execute();
			}
		} else {
			try (PreparedStatement ps = conn.real.prepareStatement("SELECT ?")) {
				ps.setObject(1, ret);
				results.add(cache(ps.executeQuery()));
			}
		}
	}

	private List<String> localTempTables() throws SQLException {
		List<String> names = new ArrayList<>();
		try (Statement st = conn.real.createStatement(); ResultSet rs = st.executeQuery(
				"SELECT table_name FROM information_schema.tables WHERE table_type = 'LOCAL TEMPORARY'")) {
			while (rs.next()) names.add(rs.getString(1));
		}
		return names;
	}

	/** The public static method behind an H2 alias (INFORMATION_SCHEMA.ROUTINES.EXTERNAL_NAME). */
	private Method findMethod(String alias, int argCount) throws SQLException {
		String external = null;
		try (PreparedStatement ps = conn.real.prepareStatement(
				"SELECT external_name FROM information_schema.routines WHERE LOWER(routine_name) = LOWER(?)")) {
			ps.setString(1, alias);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) throw new SQLException("Could not find stored procedure '" + alias + "'.", "42000", 2812);
				external = rs.getString(1);
			}
		}
		if (external == null) throw new SQLException("Procedure " + alias + " is no alias of a Java method.");
		if (external.indexOf('(') > 0) external = external.substring(0, external.indexOf('('));
		String className = external.substring(0, external.lastIndexOf('.'));
		String methodName = external.substring(external.lastIndexOf('.') + 1);
		Method found = null;
		for (Method m : loadClass(className).getMethods()) {
			if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers())) continue;
			int count = m.getParameterCount();
			if (count > 0 && m.getParameterTypes()[0] == Connection.class) count--;
			if (found == null || count == argCount) found = m;
		}
		if (found == null) throw new SQLException("Could not find method " + external + " of procedure " + alias + ".");
		return found;
	}

	private static Class<?> loadClass(String name) throws SQLException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			return Class.forName(name, true, cl != null ? cl : StandInStatement.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e2) {
				throw new SQLException("Class " + name + " of a procedure not found.", e2);
			}
		}
	}

	/** The results of a statement a procedure hands back (how getPage returns the result sets of its batch). */
	private void takeResults(Statement st) throws SQLException {
		if (Proxy.isProxyClass(st.getClass()) && Proxy.getInvocationHandler(st) instanceof StandInStatement) {
			results.addAll(((StandInStatement) Proxy.getInvocationHandler(st)).results);
		} else {
			while (true) {
				ResultSet rs = st.getResultSet();
				if (rs != null) {
					results.add(cache(rs));
				} else if (st.getUpdateCount() != -1) {
					results.add(st.getUpdateCount());
				} else {
					break;
				}
				st.getMoreResults();
			}
		}
		st.close();
	}

	// ---- values ----

	/** The rows of rs, read into memory. */
	static ResultSet cache(ResultSet rs) throws SQLException {
		synchronized (StandInStatement.class) {
			if (rowSets == null) rowSets = RowSetProvider.newFactory();
		}
		CachedRowSet c = rowSets.createCachedRowSet();
		c.populate(rs);
		rs.close();
		return c;
	}

	/** v as type t: for procedure arguments and OUT values. */
	static Object convert(Object v, Class<?> t) throws SQLException {
		if (v == null || t == Object.class || t.isInstance(v)) {
			if (v != null || !t.isPrimitive()) return v;
			return t == boolean.class ? (Object) false : convert(0, t);
		}
		String s = v.toString().trim();
		try {
			if (t == String.class) return v.toString();
			if (t == int.class || t == Integer.class) return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
			if (t == long.class || t == Long.class) return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
			if (t == short.class || t == Short.class) return s.isEmpty() ? (short) 0 : new BigDecimal(s).shortValue();
			if (t == byte.class || t == Byte.class) return s.isEmpty() ? (byte) 0 : new BigDecimal(s).byteValue();
			if (t == double.class || t == Double.class) return s.isEmpty() ? 0d : Double.parseDouble(s);
			if (t == float.class || t == Float.class) return s.isEmpty() ? 0f : Float.parseFloat(s);
			if (t == BigDecimal.class) return new BigDecimal(s);
			if (t == boolean.class || t == Boolean.class) return s.equals("1") || s.equalsIgnoreCase("true");
			if (t == java.sql.Timestamp.class) return java.sql.Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new SQLException("Error converting '" + s + "' to " + t.getSimpleName() + ".", "22018", e);
		}
		throw new SQLException("Cannot convert " + v.getClass().getSimpleName() + " to " + t.getSimpleName() + ".");
	}
}

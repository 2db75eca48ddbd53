/*
 * Stand-in for Microsoft SQL Server (not the real server), used because SQL Server cannot be had here.
 * Wraps an H2 connection: statements made from it take T-SQL (StandInStatement); everything else goes to H2.
 */
package sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

final class StandInConnection implements InvocationHandler {

	final Connection real;
	final Connection proxy;
	private final boolean keepOpen;  // the connection handed to a procedure: its close() does nothing

	StandInConnection(Connection real, boolean keepOpen) {
		this.real = real;
		this.keepOpen = keepOpen;
		proxy = (Connection) Proxy.newProxyInstance(StandInConnection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, this);
	}

	/** The same H2 session, for a procedure to use. */
	Connection forProcedure() {
		return keepOpen ? proxy : new StandInConnection(real, true).proxy;
	}

	@Override
	public Object invoke(Object p, Method m, Object[] a) throws Throwable {
		switch (m.getName()) {
			case "createStatement":
				return new StandInStatement(this, null, Statement.class).proxy;
			case "prepareStatement":
				return new StandInStatement(this, (String) a[0], PreparedStatement.class).proxy;
			case "prepareCall":
				return new StandInStatement(this, (String) a[0], CallableStatement.class).proxy;
			case "close":
				if (keepOpen) return null;
				break;
			case "equals":
				return p == a[0];
			case "hashCode":
				return System.identityHashCode(p);
			case "toString":
				return "SQL Server stand-in on " + real;
			default:
				break;
		}
		try {
			return m.invoke(real, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}

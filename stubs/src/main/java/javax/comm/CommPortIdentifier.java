/*
 * Stand-in for javax.comm.CommPortIdentifier (Java Communications API, not served by any registry).
 * A serial-port device cannot be had here: this machine has no port, so the enumeration is empty.
 */
package javax.comm;

import java.util.Collections;
import java.util.Enumeration;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() {
		return Collections.enumeration(Collections.<CommPortIdentifier>emptyList());
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public Object open(String owner, int timeout) throws Exception {
		throw new Exception("Port " + name + " is not present");
	}
}

/*
 * Stand-in for javax.comm.CommPortIdentifier (Java Communications API, not served by any registry).
 * A serial-port device cannot be had here: this machine has no port, so the enumeration is empty,
 * unless -Djavax.comm.ports=COM1[,COM2...] names stand-in ports, each with a GSM modem that answers AT with OK.
 */
package javax.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() {
		List<CommPortIdentifier> ports = new ArrayList<>();
		for (String name : System.getProperty("javax.comm.ports", "").split(",")) {
			if (!name.trim().isEmpty()) ports.add(new CommPortIdentifier(name.trim()));
		}
		return Collections.enumeration(ports);
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public Object open(String owner, int timeout) throws Exception {
		if (!System.getProperty("javax.comm.ports", "").contains(name)) throw new Exception("Port " + name + " is not present");
		return new ModemPort();
	}
}

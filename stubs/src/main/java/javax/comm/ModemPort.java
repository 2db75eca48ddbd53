/*
 * Stand-in for a GSM modem on a serial port (javax.comm, not served by any registry): what it is sent is
 * read as AT commands; each command ending in a carriage return is answered "OK". Reads return -1 (the receive
 * timeout) when no answer waits.
 */
package javax.comm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class ModemPort extends SerialPort {

	private final StringBuilder answer = new StringBuilder();
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();

	public void setFlowControlMode(int mode) {
	}

	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) {
	}

	public InputStream getInputStream() {
		return new InputStream() {
			public int read() {
				if (answer.length() == 0) return -1;
				char c = answer.charAt(0);
				answer.deleteCharAt(0);
				return c;
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			public void write(int b) {
				if (b != 13) {
					command.write(b);
					return;
				}
				String at = new String(command.toByteArray(), StandardCharsets.US_ASCII).trim();
				command.reset();
				answer.append(at.toUpperCase().startsWith("AT") ? "\r\nOK\r\n" : "\r\nERROR\r\n");
			}
		};
	}

	public void enableReceiveTimeout(int millis) {
	}

	public void close() {
	}
}

/*
 * Stand-in for javax.comm.SerialPort (Java Communications API, not served by any registry):
 * the members ModemSender calls on an opened serial port.
 */
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialPort {

	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;

	public abstract void setFlowControlMode(int mode) throws Exception;

	public abstract void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws Exception;

	public abstract InputStream getInputStream() throws Exception;

	public abstract OutputStream getOutputStream() throws Exception;

	public abstract void enableReceiveTimeout(int millis) throws Exception;

	public abstract void close();
}

/*
 * Stand-in for cn.sendsms.SerialModemGateway (GSM modem library, not served by any registry):
 * the settings of a modem on a serial port; it keeps what it is told.
 */
package cn.sendsms;

import java.util.logging.Logger;

public class SerialModemGateway {

	final String id;
	final String port;
	final int baudRate;
	boolean inbound;
	boolean outbound;
	String simPin;

	public SerialModemGateway(String id, String port, int baudRate, String manufacturer, String model, Logger logger) {
		this.id = id;
		this.port = port;
		this.baudRate = baudRate;
	}

	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}

	public void setOutbound(boolean outbound) {
		this.outbound = outbound;
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin;
	}
}

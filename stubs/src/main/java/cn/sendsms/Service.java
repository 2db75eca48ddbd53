/*
 * Stand-in for cn.sendsms.Service (GSM modem library, not served by any registry): routes messages to an
 * outbound gateway while started and keeps what it sent in memory (all instances: sent()).
 */
package cn.sendsms;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Service {

	private final Logger logger = Logger.getLogger("cn.sendsms");
	private final List<SerialModemGateway> gateways = new ArrayList<>();
	private static final List<String[]> SENT = new ArrayList<>();
	private boolean started;

	public Logger getLogger() {
		return logger;
	}

	public void addGateway(SerialModemGateway gateway) {
		gateways.add(gateway);
	}

	public void startService() throws Exception {
		if (gateways.isEmpty()) throw new Exception("No gateway defined");
		started = true;
	}

	public boolean sendMessage(OutboundMessage msg) throws Exception {
		if (!started) throw new Exception("Service not started");
		if (gateways.stream().noneMatch(g -> g.outbound)) throw new Exception("No outbound gateway");
		synchronized (SENT) {
			SENT.add(new String[] { msg.recipient, msg.text });
		}
		System.out.println("[stand-in cn.sendsms] SMS to " + msg.recipient + ": " + msg.text);
		return true;
	}

	public void stopService() {
		started = false;
	}

	/** What every instance has sent so far ({number, text}), oldest first. */
	public static List<String[]> sent() {
		synchronized (SENT) {
			return new ArrayList<>(SENT);
		}
	}
}

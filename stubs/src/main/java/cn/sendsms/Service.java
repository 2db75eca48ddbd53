/*
 * Stand-in for cn.sendsms.Service (GSM modem library, not served by any registry): routes messages to an
 * outbound gateway while started and keeps what it sent in memory.
 */
package cn.sendsms;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Service {

	private final Logger logger = Logger.getLogger("cn.sendsms");
	private final List<SerialModemGateway> gateways = new ArrayList<>();
	private final List<OutboundMessage> sent = new ArrayList<>();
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
		sent.add(msg);
		return true;
	}

	public void stopService() {
		started = false;
	}
}

/*
 * Stand-in for cn.sendsms.OutboundMessage (GSM modem library, not served by any registry): a message to send.
 */
package cn.sendsms;

public class OutboundMessage {

	final String recipient;
	final String text;
	MessageEncodings encoding = MessageEncodings.ENC7BIT;

	public OutboundMessage(String recipient, String text) {
		this.recipient = recipient;
		this.text = text;
	}

	public void setEncoding(MessageEncodings encoding) {
		this.encoding = encoding;
	}
}

/*
 * Stand-in for cn.sendsms.MessageEncodings (GSM modem library, not served by any registry).
 */
package cn.sendsms;

public enum MessageEncodings {
	ENC7BIT, ENC8BIT, ENCUCS2
}

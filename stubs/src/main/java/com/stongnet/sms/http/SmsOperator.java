/*
 * Stand-in for com.stongnet.sms.http.SmsOperator (华兴软通 SMS gateway client, not served by any registry).
 * No gateway can be reached here: sent messages are kept in memory (sent()), no reply ever arrives,
 * and the answers use the gateway's "result=" format.
 */
package com.stongnet.sms.http;

import java.util.ArrayList;
import java.util.List;

public class SmsOperator {

	private static final SmsOperator INSTANCE = new SmsOperator();

	private static final List<String[]> SENT = new ArrayList<>();

	public static SmsOperator getInstance() {
		return INSTANCE;
	}

	public synchronized String sendMulSms(String account, String password, String extno, String content, String[] mobiles) {
		if (account == null || account.isEmpty() || password == null || password.isEmpty()) return "result=-1";
		int num = 0;
		for (String mobile : mobiles) {
			if (mobile == null || mobile.isEmpty()) continue;
			synchronized (SENT) {
				SENT.add(new String[] { mobile, content });
			}
			System.out.println("[stand-in com.stongnet] SMS to " + mobile + ": " + content);
			num++;
		}
		return num == 0 ? "result=-2" : "result=0&num=" + num;
	}

	public String getMo(String account, String password) {
		if (account == null || account.isEmpty() || password == null || password.isEmpty()) return "<DES>result=-1</DES>";
		return "<DES>result=0</DES>";
	}

	/** What every instance has sent so far ({number, text}), oldest first. */
	public static List<String[]> sent() {
		synchronized (SENT) {
			return new ArrayList<>(SENT);
		}
	}
}

/*
 * Stand-in for com.chinasms.sms.Sender (中国短信网 gateway client, not served by any registry).
 * No gateway can be reached here: getUrl answers the gateway's two calls (checkcontent, massSend)
 * in its reply format and massSend keeps the messages in memory (all instances: sent()).
 */
package com.chinasms.sms;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Sender {

	private final String comName;
	private final String comPwd;
	private static final List<String[]> SENT = new ArrayList<>();

	public Sender(String comName, String comPwd) {
		this.comName = comName;
		this.comPwd = comPwd;
	}

	public String getServer() {
		return "http://localhost";
	}

	public String getComName() {
		return comName;
	}

	public String getComPwd() {
		return comPwd;
	}

	private boolean loggedIn() {
		return comName != null && !comName.isEmpty() && comPwd != null && !comPwd.isEmpty();
	}

	public String getUrl(String url) throws Exception {
		if (!loggedIn()) return "errid=1001&err=login failed";
		int i = url.indexOf("content=");
		String content = i < 0 ? "" : URLDecoder.decode(url.substring(i + 8), "GB2312");
		return content.isEmpty() ? "errid=6002&err=empty content" : "errid=0";
	}

	public String massSend(String dst, String msg, String time, String subNo) {
		if (!loggedIn()) return "num=0&success=&faile=" + dst + "&err=login failed&errid=1001";
		int num = 0;
		for (String mobile : dst.split(",")) {
			if (mobile.trim().isEmpty()) continue;
			synchronized (SENT) {
				SENT.add(new String[] { mobile.trim(), msg });
			}
			System.out.println("[stand-in com.chinasms] SMS to " + mobile.trim() + ": " + msg);
			num++;
		}
		return "num=" + num + "&success=" + dst + "&faile=&err=&errid=" + (num == 0 ? "6003" : "0");
	}

	/** What every instance has sent so far ({number, text}), oldest first. */
	public static List<String[]> sent() {
		synchronized (SENT) {
			return new ArrayList<>(SENT);
		}
	}
}

/*
 * Stand-in for cn.net.emay.metone.api.Client (亿美软通 SMS gateway client, not served by any registry).
 * No gateway can be reached here: it keeps the registration and the messages in memory (all instances: sent()).
 * Results follow the gateway's convention: 0 for success, a negative code for failure.
 */
package cn.net.emay.metone.api;

import java.util.ArrayList;
import java.util.List;

public class Client {

	private final String serialNo;
	private boolean registered;
	private static final List<String[]> SENT = new ArrayList<>();

	public Client(String serialNo) {
		this.serialNo = serialNo;
	}

	public int registEx(String password) {
		registered = serialNo != null && !serialNo.isEmpty() && password != null && !password.isEmpty();
		return registered ? 0 : -1;
	}

	public int registDetailInfo(String company, String name, String phone, String mobile, String email, String fax,
			String address, String postcode) {
		return registered ? 0 : -1;
	}

	public int sendSMS(String[] mobiles, String content) {
		if (!registered) return -1;
		if (mobiles == null || mobiles.length == 0 || content == null || content.isEmpty()) return -2;
		for (String mobile : mobiles) {
			synchronized (SENT) {
				SENT.add(new String[] { mobile, content });
			}
			System.out.println("[stand-in cn.net.emay] SMS to " + mobile + ": " + content);
		}
		return 0;
	}

	public int logout() {
		if (!registered) return -1;
		registered = false;
		return 0;
	}

	/** What every instance has sent so far ({number, text}), oldest first. */
	public static List<String[]> sent() {
		synchronized (SENT) {
			return new ArrayList<>(SENT);
		}
	}
}

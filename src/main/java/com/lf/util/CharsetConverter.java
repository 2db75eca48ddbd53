/*
 * 中移动（zhongyidong）短信网关的客户端，供SmsSender按“zhongyidong”方式发送短信。
 * 这是一个只在内存中工作的客户端：不连接任何网络，发送的短信保存在内存中（所有实例共用，见sent()），
 * 不经过网关，也不通过任何授权或计费检查。
 */
package com.lf.util;

import java.util.ArrayList;
import java.util.List;

public class CharsetConverter {

	private final String gateway;
	private final String password;
	private final String server;
	private final String appId;
	private final String extendCode;
	private final Long timeOut;

	private long sessionTimeOut;
	private int retryTimes;
	private boolean initialized;
	private boolean started;
	/**
	 * Static and shared by all instances, so every sendSms call appends to one list. Access goes
	 * through the list's own lock.
	 */
	private static final List<String[]> sentMessages = new ArrayList<String[]>();

	/**
	 * @param gateway 网关地址（短信账号中最后一个&之前的部分）
	 * @param password 密码
	 * @param server 服务器
	 * @param appId 应用编号（短信账号中最后一个&之后的部分）
	 * @param extendCode 扩展号
	 * @param timeOut 超时时间（毫秒）
	 */
	public CharsetConverter(String gateway, String password, String server, String appId, String extendCode, Long timeOut) {
		this.gateway = gateway;
		this.password = password;
		this.server = server;
		this.appId = appId;
		this.extendCode = extendCode;
		this.timeOut = timeOut;
	}

	/**
	 * 初始化：网关、应用编号和密码都不能为空
	 */
	public void init() {
		// password only needs to be non-null, so an empty one passes. gateway and appId must
		// contain non-whitespace text.
		initialized = !isBlank(gateway) && !isBlank(appId) && password != null;
	}

	/**
	 * 设置会话超时（毫秒）和重试次数，负数表示使用默认值（超时取构造时传入的timeOut，重试1次）
	 */
	public void configure(long sessionTimeOut, int retryTimes) {
		// A negative value takes the default, e.g. configure(-1, -1) with timeOut 5000 gives 5000
		// ms and one retry. The timeout is 0 ms when timeOut is null.
		this.sessionTimeOut = sessionTimeOut >= 0 ? sessionTimeOut : (timeOut == null ? 0L : timeOut.longValue());
		this.retryTimes = retryTimes >= 0 ? retryTimes : 1;
	}

	public void start() {
		// started copies the result of init, so init must be called first; calling start before
		// init leaves the client stopped.
		started = initialized;
	}

	/**
	 * 发送短信：客户端已启动且号码和内容都不为空时记下该短信并返回true
	 */
	public boolean sendSms(String to, String content) {
		// Whitespace-only content is accepted, whereas a whitespace-only number is rejected.
		if (!started || isBlank(to) || content == null || content.length() == 0) {
			return false;
		}
		synchronized (sentMessages) {
			// extendCode is stored as given and may be null.
			sentMessages.add(new String[] { to, content, extendCode });
		}
		System.out.println("[zhongyidong] SMS to " + to + ": " + content);
		return true;
	}

	/**
	 * 已发送的短信（号码、内容、扩展号），按发送先后
	 */
	public static List<String[]> sent() {
		synchronized (sentMessages) {
			// Returns a copy of the list taken under the lock, so later sends do not change it.
			// The arrays inside are shared.
			return new ArrayList<String[]>(sentMessages);
		}
	}

	private static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}
}

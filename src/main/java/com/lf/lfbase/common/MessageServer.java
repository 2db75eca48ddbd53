/*
 * Sends queued text messages and emails from xt_waitmessagelist on one background thread, using
 * settings kept in public static fields. initialize fills the fields through refresh and then
 * starts the thread. reload writes the fields back to xt_preference and restarts a running thread,
 * so the next batch uses them. The thread runs sendWaitingMessages, sleeps one interval, and
 * repeats until stop interrupts it.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.EmailSender;
import com.lf.lfbase.util.SmsSender;
import com.lf.lfbase.util.TextUtils;

import java.util.HashMap;

/**
 * 消息服务：定时发送 xt_waitmessagelist 中待发的短信和邮件。
 * 短信、邮件的设置保存在 xt_preference 中。
 */
public final class MessageServer implements Runnable {

	// 短信设置
	public static String smsCompany = "";
	public static String smsServer = "";
	public static String smsAccount = "";
	public static String smsPassword = "";
	// 允许发送短信的时段（HH:mm），为空时不限
	public static String smsSendTime1 = "";
	public static String smsSendTime2 = "";
	// 邮件设置
	public static String emailHost = "";
	public static String emailUser = "";
	public static String emailPassword = "";
	public static String emailAddress = "";

	// 最多重发次数
	private static final int MAX_SEND_COUNT = 3;
	private static long sleepInterval = 60000L;
	/**
	 * start does nothing while this is set. stop interrupts the thread and clears the field, so a
	 * later start creates a new thread.
	 */
	private static Thread worker = null;
	/**
	 * Held only in memory, so status shows an empty time until this process has tried a send.
	 */
	private static String lastSendTime = "";

	/**
	 * 启动时调用：读入设置并启动服务
	 */
	public static void initialize() {
		refresh();
		start();
	}

	/**
	 * 从 xt_preference 重新读入设置
	 */
	public static void refresh() {
		smsCompany = preference("sms_company");
		smsServer = preference("sms_server");
		smsAccount = preference("sms_account");
		smsPassword = preference("sms_password");
		smsSendTime1 = preference("sms_send_time1");
		smsSendTime2 = preference("sms_send_time2");
		emailHost = preference("email_host");
		emailUser = preference("email_user");
		emailPassword = preference("email_password");
		emailAddress = preference("email_address");
	}

	/**
	 * 保存修改后的设置，服务在运行时以新设置重启
	 */
	public static void reload() {
		PreferenceUtil.updatePreference("sms_company", smsCompany);
		PreferenceUtil.updatePreference("sms_server", smsServer);
		PreferenceUtil.updatePreference("sms_account", smsAccount);
		PreferenceUtil.updatePreference("sms_password", smsPassword);
		PreferenceUtil.updatePreference("sms_send_time1", smsSendTime1);
		PreferenceUtil.updatePreference("sms_send_time2", smsSendTime2);
		PreferenceUtil.updatePreference("email_host", emailHost);
		PreferenceUtil.updatePreference("email_user", emailUser);
		PreferenceUtil.updatePreference("email_password", emailPassword);
		PreferenceUtil.updatePreference("email_address", emailAddress);
		if (worker != null) {
			stop();
			start();
		}
	}

	public static synchronized void start() {
		if (worker != null) {
			return;
		}
		worker = new Thread(new MessageServer(), "MessageServer");
		worker.setDaemon(true);
		worker.start();
	}

	public static synchronized void stop() {
		if (worker == null) {
			return;
		}
		worker.interrupt();
		worker = null;
	}

	/**
	 * 服务状态：是否运行(1/0)，最后发送时间，待发消息数
	 */
	public static String[] status() {
		String[] waiting = QueryUtil.query("select count(*) from xt_waitmessagelist where state='' and sendcount<" + MAX_SEND_COUNT);
		return new String[] { worker != null ? "1" : "0", lastSendTime, waiting.length > 0 ? waiting[0] : "0" };
	}

	/**
	 * 短信设置：接口地址、短信公司、账号、密码
	 */
	public static String[] getSmsSettings() {
		return new String[] { smsServer, smsCompany, smsAccount, smsPassword };
	}

	public final void run() {
		// An interrupt during sleep ends the thread through the InterruptedException branch, and
		// one raised while sending is caught by the loop test. Any other exception is printed only
		// in debug mode, and the loop then goes straight to the next batch without sleeping.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				sendWaitingMessages();
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				if (Api.getDebugStatus()) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 发送一批待发消息，成功的标记为已发(state=1)，失败的累计发送次数
	 */
	static void sendWaitingMessages() {
		String[] rs = QueryUtil.query("select id,type,title,content,address from xt_waitmessagelist where state='' and sendcount<"
				+ MAX_SEND_COUNT + " order by regtime");
		// The five characters at positions 11 to 15 of the current date-time text are compared as
		// HH:mm, once per batch.
		boolean smsAllowed = inSmsTime(TextUtils.nowDateTime().substring(11, 16));
		for (int i = 0; i + 4 < rs.length; i += 5) {
			String type = rs[i + 1].trim();
			boolean sent;
			if (type.equalsIgnoreCase("sms")) {
				// A skipped message does not count as an attempt, so it stays queued until the
				// window opens or a provider is set. Messages of an unknown type stay queued the
				// same way.
				if (!smsAllowed || TextUtils.isBlank(smsCompany)) {
					continue;
				}
				sent = SmsSender.send(rs[i + 4].trim(), rs[i + 3], null, new HashMap());
			} else if (type.equalsIgnoreCase("email")) {
				if (TextUtils.isBlank(emailHost)) {
					continue;
				}
				sent = new EmailSender(rs[i + 4].trim(), emailAddress, emailHost, emailUser, emailPassword, rs[i + 2], rs[i + 3]).sendMail();
			} else {
				continue;
			}
			lastSendTime = TextUtils.nowDateTime();
			// Every attempt raises sendcount, and success also sets state '1'. With MAX_SEND_COUNT
			// at 3, a message that fails three times no longer matches the query.
			UpdateUtil.executeUpdate("update xt_waitmessagelist set sendcount=sendcount+1,lastsendtime='" + lastSendTime + "'"
					+ (sent ? ",state='1'" : "") + " where id=" + rs[i].trim());
		}
	}

	/**
	 * 当前时间是否在允许发送短信的时段内
	 */
	static boolean inSmsTime(String now) {
		if (TextUtils.isBlank(smsSendTime1) || TextUtils.isBlank(smsSendTime2)) {
			return true;
		}
		// Plain string comparison works because HH:mm is zero-padded. Example: with a 08:00 to
		// 18:00 window, 12:00 passes here. With 22:00 to 06:00 the window crosses midnight, so
		// 23:30 and 05:00 pass below and 12:00 fails.
		if (smsSendTime1.compareTo(smsSendTime2) <= 0) {
			return now.compareTo(smsSendTime1) >= 0 && now.compareTo(smsSendTime2) <= 0;
		}
		// 跨零点的时段
		return now.compareTo(smsSendTime1) >= 0 || now.compareTo(smsSendTime2) <= 0;
	}

	private static String preference(String name) {
		String value = PreferenceUtil.getPreferenceValue(name);
		// Missing preferences become "", so the blank tests treat them as unset.
		return value == null ? "" : value.trim();
	}
}

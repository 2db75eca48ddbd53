/*
 * Queues rows in xt_waitmessagelist and checks that the running message service delivers them.
 * E-mail goes to an in-process GreenMail SMTP server, and SMS goes to gateway client classes that
 * keep every message they sent in static lists, read back through sent(). The MessageServer
 * settings are saved first and written back in finally, because update changes shared
 * configuration that later tests read. Each phase reconfigures through update, restarts the server
 * where needed, and polls the queue table, because delivery happens on the server's own thread
 * rather than in the test.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lf.lfbase.common.MessageServer;
import com.lf.lfbase.util.SmsSender;
import com.lf.lfbase.util.TextUtils;

/** Job 20: the message server sends xt_waitmessagelist by SMS (gateway stand-ins, modem) and e-mail (GreenMail). */
public class SmsEmailTest extends ServeTestBase {

	/**
	 * GreenMail listens on a dynamic port with authentication off, so the user and password that
	 * update sets need not match any account.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

	@Test
	public void waitingMessagesGoOutBySmsAndEmail() throws Exception {
		// GreenMail's port only exists at run time, so it goes in as a system property before
		// refresh and the server start; finally clears it again.
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		MessageServer.refresh();
		// The order matters: finally maps index 0 to smsCompany through index 9 to smsSendTime2,
		// so a new setting must be added to both lists.
		String[] saved = { MessageServer.smsCompany, MessageServer.smsServer, MessageServer.smsAccount, MessageServer.smsPassword,
				MessageServer.emailHost, MessageServer.emailUser, MessageServer.emailPassword, MessageServer.emailAddress,
				MessageServer.smsSendTime1, MessageServer.smsSendTime2 };
		try {
			String sms = queue("sms", "", "OA20 会议通知", "13900000020");
			String mail = queue("email", "OA20 subject", "<p>OA20 mail body</p>", "oa20@localhost");

			// outside the SMS time window: the e-mail goes, the SMS waits
			long later = System.currentTimeMillis() + 2 * 3600 * 1000L;
			SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
			update("chinasms", hm.format(new Date(later)), hm.format(new Date(later + 60000L)));
			MessageService.stopServer();
			MessageService.startServer();
			// getStatus()[0] is "1" while the server runs and "0" after stopServer, as checked
			// further down.
			assertEquals("1", MessageService.getStatus()[0]);
			waitSent(mail);
			MimeMessage[] received = greenMail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("OA20 subject", received[0].getSubject());
			assertEquals("oa20@localhost", received[0].getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(received[0]).contains("OA20 mail body"));
			// An empty state and a sendcount of 0 mean the SMS was never tried, not that it was
			// tried and failed.
			assertArrayEquals(new String[] { "", "0" }, Api.sb("select state,sendcount from xt_waitmessagelist where id=" + sms));

			// no window: the SMS reaches the gateway with its number and text
			update("chinasms", "", "");
			waitSent(sms);
			assertSent(com.chinasms.sms.Sender.sent(), "13900000020", "OA20 会议通知");
			// an e-mail that no server takes stays waiting, its try counted
			System.setProperty("mail.smtp.port", "1");
			String lost = queue("email", "OA20 lost", "lost", "oa20@localhost");
			MessageService.stopServer();
			MessageService.startServer();
			// Polls up to 100 times at 100 ms intervals, about 10 s, until sendcount leaves 0,
			// that is, until the first try is recorded.
			for (int i = 0; i < 100 && "0".equals(Api.sb("select sendcount from xt_waitmessagelist where id=" + lost)[0]); i++) {
				Thread.sleep(100);
			}
			// A failed try leaves state empty, so the row stays queued, and raises sendcount to 1.
			assertArrayEquals(new String[] { "", "1" }, Api.sb("select state,sendcount from xt_waitmessagelist where id=" + lost));
			MessageService.stopServer();
			assertEquals("0", MessageService.getStatus()[0]);

			// each other gateway client and the modem
			MessageServer.smsPassword = "oa20pw";
			send("yimeitongruan", "oa20acct", "13900000021");
			assertSent(cn.net.emay.metone.api.Client.sent(), "13900000021", "OA20 yimeitongruan");
			send("zhongyidong", "gw&OA20APP", "13900000022");
			assertSent(com.lf.util.CharsetConverter.sent(), "13900000022", "OA20 zhongyidong");
			send("huaxingruantong", "oa20acct", "13900000023");
			assertSent(com.stongnet.sms.http.SmsOperator.sent(), "13900000023", "OA20 huaxingruantong");
			System.setProperty("javax.comm.ports", "COM1");
			send("duanxinmodem", "", "13900000024");
			assertSent(cn.sendsms.Service.sent(), "13900000024", "OA20 duanxinmodem");
		} finally {
			// The server is stopped before the settings are restored, and the restore runs even
			// when an assertion fails, so later tests see the original configuration.
			MessageService.stopServer();
			System.clearProperty("mail.smtp.port");
			MessageService.update(request("smsCompany", saved[0], "smsHost", saved[1], "smsUser", saved[2], "smsPassword", saved[3],
					"emailHost", saved[4], "emailUser", saved[5], "emailPassword", saved[6], "emailAddress", saved[7],
					"smsSendTime1", saved[8], "smsSendTime2", saved[9]));
		}
	}

	/**
	 * Inserts a waiting row with sendcount 0, an empty state and czbm 'OA20', then returns the
	 * largest id carrying that tag. This relies on each insert getting a larger id than the rows
	 * before it.
	 */
	private static String queue(String type, String title, String content, String address) {
		Api.ub("insert into xt_waitmessagelist (type,title,content,attachment,address,regtime,sendcount,lastsendtime,state,cz_id,czbh,czbm)"
				+ " values ('" + type + "','" + title + "','" + content + "','','" + address + "','" + TextUtils.nowDateTime() + "',0,'','','','','OA20')");
		return Api.sb("select max(id) from xt_waitmessagelist where czbm='OA20'")[0];
	}

	private static void update(String company, String time1, String time2) {
		MessageService.update(request("smsCompany", company, "smsHost", "", "smsUser", "oa20acct", "smsPassword", "oa20pw",
				"emailHost", "127.0.0.1", "emailUser", "oa20", "emailPassword", "oa20pw", "emailAddress", "lfbase@localhost",
				"smsSendTime1", time1, "smsSendTime2", time2));
	}

	/**
	 * Polls state every 100 ms, up to 100 times, then asserts "1", so a timeout fails with the
	 * state that was last seen.
	 */
	private static void waitSent(String id) throws InterruptedException {
		for (int i = 0; i < 100 && !"1".equals(Api.sb("select state from xt_waitmessagelist where id=" + id)[0]); i++) {
			Thread.sleep(100);
		}
		assertEquals("1", Api.sb("select state from xt_waitmessagelist where id=" + id)[0]);
	}

	/**
	 * Calls SmsSender.send directly, bypassing the queue and the server; any errors it puts in the
	 * map appear in the failure message.
	 */
	private static void send(String company, String account, String to) {
		MessageServer.smsCompany = company;
		MessageServer.smsAccount = account;
		HashMap errors = new HashMap();
		assertTrue(company + " " + errors, SmsSender.send(to, "OA20 " + company, null, errors));
	}

	/**
	 * The sent lists collect messages from every instance across the whole run, so the check looks
	 * for any matching {number, text} pair rather than only the last one.
	 */
	private static void assertSent(List<String[]> sent, String to, String text) {
		for (String[] m : sent) {
			if (m[0].equals(to) && m[1].equals(text)) return;
		}
		throw new AssertionError(to + " " + text + " not sent");
	}
}

/*
 * Checks MessageServer.inSmsTime against the two static window bounds, which each test sets
 * directly.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MessageServerTest {

	/**
	 * Resets the static bounds after each test, so noWindowMeansAnyTime sees empty bounds whatever
	 * ran before it.
	 */
	@After
	public void clearWindow() {
		MessageServer.smsSendTime1 = "";
		MessageServer.smsSendTime2 = "";
	}

	@Test
	public void smsAreSentOnlyInsideTheWindow() {
		MessageServer.smsSendTime1 = "08:00";
		MessageServer.smsSendTime2 = "20:00";
		// Both ends of the window count as inside.
		assertTrue(MessageServer.inSmsTime("08:00"));
		assertTrue(MessageServer.inSmsTime("20:00"));
		assertFalse(MessageServer.inSmsTime("07:59"));
		assertFalse(MessageServer.inSmsTime("21:30"));
	}

	@Test
	public void aWindowMayCrossMidnight() {
		// A start later than the end means the window wraps past midnight.
		MessageServer.smsSendTime1 = "22:00";
		MessageServer.smsSendTime2 = "06:00";
		assertTrue(MessageServer.inSmsTime("23:15"));
		assertTrue(MessageServer.inSmsTime("05:00"));
		assertFalse(MessageServer.inSmsTime("12:00"));
	}

	@Test
	public void noWindowMeansAnyTime() {
		assertTrue(MessageServer.inSmsTime("03:00"));
	}
}

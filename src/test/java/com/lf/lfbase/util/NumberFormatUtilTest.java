/*
 * Checks that NumberFormatUtil.format rounds half-up to the given number of places and returns
 * plain digits, reads a blank as zero, and returns other text unchanged.
 */
package com.lf.lfbase.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberFormatUtilTest {

	@Test
	public void roundsHalfUpToPlainText() {
		assertEquals("1234.57", NumberFormatUtil.format("1234.565", 2));
		// Halves round away from zero, so 2.5 gives 3 and -2.5 gives -3, not the even neighbour.
		assertEquals("3", NumberFormatUtil.format("2.5", 0));
		assertEquals("-3", NumberFormatUtil.format("-2.5", 0));
		// Exponent input comes out as plain digits with the requested places.
		assertEquals("10000000.00", NumberFormatUtil.format("1E7", 2));
	}

	@Test
	public void blankIsZeroAndTextStaysAsItIs() {
		assertEquals("0.00", NumberFormatUtil.format("", 2));
		assertEquals("&nbsp;", NumberFormatUtil.format("&nbsp;", 2));
	}
}

/*
 * Checks that chineseMoney renders amounts in the uppercase cheque form: 整 closes whole yuan or
 * jiao amounts, one 零 stands for any run of missing places, 负 marks negatives, and amounts are
 * rounded to the fen.
 */
package com.lf.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class chineseMoneyTest {

	private final chineseMoney money = new chineseMoney();

	@Test
	public void readsAsWrittenOnACheque() {
		assertEquals("壹仟贰佰叁拾肆元伍角陆分", money.getChineseMoney(1234.56));
		assertEquals("壹佰元整", money.getChineseMoney(100));
		assertEquals("壹仟零伍元零柒分", money.getChineseMoney(1005.07));
		assertEquals("壹拾元伍角整", money.getChineseMoney(10.5));
		assertEquals("柒分", money.getChineseMoney(0.07));
		assertEquals("零元整", money.getChineseMoney(0));
		assertEquals("负伍元整", money.getChineseMoney(-5));
	}

	@Test
	public void writesOneZeroForMissingPlacesAcrossSections() {
		// 10010000 is 1001 万. The missing hundreds and tens inside that section give one 零, and
		// the empty lower section gives none.
		assertEquals("壹仟零壹万元整", money.getChineseMoney(10010000));
		assertEquals("壹亿零壹元整", money.getChineseMoney(100000001));
		assertEquals("壹万零贰拾元整", money.getChineseMoney(10020));
	}

	@Test
	public void roundsToTheFen() {
		// The double 1.005 is stored just below 1.005, yet it still rounds up to 1.01.
		assertEquals("壹元零壹分", money.getChineseMoney(1.005));
	}
}

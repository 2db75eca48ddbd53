/*
 * Rounds the amount to fen and splits it into yuan, jiao and fen. The yuan are written in
 * four-digit sections through integerPart and sectionText. Then jiao, fen and the 零 or 整 words a
 * cheque needs are appended.
 */
package com.lf.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额转换为中文大写，按支票的写法：1234.56 -> 壹仟贰佰叁拾肆元伍角陆分，100 -> 壹佰元整，
 * 1005.07 -> 壹仟零伍元零柒分，-5 -> 负伍元整；金额按四舍五入保留到分
 */
public class chineseMoney {

	private static final String[] digits = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	// 四位一节内的单位
	private static final String[] places = { "", "拾", "佰", "仟" };
	// 节的单位
	private static final String[] sections = { "", "万", "亿", "万亿" };

	public String getChineseMoney(double money) {
		// Going through String.valueOf keeps 0.1 as 0.1, rather than its binary expansion, before
		// rounding.
		BigDecimal amount = new BigDecimal(String.valueOf(money)).setScale(2, RoundingMode.HALF_UP);
		String sign = "";
		if (amount.signum() < 0) {
			sign = "负";
			amount = amount.negate();
		}
		long fen = amount.movePointRight(2).longValueExact();
		long yuan = fen / 100;
		int jiao = (int) (fen % 100 / 10);
		int cent = (int) (fen % 10);

		StringBuilder result = new StringBuilder();
		if (yuan > 0) {
			result.append(integerPart(yuan)).append("元");
		}
		// An amount that is zero after rounding, e.g. -0.001, returns 零元整 with no sign.
		if (jiao == 0 && cent == 0) {
			if (yuan == 0) {
				return "零元整";
			}
			return sign + result.append("整").toString();
		}
		if (jiao > 0) {
			result.append(digits[jiao]).append("角");
		} else if (yuan > 0) {
			result.append("零");
		}
		if (cent > 0) {
			result.append(digits[cent]).append("分");
		} else {
			// Jiao without fen ends in 整, e.g. 0.5 gives 伍角整.
			result.append("整");
		}
		return sign + result.toString();
	}

	// 整数部分：每四位一节，节内和节间缺位写一个“零”
	private static String integerPart(long number) {
		StringBuilder text = new StringBuilder();
		int sectionIndex = 0;
		boolean needZero = false;
		while (number > 0) {
			// Sections are taken from the lowest four digits upward and prepended.
			int section = (int) (number % 10000);
			number = number / 10000;
			if (section > 0) {
				String sectionText = sectionText(section) + sections[sectionIndex];
				if (needZero) {
					sectionText += "零";
				}
				text.insert(0, sectionText);
				// A section under 1000 lacks its leading digit, so the next higher section gets 零
				// after it. For 10005 this gives 伍, then 壹万零, making 壹万零伍.
				needZero = section < 1000;
			} else if (text.length() > 0) {
				// An all-zero section between non-zero ones also asks for 零, e.g. 100000005 gives
				// 壹亿零伍.
				needZero = true;
			}
			sectionIndex++;
		}
		String result = text.toString();
		if (result.startsWith("零")) {
			result = result.substring(1);
		}
		return result;
	}

	private static String sectionText(int section) {
		StringBuilder text = new StringBuilder();
		boolean zero = false;
		for (int place = 3; place >= 0; place--) {
			int digit = section / (int) Math.pow(10, place) % 10;
			if (digit == 0) {
				// The flag is set only after a non-zero digit and used only before a later one. So
				// 1020 gives 壹仟零贰拾, while 1200 gives 壹仟贰佰.
				zero = text.length() > 0;
				continue;
			}
			if (zero) {
				text.append("零");
				zero = false;
			}
			text.append(digits[digit]).append(places[place]);
		}
		return text.toString();
	}
}

/*
 * Parses number text with BigDecimal through toDecimal, where blank text counts as zero, then
 * rounds it for display or compares two values. toValueType separately builds a grouping pattern
 * from a decimal count.
 */
package com.lf.lfbase.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字格式化工具类
 */
public final class NumberFormatUtil {

    /**
     * 将数字文本按四舍五入保留decimals位小数，返回不带千分位、不用科学计数法的文本，如format("1234.565", 2)返回1234.57
     * 空文本按零处理；不是数字的文本（如&nbsp;）原样返回
     */
    public static String format(String value, int decimals) {
        BigDecimal number = toDecimal(value);
        if (number == null) {
            return value;
        }
        // Negative decimals are treated as 0, so format("2.5", -1) gives 3. toPlainString keeps
        // large values out of exponent form.
        return number.setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 比较两个数字文本的大小，空文本按零处理
     * @return 前者大于后者返回1，相等返回0，小于返回-1
     */
    public static int compare(String first, String second) {
        BigDecimal a = toDecimal(first);
        BigDecimal b = toDecimal(second);
        // Unparseable text counts as zero here, so compare("abc", "-1") returns 1.
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b);
    }

    /**
     * 根据小数位数生成统计指标的显示格式（DecimalFormat格式串），如0位返回###,##0，2位返回###,##0.00
     */
    public static String toValueType(int decimals) {
        String valueType = "###,##0";
        if (decimals > 0) {
            valueType += "." + TextUtils.zeroString('0', decimals);
        }
        return valueType;
    }

    /**
     * Blank text gives zero and unparseable text gives null. trim lets " 12 " parse.
     */
    private static BigDecimal toDecimal(String value) {
        if (TextUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

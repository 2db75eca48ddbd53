/*
 * Turns text into an uppercase code of initials. ASCII letters and digits pass through uppercased,
 * and each other character goes to firstLetter. A character whose two-byte GB2312 code falls in a
 * table range becomes that range's letter; anything else is dropped.
 */
package com.lf.lfbase.util;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母，用于由中文名称生成字段名、表名、模板编号以及自动关键字（autokeyword）
 * 如：客户名称 -> KHMC。按GB2312一级汉字（按拼音排序）的区位码区间取首字母，
 * 英文字母和数字原样保留（转为大写），其他字符（标点、空格、二级汉字）略去
 */
public final class CodeConverter {

    private static final Charset GB2312 = Charset.forName("GB2312");

    // 各首字母在GB2312中的起始区位码，最后一个为一级汉字的结束位置
    private static final int[] letterStarts = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
            3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };

    /**
     * Has one entry fewer than letterStarts, so letters[i] covers codes from letterStarts[i] up to
     * but not including letterStarts[i + 1], and the lookup never reads past the end.
     */
    private static final char[] letters = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

    /**
     * 返回传入文本的拼音首字母串
     */
    public String convert(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                code.append(Character.toUpperCase(c));
                continue;
            }
            char letter = firstLetter(c);
            if (letter != 0) {
                code.append(letter);
            }
        }
        return code.toString();
    }

    private static char firstLetter(char c) {
        byte[] bytes = String.valueOf(c).getBytes(GB2312);
        // A character that does not encode to exactly two bytes, such as ASCII punctuation, gives
        // 0 and convert skips it.
        if (bytes.length != 2) {
            return 0;
        }
        // Each byte minus 160 gives area and position, e.g. bytes 0xB0 0xA1 give 16 * 100 + 1 =
        // 1601, the first value in letterStarts.
        int areaCode = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
        for (int i = 0; i < letters.length; i++) {
            if (areaCode >= letterStarts[i] && areaCode < letterStarts[i + 1]) {
                return letters[i];
            }
        }
        return 0;
    }
}

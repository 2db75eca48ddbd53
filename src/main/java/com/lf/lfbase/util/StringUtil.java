/*
 * Splits text with indexOf on a whole multi-character separator, keeping empty pieces.
 */
package com.lf.lfbase.util;

import java.util.ArrayList;

/**
 * 字符串工具类
 */
public final class StringUtil {

    /**
     * 按照整个分隔串（如"$|"、"nn,,nn"）分割文本，而不是按照其中的单个字符分割
     * 文本为空时返回空数组，相邻分隔串之间的空元素保留
     */
    public static String[] split(String text, String separator) {
        if (text == null || text.length() == 0) {
            return new String[0];
        }
        // An empty separator could not advance the search, so the text comes back as one piece.
        if (separator == null || separator.length() == 0) {
            return new String[] { text };
        }
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int index = text.indexOf(separator);
        // Each match closes the piece before it, e.g. split("a$|$|b", "$|") gives a, empty, b. The
        // tail after the last match is always added, so "a$|" gives a and an empty string.
        while (index >= 0) {
            parts.add(text.substring(start, index));
            start = index + separator.length();
            index = text.indexOf(separator, start);
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}

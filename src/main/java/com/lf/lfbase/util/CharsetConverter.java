/*
 * Re-decodes a string by encoding it with one charset and reading the bytes with another. Null
 * passes through, and an unsupported charset name becomes IllegalArgumentException.
 */
package com.lf.lfbase.util;

import java.io.UnsupportedEncodingException;

/**
 * 字符集转换：用于数据库驱动需要按其他字符集传送SQL语句的情况
 */
public final class CharsetConverter {

    /**
     * 将文本按fromCharset取得字节，再按toCharset解释为文本，如convert(sql, "GBK", "ISO8859_1")
     */
    public static String convert(String text, String fromCharset, String toCharset) {
        if (text == null) {
            return null;
        }
        try {
            return new String(text.getBytes(fromCharset), toCharset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("不支持的字符集：" + e.getMessage(), e);
        }
    }
}

/*
 * Hashes the UTF-8 bytes of a password with MD5 and writes the 16-byte digest as 32 uppercase hex
 * characters.
 */
package com.lf.lfbase.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码编码：取密码的MD5摘要，以32位大写十六进制文本表示
 * 用户表xt_yh.password中保存的就是编码后的值，登录检查、修改密码、重置密码都用同一个编码
 * （登录时传入notmd5=1表示密码已经编码过）
 */
public final class PasswordCodec {

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String encode(String password) {
        // null and the empty string therefore encode to the same value.
        if (password == null) {
            password = "";
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        char[] hex = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // Writes the high nibble first, then the low one. Masking with 0x0f undoes the sign
            // extension of the shift, so byte 0xAF gives A then F.
            hex[i * 2] = hexDigits[(digest[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = hexDigits[digest[i] & 0x0f];
        }
        return new String(hex);
    }
}

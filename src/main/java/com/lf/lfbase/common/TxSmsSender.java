/*
 * Sends one text message as a single HTTP request carrying uid, the password passed through
 * PasswordCodec.encode and lowercased, the mobile number and the URL-encoded content, and treats a
 * first reply line of "100" as success.
 */
package com.lf.lfbase.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.lf.lfbase.util.PasswordCodec;

public class TxSmsSender {
    private String uid;
    private String password;

    public TxSmsSender() {
    }

    public TxSmsSender(String uid, String password) {
        this.uid = uid;
        this.password = password;
    }


    public boolean sendSms(String mobile, String content) throws IOException {
        StringBuffer sb = new StringBuffer("http://http.c123.com/tx/?");
        sb.append("uid=" + uid);
        sb.append("&pwd=" + PasswordCodec.encode(password).toLowerCase());
        sb.append("&mobile=" + mobile);
        // Only content is URL-encoded, using the platform default charset of the one-argument
        // encode; uid and mobile are appended as given.
        sb.append("&content=" + URLEncoder.encode(content));
        URL url = new URL(sb.toString());
        HttpURLConnection conn = (HttpURLConnection) url
                .openConnection();
        conn.setRequestMethod("POST");
        BufferedReader in = new BufferedReader(new InputStreamReader(url
                .openStream()));
        String inputLine;
        // Only the first response line is read; any other value is logged and returns false.
        inputLine = in.readLine();
        if (inputLine.equalsIgnoreCase("100"))
            return true;
        else {
            System.out.println("中国短信网返回消息:" + inputLine);
            return false;
        }
    }
}

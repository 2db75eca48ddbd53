/*
 * Sends a form-encoded POST and returns the response body as text. The parameters are URL-encoded
 * into one body and written to the connection, and the reply is read line by line in the same
 * charset. Any IOException ends the request quietly, and the text gathered so far is returned.
 */
package com.lf.lfbase.util;

import com.lf.lfbase.service.Api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP工具类
 */
public final class HttpUtil {

    /**
     * 以表单方式（application/x-www-form-urlencoded）向url提交params中的参数，参数值和返回内容都按charset编码
     * @return 服务器返回的内容，每行以换行符结束；连接失败时返回空字符串
     */
    public static String postForm(String url, Map params, String charset) {
        StringBuffer body = new StringBuffer();
        StringBuffer result = new StringBuffer();
        try {
            // Pairs follow the map's iteration order and are joined with &. A null value is sent
            // as an empty value, so {a=1, b=null} gives a=1&b=.
            for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (body.length() > 0) {
                    body.append("&");
                }
                body.append(URLEncoder.encode(String.valueOf(entry.getKey()), charset)).append("=")
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), charset));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream can send the body.
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes(charset));
            out.close();
            // An HTTP error status makes getInputStream throw, so the caller gets an empty string
            // rather than the error page.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so a newline is added back after every line,
                // the last one included.
                result.append(line + "\n");
            }
            reader.close();
            conn.disconnect();
        } catch (IOException e) {
            // An unknown charset name also lands here, since UnsupportedEncodingException is an
            // IOException.
            if (Api.getDebugStatus()) {
                System.out.println(e.toString());
            }
        }
        return result.toString();
    }
}

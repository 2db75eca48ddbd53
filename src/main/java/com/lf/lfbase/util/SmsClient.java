/*
 * Sends SMS through an HTTP gateway and stores incoming SMS pushed to the application. send builds
 * a GET URL from the account, password, number and GB2312 URL-encoded text. postRequest reads the
 * whole response and counts it as success only if the response begins with result=1.
 * saveIncomingSms reads the mobile and msg request parameters and inserts one row with a generated
 * id and the current time, doubling single quotes in both values.
 */
package com.lf.lfbase.util;

import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;

public final class SmsClient {
	private String gatewayUrl;
	private String account;
	private String password;
	
	public SmsClient(String account,String password){
		super();
		this.account = account;
		this.password = password;
		// Only this constructor sets the gateway base address. With the no-argument constructor it
		// stays null, the built URL cannot be parsed, and send returns false.
		this.gatewayUrl = "http://sms.800617.com:4400";
	}

	public SmsClient(){
		
	}

	/**
	 * 发送短信
	 */
	public final boolean send(String to, String msg) {
		String send_url=null;
		try {
			// Only the message text is URL-encoded. The number and credentials are inserted as
			// given.
			send_url = this.gatewayUrl + "/SendSms.asp?un=" + account + "&pwd=" + this.password + "&mobile=" + to + "&msg=" + java.net.URLEncoder.encode(msg, "GB2312");
		} catch (UnsupportedEncodingException e) {
			if (Api.getDebugStatus()) System.out.println(e.toString());
		}
		return postRequest(send_url);
	}
	/**
	 * 接收短信,需要直接读入数据捕获http请求
	 */
	public final static boolean saveIncomingSms(HttpServletRequest req){
		boolean mystate=false;
		String to=req.getParameter("mobile");
		String msg=req.getParameter("msg");
		try {
			String sql="insert into xt_recemessagelist(id,type,title,content,attachement,address,recetime)" +
					" values('"+TextUtils.nextSequenceId()+"','sms','','"+escapeSql(msg)+"','','"+escapeSql(to)+"','"+TextUtils.nowDateTime()+"')";
			UpdateUtil.executeUpdate(sql);
			mystate=true;
			if(Api.getDebugStatus()) System.out.println("畅天游提醒您:短信接收成功!");
		} catch (Exception e) {
			if (Api.getDebugStatus()) System.out.println(e.toString());
		}
		return mystate;
	}

	// 转义单引号，防止SQL注入
	private static String escapeSql(String value) {
		// Each quote is doubled, so O'Neil becomes O''Neil and stays inside its quoted SQL
		// literal.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 请求
	 */
	private static boolean postRequest(String sendUrl) {
		
		StringBuffer receive = new StringBuffer();
		try {
			URL url = new URL(sendUrl);
			URLConnection conn = url.openConnection();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				receive.append(line + "\n");
			}
			br.close();

		} catch (IOException e) {
			// On an I/O failure the response buffer may be empty or partial, and it is judged
			// below like any other response.
			if(Api.getDebugStatus()) System.out.println(e.toString());
		}
		String code = receive.toString();
		if (code.startsWith("result=1")) {
			System.out.println("畅天游提醒您：短信发送成功!");
			return true;	
		} else {
			// The failure message repeats the raw response with every '&' removed.
			System.out.println("畅天游提醒您：短信发送失败!错误号：" + code.replace("&","") + ";请根据错误号查询畅天游文档核对错误信息。");
			return false;
		}
	}
}

/*
 * Static pass-through to EnetIpManager for listing servers, status, start, stop, password changes
 * and settings. update and updateAdvance copy request values into EnetIpManager's static fields
 * and then call saveConfig, so those fields must be set before saveConfig runs. Because the fields
 * are static, they are shared by every request.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.EnetIpManager;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * E-NETIP方式盒子
 *
 */
public class ENetIpService  {

	public static String[] getServerList() { return EnetIpManager.loadServerList(); }

	public static String[] getStatus() {  return EnetIpManager.refreshConfig();	}

	public static void startServer() { EnetIpManager.start(); }

	public static void stopServer() { EnetIpManager.stop(); }

	public static void update(HttpServletRequest req) {
		//ID，账号，口令，端口，地址
		EnetIpManager.enetipId =  	req.getParameter("id");
		EnetIpManager.accountName =  req.getParameter("zhanghao");
		EnetIpManager.password =  	req.getParameter("passwd");
		// The port defaults to the port this request arrived on, and is replaced only in the
		// jxtype 1 branch.
		EnetIpManager.port =  	req.getServerPort() + "";
		if ( req.getParameter("jxtype")!=null && req.getParameter("jxtype").equalsIgnoreCase("1"))
		{
			EnetIpManager.jxType =  "1";
			EnetIpManager.hostIp =    req.getParameter("host_ip");
			EnetIpManager.port = req.getParameter("port");
		}
		else
		{
			// When jxtype is not 1, hostIp keeps whatever value it already held.
			EnetIpManager.jxType =  "0";
		}

		EnetIpManager.flushInterval = req.getParameter("flush");
		EnetIpManager.primaryUrl =  req.getParameter("addr1");
		EnetIpManager.backupUrl =  	req.getParameter("addr2");
		EnetIpManager.saveConfig();
	}

	public static String refreshServerList() {  return EnetIpManager.refreshServerList(); }

	public static String editPassWd(HttpServletRequest req) {  return EnetIpManager.changePassword(req); }

	public static String[] getAdvanceOperation(HttpServletRequest req) { return EnetIpManager.getSettings(); }

	/**
	 * Here jxType follows from whether a non-blank host_ip was sent rather than from a jxtype
	 * parameter. A blank value also clears hostIp.
	 */
	public static void updateAdvance(HttpServletRequest req) {
		if ( req.getParameter("host_ip")!=null && !TextUtils.isBlank(req.getParameter("host_ip")) ) {
			EnetIpManager.jxType =  "1";
			EnetIpManager.hostIp =  req.getParameter("host_ip");
		}else{
			EnetIpManager.jxType =  "0";
			EnetIpManager.hostIp =  "";
		}
		if ( req.getParameter("port") !=null && !TextUtils.isBlank(req.getParameter("port")) ) {
			EnetIpManager.port =  req.getParameter("port");
		}else{
			// A blank or missing port falls back to the port this request arrived on.
			EnetIpManager.port =  req.getServerPort() + "";
		}
		EnetIpManager.saveConfig();

	}
}

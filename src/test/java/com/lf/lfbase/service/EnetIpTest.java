/*
 * Checks the E-net IP service against a remote address that never answers, port 9 on 127.0.0.1.
 * The status starts stopped. update stores each submitted field in row 001 of xt_enetip, which is
 * read back in order. startServer throws and leaves the status stopped. The password change
 * returns a refusal text, while the server list still reads.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lf.lfbase.db.QueryUtil;

/** 任务21：E网IP服务——远端服务器（本机未用端口）不应答，启动被拒绝，授权检查有效 */
public class EnetIpTest extends ServeTestBase {

	@Test
	public void settingsAreSavedAndStartIsRefusedWithoutReply() {
		// 设置页面先读状态（启动时 LfBaseListener 也先读）：停止
		assertEquals("0", ENetIpService.getStatus()[0]);
		ENetIpService.update(request("id", "001", "zhanghao", "job21acct", "passwd", "job21pw", "flush", "20",
				"addr1", "http://127.0.0.1:9/enetip.jsp", "addr2", "http://127.0.0.1:9/enetip2.jsp", "jxtype", "1", "host_ip", "127.0.0.1", "port", "8099"));
		String[] row = QueryUtil.query("select zhanghao,passwd,flush,addr1,addr2,jxtype,host_ip,port from xt_enetip where id='001'");
		assertEquals("job21acct,job21pw,20,http://127.0.0.1:9/enetip.jsp,http://127.0.0.1:9/enetip2.jsp,1,127.0.0.1,8099", String.join(",", row));
		try {
			ENetIpService.startServer();
			fail();
		} catch (Exception e) {
			assertEquals("无法启动全球通网址服务！原因：<font color=red>当前服务器已失效,请尝试连接其他服务器!！</font>", e.getMessage());
		}
		assertEquals("0", ENetIpService.getStatus()[0]);
		assertEquals("密码修改被中止,原因:当前服务器已失效,请更换其他服务器!",
				ENetIpService.editPassWd(request("method", "editPassWd", "zhanghao", "job21acct", "oldpwd", "job21pw", "newpwd", "x")));
		assertEquals("北京③服务器", ENetIpService.getServerList()[0]);
	}
}

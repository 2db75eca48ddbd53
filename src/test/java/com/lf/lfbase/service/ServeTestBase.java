package com.lf.lfbase.service;

import org.junit.BeforeClass;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * 测试的共同准备：打包模式（Api.isPack）经 lfbase.db.* 打开一个新的 SQL Server 替身数据库（内存，载入 schema.sql），
 * 请求由 spring-test 的 MockHttpServletRequest 模拟，admin 登录后的会话供各测试使用。
 */
public abstract class ServeTestBase {

	protected static MockHttpSession adminSession;

	@BeforeClass
	public static void openDatabase() {
		System.setProperty("lfbase.db.driver", "sqlserver.SqlServerDriver");
		System.setProperty("lfbase.db.url", "jdbc:sqlserver-standin:mem:lfbase");
		Api.isPack = true;
		if (adminSession == null) {
			adminSession = new MockHttpSession();
			MockHttpServletRequest request = request(adminSession, "zhanghao", "admin", "pwd", "admin");
			Serve.userVerify(request, new MockHttpServletResponse());
		}
	}

	/** 带参数（名、值交替）的请求 */
	protected static MockHttpServletRequest request(MockHttpSession session, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	protected static MockHttpServletRequest request(String... params) {
		return request(adminSession, params);
	}
}

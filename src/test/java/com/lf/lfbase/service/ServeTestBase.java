/*
 * Shared setup for every service test. It sets the database driver and an in-memory URL, turns on
 * pack mode, and logs admin in once, keeping that session in a static field that all subclasses
 * share. The request helpers build mock requests on that session. replay feeds a definition file
 * through Api.ub or reflective Serve calls, and error runs a Serve method that must throw and
 * returns its message.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.db.QueryUtil;

/**
 * 测试的共同准备：打包模式（Api.isPack）经 lfbase.db.* 打开一个新的 SQL Server 替身数据库（内存，载入 schema.sql），
 * 请求由 spring-test 的 MockHttpServletRequest 模拟，admin 登录后的会话供各测试使用。
 */
public abstract class ServeTestBase {

	/**
	 * Declared static in the base class, so one logged-in session serves every test class in the
	 * JVM. Requests built without a session use it.
	 */
	protected static MockHttpSession adminSession;

	@BeforeClass
	public static void openDatabase() {
		System.setProperty("lfbase.db.driver", "sqlserver.SqlServerDriver");
		System.setProperty("lfbase.db.url", "jdbc:sqlserver-standin:mem:lfbase");
		Api.isPack = true;
		// Admin logs in only on the first call; later test classes reuse the session.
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
		// Parameters come as name, value pairs. A trailing name without a value is ignored, and a
		// repeated name adds further values, as the selectitem lists rely on.
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	protected static MockHttpServletRequest request(String... params) {
		return request(adminSession, params);
	}

	/** 逐行调用 src/test/resources 中的定义文件：<类.方法> 名=值&名=值；Api.ub 的 arg 是一条 SQL */
	static void replay(String resource) throws Exception {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ServeTestBase.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				// Every remaining line must have a space after the call name; otherwise indexOf
				// returns -1 and substring throws.
				if (line.isBlank() || line.startsWith("#")) continue;
				String call = line.substring(0, line.indexOf(' '));
				List<String> params = new ArrayList<>();
				// Pairs are split on &, and only the first = separates name from value. Values may
				// therefore contain = but not &.
				for (String pair : line.substring(call.length() + 1).split("&")) {
					params.add(pair.substring(0, pair.indexOf('=')));
					params.add(pair.substring(pair.indexOf('=') + 1));
				}
				if (call.equals("Api.ub")) {
					// The SQL is the value of the line's first pair.
					Api.ub(params.get(1));
				} else {
					// Strips the six-character "Serve." prefix and calls the static method with a
					// request built from the pairs.
					Serve.class.getMethod(call.substring(6), HttpServletRequest.class)
							.invoke(null, request(params.toArray(new String[0])));
				}
			}
		}
	}

	static String[] q(String sql) {
		return QueryUtil.query(sql);
	}

	/** 调用 Serve 的方法，应失败：返回代码自己的提示 */
	static String error(String method, String... params) throws Exception {
		try {
			Serve.class.getMethod(method, HttpServletRequest.class).invoke(null, request(params));
		} catch (InvocationTargetException e) {
			// Reflection wraps whatever the method throws, so the cause carries the service's own
			// message.
			return e.getCause().getMessage();
		}
		fail(method + " should fail");
		return null;
	}
}

/*
 * Checks login and password change on the admin account. The base class's admin session holds the
 * user id and account. A wrong password leaves a fresh session without a user id. changPassword
 * returns -1 for a wrong old password and 1 on success. A login with the new password redirects to
 * the index page, and the last call sets the password back to admin for later logins on the shared
 * database.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class LoginTest extends ServeTestBase {

	@Test
	public void loginWithRightPasswordAndChangeIt() {
		assertEquals("1", adminSession.getAttribute("userId"));
		assertEquals("admin", adminSession.getAttribute("zhanghao"));

		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertEquals("对不起，您的用户名或密码输入错误！请输入正确的用户名和密码。",
				Serve.userVerify(request(session, "zhanghao", "admin", "pwd", "wrong"), response));
		assertNull(session.getAttribute("userId"));

		assertEquals(-1, Serve.changPassword(request("pwd1", "wrong", "pwd2", "new1")));
		assertEquals(1, Serve.changPassword(request("pwd1", "admin", "pwd2", "new1")));
		session = new MockHttpSession();
		response = new MockHttpServletResponse();
		assertEquals("", Serve.userVerify(request(session, "zhanghao", "admin", "pwd", "new1"), response));
		assertEquals("/emadmin/index1.jsp", response.getRedirectedUrl());
		assertEquals(1, Serve.changPassword(request(session, "pwd1", "new1", "pwd2", "admin")));
	}
}

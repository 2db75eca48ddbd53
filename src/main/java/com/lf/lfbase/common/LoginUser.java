/*
 * Handles sign-in for the web admin. login first checks the usage period stored in xt_xtxx, then
 * checkCredentials tests account, password, optional key, IP pattern, time and weekday windows,
 * and reuse of the account by another session. It returns a code that login turns into a message
 * or a redirect. On success the session gets the login, zhanghao, userId, userInfo and userQxz
 * attributes. loadFrom, currentUser and changePassword read the flat userInfo array back, so they
 * need a logged-in session. The static sessionsByAccount map and the cached expireDate are shared
 * by every request.
 */
package com.lf.lfbase.common;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.PasswordCodec;
import com.lf.lfbase.util.TextUtils;

import lombok.SneakyThrows;

public final class LoginUser {
	public String userId;
	public String account;
	public String name;
	public String allowedIp;
	private String password;
	public String loginIp;

	/**
	 * Expiry date text cached by remainingDays after the first read; empty means not yet loaded.
	 */
	private static String expireDate = "";
	/**
	 * Maps each account to the latest session that passed checkCredentials; a later login from
	 * another session replaces the entry.
	 */
	public static Hashtable sessionsByAccount = new Hashtable();

	/**
	 * Reads by position from the userInfo array built by loadUserInfo; index 4 is skipped and
	 * index 6 holds the remote IP written at login.
	 */
	public final void loadFrom(String[] info) {
		this.userId = info[0];
		this.account = info[1];
		this.name = info[2];
		this.allowedIp = info[3];
		this.password = info[5];
		this.loginIp = info[6];
	}

	public static int changePassword(HttpServletRequest request) {
		String value = request.getParameter("pwd1");
		String newPwd = request.getParameter("pwd2");
		var me = new LoginUser();
		me.loadFrom((String[])request.getSession().getAttribute("userInfo"));
		// Both sides are in encoded form and compared ignoring case; a wrong current password
		// returns -1 without touching the database, otherwise 1 follows the update.
		if (!me.password.equalsIgnoreCase(PasswordCodec.encode(value))) {
			return -1;
		}
		String sql = "update xt_yh set password='" + PasswordCodec.encode(newPwd) + "' where id = '" + me.userId + "'";
		UpdateUtil.executeUpdate(sql);
		return 1;
	}

	public static void resetPassword(HttpServletRequest request) {
		String userId = request.getParameter("id");
		String sql = "update xt_yh set password='" + PasswordCodec.encode(AppConfig.defaultUserPassword) + "' where id = '" + TextUtils.escapeSingleQuote(userId) + "'";
		UpdateUtil.executeUpdate(sql);
	}

	public static LoginUser currentUser(HttpServletRequest request) {
		LoginUser user = new LoginUser();
		user.loadFrom((String[])request.getSession().getAttribute("userInfo"));
		return user;
	}

	@SneakyThrows
	public static String login(HttpServletRequest request, HttpServletResponse response) {
		String loginInfo = "";
		String account = request.getParameter("zhanghao");
		String pwd = request.getParameter("pwd");
		String ukeyid1 = request.getParameter("ukeyid1");
		String ukeyid2 = request.getParameter("ukeyid2");
		String notmd5 = request.getParameter("notmd5");
		int remainDays = 0;
		// A database failure while reading the expiry sends the browser to the error page and
		// returns an empty message.
		try {
			remainDays = remainingDays();
		} catch (SQLException e) {
			response.sendRedirect("/emadmin/db_error.jsp");
			return "";
		}
		DatabaseUpgrader.runStartupMaintenance();
		String trialMsg = PreferenceUtil.getPreferenceValue("stop_message");
		// Zero or negative days left stop the login before any credential check; a stop_message
		// template gets _days_ replaced by the expiry date, and the day count goes where '
		// _leftdays_' appears, leading space included.
		if (remainDays <= 0) {
			if (TextUtils.isBlank(trialMsg)) {
				loginInfo = "\\r\\n您软件的试用期限是:" + expireDate + ", 已过期 "
						+ String.valueOf(Math.abs(remainDays)) + " 天，请尽快购买正式产品！\\r\\n\\r\\n订购热线："
						+ PreferenceUtil.getPreferenceValue("telephone") + " 网址："
						+ PreferenceUtil.getPreferenceValue("website");
			} else {
				loginInfo = TextUtils.replaceAllOccurrences(trialMsg, "_days_", expireDate);
				loginInfo = TextUtils.replaceAllOccurrences(loginInfo, " _leftdays_", String.valueOf(Math.abs(remainDays)));

			}
			return loginInfo;
		}
		// Stored before checkCredentials, which compares it with the ip attribute of an earlier
		// session for the same account.
		request.getSession().setAttribute("ip", request.getRemoteAddr());
		int expires = TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("session_invalidate"));
		// A parsed value of 0 falls back to 600 seconds of inactivity.
		if (expires == 0) {
			expires = 600;
		}
		request.getSession().setMaxInactiveInterval(expires);
		String errorCode = checkCredentials(account, pwd, request, ukeyid1, ukeyid2, notmd5);
		// Failures are single characters 1 to 8 or nqx; anything else is success, either 0 or
		// another session's IP. Code 2, an IP pattern mismatch, has no branch of its own and
		// reaches the final else.
		if ((errorCode.compareTo("1") >= 0 && errorCode.compareTo("8") <= 0 && errorCode.length() == 1)
				|| errorCode.equalsIgnoreCase("nqx")) {
			if (errorCode.equalsIgnoreCase("1")) {
				loginInfo = "对不起，您的用户名或密码输入错误！请输入正确的用户名和密码。";
			} else if (errorCode.equalsIgnoreCase("nqx")) {
				loginInfo = "对不起，您的帐号没有权限或岗位权限被禁用，请联系系统管理员为您的账号分配岗位权限！";
			} else if (errorCode.equalsIgnoreCase("3")) {
				loginInfo = "对不起，您不允许在该时间段登陆，请系统管理员为您授权。";
			} else if (errorCode.equalsIgnoreCase("4")) {
				loginInfo = "对不起，您不允许在该日期登陆，请系统管理员为您授权。";
			} else if (errorCode.equalsIgnoreCase("5")) {
				loginInfo = "对不起，您的帐号已过期，请系统管理员为您授权。";
			} else if (errorCode.equalsIgnoreCase("6")) {
				loginInfo = "对不起，您不允许在该时间段登陆，请系统管理员为您授权。";
			} else if (errorCode.equalsIgnoreCase("7")) {
				loginInfo = "对不起，您不允许在该日期登陆，请系统管理员为您授权。";
			} else if (errorCode.equalsIgnoreCase("8")) {
				loginInfo = "对不起，您未绑定有效的V盾，请系统管理员为您授权。";
			} else {
				loginInfo = "对不起，您当前在非法的网络地址登录。";
			}
		} else {
			try {
				request.getSession().setAttribute("login", "true");
				request.getSession().setAttribute("zhanghao", account);
				String[] info = loadUserInfo(account, request.getRemoteAddr());
				request.getSession().setAttribute("userId", info[0]);
				request.getSession().setAttribute("userInfo", loadUserInfo(account, request.getRemoteAddr()));
				request.getSession().setAttribute("userQxz", LoginUser.getRoleIds(account));
				var loginUser = new LoginUser();
				loginUser.userId = (String) request.getSession().getAttribute("userId");
				loginUser.loginIp = request.getRemoteAddr();
				OperationLog.logOperation(loginUser);
				// alert_days defaults to 5 when it parses to 0.
				int alertDays = TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("alert_days"));
				if (alertDays == 0) {
					alertDays = 5;
				}
				String alertMsg = PreferenceUtil.getPreferenceValue("alert_message");
				// With alertDays 5, remainDays 6 and code 0 redirects directly; remainDays 4 or
				// another session's IP writes a script page with alerts. At exactly 5 the script
				// page has no alert.
				if (errorCode.equalsIgnoreCase("0") && remainDays > alertDays) {
					response.sendRedirect("/emadmin/index1.jsp");
				} else {
					response.getWriter().print("<script language=\"javaScript\">\r\n");
					response.getWriter().print("<!--\r\n");
					if (!errorCode.equalsIgnoreCase("0")) {
						response.getWriter().print(
								"alert(\"警告：有另外一个人在使用同一帐号登录，IP地址为："
										+ errorCode + "，已经使其退出登录！\");\r\n");
					}
					if (remainDays < alertDays) {
						if (TextUtils.isBlank(alertMsg)) {
							// Doubled backslashes put literal \r\n into the text, which the
							// JavaScript alert string turns into line breaks.
							alertMsg = "\\r\\n您软件的试用期限是:" + expireDate
									+ ", 还有 " + String.valueOf(Math.abs(remainDays))
									+ " 天到期，请尽快购买正式产品！\\r\\n\\r\\n订购热线："
									+ PreferenceUtil.getPreferenceValue("telephone") + " 网址："
									+ PreferenceUtil.getPreferenceValue("website");
						} else {
							alertMsg = TextUtils.replaceAllOccurrences(alertMsg, "_days_", expireDate);
							alertMsg = TextUtils.replaceAllOccurrences(alertMsg, " _leftdays_",
									String.valueOf(Math.abs(remainDays)));

						}
						response.getWriter().print("alert(\"" + alertMsg + "\");\r\n");
					}
					response.getWriter().print("window.top.location.href='/emadmin/index1.jsp';\r\n");
					response.getWriter().print("-->\r\n");
					response.getWriter().print("</script>\r\n");
				}
			} catch (IllegalStateException e) {
				loginInfo = "对不起，登录的用户数已达到最大限额，请退出其他登录再试。";
			}
		}
		return loginInfo;
	}

	/**
	 * Checks run in order and the first failure wins: 1 for a bad account or password, 8 for the
	 * key, nqx for no enabled role rows, then 2 to 7 for IP, time, weekday and expiry.
	 */
	private static String checkCredentials(String account, String pwd,
			HttpServletRequest request, String ukeyid1, String ukeyid2,
			String notmd5) {
		if (AppConfig.cachedPrimary == null) {
			AppConfig.cachedPrimary = request.getSession().getServletContext().getRealPath("/");
			String.valueOf(request.getServerPort());
		}
		// target request.getRemoteAddr()
		String remoteIp = request.getRemoteAddr();
		String checkSql = "select ip from xt_yh,xt_bm  where   xt_yh.bm_id = xt_bm.id and xt_yh.enabled = '1' and xt_bm.enabled = '1' and zhanghao='";
		String sql;
		// Unless notmd5 is 1 the password is encoded first, so notmd5 1 expects an already encoded
		// value.
		if (notmd5 == null || notmd5.equals("1") == false) {
			sql = checkSql + TextUtils.escapeSingleQuote(account)
					+ "' and password='"
					+ PasswordCodec.encode(TextUtils.escapeSingleQuote(pwd)) + "'";
		} else {
			sql = checkSql + TextUtils.escapeSingleQuote(account)
					+ "' and password='"
					+ TextUtils.escapeSingleQuote(pwd) + "'";
		}
		String[] rs = QueryUtil.query(sql);
		// Exactly one value, the ip column of one matching row, is required; zero or several
		// matches give 1.
		if (rs != null && rs.length == 1) {
			String keyprot = PreferenceUtil.getPreferenceValue("is_ukey");
			if (TextUtils.isBlank(keyprot)) {
				keyprot = "0";
			}
			if (keyprot.equals("1")) {
				// 如果是生要登录判断用户vshield信息
				if (!ukeyid2.equals("jindongli")) {
					return "8";
				}
				sql = " select id from xt_yh where  zhanghao='" + 
						TextUtils.escapeSingleQuote(account) + "' and ukey='"
						+ TextUtils.escapeSingleQuote(ukeyid1) + "' and is_ukey='1'";
				rs = QueryUtil.query(sql);
				if (rs == null || rs.length != 1) {
					return "8";
				}
			}
			// 检查岗位权限是否禁用
			String temp = "";
			if (notmd5 == null || notmd5.equals("1") == false) {
				temp = "select ip,qxz_id,yh_start_time,yh_end_time,yh_week,expiredate,qxz_start_time,"
						+ "qxz_end_time,qxz_week from view_xt_yh_have_qx,xt_bm  where   "
						+ "view_xt_yh_have_qx.bm_id = xt_bm.id and view_xt_yh_have_qx.enabled = '1' and xt_bm.enabled = '1' and zhanghao='"
						+ TextUtils.escapeSingleQuote(account) + "' and password='"
						+ PasswordCodec.encode(TextUtils.escapeSingleQuote(pwd)) + "'";
			} else {
				temp = "select ip,qxz_id,yh_start_time,yh_end_time,yh_week,expiredate,qxz_start_time,"
						+ "qxz_end_time,qxz_week from view_xt_yh_have_qx,xt_bm  where   "
						+ "view_xt_yh_have_qx.bm_id = xt_bm.id and view_xt_yh_have_qx.enabled = '1' and xt_bm.enabled = '1' and zhanghao='"
						+ TextUtils.escapeSingleQuote(account) + "' and password='"
						+ TextUtils.escapeSingleQuote(pwd) + "'";
			}

			// Read as a flat array of nine values per role row; the user-level columns 0 to 5 come
			// from the first row.
			rs = QueryUtil.query(temp);
			if (rs == null || rs.length == 0) {
				return "nqx";
			}
			// A non-blank pattern needs four dot-separated parts, each * or equal to the caller's
			// part; a pattern ending in * accepts any last part.
			if (!TextUtils.isBlank(rs[0])) {
				String[] ips = TextUtils.splitTrimmed(rs[0], ".");
				String[] sourceIps = TextUtils.splitTrimmed(remoteIp, ".");
				if (ips.length != 4) {
					return "2";
				}
				for (int i = 0; i < 4; i++) {
					if (!ips[i].equalsIgnoreCase("*")
							&& !ips[i].equalsIgnoreCase(sourceIps[i])) {
						return "2";
					}
				}
			}
			// Characters 11 to 15 of the date-time are compared as text, so stored times must
			// share that zero-padded form; 08:30 against a start of 09:00 gives 3.
			String currentTime = TextUtils.nowDateTime().substring(11, 16);
			if (TextUtils.isBlank(rs[2]) == false
					&& currentTime.compareToIgnoreCase(rs[2]) < 0) {
				return "3";
			}
			if (TextUtils.isBlank(rs[3]) == false
					&& currentTime.compareToIgnoreCase(rs[3]) > 0) {
				return "3";
			}
			String currentWeek = TextUtils.todayParts()[4];
			// 0 becomes 7 before the lookup, so week lists must use 7 for that day; list 12345
			// with today 6 gives 4.
			if (currentWeek.equals("0")) {
				currentWeek = "7";
			}
			if (TextUtils.isBlank(rs[4]) == false
					&& rs[4].indexOf(currentWeek) < 0) {
				return "4";
			}
			if (TextUtils.isBlank(rs[5]) == false
					&& TextUtils.today().compareToIgnoreCase(rs[5]) > 0) {
				return "5";
			}
			// Role windows apply only where the user's own column is blank; any role row rejecting
			// the time or weekday gives 6 or 7.
			for (int j = 0; j < rs.length; j = j + 9) {
				if (TextUtils.isBlank(rs[2]) == true
						&& TextUtils.isBlank(rs[j + 6]) == false
						&& currentTime.compareToIgnoreCase(rs[j + 6]) < 0) {
					return "6";
				}
				if (TextUtils.isBlank(rs[3]) == true
						&& TextUtils.isBlank(rs[j + 7]) == false
						&& currentTime.compareToIgnoreCase(rs[j + 7]) > 0) {
					return "6";
				}
				if (TextUtils.isBlank(rs[4]) == true
						&& TextUtils.isBlank(rs[j + 8]) == false
						&& rs[j + 8].indexOf(currentWeek) < 0) {
					return "7";
				}
			}
			sql = "update xt_yh set lastlogintime = '" + TextUtils.nowDateTime()
					+ "' where zhanghao = '" + TextUtils.escapeSingleQuote(account) + "'";
			UpdateUtil.toCharset = "UTF-8";
			UpdateUtil.executeUpdate(sql);
			String errorCode = "0";
			// When another session holds the account, its ip becomes the result unless it equals
			// this session's IP; an exception while reading it leaves 0.
			if (sessionsByAccount.get(account) != null
					&& !((HttpSession) sessionsByAccount.get(account)).getId()
							.equalsIgnoreCase(request.getSession().getId())) {
				try {
					errorCode = (String) ((HttpSession) sessionsByAccount
							.get(account)).getAttribute("ip");
					if (errorCode
							.equalsIgnoreCase((String) request.getSession()
									.getAttribute("ip"))) {
						errorCode = "0";
					}
				} catch (Exception e) {
				}
			}
			// This session replaces any earlier entry even when the result reports another IP.
			sessionsByAccount.put(account, request.getSession());
			return errorCode;
		} else {
			return "1";
		}
	}

	/**
	 * A 10-character yxq is the date; otherwise it is a day count (30 if unparsable), and today
	 * plus that count is written back with firstrun set to today. No row returns -1, which login
	 * treats as expired.
	 */
	private static int remainingDays() throws SQLException {
		if (expireDate.equalsIgnoreCase("")) {
			String[] rs = QueryUtil.query("select top 1 yxq,firstrun from xt_xtxx");
			if (rs.length == 0) {
				return -1;
			}
			if (rs[0].length() == 10) {
				expireDate = rs[0];
			} else {
				int daysAvailable = 30;
				try {
					daysAvailable = Integer.parseInt(rs[0]);
				} catch (Exception e) {
				}
				UpdateUtil.executeUpdate("update xt_xtxx set yxq='"
						+ TextUtils.dateAfterDays(daysAvailable)
						+ "',firstrun='" + TextUtils.today() + "'");
				expireDate = TextUtils.dateAfterDays(daysAvailable);
			}
		}
		Calendar now = Calendar.getInstance();
		Calendar expire = Calendar.getInstance();
		expire.set(Integer.parseInt(expireDate.substring(0, 4)), Integer.parseInt(expireDate.substring(5, 7)) - 1, Integer.parseInt(expireDate.substring(8, 10)));
		// expire keeps the current time of day, so integer division gives whole days: a date two
		// days ahead gives 2, today gives 0.
		int betweenmillseconds = (int) ((expire.getTimeInMillis() - now.getTimeInMillis()) / 1000 / 24 / 60 / 60);
		return betweenmillseconds;
	}

	public static String[] getRoleIds(String account) {
		String sql = "select distinct qxz_id from  xt_yh_qxz,xt_yh,xt_qxz  where xt_yh_qxz.qxz_id =xt_qxz.id "
				+ "and xt_qxz.enabled ='1'and xt_yh_qxz.yh_id = xt_yh.id and xt_yh.zhanghao"
				+ "= '"
				+ account + "'";
		return QueryUtil.query(sql);
	}

	/**
	 * Positions 6 and 7 of the first xt_yh row are overwritten with the remote IP and the default
	 * code value for column 3.
	 */
	public static String[] loadUserInfo(String account, String remoteIp) {
		String sql = "select * from xt_yh where zhanghao='" + account + "'";
		String[] rs = QueryUtil.query(sql);
		// target request.getRemoteAddr()
		rs[6] = remoteIp;
		rs[7] = OptionSourceService.getDefaultCodeValue(rs[3]);
		return rs;
	}

	public static String getDeptName(String userId) {
		String sql = "select xt_bm.name from xt_bm,xt_yh where xt_yh.bm_id = xt_bm.id and xt_yh.id='"
				+ userId + "'";
		String[] rs = QueryUtil.query(sql);
		// A null first value yields a fixed not-found message instead of a name.
		if (rs[0] == null) {
			return "不存在此部门";
		} else {
			return rs[0];
		}
	}
}

/*
 * Keeps a static map from session id to HttpSession so sessions can be listed, counted and
 * invalidated by id. register adds or rejects a session, unregister removes it, and
 * getOnlineUserRows reads the attributes login stored.
 */
package com.lf.lfbase.common;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import com.lf.lfbase.util.TextUtils;

public final class OnlineSessionRegistry {
	private static Hashtable sessions = new Hashtable();

	public static void register(HttpSession session) {
		// size + 100 < 101 holds only while the map is empty, so the first session is kept and
		// each further one is invalidated.
		if (sessions.size() + 100 < 101) {
			sessions.put(session.getId(), session);
		} else {
			session.invalidate();
		}
	}

	public static void unregister(HttpSession session) {
		sessions.remove(session.getId());
	}
	
	public static void invalidateById(String sessId) {
		HttpSession session = (HttpSession)sessions.get(sessId);
		if (session != null) {
			session.invalidate();
		}
	}

	/**
	 * Eight values per session: id, account, userInfo 2, 7 and 6, creation time, elapsed time and
	 * last access. Every registered session must carry the login attributes.
	 */
	public static String[] getOnlineUserRows() {
		var rows = new String[sessions.size() << 3];
		Enumeration keys = null;
		keys = sessions.keys();
		var key = "";
		var index = 0;
		var session = (HttpSession)null;
		for (; keys.hasMoreElements(); index += 8) {
			key = (String) keys.nextElement();
			session = (HttpSession) sessions.get(key);
			rows[index] = key;
			rows[index + 1] = (String) session.getAttribute("zhanghao");
			rows[index + 2] = ((String[]) session.getAttribute("userInfo"))[2];
			rows[index + 3] = ((String[]) session.getAttribute("userInfo"))[7];
			rows[index + 4] = ((String[]) session.getAttribute("userInfo"))[6];
			rows[index + 5] = TextUtils.formatDateTime(session.getCreationTime());
			var msecond = new Date().getTime() - session.getCreationTime();
			var second = (long) (msecond / 1000);
			// 90061 seconds since creation gives 1 day, 1 hour, 1 minute and 1 second.
			var day = (double) Math.floor((double) (second / 86400.0));
			var hour = (double) Math.floor((double) ((second - day * 86400) / 3600.0));
			var minute = (double) Math.floor((double) ((second - day * 86400 - hour * 3600) / 60.0));
			rows[index + 6] = String.valueOf((int) day) + "天" + String.valueOf((int) hour) + "小时" + String.valueOf((int) minute)
					+ "分" + String.valueOf((int) (second - day * 86400 - hour * 3600 - minute * 60)) + "秒";
			rows[index + 7] = TextUtils.formatDateTime(session.getLastAccessedTime());
		}
		return rows;
	}

	public static int getOnlineCount() {
		return sessions.size();
	}

}

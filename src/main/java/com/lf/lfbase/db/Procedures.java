package com.lf.lfbase.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 产品自己的存储过程，由 schema.sql 用 CREATE ALIAS 登记，exec 或 {call ...} 调用时执行。
 * 第一个参数为 Connection 的过程在调用者的同一个数据库会话中执行（#临时表共用）。
 */
public final class Procedures {

	/**
	 * 分页过程 getPage：执行传入的一批语句（生成带行号的临时表、取记录数、取当前页），
	 * 把这批语句的各个结果集交给调用者。
	 */
	public static Statement getPage(Connection conn, String sql) throws Exception {
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		return stmt;
	}

	// ---- 第3项 菜单树和桌面（issue 13） ----

	/**
	 * 调整菜单的一个分支 adjust_menu_tree_of_one_branch：从 firstId（如 '245100'）起，把同一父菜单下
	 * 同长度的菜单编号按顺序重新连续编号（firstId, firstId+1, ...），下级菜单随之改前缀，空出分支末尾的编号。
	 */
	public static void adjust_menu_tree_of_one_branch(Connection conn, String firstId) throws Exception {
		if (firstId == null || firstId.trim().length() <= 3) return;
		firstId = firstId.trim();
		int len = firstId.length();
		String parent = firstId.substring(0, len - 3);
		int next = Integer.parseInt(firstId.substring(len - 3));
		java.util.List<String> ids = new java.util.ArrayList<String>();
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select id from xt_menu_tree where id like '" + parent.replace("'", "''")
						+ "%' and len(id) = " + len + " and id >= '" + firstId.replace("'", "''") + "' order by id")) {
			while (rs.next()) ids.add(rs.getString(1));
		}
		try (Statement st = conn.createStatement()) {
			for (String old : ids) {
				String newId = parent + String.format("%03d", next++);
				if (next > 1000) break;
				if (newId.equals(old)) continue;
				st.executeUpdate("update xt_menu_tree set id = '" + newId + "' + substring(id, " + (len + 1)
						+ ", len(id)) where id like '" + old.replace("'", "''") + "%'");
			}
		}
	}

	/**
	 * 删除无用的父菜单 del_no_user_father_menu：删除模块后，从 menuId 起逐级向上，
	 * 把不再有下级菜单的中间节点（没有模块）删掉。
	 */
	public static void del_no_user_father_menu(Connection conn, String menuId) throws Exception {
		if (menuId == null) return;
		String id = menuId.trim();
		try (Statement st = conn.createStatement()) {
			while (id.length() >= 3) {
				String q = id.replace("'", "''");
				int n = st.executeUpdate("delete from xt_menu_tree where id = '" + q + "' and isnull(modul_id, '') = ''"
						+ " and not exists (select 1 from xt_menu_tree c where c.id like '" + q + "_%')");
				if (n == 0) break;
				id = id.substring(0, id.length() - 3);
			}
		}
	}

	/** 函数 dbo.func_get_menu_id_by_table_name：表的列表模块在菜单树中的编号（待办按菜单顺序排列），没有时为空串。 */
	public static String func_get_menu_id_by_table_name(Connection conn, String tableName) throws Exception {
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select min(id) from xt_menu_tree where modul_id = '"
						+ (tableName == null ? "" : tableName.replace("'", "''")) + "_listModul'")) {
			String id = rs.next() ? rs.getString(1) : null;
			return id == null ? "" : id;
		}
	}
}

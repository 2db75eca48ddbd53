/*
 * Checks how a role limits the menu and the login, and exercises two menu-tree stored procedures.
 * The first test inserts directly the rows that the role and user bills would write. It grants the
 * role one of two modules, links a department and a user, and logs in as that user to compare
 * menus. Disabling the role must then block the same login. The second test renumbers and prunes a
 * scratch branch 901, then removes it.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;

/** 第3项 菜单树和桌面，第10项 用户、权限组和权限 */
public class MenuQxTest extends ServeTestBase {

	@Test
	public void roleGivesMenuAndLogin() {
		// 权限组（岗位）和用户：行如岗位单据、用户单据保存时所写
		UpdateUtil.executeUpdate("insert xt_qxz (id,name,enabled,qxz_start_time,qxz_end_time,qxz_week) values ('menuqx_r1','menuqx岗位','1','','','')");
		// Runs the role's post-insert step directly on the row just inserted.
		Serve.afterInsertQxz("menuqx_r1");
		// 业务模块（xtbz='0'，可授权）及其菜单
		UpdateUtil.executeUpdate("insert xt_modul (id,modul_name,link_addr,display_bill_id,modul_type,xtbz,table_name,next_modul_id)"
				+ " values ('menuqx_a_listModul','menuqx甲','/emadmin/jsp/common/list.jsp','menuqx_a_List','3','0','menuqx_a',''),"
				+ " ('menuqx_b_listModul','menuqx乙','/emadmin/jsp/common/list.jsp','menuqx_b_List','3','0','menuqx_b','')");
		UpdateUtil.executeUpdate("insert xt_tables (id,table_name,display_name,jlbz) values ('menuqx_a','menuqx_a','menuqx甲','1'),('menuqx_b','menuqx_b','menuqx乙','0')");
		UpdateUtil.executeUpdate("insert xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,enabled)"
				+ " values ('menuqx_aid','menuqx_a',1,'id','编号','1','1'),('menuqx_bid','menuqx_b',1,'id','编号','1','1')");
		UpdateUtil.executeUpdate("insert xt_menu_tree (id,name,modul_id,is_doc) values ('902','menuqx','','0'),"
				+ " ('902100','甲','menuqx_a_listModul','0'),('902110','乙','menuqx_b_listModul','0')");
		// Grants only menuqx_a_listModul, sent as row 0, under menu 902. Module b is left out,
		// which the menu checks below rely on.
		Serve.xtQxzfpUpdate(request("qxz_id", "menuqx_r1", "menu_id", "902", "lc", "2", "mid_0", "menuqx_a_listModul", "bm_0", "4"));
		String[] fp = Serve.getXtQxzfpTemplate("menuqx_r1", "902", request());
		assertTrue(String.join("", fp).contains("menuqx_a_listModul"));
		UpdateUtil.executeUpdate("insert xt_bm (id,name,enabled) values ('008','menuqx部门','1')");
		// The checkbox name bm_<department id> ticks department 008 for the role, and reading back
		// shows it checked.
		Serve.updateQxzBmResult("menuqx_r1", request("bm_008", "on"));
		String bmHtml = Serve.getQxzBmResult("menuqx_r1", request());
		assertTrue(bmHtml, bmHtml.contains("name='bm_008' checked"));
		UpdateUtil.executeUpdate("insert xt_yh (id,zhanghao,name,bm_id,enabled,password,ip,yh_start_time,yh_end_time,yh_week,is_ukey)"
				+ " values ('menuqx_u1','menuqx_u1','menuqx用户','001','1','x','','','','','0')");
		UpdateUtil.executeUpdate("insert xt_yh_qxz (id,yh_id,qxz_id) values ('menuqx_u1','menuqx_u1','menuqx_r1')");
		// Resets the user's password. The login below uses 111111, the value this reset leaves.
		Serve.Userhfmm(request("id", "menuqx_u1"));

		MockHttpSession session = new MockHttpSession();
		assertEquals("", Serve.userVerify(request(session, "zhanghao", "menuqx_u1", "pwd", "111111"), new MockHttpServletResponse()));
		// The session-based, user-id-based and pooled menu builders must agree: module a shown,
		// module b hidden.
		String menu = Serve.getXtMenuString(request(session));
		assertTrue(menu, menu.contains("modul_id=menuqx_a_listModul"));
		assertFalse(menu, menu.contains("modul_id=menuqx_b_listModul"));
		String byId = Serve.getXtMenuString("menuqx_u1");
		assertTrue(byId, byId.contains("modul_id=menuqx_a_listModul") && !byId.contains("modul_id=menuqx_b_listModul"));
		assertTrue(Serve.getXtMenuStringByPool(request(session)).contains("modul_id=menuqx_a_listModul"));
		// A request without its own session uses the admin session, whose menu includes the
		// user-list module.
		assertTrue(Serve.getXtMenuString(request()).contains("modul_id=xt_yh_listModul"));

		// 岗位被禁用：登录给出没有权限的提示
		UpdateUtil.executeUpdate("update xt_qxz set enabled='0' where id='menuqx_r1'");
		// With the role's enabled flag cleared, the same credentials no longer log in, though the
		// user row is unchanged.
		assertEquals("对不起，您的帐号没有权限或岗位权限被禁用，请联系系统管理员为您的账号分配岗位权限！",
				Serve.userVerify(request(new MockHttpSession(), "zhanghao", "menuqx_u1", "pwd", "111111"), new MockHttpServletResponse()));

		// 部门树、表单禁止项目（用户表的定义）
		assertTrue(Serve.getYhBmTreeleft(request()).contains("fld001=gFld(\"总部\""));
		// The id joins table and role with $$$, so forbidden item sj is stored for the xt_yh form
		// under role menuqx_r1.
		Serve.saveQxzForbidItemDefine(request("id", "xt_yh$$$menuqx_r1", "selectitem", "sj"));
		String forbid = Serve.getQxzForbidItemDefine(request("id", "xt_yh$$$menuqx_r1"));
		assertTrue(forbid, forbid.contains("当前表单:</td>") && forbid.matches("(?s).*name=\"selectitem\".*value=\"sj\".*"));

		// 桌面待办：函数 dbo.func_get_menu_id_by_table_name
		assertEquals(0, Serve.getAllDaiBanShenHe(request(), 5).length);
		// The function maps a table name to the menu node of its list module, 902100 here. With no
		// pending approvals, the to-do array above is empty.
		assertArrayEquals(new String[] { "902100" }, QueryUtil.query("select dbo.func_get_menu_id_by_table_name('menuqx_a')"));
	}

	@Test
	public void menuBranchProcedures() {
		UpdateUtil.executeUpdate("insert xt_menu_tree (id,name,modul_id,is_doc) values ('901','menuqx','','0'),"
				+ " ('901100','a','',''),('901105','b','xt_yh_listModul','0'),('901120','c','','0'),('901120100','d','xt_bm_listModul','0')");
		// Worked example: the children of 901 after 901100 are renumbered in steps of one, so
		// 901105 → 901101 and 901120 → 901102. The grandchild 901120100 follows its parent to
		// 901102100.
		UpdateUtil.executeUpdate("exec adjust_menu_tree_of_one_branch  '901100'");
		assertArrayEquals(new String[] { "901", "901100", "901101", "901102", "901102100" },
				QueryUtil.query("select id from xt_menu_tree where id like '901%' order by id"));
		UpdateUtil.executeUpdate("delete xt_menu_tree where id in ('901101','901102100')");
		// Once 901101 and 901102100 are gone, 901102 has no child and no module and is removed.
		// 901100 has neither either, but stays, because only 901102 was named.
		UpdateUtil.executeUpdate("exec del_no_user_father_menu '901102'");
		assertArrayEquals(new String[] { "901", "901100" },
				QueryUtil.query("select id from xt_menu_tree where id like '901%' order by id"));
		// Drops the scratch branch so a rerun starts from the same tree.
		UpdateUtil.executeUpdate("delete xt_menu_tree where id like '901%'");
	}
}

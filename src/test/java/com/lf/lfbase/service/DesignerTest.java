/*
 * Checks the table designer by replaying designer-tables.txt once and asserting what it leaves
 * behind: database columns including the system ones, generated bills, the list, sub-table areas,
 * and the designer's own error messages. It then saves a bill template and creates a derived
 * count. A second test builds a bill list and a voucher template on the same tables. defineTables
 * is synchronized and returns early once dsg_order is registered, so repeated callers from other
 * test classes replay the script only once.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;


import org.junit.Test;

import com.lf.lfbase.common.AppConfig;

/**
 * Job 8（设计器）：按 src/test/resources/designer-tables.txt 定义主表、子表和列，生成单据，加列后重新生成；
 * 再做特殊统计、保存模板，以及设计器自己检查的错误。
 */
public class DesignerTest extends ServeTestBase {

	/** 按 designer-tables.txt 逐行调用设计器（后续的单据、列表、打印、Excel 测试也可由此建表） */
	static synchronized void defineTables() throws Exception {
		// A dsg_order row in xt_tables marks the replay as done.
		if (q("select id from xt_tables where id = 'dsg_order'").length > 0) return;
		replay("/designer-tables.txt");
	}

	@Test
	public void defineGenerateAndRegenerate() throws Exception {
		defineTables();

		// 表已建到数据库（带系统字段；重新生成后有新加的 备注 列），单据的添加、修改、详情模板和列表已生成
		List<String> columns = List.of(q("select column_name from information_schema.columns where table_name = 'dsg_order' order by ordinal_position"));
		// The first five columns follow the definition order, starting with id. user_bz, which is
		// added on regeneration, is the last column.
		assertEquals("id,user_khmc,user_ddrq,user_je,user_zt", String.join(",", columns.subList(0, 5)));
		assertEquals("user_bz", columns.get(columns.size() - 1));
		// The system column list may contain spaces after its commas, so they are removed before
		// splitting.
		assertTrue(columns.containsAll(List.of(AppConfig.systemColumnNames.replace(" ", "").split(","))));
		assertArrayEquals(new String[] { "dsg_order_addBill", "dsg_order_detailBill", "dsg_order_updateBill" },
				q("select id from xt_bills where id like 'dsg\\_order\\_%' order by id"));
		assertEquals("1", q("select count(*) from xt_list where id = 'dsg_order_list'")[0]);
		// 子表挂在主表的三张单据上，外键 user_zbbh
		assertEquals("3", q("select count(*) from xt_bill_area where table_name = 'dsg_order_sub' and fk_table_col_name = 'user_zbbh'")[0]);
		// The add template is checked for the added column and reused below as the body of a saved
		// template.
		String add = Serve.getBillEditTemplate(request("modul_id", "dsg_order_addModul"));
		assertTrue(add, add.contains("name=\"user_bz\"") && add.contains("客户名称"));

		// 设计器自己检查的错误
		assertEquals("列名称重复了，请重新命名!", error("saveYwItemAdd", "id", "dsg_order", "display_name", "客户名称"));
		assertEquals("请输入项目名称!", error("saveYwItemAdd", "id", "dsg_order", "display_name", ""));
		assertEquals("列名称[客户名称]重复了，请重新命名!", error("saveYwItemUpdate", "id", "dsg_order",
				"display_name_user_khmc", "客户名称", "display_name_user_je", "客户名称"));

		// 模板只转义一次：单引号原样保存
		Serve.saveAddBillTemplate(request("id", "dsg_order", "template", "<div class='dsg'>" + add + "</div>"));
		assertTrue(q("select bill_template from xt_bills where id = 'dsg_order_addBill'")[0].startsWith("<div class='dsg'>"));

		// 特殊统计：以生成的统计为底，按状态分组
		Serve.saveCreateAddOtherCount(request("menu_id", "300900", "count_name", "byzt", "count_title", "按状态统计",
				"menu_name", "按状态统计", "count_id", "dsg_order_c_", "selectheadgroup", "dsg_order_g_user_zt",
				"selecttarget", "dsg_order_t_commontargenum", "selectleftgroup", "dsg_order_gdm_user_ddrq"));
		assertEquals("按状态统计", q("select count_title from xt_count where id = 'dsg_order_c__byzt'")[0]);
		assertEquals("dsg_order_c__byzt_countModul", q("select modul_id from xt_menu_tree where id = '300900'")[0]);
	}

	@Test
	public void billListAndVoucherTemplate() throws Exception {
		defineTables();
		// 单据列表（xt_bill_lists）：订单详情下列出订单列表的两列；生成的列表带 汇总笔数(count_row)，非分组列表不查它
		Api.ub("insert into xt_modul (id,modul_name,display_bill_id,modul_type,table_name) values ('dsg_bl_modul','订单及列表','dsg_bl','4','dsg_order')");
		Api.ub("insert into xt_bill_lists (id,title,modul_id) values ('dsg_bl','订单及列表','dsg_order_detailModul')");
		Api.ub("insert into xt_bill_lists_items (id,bill_lists_id,modul_id,item_names) values ('dsg_bl_1','dsg_bl','dsg_order_listModul','user_khmc,user_je')");
		Api.ub("insert into dsg_order (id,user_khmc,user_je) values ('ZZDSGBL1','列表甲',12.5)");
		Api.ub("insert into dsg_order (id,user_khmc,user_je) values ('ZZDSGBL2','列表乙',8)");
		// Opening it for ZZDSGBL1 renders both inserted orders, with 列表乙 followed by &nbsp; and
		// the amount 12.5.
		String html = Serve.XtBillListsActiongetTemplate(request("modul_id", "dsg_bl_modul", "id", "ZZDSGBL1"));
		assertTrue(html, html.contains("列表甲") && html.contains("列表乙&nbsp;") && html.contains("12.5"));

		// 业务制单模板：订单到记帐凭证 cw_jzpz（及其明细 cw_jzpz_sub）的列，凭证表的定义随财务模块提供
		Serve.creatYwzdTemplate("设计订单制单", "dsg_order", "id", "user_ddrq", "", "user_ddrq,id,user_khmc", "rq,pzh,zy",
				"user_khmc,user_je", "kmbm,jfje", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
		assertEquals("dsg_order", q("select ywb_name from xt_ywzd_template where title = '设计订单制单'")[0]);
		// The copy trigger's id is the business table name plus "_cwjzpz".
		assertEquals("cw_jzpz", q("select target_table from xt_triger_copy where id = 'dsg_order_cwjzpz'")[0]);
		try {
			// This time xx is named, which cw_jzpz lacks, and the error names both the table and
			// the field.
			Serve.creatYwzdTemplate("设计订单制单", "dsg_order", "id", "user_ddrq", "", "user_ddrq", "rq,xx",
					"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
			fail();
		} catch (Exception e) {
			assertEquals("在[cw_jzpz]表中[xx]字段不存在！", e.getMessage());
		}
	}
}

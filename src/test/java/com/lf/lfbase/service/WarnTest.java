/*
 * Exercises warnings on a table registered with the designer. defineTable writes the table and
 * column metadata and generates its list and modules, which the warning pages then use. The first
 * test defines a numeric-range warning and runs it alone, then a due-date warning run by the
 * run-all, then removes old results by month count. The second test checks a month-end procedure
 * and its cancel on a ledger table.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;

import org.junit.Test;

/** Job 14: a warning defined on a designer table with its condition, run for one and all, old results cleaned; month-end procedures. */
public class WarnTest extends ServeTestBase {

	// registers a table with the designer's metadata and generates its list, filter template and modules
	static void defineTable(String table, String nameCol, String... cols) {
		Api.ub("insert into xt_tables (id,table_name,display_name,enabled_control,shbz,jzbz,jlbz,xgbz,zdbz,jiezbz,qykz,name_col,date_col,ywybz,czbz,cpfzhs,hzbz,gbbz,hongzibz,type,printbz)"
				+ " values ('" + table + "','" + table + "','" + table + "','0','0','0','1','0','0','0','0','" + nameCol + "','','0','0','0','0','0','0','1','0')");
		for (int i = 0; i < cols.length; i++) {
			// Each column spec is "name|label|type", split on an escaped pipe because split takes
			// a regex. row_index runs 10, 20 and so on, the first column is the primary key, and a
			// type "3" column gets '130' in two fields where the others get '020'.
			String[] c = cols[i].split("\\|");
			Api.ub("insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,default_value,is_required,is_unique,is_index,is_primary,is_readonly,is_hidden,item_no_source_id,item_option_source_id,is_qx_bm,is_qx_ry,is_add,is_update,is_detail,is_print,is_list,is_list_keyword_item,is_list_filter,is_list_order,list_order_type,enabled,xtdefaultdefine,finaldefine,multicolumn_unique,bdxmlx,datedemo,autokeyword,is_required_sum,upload_main_col_name,upload_main_col_title,upload_main_col_type,decimal_num,item_option_source_name,is_pyzj,is_default_filter,is_default_list,is_sub_list,allow_shenhe_modify)"
					+ " values ('" + table + c[0] + "','" + table + "'," + (i + 1) * 10 + ",'" + c[0] + "','" + c[1] + "','" + c[2] + "','','0','','0','" + (i == 0 ? "1" : "0")
					+ "','0','0','','','0','0','1','1','1','1','1','1','1','0','','1','0','0','" + (c[2].equals("3") ? "130','130" : "020','020") + "','','','0','','','','0','','0','1','1','1','0')");
		}
		Serve.autoCreatBill(request("tableName", table, "menu_id", "100", "create_update_template", "1"));
	}

	@Test
	public void warningWithConditionRunsAndCleans() {
		// rq holds ISO date text. jobwarn1 is due in 3 days with quantity 3, and jobwarn2 is due
		// in 60 days with quantity 50.
		Api.ub("create table jobwarn_goods (id varchar(255) primary key, mc varchar(255), sl varchar(255), rq varchar(255))");
		Api.ub("insert into jobwarn_goods (id,mc,sl,rq) values ('jobwarn1','少货','3','" + LocalDate.now().plusDays(3) + "'),"
				+ "('jobwarn2','多货','50','" + LocalDate.now().plusDays(60) + "')");
		defineTable("jobwarn_goods", "mc", "id|编号|1", "mc|名称|1", "sl|数量|2", "rq|到期日|3");
		// The warning table is defined only when it is not yet registered, so a database that
		// already holds it gets no duplicate metadata.
		if (QueryUtilCount("select id from xt_tables where id='xt_warn_define'") == 0)
			defineTable("xt_warn_define", "warn_title", "id|编号|1", "table_name|表名|1", "list_id|列表|1", "warn_title|预警标题|1", "xtkcythxx|可用列|1", "tx_template|提醒模板|1", "enabled|启用|1");

		// The add template for a list fills in the list id and the columns usable in the message,
		// "[名称];[数量]".
		String add = Serve.xtWarnDefineSetGetEditTemplate(request("id", "jobwarn_goods_list", "modul_id", "xt_warn_define_addModul"));
		assertTrue(add, add.contains("value=\"jobwarn_goods_list\"") && add.contains("[名称];[数量]"));
		assertEquals("xt_warn_define_addBill", Serve.xtWarnDefineGetNextUrl(request("modul_id", "xt_warn_define_addModul"))[0]);
		String id = Serve.billActionInsert(request("_control_bill_id_", "xt_warn_define_addBill", "modul_id", "xt_warn_define_addModul",
				"table_name", "jobwarn_goods", "list_id", "jobwarn_goods_list", "warn_title", "jobwarn库存不足", "tx_template", "[名称]只有[数量]", "enabled", "1"));

		String page = Serve.warnDefineSetGetWarnCondition(request("id", id, "modul_id", "jobwarn_goods_warn_define_main"));
		// The quantity range fields are named after the list, the column and 211 for the lower
		// bound or 212 for the upper bound.
		assertTrue(page, page.contains("name=\"jobwarn_goods_listsl211\""));
		try {
			Serve.warnDefineSetSaveWarnCondition(request("id", id, "modul_id", "jobwarn_goods_warn_define_main",
					"filtertemplateid", "jobwarn_goods_list_d", "jobwarn_goods_listsl211", "x", "jobwarn_goods_listsl212", "10"));
			fail("a number range with a letter is refused");
		} catch (Exception e) {
			assertEquals("数量  筛选条件的格式不正确！", e.getMessage());
		}
		// The range 0 to 10 matches only jobwarn1, whose quantity is 3.
		Serve.warnDefineSetSaveWarnCondition(request("id", id, "modul_id", "jobwarn_goods_warn_define_main",
				"filtertemplateid", "jobwarn_goods_list_d", "jobwarn_goods_listsl211", "0", "jobwarn_goods_listsl212", "10"));

		// The message template has its bracketed names replaced by the row's values: "[名称]只有[数量]"
		// becomes "少货只有3".
		Serve.doSingleDsWarn(id);
		assertArrayEquals(new String[] { "jobwarn1", "少货只有3" },
				Api.sb("select yw_id,tx_template from xt_warn_result where yj_id='" + id + "'"));

		// a warning on a date relative to today (due within 7 days) is run by the run-all
		String template = Serve.saveNewFilterSetTemplate(request("filtertemplateid", "jobwarn_goods_list_d",
				"jobwarn_goods_listrq", "1", "jobwarn_goods_listrq_13", "1"));
		String due = Serve.billActionInsert(request("_control_bill_id_", "xt_warn_define_addBill", "modul_id", "xt_warn_define_addModul",
				"table_name", "jobwarn_goods", "list_id", "jobwarn_goods_list", "warn_title", "jobwarn到期", "tx_template", "[名称]将到期", "enabled", "1"));
		// According to the test's comment, this condition means due within 7 days, so jobwarn1 (3
		// days) matches and jobwarn2 (60 days) does not.
		Serve.warnDefineSetSaveWarnCondition(request("id", due, "modul_id", "jobwarn_goods_warn_define_main",
				"filtertemplateid", template, "jobwarn_goods_listrq131", "7", "jobwarn_goods_listrq132", "1"));
		Serve.doAllDsWarn();
		assertArrayEquals(new String[] { "jobwarn1", "少货将到期" },
				Api.sb("select yw_id,tx_template from xt_warn_result where yj_id='" + due + "'"));

		try {
			Serve.cleanNMonthAgoWarnResult("");
			fail("an empty month count is refused");
		} catch (Exception e) {
			assertEquals("月份信息没有录入!", e.getMessage());
		}
		// Results created just now are younger than one month and stay. Once yjrq is backdated to
		// 2020-01-01, the same call removes them.
		Serve.cleanNMonthAgoWarnResult("1");
		assertEquals(1, QueryUtilCount("select id from xt_warn_result where yj_id='" + id + "'"));
		Api.ub("update xt_warn_result set yjrq='2020-01-01' where yj_id='" + id + "'");
		Serve.cleanNMonthAgoWarnResult("1");
		assertEquals(0, QueryUtilCount("select id from xt_warn_result where yj_id='" + id + "'"));
	}

	@Test
	public void monthEndAndItsCancel() {
		// Account 8801 in 1990 has an opening balance of 100 (jllx 1) and a May entry with a debit
		// of 40 and a credit of 15 (jllx 2).
		Api.ub("insert into cw_kmmxz (id,nd,yf,kmbh,jllx,rq,pzh,zy,jfje,dfje,wbjfje,wbdfje,ye,wbye,bm_id,gys_id,kh_id,gr_id,xm_id) values"
				+ " ('jobwarn-m1','1990','01','8801','1','1990-01-01','','年初',0,0,0,0,100,0,'','','','',''),"
				+ " ('jobwarn-m2','1990','05','8801','2','1990-05-05','记-1','收款',40,15,0,0,0,0,'','','','','')");
		// XTYJ adds a jllx 3 row dated at the month end, 1990-05-31, holding the month's sums and
		// the balance 100 + 40 − 15 = 125.
		Api.ub("exec XTYJ");
		assertArrayEquals(new String[] { "1990-05-31", "40.0000", "15.0000", "125.0000" },
				Api.sb("select rq,jfje,dfje,ye from cw_kmmxz where jllx='3' and kmbh='8801'"));
		Serve.ConcelMonthTransfer(request());
		assertEquals(0, QueryUtilCount("select id from cw_kmmxz where jllx='3' and kmbh='8801'"));
	}

	/**
	 * Returns the length of Api.sb's result. That equals the row count only for one-column
	 * queries, which is every use here.
	 */
	private static int QueryUtilCount(String sql) {
		return Api.sb(sql).length;
	}
}

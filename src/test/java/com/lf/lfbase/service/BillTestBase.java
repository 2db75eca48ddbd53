/*
 * Shared setup for the bill tests. Tables are defined once from a script, and orders are inserted
 * through the add page with two fixed detail rows. Detail-page button titles are scraped for
 * assertions.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.AfterClass;
import org.junit.BeforeClass;


/**
 * 单据各测试（jobs 5, 6, 7, 24）的共同准备：按 src/test/resources/bills-tables.txt 逐行调用设计器建表（写法同 designer-tables.txt），
 * 同一 JVM 中只建一次。
 */
public abstract class BillTestBase extends ServeTestBase {

	@BeforeClass
	public static synchronized void defineBillTables() throws Exception {
		// An existing bil_order entry in xt_tables means the tables were already defined, so the
		// replay is skipped.
		if (!"0".equals(q("select count(*) from xt_tables where id = 'bil_order'")[0])) return;
		replay("/bills-tables.txt");
		// Reloads after defining so that Serve sees the new tables.
		Serve.reloadAll();
	}

	/** 不留下待审核的单据（桌面待办按表统计未审核的单据） */
	@AfterClass
	public static void removePendingBills() {
		// Detail rows go first, because their subquery finds unaudited orders only while the
		// header rows still exist.
		Api.ub("delete from bil_order_sub where user_zbbh in (select id from bil_order where shzt<>'1')");
		Api.ub("delete from bil_order where shzt<>'1'");
	}

	/** 新增一张流转订单（两行明细），返回主键 */
	static String insertOrder(String customer, String amount) {
		// Detail fields take this prefix plus a row index; maxcount 2 covers rows _0 and _1.
		String s = "_subarea_bil_order_bil_order_sub_add_";
		return Serve.billActionInsert(request("_control_bill_id_", "bil_order_addBill", "_control_modul_id", "bil_order_addModul",
				"modul_id", "bil_order_addModul", "user_kh", customer, "user_je", amount, "_subArea_num", "1",
				"_subArea_area_id0", "bil_order_bil_order_sub_add", s + "maxcount", "2",
				s + "user_sp_0", "钢板", s + "user_sl_0", "3", s + "user_sp_1", "钢管", s + "user_sl_1", "4"));
	}

	/** 详情页工具条上的按钮标题 */
	static String buttons(String id) {
		String page = String.join("", Serve.getBillDetailTemplate(request("modul_id", "bil_order_detailModul", "id", id)));
		// Captures the value attribute of each toolbar button, in page order.
		Matcher m = Pattern.compile("value=\"([^\"]+)\" ></a>").matcher(page);
		List<String> titles = new ArrayList<>();
		while (m.find()) titles.add(m.group(1));
		return String.join(" ", titles);
	}
}

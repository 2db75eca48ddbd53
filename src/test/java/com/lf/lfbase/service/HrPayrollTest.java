/*
 * Seeds one batch of data: a department, a staff category, two staff with commission rates 5 and
 * 3, a shift, salary item c01, October salary rows and November sales slips. It then runs the HR
 * and commission services over it. The steps depend on their order: the copy creates the November
 * salary rows that countXZ writes into. The error cases at the end compare only a fragment of each
 * message.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;

/** 作业 17：节假日、批量排班、工资单复制、结算提成与薪资提成。 */
public class HrPayrollTest extends ServeTestBase {

	@Test
	public void holidaysShiftsSalaryCopyAndCommissions() {
		UpdateUtil.executeBatch(new String[] {
				"insert into xt_bm (id, name, short_name, enabled, code_order) values ('J17B', '人事测试部', '', '1', 17)",
				"insert into rs_sz_rylb (id, lbbh, sfpb) values ('J17L', 'J17L', '1')",
				"insert into rs_da (id, a01, a02, a08, a14, rylb, tcbl) values ('J17P1', 'J17-01', '张三', 'J17B', '001', 'J17L', 5),"
						+ " ('J17P2', 'J17-02', '李四', 'J17B', '001', 'J17L', 3)",
				"insert into rs_sz_bb (id, mc, sbsj, xbsj) values ('J17S', '早班', '08:30', '12:00')",
				"insert into rs_gz_xmdy (id, xmbh, xmmc, jsgs, row_index) values ('J17X', 'c01', '提成', '', 2)",
				"insert into rs_gz_gzd (id, nd, yf, xm, rybh, ry_id, a01) values ('2019-10J17P1', '2019', '10', '张三', 'J17-01', 'J17P1', 3000),"
						+ " ('2019-10J17P2', '2019', '10', '李四', 'J17-02', 'J17P2', 2800)",
				"insert into qd_qdxsd (id, djrq, th_id, ywy_id, gbzh, myzh) values ('J17S1', '2019-11-05', 'J17T', 'J17P1', 920, 710),"
						+ " ('J17S2', '2019-11-18', 'J17T', 'J17P1', 460, 0), ('J17S3', '2019-11-20', 'J17T', 'J17P2', 0, 1420)" });

		// 工资单是设计器定义的表：登记用到的列、生成单据；重置工资项目后 c01 以工资项目名显示，不在 rs_gz_xmdy 中的 c02 隐藏
		WarnTest.defineTable("rs_gz_gzd", "xm", "id|编号|1", "nd|年度|1", "yf|月份|1", "xm|姓名|1", "c01|c01|2", "c02|c02|2");
		UpdateUtil.executeUpdate("insert into xt_inneroption_code (code_order, code_title, code_value, enabled, group_name, ischild) values"
				+ " (1, 'c01', 'c01', '1', '工资项目编号', '1'), (2, 'c02', 'c02', '1', '工资项目编号', '1')");
		RSService.resetGZDItem();
		// Ordered by column name, c01 shows as 提成, visible at row 200, and c02 is hidden at row
		// 60.
		assertEquals("提成,0,200,c02,1,60", String.join(",", QueryUtil.query("select display_name, is_hidden, row_index"
				+ " from xt_tables_define where table_name='rs_gz_gzd' and colume_name in ('c01','c02') order by colume_name")));

		// 节假日：没有设置的月份按周一至周五（2019-11-01 是周五，02、03 是周末）
		String jr = RSService.getJrSzResult(request("nd", "2019", "yf", "11"))[1];
		// Days are checked when they are workdays. 01 (Friday) and 04 (Monday) are checked, and 02
		// (Saturday) is not.
		assertTrue(jr.contains("name='rq01' checked") && jr.contains("name='rq02' >") && jr.contains("name='rq04' checked"));

		// 批量排班后再读出（人员 id 有大写字母）
		RSService.updatePlPbResult(request("bm", "J17B", "nd", "2019", "yf", "11", "bb", "J17S", "rq01J17P1", "on", "rq04J17P2", "on"));
		String pb = RSService.getPlPbResult(request("bm", "J17B", "nd", "2019", "yf", "11", "bb", "J17S"))[1];
		assertTrue(pb.contains("name='rq01J17P1' checked") && pb.contains("name='rq04J17P2' checked") && pb.contains("name='rq01J17P2' >"));

		// 工资单复制到 2019-11，结算提成，薪资提成写入“提成”列
		RSService.copyGZD(request("nd", "2019", "yf", "11", "nd1", "2019", "yf1", "10"));
		QDService.countJS(request("nd", "2019", "yf", "11"));
		// J17P1's November slips add up to 920 + 710 + 460 + 0 = 2090, and 5% of that is 104.5.
		// Trailing zeros are stripped before comparing.
		assertEquals("104.5", QueryUtil.query("select tcje from qd_jstc where nd='2019' and yf='11' and ry_id='J17P1'")[0].replaceAll("0+$", ""));
		QDService.countXZ(request("nd", "2019", "yf", "11"));
		// J17P2 has 1420 at 3%, which is 42.6. It goes into c01 of the copied row, whose id
		// 201911J17P2 has no hyphen.
		assertEquals("42.6", QueryUtil.query("select c01 from rs_gz_gzd where id='201911J17P2'")[0].replaceAll("0+$", ""));

		// 出错的输入：代码自己的提示
		assertMessage("必须指定年度和月份。", () -> QDService.countXZ(request("nd", "2019")));
		assertMessage("没有（2019-09）的工资记录，请先生成工资单。", () -> QDService.countXZ(request("nd", "2019", "yf", "09")));
		assertMessage("没有（2018-10）的工资记录，不需要复制。", () -> RSService.copyGZD(request("nd", "2019", "yf", "11", "nd1", "2018", "yf1", "10")));
	}

	/**
	 * Passes when the thrown message contains the text. The AssertionError for no exception is not
	 * an Exception, so it escapes the catch and fails the test.
	 */
	private static void assertMessage(String message, Runnable call) {
		try {
			call.run();
			throw new AssertionError("no error: " + message);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}

/*
 * Covers opening balances, the subject balance report, the journal and a financial report, using
 * subjects 9901 and 9902 and the year 2091, all with a jobfin prefix. Opening balances are checked
 * as changes in the imbalance that check_qcye reports, so other data already in the tables does
 * not affect the result. Ledger rows are then inserted directly and read back through the balance
 * and journal reports. A report definition is built into its own table and filled for one date.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Job 15: opening balances and their check, subject balance and journal queries from vouchers. */
public class FinanceTest extends ServeTestBase {

	/**
	 * check_qcye yields three numeric strings, and the imbalance is the first minus the other two.
	 */
	private static double imbalance() {
		String[] r = CWService.check_qcye();
		return Double.parseDouble(r[0]) - Double.parseDouble(r[1]) - Double.parseDouble(r[2]);
	}

	@Test
	public void openingBalancesAndSubjectQueries() {
		Api.ub("insert into jc_cw_kjrl (id,qsrq) values ('jobfin-2091','2020-11-01 00:00:00')");
		Api.ub("insert into cw_kjkm (id,kmbh,kmmc,kmlx,kmyefx,bmhs,grwl,khwl,gyswl,xmhs,wb,rjz,yxz,ncye,ljjf,ljdf,qcye,wbncye,wbljjf,wbljdf,wbqcye) values"
				+ " ('jobfin1','9901','jobfin现金','1','1','0','0','0','0','0','','1','0',0,0,0,0,0,0,0,0),"
				+ " ('jobfin2','9902','jobfin资本','3','2','0','0','0','0','0','','0','0',0,0,0,0,0,0,0,0)");
		double before = imbalance();
		// Amounts are keyed by subject code, e.g. ncye_9901. 250 on 9901 raises the imbalance by
		// 250, and the same 250 on 9902 returns it to its starting value.
		CWService.updateQC(request("kmlx", "1", "kmbh_9901", "9901", "ncye_9901", "250", "qcye_9901", "250"));
		assertEquals(before + 250, imbalance(), 0.001);
		CWService.updateQC(request("kmlx", "3", "kmbh_9902", "9902", "ncye_9902", "250", "qcye_9902", "250"));
		assertEquals(before, imbalance(), 0.001);

		// The ledger for 9901 holds a year-opening 250, a debit of 80 on 11-05 and a credit of 30
		// on 11-20.
		Api.ub("insert into cw_kmmxz (id,nd,yf,kmbh,jllx,rq,pzh,zy,jfje,dfje,wbjfje,wbdfje,ye,wbye,bm_id,gys_id,kh_id,gr_id,xm_id) values"
				+ " ('jobfin-m1','2091','01','9901','1','2091-01-01','','年初',0,0,0,0,250,0,'','','','',''),"
				+ " ('jobfin-m2','2091','11','9901','2','2091-11-05','记-1','收款',80,0,0,0,0,0,'','','','',''),"
				+ " ('jobfin-m3','2091','11','9901','2','2091-11-20','记-2','付款',0,30,0,0,0,0,'','','','','')");
		// For November the report shows opening 250, debit 80, credit 30 and a closing debit of
		// 250 + 80 - 30 = 300.
		String kmye = Serve.getKmyeResult(request("qsnd", "2091", "qsyf", "11", "jsnd", "2091", "jsyf", "11", "kmjc", "1"));
		assertTrue(kmye, kmye.contains("<td nowrap>9901&nbsp;</td><td nowrap>jobfin现金&nbsp;</td><td nowrap>借&nbsp;</td>"
				+ "<td nowrap>250.00&nbsp;</td><td nowrap>80.00&nbsp;</td><td nowrap>30.00&nbsp;</td><td nowrap>借&nbsp;</td><td nowrap>300.00&nbsp;</td>"));
		// Starting on 11-10 folds the 11-05 debit into the opening balance, giving 250 + 80 = 330.
		// The period then has credit 30 and closing 300.
		String rjz = Serve.getKm_RjzResult(request("ksrq", "2091-11-10", "jsrq", "2091-11-30", "kjkm", "9901"));
		assertTrue(rjz, rjz.contains("期初余额&nbsp;</td><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td><td nowrap>借&nbsp;</td><td nowrap>330.00"));
		assertTrue(rjz, rjz.contains("本期合计&nbsp;</td><td nowrap>0.00&nbsp;</td><td nowrap>30.00&nbsp;</td><td nowrap>借&nbsp;</td><td nowrap>300.00"));
		assertTrue(Serve.getKm_RjzQryTemplate(request("modul_id", "m")).contains("9901 jobfin现金"));

		// a financial report: its table and bills are built, its data computed from the ledger for a date
		Api.ub("insert into xt_menu_tree (id, name, modul_id, is_doc) values ('990','jobfin财务','','0'),('990100','财务报表','','0')");
		Api.ub("insert into xt_qxz_qx (id, qxz_id, modul_id, data_qx, data_tdbmsqx, data_tdbmqxlx, limitdays, filter) values ('jobfin_createBB','admin','createBB_Mod','4','','','','')");
		// Item 1 is 9901's closing balance, 300. Item 2 is {1-1}, which here evaluates to 300,
		// minus 9901's debit of 80, giving 220.
		Api.ub("insert into cw_bb_define (id,bbmc,bbnr,qsgs,bbtitle) values ('jobfinbb','jobfinbb','<td>$/yyyy/$</td><td>$/1/$</td><td>$/2/$</td>',"
				+ "'1=[9901 qmye]\r\n2={1-1}-[9901 jfje]','jobfin报表')");
		try {
			CWService.create_bb_data(request("id", "jobfin-none", "bbrq", "2091-11-30"));
			fail("an unknown report is refused");
		} catch (Exception e) {
			assertEquals("参数不正确，不存在指定的报表定义！", e.getMessage());
		}
		// createBB builds the report's table and bills, and create_bb_data then fills one row for
		// bbrq.
		CWService.createBB(request("id", "jobfinbb"));
		assertTrue(Api.sb("select bill_template from xt_bills where id='cwbb_jobfinbb_addBill'")[0].contains("name=control_id_c1"));
		CWService.create_bb_data(request("id", "jobfinbb", "bbrq", "2091-11-30"));
		assertArrayEquals(new String[] { "2091", "11", "300", "220", "001", "1" },
				Api.sb("select yyyy,mm,cast(c1 as int),cast(c2 as int),lrbm,lrr from cwbb_jobfinbb where bbrq='2091-11-30'"));
		// 报表行的 shzt 默认 0（待审核）；审核掉，桌面待办（MenuQxTest）不计它
		assertEquals("0", Api.sb("select shzt from cwbb_jobfinbb where bbrq='2091-11-30'")[0]);
		// Marks every row of the report table as reviewed.
		Api.ub("update cwbb_jobfinbb set shzt='1'");
	}
}

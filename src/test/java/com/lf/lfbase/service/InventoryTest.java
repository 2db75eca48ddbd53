/*
 * Runs the warehouse-stock services end to end against the shared test database. It seeds two
 * warehouses and two goods, then covers goods assignment, opening stock, safe-stock limits, a
 * January 2020 month close and its cancellation, the overall month transfer, and the
 * opening-adjust form. Each step reads its result back through the same service or a direct query.
 * Later steps depend on rows written earlier: the close prices stock from the opening row saved
 * before it.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;

/** 作业 16：仓库货品、期初、安全库存、月结与反月结。 */
public class InventoryTest extends ServeTestBase {

	@Test
	public void warehouseGoodsOpeningSafeStockAndMonthEnd() {
		UpdateUtil.executeBatch(new String[] {
				"insert into jc_cksz (id, ckmc) values ('J16A', '一号仓'), ('J16B', '二号仓')",
				"insert into jc_chda (id, chbm, chmc, chlx, ggxh, dw, hsl) values ('J16H1', 'J16-001', '螺丝', '01', 'M6', '个', '1'),"
						+ " ('J16H2', 'J16-002', '螺母', '01', 'M8', '个', '1')" });

		// 仓库货品：两个货品都列出（旧式外连接），选中 J16H1 后它带 old_ch_id_ 值
		assertTrue(Serve.getCkChResult(request("ck", "J16A", "is_continue", "1"))[1].contains("name='ch_id_J16H2'"));
		// Ticks J16H1 for J16A and sends an empty previous value for J16H2. The next read then
		// returns J16H1 as its old_ch_id_ value.
		Serve.updateCkChResult(request("ck_id", "J16A", "ch_id_J16H1", "1", "old_ch_id_J16H2", ""));
		assertTrue(Serve.getCkChResult(request("ck", "J16A", "is_continue", "1"))[1].contains("name='old_ch_id_J16H1' value='J16H1'"));

		// 存货所属仓库，期初：J16H1 在 J16A 期初 10 个 25 元
		CWService.updateChCkResult("J16H1", request("ck_J16A", "on"));
		// Reads the opening form after the J16A checkbox has been ticked for goods J16H1, and the
		// form lists J16H1 there.
		String init = Serve.getKcspzInit(request("ck", "J16A"))[1];
		// Before saving, the quantity field shows 0. After saving, it comes back with four
		// decimals as 10.0000.
		assertTrue(init, init.contains("name='sl_J16H1' value='0'"));
		Serve.updateKcspzInit(request("ck_id", "J16A", "chbm_J16H1", "J16-001", "chmc_J16H1", "螺丝", "ggxh_J16H1", "M6",
				"dw_J16H1", "个", "sl_J16H1", "10", "je_J16H1", "25"));
		assertTrue(Serve.getKcspzInit(request("ck", "J16A"))[1].contains("name='sl_J16H1' value='10.0000'"));

		// These movements go straight into the stock table. The transfer is a pair of rows sharing
		// one document number: out of J16A, and into J16B with amount 0, which the close later
		// fills in.
		UpdateUtil.executeBatch(new String[] {
				// 2020-01 的出入库：J16A 入 100 个 200 元、50 个 130 元，出 60 个，调拨 20 个到 J16B
				"insert into kc_kcspz (id, rls, ywlx, djlx, djrq, ck_id, ch_id, rksl, rkje, cksl) values"
						+ " ('J16R1', 'J16RK1', '101', '入库', '2020-01-03', 'J16A', 'J16H1', 100, 200, 0),"
						+ " ('J16R2', 'J16RK2', '101', '入库', '2020-01-10', 'J16A', 'J16H1', 50, 130, 0),"
						+ " ('J16C1', 'J16CK1', '201', '出库', '2020-01-15', 'J16A', 'J16H1', 0, 0, 60),"
						+ " ('J16D1', 'J16DB1', '301', '调拨', '2020-01-20', 'J16A', 'J16H1', 0, 0, 20),"
						+ " ('J16D2', 'J16DB1', '301', '调拨', '2020-01-20', 'J16B', 'J16H1', 20, 0, 0)" });

		// 安全库存：保存后再读出
		Serve.updateAQKC(request("ck_id", "J16A", "chbm_J16-001", "J16-001", "zgkc_J16-001", "500", "zdkc_J16-001", "30"));
		// Safe-stock fields are keyed by the goods code, not the goods id, so the value reads back
		// under zdkc_J16-001.
		assertTrue(Serve.getAQKC(request("ck", "J16A"))[1].contains("name='zdkc_J16-001' value='30'"));

		// 月结 2020-01：加权平均单价 (25+330)/(10+150)，出库成本逐行四舍五入，J16A 结存 80 个，J16B 调入成本取调出成本
		Serve.execSpForCkMonthEndTreat(request("id", "J16YJ1"));
		// Worked example: unit price is 355/160 = 2.21875. The issue costs 60 × 2.21875 = 133.125
		// → 133.13, and the transfer 20 × 2.21875 = 44.375 → 44.38. J16A keeps 10+150−60−20 = 80
		// units worth 355−133.13−44.38 = 177.49. J16B holds 20 units at 44.38.
		String[] jc = QueryUtil.query("select ck_id, jcsl, jcje from kc_kcspz where ywlx='405' and djrq='2020-01-31' order by ck_id");
		// The query returns rows flattened, three values per warehouse in ck_id order. Amounts are
		// reformatted to two decimals so the check does not depend on how many decimals the column
		// returns.
		assertArrayEquals(new String[] { "J16A", "80.0000", "177.49", "J16B", "20.0000", "44.38" },
				new String[] { jc[0], jc[1], String.format("%.2f", Double.parseDouble(jc[2])), jc[3], jc[4],
						String.format("%.2f", Double.parseDouble(jc[5])) });
		// A trailing dot and zeros are stripped, so "80.0000" compares as "80".
		assertEquals("80", QueryUtil.query("select scs from kc_scs where ck_id='J16A' and ch_id='J16H1'")[0].replaceAll("\\.0*$", ""));

		// 反月结两次：第二次没有可以取消的月结
		Serve.execSpForCkQxMonthEndTreat(request("id", "J16YJ1"));
		// After the cancel, no dated close row remains in the stock table.
		assertEquals("0", QueryUtil.query("select count(*) from kc_kcspz where ywlx='405' and djrq<>''")[0]);
		try {
			Serve.execSpForCkQxMonthEndTreat(request("id", "J16YJ1"));
			// AssertionError is an Error, not an Exception, so the catch below cannot swallow it.
			// The test fails if the second cancel succeeds.
			throw new AssertionError("cancel without a close");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("没有可以取消的月结记录！"));
		}

		// 总月结：仓库月结 2020-01，系统月结写 1980-03 的月末余额行；总反月结只取消系统月结
		UpdateUtil.executeUpdate("insert into cw_kmmxz (id,nd,yf,kmbh,jllx,rq,jfje,dfje) values ('J16K1','1980','03','J16KM','2','1980-03-05',70,20)");
		// Worked example: the ledger row has debit 70 and credit 20, so the balance row holds 70 −
		// 20 = 50, dated on the month's last day, 1980-03-31. The two close rows counted next show
		// that the transfer also redid the January warehouse close, which was cancelled above.
		Serve.MonthTransfer(request());
		assertEquals("2", QueryUtil.query("select count(*) from kc_kcspz where ywlx='405' and djrq='2020-01-31'")[0]);
		assertArrayEquals(new String[] { "1980-03-31", "50.0000" }, QueryUtil.query("select rq, ye from cw_kmmxz where jllx='3' and kmbh='J16KM'"));
		Serve.ConcelMonthTransfer(request());
		assertEquals("0", QueryUtil.query("select count(*) from cw_kmmxz where kmbh='J16KM' and jllx='3'")[0]);
		// Removes the seeded ledger row, so later tests in the same database find no J16KM
		// entries.
		UpdateUtil.executeUpdate("delete from cw_kmmxz where id='J16K1'");

		// 调整期初的存货类型取控件源 jc_hpfl（货品分类的代码）
		UpdateUtil.executeUpdate("insert into xt_option_code (id, group_name, code_value, code_title, code_order) values ('J16T1', '货品分类', '01', '标准件', '01')");
		// The type options come from xt_option_code rows of group 货品分类, so the seeded code 01
		// appears with its title.
		assertTrue(CWService.getKcQcResult(request("ck", "J16A"))[0].contains("<option value=\"01\">标准件</option>"));
	}
}

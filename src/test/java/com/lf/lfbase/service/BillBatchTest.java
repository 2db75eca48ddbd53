/*
 * Generates the batch modules, then runs enable, audit and book over three orders and reads their
 * status columns back.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7（批量审核与记账）：生成批量记账等模块，批量启用、审核、记账几张单据；未审核的单据不被批量记账。
 */
public class BillBatchTest extends BillTestBase {

	private static void batch(String modul, String ids) {
		Serve.batchSave(request("modul_id", modul, "bach_list_select_items", ids));
	}

	@Test
	public void batchAuditAndBook() throws Exception {
		// Must run before the batch calls so that the batch module definitions exist.
		Serve.creatAllBatchShenPiAndJiZhang();
		assertEquals("1", q("select count(*) from xt_batch_bill where id='bil_order_pjz'")[0]);

		String a = insertOrder("批量甲", "10"), b = insertOrder("批量乙", "20"), c = insertOrder("批量丙", "30");
		String ids = "," + a + "," + b + ",";
		// getbatchIds drops the empty entry and wraps the list in commas, so ",a,,b" becomes
		// ",a,b,".
		assertEquals(ids, Serve.getbatchIds(request("bach_list_select_items", "," + a + ",," + b)));

		batch("bil_order_pqyp_Modul", ids + c + ",");
		String list = String.join("", Serve.getBatchListResult(request("modul_id", "bil_order_psp_Modul")));
		assertTrue(list, list.contains("流转订单批量审核"));
		batch("bil_order_psp_Modul", ids);
		// c is in the booking list but was never audited, so shzt, shr, jzzt and jzr stay as
		// inserted.
		batch("bil_order_pjzp_Modul", ids + c + ",");
		String sql = "select shzt,shr,jzzt,jzr from bil_order where id='";
		assertArrayEquals(new String[] { "1", "1", "1", "1" }, q(sql + a + "'"));
		assertArrayEquals(new String[] { "1", "1", "1", "1" }, q(sql + b + "'"));
		assertArrayEquals(new String[] { "0", "", "0", "" }, q(sql + c + "'"));
	}
}

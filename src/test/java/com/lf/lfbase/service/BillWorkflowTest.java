/*
 * Walks one order through audit, book, approve, close, enable and disable and back. The status
 * columns and detail-page buttons are checked after each step. The second test sets up cross-table
 * and red copies and a customer transfer.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6（单据流转与复制）：审核、记账、核准、关闭、禁用启用及其取消；按钮按状态出现（未审核的单据没有记账按钮）；
 * 已审核的单据不能修改、删除；红字单据与经 xt_bill_copy 的跨表复制；客户移交。
 */
public class BillWorkflowTest extends BillTestBase {

	/**
	 * Calls the static Serve method of that name through reflection, with a request carrying
	 * modul_id and id. A failure inside arrives wrapped in InvocationTargetException.
	 */
	private static void act(String method, String modul, String id) throws Exception {
		Serve.class.getMethod(method, javax.servlet.http.HttpServletRequest.class)
				.invoke(null, request("modul_id", modul, "id", id));
	}

	private static String state(String id) {
		// Seven columns joined with |, so an empty value shows as nothing between bars.
		return String.join("|", q("select shzt,shr,jzzt,jzr,hzzt,gbzt,enabled from bil_order where id='" + id + "'"));
	}

	@Test
	public void auditBookApproveCloseAndCancel() throws Exception {
		String id = insertOrder("流转甲", "300");
		// A new order shows no 弃审, 记账 or 核准 button.
		assertEquals("修改 删除 审核 启用 关闭", buttons(id));

		act("Billshenhe", "bil_order_shenheModul", id);
		// Only shzt and shr change on audit, and enabled is still empty.
		assertEquals("1|1|0||0|0|", state(id));
		assertEquals("修改 删除 弃审 记账 启用 核准 关闭", buttons(id));
		// Once audited, the order is refused for both delete and edit, each with its own message.
		assertTrue(error("BillActionDelete", "modul_id", "bil_order_deleteModul", "id", id).startsWith("已审核的单据，不允许删除！"));
		assertTrue(error("getBillEditTemplate", "modul_id", "bil_order_modifyModul", "id", id).startsWith("已审核的单据，不允许修改！"));

		act("Billjizhang", "bil_order_jizhangModul", id);
		act("billHezhun", "bil_order_hezhunModul", id);
		assertEquals("1|1|1|1|1|0|", state(id));
		assertEquals("修改 删除 取消记账 启用 取消核准 关闭", buttons(id));
		act("billGuanBi", "bil_order_guanbiModul", id);
		// A closed order offers only 取消关闭.
		assertEquals("取消关闭", buttons(id));
		act("Billquxiaoguanbi", "bil_order_quxiaoguanbiModul", id);
		act("Billqiyong", "bil_orderqiyongModul", id);
		assertEquals("1", q("select enabled from bil_order where id='" + id + "'")[0]);
		act("Billjinyong", "bil_order_jinyongModul", id);
		// Disabling removes 修改 and 删除 from the toolbar.
		assertEquals("取消记账 启用 取消核准 关闭", buttons(id));
		// Enabled again, so the cancellations below start from an enabled order.
		act("Billqiyong", "bil_orderqiyongModul", id);

		// The cancellations run in the reverse order of the actions.
		act("Billquxiaohezhun", "bil_order_quxiaohezhunModul", id);
		act("Billquxiaojizhang", "bil_order_quxiaojizhangModul", id);
		act("Billqishen", "bil_order_qishenModul", id);
		// All status columns are back to 0 or empty while enabled stays 1, so 禁用 replaces 启用.
		assertEquals("0||0||0|0|1", state(id));
		assertEquals("修改 删除 审核 禁用 关闭", buttons(id));
	}

	@Test
	public void redBillAndCopyToAnotherTable() throws Exception {
		String id = insertOrder("复制乙", "400");
		// The definitions are created only when missing, so a database that already holds them is
		// reused.
		if ("0".equals(q("select count(*) from xt_bill_copy where id='bil_order_bil_out'")[0])) {
			Serve.creatBillCopy("bil_order", "bil_out", "user_kh,user_je", "user_kh,user_je", "bil_order_sub", "bil_out_sub",
					"user_sp,user_sl", "user_sp,user_sl", "", "参照生成", "出库单参照流转订单生成");
			// The -1* expressions negate the amount and quantity when the red bill is copied
			// within the same table.
			Serve.creatBillRed("bil_order", "bil_order", "-1*user_je,user_kh", "user_je,user_kh", "bil_order_sub", "bil_order_sub",
					"-1*user_sl,user_sp");
			Serve.reloadAll();
		}
		assertArrayEquals(new String[] { "bil_order_list", "bil_out_addBill" },
				q("select source_list_id,target_bill_id from xt_bill_copy where id='bil_order_bil_out'"));

		// 跨表复制：出库单按订单填好，保存
		String sheet = String.join("", Serve.getCopySheetForModify(request("modul_id", "bil_order_bil_out_m", "id", id)));
		// The copy sheet is pre-filled from the order, with the amount shown to two decimals.
		assertTrue(sheet, sheet.contains("value=\"复制乙\"") && sheet.contains("value=\"400.00\"") && sheet.contains("value=\"钢管\""));
		String s = "_subarea_bil_out_bil_out_sub_add_";
		String out = Serve.billCopyActionInsert(request("_control_bill_id_", "bil_out_addBill", "modul_id", "bil_order_bil_out_m",
				"user_kh", "复制乙", "user_je", "400", "_subArea_num", "1", "_subArea_area_id0", "bil_out_bil_out_sub_add",
				s + "maxcount", "1", s + "user_sp_0", "钢管", s + "user_sl_0", "4"));
		assertArrayEquals(new String[] { "复制乙", "400.00000000", "钢管", "4" },
				q("select a.user_kh,a.user_je,b.user_sp,b.user_sl from bil_out a, bil_out_sub b where b.user_zbbh=a.id and a.id='" + out + "'"));

		// 红字：金额、数量取负
		sheet = String.join("", Serve.getCopySheetForModify(request("modul_id", "bil_order_bil_order_m", "id", id)));
		// The red sheet shows negated values, e.g. amount -400.00 and the 钢板 quantity -3.
		assertTrue(sheet, sheet.contains("value=\"-400.00\"") && sheet.contains("value=\"-3\""));

		// 客户移交
		Api.ub("insert into kh_da (id) values ('bil_kh1')");
		// ids uses the comma-wrapped list form, and ywy_id and ywbm_id are written to the customer
		// row.
		Serve.saveKhYj(request("ids", ",bil_kh1,", "ywy_id", "1", "ywbm_id", "001"));
		assertArrayEquals(new String[] { "1", "001" }, q("select ywy_id,ywbm_id from kh_da where id='bil_kh1'"));
		// Without ywy_id the transfer is refused with this message.
		assertEquals("你没有选择接收人!", error("saveKhYj", "ids", ",bil_kh1,"));
	}
}

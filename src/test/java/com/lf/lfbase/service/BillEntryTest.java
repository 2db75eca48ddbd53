/*
 * Runs orders through the entry pages in sequence: add template, two inserts and numbering, then
 * an update of header and detail rows. Detail and next-page output, popup and option lookups, and
 * deletes follow. Later steps use ids from earlier ones, so the order matters.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 5（单据录入）：新增模板、保存带两行明细的单据、修改、详情、删除；弹出窗口与下拉选项；代码自己检查的错误。
 */
public class BillEntryTest extends BillTestBase {

	@Test
	public void enterEditShowAndDelete() throws Exception {
		// The add template must mark user_kh as required, carry bil_order_addBill as the hidden
		// bill id and name detail fields with the add-area prefix.
		String add = Serve.getBillEditTemplate(request("modul_id", "bil_order_addModul"));
		assertTrue(add, add.contains("name=\"user_kh\"  type=\"text\" regName =\"客户\"  reg = \"_r_\"")
				&& add.contains("name=_control_bill_id_ value=bil_order_addBill")
				&& add.contains("_subarea_bil_order_bil_order_sub_add_user_sl_"));

		String id = insertOrder("录入甲", "120");
		String id2 = insertOrder("录入乙", "80");
		// 单号按编号规则 bil_order_no 生成：DD + 当天日期 + 4 位流水号，逐张加 1
		String no = q("select djh from bil_order where id='" + id + "'")[0], day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		// substring(10) skips DD and the eight-digit day to reach the serial. The second order's
		// number is the first's plus one, e.g. serial 0007 then 0008.
		assertEquals(String.format("DD%s%04d", day, Integer.parseInt(no.substring(10)) + 1), q("select djh from bil_order where id='" + id2 + "'")[0]);
		// user_je comes back with eight decimals, as stored.
		assertArrayEquals(new String[] { "录入甲", "120.00000000" }, q("select user_kh,user_je from bil_order where id='" + id + "'"));
		assertArrayEquals(new String[] { "钢板", "3", "钢管", "4" },
				q("select user_sp,user_sl from bil_order_sub where user_zbbh='" + id + "' order by user_sp"));

		// 修改：改金额，第一行改数量，第二行换成新行
		String edit = Serve.getBillEditTemplate(request("modul_id", "bil_order_modifyModul", "id", id));
		assertTrue(edit, edit.contains("value=\"录入甲\"") && edit.contains("name=_control_bill_id_ value=bil_order_updateBill"));
		// Sending row 0 with its id makes it an update of the existing row. Row 1 has no id and is
		// inserted, and the 钢管 row, which is not sent, is gone afterwards.
		String row0 = q("select id from bil_order_sub where user_zbbh='" + id + "' and user_sp='钢板'")[0];
		String s = "_subarea_bil_order_bil_order_sub_update_";
		// maxcount 2 tells the update how many indexed detail rows (_0 and _1) to read.
		Serve.billActionUpdate(request("_control_bill_id_", "bil_order_updateBill", "_control_modul_id", "bil_order_modifyModul",
				"modul_id", "bil_order_modifyModul", "id", id, "lfbaseprimarykey", id, "user_kh", "录入甲", "user_je", "150",
				"shzt", "0", "jzzt", "0", "hzzt", "0", "gbzt", "0", // 修改页上的隐藏项
				"_subArea_num", "1", "_subArea_area_id0", "bil_order_bil_order_sub_update", s + "maxcount", "2",
				s + "id_0", row0, s + "user_zbbh_0", id, s + "user_sp_0", "钢板", s + "user_sl_0", "5",
				s + "user_sp_1", "角钢", s + "user_sl_1", "7"));
		assertEquals("150.00000000", q("select user_je from bil_order where id='" + id + "'")[0]);
		assertArrayEquals(new String[] { "角钢", "7", "钢板", "5" },
				q("select user_sp,user_sl from bil_order_sub where user_zbbh='" + id + "' order by user_sp"));

		String detail = String.join("", Serve.getBillDetailResult(request("modul_id", "bil_order_detailModul", "id", id)));
		assertTrue(detail, detail.contains("录入甲") && detail.contains("角钢") && detail.contains("value=\"修改\""));
		// After an add, the next page is the list page for the saved id.
		assertTrue(Serve.getNextUrl(request("modul_id", "bil_order_addModul", "id", id))
				.startsWith("/emadmin/jsp/common/list.jsp?modul_id=bil_order_listModul&id=" + id));

		// 弹出窗口按关键字查出商品，下拉选项
		Api.ub("insert into bil_goods (id,chbm,user_mc,autokeyword) values ('bil_entry_g1','6902001','录入角钢','')");
		// bringinitems names the columns the popup returns. pop[1] holds the quoted chbm and
		// pop[2] contains <b>1</b>.
		String[] pop = Serve.getPopResult(request("popid", "bil_pop_goods", "keywords", "录入角钢", "bringinitems", "id,chbm,user_mc"));
		assertTrue(pop[1], pop[1].contains("\"6902001\"") && pop[2].contains("<b>1</b>"));
		assertEquals("选择商品", Serve.popGetTitle("bil_pop_goods"));
		// Option source 010 comes back as value and title pairs in one flat array.
		assertEquals(Arrays.asList("1", "是", "0", "否"), Arrays.asList(Serve.getOptionSourceResult("010", request())));
		// The value passed as current is marked selected.
		assertTrue(Api.getOptionSourceResultOptionScript("010", request(), "0", "x").contains("<option value=\"0\" selected>否</option>"));
		// With the control column and value given, the select holds the empty prompt and the
		// option matching value 0.
		assertEquals("      <option value=''>请选择</option>      <option value=0>否</option>", Serve.getSelectContent(request(
				"optionsourceid", "010", "controltablecol", "code_value", "controlvalue", "0", "controltype", "0")));
		// Without those control parameters the call fails with this message.
		assertEquals("搜索的关联控制项目定义错误！", error("getSelectContent", "optionsourceid", "010"));

		// 删除连同明细
		Serve.BillActionDelete(request("modul_id", "bil_order_deleteModul", "id", id2));
		// Deleting the order removes its detail rows too.
		assertEquals("0", q("select count(*) from bil_order_sub where user_zbbh='" + id2 + "'")[0]);
		assertEquals("0", q("select count(*) from bil_order where id='" + id2 + "'")[0]);
		// 系统表的删除（代码）
		Api.ub("insert into xt_option_code (id,group_name,code_value,code_title,code_order,ischild,enabled) values ('bil9001','bil颜色','01','红','1','1','1')");
		// System tables use BillActionXtDelete instead of BillActionDelete.
		Serve.BillActionXtDelete(request("modul_id", "xt_option_code_modifyModul", "id", "bil9001"));
		assertEquals("0", q("select count(*) from xt_option_code where id='bil9001'")[0]);
	}
}

/*
 * Exercises departments, option code types and codes end to end through the Serve and Api entry
 * points, in one test whose steps build on each other. Department ids added first are later
 * resolved through option source "000". The code type id read back from xt_option_group becomes
 * the father id and key prefix of every code, and the matching xt_option_source id is what the
 * option list and the name lookups are keyed on. Small helpers build the fixed insert requests,
 * turn an expected exception into its message, and extend a shared update parameter array.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** 作业 9：部门与代码表（代码类型、代码），以及由它们生成的选项列表 */
public class CodeTableDeptTest extends ServeTestBase {

	/**
	 * Runs the call and returns the trimmed message of whatever it throws. If nothing is thrown
	 * the test fails, and the return after fail is only there to satisfy the compiler.
	 */
	private static String failure(Runnable call) {
		try {
			call.run();
		} catch (Exception e) {
			return e.getMessage().trim();
		}
		fail("no error");
		return null;
	}

	/**
	 * Posts a department insert with fixed bill and module ids, an empty short name, enabled and
	 * order 1. The asserts below expect the saved id as the result.
	 */
	private static String addDept(String id, String name) {
		return Serve.bMBillActionInsert(request("_control_bill_id_", "xt_bm_addBill", "modul_id", "xt_bm_addModul",
				"id", id, "name", name, "short_name", "", "enabled", "1", "code_order", "1"));
	}

	/**
	 * Inserts a code under fatherId, reusing the code value as code_order so that "01" sorts
	 * before "02". The asserts show the result is the father id followed by the value, e.g. the
	 * type id plus "01".
	 */
	private static String addCode(String fatherId, String value, String title) {
		return Serve.DMBBillActioninsertDmb(request("_control_bill_id_", "xt_option_code_addBill", "modul_id", "xt_option_code_addModul",
				"father_id", fatherId, "code_value", value, "code_title", title, "code_order", value, "enabled", "1"));
	}

	@Test
	public void departmentsCodeTypesCodesAndTheirOptions() {
		// 部门：新增页给出下一个编号，新增两级，改名，树、选项源 000
		assertTrue(Serve.bMgetSheetForModify(request("modul_id", "xt_bm_addModul", "id", "001")).contains("name=\"id\""));
		// 001901 is two three-digit levels under the 3,3,3 template, and 001901001 is a third
		// level below it.
		assertEquals("001901", addDept("001901", "job9研发部"));
		assertEquals("001901001", addDept("001901001", "job9软件组"));
		// An empty id is refused as a required hierarchical code. "00190" has five digits, which
		// ends on no level boundary of 3,3,3, so it is refused with the template in the message.
		assertEquals("编号 是层次码字段，不允许为空！", failure(() -> addDept("", "job9空")));
		assertEquals("层次码不符合其模板要求，其模板是：3,3,3", failure(() -> addDept("00190", "job9坏")));
		// lfbaseprimarykey must equal the existing id for the row to be found. The rename is then
		// checked in the edit template, the tree script and option source 000.
		assertEquals("001901", Serve.BMBillActionupdate(request("_control_bill_id_", "xt_bm_updateBill", "modul_id", "xt_bm_modifyModul",
				"lfbaseprimarykey", "001901", "id", "001901", "name", "job9研发中心", "short_name", "", "enabled", "1", "code_order", "2")));
		assertTrue(Serve.bMgetBillEditTemplate(request("modul_id", "xt_bm_modifyModul", "id", "001901")).contains("value=\"job9研发中心\""));
		// The tree script attaches the child node to the node of its parent id.
		assertTrue(Serve.getBmTreeleft(request()).contains("node001901001=insFld(node001901, fld001901001);"));
		assertEquals("detail.jsp?rf=1&id=001901&modul_id=xt_bm_detailModul",
				Serve.getBmEditNextUrl(request("modul_id", "xt_bm_addModul", "id", "001901")));
		assertEquals("job9研发中心", Api.getValueName("000", "001901"));
		assertEquals("001901001", Api.getCodeByOptionSourceIdAndName("000", "job9软件组"));

		// 代码类型：新增（模板用中文逗号是错误），树，修改模板只能在原模板后加级
		Serve.billDMBTYPEActionInsert(request("_control_bill_id_", "xt_option_group_addBill", "modul_id", "xt_option_group_addModul", "group_name", "job9职务", "template", "2,2", "sdzd", "1"));
		// The same template written with a full-width comma is rejected.
		assertEquals("模板类型不正确，应该是:'3,2,1'; 注意不能用汉字的的逗号分隔符", failure(() -> Serve.billDMBTYPEActionInsert(
				request("_control_bill_id_", "xt_option_group_addBill", "modul_id", "xt_option_group_addModul", "group_name", "job9坏", "template", "2，2", "sdzd", "1"))));
		// The group and its option source carry the same name, so both ids are looked up by it.
		String type = Api.sb("select id from xt_option_group where group_name = 'job9职务'")[0];
		String source = Api.sb("select id from xt_option_source where option_name = 'job9职务'")[0];
		assertTrue(Serve.getDmTreeleft().contains("fld" + type + "=gFld(\"job9职务\""));
		String[] update = { "_control_bill_id_", "xt_option_group_updateBill", "modul_id", "xt_option_group_modifyModul", "lfbaseprimarykey", type, "id", type, "group_name", "job9职务", "sdzd", "1", "template" };
		// Going from 2,2 to 2 drops a level and gives error104. Going to 2,2,2 only appends a
		// level, so the type id is returned.
		assertEquals("error104", Serve.billDMBTYPEActionUpdate(request(concat(update, "2"))));
		assertEquals(type, Serve.billDMBTYPEActionUpdate(request(concat(update, "2,2,2"))));
		// The option source's template shows 2,2,2 only after this follow-up call.
		Serve.afterDMLXUpdate(type);
		assertEquals("2,2,2", Api.sb("select template from xt_option_source where id = '" + source + "'")[0]);

		// 代码：新增页给出下一个代码值，新增、重复、修改，列表，选项列表
		assertTrue(Serve.getDMBSheetForEdit(request("modul_id", "xt_option_code_addModul", "father_id", type)).contains("value=\"01\""));
		assertEquals(type + "01", addCode(type, "01", "经理"));
		assertEquals(type + "02", addCode(type, "02", "主管"));
		// 0101 is a second-level code, so its father is the first-level key, type id plus "01".
		assertEquals(type + "0101", addCode(type + "01", "0101", "副经理"));
		// Value 03 is new but title 经理 already exists under the same father, so the insert gives
		// error101.
		assertEquals("error101", addCode(type, "03", "经理"));
		assertEquals(type + "02", Serve.DMBBillActionUpdateDMB(request("_control_bill_id_", "xt_option_code_updateBill", "modul_id", "xt_option_code_modifyModul",
				"lfbaseprimarykey", type + "02", "id", type + "02", "code_value", "02", "code_title", "主任", "code_order", "02", "enabled", "1")));
		// Only direct children of the type are listed, so 副经理 under 01 is absent.
		String list = Serve.getDmListTemplate(request("modul_id", "Bill_List_XT_M146", "father_id", type));
		assertTrue(list.contains("经理") && list.contains("主任") && !list.contains("副经理"));
		Api.reloadAllOption();
		// The option list alternates code value and label. 经理, which has a child code, has no
		// mark, while the codes without children end in " √".
		assertEquals(Arrays.asList("01", "经理", "0101", "副经理 √", "02", "主任 √"), Arrays.asList(Api.getOptionList(source, request())));
		assertEquals("主任", Api.getValueName(source, "02"));
		assertEquals("02", Api.getCodeByOptionSourceIdAndName(source, "主任"));

		// 另一种新增代码类型的路径（通用保存后 afterDMLXInsert），再删除
		String other = Serve.billActionInsert(request("_control_bill_id_", "xt_option_group_addBill", "modul_id", "xt_option_group_addModul", "group_name", "job9临时", "template", "3", "sdzd", "1"));
		Serve.afterDMLXInsert(other);
		assertTrue(Serve.getDmTreeleft().contains("job9临时"));
		// Deleting the type removes both its tree entry and its option source row.
		Serve.deleteDMLX(other);
		assertFalse(Serve.getDmTreeleft().contains("job9临时"));
		assertEquals(0, Api.sb("select id from xt_option_source where option_name = 'job9临时'").length);
	}

	/**
	 * Returns a copy one element longer with last appended and leaves params unchanged. This lets
	 * the same update array end in "template" and be reused with two different values.
	 */
	private static String[] concat(String[] params, String last) {
		String[] all = Arrays.copyOf(params, params.length + 1);
		all[params.length] = last;
		return all;
	}
}

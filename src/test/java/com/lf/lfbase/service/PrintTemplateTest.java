/*
 * Drives the print-template services for the designer order table. Setup reuses the order seed
 * data. Once per database, it marks dsg_order printable and regenerates its bills, so
 * dsg_order_printBill and a default Word template exist. The test then runs the HTML template
 * editor and uploads Word (mht) templates through a hand-built multipart request. It prints order
 * lst03 with one of them and cycles through history, restore and enable. Finally it prints the
 * list page that ListPageTest.list left recorded in xt_sql_bak.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Job 12：单据打印模板（设计、保存、历史、启用、还原、删除）、按模板打印单据、打印列表（当前页、全部） */
public class PrintTemplateTest extends ServeTestBase {

	/**
	 * Module id under which uploaded Word templates are stored and looked up.
	 */
	static final String MODUL = "dsg_order_printTemplateDefineModul";

	@BeforeClass
	public static void tables() throws Exception {
		ListPageTest.defineDesignerTables();
		// Regeneration runs only while the print bill is missing, so later runs on the same
		// database keep its templates.
		if (Api.sb("select id from xt_bills where id='dsg_order_printBill'").length == 0) {
			// 表设为可打印后重新生成单据，得到打印单据 dsg_order_printBill
			Api.ub("update xt_tables set printbz='1' where id='dsg_order'");
			Serve.autoReCreatBill(request("tableName", "dsg_order"));
			// 默认 Word 模板按 emadmin/jsp/print/config.dat 生成：标题、主表各项为 [项目名] 替换项
			String doc = Api.sb("select main_area_template from xt_print_template where modul_id='dsg_order_printBillModul' and title='默认模版'")[0];
			// Word writes non-ASCII text as numeric character references, so the title and field
			// name are compared in that form.
			assertTrue(doc, doc.contains(entities("设计订单")) && doc.contains("[" + entities("客户名称") + "]"));
		}
	}

	/**
	 * Turns each UTF-16 char into a decimal character reference, for example "ab" → "&#97;&#98;".
	 * This matches how the mht templates encode Chinese.
	 */
	static String entities(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			b.append("&#").append((int) c).append(';');
		return b.toString();
	}

	/** 上传一个 Word 另存的 mht 模板（中文按 &#n; 写出），其中 [字段标题] 为替换项 */
	@SuppressWarnings("unchecked")
	static Map<String, String> upload(String method, String id, String title, String body) throws Exception {
		// A minimal mht body: the field titles in square brackets are what the service replaces
		// with column values.
		String file = "MIME-Version: 1.0\r\nContent-Type: text/html; charset=\"utf-8\"\r\n\r\n<html><body lang=ZH-CN>" + body
				+ "</body></html>\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Form fields posted with the file. Each upload sets is_default and is_print to 1 and
		// is_excel to 0.
		String[][] fields = { { "title", title }, { "coment", "lists" }, { "qx", "" }, { "params", "" }, { "modul_id", MODUL },
				{ "item_order", "" }, { "is_default", "1" }, { "is_print", "1" }, { "is_excel", "0" } };
		for (String[] f : fields)
			out.write(("--lists\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		// The file part comes last, and the closing boundary --lists-- ends the body.
		out.write(("--lists\r\nContent-Disposition: form-data; name=\"temp_file\"; filename=\"lists.mht\"\r\n\r\n" + file
				+ "\r\n--lists--\r\n").getBytes(StandardCharsets.UTF_8));
		// The content type is overridden so the multipart parser gets the boundary "lists" that
		// the body uses.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/emadmin/serve/Serve.doPrintTemplate") {
			@Override
			public String getContentType() {
				return "multipart/form-data; boundary=lists";
			}
		};
		request.setSession(adminSession);
		request.addParameter("method", method);
		if (id != null)
			request.addParameter("id", id);
		request.setContent(out.toByteArray());
		// Returns the service's result map; createTemp puts the new template id under "id".
		return Serve.doPrintTemplate(request);
	}

	@Test
	public void designSaveHistoryPrintBillAndList() throws Exception {
		// 单据打印模板：创建、编辑、项目、自由编辑
		assertTrue(Serve.getPrintCreateTemplate(request()).contains("template_title"));
		// Returns the new HTML template's id, which every following call uses.
		String template = Serve.savePrintTemplate(request("_mainCN", "dsg_order", "template_title", "lists模板", "width", "600", "print_type", "1"));
		assertTrue(Serve.getPrintEditTemplate(request("template_id", template)).contains("lists模板"));
		// Saving the edit returns the same id.
		assertEquals(template, Serve.saveEditPrintTemplate(request("template_id", template, "_mainCN", "dsg_order",
				"template_title", "lists模板改", "width", "650", "print_type", "1", "maincol", "2", "print_lines", "5")));
		assertTrue(Serve.getPrintTemplateItem(request("template_id", template, "area", "main", "_mainCN", "dsg_order"))
				.contains("user_je_1_item_title"));
		// item_names and item_types are parallel comma lists. Each item's title, order and print
		// flag arrive as <column>_<type>_<field>.
		Serve.savePrintTemplateItem(request("template_id", template, "area", "main", "_mainCN", "dsg_order", "item_names",
				"user_khmc,user_je", "item_types", "0,0", "user_khmc_0_item_title", "lists客户", "user_khmc_0_item_order", "10",
				"user_khmc_0_is_print", "1", "user_je_0_item_title", "lists金额", "user_je_0_item_order", "20", "user_je_0_is_print", "1"));
		String html = Serve.getFreePrintEditTemplate(request("template_id", template));
		assertTrue(html.contains("lists客户:") && html.contains("lists金额:") && html.contains("width: 650"));
		Serve.saveFreeEditPrintTemplate(request("template_id", template, "template", "<div>lists自由</div>"));
		assertEquals("<div>lists自由</div>", Serve.getFreePrintEditTemplate(request("template_id", template)));
		// Deleting returns "sys" and also removes the template's items.
		assertEquals("sys", Serve.delBillPrintTemplate(request("currentTemplate", template)));
		assertEquals(0, Api.sb("select id from xt_bills_template_item where template_id='" + template + "'").length);
		// The id names the table; the HTML is stored on that table's generated print bill.
		Serve.savePrintBillTemplate(request("id", "dsg_order", "template", "<div>lists单据</div>"));
		assertEquals("<div>lists单据</div>", Api.sb("select bill_template from xt_bills where id='dsg_order_printBill'")[0]);
		assertEquals("表样式不存在！", ListPageTest.message(() -> Serve.savePrintBillTemplate(request("id", "lists_none", "template", "x"))));

		// Word 打印模板：上传、按它打印单据、改版（旧版入历史）、还原、删除历史、启用、删除
		Map<String, String> saved = upload("createTemp", null, "listsA",
				"<p>DSG [" + entities("客户名称") + "] / [" + entities("金额") + "]</p>");
		String id = saved.get("id");
		// The placeholders [客户名称] and [金额] are resolved to their columns and recorded as the
		// columns the template needs.
		assertEquals("dsg_order.user_khmc,dsg_order.user_je", Api.sb("select require_db_main_cols from xt_print_template where id='" + id + "'")[0]);
		String[] printed = Serve.getBillPrintTemplate(request("modul_id", MODUL, "template_id", id, "id", "lst03"), "print");
		// Worked example: lst03 has customer 客户03 and amount 3×10+0.5 = 30.50. Both are written
		// back as character references.
		assertTrue(printed[1].contains("DSG " + entities("客户03") + " / " + entities("30.50")));
		assertEquals("打印模版发生异常情况,请传入打印模版的ID号!", ListPageTest.message(() -> Serve.getBillPrintTemplate(request("modul_id", MODUL), "print")));
		// Editing replaces the content and title, and puts the listsA version into history.
		upload("editTemp", id, "listsB", "<p>DSG2 [" + entities("金额") + "]</p>");
		assertTrue(Serve.getCurrentTemplateHTML(request("id", id, "type", "getCurrentTemp")).contains("DSG2"));
		String history = Api.sb("select id from xt_print_template_history where template_id='" + id + "' and title='listsA'")[0];
		assertTrue(String.join("", Serve.getCurrentPrint(request("id", id, "type", "getEduction", "modul_id", MODUL))).contains("listsA"));
		// Restoring brings listsA back and puts listsB into history, which the next lookup depends
		// on.
		assertEquals("还原成功!", ((Map<?, ?>) Serve.reductionPrintTemplate(request("id", history, "modul_id", MODUL))).get("message"));
		assertEquals("listsA", Api.sb("select title from xt_print_template where id='" + id + "'")[0]);
		String older = Api.sb("select id from xt_print_template_history where template_id='" + id + "' and title='listsB'")[0];
		assertEquals("删除成功!", ((Map<?, ?>) Serve.deletePrintTemplateHistory(request("id", older, "modul_id", MODUL))).get("message"));
		// A second delete of the same history row fails with this message.
		assertEquals("可能该记录已经被删除,请查证后重试!", ListPageTest.message(() -> Serve.deletePrintTemplateHistory(request("id", older, "modul_id", MODUL))));
		Serve.changeEnabled(request("id", id, "enabled", "1", "modul_id", MODUL));
		String enabled = Api.sb("select enabled from xt_print_template where id='" + id + "'")[0];
		// Passing back the value just read still changes the flag, so the call switches it rather
		// than storing the value sent.
		Serve.changeEnabled(request("id", id, "enabled", enabled, "modul_id", MODUL));
		assertTrue(!enabled.equals(Api.sb("select enabled from xt_print_template where id='" + id + "'")[0]));
		// The replacement list names each main-table field title in brackets, joined by 、.
		assertTrue(Serve.getPrintTemplateReplaceData(request("modul_id", MODUL)).contains("[客户名称]、[订单日期]、[金额]"));
		Serve.deletePrintTemplate(request("id", id, "modul_id", MODUL));
		assertEquals(0, Api.sb("select id from xt_print_template where id='" + id + "'").length);

		// 打印列表：当前页与全部
		ListPageTest.list("clear_user_order", "1", "start_page", "2", "sum_count", "25", "keyword", "客户", "is_reopen", "1",
				"selectitem", "dsg_order_list_user_khmc", "selectitem", "dsg_order_list_user_je");
		// The list call above rendered page 2 of the orders. The newest xt_sql_bak row is taken as
		// the id of the query it recorded.
		String sqlId = Api.sb("select top 1 id from xt_sql_bak order by id desc")[0];
		assertTrue(Serve.getPrintListIndexResult(request("modul_id", "dsg_order_listPrintModul", "tempSqlId", sqlId))
				.contains("current_list_print.jsp?modul_id=dsg_order_listPrintModul&tempSqlId=" + sqlId));
		String current = Serve.currentListPrint(request("modul_id", "dsg_order_listPrintModul", "tempSqlId", sqlId));
		// The current-page print repeats page 2 (05 to 01), while the all-rows print covers 25
		// through 01.
		assertTrue(current.contains("客户05") && current.contains("客户01") && !current.contains("客户06"));
		String all = Serve.allListPrint(request("modul_id", "dsg_order_listPrintModul", "tempSqlId", sqlId));
		assertTrue(all.contains("客户25") && all.contains("客户01"));
	}
}

/*
 * Exports, imports and Excel-defined exports for the dsg_order list. A list page opened through
 * ListPageTest.list saves its query in xt_sql_bak, and that newest id is passed as tempSqlId to
 * every export, so they all run the same query: keyword 客户, page 2, 25 rows in total. Helpers
 * build an .xls in memory, wrap it in a hand-built multipart POST, and read the first sheet of a
 * response. Imported orders are deleted at the end.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Job 13：列表导出 Excel（当前页、全部）、导入模板、导入、Excel 定义业务的导出与批次删除 */
public class ExcelListTest extends ServeTestBase {

	@BeforeClass
	public static void tables() throws Exception {
		ListPageTest.defineDesignerTables();
	}

	/**
	 * Parses the response body as an HSSF workbook and returns sheet 0. A body that is not an .xls
	 * makes it throw.
	 */
	static HSSFSheet sheet(MockHttpServletResponse response) throws Exception {
		return new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
	}

	/**
	 * Row and column are zero-based. A missing row or cell throws a NullPointerException instead
	 * of returning empty.
	 */
	static String cell(HSSFSheet sheet, int row, int col) {
		return sheet.getRow(row).getCell(col).toString();
	}

	/** 以 multipart 上传一个文件（myfile），模块号放在地址参数里 */
	static MockHttpServletRequest upload(String fileName, byte[] content) throws Exception {
		// The body holds one part named myfile, delimited by the boundary "lists". That boundary
		// must match the one returned by getContentType below.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--lists\r\nContent-Disposition: form-data; name=\"myfile\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write("\r\n--lists--\r\n".getBytes(StandardCharsets.UTF_8));
		// spring-web（MediaType）不在测试类路径上，内容类型不经 setContentType 设置
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/emadmin/serve/Serve.doImport") {
			@Override
			public String getContentType() {
				return "multipart/form-data; boundary=lists";
			}
		};
		// The module id goes in as a parameter because the body carries only the file.
		request.setSession(adminSession);
		request.addParameter("modul_id", "dsg_order_importModul");
		request.setContent(body.toByteArray());
		return request;
	}

	/**
	 * Every cell is written as a string, the header row included.
	 */
	static byte[] workbook(String[][] rows) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet("设计订单");
		for (int i = 0; i < rows.length; i++) {
			Row r = s.createRow(i);
			for (int j = 0; j < rows[i].length; j++)
				r.createCell(j).setCellValue(rows[i][j]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	@Test
	public void exportImportAndDefinedExport() throws Exception {
		ListPageTest.list("clear_user_order", "1", "start_page", "2", "sum_count", "25", "keyword", "客户", "is_reopen", "1",
				"selectitem", "dsg_order_list_user_khmc", "selectitem", "dsg_order_list_user_je");
		// Takes the most recent saved query, expected to be the one the list call just stored.
		String sqlId = Api.sb("select top 1 id from xt_sql_bak order by id desc")[0];
		assertTrue(Serve.getListExportExcelIndexResult(request("modul_id", "dsg_order_listExportExcelModul",
				"tempSqlId", sqlId)).contains("all_export_execel.jsp?modul_id=dsg_order_listExportExcelModul&tempSqlId=" + sqlId));
		MockHttpServletResponse current = new MockHttpServletResponse();
		Serve.currentExportExcel(request("modul_id", "dsg_order_listExportExcelModul", "tempSqlId", sqlId), current);
		HSSFSheet sheet = sheet(current);
		// Exports of the list have two header rows, and getLastRowNum is zero-based. That gives 2
		// + 5 rows for the current page and 2 + 25 for all rows.
		assertEquals(2 + 5, sheet.getLastRowNum() + 1);
		assertEquals("客户05", cell(sheet, 2, 1));
		MockHttpServletResponse all = new MockHttpServletResponse();
		Serve.AllExportExcel(request("modul_id", "dsg_order_listExportExcelModul", "tempSqlId", sqlId), all);
		sheet = sheet(all);
		assertEquals(2 + 25, sheet.getLastRowNum() + 1);
		assertEquals("客户25", cell(sheet, 2, 1));

		MockHttpServletResponse template = new MockHttpServletResponse();
		Serve.createImportExcelTemplate(request("modul_id", "dsg_order_importModul"), template);
		sheet = sheet(template);
		// The template header has nine columns: five of dsg_order, the foreign key 主表编号, and three
		// of the sub table. It is reused as the first row of the import.
		String[] header = new String[9];
		for (int i = 0; i < 9; i++)
			header[i] = cell(sheet, 0, i);
		assertEquals("客户名称,订单日期,金额,状态,备注,主表编号,商品名称,数量,单价", String.join(",", header));
		assertEquals("该表单的Excel模块定义出现异常情况，请检查!", ListPageTest.message(() ->
				Serve.createImportExcelTemplate(request("modul_id", "lists_none"), new MockHttpServletResponse())));

		// Each row creates an order and one sub row, with 主表编号 left blank. Status 新建 is stored as
		// code 0001, and the amount with eight decimals.
		Serve.doImport(upload("lists.xls", workbook(new String[][] { header,
				{ "lists导入A", "2026-11-01", "12.5", "新建", "imp", "", "lists螺丝", "2", "1.5" },
				{ "lists导入B", "2026-11-02", "7", "完成", "imp", "", "lists螺母", "3", "2" } })));
		assertEquals("lists导入A 12.50000000 0001", String.join(" ", Api.sb(
				"select user_khmc,user_je,user_zt from dsg_order where user_khmc='lists导入A'")));
		assertEquals("3", Api.sb("select s.user_sl from dsg_order_sub s join dsg_order m on s.user_zbbh=m.id where m.user_khmc='lists导入B'")[0]);
		// doImport throws checked exceptions, so the lambda rethrows the same message unchecked
		// for ListPageTest.message. A workbook without the 商品名称 column is refused.
		assertTrue(ListPageTest.message(() -> {
			try {
				Serve.doImport(upload("lists.xls", workbook(new String[][] { { "客户名称", "金额" }, { "lists导入C", "1" } })));
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}).contains("当前模板中缺少【商品名称】列，请确认后再导入！"));
		// A .txt upload is refused as not being Excel.
		assertEquals("上传的文件不是EXCEL文件!", ListPageTest.message(() -> {
			try {
				Serve.doImport(upload("lists.txt", "abc".getBytes()));
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}));
		// The refused upload with lists导入C left no order behind.
		assertEquals(0, Api.sb("select id from dsg_order where user_khmc='lists导入C'").length);

		// Excel 定义的业务（两列）按列表的查询导出全部
		Api.ub("delete from xt_excel_define where id='lists_xd'\r\ndelete from xt_excel_define_colume where fid='lists_xd'\r\n"
				+ "insert into xt_excel_define (id,gswj,name,table_name) values ('lists_xd','','lists订单','dsg_order')\r\n"
				+ "insert into xt_excel_define_colume (id,fid,row_index,colume_name,display_name,colume_type,decimal_num,is_option) values ('lists_xd1','lists_xd',1,'user_khmc','客户名称','1','0','0')\r\n"
				+ "insert into xt_excel_define_colume (id,fid,row_index,colume_name,display_name,colume_type,decimal_num,is_option) values ('lists_xd2','lists_xd',2,'user_je','金额','2','2','0')");
		MockHttpServletResponse defined = new MockHttpServletResponse();
		Serve.excelDefineAllExportExcel(request("modul_id", "dsg_order_listModul", "tempSqlId", sqlId), defined);
		sheet = sheet(defined);
		assertEquals("客户名称 金额", cell(sheet, 0, 0) + " " + cell(sheet, 0, 1));
		// Defined exports have a single header row. That gives 1 + 25 rows for all and 1 + 5 for
		// the current page.
		assertEquals(1 + 25, sheet.getLastRowNum() + 1);
		defined = new MockHttpServletResponse();
		Serve.excelDefineCurrentExportExcel(request("modul_id", "dsg_order_listModul", "tempSqlId", sqlId), defined);
		sheet = sheet(defined);
		assertEquals("客户名称 金额", cell(sheet, 0, 0) + " " + cell(sheet, 0, 1));
		assertEquals(1 + 5, sheet.getLastRowNum() + 1); // 当前页：第 2 页
		// Without a selection, the batch delete answers with this message.
		assertEquals("按选择删除的批次", ListPageTest.message(() ->
				Serve.excelDefineDoDeleteBatch(request("modul_id", "dsg_order_listModul"), new MockHttpServletResponse())));
		// 导入的单据不留给其他测试
		Api.ub("delete from dsg_order_sub where user_zbbh in (select id from dsg_order where user_khmc like 'lists导入%')\r\n"
				+ "delete from dsg_order where user_khmc like 'lists导入%'");
	}
}

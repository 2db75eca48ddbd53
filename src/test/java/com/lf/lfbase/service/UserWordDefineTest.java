/*
 * Checks the user-defined document designers. A Word definition's template is scanned for
 * bracketed field names, which become column rows, and a repeated name is refused. An Excel
 * definition reads the header row of an uploaded .xls, creates a business table from it, and
 * imports rows, then supports more batches, deleting a batch and clearing the definition. writeXls
 * builds the spreadsheets both Excel steps read.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.db.QueryUtil;

/**
 * Job 23（用户 Word 定义）：从 Word 模板中的 [列名] 读出业务列，重复的列名给出提示，删除定义连同它的列。
 */
public class UserWordDefineTest extends ServeTestBase {

	@Test
	public void readColumnsFromTemplateAndDelete() {
		// Two definitions are inserted. The first has three fields, one of them with tags inside
		// its brackets; the second repeats the same name twice.
		Api.ub("insert into xt_uword_define (id,name,father_table_name,word_template,cxgw,sjwhgw,reg_db_script_id,jlbz,shbz,table_name,hzbz) values "
				+ "('uwd_leave','设计请假单','','<p>请假人：[请假人] 天数：[请假天数]</p><p>事由：[<b>事由</b>]</p>','','','','1','0','','0'), "
				+ "('uwd_twice','设计出差单','','<p>[出差人] [出差人]</p>','','','','1','0','','0')");

		String html = Serve.getUserWordDefineSet(request("id", "uwd_leave"));
		assertTrue(html, html.contains("请假天数") && html.contains("colume_type_"));
		// Column names come back in template order by row_index, each with the wus_ prefix. The
		// tagged [<b>事由</b>] still gives the plain display name 事由, so tags inside the brackets
		// are dropped.
		assertArrayEquals(new String[] { "wus_qjr", "请假人", "wus_qjts", "请假天数", "wus_sy", "事由" },
				QueryUtil.query("select colume_name,display_name from xt_uword_define_colume where fid = 'uwd_leave' order by row_index"));

		try {
			Serve.getUserWordDefineSet(request("id", "uwd_twice"));
			fail("a repeated column name is refused");
		} catch (Exception e) {
			assertEquals("你定义的列名称[出差人]重复了！", e.getMessage());
		}

		Serve.userWordDefineDelete(request("id", "uwd_leave"));
		assertEquals("0", QueryUtil.query("select count(*) from xt_uword_define where id = 'uwd_leave'")[0]);
		assertEquals("0", QueryUtil.query("select count(*) from xt_uword_define_colume where fid = 'uwd_leave'")[0]);
	}

	/**
	 * Writes the first three cells of each row as strings to a new sheet, replacing the whole
	 * file, so every row must have at least three entries. getRowNum() of the row just created
	 * equals i.
	 */
	private static void writeXls(File xls, String[][] cells) throws Exception {
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			HSSFSheet sheet = wb.createSheet();
			for (int i = 0; i < cells.length; i++)
				for (int j = 0, n = sheet.createRow(i).getRowNum(); j < 3; j++) sheet.getRow(n).createCell(j).setCellValue(cells[i][j]);
			wb.write(out);
		}
	}

	/** Excel 定义集：按上传的 .xls 建业务表（带系统字段），导入各行；不允许空的列有空值时给出提示 */
	@Test
	public void excelDefineSetCreatesTableAndImports() throws Exception {
		// The definition's gswj names only the file, uwd_excel.xls; the test places it under
		// upload in AppConfig.cachedPrimary.
		File xls = new File(AppConfig.cachedPrimary, "upload/uwd_excel.xls");
		xls.getParentFile().mkdirs();
		// A header row and two data rows. The 备注 cell of the first data row, which is spreadsheet
		// row 2, is empty.
		writeXls(xls, new String[][] { { "品名", "数量", "备注" }, { "钢板", "3", "" }, { "钢管", "4", "急" } });
		Api.ub("insert into xt_excel_define (id,name,gswj,cxgw,sjwhgw,table_name) values ('uwd_excel','设计库存','uwd_excel.xls','','','')");
		try {
			assertTrue(Serve.getExcelDefineSet(request("id", "uwd_excel")).contains("备注"));
			String bz = QueryUtil.query("select id from xt_excel_define_colume where fid = 'uwd_excel' and display_name = '备注'")[0];
			try {
				// Marking 备注 required through is_required_ plus its column id makes row 2 fail the
				// import.
				Serve.saveExcelDefineSet(request("id", "uwd_excel", "is_required_" + bz, "1"));
				fail("an empty required cell is refused");
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("第2行的[备注]为空了"));
			}
			// Saving without the required flag creates the table, stores its name in table_name
			// and imports both rows; lrr is a system field that comes back as "1".
			Serve.saveExcelDefineSet(request("id", "uwd_excel"));
			String table = QueryUtil.query("select table_name from xt_excel_define where id = 'uwd_excel'")[0];
			assertArrayEquals(new String[] { "钢板", "3", "1", "钢管", "4", "1" },
					QueryUtil.query("select exb_pm, exb_sl, lrr from " + table + " order by exb_sl"));
			// 第二批导入（Excel 定义的业务表）、标题不对的文件、按批次删除、清除定义
			String modul = QueryUtil.query("select top 1 id from xt_modul where table_name = '" + table + "'")[0];
			writeXls(xls, new String[][] { { "品名", "数量", "备注" }, { "角钢", "5", "二批" } });
			// add_type "1" adds 角钢 as a second batch next to the first two rows.
			Serve.excelDefineDoImport(request("modul_id", modul, "gswj", "uwd_excel.xls", "add_type", "1"), null);
			assertEquals("5", QueryUtil.query("select exb_sl from " + table + " where exb_pm = '角钢'")[0]);
			// The header 名称 replaces 品名, so the error names 品名 as the missing title.
			writeXls(xls, new String[][] { { "名称", "数量", "备注" }, { "扁钢", "6", "" } });
			try {
				Serve.excelDefineDoImport(request("modul_id", modul, "gswj", "uwd_excel.xls", "add_type", "1"), null);
				fail("a file with other titles is refused");
			} catch (Exception e) {
				assertEquals("[品名]在上传文件的第一行中不存在，你上传文件的格式不正确，请重新上传！", e.getMessage());
			}
			// Each imported row records its batch in the column named after the table plus _ph.
			// Deleting 角钢's batch leaves the first two rows.
			String ph = QueryUtil.query("select " + table + "_ph from " + table + " where exb_pm = '角钢'")[0];
			Serve.excelDefineDoDeleteBatch(request("modul_id", modul, "delete_ph", ph), null);
			assertEquals("2", QueryUtil.query("select count(*) from " + table)[0]);
			// Clearing empties table_name and removes the definition's column rows.
			Serve.excelDefineClear(request("id", "uwd_excel"));
			assertEquals("", QueryUtil.query("select table_name from xt_excel_define where id = 'uwd_excel'")[0]);
			assertEquals("0", QueryUtil.query("select count(*) from xt_excel_define_colume where fid = 'uwd_excel'")[0]);
		} finally {
			xls.delete();
		}
	}
}

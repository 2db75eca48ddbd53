/*
 * Turns uploaded and database data into spreadsheet form in both directions. Most methods hand a
 * sheet cell to ExcelCellReader and sometimes trim the result. Two lookups turn a user account or
 * name, or a department name, into a row id with a single-column query. doImport reads one cell of
 * an uploaded legacy workbook. export builds a table-specific query and header row, rewrites coded
 * values as display labels through OptionSourceService, and streams a jxl workbook straight into
 * the HTTP response.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.ExcelCellReader;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.SmsClient;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import lombok.SneakyThrows;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * All members are static, so the class holds no state between calls.
 */
public class ExcelService {

	/**
	 * Returns the parsed multipart fields keyed by form field name; doImport reads the "myfile"
	 * entry from the same kind of map.
	 */
	public static Map initUpload(HttpServletRequest request) {
		return SmsClient.parseUploadRequest(request);
	}

	/**
	 * Each HSSFSheet method has a generic Sheet overload, so legacy and newer workbook types can
	 * be read through one call site.
	 */
	public static String getSheetValueType(HSSFSheet sheet, int nrow, int ncel) {
		return ExcelCellReader.detectCellKind(sheet, nrow, ncel);
	}

	public static String getSheetValueType(Sheet sheet, int nrow, int ncel) {
		return ExcelCellReader.detectCellKind(sheet, nrow, ncel);
	}

	public static String getSheetValueNoSpace(HSSFSheet sheet, int nrow, int ncel) {
		return ExcelCellReader.getTrimmedCellString(sheet, nrow, ncel);
	}

	/**
	 * Unlike the HSSFSheet overload, which uses the reader's own trimmed call, this one trims the
	 * plain cell string here.
	 */
	public static String getSheetValueNoSpace(Sheet sheet, int nrow, int ncel) {
		return ExcelCellReader.getCellString(sheet, nrow, ncel).trim();
	}

	/**
	 * The cellstyle argument is passed through unchanged to the reader, which decides how it
	 * shapes the text.
	 */
	public static String getCellValue(HSSFSheet sheet, int nrow, int ncel, String cellstyle) {
		return ExcelCellReader.getFormattedCellString(sheet, nrow, ncel, cellstyle).trim();
	}

	public static String getCellValue(Sheet sheet, int nrow, int ncel, String cellstyle) {
		return ExcelCellReader.getFormattedCellString(sheet, nrow, ncel, cellstyle).trim();
	}

	public static String getCellValueForNumber(HSSFSheet sheet, int nrow, int ncel, String cellstyle) {
		return ExcelCellReader.getNormalizedCellText(sheet, nrow, ncel, cellstyle).trim();
	}

	public static String getCellValueForNumber(Sheet sheet, int nrow, int ncel, String cellstyle) {
		return ExcelCellReader.getNormalizedCellText(sheet, nrow, ncel, cellstyle).trim();
	}

	/**
	 * No trim is applied, so leading and trailing spaces from the cell are kept.
	 */
	public static String getSheetValueHaveSpace(HSSFSheet sheet, int nrow, int ncel) {
		return ExcelCellReader.getCellString(sheet, nrow, ncel);
	}

	public static String getSheetValueHaveSpace(Sheet sheet, int nrow, int ncel) {
		return ExcelCellReader.getCellString(sheet, nrow, ncel);
	}

	public static int getSheetNumValue(HSSFSheet sheet, int nrow, int ncel) {
		return ExcelCellReader.getCellInt(sheet, nrow, ncel);
	}

	public static int getSheetNumValue(Sheet sheet, int nrow, int ncel) {
		return ExcelCellReader.getCellInt(sheet, nrow, ncel);
	}

	public static double getSheetDoubleValue(HSSFSheet sheet, int nrow, int ncel) {
		return ExcelCellReader.getCellDouble(sheet, nrow, ncel);
	}

	public static double getSheetDoubleValue(Sheet sheet, int nrow, int ncel) {
		return ExcelCellReader.getCellDouble(sheet, nrow, ncel);
	}

	/**
	 * The result comes from isCellValid, not from parsing the cell as a double.
	 */
	public static boolean checkSheetDoubleValue(HSSFSheet sheet, int nrow, int ncel) {
		return ExcelCellReader.isCellValid(sheet, nrow, ncel);
	}

	public static boolean checkSheetDoubleValue(Sheet sheet, int nrow, int ncel) {
		return ExcelCellReader.isCellValid(sheet, nrow, ncel);
	}

	/**
	 * Matches the value against both the account column and the name column, so a name equal to
	 * another user's account can match either row.
	 */
	public static String getYhIdByZhangHaoOrName(String zhanghaoOrName) {
		if (!TextUtils.isBlank(zhanghaoOrName)) {
			// double single quotes so the value stays inside the SQL literal
			String escaped = zhanghaoOrName.replace("'", "''");
			String sql = "select id from xt_yh where zhanghao = '"
					+ escaped + "' or name = '" + escaped + "'";
			String[] returnVal = QueryUtil.query(sql);
			// Only the first value returned is used; with several matching rows, the one the
			// database lists first wins.
			if (returnVal != null && returnVal.length > 0) {
				return returnVal[0];
			}
		}

		// An empty string stands for both blank input and no match.
		return "";
	}

	/**
	 * Lookup is by exact department name; escaping and the empty-string result work as in the user
	 * lookup above.
	 */
	public static String getBmIdByBmName(String bmName) {
		if (!TextUtils.isBlank(bmName)) {
			// double single quotes so the value stays inside the SQL literal
			String escaped = bmName.replace("'", "''");
			String sql = "select id from xt_bm where name = '" + escaped + "'";
			String[] returnVal = QueryUtil.query(sql);
			if (returnVal != null && returnVal.length > 0) {
				return returnVal[0];
			}
		}

		return "";
	}

	@SneakyThrows
	@SuppressWarnings("unused")
	public static void doImport(HttpServletRequest request) {
		Map fields = SmsClient.parseUploadRequest(request);
		FileItem file = (FileItem) fields.get("myfile");

		// A zero-size upload skips all parsing, so the method returns without doing anything.
		if (file.getSize() > 0) {
			InputStream in = file.getInputStream();
			POIFSFileSystem fs = new POIFSFileSystem(in);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			int sheetNum = wb.getNumberOfSheets();

			// 取出指定sheet的内容
			HSSFSheet sheet = wb.getSheetAt(0);
			// Row index 2 and cell index 1 are zero-based, so this is the third row, second
			// column; an empty row or cell there gives null.
			HSSFRow row = sheet.getRow(2);
			HSSFCell cell = row.getCell((short) 1);
			HSSFRichTextString value = cell.getRichStringCellValue();
			// The cell text is printed only when debug output is on; nothing else is done with it.
			if (Api.getDebugStatus()) {
				System.out.println(value.getString());
			}

		}
	}
	/**
	 * Picks the sheet title, header labels and SELECT for tblname, then writes one header row and
	 * one spreadsheet row per result record.
	 */
	@SneakyThrows
	@SuppressWarnings({ "null", "unused" })
	public static void export(String tblname, HttpServletRequest request, HttpServletResponse response) {
		String sheetName = "";
		String[] tmp = null;// 标题
		String sql = null;
		// Case is ignored when choosing the table here, but the conversion steps below compare
		// with equals.
		if (tblname.equalsIgnoreCase("kh_yxkh")) {
			sheetName = "意向客户档案";
			tmp = new String[]{"客户名称*", "客户类型", "公司电话", "联系人*", "性别", "移动电话", "邮箱", "MSN/(QQ)", "公司传真",
					"地区", "邮编", "地址", "客户需求", "答复内容", "最新报价", "下次联系日期", "是否重点跟踪", "跟踪状态", "客户来源", "销售代表", "备注"};
			// The SELECT lists one column for each header, in the same order, because cell j of a
			// record is written under header j.
			sql = "select a.khjc,a.khlx,a.lxdh,b.xm,b.xb,b.yddh,b.email,b.msn,a.gscz,a.dq,a.yb,a.gsdz,a.khxq,a.dfnr,"
					+ "a.zxbj,a.xclxrq,a.sfzdgz,a.gzzt,a.khly,a.ywy_mc,a.bz";
			sql += " from  kh_yxkh a left join kh_yxkh_lxr b on a.id=b.kh_yxkh_id";
			// Keeps only the contact with the lowest id for each customer, plus customers with no
			// contact at all, so each customer gives one row.
			sql += " where (b.id in (select top 1 id from kh_yxkh_lxr where kh_yxkh_id=a.id order by id) or b.xm is null)";
			sql += " order by a.khjc";
			
		} else if (tblname.equalsIgnoreCase("kh_da")) {
			sheetName = "客户档案";
			tmp = new String[]{"客户名称*", "客户类型*", "公司电话","联系人*", "性别", "移动电话", "邮箱", "MSN/(QQ)", "公司传真",
					"公司网址", "地区", "邮编", "地址", "公司邮箱", "开户银行", "银行账号","税号","客户级别", // 18
					"客户来源", "公司性质", "行业", "主营业务", "公司规模", "公司法人", "信用等级", //7
					"建立日期", "销售代表", "备注" };//3
			
			sql = "select a.khjc,a.khlx,a.lxdh,b.xm,b.xb,b.yddh,b.email,b.msn,a.gscz,a.gswz,a.dq,a.yb,a.gsdz,a.email,a.khh,a.gszh,a.sh,";
			sql += "a.khjb,a.khly,a.gsxz,a.hy,a.zyyw,a.gsgm,a.fddbr,a.xydj,a.jlrq,a.ywy_mc,a.bz";	
			sql += " from  kh_da a left join kh_da_lxr b on a.id=b.kh_id";
			sql += " where a.id<>'00000000' and (b.id in (select top 1 id from kh_da_lxr where kh_id=a.id order by id) or b.xm is null)";
			sql += " order by a.khjc";
			

		} else if (tblname.equalsIgnoreCase("jc_chda")) {
			sheetName = "货品档案";
			tmp = new String[]{"货品编码*", "货品名称*", "货品分类*", "原编号", "规格型号*", "计价单位*",
					"大包装单位", "包装换算率*", "计价方式", "税率", "成本价", "销售价", "产地", "品牌", "生产商", "备注",
					"是否批次管理", "是否有效期管理" };
			sql = "select chbm,chmc,chlx,ybm,ggxh,jldw,bzdw,hsl,jjfs,sl,ckcbj,cklsj,cd,chpp,scs,bz,xt_cpfz_sfpcgl,xt_cpfz_sfbzqgl from jc_chda";
			sql += " order by chbm";
			
		} else if (tblname.equalsIgnoreCase("gys_da")) {
			sheetName = "供应商档案";
			tmp = new String[]{"供应商名称*", "供应商类型*", "地址", "联系人*", "部门", "职务", "联系电话*",
					"手机", "MSN/QQ", "邮箱", "公司传真", "公司网址", "开户银行", "银行账号", "税号", "负责人", "备注" };
			sql = "select gysjc,gyslx,gsdz,lxr,bm,zw,lxdh,sj,msn,email,gscz,gswz,khh,gszh,sh,ywy_mc,bz from gys_da";
			sql += " order by gysjc";			
		}else{
			// Any other table name writes nothing to the response.
			return;
		}
		
		//取出数据
		String[]  res=QueryUtil.query(sql);
		// The query returns all records as one flat array; with no records nothing is written.
		if(res==null || res.length==0)return;
		
		// The workbook writes directly to the response output stream, so no content type or file
		// name header is set here.
		WritableWorkbook wwb = Workbook.createWorkbook(response.getOutputStream());
		try {
			WritableFont f10 = new WritableFont(WritableFont
					.createFont("宋体"), 10);
			WritableCellFormat fnormal = new WritableCellFormat(f10);
			WritableCellFormat fcenter= new WritableCellFormat(f10);
			fnormal.setWrap(false);
			fcenter.setWrap(false);
			// Headers use the centred format and data cells the plain one; both use 10-point text
			// with wrapping off.
			fcenter.setAlignment(Alignment.CENTRE);

			
			WritableSheet sh = wwb.createSheet(sheetName, 0);	

			//标题
			for(int j=0;j<tmp.length;j++) sh.addCell(new Label(j, 0, tmp[j], fcenter));
	
			//数据
			for (int i = 0,irow=1; i < res.length; i += tmp.length,irow++) {
				// i moves forward by the header count; with 21 headers, spreadsheet row 1 takes
				// res[0..20] and row 2 takes res[21..41].
				for (int j = 0; j < tmp.length; j++) {	
					// With equals, a table name given in different case still gets headers and
					// data but keeps the raw codes unconverted.
					if (tblname.equals("kh_yxkh")) {
						if (j == 1) res[i + j] = OptionSourceService.getOptionLabel("jc_khfl", res[i + j]);

						// A blank gender stays blank; code "001" gets the first label and any
						// other non-blank code gets the second.
						if (j == 4 && res[i + j].trim().length() != 0)
							res[i + j] = (res[i + j].equals("001")) ? "男" : "女";
								
						if (j == 9) res[i + j] = OptionSourceService.getOptionLabel("dm_dq", res[i + j]);

						if (j == 16 && res[i + j].trim().length() != 0) res[i + j] = (res[i + j].equals("1")) ? "是" : "否";
						
						if (j == 17) res[i + j] = OptionSourceService.getOptionLabel("dm_gzzt", res[i + j]);

						if (j == 18) res[i + j] = OptionSourceService.getOptionLabel("dm_khly", res[i + j]);
					}

					if (tblname.equals("kh_da")) {

						// These assign the same labels tmp already holds, and the header row is
						// already written, so output does not change.
						tmp[1] = "客户类型*";
						tmp[4] = "性别";
						tmp[10] = "地区";
						tmp[17] = "客户级别";
						tmp[18] = "客户来源";
						tmp[19] = "公司性质";
						tmp[20] = "行业";
						tmp[22] = "公司规模";
						
						if (j == 1)
							res[i + j] = OptionSourceService.getOptionLabel("jc_khfl", res[i + j]);
										
						if (j == 4 && res[i + j].trim().length() != 0)
							res[i + j] = (res[i + j].equals("001")) ? "男" : "女";
								
						if (j == 10) res[i + j] = OptionSourceService.getOptionLabel("dm_dq", res[i + j]);
								

						if (j == 17) res[i + j] = OptionSourceService.getOptionLabel("dm_khjb", res[i + j]);
								
						if (j == 18) res[i + j] = OptionSourceService.getOptionLabel("dm_khly", res[i + j]);
								
						if (j == 19)
							res[i + j] = OptionSourceService.getOptionLabel("dm_gsxz", res[i + j]);
								
						if (j == 20) res[i + j] = OptionSourceService.getOptionLabel("dm_hy", res[i + j]);
								
						if (j == 22) res[i + j] = OptionSourceService.getOptionLabel("dm_gsgm", res[i + j]);

						if (j == 24) res[i + j] = OptionSourceService.getOptionLabel("dm_xydj", res[i + j]);						

					}

					if (tblname.equals("jc_chda")) {
						if (j == 2) res[i + j] = OptionSourceService.getOptionLabel("jc_hpfl", res[i + j]);

						// This conversion uses option source "241" rather than a named code table.
						if (j == 8) res[i + j] = OptionSourceService.getOptionLabel("241", res[i + j]);
						
						// Price, rate and conversion columns are shown with two decimals, for
						// example 3.5 becomes "3.50".
						if(j==7||j==9||j==10||j==11){
							res[i + j]=new DecimalFormat("#0.00").format(TextUtils.parseDoubleSafe(res[i + j]));
						}

						// Unlike the customer flag, an empty value here also gets the second
						// label, because only "1" is tested.
						if (j == 16 || j == 17)
							res[i + j] = (res[i + j].equals("1")) ? "是" : "否";

					}

					if (tblname.equals("gys_da")) {
						if (j == 1) res[i + j] = OptionSourceService.getOptionLabel("jc_gysfl", res[i + j]);
					}

		
					// The converted value is written back into res before output.
					sh.addCell(new Label(j, irow, res[i + j], fnormal));
				}
			}
			
		
			
			
			// write must run before close so the built sheet is actually sent to the stream.
			wwb.write();
		} catch (Exception e) {
			 e.printStackTrace();
			 throw e;
		} finally {
			// Closing in finally releases the workbook even when building or writing the sheet
			// fails.
			wwb.close();
			
		}
	}
}

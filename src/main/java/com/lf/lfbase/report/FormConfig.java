/*
 * Static helpers for query-form pages and personnel work. buildSelect wraps option HTML in a
 * select element. countGZ turns each payroll item formula into an UPDATE for one year and month.
 * uploadDKJL reads punch records from the first sheet of an uploaded workbook. Both update methods
 * collect all their SQL first and send it to UpdateUtil.executeBatch in one call. uploadDKJL
 * writes nothing when any row fails validation.
 */
package com.lf.lfbase.report;

import com.lf.lfbase.common.ExcelCellReader;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.SmsClient;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * 查询条件表单及人事考勤、工资的处理。
 */
public final class FormConfig
{
	/**
	 * 生成按控件源取选项的下拉选择框。
	 * @param sourceId 控件源ID
	 * @param name 下拉框名称
	 * @param caption 标题，为空时不显示
	 * @param value 选中的值
	 * @param other 下拉框的其他属性，如 onChange
	 */
	public static String buildSelect(String sourceId, String name, String caption, String value,
			HttpServletRequest request, String other)
	{
		// With a blank caption no label is emitted. The other argument is inserted into the
		// opening tag as raw attribute text.
		String html = TextUtils.isBlank(caption) ? "" : caption + "：";
		html += "<select name='" + name + "' " + other + ">";
		html += OptionSourceService.buildOptionList("", sourceId, request, value, "0", "0", "0");
		html += "</select> ";
		return html;
	}

	/**
	 * 计算工资：按工资项目定义 rs_gz_xmdy 中的计算公式 jsgs（用工资单的列书写，如 a01+a02-b01），
	 * 依 row_index 的顺序更新指定年月的工资单 rs_gz_gzd。
	 */
	@SneakyThrows
	public static void countGZ(HttpServletRequest request)
	{
		String nd = request.getParameter("nd");
		String yf = request.getParameter("yf");
		if (TextUtils.isBlank(nd) || TextUtils.isBlank(yf)) {
			throw new LFException("必须指定年度和月份。");
		}
		// The result is read as a flat array with two values per row: the item column, then its
		// formula. The formula becomes the SET expression, so it can use other columns of
		// rs_gz_gzd; item a03 with formula a01+a02 gives "set a03=a01+a02". Statements are built
		// in row_index order.
		String[] rs = QueryUtil.query("select xmbh,jsgs from rs_gz_xmdy where jsgs<>'' order by row_index");
		// When no item has a formula, the batch is empty.
		String[] sqls = new String[rs.length / 2];
		for (int i = 0; i < sqls.length; i++) {
			sqls[i] = "update rs_gz_gzd set " + rs[i * 2] + "=" + rs[i * 2 + 1] + " where nd='"
					+ TextUtils.escapeSingleQuote(nd) + "' and yf='" + TextUtils.escapeSingleQuote(yf) + "'";
		}
		UpdateUtil.executeBatch(sqls);
	}

	/**
	 * 上传考勤机导出的打卡记录（EXCEL，第一行为表头；第1列人员编号，第2列打卡时间 yyyy-MM-dd HH:mm），
	 * 按人员档案 rs_da 写入打卡记录 rs_kq_dkjl，同一人同一时间的记录只保留一条。
	 */
	@SneakyThrows
	public static void uploadDKJL(HttpServletRequest request)
	{
		Map fields = SmsClient.parseUploadRequest(request);
		FileItem fileItem = (FileItem) fields.get("myfile");
		// Only the file name is checked for the text xls. The content is parsed below by POI's
		// HSSF reader.
		if (fileItem == null || fileItem.getName().indexOf("xls") < 0) {
			throw new LFException("上传的文件不是EXCEL文件!");
		}
		HSSFWorkbook workbook = new HSSFWorkbook(new POIFSFileSystem(fileItem.getInputStream()));
		HSSFSheet sheet = workbook.getSheetAt(0);
		LoginUser user = LoginUser.currentUser(request);
		String errors = "";
		ArrayList sqlList = new ArrayList();
		// Row 0 is the header, and getLastRowNum is the last zero-based index, inclusive. Error
		// messages report r+1, so index 4 shows as row 5, as Excel numbers it.
		for (int r = 1; r <= sheet.getLastRowNum(); r++) {
			String rybh = ExcelCellReader.getTrimmedCellString(sheet, r, 0);
			String dksj = ExcelCellReader.getFormattedCellString(sheet, r, 1, "0").trim();
			// Rows with a blank person number are skipped without an error.
			if (TextUtils.isBlank(rybh)) {
				continue;
			}
			// 人员：id,姓名,部门id,部门名称
			String[] ry = QueryUtil.query("select a.id,a.a02,a.a08,b.name from rs_da a left join xt_bm b on b.id=a.a08 where a.a01='"
					+ TextUtils.escapeSingleQuote(rybh) + "'");
			// A row fails if no person has that number, the time has fewer than ten characters, or
			// the first ten are not a date. Every failing row is collected so all can be reported
			// together.
			if (ry.length == 0 || dksj.length() < 10 || !TextUtils.isDate(dksj.substring(0, 10))) {
				errors += "第【" + (r + 1) + "】行的人员编号或打卡时间不正确。<br>";
				continue;
			}
			// The first ten characters are the date and the trimmed rest is the time. A value
			// holding only a date gives an empty time.
			String rq = dksj.substring(0, 10);
			String sj = dksj.substring(10).trim();
			// Deleting any record for the same person, date and time before inserting keeps one
			// record when a file is uploaded again. ry[1] is the name, ry[2] the department id and
			// ry[3] the department name.
			sqlList.add("delete rs_kq_dkjl where ry_id='" + ry[0] + "' and rq='" + rq + "' and sj='" + sj + "'");
			sqlList.add("insert rs_kq_dkjl (id,rq,sj,xm,rybh,ry_id,bm,bm_id,lrbm,lrr,lrrq) values ('" + TextUtils.nextSequenceId() + "','"
					+ rq + "','" + sj + "','" + ry[1] + "','" + TextUtils.escapeSingleQuote(rybh) + "','" + ry[0] + "','" + ry[3] + "','"
					+ ry[2] + "','" + user.allowedIp + "','" + user.name + "','" + TextUtils.today() + "')");
		}
		// Throwing here, before executeBatch, means one bad row blocks the whole file.
		if (errors.length() > 0) {
			throw new LFException(errors);
		}
		UpdateUtil.executeBatch((String[]) sqlList.toArray(new String[sqlList.size()]));
	}
}

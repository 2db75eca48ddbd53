/*
 * Handlers that take bill-definition settings from HTTP request parameters and write them into the
 * xt_tables_define, xt_bills and xt_tables rows. The one exception is addItem, which only
 * delegates. Each write method builds a single SQL string, often several statements joined
 * together, and runs it with one UpdateUtil.executeUpdate call. Only after that does it clear
 * TableMetaHelper's cache and clean up the table where metadata changed, and then call
 * Serve.reloadAll. Bill rows are addressed as table name plus a suffix such as _addBill,
 * _updateBill, _detailBill or _printBill. getMenu and getTableName only read.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.bill.TableCleaner;
import com.lf.lfbase.common.ListUserScheme;
import com.lf.lfbase.common.ModulePermission;
import com.lf.lfbase.common.ModulRecord;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * 单据定制路由类
 *
 */
public class DefineService  {

	/**添加自定义项目*/
	public static void addItem(HttpServletRequest req) {
		// Unlike the other write methods here, no cache clearing or Serve.reloadAll follows this
		// call.
		ListUserScheme.addUserColumn(req);
	}

	/**修改固定项目*/
	public static void updateItem(HttpServletRequest req) {
		// Collects one update statement per submitted field, each ended by CRLF, so all of them
		// run in a single executeUpdate call.
		StringBuffer sbf = new StringBuffer();
		String tableName = req.getParameter("table_name");
		String name = null;
		for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			name = (String)e.nextElement();
			// Only names that begin with id$ mark a field. indexOf != 0 skips both names without
			// it and names that contain it later.
			if (name.indexOf("id$") != 0)
				continue;

			// The id is the text after the first $, so id$abc gives abc, and the field's other
			// parameters are read as abc_user_define_name, abc_row_index and so on. An id
			// containing ywy_mc or ywbm_mc also copies its user_define_name onto the row whose id
			// has ywy_id or ywbm_id in its place; for example, x_ywy_mc also renames x_ywy_id.
			String id = name.substring(name.indexOf("$") + 1);

			//业务员=业务员id
			if ( id.indexOf("ywy_mc")>=0)
				sbf.append(" update xt_tables_define set user_define_name='" + req.getParameter(id + "_user_define_name") + "' where id='" + id.replaceAll("ywy_mc", "ywy_id") + "' \r\n");
			//业务部门=业务部门
			if (id.indexOf("ywbm_mc") >= 0)
				sbf.append(" update xt_tables_define set user_define_name='" + req.getParameter(id + "_user_define_name") + "' where id='" + id.replaceAll("ywbm_mc", "ywbm_id") + "' \r\n");

			sbf.append("update xt_tables_define set ");
			sbf.append("user_define_name='" + req.getParameter(id + "_user_define_name") + "',");
			sbf.append("row_index='" + req.getParameter(id + "_row_index") + "'");

			// An absent parameter, such as an unchecked box, writes '0' for this flag and the ones
			// after it. is_hidden is the exception and defaults to '1'.
			if ( req.getParameter(id + "_is_required") != null)
				sbf.append(",is_required='" + req.getParameter(id + "_is_required") + "'");
			else
				sbf.append(",is_required='0'");

			if ( req.getParameter(id + "_is_required_sum") != null)//必须输入合计值
				sbf.append(",is_required_sum='" + req.getParameter(id + "_is_required_sum") + "'");
			else
				sbf.append(",is_required_sum='0'");

			if ( req.getParameter(id + "_is_hidden") != null)
				sbf.append(",is_hidden='" + req.getParameter(id + "_is_hidden") + "'");
			else
				sbf.append(",is_hidden='1'");

			if ( req.getParameter(id + "_is_add") != null)
				sbf.append(",is_add='" + req.getParameter(id + "_is_add") + "'");
			else
				sbf.append(",is_add='0'");

			if ( req.getParameter(id + "_is_update") != null)
				sbf.append(",is_update='" + req.getParameter(id + "_is_update") + "'");
			else
				sbf.append(",is_update='0'");

			if ( req.getParameter(id + "_is_detail") != null)
				sbf.append(",is_detail='" + req.getParameter(id + "_is_detail") + "'");
			else
				sbf.append(",is_detail='0'");

			if ( req.getParameter(id + "_is_print") != null)
				sbf.append(",is_print='" + req.getParameter(id + "_is_print") + "'");
			else
				sbf.append(",is_print='0'");

			if ( req.getParameter(id + "_is_list") != null)
				sbf.append(",is_list='" + req.getParameter(id + "_is_list") + "'");
			else
				sbf.append(",is_list='0'");

			sbf.append(" where id='" + id + "' \r\n");
		}
		//执行更新并删除缓存
		String sql = sbf.toString();
		// If no id$ parameters were sent, sql is empty here.
		UpdateUtil.executeUpdate(sql);
		// Caches are cleared only after the write, so the next read picks up the new column
		// settings.
		TableMetaHelper.clearCache();
		TableCleaner.cleanupTable(tableName, true);
		Serve.reloadAll();
	}

	/**
	 * Saves the add-window template. With update_other_template present, it also copies the
	 * template into the update window.
	 */
	public static void addTemplate(HttpServletRequest req) {
		String tableName = req.getParameter("table_name");
		String template = req.getParameter("template");
		String updateOtherTemplate = req.getParameter("update_other_template");    //同时更新修改窗口模板

		String sql = "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template) + "'where  id ='" + tableName + "_addBill'";
		if (updateOtherTemplate != null ){
			String template1 = template;
			String addBillId = "";
			String updateBillId = "";

			String sql1 = "SELECT area_id FROM xt_bill_area WHERE bill_id='" + tableName + "_addBill' and area_type='1'";
			String sql2 = "SELECT area_id FROM xt_bill_area WHERE bill_id='" + tableName + "_updateBill' and area_type='1'";
			String rs1[] = QueryUtil.query(sql1);
			String rs2[] = QueryUtil.query(sql2);
			// Only the first area_type 1 area of each bill is used. If either bill has none, the
			// copy is stored unchanged.
			if ( rs1 != null && rs1.length>0 && rs2 != null && rs2.length>0 ){
				// Every occurrence of the add bill's area id becomes the update bill's, so the
				// copied template points at its own area.
				addBillId = rs1[0]; updateBillId = rs2[0];
				//互换添加和更新窗口中的cont的id值
				template1 = template.replaceAll(addBillId, updateBillId);
			}

			// This is appended to the first statement, so both templates are written in the same
			// executeUpdate call.
			sql = sql + " update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template1) + "' where id ='" + tableName + "_updateBill'";
		}
	    UpdateUtil.executeUpdate(sql);
		Serve.reloadAll();
	}

	/**
	 * Mirror of addTemplate: it saves the update-window template and can copy it into the add
	 * window, replacing the update area id with the add area id.
	 */
	public static void updateTemplate(HttpServletRequest req) {
		String tableName = req.getParameter("table_name");
		String template = req.getParameter("template");
		String updateOtherTemplate = req.getParameter("update_other_template");    //同时更新添加窗口模板

		String sql = "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template) + "'where  id ='" + tableName + "_updateBill'";

		if (updateOtherTemplate != null ){
			String template1 = template;
			String addBillId = "";
			String updateBillId = "";

			String sql1 = "SELECT area_id FROM xt_bill_area WHERE bill_id='" + tableName + "_addBill' and area_type='1'";
			String sql2 = "SELECT area_id FROM xt_bill_area WHERE bill_id='" + tableName + "_updateBill' and area_type='1'";
			String rs1[] = QueryUtil.query(sql1);
			String rs2[] = QueryUtil.query(sql2);
			if ( rs1 != null && rs1.length>0 && rs2 != null && rs2.length>0 ){
				addBillId = rs1[0]; updateBillId = rs2[0];
				//互换添加和更新窗口中的cont的id值
				template1 = template.replaceAll(updateBillId, addBillId);
			}

			sql = sql + " update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template1) + "' where id ='" + tableName + "_addBill'";
		}

		UpdateUtil.executeUpdate(sql);
		Serve.reloadAll();
	}

	/**
	 * Writes only the detail-window template. No other window is touched and no cache is cleared.
	 */
	public static void detailTemplate(HttpServletRequest req) {
		String tableName = req.getParameter("table_name");
		String template = req.getParameter("template");
		String sql = "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template) + "'where  id ='" + tableName + "_detailBill'";
		UpdateUtil.executeUpdate(sql);
		Serve.reloadAll();
	}

	public static void printTemplate(HttpServletRequest req) {
		String tableName = req.getParameter("table_name");
	 	String template = req.getParameter("template");
	 	int width = TextUtils.parseIntSafe(req.getParameter("width"));
	 	int lines = TextUtils.parseIntSafe(req.getParameter("lines"));
	 	int widthOld = TextUtils.parseIntSafe(req.getParameter("width_old"));
	 	int linesOld = TextUtils.parseIntSafe(req.getParameter("lines_old"));
	 	// A zero width, however parseIntSafe arrived at it, falls back to 680.
	 	if ( width==0 ) width = 680;
	 	String sql = "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template) + "'where  id ='" + tableName + "_printBill'";

	 	// The print size in xt_tables is rewritten only when it differs from the submitted old
	 	// values. For example, with width blank (so 680), width_old 680 and equal line counts,
	 	// only the template is saved.
	 	if ( width!=widthOld || lines!=linesOld ) {
	 		sql = sql + "update xt_tables set print_cols='" + String.valueOf(width) + "',print_lines='" + String.valueOf(lines) + "' where  table_name ='" + tableName + "'";
	 	}
		UpdateUtil.executeUpdate(sql);
		// Cache cleanup follows the same condition, because only a changed xt_tables row needs it.
		if ( width!=widthOld || lines!=linesOld ) {
			TableMetaHelper.clearCache();
			TableCleaner.cleanupTable(tableName, true);
		}
		Serve.reloadAll();
	}

	/**
	 * Returns an empty string unless the advanced-version or not-simple flag is set. Each flag
	 * adds its own link cell, both carrying modul_id and _mainCN.
	 */
	public static String getMenu(HttpServletRequest req) {
		String s = "";
		String s1 = "";
		String mainTable = req.getParameter("_mainCN");
		String modulId = req.getParameter("modul_id");

		if ( ModulePermission.isAdvancedVersion() || ModulePermission.isNotSimple() ) {
			s1 = s1 +"<table width=\"800\" cellspacing=\"0\"><tr>\r\n";
			if ( ModulePermission.isNotSimple() )	 		//简单版不显示
				s1 = s1 +"<td align='center'  nowrap><a href=\"/emadmin/jsp/xtwh/yw_table/edit.jsp?modul_id="+modulId+"&_mainCN="+mainTable+"\">维护表单项目</a></td>\r\n";
			if ( ModulePermission.isAdvancedVersion() ) 	// 专业版显示
				s1 = s1 +"<td align='center'  nowrap><a href=\"/emadmin/jsp/xtwh/yw_table/add.jsp?modul_id="+modulId+"&_mainCN="+mainTable+"\">添加自定义项目</a></td>\r\n";
			s1 = s1 + "</tr></table>\r\n";
			s = s + s1;
		}
		return (s);
	}

	@SneakyThrows
	public static String getTableName(HttpServletRequest req){
		String modulId = req.getParameter("modul_id");
		ModulRecord record = ModulRegistry.getModul(modulId);
		if ( record == null ) { throw new LFException("传入模块id参数不正确!"); }
		return record.formPage;
	}
}

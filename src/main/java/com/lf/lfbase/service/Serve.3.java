package com.lf.lfbase.service;

import com.lf.lfbase.common.BillFormLoader;
import com.lf.lfbase.common.CountFavorite;
import com.lf.lfbase.common.DeptPermissionUtil;
import com.lf.lfbase.common.FilterItem;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ListFilterScheme;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class Serve {

	public static void savePrintBillTemplate(HttpServletRequest req) {
		try {
			String id = req.getParameter("id");
			String template = TextUtils.escapeSingleQuote(req.getParameter("template"));
			// 非空时同时更新该表的新增、详情、打印、修改单据样式
			String isUpdateOtherTemplate = req.getParameter("update_other_template");
			// 根据表单id(模块的id)查询表名
			String[] tableNames = QueryUtil.query("select table_name from xt_tables where id = '" + id + "'");
			String tableName = "";
			if (tableNames != null && tableNames.length > 0)
				tableName = tableNames[0];

			if (TextUtils.isBlank(tableName))
				throw new Exception("表样式不存在！");
			String tableName1 = "";
			String sql = "";
			String enter = "\r\n";
			// 是否只更新当前单据
			if (TextUtils.isBlank(isUpdateOtherTemplate)) {
				// 更新生效表单样式
				sql = tableName1 + "update xt_bills set bill_template='" + TextUtils.escapeSingleQuote(template)
						+ "' where id ='" + tableName + "_printBill' " + enter;
				// 删除原有的调整前样式
				sql = sql + " delete xt_bills_after_adjust where  id ='" + tableName + "_printBill' " + enter;
				// 备份原有的调整前样式
				sql = sql + " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills "
						+ " where id ='" + tableName + "_printBill' " + enter;
			} else {
				// 更新生效表单样式
				sql = "update xt_bills  set bill_template='" + TextUtils.escapeSingleQuote(template) + "' where id in (" 
						+ "'" + tableName + "_addBill'," 
						+ "'" + tableName + "_detailBill',"
						+ "'" + tableName + "_printBill',"
						+ "'" + tableName + "_updateBill') " + enter;
				// 删除原有的调整前样式
				sql = sql + " delete xt_bills_after_adjust where id  in (" 
						+ "'" + tableName + "_addBill'," 
						+ "'" + tableName + "_detailBill',"
						+ "'" + tableName + "_printBill',"
						+ "'" + tableName + "_updateBill') " + enter;
				// 备份原有的调整前样式
				sql = sql + " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills "
						+ " where id in (" 
						+ "'" + tableName + "_addBill'," 
						+ "'" + tableName + "_detailBill',"
						+ "'" + tableName + "_printBill',"
						+ "'" + tableName + "_updateBill') " + enter;
			}
			UpdateUtil.executeUpdate(sql);

			BillFormLoader.reload();
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	public static String yhQxResult(HttpServletRequest req) {
		return DeptPermissionUtil.userPositionRows(req);
	}

	// 按批次管理、保质期管理配置生成批次及日期输入项
	public static String getChXgsxTemplate(HttpServletRequest req) {
		String id = "";
		// rt 换行符
		String rt = "</br>";
		// sfpcgl 是否批次管理，sfbzqgl 是否保质期管理，取值 1 表示是
		String is_pcgl = req.getParameter("sfpcgl");
		String is_bzqgl = req.getParameter("sfbzqgl");
		String pc = req.getParameter("xt_cpfz_pc");
		String scrq = req.getParameter("xt_cpfz_scrq");
		String yxq = req.getParameter("xt_cpfz_yxq");
		String sxrq = req.getParameter("xt_cpfz_sxrq");
		id += "<input name=\"_subArea_num\" value=\"\" type=hidden readonly>" + "\r\n";
		// 如果是批次管理，则批次为必填项
		String pcstr = "";
		if (!TextUtils.isBlank(is_pcgl) && is_pcgl.equalsIgnoreCase("1")) {
			pcstr = id + "批&nbsp;&nbsp;次:<input type=text name=\"pc\" value=\"" + pc + "\" regName =\"批次\" "
					+ " reg = \"_r_\"  class=\"input_required\"" + "><span style=\"color:red;\">&nbsp;*</span>" + rt;
		} else {
			pcstr = id + "<input name=\"pc\" value= \"\" type=hidden readonly>";
		}
		String scrqstr = "";
		// 如果是保质期管理，则生产日期、有效日期为必填项
		if (!TextUtils.isBlank(is_bzqgl) && is_bzqgl.equalsIgnoreCase("1")) {
			// 生产日期
			scrqstr = pcstr + "生产日期:<input type=text name=\"scrq\" value=\"" + scrq + "\" regName =\"生产日期\" "
					+ " reg = \"_r__date_\"  class=\"input_required\" onclick=\"selectDate(this);\">"
					+ "<span style=\"color:red;\">&nbsp;*</span>" + rt;
			// 有效期，隐藏域
			scrqstr += "<input type=hidden readonly name=\"yxq\" value=\"" + yxq + "\" regName =\"" + "\" " + " " + rt;
			// 失效日期
			scrqstr += "有效日期:<input type=text name=\"sxrq\" value=\"" + sxrq + "\" regName =\"有效日期\" "
					+ " reg = \"_r__date_\"  class=\"input_required\" onclick=\"selectDate(this);\"> "
					+ "<span style=\"color:red;\">&nbsp;*</span>" + rt;
		} else {
			scrqstr = pcstr + "<input name=\"scrq\" value= \"\" type=hidden readonly>";
			scrqstr += "<input name=\"yxq\" value= \"\" type=hidden readonly>";
			scrqstr += "<input name=\"sxrq\" value= \"\" type=hidden readonly>";
		}
		return scrqstr;
	}

	public static String getFilterSetTemplateJsp(HttpServletRequest xtReq) {
		String filtertemplateid = xtReq.getParameter("filtertemplateid");
		return FilterItem.renderHtml(filtertemplateid, xtReq);

	}
	
	public static String saveNewFilterSetTemplate(HttpServletRequest xtReq) {
		return FilterItem.saveSelection(xtReq);

	}

	public static String getXtListFilterCollectionEditTemplate(HttpServletRequest xtReq) {
		String listId = xtReq.getParameter("list_id");
		String listjsp = xtReq.getParameter("listjsp");
		String modulId = xtReq.getParameter("modul_id");
		ListPageBuilder listPage = ListDefineCache.getDefineCopy(listId);
		listPage.init("", "", listjsp, modulId, xtReq);
		LoginUser u = LoginUser.currentUser(xtReq);
		String rtn = "\r\n";
		String r = "<table class=\"x_list_result_table\"  cellspacing=\"0\" >" + rtn;
		r += "<input  name=\"listjsp\"  type=\"hidden\"  value=\"" + listjsp + "\"  >";
		r += "<input  name=\"list_id\"  type=\"hidden\"  value=\"" + listId + "\"  >";
		r += "<input  name=\"is_reportedit\"  type=\"hidden\"  value=\"" + "1" + "\"  >";
		r += listPage.buildHiddenInputs();
		r += "<tr>" + rtn;
		r += "          <td  class='x_list_result_title_td'> 显示顺序号  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 名称  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 位置  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 操作  </td> " + rtn;
		r += "\t\t</tr>" + rtn;
		for (int i = 0; i < listPage.schemes.size(); i++) {
			ListFilterScheme s = (ListFilterScheme) listPage.schemes.get(i);
			if (s.isSysDefault.equalsIgnoreCase("1"))
				continue;
			boolean tempEdit = false;
			if (u.userId.equalsIgnoreCase(s.yhId))
				tempEdit = true;
			r += "\t\t\t<tr >" + rtn;
			String temp = " <input onFocus=\"this.select()\" name=\"" + s.schemeId + "_row_index\"  type=\"text\" "
					+ " value=\"" + String.valueOf(s.rowIndex) + "\" size=7 >";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >"
					+ temp + "&nbsp;" + "</td>" + rtn;

			temp = " <input " + (tempEdit ? "" : "readonly") + " class='x_bill_item_input_"
					+ (tempEdit ? "" : "readonly") + "' onFocus=\"this.select()\" name=\"" + s.schemeId
					+ "_title\"  type=\"text\" " + " value=\"" + s.title + "\" size=20 >";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'"
					+ " ><div align='left'>&nbsp;" + temp + "&nbsp;</div>" + "</td>" + rtn;

			temp = "&nbsp;";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >"
					+ temp;
			if (s.displayPlace.equalsIgnoreCase("0"))
				r += "<input name=\"" + s.schemeId + "_display_place\" type=\"radio\" " + " value=\"" + "0"
						+ "\"    checked=\"checked\"   > 热点搜索" + "<input name=\"" + s.schemeId
						+ "_display_place\" type=\"radio\" " + " value=\"" + "1" + "\"    > 自定义报表";
			else
				r += "<input name=\"" + s.schemeId + "_display_place\" type=\"radio\" " + " value=\"" + "0"
						+ "\"     > 热点搜索" + "<input name=\"" + s.schemeId + "_display_place\" type=\"radio\" "
						+ " value=\"" + "1" + "\"    checked=\"checked\"  > 自定义报表";

			r += "</td>" + rtn;

			temp = "&nbsp;";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >" + temp;
			String checkedStr = " ";
			if (s.hidden.equalsIgnoreCase("1"))
				checkedStr = " checked ";
			r += "<input name=\"" + s.schemeId + "_hidden\" type=\"checkbox\" " + " value=\"" + "1" + "\"  "
					+ checkedStr + "  > 隐藏";
			if (u.userId.equalsIgnoreCase(s.yhId) && s.type.equalsIgnoreCase("3"))
				r += "<input name=\"" + s.schemeId + "_delete\" type=\"checkbox\" " + " value=\"" + "1"
						+ "\"    > 删除";
			r += "</td>" + rtn;

			r += "\t\t\t</tr>" + rtn;
		}
		r += "</table>";
		return r;
	}
	public static String getXtCountCollectionEditTemplate(HttpServletRequest xtReq) {
		String countId = xtReq.getParameter("count_id");
		String countjsp = xtReq.getParameter("countjsp");
		String modulId = xtReq.getParameter("modul_id");
		LoginUser u = LoginUser.currentUser(xtReq);
		ArrayList ss = CountFavorite.loadFavorites(u.userId, countId);
		String rtn = "\r\n";
		String r = "<div class='x_relate_list_title_div'>常用统计维护</div>" + rtn;
		r += "<table class=\"x_list_result_table\"  cellspacing=\"0\" >" + rtn;
		r += "<input  name=\"countjsp\"  type=\"hidden\"  value=\"" + countjsp + "\"  >";
		r += "<input  name=\"count_id\"  type=\"hidden\"  value=\"" + countId + "\"  >";
		r += "<input  name=\"modul_id\"  type=\"hidden\"  value=\"" + modulId + "\"  >";
		r += "<tr>" + rtn;
		r += "          <td  class='x_list_result_title_td'> 显示顺序号  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 名称  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 位置  </td> " + rtn;
		r += "          <td  class='x_list_result_title_td'> 操作  </td> " + rtn;
		r += "\t\t</tr>" + rtn;
		for (int i = 0; i < ss.size(); i++) {
			CountFavorite s = (CountFavorite) ss.get(i);
			if (s.isSysDefault.equalsIgnoreCase("1"))
				continue;
			boolean tempEdit = false;
			if (u.userId.equalsIgnoreCase(s.userId))
				tempEdit = true;
			r += "\t\t\t<tr >" + rtn;
			String temp = " <input onFocus=\"this.select()\" name=\"" + s.favoriteId + "_row_index\"  type=\"text\" "
					+ " value=\"" + String.valueOf(s.rowIndex) + "\" size=7 >";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >"
					+ temp + "&nbsp;" + "</td>" + rtn;

			temp = " <input " + (tempEdit ? "" : "readonly") + " class='x_bill_item_input_"
					+ (tempEdit ? "" : "readonly") + "' onFocus=\"this.select()\" name=\"" + s.favoriteId
					+ "_title\"  type=\"text\" " + " value=\"" + s.title + "\" size=20 >";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'"
					+ " ><div align='left'>&nbsp;" + temp + "&nbsp;</div>" + "</td>" + rtn;

			temp = "&nbsp;";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >"
					+ temp;
			if (s.displayPlace.equalsIgnoreCase("0"))
				r += "<input name=\"" + s.favoriteId + "_display_place\" type=\"radio\" " + " value=\"" + "0"
						+ "\"    checked=\"checked\"   > 热点搜索" + "<input name=\"" + s.favoriteId
						+ "_display_place\" type=\"radio\" " + " value=\"" + "1" + "\"    > 常用统计";
			else
				r += "<input name=\"" + s.favoriteId + "_display_place\" type=\"radio\" " + " value=\"" + "0"
						+ "\"     > 热点搜索" + "<input name=\"" + s.favoriteId + "_display_place\" type=\"radio\" "
						+ " value=\"" + "1" + "\"    checked=\"checked\"  > 常用统计";

			r += "</td>" + rtn;

			temp = "&nbsp;";
			r += "\t\t\t\t<td  nowrap  class=" + "'x_relate_list_result_td'" + " >" + temp;
			String checkedStr = " ";
			if (s.hidden.equalsIgnoreCase("1"))
				checkedStr = " checked ";
			r += "<input name=\"" + s.favoriteId + "_hidden\" type=\"checkbox\" " + " value=\"" + "1" + "\"  "
					+ checkedStr + "  > 隐藏";
			if (u.userId.equalsIgnoreCase(s.userId) && s.type.equalsIgnoreCase("3"))
				r += "<input name=\"" + s.favoriteId + "_delete\" type=\"checkbox\" " + " value=\"" + "1"
						+ "\"    > 删除";
			r += "</td>" + rtn;

			r += "\t\t\t</tr>" + rtn;
		}
		r += "</table>";
		return r;
	}

	public static String xtListFilterCollectionEditSave(HttpServletRequest xtReq) {
		String listId = xtReq.getParameter("list_id");
		String listjsp = xtReq.getParameter("listjsp");
		String modulId = xtReq.getParameter("modul_id");
		ListPageBuilder listPage = ListDefineCache.getDefineCopy(listId);
		listPage.init("", "", listjsp, modulId, xtReq);
		String jumpUrl = listPage.buildListUrl();
		jumpUrl += "&schemeid=" + listPage.listId + "_d";
		String sql = "";
		String split = " \r\n ";
		LoginUser u = LoginUser.currentUser(xtReq);
		sql += " delete xt_list_filter_scheme_user_face where list_id='" + listId + "' and yh_id = '" + u.userId + "'"
				+ split;
		for (int i = 0; i < listPage.schemes.size(); i++) {
			ListFilterScheme s = (ListFilterScheme) listPage.schemes.get(i);
			if (s.isSysDefault.equalsIgnoreCase("1"))
				continue;
			String temp = "";
			String deleteSign = xtReq.getParameter(s.schemeId + "_delete");
			if (!TextUtils.isBlank(deleteSign))
				temp = " delete xt_list_filter_scheme where id = '" + s.schemeId + "'";
			else {
				String hiddenSign = xtReq.getParameter(s.schemeId + "_hidden");
				String hiddenSign2 = "0";
				if (!TextUtils.isBlank(hiddenSign))
					hiddenSign2 = "1";

				temp = " insert xt_list_filter_scheme_user_face "
						+ "(id,list_id,yh_id,xt_list_filter_scheme_id,display_place,is_hidden,row_index)values" + "('"
						+ TextUtils.nextSequenceId() + "','" + listId + "','" + u.userId + "','" + s.schemeId + "','"
						+ xtReq.getParameter(s.schemeId + "_display_place") + "','" + hiddenSign2 + "','"
						+ xtReq.getParameter(s.schemeId + "_row_index") + "')" + split;
			}
			sql += temp;
			String title = xtReq.getParameter(s.schemeId + "_title");
			sql += "update xt_list_filter_scheme set title='" + title + "' where id='" + s.schemeId + "'";
		}
		UpdateUtil.executeUpdate(sql);
		MenuBuilder.clearUserMenu(u.userId);
		return jumpUrl;
	}
	
}

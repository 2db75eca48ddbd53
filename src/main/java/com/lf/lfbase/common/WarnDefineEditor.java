/*
 * Renders and saves the settings form of one warning definition. buildWarnDefineEditHtml looks up
 * the cached definition, binds a filter template to a copy of the list page for its listId and
 * emits a form whose field names are the ones saveWarnDefine reads back. saveWarnDefine repeats
 * the lookup and binding, reads the filter values from the request, then creates, updates or
 * deletes the stored filter scheme and writes the flags and receiver lists to xt_warn_define. It
 * ends by clearing WarnDefineCache so the next read loads the saved values. Both methods rethrow
 * any failure unchecked through sneakyThrow.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.common.ListPageBuilder.FilterSchemeCache;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

public final class WarnDefineEditor {
	
	/**
	 * 保存提示设置
	 * @param request
	 * @return
	 * @throws Throwable
	 */
	public static String saveWarnDefine(HttpServletRequest request)
			 {
		try {
		String id = request.getParameter("id");
		// The cached instance is returned, so fields set on sd below change the cache until the
		// clearCache call at the end.
		WarnDefine sd = WarnDefineCache.getDefineById(id);
		if (sd == null) {
			throw new Exception("没有查到预警设置信息!");
		}
		String modulId = request.getParameter("modul_id");
		ListPageBuilder lp = ListDefineCache.getDefineCopy(sd.listId);
		lp.init("", "", "warn_define_set_warn_condition.jsp", modulId, request);
		String filterTemplate = request.getParameter("filtertemplateid");
		// Saving has no fallback template, unlike the page builder; the form's hidden
		// filtertemplateid field supplies one.
		if (TextUtils.isBlank(filterTemplate)) {
			throw new Exception("筛选条件不存在");
		}
		FilterTemplate sch = FilterSchemeCache.getScheme(filterTemplate);
		sch.bindDefinitions(lp);
		// 从request里初始化 筛选条件
		sch.readRequest(request);
		// 需要保存在 预警数据方案中的 默认筛选项
		String defaultValue = sch.getDefaultValue();
		// 获取是否与当前时间关联的标记
		String xtdszx = "0";
		// Only items with a non-blank firstValue count; the flag turns on at the first item of
		// type 12 or 13, or of type 61 whose default filter text contains getdate, and the loop
		// stops there.
		for (int i = 0; i < sch.items.size(); i++) {
			FilterItem2 item = (FilterItem2) sch.items.get(i);
			if (TextUtils.isBlank(item.firstValue)) {
				continue;
			}
			if (item.type.equalsIgnoreCase("12")
					|| item.type.equalsIgnoreCase("13")) {
				xtdszx = "1";
				break;
			}
			if (item.type.equalsIgnoreCase("61")) {
				if (item.item.defaultFilter.indexOf("getdate") >= 0) {
					xtdszx = "1";
					break;
				}
			}
		}

		String sql = " \r\n ";
		// 保存schema
		if (TextUtils.isBlank(sd.filterSchemeId)) {
			if (!TextUtils.isBlank(defaultValue)) {

				// 新增筛选方案
				sql = TextUtils.nextSequenceId();
				sd.filterSchemeId = sql;
				ListFilterScheme ls = new ListFilterScheme(sql,
						filterTemplate, sd.warnTitle, "0",
						"10000", "0", "2", "admin", "", "", "", "0", "",
						"");
				ls.listId = sd.listId;
				ls.defaultValue = defaultValue;
				ls.save(ls.listId, "1");

			}
		} else {

			if (!TextUtils.isBlank(defaultValue)) {

				// 更新筛选方案
				sd.filterScheme.defaultValue = defaultValue;
				// This branch reads the id from sd.filterScheme, so filterScheme must be loaded
				// whenever filterSchemeId is set.
				sql = "update xt_list_filter_scheme set default_value = '"
						+ TextUtils.escapeSingleQuote(defaultValue) + "' where id = '"
						+ sd.filterScheme.schemeId + "'";
				sql += " \r\n ";
				UpdateUtil.executeUpdate(sql);
			} else {
				// 删除筛选方案
				sql = "delete xt_list_filter_scheme  where id = '" + sd.filterSchemeId + "'";
				UpdateUtil.executeUpdate(sql);
				sd.filterSchemeId = "";
			}
		}
		// 保存WarnDefine的其他条件
		String sfxzzx = request.getParameter("sf_xzzx");
		// A browser sends a checkbox only when it is ticked, so any non-blank value means on and a
		// missing one means off.
		if (!TextUtils.isBlank(sfxzzx)) {
			sfxzzx = "1";
		} else {
			sfxzzx = "0";
		}
		String sfsczx = request.getParameter("sf_sczx");
		if (!TextUtils.isBlank(sfsczx)) {
			sfsczx = "1";
		} else {
			sfsczx = "0";
		}
		// yjzxjg is always written as the fixed value 5.
		String yjzxjg = String.valueOf(5);
		// 记住已勾选的项目 逗号隔开
		String xgrxnrzx = TextUtils.collectCheckedValues("xgrxnrzx", request);
		// 接收岗位 逗号隔开

		String receiveQxz = TextUtils.collectCheckedValues("receive_qxz", request);

		// 业务责任人字段 逗号隔开
		String receiveSpecialPersonCol = TextUtils.collectCheckedValues(
				"receive_special_person_col", request);

		// Runs after the scheme step so scheme_id gets the new, kept or cleared id; the three
		// comma lists are quote-escaped while the flags are fixed values.
		sql = "update xt_warn_define set scheme_id = '" + sd.filterSchemeId
				+ "' ,sf_xzzx ='"
				+ sfxzzx + "',sf_sczx='" + sfsczx + "',xgrxnrzx='" + TextUtils.escapeSingleQuote(xgrxnrzx) + "',xtdszx='"
				+ xtdszx + "',receive_qxz='" + TextUtils.escapeSingleQuote(receiveQxz) + "',receive_special_person_col='"
				+ TextUtils.escapeSingleQuote(receiveSpecialPersonCol) + "',yjzxjg='" + yjzxjg + "' where id = '" + sd.id + "'";
		sql += " \r\n ";
		UpdateUtil.executeUpdate(sql);
		// 把提示模板中的 [列标题] 换成 <列id>，预警执行时按 <列id> 填值
		sd.refreshTemplates();
		// Clearing makes getters reload from the table instead of serving the cached object.
		WarnDefineCache.clearCache();
		return id;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	/**
	 * 显示预警条件设置页面
	 * @param request
	 * @return
	 * @throws Throwable
	 */
	public static String buildWarnDefineEditHtml(HttpServletRequest request)
			{
			try {
				String id = request.getParameter("id");
				// Same lookup as saveWarnDefine; a missing definition stops the page with an
				// exception.
				WarnDefine sd = WarnDefineCache.getDefineById(id);
				if (sd == null) {
					throw new Exception("没有查到预警设置信息!");
				}
				String modulId = request.getParameter("modul_id");
				ListPageBuilder lp = ListDefineCache.getDefineCopy(sd.listId);
				lp.init("", "", "warn_define_set_warn_condition.jsp", modulId, request);
				String filterTemplate = request.getParameter("filtertemplateid");
				// 未指定时使用已保存方案的筛选模板，否则使用“列表ID + _d”这个筛选方案
				if (TextUtils.isBlank(filterTemplate)) {
					if (sd.filterScheme == null) {
						// 采用默认的方案:筛选条件模块为“列表ID + _d”这个筛选方案
						filterTemplate = sd.listId + "_d";
					} else {
						filterTemplate = sd.filterScheme.templateId;
					}
				}
				FilterTemplate sch = FilterSchemeCache.getScheme(filterTemplate);
				// Saved values are applied before binding here, while saveWarnDefine binds first
				// and then reads the request.
				if (sd.filterScheme != null) {
					// 应用已保存在预警定义中的默认筛选条件
					sch.applyFilterValues(sd.filterScheme.defaultValue);
				}
				sch.bindDefinitions(lp);
				// sql holds only the line break appended after rows; no query is built in it.
				String sql = " \r\n ";
				String html = "";
				html += "<table   id=\"bill_main_table\"  cellspacing=\"0\" class=\"x_bill_main_table\">";
				html += "<input name=\"id\" value=\"" + id + "\" type=\"hidden\">" + sql;
				html += "<input name=\"modul_id\" value=\"" + modulId + "\" type=\"hidden\">"
						+ sql;
				html += "<input name=\"filtertemplateid\" value=\"" + filterTemplate
						+ "\" type=\"hidden\">" + sql;
				// old_filtertemplateid starts equal to filtertemplateid; saveWarnDefine reads only
				// the latter.
				html += "<input name=\"old_filtertemplateid\" value=\"" + filterTemplate
						+ "\" type=\"hidden\">" + sql;
				html += "<input name=\"isstandardlist\" value=\"no\" type=\"hidden\">"
						+ sql;

				html += "   <tr>" + sql;
				html += "    <td  class=\"x_bill_td_00\" width=\"20%\" align=\"right\">预警标题:";
				html += "</td>";
				html += "    <td width=\"80%\" align=\"left\" class=\"x_bill_td_01\"  >"
						+ sd.warnTitle;
				html += "</td>";
				html += "   </tr>" + sql;
				html += "   </tr>" + sql;
				html += "   <tr>"
						+ sql;
				html += "    <td width=\"20%\" align=\"right\" class=\"x_bill_td_00\" >符合如下筛选条件时预警:";
				html += "</td>";
				html += "    <td width=\"80%\" align=\"right\" class=\"x_bill_td_11\" colspan=3>";
				html += "<table>";
				html += sch.buildHtmlRows(request);
				html += "<br><div align=\"center\"><input type=\"button\" onClick=\"do_set_filter_item()\" value=\"设置筛选项目\"></div>";
				html += "</table>";
				html += "</td>";
				html += "   </tr>" + sql;
				html += "   <tr>" + sql;
				String strCheck = " ";
				// sf_xzzx is pre-ticked from runCycle and sf_sczx from runTime, the same flags
				// loadDefines uses for the add and delete lists.
				if (sd.runCycle.equalsIgnoreCase("1")) {
					strCheck = " checked ";
				} else {
					strCheck = " ";
				}
				html += "    <td  class=\"x_bill_td_00\" width=\"20%\" align=\"right\">";
				html += "&nbsp;";
				html += "</td>";
				String strCheckDelete = " ";
				if (sd.runTime.equalsIgnoreCase("1")) {
					strCheckDelete = " checked ";
				} else {
					strCheckDelete = " ";
				}
				html += "     <td  class=\"x_bill_td_01\" width=\"80%\" align=\"right\" colspan=3>";
				html += "<input name=\"sf_xzzx\" type=\"checkbox\"  value=\"1\" " + strCheck
						+ " >【新增】数据时预警 &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input name=\"sf_sczx\" type=\"checkbox\"  value=\"1\" " + strCheckDelete + " >";
				html += "【删除】数据时预警</td>";
				html += "   </tr>" + sql;

				// Columns of the list's first table, hidden ones left out, in row_index order; a
				// non-empty user-defined name replaces the display name.
				String[] titles2 = QueryUtil.query("select colume_name,(case when user_define_name<>'' then user_define_name else display_name end) display_name from xt_tables_define where table_name = '"
						+ lp.tableNames[0] + "' and is_hidden <> '1' order by row_index");

				html += "   <tr>" + sql;
				html += "    <td width=\"20%\" align=\"right\" class=\"x_bill_td_00\" >【修改】如下信息时预警:";
				html += "</td>";
				html += "    <td width=\"80%\" align=\"right\" class=\"x_bill_td_11\" colspan=3>";
				// Columns named in runDays start ticked; the group posts back as xgrxnrzx.
				html += TextUtils.buildCheckboxGroup("xgrxnrzx", titles2, sd.runDays,
						5);
				html += "</td>";
				html += "   </tr>" + sql;

				// 岗位列表
				String[] 	users2 = QueryUtil.query("select id, name from xt_qxz");

				html += "   <tr>" + sql;
				html += "    <td width=\"20%\" align=\"right\" class=\"x_bill_td_00\" >预警信息发送给如下岗位:";
				html += "</td>";
				html += "    <td width=\"80%\" align=\"right\" class=\"x_bill_td_11\" colspan=3>";
				// Roles in permissionIds start ticked; the group posts back as receive_qxz.
				html += TextUtils.buildCheckboxGroup("receive_qxz", users2, sd.permissionIds,5);
				html += "</td>";
				html += "   </tr>" + sql;

				// 可作为接收人员的字段
				String[] 	colNames = QueryUtil.query("select table_col_name,item_title from xt_list_item  where list_id = '"+ sd.listId + "' and item_option_id in( '001','002','003')");

				html += "   <tr>" + sql;
				html += "    <td width=\"20%\" align=\"right\" class=\"x_bill_td_00\" >预警信息发送给如下人员:";
				html += "</td>";
				html += "    <td width=\"80%\" align=\"right\" class=\"x_bill_td_11\" colspan=3>";
				html += TextUtils.buildCheckboxGroup("receive_special_person_col",
						colNames, String.join(",", sd.paramFields),5);
				html += "</td>";
				html += "</table>";
				html += "\r\n<SCRIPT LANGUAGE='JavaScript'>";
				html += "\r\n   <!--\r\n";
				// The filter script sits inside an HTML comment within the SCRIPT block, and the
				// list page scripts follow it.
				html += sch.buildScript(modulId, request);
				html += "\r\n    //-->";
				html += "\r\n</SCRIPT>";
				html += lp.buildScripts(request);
				return html;
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
			}

	// 不声明受检异常地重新抛出
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, so checked exceptions pass through
		// unchanged and the call never returns.
		throw (T) thrown;
	}
}

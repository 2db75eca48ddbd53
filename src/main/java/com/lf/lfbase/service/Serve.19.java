package com.lf.lfbase.service;

import com.lf.lfbase.report.FormConfig;
import com.lf.lfbase.common.ListSqlBuilder;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.BillTemplate;
import com.lf.lfbase.common.BillTemplateItem;
import com.lf.lfbase.common.PrintTemplateUtil;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

public class Serve {
	/**************************************************
	 * 获得打印模板项目
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String getPrintTemplateItem(HttpServletRequest request) {
		String template_id = request.getParameter("template_id");
		String area = request.getParameter("area");
		String mainCN=request.getParameter("_mainCN");
		String newLine = "\r\n";
		String sql = "";
		String rt = "";
		String item_names = "";
		String item_types = "";
		rt += " <input type=\"hidden\" name=\"template_id\" value=\"" + template_id + "\" >" + newLine;
		rt += " <input type=\"hidden\" name=\"area\" value=\"" + area + "\" >" + newLine;
		rt += " <input type=\"hidden\" name=\"_mainCN\" value=\"" + mainCN + "\" >" + newLine;
		
		rt += " <input type=\"hidden\" name=\"modul_id\" value=\"" + request.getParameter("modul_id") + "\" >" + newLine;
		sql = " select id,template_id,item_name,item_title,item_order,area,type,font_family,font_size,font_weight,letter_spacing,padding_left,padding_right,line_height,color,script,width,white_space,is_print From xt_bills_template_item "
				+ "where template_id='" + template_id + "' and area='" + area + "' order by item_order asc";
		String[] r = QueryUtil.query(sql);
		if (r != null && r.length != 0) {
			int l = 19;
			rt += " <table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">" + newLine;
			rt += " \t<tr>" + newLine;
			rt += " \t\t<td>项目名称</td>" + newLine;
			rt += " \t\t<td>项目名/值</td>" + newLine;
			rt += " \t\t<td>顺序号</td>" + newLine;
			rt += " \t\t<td>是否打印</td>" + newLine;
			rt += " \t\t<td>单元格宽度(像素)</td>" + newLine;
			rt += " \t\t<td>自动换行</td>" + newLine;
			rt += " \t\t<td>字体名称</td>" + newLine;
			rt += " \t\t<td>字体大小</td>" + newLine;
			rt += " \t\t<td>字体颜色</td>" + newLine;
			rt += " \t\t<td>字体粗细</td>" + newLine;
			rt += " \t\t<td>字间距</td>" + newLine;
			rt += " \t\t<td>左边距</td>" + newLine;
			rt += " \t\t<td>右边距</td>" + newLine;
			rt += " \t\t<td>行间距</td>" + newLine;
			rt += " \t</tr>" + newLine;
			for (int i = 0; i < r.length; i += l) {
				String tempstr = "";
				String change_title = "";
				String change_order = "";
				String change_is_print = "";
				if (r[i + 6].equalsIgnoreCase("1")) {
					tempstr = "readonly";
				}
				if (r[i + 6].equalsIgnoreCase("0")) {
					change_title = " onchange=\"changeValue(this,'" + r[i + 2] + "_1_item_title')\" ";
					change_order = " onchange=\"changeValue(this,'" + r[i + 2] + "_1_item_order')\" ";
					change_is_print = " onchange=\"changeValue(this,'" + r[i + 2] + "_1_is_print')\" ";
				}
				rt += " \t<tr>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_item_title\" value=\"" + r[i + 3] + "\" " + tempstr + " " + change_title
						+ "></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" value=\"" + (r[i + 6].equalsIgnoreCase("1") ? "值" : "项目名") + "\" readonly></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_item_order\" value=\"" + r[i + 4] + "\" " + tempstr + " " + change_order
						+ "></td>" + newLine;
				rt += " \t\t<td><select name=\"" + r[i + 2] + "_" + r[i + 6] + "_is_print\"  " + change_is_print + "><option value=\"1\" "
						+ (r[i + 18].equalsIgnoreCase("1") ? "selected" : "") + ">打印</option><option value=\"0\" "
						+ (r[i + 18].equalsIgnoreCase("1") ? "" : "selected") + ">不打印</option></select></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_width\" value=\"" + r[i + 16]
						+ "\" title=\"设置本项后，该单元格自动换行生效，否则请留空！\"></td>" + newLine;
				rt += " \t\t<td><select name=\"" + r[i + 2] + "_" + r[i + 6] + "_white_space\"><option value=\"nowrap\" "
						+ (r[i + 17].equalsIgnoreCase("normal") ? "" : "selected") + ">自动换行</option><option value=\"0\" "
						+ (r[i + 17].equalsIgnoreCase("normal") ? "selected" : "") + ">不换行</option></select></td>" + newLine;
				rt += " \t\t<td><select name=\"" + r[i + 2] + "_" + r[i + 6]
						+ "_font_family\" style=\"width:140px;\" onmouseenter=\"fontFacesMenuEnter(this, 'dlgHelper','" + r[i + 7] + "');\"><option value=\"" + r[i + 7]
						+ "\">" + r[i + 7] + "</option></select></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_font_size\" value=\"" + r[i + 8] + "\"></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_color\" value=\"" + r[i + 14] + "\" style=\"background-color:" + r[i + 14]
						+ ";\"" + "onfocus=\"colordialog()\" onpropertychange=\"try{this.style.backgroundColor=this.value}catch(e){}\"></td>" + newLine;
				String fw = "普通";
				if (r[i + 9].equalsIgnoreCase("bold")) {
					fw = "粗体";
				}
				if (r[i + 9].equalsIgnoreCase("lighter")) {
					fw = "细体";
				}
				rt += " \t\t<td><select  name=\"" + r[i + 2] + "_" + r[i + 6] + "_font_weight\" onmouseenter=\"fontWeight(this,'" + r[i + 9] + "');\"><option value=\""
						+ r[i + 9] + "\">" + fw + "</option></select></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_letter_spacing\" value=\"" + r[i + 10] + "\"></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_padding_left\" value=\"" + r[i + 11] + "\"></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_padding_right\" value=\"" + r[i + 12] + "\"></td>" + newLine;
				rt += " \t\t<td><input type=\"text\" name=\"" + r[i + 2] + "_" + r[i + 6] + "_line_height\" value=\"" + r[i + 13] + "\"></td>" + newLine;
				rt += " \t</tr>" + newLine;
				item_names += r[i + 2] + ",";
				item_types += r[i + 6] + ",";
			}
			rt += "  </table>" + newLine;
			rt += " <input type=\"hidden\" name=\"item_names\" value=\"" + item_names.substring(0, item_names.length() - 1) + "\" >" + newLine;
			rt += " <input type=\"hidden\" name=\"item_types\" value=\"" + item_types.substring(0, item_types.length() - 1) + "\" >" + newLine;
			if (r.length == l && r[5].equalsIgnoreCase("title")) {
				BillTemplate bt = BillTemplate.loadTemplate(template_id);
				rt += " <br>&nbsp;&nbsp;<font size='2px;'>上传Logo：</font>";
				rt += "<input name=\"logo\"  type=\"hidden\"   value=\"" + bt.logo + "\" readonly>";
				rt += "<img src=\"/emadmin/images/shangchuan.jpg\"   onMouseOver=\"this.style.cursor='hand'\"   onClick=\"do_upload('logo')\">";
				rt += " <span id=\"logo_div\">";
				if (!TextUtils.isBlank(bt.logo)) {
					rt += "<img src=\"/upload/" + bt.logo + "\" width=30 height=30 border=0/>";
					rt += "<img src=\"/emadmin/images/quxiao.jpg\" onclick=\"pop_upload_cancel('logo')\"> ";
				}
				rt += " </span>";
				rt += "<input type=\"hidden\" name=\"logo_old_file\" value=\"" + bt.logo + "\">" + newLine;
				rt += " &nbsp;&nbsp;<font size='2px;'>Logo宽度(像素px)：</font><input name=\"logo_width\"    value=\"" + bt.logoWidth + "\" size=5>" + newLine;
				rt += " &nbsp;&nbsp;<font size='2px;'>Logo高度(像素px)：</font><input name=\"logo_height\"   value=\"" + bt.logoHeight + "\" size=5>" + newLine;
			}
		}
		return rt;
	}
	
	/**************************************************
	 * 保存模块的打印模板
	 * 
	 * @param request
	 * @return
	 **************************************************/
	@SneakyThrows
	public static String savePrintTemplateItem(HttpServletRequest request) {
		String newLine = "\r\n";
		String template_id = request.getParameter("template_id");
		String area = request.getParameter("area");
		String modul_id = request.getParameter("_mainCN");
		
		String item_names = request.getParameter("item_names");
		String item_types = request.getParameter("item_types");
		
		String sql = " delete from xt_bills_template_item where template_id='" + template_id + "' and area='" + area + "'" + newLine;
		int ck = 0;
		String[] names = item_names.split(",");
		String[] types = item_types.split(",");
		if (types.length == 0) {
			types = new String[names.length];
		}
		BillTemplateItem it = null;
		for (int i = 0; i < names.length; i++) {
			it = new BillTemplateItem();
			it.itemTitle = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_item_title");
			it.itemOrder = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_item_order");
			request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_type");
			it.fontFamily = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_font_family");
			it.fontSize = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_font_size");
			it.fontWeight = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_font_weight");
			it.letterSpacing = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_letter_spacing");
			it.paddingLeft = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_padding_left");
			it.paddingRight = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_padding_right");
			it.lineHeight = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_line_height");
			it.color = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_color");
			it.isPrint = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_is_print");
			if (it.isPrint.equalsIgnoreCase("1")) {
				ck = 1;
			}
			it.width = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_width");
			it.whiteSpace = request.getParameter(names[i] + "_" + (TextUtils.isBlank(types[i]) ? "" : types[i]) + "_white_space");
			
			sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type,font_family,font_size,font_weight,letter_spacing,padding_left,padding_right,line_height,color,width,white_space,is_print) "
					+ "\tvalues ('" + TextUtils.nextSequenceId() + "','" + template_id + "','" + names[i] + "','" + it.itemTitle + "','" + it.itemOrder + "','" + area + "','"
					+ (TextUtils.isBlank(types[i]) ? "" : types[i]) + "','" + it.fontFamily + "','" + it.fontSize + "','" + it.fontWeight + "','" + it.letterSpacing + "','" + it.paddingLeft + "','" + it.paddingRight + "','" + it.lineHeight
					+ "','" + it.color + "','" + it.width + "','" + it.whiteSpace + "','" + it.isPrint + "')" + newLine;
		}
		if (ck == 0) {
			if (area.equalsIgnoreCase("main")) {
				throw new Exception("主表的打印项目至少为一项!");
			}
			else if (area.equalsIgnoreCase("sub")) {
				throw new Exception("子表的打印项目至少为一项!");
			}

		}
		String sql3 = "";
		if (request.getParameter("logo") != null) {
			sql3 = "logo='" + request.getParameter("logo") + "',logo_width='" + request.getParameter("logo_width") 
			+ "',logo_height='" + request.getParameter("logo_height") + "' ";
		
			sql += " update xt_bills_template set " + sql3 + " where id='" + template_id + "'";
		}
		UpdateUtil.executeUpdate(sql);
		
		String rts[]= BillTemplate.renderBill(template_id,modul_id);
		
		
		//子表控件
		
		FormConfig p = FunctionAccessCache.getPage(modul_id+"_printBill");
		if (p != null && p.subAreas.length != 0) {
			for (int i = 0; i < p.subAreas.length; i++) {
				String controls="   <input type=\"text\" name=\"control_subarea_"+p.subAreas[i].areaId+"\"  value=\"**[子表]："+TableMetaHelper.getTableInfo(p.subAreas[i].tableName).displayName+"**\" >  \r\n";
				rts[1]=rts[1].replaceAll("<!-- sub_area -->",controls);
			}
		}
		sql=" update xt_bills_template set template='"+TextUtils.escapeSingleQuote(rts[1])+"' where id='"+template_id+"'";
		UpdateUtil.executeUpdate(sql);

		return template_id;
	}
	
	/**************************************************
	 * 删除模块的自定义的打印模板
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String delBillPrintTemplate(HttpServletRequest request) {
		String tt = "sys";
		
		String newLine = "\r\n";
		String currentTemplate = request.getParameter("currentTemplate");
		String sql = "";

		sql += " delete from xt_bills_template_item where template_id='" + currentTemplate + "'" + newLine;
		sql += " delete from xt_bills_template where id='" + currentTemplate + "'" + newLine;
		UpdateUtil.executeUpdate(sql);

		return tt;
	}
	
	/**************************************************
	 * 得到查询列表的权限
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String getListQxByTableName(String tableName, HttpServletRequest request) {
		return ListSqlBuilder.buildDisplayFilter(tableName, request);
	}
	
	/**************************************************
	 * 获取自由编辑模板的内容
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String getFreePrintEditTemplate(HttpServletRequest request) {
		BillTemplate bt = BillTemplate.loadTemplate(request.getParameter("template_id"));
		return bt.template;
	}
	
	/**************************************************
	 * 保存自由编辑模板
	 * 
	 * @param request
	 * @return
	 **************************************************/
	public static String saveFreeEditPrintTemplate(HttpServletRequest request) {
		String sql = "";
		String template_id = request.getParameter("template_id");
		String template = request.getParameter("template");
		sql = "UPDATE xt_bills_template SET template='" + TextUtils.escapeSingleQuote(template) + "'" + " WHERE id='" + template_id + "'";
		int t = UpdateUtil.executeUpdate(sql);
		if (t == 0) {
			template_id = "";
		}
		return template_id;
	}
	
	/**************************************************
	 * 读取下拉菜单选项
	 * 
	 * @param q_ID
	 * @param request
	 * @return
	 **************************************************/
	public static String[] getOptionSourceResult(String q_ID, HttpServletRequest request) {
		return OptionSourceService.getOptionsForUser(q_ID, request);
	}
	
	public static java.util.HashMap doPrintTemplate(HttpServletRequest request)
	{
		return PrintTemplateUtil.handleMethod(request);
	}
	
	public static String[] getCurrentPrint(HttpServletRequest request)
	{
		return PrintTemplateUtil.renderPanel(request);
	}
	
	public static String getCurrentTemplateHTML(HttpServletRequest request)
	{
		return PrintTemplateUtil.getDisplayTemplate(request);
	}
	public static java.util.HashMap changeEnabled(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.toggleEnabled(request);
	}
	
	public static java.util.HashMap deletePrintTemplate(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.deleteTemp(request);
	}
	
	
	public static java.util.HashMap deletePrintTemplateHistory(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.deleteHistory(request);
	}
	
	public static java.util.HashMap reductionPrintTemplate(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.restoreHistory(request);
	}
	

	public static String getPrintTemplateReplaceData(HttpServletRequest request)
	{
		
		return PrintTemplateUtil.getDataItems(request);
	}

}

/*
 * Builds the HTML for a statistics page from request parameters and a cached count definition, and
 * can also stream the same result table as an Excel workbook through jxl. buildCountPage hands off
 * to buildCountResult, which loads the CountConfig and list page and settles which head group,
 * left groups and targets to use. These come from saved or default settings, from form fields, or
 * from drill parameters. It then builds a where clause and renders either a plain grouped table
 * (renderResultTable) or a table with head-group columns (renderPivotTable), followed by the
 * search bar, the advanced filter panel, the inline JavaScript and the item selectors. Both
 * renderers write title, chart dataset and axis labels into the shared CountConfig, which is put
 * in the session when result_type is set and not "0". The other public helpers build a
 * default-settings selector, look up a module id, and save an outside filter to produce a list
 * URL.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;
import com.lf.lfbase.db.QueryUtil;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Holds only static methods and no fields; every call works from the request it is given and the
 * caches it looks up.
 */
public final class CountPageRenderer {
	/**
	 * Returns two strings: element 0 is the page chrome (search bar, advanced panel, script,
	 * selectors) and element 1 is the result table HTML. Element 1 is empty when result_type is
	 * present and not "0", because the table was rendered only for its side effects on the config.
	 * If caching is off, or a response is passed so the export path runs, buildCountResult leaves
	 * its slots null, so both elements can be null.
	 */
	public static String[] buildCountPage(HttpServletRequest request, HttpServletResponse response)
	{	
		String[] countResult = new String[2];
		// A missing result_type is treated like "0": the rendered table HTML is passed through in
		// element 1.
		if(request.getParameter("result_type")!=null&&!request.getParameter("result_type").equalsIgnoreCase("0")){
			countResult[0]=(String)CountPageRenderer.buildCountResult(request, response)[0];
			countResult[1]="";
		}
		else{
			Object[] countss=CountPageRenderer.buildCountResult(request, response);
			countResult[0]=(String)countss[0];
			countResult[1]=(String)countss[1];
		}
		return countResult;
	}
	
	@SneakyThrows
	private final static Object[] buildCountResult(HttpServletRequest request, HttpServletResponse response){

		Object[] countResult= new Object[2];
		String where = "";
		String javaScript = "";
		String pageHtml = "";
		String brString = "\r\n";
		//模块id
		String modul_id = "";
		
		// The count id is the module registry's target for this request; the cached CountConfig
		// for that id is looked up with the request so it can vary per call.
		String countId = ModulRegistry.getModulTarget(request);
		CountConfig config = CountCache.getCountForRequest(countId,request);
		
		// With caching switched off, this returns at once with both slots null, before any request
		// state is read.
		if(!PermissionChecker.cacheEnabled) return countResult;
		
		ListPageBuilder listPage = ListDefineCache.getDefineCopy(config.listId);
		modul_id = request.getParameter("modul_id");
		//取得控制模块的返回地址
		String control_modul_id = "";
		// The control module id is the registered module's returnAddress, or stays blank when
		// modul_id names no registered module; it is passed to listPage.init.
		ModulRecord modulContrl = ModulRegistry.getModul(modul_id);
		if (modulContrl != null){
			control_modul_id = modulContrl.returnAddress;
		}
		//初始化列表页面配置
		listPage.init("","",control_modul_id,modul_id,request);		
		// Linking the list page into the config lets buildDrillUrl and buildGroupUrl append
		// config.chart.listModule.extraParams later.
		config.chart = listPage;
		
		if(config==null||listPage==null) throw new LFException("无法装载统计对象的定义！");
			
		//确定当前登录的用户	
		LoginUser currLoginUser = new LoginUser();
		// The session attribute userInfo is cast to String[] and loaded into a LoginUser. Its
		// userId keys the per-user settings, and the user object feeds the filter template's where
		// clause.
		currLoginUser.loadFrom( (String[])request.getSession().getAttribute("userInfo"));				
		
		// Three modes follow. With no selecttarget, saved or default selections are used. With
		// selecttarget but no isdrill, the form's choices are used. With both, the drill
		// parameters are loaded as well.
		if(TextUtils.isBlank(request.getParameter("selecttarget")))
		{ //未选择统计项目时装载用户设置或默认设置

			// ifDefine "1" turns on per-user settings: they are loaded here and saved at the end
			// of the method whenever selecttarget was submitted.
			if(config.ifDefine.equalsIgnoreCase("1"))
			{ //根据属性选择确定是否装载用户设置
				config.loadUserConfig(request, currLoginUser.userId);
			}
			
			// Defaults apply only when no left groups were loaded; head group, left groups and
			// targets are then replaced together, even if user settings had filled some of them.
			if(config.selectedLeftGroups==null){
				config.selectedHeadGroup = config.defaultHeadGroup;
				config.selectedLeftGroups = config.defaultLeftGroups;
				config.selectedTargetIds = config.defaultTargetIds;
			}
		}
		else if(TextUtils.isBlank(request.getParameter("isdrill")))
		{
			//非钻取时装载页面上的选择
			config.selectedTargetIds = request.getParameterValues("selecttarget");
			// getParameterValues gives null when nothing is chosen; the renderers then return a
			// short message instead of a table.
			config.selectedLeftGroups = request.getParameterValues("selectleftgroup");
			config.selectedHeadGroup = request.getParameter("selectheadgroup");
			
			//记录选项排序
			String limitTarget="";
			String limitSeq="";
			String limitNum="";
			if(!TextUtils.isBlank(request.getParameter("selectlimitTarget")))
			{
				limitTarget = request.getParameter("selectlimitTarget");
				// The ranking target code is kept in limitMin and the sort direction in limitMax.
				// selectTopRows ranks by the target whose code matches limitMin, and limitMax "0"
				// sorts descending.
				config.limitMin = limitTarget;
			}
			if(!TextUtils.isBlank(request.getParameter("selectlimitSeq")))
			{
				limitSeq = request.getParameter("selectlimitSeq");
				config.limitMax = limitSeq;
			}
			// limitCount changes only when limitNum passes the integer check; any other input
			// keeps the value the config already had.
			if(TextUtils.isInteger(request.getParameter("limitNum")))
			{
				limitNum = request.getParameter("limitNum");
				config.limitCount = TextUtils.parseIntSafe(limitNum);
			}
	
			//记录对比选项
			if(!TextUtils.isBlank(request.getParameter("selectCompareTarget")))
			{
				config.compareFirst = request.getParameter("selectCompareTarget");
			}
			// The two compare flags become "1" whenever their checkbox parameter is non-blank,
			// whatever its value, and "0" otherwise. renderPivotTable counts these flags to size
			// its compare columns.
			if(TextUtils.isBlank(request.getParameter("compareSfIncreaseNum"))){
				config.compareSecond = "0";
			}
			else{
				config.compareSecond = "1";
			}
			if(TextUtils.isBlank(request.getParameter("compareSfIncreasePersent"))){
				config.compareThird = "0";
			}
			else{
				config.compareThird = "1";
			}
			//如果只选择了指标，但是又没有选择显示方式，则默认为显示百分比结果
			if(!TextUtils.isBlank(config.compareFirst)&&config.compareSecond.equalsIgnoreCase("0")&&config.compareThird.equalsIgnoreCase("0")){
				config.compareThird="1";
			}
			
			//装载模糊统计下拉框内容
			for(int i = 0; i< config.countGroups.length;i++){
				if(config.countGroups[i].groupType.equalsIgnoreCase("gmopt")){
					String segmentDefsValue="";
					if(!TextUtils.isBlank(segmentDefsValue=request.getParameter(config.countGroups[i].groupKey)))
						config.countGroups[i].segmentDefs = segmentDefsValue;
				}
			}
		}
		else
		{
			//钻取时装载
			config.selectedHeadGroup = request.getParameter("selectheadgroup");
			config.selectedTargetIds = request.getParameterValues("selecttarget");
			config.selectedLeftGroups = request.getParameterValues("selectleftgroup");
			
			// userCutValue and userCutLen carry one value and one length per left group joined by
			// the dollar marker, and drillCol is the column being drilled. The generated
			// _count_dirll_group and _count_dirll_head functions write them into form1, and the
			// hidden inputs below echo them back on the next submit.
			String userCutValue = request.getParameter("userCutValue");
			String userCutLen = request.getParameter("userCutLen");
			String userCutCol = request.getParameter("drillCol");
			String headCutFlag = "";
			// A non-blank headrill overrides drillMode. _count_dirll_group always sends 0 here and
			// head links send '1'.
			if(!TextUtils.isBlank(headCutFlag=request.getParameter("headrill"))){
				config.drillMode = headCutFlag;
			}
			String drillMode = "";
			// Only the value "1" sets cutFlag; any other isgroupdrill value leaves cutFlag
			// unchanged.
			if(!TextUtils.isBlank(drillMode=request.getParameter("isgroupdrill")))
			{
				if(drillMode.equals("1"))
					config.cutFlag = true;
			}
			
			// The raw drill strings are stored unparsed; the config's applyRequest or loadRequest,
			// called before rendering, work from them.
			config.userCutValue = userCutValue;		//分析值
			config.userCutLen = userCutLen;		//分析长度
			//钻取列
			if(TextUtils.isBlank(userCutCol)){
				config.cutIndex = 99;
			}
			else{
				config.cutIndex = TextUtils.parseIntSafe(userCutCol);
			}
		}	
		
		//取出最后的过滤模版，生成where子句				
		where = listPage.filterTemplate.buildWhereClause(currLoginUser);					
		// A non-null response means an export. The renderer writes the workbook to the response
		// stream, and the method returns early with null slots, so no page chrome is built.
		if(response != null){
			//表示是用户下载结果，则直接输出文件
			if(!TextUtils.isBlank(config.selectedHeadGroup)){ //存在表头分析，生成表头结果
				
				//参数修正
				config.applyRequest(request);			
				// The head-group path pairs applyRequest with renderPivotTable and the plain path
				// pairs loadRequest with renderResultTable; buildOutFilterUrl uses the same
				// pairing.
				pageHtml = CountPageRenderer.renderPivotTable(where,config,listPage,request,response);
			}
			else{
				//不存在表头分析，生成正常结果
				
				//参数修正
				config.loadRequest(request);
				pageHtml = CountPageRenderer.renderResultTable(where,config,listPage,request,response);
			}
			return countResult;
		}else{
			if(!TextUtils.isBlank(config.selectedHeadGroup)){ //存在表头分析，生成表头结果
				
				//参数修正
				config.applyRequest(request);
				// When result_type is set and not "0", the config is returned in slot 1 and stored
				// in the session under the modul_id parameter's value. A later request can then
				// read its dataset, title and axis labels filled by the renderer.
				if((request.getParameter("result_type")!=null)&&(!request.getParameter("result_type").equalsIgnoreCase("0"))){
					pageHtml = CountPageRenderer.renderPivotTable(where,config,listPage,request,response);				
					countResult[1]=config;
					request.getSession().setAttribute(request.getParameter("modul_id"), config);
				}
				else{
					pageHtml = CountPageRenderer.renderPivotTable(where,config,listPage,request,response);
					countResult[1]=pageHtml;
				}
			}
			else{
				//不存在表头分析，生成正常结果
				
				//参数修正
				config.loadRequest(request);
				if((request.getParameter("result_type")!=null)&&(!request.getParameter("result_type").equalsIgnoreCase("0"))){
					// The returned HTML is not kept here; only the renderer's changes to the
					// config are used.
					CountPageRenderer.renderResultTable(where,config,listPage,request,response);
					countResult[1]=config;
					request.getSession().setAttribute(request.getParameter("modul_id"), config);
				}
				else{
					pageHtml = CountPageRenderer.renderResultTable(where,config,listPage,request,response);
					countResult[1]=pageHtml;
				}
			}							
		}

		//构造搜索条件
		String condition_string = "";
		// Echoing the chosen favorite id as a hidden field keeps it on the next submit; the drill
		// URLs read countfavoriteid back from the request.
		if(config.selectedFavorite!=null)
			condition_string = condition_string +"<input type='hidden' name='countfavoriteid' value='"+config.selectedFavorite.favoriteId+"'>";
		// Every echoed drill value goes through escapeAttr because it sits inside a single-quoted
		// attribute. The field names match the form1 fields that the generated drill functions
		// assign, so a drill click resubmits the full state.
		condition_string = condition_string+ "<table id=\"x_list_keyword_search_table\" class='x_list_keyword_search_table' cellspacing='0'>"+brString
		+listPage.buildHiddenInputs() 
		+"  <tr>"+brString
		+"    <td class='x_countd_keyword_search_td'> <input type='hidden' name='count_collection_title' value=''>"
		
		+"    <input type='hidden' name='userCutValue' value='"+(request.getParameter("userCutValue")==null?"":escapeAttr(request.getParameter("userCutValue")))+"'>"
		+"    <input type='hidden' name='userCutLen' value='"+(request.getParameter("userCutLen")==null?"":escapeAttr(request.getParameter("userCutLen")))+"'>"
		+"    <input type='hidden' name='drillCol' value='"+(request.getParameter("drillCol")==null?"":escapeAttr(request.getParameter("drillCol")))+"'>"
		+"    <input type='hidden' name='isdrill' value='"+(request.getParameter("isdrill")==null?"":escapeAttr(request.getParameter("isdrill")))+"'>"
		+"    <input type='hidden' name='new_filtertemplateid' value='"+(request.getParameter("new_filtertemplateid")==null?"":escapeAttr(request.getParameter("new_filtertemplateid")))+"'>"
		+"    <input type='hidden' name='filtertemplateid' value='"+(request.getParameter("filtertemplateid")==null?"":escapeAttr(request.getParameter("filtertemplateid")))+"'>"
		+"    <input type='hidden' name='old_filtertemplateid' value='"+(request.getParameter("old_filtertemplateid")==null?"":escapeAttr(request.getParameter("old_filtertemplateid")))+"'>"
		+"    <input type='hidden' name='headrill' value='"+(request.getParameter("headrill")==null?"":escapeAttr(request.getParameter("headrill")))+"'>"
		+"    <input type='hidden' name='isgroupdrill' value='"+(request.getParameter("isgroupdrill")==null?"":escapeAttr(request.getParameter("isgroupdrill")))+"'>"
		
		+ "<span class='x_count_keyword_search_keyword_text'>选择输出样式：</span>"+"<span id=\"_result_type_title\"  onmouseover=\"javascript:_result_type_select.style.visibility='visible';\" onmouseout=\"javascript:_result_type_select.style.visibility='hidden';\" ><img src='chart_img/chart_07.gif' width='20' height='20'/></span>"+"<input type=\"hidden\" id=\"result_type\" name=\"result_type\" value=\"0\">"
		+" <span class='x_count_keyword_search_keyword_text1'>&nbsp;&nbsp;" +"<img src='/emadmin/images/c2/button/list_adv_search.gif' onClick=\"showAdvance()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/></span>"+brString;
		
		if(!"advance".equalsIgnoreCase("simple")){ //非简单模式时显示项目选择按钮
			condition_string = condition_string + " <span class='x_count_keyword_search_keyword_text1'>&nbsp;&nbsp;"+ "<img src='/emadmin/images/c2/button/count_item_select.gif' onClick=\"showUserSelectItem()\"   onMouseOver=\"this.style.cursor='hand'\"  border='0'/></span>"+brString;
		}
		// The add-to-favorite span is emitted only here, and showAdvance and showUserSelectItem
		// change its display style.
		if(ModulePermission.isAdvancedEdition()){
			condition_string = condition_string + "<span id='_xt_count_add_to_favorite' class='x_count_keyword_search_keyword_text1'>&nbsp;&nbsp;"+ "<img src=\"/emadmin/images/c2/button/list_count_favourit_add.gif\"  onClick=\"do_add_to_count_collection()\" onMouseOver=\"this.style.cursor='hand'\"  border='0'/></span> ";
		}

		modul_id = request.getParameter("modul_id");
		// The Excel button points form1 at the export page, submits it, then resets the action to
		// empty so later submits go back to the page itself.
		condition_string = condition_string +" <span class='x_count_keyword_search_keyword_text1'>&nbsp;&nbsp;"
		+ "<img src='/emadmin/images/c2/button/count_excel.gif' onclick='form1.action=\"count_export_execel.jsp\";formCountSearchsubmit();form1.action=\"\";'  onMouseOver=\"this.style.cursor='hand'\"  border='0'/></span>" +brString;
		//构造统计收藏夹功能
		if(config.favorites!=null&&config.favorites.size()>0){
			condition_string = condition_string  +"<span class='x_count_keyword_search_keyword_text1'>&nbsp;&nbsp;" + CountFavorite.buildFavoriteSelect(config)+ "</span>";
		}
		condition_string = condition_string + " </td>" + brString
		+"  </tr>" + brString
		+"</table>" + brString;
		
		//热点链接需要的url默认条件
		String hotUrl = listPage.buildListUrl() + "&schemeid=" + listPage.listId + "_d";     
        //加上热点
		condition_string = condition_string + ListFilterScheme.buildHotSchemes(listPage,hotUrl);
		condition_string = condition_string + brString;
		
		// From here on, defaultStr holds the chrome plus a hidden advanced panel; the panel has
		// start-search buttons both above and below the filter rows.
		String defaultStr=condition_string;
		defaultStr += "\r\n<div id='advance' style='display:none'>";
		//开始搜索按钮

		defaultStr += "<div class=\"x_list_search_advance_button_div\">";
		defaultStr += "<img src=\"/emadmin/images/c2/button/count_start_serach.gif\"  onClick=\"formCountSearchsubmit()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>&nbsp;&nbsp;";
		// setupFilter "1" adds the filter-setup button; the same check repeats for the bottom
		// button row.
		if(listPage.setupFilter.equalsIgnoreCase("1")){
			defaultStr += "<img src=\"/emadmin/images/c2/button/list_adv_select_filter.gif\"  onClick=\"do_set_filter_item()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>&nbsp;&nbsp;&nbsp;&nbsp;";
		}
		defaultStr += "\r\n</div>";
	
		defaultStr += "\r\n<table class='x_list_search_advance_table'  cellspacing=\"0\" >";
		defaultStr += "\r\n<tr><td colspan='2' class='x_list_search_advance_title_td'><img src=\"/emadmin/images/c2/icon/list_advance_search_title.gif\" align=bottom>&nbsp;&nbsp;高级搜索设置&nbsp;&nbsp;</td></tr>";
	
		// The filter template supplies the advanced-search rows for this request.
		defaultStr += listPage.filterTemplate.buildHtmlRows(request);

		defaultStr += "\r\n</table>";
		
		defaultStr += "<div class=\"x_list_search_advance_button_div\">";
		defaultStr += "<img src=\"/emadmin/images/c2/button/count_start_serach.gif\"  onClick=\"formCountSearchsubmit()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>&nbsp;&nbsp;";
		if(listPage.setupFilter.equalsIgnoreCase("1")){
			defaultStr += "<img src=\"/emadmin/images/c2/button/list_adv_select_filter.gif\"  onClick=\"do_set_filter_item()\"  onMouseOver=\"this.style.cursor='hand'\"  border='0'/>&nbsp;&nbsp;&nbsp;&nbsp;";
		}
		defaultStr += "\r\n</div>";

		//页面脚本
		defaultStr += "\r\n<SCRIPT LANGUAGE='JavaScript'>"	;
		defaultStr += "\r\n   <!--\r\n";

		// Generated _count_dirll_group writes all drill fields into form1, forces headrill to 0 so
		// a group drill leaves head-drill mode, then submits. The result tables call it with empty
		// values and '0' flags for their return-to-top link.
		javaScript = javaScript + " \r\nfunction _count_dirll_group(userCutValue,userCutLen,drillCol,isdrill,isgroupdrill) { ";
		javaScript = javaScript + " \r\n    form1.userCutValue.value=userCutValue;";	//分析值
		javaScript = javaScript + " \r\n    form1.userCutLen.value=userCutLen;";		//分析长度
		javaScript = javaScript + " \r\n    form1.drillCol.value=drillCol;";
		javaScript = javaScript + " \r\n    form1.isdrill.value=isdrill;";
		javaScript = javaScript + " \r\n    form1.headrill.value=0;";
		javaScript = javaScript + " \r\n    form1.isgroupdrill.value=isgroupdrill;";
		javaScript = javaScript + " \r\n    formCountSearchsubmit();";
		javaScript = javaScript + " \r\n}";
		
		// Generated _count_dirll_head sets only headrill, the cut strings and isdrill; drillCol
		// and isgroupdrill keep whatever form1 already holds.
		javaScript = javaScript + " \r\nfunction _count_dirll_head(headrill,userCutValue,userCutLen,isdrill) { ";
		javaScript = javaScript + " \r\n    form1.headrill.value=headrill;"; 
		javaScript = javaScript + " \r\n    form1.userCutValue.value=userCutValue;";	//分析值
		javaScript = javaScript + " \r\n    form1.userCutLen.value=userCutLen;";		//分析长度
		javaScript = javaScript + " \r\n    form1.isdrill.value=isdrill;";
		javaScript = javaScript + " \r\n    formCountSearchsubmit();";
		javaScript = javaScript + " \r\n}";

		// showAdvance and showUserSelectItem each toggle their own panel and hide the other one.
		// The favorite button is hidden while either panel is open and shown again when that panel
		// closes.
		javaScript = javaScript + " \r\nfunction showAdvance() { ";
		javaScript = javaScript + " \r\n             if(advance.style.display==\"\"){";
		javaScript = javaScript + " \r\n                  advance.style.display=\"none\";";
		javaScript = javaScript + " \r\n                  _xt_count_add_to_favorite.style.display=\"\";";
		javaScript = javaScript + " \r\n             }";
		javaScript = javaScript + " \r\n             else{";
		javaScript = javaScript + " \r\n                  advance.style.display=\"\";";
		javaScript = javaScript + " \r\n                  _user_select_item_area.style.display=\"none\";";
		javaScript = javaScript + " \r\n                  _xt_count_add_to_favorite.style.display=\"none\";";
		javaScript = javaScript + " \r\n             }";
		javaScript = javaScript + " \r\n}";

		javaScript = javaScript + " \r\nfunction showUserSelectItem() { ";
		javaScript = javaScript + " \r\n             if(_user_select_item_area.style.display==\"\"){";
		javaScript = javaScript + " \r\n                  _user_select_item_area.style.display=\"none\";";
		javaScript = javaScript + " \r\n                  _xt_count_add_to_favorite.style.display=\"\";";
		javaScript = javaScript + " \r\n             }";
		javaScript = javaScript + " \r\n             else{";
		javaScript = javaScript + " \r\n                  _user_select_item_area.style.display=\"\";";
		javaScript = javaScript + " \r\n                  advance.style.display=\"none\";";
		javaScript = javaScript + " \r\n                  _xt_count_add_to_favorite.style.display=\"none\";";
		javaScript = javaScript + " \r\n             }";
		javaScript = javaScript + " \r\n}";
		
		// The template's buildScript output is always appended; its script field is appended only
		// when non-blank.
		javaScript += listPage.filterTemplate.buildScript(modul_id,request);
		if(!TextUtils.isBlank(listPage.filterTemplate.script)){
			javaScript = javaScript + listPage.filterTemplate.script;
		}
		
		// Closes the HTML comment wrapper opened right after the SCRIPT tag, so the script body
		// stays hidden from browsers that do not run it.
		javaScript = javaScript + "\r\n    //-->";
		javaScript = javaScript + "\r\n</SCRIPT>";	
		defaultStr += javaScript;
		
		defaultStr += "\r\n</div>";	
		defaultStr += brString + "<div id='_user_select_item_area' style='display:none' >";
		
		//用户选择项目区域
		String selectHtml = "";
		// The item selector area mirrors buildSelectorHtml but uses image buttons, and its field
		// names (selectheadgroup, selecttarget, selectleftgroup) are the ones read back at the top
		// of this method.
		if(PermissionChecker.cacheEnabled){
			selectHtml = selectHtml + brString + "<div class=\"x_list_item_select_button_div\"><img src=\"/emadmin/images/c2/button/count_start_serach.gif\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"formCountSearchsubmit()\" />&nbsp;&nbsp;&nbsp;&nbsp;</div>";
			selectHtml = selectHtml + "          <table class='x_list_item_select_table' cellspacing=\"0\" >" + brString;
			selectHtml = selectHtml + "              <tr>" + brString;
			selectHtml = selectHtml + "\t\t\t\t\t<td colspan='4'    class='x_count_item_select_header_td'>" + brString;
			selectHtml = selectHtml + "\t\t\t\t  \t\t<div align=\"center\"> 选择表头分类：" + brString;
			selectHtml = selectHtml + "                      <select name=\"selectheadgroup\">" + brString;
			selectHtml = selectHtml + config.buildHeadGroupOptions();
			selectHtml = selectHtml + "                      </select>" + brString;
			selectHtml = selectHtml + "                  </div>" + brString;
			selectHtml = selectHtml + "\t\t\t\t\t</td>" + brString;
			selectHtml = selectHtml + "              </tr>" + brString;

			// The up and down cells move the highlighted option within selecttarget; they are
			// rebuilt further down for selectleftgroup.
			String upTdString = "" + brString + "<td align=center  class='x_list_item_select_button_td'>";
			upTdString = upTdString + brString + "<img src=\"/emadmin/images/c2/button/list_item_select_up.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"selectedListItemMove(form1.selecttarget,0)\"/>";
			upTdString = upTdString + brString + "</td>";
			String downTdString = "" + brString + "<td align=center  class='x_list_item_select_button_td'>";
			downTdString = downTdString + brString + "<img src=\"/emadmin/images/c2/button/list_item_select_down.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"selectedListItemMove(form1.selecttarget,1)\"/>";
			downTdString = downTdString + brString + "</td>";

			selectHtml = selectHtml + "<tr>" + brString;
			selectHtml = selectHtml + "    <td align=center  class='x_list_item_select_title_td'>可供选择的统计项目</td>" + brString;
			selectHtml = selectHtml + "    <td align=right  class='x_list_item_select_title_td'>&nbsp;</td>" + brString;
			selectHtml = selectHtml + "    <td align=center  class='x_list_item_select_title_td'>已选择的统计项目</td>" + brString;
			selectHtml = selectHtml + "    <td align=right  class='x_list_item_select_title_td'>&nbsp;</td>" + brString;
			selectHtml = selectHtml + " </tr>" + brString;
			selectHtml = selectHtml + "  <tr>" + brString;
			selectHtml = selectHtml + "<td rowspan=\"2\"  class='x_list_item_select_value_td'>" + brString;
			selectHtml = selectHtml + "<select name=\"nonselecttarget\" size=\"6\"  multiple class=\"x_list_item_select_select_td\">" + brString;
			// buildTargetOptions returns two option strings: index 0 fills the not-selected list
			// and index 1 the selected list. buildLeftGroupOptions follows the same layout.
			String[] items = config.buildTargetOptions();
			selectHtml = selectHtml + items[0];
			selectHtml = selectHtml + "</select>" + brString;
			selectHtml = selectHtml + "</td>" + brString;
			selectHtml = selectHtml + "<td align=center  class='x_list_item_select_button_td'>" + brString;
			selectHtml = selectHtml + "<img src=\"/emadmin/images/c2/button/list_item_select_right.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.nonselecttarget,form1.selecttarget)\"/>";
			selectHtml = selectHtml + "</td>" + brString;
			selectHtml = selectHtml + "<td rowspan=\"2\"  class='x_list_item_select_value_td'>" + brString;
			selectHtml = selectHtml + "<select name=\"selecttarget\" size=\"6\"  multiple  class=\"x_list_item_select_select_td\">" + brString;
			selectHtml = selectHtml + items[1];
			selectHtml = selectHtml + "</select>" + brString;
			selectHtml = selectHtml + "</td>" + brString;
			selectHtml = selectHtml + upTdString + brString;
			selectHtml = selectHtml + "  </tr>" + brString;
			selectHtml = selectHtml + "<tr>" + brString;
			selectHtml = selectHtml + "<td align=center class='x_list_item_select_button_td'>" + brString;
			selectHtml = selectHtml + "<img src=\"/emadmin/images/c2/button/list_item_select_left.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.selecttarget,form1.nonselecttarget)\"/>";
			selectHtml = selectHtml + "</td>" + brString;
			selectHtml = selectHtml + downTdString + "</td>";
			selectHtml = selectHtml + "</tr>" + brString;
			selectHtml = selectHtml + "" + brString;
			selectHtml = selectHtml + "" + brString;

			// The same up and down cells, now bound to selectleftgroup.
			upTdString = "" + brString + "<td align=center  class='x_list_item_select_button_td'>";
			upTdString = upTdString + brString + "<img src=\"/emadmin/images/c2/button/list_item_select_up.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"selectedListItemMove(form1.selectleftgroup,0)\"/>";
			upTdString = upTdString + brString + "</td>";
			downTdString = "" + brString + "<td align=center  class='x_list_item_select_button_td'>";
			downTdString = downTdString + brString + "<img src=\"/emadmin/images/c2/button/list_item_select_down.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"selectedListItemMove(form1.selectleftgroup,1)\"/>";
			downTdString = downTdString + brString + "</td>";

			selectHtml = selectHtml + "<tr>" + brString;
			selectHtml = selectHtml + "    <td align=center  class='x_list_item_select_title_td'>可供选择的左侧分类</td>" + brString;
			selectHtml = selectHtml + "    <td align=right  class='x_list_item_select_title_td'>&nbsp;</td>" + brString;
			selectHtml = selectHtml + "    <td align=center  class='x_list_item_select_title_td'>已选择的左侧分类</td>" + brString;
			selectHtml = selectHtml + "    <td align=right  class='x_list_item_select_title_td'>&nbsp;</td>" + brString;
			selectHtml = selectHtml + " </tr>" + brString;
			selectHtml = selectHtml + "  <tr>" + brString;
			selectHtml = selectHtml + "<td rowspan=\"2\" align=right  class='x_list_item_select_value_td'>" + brString;
			selectHtml = selectHtml + "<select name=\"nonselectleftgroup\" size=\"6\"  multiple  class=\"x_list_item_select_select_td\">" + brString;
			items = config.buildLeftGroupOptions();
			selectHtml = selectHtml + items[0];
			selectHtml = selectHtml + "</select>" + brString;
			selectHtml = selectHtml + "</td>" + brString;
			selectHtml = selectHtml + "<td align=center  class='x_list_item_select_button_td'>" + brString;
			selectHtml = selectHtml + "<img src=\"/emadmin/images/c2/button/list_item_select_right.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.nonselectleftgroup,form1.selectleftgroup)\"/>";
			selectHtml = selectHtml + "</td>" + brString;
			selectHtml = selectHtml + "<td rowspan=\"2\" align=left  class='x_list_item_select_value_td'>" + brString;
			selectHtml = selectHtml + "<select name=\"selectleftgroup\" size=\"6\"  multiple  class=\"x_list_item_select_select_td\">" + brString;
			selectHtml = selectHtml + items[1];
			selectHtml = selectHtml + "</select>" + brString;
			selectHtml = selectHtml + "</td>" + brString;
			selectHtml = selectHtml + upTdString + brString;
			selectHtml = selectHtml + "  </tr>" + brString;
			selectHtml = selectHtml + "<tr>" + brString;
			selectHtml = selectHtml + "<td align=center  class='x_list_item_select_button_td'>" + brString;
			selectHtml = selectHtml + "<img src=\"/emadmin/images/c2/button/list_item_select_left.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.selectleftgroup,form1.nonselectleftgroup)\"/>";
			selectHtml = selectHtml + "</td>" + brString;
			selectHtml = selectHtml + downTdString + "</td>";
			selectHtml = selectHtml + "</tr>" + brString;
			selectHtml = selectHtml + " </tr>" + brString;
			selectHtml = selectHtml + "          </table>" + brString;
		}
		defaultStr += selectHtml + brString;
		
		defaultStr += brString + "</div>";
		//用户选择了指标时保存用户的选择
		if(!TextUtils.isBlank(request.getParameter("selecttarget")))
		{
			// Settings are saved only when the user submitted a target selection and the count
			// allows per-user settings. This runs after rendering, after the config has been
			// updated for this request.
			if(config.ifDefine.equalsIgnoreCase("1"))
			{
				config.saveUserConfig(request, currLoginUser.userId);
			}			 
		}		
		countResult[0]=defaultStr;

		return countResult;
	}

	/**
	 * 转义输出到html属性中的值
	 */
	private static String escapeAttr(String value)
	{
		// The ampersand must be replaced first; otherwise the ampersands of entities produced by
		// the later replacements would be escaped again. Example: a<b'c becomes a&lt;b&#39;c. A
		// null value would fail, so callers check for null first.
		return value.replace("&","&amp;").replace("'","&#39;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;");
	}

	/**
	 * 将userCutValue值动态组合起来
	 */
	private static String joinCutValues(CountConfig config)
	{
		// Joins each selected group's filterValue with the dollar marker, writing "0" for a blank
		// value, then strips the leading marker. Example: values "11" and blank give "11", the
		// marker, "0". It is reached only after renderPivotTable has returned early on empty
		// selectedGroups, so there is always a segment.
		String value = "";
		for(int i = 0; i< config.selectedGroups.length;i++)
		{
			if(!TextUtils.isBlank(config.selectedGroups[i].filterValue)){
				value = value + AppConfig.dollarMarker+config.selectedGroups[i].filterValue;
			}
			else{
				value = value + AppConfig.dollarMarker+"0";
			}
		}
		return (value.substring(AppConfig.dollarMarker.length()));
	}
	
	/**
	 * 将userCutLen值动态组合起来
	 */
	private static String joinCutLengths(CountConfig config)
	{
		// Joins each selected group's substringLength the same way. Example: lengths 4 and 6 give
		// "4", the marker, "6". Its callers have already rejected empty selectedGroups.
		String value = "";
		for(int i = 0; i< config.selectedGroups.length;i++)
		{
			value = value + AppConfig.dollarMarker+Integer.toString(config.selectedGroups[i].substringLength);
		}
		return (value.substring(AppConfig.dollarMarker.length()));
	}

	//生成表头结果集向下钻取的url
	private static String buildDrillUrl(CountConfig config,HttpServletRequest request)
	{
		// Builds a count.jsp drill URL that carries targets, head group, left group keys and the
		// module's extra params. A head group of type countontimeopt gets no URL at all.
		String url = "";

		if(config.headGroup.groupType.equalsIgnoreCase("countontimeopt")) return "";

		String strModul_id = request.getParameter("modul_id");
		
		// When modul_id is blank, the control module id from _control_modul_id is used; the three
		// URL builders below fall back the same way.
		if(TextUtils.isBlank(strModul_id))
		{
			strModul_id = request.getParameter("_control_modul_id");
		}
		

		url = "count.jsp?isdrill=1&modul_id="+strModul_id;

		String favoriteId = "";
		if(!TextUtils.isBlank(favoriteId=request.getParameter("countfavoriteid"))){
			url += "&countfavoriteid="+favoriteId;
		}
		
		
		String target = "";
		// Target ids are joined with the dollar marker and the leading marker is stripped; the
		// renderers have already rejected an empty target list.
		for(int i = 0; i< config.selectedTargetIds.length;i++)
		{
			target = target +AppConfig.dollarMarker+  config.selectedTargetIds[i];
		}
		target = target.substring(AppConfig.dollarMarker.length());
		url = url +"&selecttarget="+target;

		url = url +"&selectheadgroup="+config.selectedHeadGroup;
		

		String leftgroup = "";
		for(int i = 0; i< config.selectedGroups.length;i++)
		{
			leftgroup = leftgroup + AppConfig.dollarMarker+config.selectedGroups[i].groupKey;
		}
		leftgroup = leftgroup.substring(AppConfig.dollarMarker.length());
		url = url +"&selectleftgroup="+leftgroup;

		if(config.chart.listModule != null)
			url = url + config.chart.listModule.extraParams;

		// drillCol is the index of the first group whose substringLength is greater than its
		// filterValue's length, or 99 when none is. Example: lengths 4 and 6 with values "1234"
		// and "12": group 0 gives 4 > 4, false; group 1 gives 6 > 2, true; so drillCol is 1.
		int fromCol = 99;
		
		for(int i = 0; i< config.selectedGroups.length; i++)
		{
			if(config.selectedGroups[i].substringLength > config.selectedGroups[i].filterValue.length())
			{
				fromCol = i;
				break;
			}
		}

		url = url + "&drillCol="+Integer.toString(fromCol);

		return url;
	}

	/**
	 * Same count.jsp URL as buildDrillUrl, without the head group, without drillCol and without
	 * the countontimeopt check.
	 */
	private static String buildGroupUrl(CountConfig config, HttpServletRequest request)
	{
		String url = "";

		String strModul_id = request.getParameter("modul_id");
		
		if(TextUtils.isBlank(strModul_id))
		{
			strModul_id = request.getParameter("_control_modul_id");
		}
		
		url = "count.jsp?isdrill=1&modul_id="+strModul_id;
		String favoriteId = "";
		if(!TextUtils.isBlank(favoriteId=request.getParameter("countfavoriteid"))){
			url += "&countfavoriteid="+favoriteId;
		}
		
		String target = "";
		String leftgroup = "";

		for(int i = 0; i< config.selectedTargetIds.length;i++)
		{
			target = target +AppConfig.dollarMarker+  config.selectedTargetIds[i];
		}
		target = target.substring(AppConfig.dollarMarker.length());
		url = url +"&selecttarget="+target;

		for(int i = 0; i< config.selectedGroups.length;i++)
		{
			leftgroup = leftgroup + AppConfig.dollarMarker+config.selectedGroups[i].groupKey;
		}
		leftgroup = leftgroup.substring(AppConfig.dollarMarker.length());
		url = url +"&selectleftgroup="+leftgroup;

		if(config.chart.listModule != null)
			url = url + config.chart.listModule.extraParams;
		
		return url;		
	}
	
	/**
	 * Builds the countlist.jsp link used by plain-table cells, with countType=2. The left group
	 * keys are joined with the marker and URL-encoded as UTF-8 because the marker and keys go into
	 * a query string. Each cell link then appends selecttarget, userCutLen and userCutValue.
	 */
	@SneakyThrows
	private static String buildCountListUrl(CountConfig config, HttpServletRequest request)
	{

		String strModul_id = request.getParameter("modul_id");
		
		if(TextUtils.isBlank(strModul_id))
		{
			strModul_id = request.getParameter("_control_modul_id");
		}
		
		String url =  "countlist.jsp?countType=2&cleanuserfilter=1&modul_id="+strModul_id;

		String leftgroup = "";
		for(int i = 0; i< config.selectedGroups.length;i++)
		{
			leftgroup = leftgroup + AppConfig.dollarMarker+config.selectedGroups[i].groupKey;
		}
		leftgroup = leftgroup.substring(AppConfig.dollarMarker.length());
		leftgroup = URLEncoder.encode(leftgroup,"UTF-8");
		url = url +"&selectleftgroup="+leftgroup;

		return url;
	}

	/**
	 * Same as buildCountListUrl but with countType=1 and selectheadgroup added; pivot cells append
	 * the head column's key to the cut strings.
	 */
	@SneakyThrows
	private static String buildCountListHeadUrl(CountConfig config, HttpServletRequest request)
	{

		String strModul_id = request.getParameter("modul_id");
		
		if(TextUtils.isBlank(strModul_id))
		{
			strModul_id = request.getParameter("_control_modul_id");
		}
		
		String url =  "countlist.jsp?countType=1&cleanuserfilter=1&modul_id="+strModul_id;
		url = url +"&selectheadgroup="+config.selectedHeadGroup;
		
		String leftgroup = "";
		for(int i = 0; i< config.selectedGroups.length;i++)
		{
			leftgroup = leftgroup + AppConfig.dollarMarker+config.selectedGroups[i].groupKey;
		}
		leftgroup = leftgroup.substring(AppConfig.dollarMarker.length());
		leftgroup = URLEncoder.encode(leftgroup,"UTF-8");
		url = url +"&selectleftgroup="+leftgroup;
		
		return url;
	}

	/**
	 * Builds a grouped query and a totals query from config.buildQueries, runs both, ranks the
	 * rows with selectTopRows, and writes an HTML table: two header rows, a totals row, then data
	 * rows with row-spanned group cells and drill and list links. It refills config.dataset and
	 * the axis labels. With a response, the same table goes to a workbook and "" is returned.
	 */
	@SneakyThrows
	private static String renderResultTable(String where,CountConfig config,ListPageBuilder listPage,HttpServletRequest request, HttpServletResponse response)
	{
		String[] sql = null;
		String cellSql2 = "";
		String totalSql = "";
		String cellSql = "";
		String fromSql = "";
		//如果选定的行或列项目为空，输出信息
		String pageHtml = "";
		String brString = "\r\n";
		// These checks return plain message strings instead of a table; buildCountResult passes
		// them on as the page HTML.
		if(config.selectedLeftGroups==null||config.selectedGroups.length<=0) return("没有统计的分类");
		if(config.selectedTargetIds==null||config.selectedTargetIds.length<=0) return("没有统计的项目");
		//生成sql
		sql = config.buildQueries();
		if(sql==null) throw new Exception("生成的统计sql语句有错！统计分组定义不正确！");
		//生成连接sql子句
		String joinSql = TableDefine.buildJoinCondition(listPage.listModule,listPage.tableNames);

		//分流指标
		config.classifyTargets();				

		// sql[1] is extended in place, so the grouped query, the totals query and every correlated
		// subquery built below all carry the same where, data-permission and relation filters.
		// Because each part is added as " and ...", sql[1] must already end in a condition that
		// "and" can follow.
		if(!TextUtils.isBlank(where)) sql[1] = sql[1] + " and "+where;
		sql[1] =sql[1] + " and " +PermissionChecker.buildDataFilterFromRequest(config.qxBmCols,config.qxRyCols,config.groupIds,config.defaultHeadIds,request, listPage.tableNames[0]);
		sql[1] = sql[1] + " and " + ListSqlBuilder.buildRelationFilter(listPage.tableNames[0],request);
		fromSql = sql[0];
		totalSql = sql[5];
		//坐标指标生成
		for(int i = 0; i< config.selectedTargets.length;i++)
		{
			// Targets of type pt put their own select item into both inner queries, aliased by
			// title. Every other type gets a constant 0 under the same alias, so the derived table
			// has one column per target title.
			if(config.selectedTargets[i].type.equalsIgnoreCase("pt"))
			{
				fromSql = fromSql + ","+config.selectedTargets[i].buildSelectItem()+" "+config.selectedTargets[i].title;
				totalSql = totalSql + ","+config.selectedTargets[i].buildSelectItem()+" "+config.selectedTargets[i].title;
			}
			else
			{
				fromSql = fromSql + ",0 "	+config.selectedTargets[i].title;
				totalSql = totalSql + ",0 "	+config.selectedTargets[i].title;
			}
		}
		//从源表中选出基础指标
		for(int i = 0; i< config.calcBaseTargets.length;i++)
		{
			// Base targets are selected from the source tables under their titles. Their sqlText
			// becomes that title, so formulas in the outer select refer to the inner column alias.
			fromSql = fromSql + ","+config.calcBaseTargets[i].buildSelectItem()+" "+config.calcBaseTargets[i].title;
			config.calcBaseTargets[i].sqlText = config.calcBaseTargets[i].title;
			totalSql = totalSql + ","+config.calcBaseTargets[i].buildSelectItem() + " "+config.calcBaseTargets[i].title;
			config.calcBaseTargets[i].sqlText = config.calcBaseTargets[i].title;
		}

		// The grouped inner query ends with sql[2] and sql[3], the totals inner query with sql[6];
		// both outer selects start from the same sql[4] prefix.
		fromSql = fromSql + " from "+joinSql+sql[1]+sql[2]+sql[3];
		totalSql = totalSql+" from "+joinSql+sql[1]+sql[6];
		cellSql = sql[4];
		cellSql2 = sql[4];
		//获得总计项目
		for(int i = 0; i< config.selectedTargets.length;i++)
		{
   			// This pass gives each target its outer-select expression: pt uses its inner alias,
   			// while hb and tb get a correlated subquery over the same joins and filters.
   			if(config.selectedTargets[i].type.equalsIgnoreCase("pt")){
				config.selectedTargets[i].sqlText = config.selectedTargets[i].title;				
			}
			else if(config.selectedTargets[i].type.equalsIgnoreCase("hb"))
			{
				//环比型指标，必须有时间分组，否则出错误
				String ctSql = "select "+config.selectedTargets[i].buildSelectItem()+" from "+joinSql+sql[1];
				// An hb target needs a time group. The branches below tie the subquery to the
				// outer row by comparing dbo.get_pre_year (plus get_pre_quarter, get_pre_month or
				// get_pre_xun as timeGroup narrows) of the cache columns with the source table's
				// column.
				if(TextUtils.isBlank(config.timeGroup)){
					throw new Exception("【"+config.selectedTargets[i].title + "】是环比型指标，在分组中必须至少选择一个时间分组。");
				}
				if(config.timeGroup.equalsIgnoreCase("nd")){
					ctSql = ctSql + " and dbo.get_pre_year('y',"+config.ndGroup.getCacheColumn()+",'','','')="
						+config.ndGroup.tableName+"."+config.ndGroup.columnName;
				}
				else if(config.timeGroup.equalsIgnoreCase("jd")){
					// jd and yf need ndGroup as well, and xun needs both ndGroup and yfGroup; a
					// missing one throws an exception naming the target.
					if(config.ndGroup==null){
						throw new Exception("【"+config.selectedTargets[i].title+"】是环比型指标，选择季度时必须同时选择年度。");
					}
					ctSql = ctSql + " and dbo.get_pre_year('q',"+config.ndGroup.getCacheColumn()+","+config.jdGroup.getCacheColumn()+",'','')="
					+config.ndGroup.tableName+"."+config.ndGroup.columnName;
					ctSql = ctSql + " and dbo.get_pre_quarter('q',"+config.ndGroup.getCacheColumn()+","+config.jdGroup.getCacheColumn()+",'','')="
					+config.jdGroup.tableName+"."+config.jdGroup.columnName;
				}

				else if(config.timeGroup.equalsIgnoreCase("yf")){
					if(config.ndGroup==null){
						throw new Exception("【"+config.selectedTargets[i].title + "】是环比型指标，选择月份时必须同时选择年度。");
					}
					ctSql = ctSql + " and dbo.get_pre_year('m',"+config.ndGroup.getCacheColumn()+",'',"+config.yfGroup.getCacheColumn()+",'')="
					+config.ndGroup.tableName+"."+config.ndGroup.columnName;
					ctSql = ctSql + " and dbo.get_pre_month('m',"+config.ndGroup.getCacheColumn()+",'',"+config.yfGroup.getCacheColumn()+",'')="
					+config.yfGroup.tableName+"."+config.yfGroup.columnName;
				}
				else if(config.timeGroup.equalsIgnoreCase("xun")){
					if(config.ndGroup==null){
						throw new Exception("【"+config.selectedTargets[i].title + "】是环比型指标，选择旬时必须同时选择年度和月份。");
					}

					if(config.yfGroup==null){
						throw new Exception("【"+config.selectedTargets[i].title +"】是环比型指标，选择旬时必须同时选择年度和月份。");
					}
					ctSql = ctSql + " and dbo.get_pre_year('x',"+config.ndGroup.getCacheColumn()+","+config.jdGroup.getCacheColumn()+"," +
							""+config.yfGroup.getCacheColumn()+","+config.xunGroup.getCacheColumn()+")="
					+config.ndGroup.tableName+"."+config.ndGroup.columnName;
					ctSql = ctSql + " and dbo.get_pre_month('x',"+config.ndGroup.getCacheColumn()+",'',"
					+config.yfGroup.getCacheColumn()+","+config.xunGroup.getCacheColumn()+")="
					+config.yfGroup.tableName+"."+config.yfGroup.columnName;
					ctSql = ctSql + " and dbo.get_pre_xun('x',"+config.ndGroup.getCacheColumn()+",'',"
					+config.yfGroup.getCacheColumn()+","+config.xunGroup.getCacheColumn()+")="
					+config.xunGroup.tableName+"."+config.xunGroup.columnName;
				}
				//读入被统计目标的对应条件
				for(int j = 0; j< config.selectedGroups.length;j++){
					// Groups whose timeUnit is at or above the chosen time level are skipped,
					// because the function comparisons above already tie them; all others get an
					// equality clause. Example: with timeGroup yf, groups with timeUnit nd and yf
					// are skipped and a non-time group gets getAssignClause.
					if(config.timeGroup.equalsIgnoreCase("nd")&&!config.selectedGroups[j].timeUnit.equalsIgnoreCase("nd"))
					{
						ctSql = ctSql + " and "+ config.selectedGroups[j].getAssignClause();
					}
					else if(config.timeGroup.equalsIgnoreCase("jd")&&!config.selectedGroups[j].timeUnit.equalsIgnoreCase("nd") && !config.selectedGroups[j].timeUnit.equalsIgnoreCase("jd"))
					{
						ctSql = ctSql + " and "+ config.selectedGroups[j].getAssignClause();
					}
					else if(config.timeGroup.equalsIgnoreCase("yf")&&!config.selectedGroups[j].timeUnit.equalsIgnoreCase("nd") && !config.selectedGroups[j].timeUnit.equalsIgnoreCase("jd") && !config.selectedGroups[j].timeUnit.equalsIgnoreCase("yf"))
					{
						ctSql = ctSql + " and "+ config.selectedGroups[j].getAssignClause();
					}
					else if(config.timeGroup.equalsIgnoreCase("xun")&&!config.selectedGroups[j].timeUnit.equalsIgnoreCase("nd") && !config.selectedGroups[j].timeUnit.equalsIgnoreCase("jd") && !config.selectedGroups[j].timeUnit.equalsIgnoreCase("yf") && !config.selectedGroups[j].timeUnit.equalsIgnoreCase("xun"))
					{
						ctSql = ctSql + " and "+ config.selectedGroups[j].getAssignClause();
					}

				}
				// The subquery text appears twice so that a null result reads as 0.
				config.selectedTargets[i].sqlText = "(case when ("+ctSql+") is null then 0 else ("+ctSql+") end)";
			}
			else if(config.selectedTargets[i].type.equalsIgnoreCase("tb")) //同比型
			{
				// A tb target needs a year group. The year is matched through get_pre_year and
				// every non-nd group through its strict assign clause.
				CountGroup grp = config.findNdGroup();
				String ctSql = "select "+config.selectedTargets[i].buildSelectItem()+" from "+joinSql+sql[1];
				if(grp==null) throw new Exception(config.selectedTargets[i].title+"是同比型指标，在分组中必须选择年度分组。");
				ctSql = ctSql + " and dbo.get_pre_year('y',"+config.ndGroup.getCacheColumn()+",'','','')="
							+config.ndGroup.tableName+"."+config.ndGroup.columnName;

				//读入被统计目标的对应条件
				for(int j = 0; j< config.selectedGroups.length;j++)
				{
					if(!config.selectedGroups[j].timeUnit.equalsIgnoreCase("nd"))
						ctSql = ctSql + " and "+ config.selectedGroups[j].getAssignClauseStrict();
				}
				config.selectedTargets[i].sqlText = "(case when ("+ctSql+") is null then 0 else ("+ctSql+") end)";
			}
		}
		//计算型指标生成
		for(int i = 0; i< config.selectedTargets.length;i++)
		{
			// Each js target's expression has every [childTitle] replaced by (child sqlText).
			// Example: "[A]/[B]", with A's sqlText A and B's sqlText a case expression, becomes
			// "(A)/((case ...))". This must run after the passes that set sqlText.
			if(config.selectedTargets[i].type.equalsIgnoreCase("js"))
			{
				String formualExpr = config.selectedTargets[i].expression;
				for(int k = 0; k< config.selectedTargets[i].children.length;k++)
				{
					//将所有项目位置替换成对应的sql语句
					formualExpr = TextUtils.replaceAllOccurrences(formualExpr,"["+config.selectedTargets[i].children[k].title+"]","("+config.selectedTargets[i].children[k].sqlText+")");
				}
				cellSql = cellSql + ",("+formualExpr+")";
				// A js target with a ratio child puts 0 in the totals query, so when needsCalc is
				// set its total shows as 0.
				if(config.selectedTargets[i].hasRatioChild()) //计算型指标如果设置了不参与统计
				{
					cellSql2 = cellSql2 + ",0";
				}
				else
				{
					cellSql2 = cellSql2 + ",("+formualExpr+")";
				}
			}
			else {
				cellSql = cellSql + ","+config.selectedTargets[i].sqlText;
   				// hb targets also put 0 in the totals query; only the grouped query evaluates
   				// their subquery.
   				if(!config.selectedTargets[i].type.equalsIgnoreCase("hb")){ //不是环比型指标
    				cellSql2 = cellSql2 + ","+config.selectedTargets[i].sqlText;	
   				}
   				else
   				{
   					cellSql2 = cellSql2 + ",0";
   				}
			}
		}

		// Both outer selects read from their inner query as the derived table #tttcount, so the
		// aliases set above resolve there.
		cellSql = cellSql +" from ("+fromSql+") as #tttcount";
		cellSql2 = cellSql2 +" from ("+totalSql+") as #tttcount";
		String selectTypeArray[][]= new String[2][];
		// Each query returns a flat string array. In the grouped result, row r and column c sit at
		// r*fieldCount+c, with the group columns first and then one column per selected target.
		// Example: 2 groups and 3 targets give fieldCount 5, and row 2's second target is at
		// 2*5+2+1 = 13.
		selectTypeArray[0] = QueryUtil.query(cellSql2);
		selectTypeArray[1] = QueryUtil.query(cellSql);
		String[] cellArray = selectTopRows(selectTypeArray[1],config);

		int fieldCount = config.selectedGroups.length +config.selectedTargets.length;
		
		buildGroupUrl(config,request);

		String userCutLen = joinCutLengths(config);

		// urlPrex is the countlist.jsp prefix; each data cell adds its target code and the row's
		// cut strings.
		String urlPrex = buildCountListUrl(config,request);
		//用于下载输出
		int control = 0;
		jxl.write.WritableWorkbook wwb = null;
		jxl.write.WritableSheet 	ws = null;
		int row_row = 0;

		// This font and format apply to text Label cells; numeric cells are added without it.
		WritableFont wf =	new WritableFont(WritableFont.createFont("宋体"),
		12);
		WritableCellFormat wcf = new WritableCellFormat(wf);
		wcf.setWrap(false);
		wcf.setAlignment(Alignment.CENTRE);

		// control 1 marks export mode. The workbook is written straight to the response output
		// stream, and its single sheet is named by countTitle.
		if(response != null)
		{
			control = 1;

			OutputStream os=response.getOutputStream();

			wwb = Workbook.createWorkbook(os);

			ws = wwb.createSheet(config.countTitle, 0);
		}

		String listTitle = listPage.titleText;
		String headerTitle = config.getDisplayTitle();
		pageHtml += "<div class=\"x_count_result_main_header_div\">"+headerTitle+"</div>"+brString;
		// Chart state is rebuilt on every render: the title starts from the display title, the
		// dataset is cleared and the category label is emptied before the loops below refill them.
		config.title = headerTitle;
		config.dataset.clear();
		config.categoryAxisLabel = "";
		if(!TextUtils.isBlank(listTitle)) {
			pageHtml += "<div class=\"x_count_result_sub_header_div\">"+listTitle+"</div>"+brString;
			config.title = config.title + listTitle;
		}
	    pageHtml += "\t<div align='left'>&nbsp;&nbsp;<span class='x_count_result_back_link' onclick=\"_count_dirll_group('','','','0','0')\" onMouseOver=\"this.style.cursor='hand'\">返回首层</span>&nbsp;&nbsp;<span  class='x_count_result_back_link'  onclick='history.back(-1)' onMouseOver=\"this.style.cursor='hand'\">返回上一步</span>&nbsp;</div>"+brString;

		if(control ==1)
		{
			// Excel rows: 0 holds the title, 1 the column headers, 2 the totals, and data starts
			// at 3; row_row follows the current row.
			ws.addCell(new Label(0,0,headerTitle,wcf));
		}

		pageHtml += "<table class=\"x_count_result_table\" cellSpacing=\"0\" >"+brString;

		pageHtml += "\t<tr>"+brString;
		// The first header row has one blank cell spanning all group columns, then each target
		// title with rowspan 2; the second row holds the group labels. In Excel, target titles
		// start at column selectedGroups.length of row 1.
		pageHtml = pageHtml+"\t\t\t<td class='x_count_result_title_td' colspan=\""+Integer.toString(config.selectedGroups.length) +"\">&nbsp;</td>"+brString;
		int row_col1 = config.selectedGroups.length - 1;

		for(int i = 0; i< config.selectedTargets.length;i++){
			pageHtml += "<td rowspan=\"2\"  class='x_count_result_title_td' > "+config.selectedTargets[i].title+" </td>"+brString;
			//输出下载用列表
			if(control==1){
				row_row = 1;
				++row_col1;
				ws.addCell(new Label(row_col1,1,config.selectedTargets[i].title,wcf));
			}
		}
		pageHtml = pageHtml + "\t</tr>"+brString;

		pageHtml += "\t<tr>"+brString;
		int row_col2 =-1;
  		// Each group label links to a group drill on that column index, using the cut value form1
  		// currently holds and this config's joined lengths.
  		for(int i = 0; i< config.selectedGroups.length;i++)
  		{
  			pageHtml = pageHtml+ "\t\t<td  class='x_count_result_title_td' ><a href=\"#\" onclick=\"_count_dirll_group(form1.userCutValue.value,'"+userCutLen+"','"+Integer.toString(i)+"','1','1')\" class='x_count_result_link'>"+config.selectedGroups[i].label+"</a></td>"+brString;
			//输出下载用列表
  			if(control==1){
    				row_row = 1;
    				++row_col2;
    				ws.addCell(new Label(row_col2,1,config.selectedGroups[i].label,wcf));
   				}

  			// With one target and several groups, the first group's values become chart series, so
  			// its label is left out of the category label. Example: groups Region and Year give
  			// "Year" once the trailing dash is removed.
  			if(config.selectedTargets.length == 1 && config.selectedGroups.length > 1){
  				if(i!=0) config.categoryAxisLabel = config.categoryAxisLabel +config.selectedGroups[i].label + "-";
  			}
  			else{
  				config.categoryAxisLabel = config.categoryAxisLabel +config.selectedGroups[i].label + "-";
  			}

  		}

  		if(config.categoryAxisLabel.endsWith("-")) config.categoryAxisLabel = config.categoryAxisLabel.substring(0,config.categoryAxisLabel.length() - 1);
  		pageHtml = pageHtml + "\t</tr>"+brString;


		if(cellArray!=null)
		{
			//生成每行的数据结构
	  		double[] totalArray = new double[fieldCount];//用于显示合计
	  		for(int i = 0; i < fieldCount; i++)totalArray[i]=0;
	  		// With needsCalc, totals come in order from the totals query's single row. Otherwise
	  		// each target column is summed over the rows shown, which after top-N filtering are
	  		// only the kept rows.
	  		if(config.needsCalc){
	  			for(int i = 0; i < selectTypeArray[0].length&&i<fieldCount; i++)totalArray[i]=TextUtils.parseDoubleSafe(selectTypeArray[0][i]);
	  		}
	  		else{
	  			for(int i = 0; i < cellArray.length / fieldCount; i++)
				{
	  				for(int j =  config.selectedGroups.length; j < fieldCount; j++){
	  					totalArray[j] = totalArray[j] + TextUtils.parseDoubleSafe(cellArray[i * fieldCount + j]);
	  				}
				}
	  		}
	  		pageHtml = pageHtml + "\t\t\t<tr>"+brString;
  			// In the totals row, every group column except the last is blank and the last holds
  			// the totals label; in Excel the label goes into that same column of row 2.
  			for(int i = 0; i< config.selectedGroups.length-1;i++){
  				pageHtml = pageHtml+ "\t\t\t<td class='x_count_result_td' align=left> &nbsp;"+brString;
  				pageHtml = pageHtml+ "\t\t\t</td>"+brString;
  			}
  			
  			//合计
  			pageHtml = pageHtml+ "\t\t\t\t<td  class='x_count_result_td' align=left>合计 "+brString;
  			pageHtml = pageHtml+ "\t\t\t\t</td>"+brString;
  			if(control==1){
  				row_row = 2;
  				row_col2 = config.selectedGroups.length-1;
  				ws.addCell(new Label(row_col2,2,"合 计",wcf));
  			}

			for(int i = config.selectedGroups.length; i < fieldCount; i++)
			{
				// Each target's format string is used as a DecimalFormat pattern for its total and
				// its cells.
				DecimalFormat df = new DecimalFormat(config.selectedTargets[i-config.selectedGroups.length].format);

				pageHtml = pageHtml + "\t\t\t<td  class='x_count_result_td' align=right> "+df.format(totalArray[i])+brString;
				pageHtml = pageHtml+  "\t\t\t</td>"+brString;
  				//输出下载列表
  				if(control==1){
  					row_row = 2;
  					row_col2 = row_col2 + 1;
  					ws.addCell(new jxl.write.Number(row_col2,2,totalArray[i]));
  				}
			}
			pageHtml = pageHtml + "\t\t\t</tr>"+brString;

			//计算行合并数
			int[][] rowSpanArray = null;
			// For group column i and row r, the span is the number of consecutive rows from r with
			// the same value, or 0 when r continues the previous row's run. A run may continue
			// only where column i-1 also continued, so inner spans nest inside outer ones.
			// Example: column 0 = A,A,B and column 1 = x,x,x give 2,0,1 and 2,0,1.
			int rowCount = cellArray.length;
			rowSpanArray = new int[rowCount/fieldCount][config.selectedGroups.length];

			for(int i= 0; i< config.selectedGroups.length; i++)
			{
				for(int j= 0; j < rowCount; j=j+fieldCount)
				{
					int n = 1;
					if(j > 0 && cellArray[i+j].equals(cellArray[j-fieldCount+i])&& (i==0 || rowSpanArray[j/fieldCount][i-1] == 0) )
					{
						n = 0;	//前一行存在重复，不显示rowspan
					}
					else
					{
						int u = j + fieldCount;
						while (u < rowCount && cellArray[i+j].equals(cellArray[u + i])&& (i==0 || rowSpanArray[u/fieldCount][i-1] == 0)){
							n = n + 1;
							u = u + fieldCount;
						}
					}
					rowSpanArray[j/fieldCount][i]= n;
				}
			}
			// row_row steps once per data row, so in Excel the data starts at row 3 after the
			// totals.
			for(int j=0;j<cellArray.length/fieldCount;j++)
			{
				pageHtml = pageHtml + "\t\t\t<tr>"+brString;
				//输出行
				row_row = row_row + 1;
				
					row_col2 = -1;

				// Per row, the cut values join each group value (blank becomes "0"). The lengths
				// use the value's own length when preference is_count_cut is 1, else the group's
				// substringLength. Example: values "3201" and blank with lengths 6 and 4,
				// preference off, give cutValue "3201", marker, "0" and cutLen "6", marker, "4".
				String cutValue = "";
				String cutLen = "";
				for(int i= 0; i< config.selectedGroups.length; i++)
				{
					if(!TextUtils.isBlank(cellArray[j*fieldCount + i]))
					{
						cutValue = cutValue + AppConfig.dollarMarker+cellArray[j*fieldCount + i];
						if(TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut"))==1)
						{
							cutLen = cutLen+AppConfig.dollarMarker+Integer.toString(cellArray[j*fieldCount + i].length());		
						}else{
							cutLen = cutLen+AppConfig.dollarMarker+Integer.toString(config.selectedGroups[i].substringLength);
						}
					}
					else
					{
						cutValue = cutValue+AppConfig.dollarMarker+"0";
						cutLen = cutLen+AppConfig.dollarMarker+Integer.toString(config.selectedGroups[i].substringLength);
					}
		
				}

				cutLen = cutLen.substring(AppConfig.dollarMarker.length());
				cutValue = cutValue.substring(AppConfig.dollarMarker.length());
				String title = "";
				String userRowCutValue = "";
				for(int k =0;k<config.selectedGroups.length;k++)
				{
					String spCellValue = cellArray[j*fieldCount + k];
					// getRawLabel turns the stored value into its display text; a blank result is
					// replaced by a fixed placeholder label, which also blocks the drill link
					// below.
					String spCellValueTitle = config.selectedGroups[k].getRawLabel(spCellValue);
					if (TextUtils.isBlank(spCellValueTitle))
					{
						spCellValueTitle = "未录入";
					}
					// The first group's title is kept as the chart series key for the one-target,
					// several-group case.
					if (k==0)
					{
						userRowCutValue = spCellValueTitle;
					}
					// The chart category joins the row's group titles with dashes, skipping the
					// "查看" label and, in the one-target, several-group case, the first group.
					if (config.selectedTargets.length == 1 && config.selectedGroups.length > 1)
					{
						if(k!=0&&!spCellValueTitle.equalsIgnoreCase("查看"))
							title = title + spCellValueTitle + "-";
					}
					else
					{	
						if(!spCellValueTitle.equalsIgnoreCase("查看"))
							title = title + spCellValueTitle + "-";
					}
					
					int spanCol = rowSpanArray[j][k];

					// When is_count_cut is 1 every span is forced to 1, so each row prints every
					// group cell and nothing is merged.
					if(TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut")) == 1)
                    {
                            spanCol = 1;
                    }
					
					if(spanCol>0)
					{
						// A group cell gets no link when the group needsEntry, when its value is
						// shorter than substringLength, when isValidLength accepts it, or when it
						// shows the placeholder. Otherwise it calls _count_dirll_group with this
						// row's cut strings, column k, isdrill 1 and group drill 0.
						pageHtml = pageHtml + "\t\t\t\t<td  rowspan='"+String.valueOf(spanCol)+"'  class='x_count_result_td'  align=left> "+brString;
						//不可钻取的值不产生链接
						if(config.selectedGroups[k].needsEntry || (!TextUtils.isBlank(spCellValue)&& spCellValue.length() < config.selectedGroups[k].substringLength)||OptionSourceService.isValidLength(config.selectedGroups[k].groupType,spCellValue)||spCellValueTitle.equalsIgnoreCase("未录入"))
						{
							pageHtml = pageHtml+spCellValueTitle+brString;
						}
						else
						{
							pageHtml = pageHtml+"\t<a href=\"#\" onclick=\"_count_dirll_group('"+cutValue+"','"+cutLen+"','"+Integer.toString(k)+"','1','0')\" class='x_count_result_link'>"+spCellValueTitle+"</a>"+brString;
						}
					}

					//输出到表格上
					if(control==1){
					  	row_col2 = row_col2 + 1;
					  	// Excel receives every row's group titles, merged rows included, with the
					  	// "查看" label removed.
					  	ws.addCell(new Label(row_col2,row_row,spCellValueTitle.replaceAll("查看",""),wcf));
					}
					
				}
				if(title.endsWith("-")) title = title.substring(0,title.length() - 1);
				//显示数据单元格
				for(int k =  config.selectedGroups.length; k < fieldCount; k ++)
				{
					DecimalFormat df = new DecimalFormat(config.selectedTargets[k-config.selectedGroups.length].format);
					pageHtml = pageHtml + "\t\t\t\t<td  class='x_count_result_td'  align=right>"+brString;
   					String spValue = cellArray[j*fieldCount + k];
					// Blank or "0" cells stay empty. Other cells link to the count list in a new
					// window, with the target code, cutLen and the URL-encoded cutValue.
					if(TextUtils.isBlank(spValue)||spValue.equalsIgnoreCase("0"))
					{
						pageHtml += "&nbsp;";
					}
					else
					{
						String targetCode = config.selectedTargets[k-config.selectedGroups.length].code;
						pageHtml = pageHtml+ "\t\t\t<a href=\""+urlPrex+"&selecttarget="+targetCode+"&userCutLen="+cutLen+"&userCutValue="+URLEncoder.encode(cutValue,"UTF-8")+"\" target=\"_blank\" class='x_count_result_link'>"+df.format(TextUtils.parseDoubleSafe(spValue))+"</a>"+brString;
					}
					pageHtml = pageHtml + "\t\t\t\t</td>"+brString;
					//输出到表格上
					if(control==1){
					  row_col2 = row_col2+1;
					  // Excel gets the parsed number even for cells left empty in HTML. Next the
					  // chart dataset is filled: with one target and several groups the series is
					  // the first group's title and the category is the other titles; otherwise
					  // the series is the target title and the category is all group titles.
					  ws.addCell(new jxl.write.Number(row_col2,row_row,TextUtils.parseDoubleSafe(spValue)));
					}

					//添加图表数据
					if(config.selectedTargets.length == 1 && config.selectedGroups.length > 1)
						config.dataset.addValue(TextUtils.parseDoubleSafe(spValue),userRowCutValue,title);
					else
						config.dataset.addValue(TextUtils.parseDoubleSafe(spValue),config.selectedTargets[k-config.selectedGroups.length].title,title);
				}
				pageHtml = pageHtml + "\t\t\t</tr>"+brString;
			}
		}
		 pageHtml = pageHtml + "    \t</table>"+brString;

		 if(control==1){
			 // row_col2 ends at the last column written, so the title row is merged across the
			 // table width before the workbook is written and closed; export mode returns "".
			 ws.mergeCells(0,0,row_col2,0);
			 wwb.write();
			 wwb.close();
			 return("");
		 }
		 else{
		 	return(pageHtml);
		 }
	}

	
	
	/**
	 * Renders a table with one block of columns per head-group value. The data comes from
	 * StatTableBuilder.buildStatResult: index 3 holds the flat cells, 0 the grand totals per
	 * target, 2 the column totals and 1 the row totals. The layout, Excel export and chart filling
	 * follow renderResultTable, with a totals column block added before the head columns.
	 */
	@SneakyThrows
	private static String renderPivotTable(String where,CountConfig config,ListPageBuilder listPage,HttpServletRequest request,HttpServletResponse response)
	{
		//如果选定的行或列项目为空，输出信息
		String pageHtml = "";
		String brString = "\r\n";
		if(!PermissionChecker.cacheEnabled) return "";

		// Plain message strings replace the table when the groups or targets are empty;
		// joinCutValues and the other joiners below depend on these checks.
		if(config.selectedLeftGroups==null||config.selectedGroups.length<=0) return("没有左侧的分类");
		if(config.selectedTargetIds==null||config.selectedTargetIds.length<=0) return("没有统计项目");
		
		//如果是下载
		int down = 0;
		WritableWorkbook wwb = null;
		WritableSheet 	ws = null;
		int row_row = 0;
		WritableFont wf =	new WritableFont(WritableFont.createFont("宋体"),
		12);
		WritableCellFormat wcf = new WritableCellFormat(wf);
		wcf.setWrap(false);
		wcf.setAlignment(Alignment.CENTRE);

		// down 1 marks export mode: the workbook goes straight to the response stream in a sheet
		// named by countTitle.
		if(response != null){
			down = 1;

			OutputStream os=response.getOutputStream();

			wwb = Workbook.createWorkbook(os);

			ws = wwb.createSheet(config.countTitle, 0);
		}

		CountPageRenderer.buildDrillUrl(config,request);
		// The cut strings for the current drill state come from every selected group's filterValue
		// and substringLength; head-drill links append the clicked column's key and its length.
		String userCutValue = CountPageRenderer.joinCutValues(config);
		String userCutLen = CountPageRenderer.joinCutLengths(config);
		//生成统计结果
		String[][] pivotResult = StatTableBuilder.buildStatResult(where,config,listPage,request);
		// A null builder result or missing cell array gives the no-results message at the end of
		// the method.
		if(pivotResult !=null && pivotResult[3] != null){
			String pivotArray[] = pivotResult[3];
			String pivotTotalArray[] = pivotResult[0];
			String pivotGroupArray[] = pivotResult[2];
			String pivotProjectArray[] = pivotResult[1];

			String[] ptValues;

			// ptValues is read as key and title pairs: even indexes are keys, odd indexes titles.
			// For types other than countontimeopt and dateopt the pairs come from extraLabels,
			// otherwise from extraKeys.
			if(!config.headGroup.groupType.equalsIgnoreCase("countontimeopt")&&!config.headGroup.groupType.equalsIgnoreCase("dateopt"))
				ptValues = config.headGroup.extraLabels;
			else
				ptValues = config.headGroup.extraKeys;
			
			if (ptValues.length == 1){
				String groupname = ptValues[0];
				return groupname;
			}
			
			String listTitle = listPage.titleText;
			String headerTitle = config.getDisplayTitle();

			// With a single target, the head group's label becomes the value-axis label.
			if(config.selectedTargets.length==1){
				config.valueAxisLabel = config.headGroup.label;
			}
			config.title = headerTitle;
			config.dataset.clear();

			pageHtml += "<div class=\"x_count_result_main_header_div\">"+headerTitle+"</div>"+brString;
			if(!TextUtils.isBlank(listTitle)) {
				pageHtml += "<div class=\"x_count_result_sub_header_div\">"+listTitle+"</div>"+brString;
			}

			pageHtml += "\t<div align='left'>&nbsp;&nbsp;<span class='x_count_result_back_link' onclick=\"_count_dirll_group('','','','0','0')\" onMouseOver=\"this.style.cursor='hand'\">返回首层</span>&nbsp;&nbsp;<span  class='x_count_result_back_link'  onclick='history.back(-1)' onMouseOver=\"this.style.cursor='hand'\">返回上一步</span>&nbsp;</div>"+brString;
			
		  //输出表头到excel表格上
            if(down==1){

				ws.addCell(new Label(0,0,headerTitle,wcf));
			}


			pageHtml += "<table class=\"x_count_result_table\" cellSpacing=\"0\" >"+brString;

			pageHtml += "\t<tr>"+brString;
			pageHtml = pageHtml+"\t\t\t<td colspan=\""+Integer.toString(config.selectedGroups.length) +"\" class='x_count_result_title_td'>&nbsp;</td>"+brString;
  			//合计
			pageHtml = pageHtml + "<td rowspan=\"1\" colspan="+Integer.toString(config.selectedTargets.length)+"  class='x_count_result_title_td'> 合计 </td>"+brString;

			int row_col1 = config.selectedGroups.length-1;

			// When a compare target is set, each compare flag equal to "1" adds one column to
			// every head block after the first. Example: 2 targets with both flags set give a
			// first block 2 wide and later blocks 4 wide.
			int otherHeaderNum = 0; //对比列数
		
			if(!TextUtils.isBlank(config.compareFirst))
			{
				if(config.compareSecond.equalsIgnoreCase("1"))
				{
					++otherHeaderNum;
				}
				if(config.compareThird.equalsIgnoreCase("1"))
				{
					++otherHeaderNum;
				}
			}
         //输出表格头到excel上
         if(down==1){  			

  			// In Excel, row 1 merges the group columns and puts the totals label across the first
  			// block of target columns.
  			row_col1 = row_col1 + 1;
  			row_row = 1;
			ws.mergeCells(0,1,config.selectedGroups.length-1,1);
			ws.mergeCells(row_col1,1,row_col1+config.selectedTargets.length-1,1);
  			ws.addCell(new Label(row_col1,1,"合 计",wcf));
  			
  		}

			if(ptValues != null && ptValues.length>0)
			{
				int indexGroup = 0;
				// Pair i has its key at i<<1 and its title at (i<<1)+1. Example:
				// {"k1","A","k2","B"} gives two head columns titled A and B.
				for(int i = 0; i< ptValues.length/2;i++)
				{
					if(i==0)
					{
						pageHtml = pageHtml + "<td rowspan=\"1\" colspan="+Integer.toString(config.selectedTargets.length)+"  class='x_count_result_title_td'> ";
						indexGroup = config.selectedTargets.length;
					}
					
					else
					{
						pageHtml = pageHtml + "<td rowspan=\"1\" colspan="+Integer.toString(config.selectedTargets.length+otherHeaderNum)+"  class='x_count_result_title_td'> ";
						indexGroup = config.selectedTargets.length+otherHeaderNum;
					}
					
					boolean isValidOpt = true; //模糊统计分组不产生链接
					
					CountGroup countGroup = config.headGroup;
	
					// gmopt head groups keep isValidOpt true and so never link. Other types link
					// unless isValidLength accepts the key or the title is the placeholder.
					if(!countGroup.groupType.equalsIgnoreCase("gmopt"))
					{
						isValidOpt = OptionSourceService.isValidLength(countGroup.groupType,ptValues[i<<1]);
					}
					if(isValidOpt||ptValues[(i<<1)+1].equalsIgnoreCase("未录入"))
					{
						pageHtml = pageHtml + ptValues[(i<<1)+1];
					}
					else
					{
						// A head link appends this column's key, or "0" when it is blank, to the
						// joined group values, and appends the key's length to the joined lengths.
						// A blank key adds "0" as the value but 0 as its length.
						String cutValue ="";
						if(!TextUtils.isBlank(ptValues[i<<1]))
						{
							cutValue = AppConfig.dollarMarker+ptValues[i<<1];
						}
						else
						{
							cutValue = cutValue + AppConfig.dollarMarker+"0";
						}
						pageHtml = pageHtml + "\t<a href=\"#\" onclick=\"_count_dirll_head('1','"+userCutValue+cutValue+"','"+userCutLen+AppConfig.dollarMarker+String.valueOf(ptValues[i<<1].length())+"','1')\" class='x_count_result_link'>"+ptValues[(i<<1)+1]+"</a>"+brString;
					}

					pageHtml = pageHtml + " </td>"+brString;
           //输出表格头到excel上
           if(down==1){
				row_row = 1;
				// Each head title's Excel column block starts indexGroup columns after the
				// previous one and is merged indexGroup wide. Example: 2 groups and 2 targets put
				// the totals block in columns 2–3 and the first head block in 4–5.
				row_col1 = row_col1 + indexGroup;
				ws.mergeCells(row_col1,1,row_col1+indexGroup-1,1);
				
				ws.addCell(new Label(row_col1,1,ptValues[(i<<1)+1],wcf));

          	}
				}
			}
			pageHtml = pageHtml + "\t</tr>"+brString;

			pageHtml = pageHtml + "\t<tr>"+brString;
			int row_col2 = -1;
			for(int i = 0; i< config.selectedGroups.length;i++)
  			{
				// Group label links add the head group's filterValue length to the joined lengths,
				// so the drill keeps the head filter.
				pageHtml = pageHtml+ "\t\t<td  class='x_count_result_title_td' ><a href=\"#\" onclick=\"_count_dirll_group(form1.userCutValue.value,'"+userCutLen+AppConfig.dollarMarker+String.valueOf(config.headGroup.filterValue.length())+"','"+Integer.toString(i)+"','1','1')\" class='x_count_result_link'>"+config.selectedGroups[i].label+"</a></td>"+brString;

  				if(down==1){
				row_row = 2;
  				row_col2 = row_col2 + 1;
 				ws.addCell(new Label(row_col2,2,config.selectedGroups[i].label,wcf));
				}
				
				config.categoryAxisLabel = config.categoryAxisLabel +config.selectedGroups[i].label + "-";
  			}

			if(config.categoryAxisLabel.endsWith("-")) config.categoryAxisLabel = config.categoryAxisLabel.substring(0,config.categoryAxisLabel.length() - 1);
			// With several targets, the category label also names the head group, because
			// categories then combine the row title with a head title.
			if(config.selectedTargets.length != 1)  config.categoryAxisLabel = config.categoryAxisLabel+"-"+config.headGroup.label;

			//写合计列的指标头
			for(int i = 0; i < config.selectedTargets.length;i++){

				pageHtml = pageHtml + "<td rowspan=\"1\"  class='x_count_result_title_td'> ";
				pageHtml = pageHtml + config.selectedTargets[i].title;
				pageHtml = pageHtml + " </td>"+brString;
 				if(down==1){

				row_row = 2;
  				row_col2 = row_col2 + 1;
  				ws.addCell(new Label(row_col2,2,config.selectedTargets[i].title,wcf));
				}
			}

			
			// The second header row repeats the target titles once for each head column, after the
			// target titles under the totals block.
			if(ptValues != null && ptValues.length>0)
			{
				for(int j = 0; j< ptValues.length/2;j++)
				{
					for(int i = 0; i < config.selectedTargets.length;i++)
					{
						pageHtml = pageHtml + "<td rowspan=\"1\"  class='x_count_result_title_td'> ";
						pageHtml = pageHtml + config.selectedTargets[i].title;
						pageHtml = pageHtml + " </td>"+brString;
           //下载指标头
           if(down==1){
					row_row = 2;
						row_col2 = row_col2 + 1;
						ws.addCell(new Label(row_col2,2,config.selectedTargets[i].title,wcf));
					}
					}
				}
			}
			pageHtml = pageHtml + "\t</tr>"+brString;

			//值域数目
			int fieldCount = config.selectedGroups.length + ptValues.length/2 * config.selectedTargets.length;

			String urlPrex = CountPageRenderer.buildCountListHeadUrl(config,request);

			//生成总计行
			{
				// fieldCount counts the group columns plus head columns × targets; row j, head i
				// and target k sit at j*fieldCount + groups + targets*i + k. Example: 2 groups, 3
				// heads and 2 targets give 8. With needsCalc, column totals come from the
				// builder's column-total array; otherwise the cells are summed.
				double[] totalArray = new double[fieldCount];
				for(int i = 0; i < fieldCount; i++) totalArray[i]=0;
				if(config.needsCalc) {
					for(int i = 0; i < pivotGroupArray.length; i++) {
						totalArray[config.selectedGroups.length+i]=TextUtils.parseDoubleSafe(pivotGroupArray[i]);
					}
				}
				else
				{
					for(int i = 0; i < pivotArray.length / fieldCount; i+=1)
					{
						for(int j =  config.selectedGroups.length; j < fieldCount; j++) totalArray[j] = totalArray[j] + TextUtils.parseDoubleSafe(pivotArray[i * fieldCount + j]);
					}
				}

				//用于显示纵向总计
				double[] totalArrayranse = new double[config.selectedTargets.length];
				// The grand total per target comes from the builder when needsCalc is set;
				// otherwise it sums that target's column totals across all head columns.
				for(int i = 0; i < totalArrayranse.length; i++) totalArrayranse[i]=0;
				if(config.needsCalc) {
					for(int i = 0; i < totalArrayranse.length; i++) totalArrayranse[i]=TextUtils.parseDoubleSafe(pivotTotalArray[i]);
				}
				else
				{
					for(int i = 0; i < config.selectedTargets.length; i++)
					{
						for(int j =  0; j < ptValues.length/2; j++) totalArrayranse[i] = totalArrayranse[i] + totalArray[config.selectedGroups.length+(j*config.selectedTargets.length)+i];
					}
				}

				// In the totals row, the label sits in the last group column; in Excel it goes to
				// row 3, after the two header rows.
				pageHtml += "\t\t\t<tr>"+brString;
				row_col2 = -1;
  		for(int i = 0; i< config.selectedGroups.length-1;i++)
  		{
  			pageHtml += "\t\t\t<td  class='x_count_result_td' align=left> &nbsp;"+brString;
  			pageHtml += "\t\t\t</td>"+brString;
  		}
  		//合 计
  		pageHtml += "\t\t\t\t<td   class='x_count_result_td'  align=left>合 计"+brString;
  		pageHtml += "\t\t\t\t</td>"+brString;

          if(down==1){
				row_row = 3;
  				row_col2 = config.selectedGroups.length - 1;
				ws.addCell(new Label(row_col2,3,"合 计",wcf));
        }
				for(int i = 0; i < config.selectedTargets.length;i++)
				{
					DecimalFormat df = new DecimalFormat(config.selectedTargets[i].format);
					pageHtml = pageHtml + "\t\t\t<td   class='x_count_result_td'  align=right> "+df.format(totalArrayranse[i])+brString;
					pageHtml = pageHtml + "\t\t\t</td>"+brString;

          //数据到表格上
          if(down==1){
				row_row = 3;
         		row_col2 = row_col2 + 1;
  			ws.addCell(new jxl.write.Number(row_col2,3,totalArrayranse[i]));
			}
				}
				// Column totals follow the same head-then-target order as the cells, so index
				// groups + targets*i + j matches head i and target j.
				for(int i = 0; i < ptValues.length/2; i++)
				{
					for(int j = 0; j < config.selectedTargets.length;j++)
					{
						DecimalFormat df = new DecimalFormat(config.selectedTargets[j].format);
						pageHtml = pageHtml + "\t\t\t<td   class='x_count_result_td'  align=right> "+df.format(totalArray[config.selectedGroups.length+config.selectedTargets.length*i+j])+brString;
						pageHtml = pageHtml + "\t\t\t</td>"+brString;

            //数据到表格输出
            if(down==1){
					row_row = 3;
         			row_col2 = row_col2 + 1;
					ws.addCell(new jxl.write.Number(row_col2,3,totalArray[config.selectedGroups.length+config.selectedTargets.length*i+j]));
				        }
					}
			}

				pageHtml = pageHtml + "\t\t\t</tr>"+brString;
			}

			// Same span rule as renderResultTable: a run continues only where the column to its
			// left also continued, and 0 means the cell is covered by the row above.
			int[][] rowSpanArray = null;
			int rowCount = pivotArray.length;
			rowSpanArray = new int[rowCount/fieldCount][config.selectedGroups.length];

			for(int i= 0; i< config.selectedGroups.length; i++)
			{
	     	for(int j= 0; j < rowCount; j=j+fieldCount)
	     	{
	     		int n = 1;
	     		if(j > 0 && pivotArray[i+j].equals(pivotArray[j-fieldCount+i]) && (i==0 || rowSpanArray[j/fieldCount][i-1] == 0) )
         		{
         			n = 0;	//前一行存在重复，不显示rowspan
         		}
         		else
         		{
        			int u = j + fieldCount;
        			while (u < rowCount && pivotArray[i+j].equals(pivotArray[u + i]) && (i==0 || rowSpanArray[u/fieldCount][i-1] == 0)){
                n = n + 1;
                u = u + fieldCount;
   				}
         		}
         		rowSpanArray[j/fieldCount][i]= n;
        	 }
			}

      //输出行数据
      if(pivotArray != null){
          for(int j=0;j<pivotArray.length/fieldCount;j++){
          row_row = row_row+1;
          row_col2 = -1;
          pageHtml = pageHtml + "\t\t\t<tr>"+brString;

          String cutValue = "";
          String cutLen = "";
          // Both branches append the raw value; the preference only changes whether the length is
          // the value's own or the group's substringLength. Blank values become "0" with the group
          // length.
          for(int i= 0; i< config.selectedGroups.length; i++)
          {
          	
            if(!TextUtils.isBlank(pivotArray[j*fieldCount + i]))
        	{
            	if(TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut"))==1)
                {
                	cutLen = cutLen+AppConfig.dollarMarker+Integer.toString(pivotArray[j*fieldCount + i].length());
                	cutValue = cutValue + AppConfig.dollarMarker+pivotArray[j*fieldCount + i];
                }else{
                	cutLen = cutLen+AppConfig.dollarMarker+Integer.toString(config.selectedGroups[i].substringLength);
                	
	                cutValue = cutValue + AppConfig.dollarMarker+pivotArray[j*fieldCount + i];
                }
				
        	}
        	else
        	{
        		cutValue = cutValue+AppConfig.dollarMarker+"0";
        		cutLen = cutLen+AppConfig.dollarMarker+Integer.toString(config.selectedGroups[i].substringLength);
        	}
          }

          cutLen = cutLen.substring(AppConfig.dollarMarker.length());
          cutValue = cutValue.substring(AppConfig.dollarMarker.length());

          String title = "";

          for(int k =0;k<config.selectedGroups.length;k++)
          {
	            String spCellValue = pivotArray[j*fieldCount + k];
	            String spCellValueTitle = config.selectedGroups[k].getRawLabel(spCellValue);
	            int spanCol = rowSpanArray[j][k];
				// With is_count_cut set to 1 every span becomes 1, so no group cell is merged.
				if(TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut"))==1)
	            {
					spanCol = 1;
	            }
	           
	            // The link rule matches renderResultTable except that a null check replaces the
	            // blank check. Group drill links also append the head group's filterValue and its
	            // length, so the head filter carries into the drill.
	            if(spanCol>0){
	            	pageHtml = pageHtml + "\t\t\t\t<td   rowspan='"+String.valueOf(spanCol)+"'    class='x_count_result_td'  align=left>"+brString;
	            	//不可钻取的值不产生链接
	              if(config.selectedGroups[k].needsEntry || (spCellValue!=null&& spCellValue.length() < config.selectedGroups[k].substringLength)||OptionSourceService.isValidLength(config.selectedGroups[k].groupType,spCellValue)||spCellValueTitle.equalsIgnoreCase("未录入"))
	              {

	                  	pageHtml = pageHtml + spCellValueTitle+brString;
	             }
	            else
	                  pageHtml = pageHtml + "\t<a href=\"#\" onclick=\"_count_dirll_group('"+cutValue+AppConfig.dollarMarker+config.headGroup.filterValue+"','"+cutLen+AppConfig.dollarMarker+String.valueOf(config.headGroup.filterValue.length())+"','"+Integer.toString(k)+"','1','0')\" class='x_count_result_link'>"+spCellValueTitle+"</a>"+brString;
	              	pageHtml = pageHtml + "\t\t\t\t</td>"+brString;
	            }

			//给下载表输出
			if(down==1){

				row_col2 = row_col2 + 1;

				ws.addCell(new Label(row_col2,row_row,spCellValueTitle.replaceAll("查看",""),wcf));

			}
				// Unlike the plain table, the row title here always includes the first group; "查看"
				// labels are still skipped.
				if(!spCellValueTitle.equalsIgnoreCase("查看"))
					title = title + spCellValueTitle + "-";
			}
          if(title.endsWith("-")) title = title.substring(0,title.length() - 1);
          // Row totals per target come from the builder's row-total array at j*targets+i when
          // needsCalc is set; otherwise they sum that target across every head column of the row.
          double[] ranseTot = new double[config.selectedTargets.length];
          for(int i = 0; i < ranseTot.length; i++) ranseTot[i]=0;
          if(config.needsCalc) {
        	  for(int i = 0; i < config.selectedTargets.length; i++) {
				ranseTot[i] = TextUtils.parseDoubleSafe(pivotProjectArray[j * config.selectedTargets.length + i]);
			}
          }
          else
          {
        	  for(int i = 0; i < config.selectedTargets.length; i++)
        	  {
        		  for(int k =0; k < ptValues.length/2; k++)
        	 	  {
        			  ranseTot[i] = ranseTot[i] + TextUtils.parseDoubleSafe(pivotArray[j*fieldCount + config.selectedGroups.length+k*config.selectedTargets.length+i]);
        		  }
        	  }
          }
          for(int i = 0; i < config.selectedTargets.length; i++)
          {
            DecimalFormat df = new DecimalFormat(config.selectedTargets[i].format);
            pageHtml = pageHtml + "\t\t\t<td   class='x_count_result_td'  align=right> "+df.format(ranseTot[i])+brString;
            pageHtml = pageHtml + "\t\t\t</td>"+brString;
			if(down==1){

				row_col2 = row_col2 + 1;

				ws.addCell(new jxl.write.Number(row_col2,row_row,ranseTot[i]));
			}
          }
          	
			for(int i = 0; i < ptValues.length/2;i++)
            {
                for(int k = 0; k < config.selectedTargets.length;k++)
                {
                        pageHtml = pageHtml + "\t\t\t\t<td   class='x_count_result_td'  align=right>"+brString;
                        DecimalFormat df = new DecimalFormat(config.selectedTargets[k].format);

                        String cellValue = "";
                        
                        cellValue = pivotArray[j*fieldCount + config.selectedGroups.length+config.selectedTargets.length*i+k];
                        
                        //绝对值极小的数据按0处理，不显示
                        if(TextUtils.isBlank(cellValue)||cellValue.equalsIgnoreCase("0")|| (Math.abs(TextUtils.parseDoubleSafe(cellValue)) < 0.000001f))
                        {
                        	pageHtml = pageHtml + "&nbsp;";
                        }
                        else
                        {

                       // The cell link adds the head key's length to cutLen and the URL-encoded
                       // head key to userCutValue, joined by the marker, so the list opens
                       // filtered to this row and head column.
                       pageHtml = pageHtml+ "\t\t\t<a href=\""+urlPrex+"&selecttarget="+config.selectedTargets[k].code+"&userCutLen="+cutLen+AppConfig.dollarMarker+String.valueOf(ptValues[i*2].length())+"&userCutValue="+URLEncoder.encode(cutValue,"UTF-8")+AppConfig.dollarMarker+URLEncoder.encode(ptValues[i*2],"UTF-8")+"\" target=\"_blank\"  class='x_count_result_link'>"+df.format(TextUtils.parseDoubleSafe(cellValue))+"</a>"+brString;
                       }
                      pageHtml = pageHtml + "\t\t\t\t</td>"+brString;
						
                    //下载数据
					if(down==1){
				// Excel still gets the parsed number for cells shown empty in HTML, including
				// values below the near-zero cutoff.
				row_col2 = row_col2 + 1;
				
				ws.addCell(new jxl.write.Number(row_col2,row_row,TextUtils.parseDoubleSafe(cellValue)));
                      }
                  	
                    // With one target, the chart series is the head title and the category the row
                    // title; otherwise the series is the target title and the category is the row
                    // title plus the head title.
                    if(config.selectedTargets.length == 1)
                    {
                        config.dataset.addValue(TextUtils.parseDoubleSafe(cellValue),ptValues[i*2+1],title);
                    }
                    else
                    {
                        config.dataset.addValue(TextUtils.parseDoubleSafe(cellValue),config.selectedTargets[k].title,title+"-"+ptValues[i*2+1]);
                    }
               }
        	}
          	pageHtml = pageHtml + "\t\t\t</tr>"+brString;
          }//j
     	}//endif

      pageHtml = pageHtml + "    \t</table>"+brString;

      if(down==1)
      {
          // The title row is merged up to the last column written, then the workbook is flushed to
          // the response and closed; export returns "".
          ws.mergeCells(0,0,row_col2,0);
          wwb.write();
          wwb.close();
          return("");
      }else
      {
      	return pageHtml ;
      }
		}
		else
		{
			return "没有符合条件的结果！";
		}

	}

	/**
	 * Loads the option codes only while formAreaTypes is empty; once any entry exists, each call
	 * returns without reloading.
	 */
	public static void ensureZoneLoaded()
	{
		if (OptionCode.formAreaTypes.size() > 0)
		{
			return;
		}
		else
		{
			OptionCode.loadOptionCodes();
			return;
		}

	}

	/**
	 * Reorders the flat grouped rows by the ranking target with an insertion sort and keeps the
	 * first limitCount rows. Example: values 5, 9, 7 with limitMax "0" and limitCount 2 build [5],
	 * then [9,5], then [9,7,5], and return the rows with 9 and 7.
	 */
	@SneakyThrows
	private static String[] selectTopRows(String[] cellArray,CountConfig config){
		// A null input throws a bare Exception; @SneakyThrows lets it through unchecked.
		if(cellArray==null) throw new Exception();

		//如果没有限定前N名项目则直接结束
		if(TextUtils.isBlank(config.limitMin)) return cellArray;

		int column = -1;
		for(int i = 0; i < config.selectedTargets.length;i++){
			if(config.selectedTargets[i].code.equalsIgnoreCase(config.limitMin)){
				column = i;
				break;
			}
		}
		// If no selected target's code matches limitMin, the rows come back unchanged.
		if(column<0) return cellArray;

		int fieldCount = config.selectedGroups.length + config.selectedTargets.length;

		double newValue = 0.0,oldValue = 0.0;
		String[] newRow ;
		String[] oldRow;

		List rowList = new ArrayList();
		for(int i = 0; i< cellArray.length/fieldCount; i++)
		{
			newRow = new String[fieldCount];
			for(int j = 0; j < fieldCount;j++){
				newRow[j] = cellArray[i*fieldCount + j];
			}
			newValue = TextUtils.parseDoubleSafe(newRow[config.selectedGroups.length + column]);
			int insertIndex = rowList.size();
			for(int j = 0; j < rowList.size();j++){
				oldRow = (String[])rowList.get(j);
				oldValue = TextUtils.parseDoubleSafe(oldRow[config.selectedGroups.length + column]);
				// limitMax "0" inserts before the first row with a smaller value, so ties keep
				// their query order. Any other value inserts before the first row with an equal or
				// larger value, so tied rows come out in reverse query order.
				if((config.limitMax.equalsIgnoreCase("0")?newValue > oldValue:!(newValue > oldValue))){
					insertIndex = j;
					break;
				}
			}
			//插入列表
			rowList.add(insertIndex,newRow);
		}

		//如果满足条件的项目不足前N名直接全部显示
		int displayCount = config.limitCount;
		// A limitCount larger than the row count shows all rows; a limitCount of 0 gives an empty
		// array.
		if(displayCount > rowList.size()) displayCount = rowList.size();
		//重组结果数据
		String[] topCells = new String[displayCount*fieldCount];
		for(int i = 0; i < displayCount;i++){
			String[] tempRow = (String[])rowList.get(i);
			for(int j = 0; j < fieldCount;j++){
				topCells[i*fieldCount+j] = tempRow[j];
			}
		}

		return topCells;
	}

	/**
	 * Returns the default-settings panel with text buttons. It has the head-group dropdown and
	 * paired lists for targets and left groups, and its field names match the ones
	 * buildCountResult reads.
	 */
	public static String buildSelectorHtml(CountConfig config)
	{
		String pageHtml = "";
		String brString = "\r\n";
		pageHtml = pageHtml + "      <table width=\"100%\" class='list_advance_table' border=\"0\" cellspacing=\"0\" cellpadding=\"0\">"+brString;
		pageHtml = pageHtml + "        <tr >"+brString;
		pageHtml = pageHtml + "          <td  colspan=5  class='count_search_target_title_td'  align=\"center\" >项目统计默认设置</td>"+brString;
		pageHtml = pageHtml + "        </tr>"+brString;
        pageHtml = pageHtml + "        <tr>"+brString;
		pageHtml = pageHtml + "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">"+brString;
		pageHtml = pageHtml + "              <tr>"+brString;
		pageHtml = pageHtml + "\t\t\t\t<td colspan=5    class='count_search_target_td'>"+brString;
		pageHtml = pageHtml + "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;选择表头分类："+brString;
	    pageHtml = pageHtml + "                      <select name=\"selectheadgroup\">"+brString;
		pageHtml = pageHtml +config.buildHeadGroupOptions();
		pageHtml = pageHtml + "                      </select>"+brString;
	    pageHtml = pageHtml + "                  </div>"+brString;
		pageHtml = pageHtml + "\t\t\t\t</td>"+brString;
		pageHtml = pageHtml + "              </tr>"+brString;

		//*******************************************
		String upTdString = "";
		upTdString = upTdString + brString+"<td align=center  class='list_advance_select_title_td'>";
		upTdString = upTdString + brString+"<input type=\"button\" value=\"  上移  \" name=\"up\" "+"onClick=\"selectedListItemMove(form1.selecttarget,0)\">";
		upTdString = upTdString + brString+"</td>";
		String downTdString = "";
		downTdString = downTdString + brString+"<td align=center  class='list_advance_select_title_td'>";
		downTdString = downTdString + brString+"<input type=\"button\" value=\"  下移  \" name=\"down\" "+"onClick=\"selectedListItemMove(form1.selecttarget,1)\">";
		downTdString = downTdString + brString+"</td>";
		//***********************************************
		pageHtml = pageHtml + "<tr>"+brString;
		pageHtml = pageHtml + "    <td align=center  class='count_search_target_td'>备选择统计项目</td>"+brString;
		pageHtml = pageHtml + "    <td align=right  class='count_search_target_td'>&nbsp;</td>"+brString;
		pageHtml = pageHtml + "    <td align=center  class='count_search_target_td'>已选择统计项目</td>"+brString;
		pageHtml = pageHtml + "    <td align=right  class='count_search_target_td'>&nbsp;</td>"+brString;
    	pageHtml = pageHtml + " </tr>"+brString;
    	pageHtml = pageHtml + "  <tr>"+brString;
		pageHtml = pageHtml + "<td rowspan=\"2\" align=right  class='count_search_target_td'>"+brString;
    	pageHtml = pageHtml + "<select name=\"nonselecttarget\" size=\"6\"  multiple style=width:200px>"+brString;

		String[] items =  config.buildTargetOptions();
		pageHtml = pageHtml + items[0];
		pageHtml = pageHtml + "</select>"+brString;
		pageHtml = pageHtml + "</td>"+brString;

    	pageHtml = pageHtml + "<td align=center  class='count_search_target_td'>"+brString;
    	pageHtml = pageHtml + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselecttarget,form1.selecttarget)\">"+brString;
		pageHtml = pageHtml + "</td>"+brString;
		pageHtml = pageHtml + "<td rowspan=\"2\" align=left  class='count_search_target_td'>"+brString;
    	pageHtml = pageHtml + "<select name=\"selecttarget\" size=\"6\"  multiple style=width:200px>"+brString;
		pageHtml = pageHtml + items[1];
		pageHtml = pageHtml + "</select>"+brString;
		pageHtml = pageHtml + "</td>"+brString;
		pageHtml = pageHtml + upTdString+brString;
    	pageHtml = pageHtml + "  </tr>"+brString;
		pageHtml = pageHtml + "<tr>"+brString;
		pageHtml = pageHtml + "<td align=center  class='count_search_target_td'>"+brString;
    	pageHtml = pageHtml + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selecttarget,form1.nonselecttarget)\">"+brString;
		pageHtml = pageHtml + "</td>"+brString;
		pageHtml = pageHtml + downTdString+"</td>";
		pageHtml = pageHtml+ "</tr>"+brString;
		//*******************************************
		pageHtml = pageHtml + ""+brString;
    	pageHtml = pageHtml + ""+brString;
		upTdString = "";
		upTdString = upTdString + brString+"<td align=center  class='list_advance_select_title_td'>";
		upTdString = upTdString + brString+"<input type=\"button\" value=\"  上移  \" name=\"up\" "+"onClick=\"selectedListItemMove(form1.selectleftgroup,0)\">";
		upTdString = upTdString + brString+"</td>";
		downTdString = "";
		downTdString = downTdString + brString+"<td align=center  class='list_advance_select_title_td'>";
		downTdString = downTdString + brString+"<input type=\"button\" value=\"  下移  \" name=\"down\" "+"onClick=\"selectedListItemMove(form1.selectleftgroup,1)\">";
		downTdString = downTdString + brString+"</td>";
		//*****************************************
		pageHtml = pageHtml + "<tr>"+brString;
		pageHtml = pageHtml + "    <td align=center  class='count_search_target_td'>备选择左侧分类</td>"+brString;
		pageHtml = pageHtml + "    <td align=right  class='count_search_target_td'>&nbsp;</td>"+brString;
		pageHtml = pageHtml + "    <td align=center  class='count_search_target_td'>已选择左侧分类</td>"+brString;
		pageHtml = pageHtml + "    <td align=right  class='count_search_target_td'>&nbsp;</td>"+brString;
    	pageHtml = pageHtml + " </tr>"+brString;
    	pageHtml = pageHtml + "  <tr>"+brString;
		pageHtml = pageHtml + "<td rowspan=\"2\" align=right  class='count_search_target_td'>"+brString;
    	pageHtml = pageHtml + "<select name=\"nonselectleftgroup\" size=\"6\"  multiple style=width:200px>"+brString;

		items =  config.buildLeftGroupOptions();
		pageHtml = pageHtml + items[0];
		pageHtml = pageHtml + "</select>"+brString;
		pageHtml = pageHtml + "</td>"+brString;

    	pageHtml = pageHtml + "<td align=center  class='count_search_target_td'>"+brString;
    	pageHtml = pageHtml + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectleftgroup,form1.selectleftgroup)\">"+brString;
		pageHtml = pageHtml + "</td>"+brString;
		pageHtml = pageHtml + "<td rowspan=\"2\" align=left  class='count_search_target_td'>"+brString;
    	pageHtml = pageHtml + "<select name=\"selectleftgroup\" size=\"6\"  multiple style=width:200px>"+brString;
		pageHtml = pageHtml + items[1];
		pageHtml = pageHtml + "</select>"+brString;
		pageHtml = pageHtml + "</td>"+brString;
		pageHtml = pageHtml + upTdString+brString;
    	pageHtml = pageHtml + "  </tr>"+brString;
		pageHtml = pageHtml + "<tr>"+brString;
		pageHtml = pageHtml + "<td align=center  class='count_search_target_td'>"+brString;
    	pageHtml = pageHtml + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectleftgroup,form1.nonselectleftgroup)\">"+brString;
		pageHtml = pageHtml + "</td>"+brString;
		pageHtml = pageHtml + downTdString+"</td>";
		pageHtml = pageHtml+ "</tr>"+brString;
		
		pageHtml = pageHtml + "          </table></td>"+brString;
        pageHtml = pageHtml + "        </tr>"+brString;
   	 	pageHtml = pageHtml + "      </table>"+brString;


		return (pageHtml);

	}

	

	/**
	 * Returns the first xt_modul id whose display_bill_id equals this count's id and whose id does
	 * not contain "print". It returns "" when caching is off or no row matches.
	 */
	public static String findModuleId(HttpServletRequest request)
	{
		String countId = ModulRegistry.getModulTarget(request);

		if(!PermissionChecker.cacheEnabled) return "";

		CountConfig config = CountCache.getCountForRequest(countId,request);
		String sql = "select id from xt_modul where display_bill_id = '"+config.countId+"'"+" and id not like '%print%'";
		String[] rtn = QueryUtil.query(sql);
		if(rtn != null && rtn.length >0) return rtn[0];
		return "";
	}

	/**
	 * Rebuilds the conditions a count cell was computed with and saves them as a list filter.
	 * These are the user filter, the data-permission filter, the head and left group clauses from
	 * the cut strings, and the chosen target's condition. It returns the list module's return
	 * address with outfilterid set.
	 */
	@SneakyThrows
	public static String buildOutFilterUrl(HttpServletRequest request)
	{
		//生成外部条件查询url
		String URL = "";
		String moduleId = "";
		String outFilterTxt ="";
		String headerTile = "";

		String countId = ModulRegistry.getModulTarget(request);

		CountConfig config = CountCache.getCountForRequest(countId,request);
		//确定当前登录的用户	
		LoginUser currLoginUser = new LoginUser();
		currLoginUser.loadFrom( (String[])request.getSession().getAttribute("userInfo"));	
		// Per-user settings are always loaded here, with no ifDefine check.
		config.loadUserConfig(request,currLoginUser.userId);
		ListPageBuilder listPage = ListDefineCache.getDefineCopy(config.listId);
		moduleId = request.getParameter("modul_id");
		//取得控制模块的返回地址
		String control_modul_id = "";
		ModulRecord modulContrl = ModulRegistry.getModul(moduleId);
		if (modulContrl != null){
			control_modul_id = modulContrl.returnAddress;
		}
		//初始化列表页面配置
		listPage.init("","",control_modul_id,moduleId,request);		

		if(config==null||listPage==null) throw new LFException("error102");

		// selectleftgroup arrives as one marker-joined string, the format buildCountListUrl and
		// buildCountListHeadUrl write, so it is split and trimmed.
		config.selectedHeadGroup = request.getParameter("selectheadgroup");
		//用户选择的左侧分类
		config.selectedLeftGroups = TextUtils.splitTrimmed(request.getParameter("selectleftgroup"),AppConfig.dollarMarker);

		//取出最后的过滤模版，生成where子句				
		String xhead_count_where = listPage.filterTemplate.buildWhereClause(currLoginUser);							
		
		// Starting from " 1=1" lets every later piece be added as " and ...", even when the
		// template gives no where clause.
		String xhead_count_allCondition = " 1=1";
		if(!TextUtils.isBlank(xhead_count_where))
		{
			xhead_count_allCondition = xhead_count_allCondition + " and "+xhead_count_where;
		}
		xhead_count_allCondition = xhead_count_allCondition + " and " +PermissionChecker.buildDataFilterFromRequest(config.qxBmCols,config.qxRyCols,config.groupIds,config.defaultHeadIds,request, listPage.tableNames[0]);

		// As in buildCountResult, a head group means applyRequest and head-group clauses;
		// otherwise loadRequest and left-group clauses only.
		if(!TextUtils.isBlank(config.selectedHeadGroup))
		{
			String userCutVal = request.getParameter("userCutValue");
			String userCutLen = request.getParameter("userCutLen");
			config.userCutLen = userCutLen;
			config.userCutValue = userCutVal;
			config.cutIndex = 99;
			
			//取出参数
			config.applyRequest(request);
			//加上表头分组条件
			xhead_count_allCondition = xhead_count_allCondition  + " and "+config.headGroup.getWhereClause(true,config.cutFlag);
			for( int i =0 ; i< config.selectedGroups.length; i++)
			{
				if( i == config.cutIndex )
					xhead_count_allCondition = xhead_count_allCondition  + " and "+config.selectedGroups[i].getWhereClause(true,config.cutFlag);
				else
					 xhead_count_allCondition = xhead_count_allCondition  + " and "+config.selectedGroups[i].getWhereClause(true,config.cutFlag);
			}
		}
		else
		{
			String userCutVal = request.getParameter("userCutValue");
			String userCutLen = request.getParameter("userCutLen");
			config.userCutLen = userCutLen;
			config.userCutValue = userCutVal;
			config.cutIndex = 99;
			config.loadRequest(request);
			for( int i =0 ; i< config.selectedGroups.length; i++)
			{
				if( i == config.cutIndex )
					xhead_count_allCondition = xhead_count_allCondition + " and "+config.selectedGroups[i].getWhereClause(true,config.cutFlag);
				else
					 xhead_count_allCondition = xhead_count_allCondition + " and "+config.selectedGroups[i].getWhereClause(true,config.cutFlag);
			}
		}
				
		String target = "";
		String targetFilterCondition = "";
		// Only the first target whose code equals selecttarget (ignoring case) can add its
		// condition, and only when that condition is non-blank.
		if(!TextUtils.isBlank(target=request.getParameter("selecttarget"))){ //用户选择了统计项目
			for( int i =0 ; i< config.countTargets.length; i++)
			{
				if(config.countTargets[i].code.equalsIgnoreCase(target))
				{
					//附加了统计项目的过滤条件
					if(!TextUtils.isBlank(config.countTargets[i].condition))
					{
						targetFilterCondition = config.countTargets[i].condition;
						xhead_count_allCondition = xhead_count_allCondition + " and "+targetFilterCondition;
					}
					break;
				}
			}
		}
		
		// The filter caption is the selected value text followed by the list title, wrapped in
		// parentheses when not empty.
		outFilterTxt=config.getSelectedValueText();
		if(!TextUtils.isBlank(headerTile=listPage.titleText)) outFilterTxt = outFilterTxt + headerTile;
		if(!TextUtils.isBlank(outFilterTxt)) outFilterTxt = "("+outFilterTxt +")";
		ListOutFilter sourceFilter = new ListOutFilter(xhead_count_allCondition,outFilterTxt);
		String listFilterId = sourceFilter.saveFilter();
		// When the list page has no modulId, the control module registered for its list id is
		// used, and that module's return address becomes the base of the returned URL.
		if(TextUtils.isBlank(moduleId=listPage.modulId)){
			moduleId = ModulRegistry.findControlModulId(listPage.listId);
		}
		ModulRecord modulUrl =  ModulRegistry.getModul(moduleId);
		URL = modulUrl.returnAddress + "?modul_id="+moduleId+"&outfilterid="+listFilterId;
		return (URL);
	}

	
}

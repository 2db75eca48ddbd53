/*
 * Builds the HTML for one toolbar button, loaded from a 25-column configuration row, and checks
 * whether a user may act on a given record. `load` fills the fields and `copy` clones them.
 * `buildButtonHtml` routes to `buildLinkHtml`, which can run a secondary query that turns the
 * click into an alert. It then assembles an anchor with query parameters, onclick handlers and a
 * tooltip, and expands print or export modules into per-template links. `checkAccessRights` builds
 * one SQL `select` from the source condition, day ranges and permission expressions, and returns
 * true when the record matches.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

public final class ToolbarButton {
	private String key;
	private String caption;
	private String type;
	String modulId;
	private String label;
	private String openInNewWindow;
	private String displayMode;
	public String enabledFlag;
	private String onclickScript;
	private String href;
	private String style;
	private String extra;
	private String text;
	private String imageOn;
	private String sourceId;
	String category;
	private String imageOff;
	String rangeDays;
	/**
	 * Default key parameter name, kept when column 18 of the row is blank; `extraParams` below
	 * likewise stays empty when column 19 is blank.
	 */
	String keyName="id";
	String extraParams="";
	String tempSqlId;
	String listRetId="";
	String loadTime;
	
	private String queryEnabled;//是否需要进行二次查询 
	public String queryTable;//二次查询表名
	private String queryCondition;//二次查询条件 
	private String queryColumns;//二次查询的列
	private String alertMessage;//前台需要提示的信息
	/**
	 * Static, so one value is shared by every button: whatever the most recent `buildLinkHtml`
	 * call set is what `buildInputButton` reads afterwards.
	 */
	private static boolean alertEnabled=false;//如果为true,则不执行form的提交
	
	/**
	 * Delegates to the static check, supplying this button's `modulId` and `sourceId`.
	 */
	public final boolean checkAccess(String formName, String keyValue, String userId, String bmId, String[] roles) {
		return checkAccessRights(formName, keyValue, userId, bmId, roles, modulId,
                       sourceId) ;
	}
	/**
	 * Returns true without querying when there is nothing to restrict; otherwise it runs one
	 * `select top 1` and returns whether a row came back.
	 */
	public static boolean checkAccessRights(String formName, String keyValue, String userId,
			String bmId, String[] roles, String modulId,String sourceId) {
		// A missing form or key value means there is no record to check, so access is granted.
		if ((TextUtils.isBlank(formName)) || (TextUtils.isBlank(keyValue))) {
			return true;
		}
		
		// The button's source id is used as a SQL condition fragment, with the user-id and
		// department-id tokens replaced by the caller's values.
		String func_200_sql = sourceId;
		//如果这些字段在Source_Id有则把系统环境数据替换进去
		while(func_200_sql.indexOf("sysuseridvalue")>0)
			func_200_sql = TextUtils.replaceBeforeTag(func_200_sql, "sysuseridvalue",userId);
		while(func_200_sql.indexOf("userid")>0)
			func_200_sql = TextUtils.replaceBeforeTag(func_200_sql, "userid",userId);
		while(func_200_sql.indexOf("bmid")>0)
			func_200_sql = TextUtils.replaceBeforeTag(func_200_sql, "bmid",bmId);
		// Permission entries are fetched before the module check; a user without module access is
		// refused before any SQL is built.
		StatSettings[] statSettings = PermissionChecker.getQxEntries(roles, modulId);
		if(!PermissionChecker.hasModuleAccess(roles, modulId.trim()))
			return false;
		ModulRecord modulRecord = ModulRegistry.getModul(modulId);
		String tableName = "";
		String sql = "";
		String qxSql = "";
		if(!TextUtils.isBlank(formName)){
			tableName = formName + ".";
		}
		TableDefine tableInfo=TableMetaHelper.getTableInfo(formName);
		// The always-true seeds let each later clause start with "and". They are also compared
		// literally below to detect that no clause was added.
		sql += " 7=7 ";
		qxSql += " 8=8 ";
		for (int i = 0; i < statSettings.length; i++) {
			// A nonzero `index` limits records to a day window on `lrrq` when the table's
			// `recordFlag` is "1". For example, `index` 30 keeps records entered 0 to 30 days ago.
			if( statSettings[i].index != 0 &&   tableInfo.recordFlag.equals("1") ){
				sql += " and  datediff (dd, substring(" + tableName + "lrrq,1,10),getdate()) between 0 and " + statSettings[i].index + " ";
			}
			// Permission expressions apply only when the module's form page is this form, compared
			// case-insensitively.
			if (modulRecord != null && modulRecord.formPage.equalsIgnoreCase(formName)
					&& !TextUtils.isBlank(statSettings[i].label)) {
				qxSql += " and (" + statSettings[i].label + ")";
			}
		}
		// No source condition, no date window and no permission expression means nothing can
		// exclude the record, so the database is not consulted.
		if ( ( TextUtils.isBlank(func_200_sql))
				&& (sql.equals(" 7=7 "))
				&& (qxSql.equals(" 8=8 "))) {
			return true;
		}
		// Tokens are substituted after the loop because they can come from the permission labels
		// just appended.
		while(qxSql.indexOf("sysuseridvalue")>0)
			qxSql = TextUtils.replaceBeforeTag(qxSql, "sysuseridvalue",userId);
		while(qxSql.indexOf("userid")>0)
			qxSql = TextUtils.replaceBeforeTag(qxSql, "userid",userId);
		while(qxSql.indexOf("bmid")>0)
			qxSql = TextUtils.replaceBeforeTag(qxSql, "bmid",bmId);
		
		String sourceCondition = " 1=1 ";
		if(!TextUtils.isBlank(func_200_sql)){
			sourceCondition = func_200_sql;
		}
		// Single quotes in the key are doubled, so O'Neil becomes 'O''Neil'. The three conditions
		// are each parenthesised so their inner "or" cannot leak out.
		sql = " select top 1 id from "+ formName + " where id='" + keyValue.replace("'", "''") + "' and " + "("
		+ sourceCondition + ")  and ("+ sql + ") and (" + qxSql + ")";
		// Every pipe anywhere in the finished query becomes a comma.
		if(sql.indexOf("|")>=0)
		{
			sql = sql.replaceAll("\\|", ",");
		}

		String[] values = QueryUtil.query(sql);
		if ((values != null) && (values.length > 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Copies field by field; `listRetId` is not assigned, so the copy keeps its initializer value.
	 */
	public final ToolbarButton copy() {
		ToolbarButton copy = new ToolbarButton();
		copy.key = this.key;
		copy.caption = this.caption;
		copy.type = this.type;
		copy.modulId = this.modulId;
		copy.label = this.label;
		copy.openInNewWindow = this.openInNewWindow;
		copy.displayMode = this.displayMode;
		copy.enabledFlag = this.enabledFlag;
		copy.onclickScript = this.onclickScript;
		copy.href = this.href;
		copy.style = this.style;
		copy.extra = this.extra;
		copy.text = this.text;
		copy.imageOn = this.imageOn;
		copy.sourceId = this.sourceId;
		copy.category = this.category;
		copy.imageOff = this.imageOff;
		copy.rangeDays = this.rangeDays;
		copy.keyName = this.keyName;
		copy.extraParams = this.extraParams;
		copy.tempSqlId = this.tempSqlId;
		copy.loadTime=this.loadTime;
		copy.queryEnabled=this.queryEnabled;
		copy.queryTable=this.queryTable;
		copy.queryCondition=this.queryCondition;
		copy.queryColumns=this.queryColumns;
		copy.alertMessage=this.alertMessage;
		return copy;
	}

	/**
	 * Rows shorter than 25 columns are ignored and the button keeps its previous state. `loadTime`
	 * comes from the site theme, not from the row.
	 */
	public final void load(String [] toolBarInfo){
		String theme = FunctionAccessCache.getSiteTheme();
		if(toolBarInfo.length<25)
			return ;
		this.key=toolBarInfo[0];
		this.caption=toolBarInfo[1];
		this.type=toolBarInfo[2];
		this.modulId=toolBarInfo[3];
		this.label=toolBarInfo[4];
		this.openInNewWindow=toolBarInfo[5];
		this.displayMode=toolBarInfo[6];
		this.enabledFlag=toolBarInfo[7];
		this.onclickScript=toolBarInfo[8];
		this.href=toolBarInfo[9];
		this.style=toolBarInfo[10];
		this.extra=toolBarInfo[11];
		this.text=toolBarInfo[12];
		this.imageOn=toolBarInfo[13];
		this.sourceId=toolBarInfo[14];
		this.category=toolBarInfo[15];
		this.imageOff=toolBarInfo[16];
		this.rangeDays=toolBarInfo[17];
		this.loadTime=theme;
		// Blank optional columns leave the field defaults in place.
		if(!TextUtils.isBlank(toolBarInfo[18])){
			this.keyName=toolBarInfo[18].trim();
		}
		if(!TextUtils.isBlank(toolBarInfo[19])){
			this.extraParams=toolBarInfo[19].trim();
		}
		
		// A non-blank label replaces the text read from column 12.
		if(!TextUtils.isBlank(label))
			this.text = label;
		
		this.queryEnabled=toolBarInfo[20];
		this.queryTable=toolBarInfo[21];
		this.queryCondition=toolBarInfo[22];
		this.queryColumns=toolBarInfo[23];
		this.alertMessage=toolBarInfo[24];
	}

	/**
	 * Every return calls `buildLinkHtml` with the same arguments, so `tableId`, `userId` and the
	 * module lookup only choose which return runs.
	 */
	public final String buildButtonHtml(String keyValue, HttpServletRequest request, String tableId, String userId,
			String extraParams, String itemPrefix) {
		if((TextUtils.isBlank(tableId))||(TextUtils.isBlank(userId))){
			return buildLinkHtml( keyValue, request, extraParams, itemPrefix);
		}

		ModulRecord modulRecord = new ModulRecord();

		modulRecord = ModulRegistry.getModul(userId);

		if (TextUtils.isBlank(modulRecord.typeId)) {
			return buildLinkHtml(  keyValue, request, extraParams, itemPrefix);
		}
		return buildLinkHtml( keyValue, request, extraParams, itemPrefix);
	}

	/**
	 * Lombok rethrows checked exceptions from this method without declaring them.
	 */
	@SneakyThrows
	private String buildLinkHtml(String keyValue, HttpServletRequest request, String extraParams,
			String itemPrefix) {
		String linkHtml = "";
		// With `queryEnabled` "1", a secondary query can turn the click into an alert. For
		// example, columns "code,name", table T and condition "id='[id]'" give: select code,name
		// from T where 1=1 and id='K1'.
		if(queryEnabled.equalsIgnoreCase("1")){
			String sql=" select " +queryColumns + " from " + queryTable + " where 1=1";
			if(!TextUtils.isBlank(queryCondition)){
				sql += " and " + queryCondition.replaceAll("\\[id\\]", keyValue.replace("'", "''"));
			}
			String [] value;
			if((value=QueryUtil.query(sql))!=null&&value.length!=0){
				// Result values are matched to columns by position, so "[code]" in the message
				// takes `value[0]`. The replacement is written back into the field, so the next
				// call sees the already filled message.
				String [] alertColumns=queryColumns.split(",");
				for(int i=0;i<alertColumns.length;i++){
					alertMessage=alertMessage.replaceAll("\\["+alertColumns[i]+"\\]",value[i]);
				}
				alertEnabled=true;
			}
			else
				alertEnabled=false;
		}
		else
			alertEnabled=false;
		
		String buttonText = "";
		// Display mode "0" renders text or an input button, "1" renders the `imageOn` picture, and
		// any other value renders `imageOff` floated left.
		if (displayMode.trim().equalsIgnoreCase("0")) {
			// A type "1" button with `enabledFlag` "0" is shown as plain text, with no input
			// element.
			if (type.equals("1") && enabledFlag.equalsIgnoreCase("0")) // 表示不可用
			{
				buttonText=text;
			} else {
				buttonText=buildInputButton(text);
			}
		} else if (displayMode.trim().equalsIgnoreCase("1")) {
			buttonText = "<img src ='/emadmin/images/c2/button/"
					+ imageOn + "' border='0'/>";
		} else {
			buttonText = "<img src ='/emadmin/images/c2/button/"
					+ imageOff + "' border='0'  style=\"float:left\"/>";
		}

		    // Without an href the anchor points to "#" and gets no query parameters at all.
		    if (TextUtils.isBlank(href)) {
		    	linkHtml = linkHtml + "<a href='#'";
		    } else {
		    	linkHtml = linkHtml + "<a href='" + href;
		    	// Whether a "?" is already present decides how `modul_id` is joined. The check
		    	// runs on the HTML built so far, which at this point is just the anchor opening
		    	// plus the href.
		    	if(linkHtml.indexOf("?")>0){
		    		linkHtml += "&modul_id=" + this.modulId;
		    	}else{
		    		linkHtml += "?modul_id=" + this.modulId;
		    	}
		    	if(!TextUtils.isBlank(tempSqlId)){
		    		linkHtml += "&tempSqlId=" + tempSqlId;
		    	}

				// A qualified key name such as "t.code" is shortened to "code" when a key value is
				// present; "id" is never shortened.
				String keyNameTemp = keyName;
				if (!TextUtils.isBlank(keyValue)) {
					if (!keyNameTemp.equalsIgnoreCase("id") && keyNameTemp.contains(".")) {
						keyNameTemp = keyNameTemp.substring(keyNameTemp
								.indexOf(".") + 1, keyNameTemp.length());
					}
				}

				// The key parameter is added even when the key value is blank.
				linkHtml = linkHtml + "&" + keyNameTemp + "=" + keyValue;
		    	if(!TextUtils.isBlank(extraParams)){
		    		linkHtml += "&" + extraParams;
		    	}
		    	if(!TextUtils.isBlank(openInNewWindow)){
		    		if(openInNewWindow.trim().equalsIgnoreCase("1")){
						linkHtml += "&is_new_window=1";
					}
		    	}
				
				if(!TextUtils.isBlank(this.listRetId))
				{
					linkHtml += "&listretid=" + this.listRetId;
				}
				
				// The request's `is_group` parameter is carried into the link unchanged.
				if(request.getParameter("is_group") != null) {
					linkHtml += "&is_group=" + request.getParameter("is_group");
				}

		    	linkHtml = linkHtml + "'";
		    }
	        CountPageRenderer.ensureZoneLoaded();
	
	
		    // Detail-module links carry the key value as the anchor name.
		    if (modulId.endsWith("_detailModul")){
		    	linkHtml += " name=\"" + keyValue + "\"";
		    }
			// The alert handler goes in first. Its "onclick" text also stops the default
			// `locking()` handler being added further down.
			if(alertEnabled)
			{
				linkHtml+=" onclick=\"alert('"+alertMessage+"');return;\" ";
			}
		    if(!TextUtils.isBlank(onclickScript)){
		    	if (onclickScript.indexOf("confirmDelete")>=0) {
		    		// Single quotes in the prefix become U+2018 because the handler sits inside a
		    		// single-quoted attribute.
		    		String itemPrefixTem=itemPrefix.replaceAll("'","\u2018");
		    		// For a disabled type "1" button the confirmed click returns true; otherwise
		    		// the script navigates to the link's href itself.
		    		if(enabledFlag.equalsIgnoreCase("0")&&type.equalsIgnoreCase("1"))
		    			linkHtml = linkHtml + "onclick='if(confirmDelete(\"" + itemPrefixTem + "\")) {locking();return true}; else return false;'";
		    		else
		    			linkHtml = linkHtml + "onclick='if(confirmDelete(\"" + itemPrefixTem + "\")) {locking();window.location.href=this.href}; else return false;'";
		    	} else if(onclickScript.indexOf("confirmZuoFei")>=0){
	    			linkHtml = linkHtml + "onclick='return confirmZuoFei(\"" + itemPrefix + "\");'";
		    	} else {
			    	linkHtml = linkHtml + "onclick='return " + onclickScript + "'";
		    	}
		    }
		    
	        linkHtml += buildTooltipAttributes();
		    
		    // A new-window button gets `target=_blank` and no `locking()` call. Same-window
		    // buttons get `locking()` only when no other onclick exists.
		    if ((openInNewWindow != null) && (!TextUtils.isBlank(openInNewWindow))) {
		    	if (openInNewWindow.trim().equalsIgnoreCase("1"))
		    		linkHtml += " target= _blank  class=\"x_button_link\" >" + buttonText + "</a>";
		    	else {
		    		if (linkHtml.indexOf("onclick") < 0)
		    			linkHtml += " onclick=\"locking();\" ";
		    		linkHtml += " class=\"x_button_link\" >" + buttonText + "</a>";
		    	}
		    }
		    else {
		    	if (linkHtml.indexOf("onclick") < 0)
		    		linkHtml += " onclick=\"locking();\" ";
		    	linkHtml += " class=\"x_button_link\" >" + buttonText + "</a>";
		    }
		    
		   // Print, reprint and export modules look up templates under the `_printBillModul` id;
		   // export asks for the "excel" kind and the others for "print".
		   if(this.modulId.indexOf("_printBillModul")>=0||this.modulId.indexOf("_printAgainBillModul")>=0||
				   this.modulId.indexOf("_exportBillModul")>=0){
			   String tmpModulId=this.modulId;
			   String ptr="print";
			   if(this.modulId.indexOf("_printAgainBillModul")>=0){
				   tmpModulId=tmpModulId.replace("_printAgainBillModul", "_printBillModul");
			   }
			   if(this.modulId.indexOf("_exportBillModul")>=0){
				   tmpModulId=tmpModulId.replace("_exportBillModul", "_printBillModul");
				   ptr="excel";
			   }
			   String[] templates=PrintTemplateUtil.listTemplates(tmpModulId, keyValue,request,ptr);
			   // Templates come as id/name pairs. With exactly one pair, the id is put before
			   // `modul_id`, so ?modul_id=M becomes ?template_id=T1&modul_id=M.
			   if(templates!=null&&templates.length==2){
				   String template_id=templates[0];
				   linkHtml=linkHtml.replace("modul_id", "template_id=" + template_id + "&modul_id");
			   }else if(templates!=null&&templates.length>2){
				   String linkTemplate=linkHtml;
				   if(this.modulId.indexOf("_printBillModul")>=0){
					   linkHtml="<div id=\"printButton\"><a href=\"#\"><input type=\"button\" class=\"btn_gray1\" value=\"打印\"></a></div>"
					   		   +"<div id=\"printTemplateButton\" class=\"printButtonShow\">";
				   }
				   else if(this.modulId.indexOf("_printAgainBillModul")>=0){
					   linkHtml="<div id=\"printButtonAgain\"><a href=\"#\"><input type=\"button\" class=\"btn_gray1\" value=\"重新打印\"></a></div>"
						   +"<div id=\"printTemplateButtonAgain\" class=\"printButtonShowAgain\">";
				   }
				   else if(this.modulId.indexOf("_exportBillModul")>=0){
					   linkHtml="<div id=\"printButtonExcel\"><a href=\"#\"><input type=\"button\" class=\"btn_gray1\" value=\"导出EXCEL\"></a></div>"
						   	+"<div id=\"printTemplateButtonExcel\" class=\"printButtonShowExcel\">";
				   }
				   //templates: template_id ,template_name.......
				   for(int i=0;i<templates.length;i+=2){
					   String template_id=templates[i];
					   String template_name=templates[i+1];
					   template_id="template_id=" + template_id + "&modul_id";
					   linkHtml+=linkTemplate.replace("modul_id", template_id).replace(this.text,template_name);
				   }
				   linkHtml+="</div>";
			   }else{
				   linkHtml="";
			   }
		   }
		return linkHtml;
	}

	/**
	 * Unless an alert is pending (the shared static flag) or the caption is 删除, a click on the
	 * input is forwarded to the surrounding anchor.
	 */
	public static String buildInputButton(String buttonName){
		String inputButton="<input type=\"button\" class=\"btn_gray1\" ";
		if(!alertEnabled&&!buttonName.equalsIgnoreCase("删除"))
			inputButton+="onclick=\"this.parentElement.click();\"";
		inputButton+=" value=\"" + buttonName + "\" >";
		return inputButton;
	}
	
	/**
	 * Wraps the caption in a three-cell table whose left, middle and right cells are styled by the
	 * `x_button_div` classes and show a hand cursor on hover.
	 */
	public static String buildTableButton(String buttonName)
	{
		String tableButton = "<TABLE cellSpacing='0' cellPadding='0'>"
			+ "<tr><td class=\"x_button_div_left\" " + " onMouseOver=\"this.style.cursor='hand'\" ></td>"
			+ "<td class=\"x_button_div_middle\" " + " onMouseOver=\"this.style.cursor='hand'\" >&nbsp;"
			+ buttonName + "&nbsp;</td>" + "<td class=\"x_button_div_right\" "
			+ " onMouseOver=\"this.style.cursor='hand'\" ></td>"
			+ "</tr></table>";
		return tableButton;
	}
	
	/**
	 * 根据按钮id，获取启用和禁用悬浮提示的纯文本提示信息
	 * @return 悬浮提示的纯文本提示信息
	 */
	private String buildTooltipAttributes() {
		// Any exception from the prompt lookup yields no tooltip attributes rather than failing
		// the whole button.
		String tooltip = "";
		try {
		if (PromptCache.getPrompt(this.modulId) != null) {
			tooltip += " onmouseover=\"show(this)\" onmouseout=\"hide(this)\"";
			tooltip += " alt=\"" + PromptCache.getPrompt(this.modulId).prompt + "\" ";
		}
		} catch (Exception e) {
		    tooltip = "";
		}
		return tooltip;
	}
}

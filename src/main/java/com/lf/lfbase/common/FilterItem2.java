/*
 * Describes one condition of a list's advanced-search form and turns it into HTML table cells for
 * that form. The type code picks the control layout in render, while firstValue and secondValue
 * hold the current input and firstCtlName and secondCtlName name the inputs. loadFilters builds
 * items from template rows through the two-argument constructor, and the caller must set item
 * before render for every type except 61, since the other branches read the label and option
 * settings from it. For type 41 with linked selects, render also appends JavaScript to functionsJs
 * and callbackJs, which the caller reads after rendering. compareTo orders items by sortOrder,
 * then by type, and replaceUserVars fills user placeholders into a definition string.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.StringUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 查询过滤条件项描述类
 * */
public final class FilterItem2 implements Comparable{
		/**
		 * @param name
		 * @param type
		 */
		public FilterItem2(String name, String type) {
			doSelectName = name;
			this.type = type;
			// Control names are the name plus the type plus a 1 or 2 suffix, so name "age" with
			// type "21" gives "age211" and "age212"; the request parameters of the form use these
			// names.
			firstCtlName = doSelectName+type+"1";
			secondCtlName = doSelectName+type+"2";

			
		}
		/**
		 * 根据字段原始类型确定控件类型
		 * @param name
		 * @param oriType
		 */
		public FilterItem2(String name, String oriType, boolean isNumRange, boolean isSelect) {
			// The checks run in a fixed order: isNumRange wins over isSelect, and both win over
			// oriType, so oriType is only read when both flags are false. Callers must then pass
			// one of the codes 1, 2, 3, 4, 6 or 7, because render calls methods on type directly.
			doSelectName = name;
			if(isNumRange) //数值type=12
			{
				type="12";
				return;
			}
			if(isSelect) //选择
			{
				type="41";
				return;
			}
			if(oriType.equalsIgnoreCase("1"))//表示字符类型
			{
				this.type="32";//32:包含
				return;
			}
			//数值
			if(oriType.equalsIgnoreCase("2"))//表示数值类型
			{
				this.type="21";//21:两个文本框(从某值到某值)
				return;
			}
			//日期
			if(oriType.equalsIgnoreCase("3"))//表示日期类型
			{
				this.type="11";//11:两个日期框(从某日到某日)
				return;
			}
			//固定选项
			if(oriType.equalsIgnoreCase("4"))//表示固定选项
			{
				this.type="32";//32:包含
				return;
			}
			if(oriType.equalsIgnoreCase("6"))//表示数值
			{
				this.type="21";//21:两个文本框(从某值到某值)
				return;
			}
		    if(oriType.equalsIgnoreCase("7"))
		    {
		        this.type="61";//61:隐藏域
		        return;
			}
		}
	/**
	 * Used to build both control names and, for types 51, 52 and 42, the name of the page's
	 * _doSelect_ JavaScript function.
	 */
	public String doSelectName;
	/**
	 * Both values start as empty strings so that render can compare and concatenate them without
	 * null checks.
	 */
	public String firstValue="";
	public String secondValue="";
	public String firstCtlName;
	public String secondCtlName;
	/**
	 * 排序号,compareTo先按它比较,相同时再按type比较
	 */	
	public int sortOrder;
	/**
	 * 联动下拉的ajaxSelect函数脚本
	 */
	public String functionsJs="";
	/**
	 * 联动下拉的callback函数脚本,含未填写、已填写选项
	 */
	public String callbackJs="";
	public String type;//查询类型,决定render生成的控件样式
	/**
	 * Supplies the label, optionId, linked-select settings, listId, tableName and itemName that
	 * render reads.
	 */
	public ListFilterItem item;
	
	
	/**
	 * Builds the fragment by string concatenation in a single if/else chain on type; a type that
	 * matches no branch returns an empty string. Most branches emit a label cell followed by a
	 * control cell, and firstValue and secondValue are written into the value attributes as they
	 * are.
	 */
	public String render(HttpServletRequest request) throws Exception{
		String html = "";
		String validationAttr = ""; 
		// Only the multi-select branches (52 and 42) use this separator.
		String nl = "  \r\n  ";

		//隐藏域,有值时为1
		if(type.equalsIgnoreCase("61")){
			// Only presence passes through: any non-blank firstValue is emitted as "1". This
			// branch writes no label cell.
			if(! TextUtils.isBlank(firstValue)){
				html +=  "<input name=\""+firstCtlName+"\" type=\"hidden\"  value=\"1\" >";
			}else
			{
				html +=  "<input name=\""+firstCtlName+"\" type=\"hidden\"  value=\"\" >";
			}
		}else if(type.equalsIgnoreCase("11"))//日期 从...到...
		{
			// Code "3" maps to the "_date_" rule, so both date inputs carry the same reg and
			// regName attributes.
			validationAttr = validationAttr("3",item.label);
			html += "          <td  class='x_list_search_advance_td1' >"+ item.label + ":</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2' >";
		  	html += "<input  class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=9>" ;
		  	html += " <a href='#' onclick='doSelectCalendar(\""+firstCtlName+"\")'><img src=\"/emadmin/images/c2/icon/list_advance_search_choose.gif\" border=0/></a>";
		  	html += "<span class=\"x_list_search_advance_filter_link_str\">&nbsp;至&nbsp;</span>";
			html += "<input class='x_list_search_advance_item_input' name=\"" + secondCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ secondValue + "\"  size=9>" ;
		  	html += " <a href='#' onclick='doSelectCalendar(\""+secondCtlName+"\")'><img src=\"/emadmin/images/c2/icon/list_advance_search_choose.gif\" border=0/></a>";
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("12"))//数值  在......日期
		{

			// Code "6" maps to the "_int_" rule for the number box.
			validationAttr = validationAttr("6",item.label);
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(在):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";

			
			html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=9>" ;
			
			html += "<select class='x_list_search_advance_item_select' name=\"" + secondCtlName + "\">";
			// A blank secondValue is set to "1" on the object itself, so the default stays in
			// place for later renders and reads of this item.
			if(TextUtils.isBlank(secondValue)) secondValue = "1";
			html += OptionSourceService.buildSelectHtml("lsrqsxlx", secondValue, request);
			html += "</select>";
			html += "</td>";
		}else if(type.equalsIgnoreCase("13"))//数值    距离......日期 
		{

			validationAttr = validationAttr("6",item.label);
			html += "          <td class='x_list_search_advance_td1'>(距离)"+ item.label + ":</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";

			
			html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=9>" ;
			
			html += "<select class='x_list_search_advance_item_select' name=\"" + secondCtlName + "\">";
			if(TextUtils.isBlank(secondValue)) secondValue = "1";
			html += OptionSourceService.buildSelectHtml("wlrqsxlx", secondValue, request);
			html += "</select>";
			html += "</td>";
		}
		else if(type.equalsIgnoreCase("21"))//数值  从...到...
		{
			// Code "2" maps to the "_real_" rule for both bounds. The hint text after the inputs
			// only tells the user how blank bounds are treated; nothing in this method enforces
			// it.
			validationAttr = validationAttr("2",item.label);
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + ":</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=9>" ;
		  	html += "<span class=\"x_list_search_advance_filter_link_str\">&nbsp;至&nbsp;</span>";
			html += "<input class='x_list_search_advance_item_input' name=\"" + secondCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ secondValue + "\" size=9>" ;
	        html += "<span class=\"x_list_search_advance_filter_link_str\">&nbsp;&nbsp;<font color=red>温馨提示:</font>下限留空则运算符为“<font color=blue>小于等于</font>”,上限留空则运算符为“<font color=blue>大于等于</font>”</span></td>";
		}
		else if(type.equalsIgnoreCase("22"))//字符
		{

			
			// Types 22 to 27 differ only in the label suffix. validationAttr stays empty here, so
			// these inputs carry no validation attributes.
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + ":</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("23"))//字符   不等于
		{

			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(不等于):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("24"))//字符   大于
		{

			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(大于):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("25"))//字符   小于
		{

			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(小于):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("26"))//字符   大于等于
		{

			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(大于等于):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("27"))//字符   小于等于
		{

			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(小于等于):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("31"))//字符,可选未填写或已填写
		{

			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + ":</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "<span class=\"x_list_search_advance_filter_link_str\">&nbsp;&nbsp;或者&nbsp;&nbsp;";
		  	// The buttons write the marker text into the first input through the page form named
		  	// form1, so the page must name its form that way.
		  	html += "<input type=\"button\" onclick=\"form1."+firstCtlName+".value='-未填写-'\" class=\"smallButton\" value=\"未填写\">&nbsp;&nbsp;";
		  	html += "或者&nbsp;&nbsp;";
		  	html += "<input type=\"button\" onclick=\"form1."+firstCtlName+".value='-已填写-'\" class=\"smallButton\" value=\"已填写\"></span>";
		  	html += "</td>";
		}
		
		else if(type.equalsIgnoreCase("32"))//字符   包含
		{

			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(包含):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("33"))//字符   不等于
		{

			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(不等于):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("34"))//字符 不包含
		{

			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(不包含):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=25>" ;
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("35"))//区间 从...到...
		{

			html += "          <td class='x_list_search_advance_td1'>"+ item.label + "(区间):</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=15>" ;
		  	html += "<span class=\"x_list_search_advance_filter_link_str\">&nbsp;至&nbsp;</span>";		  	
			html += "<input class='x_list_search_advance_item_input' name=\"" + secondCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ secondValue + "\" size=15>" ;
	        html += "<span class=\"x_list_search_advance_filter_link_str\">&nbsp;&nbsp;<font color=red>温馨提示:</font>下限留空则运算符为“<font color=blue>小于等于</font>”,上限留空则运算符为“<font color=blue>大于等于</font>”</span></td>";
		}
		else if(type.equalsIgnoreCase("41"))//选择框 等于
		{

			html += "          <td  class='x_list_search_advance_td1' >"+ item.label + ":</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
			// item.optionId must be non-null here, since it is compared before the linked-select
			// setup.
			html += "<select class='x_list_search_advance_item_select' name=\"" + firstCtlName + "\" ";
			//countontimeopt或未配置联动项时不需要联动
			if(item.optionId.equalsIgnoreCase("countontimeopt")|| TextUtils.isBlank(item.relateSelCtlItem))
			{

			}
			else
			{
				html +=" onChange=\"";
				// Target items and their replacement conditions are split on "$|" and paired by
				// index. For example, "a$|b" with one condition gives lengths 2 and 1, so an
				// Exception naming the label is thrown.
				String[] selTableCol =StringUtil.split(item.relateSelCtlItem,"$|");
				String[] replaceCol =StringUtil.split(item.relateSelCtlTableCol,"$|");
				if(selTableCol.length!=replaceCol.length) throw new Exception("xt_list_filter_item表中【"+item.label+"】的relate_sel_ctl_item和relate_sel_ctl_table_col无法一一对应，请检查后重试!");
				String selectSqlBase = "";
				for(int j=0;j<selTableCol.length;j++)
				{
					// The where text is rebuilt for each target. It starts as "where", adds the
					// option source filter, then adds the condition, using "and" only if a filter
					// came first. Filter "status=1" with condition "pid=1" gives "where status=1
					// and pid=1". When both are blank the text stays "where", and the generated
					// script tests for that to skip the substitution step.
					selectSqlBase = "where";
					String selectSqlBeh = "";
					// The query returns the option source row as a flat array, read by index:
					// table, value column, title column, order column, filter.
					String[] optionSourceInfo = QueryUtil.query("select table_name,value_col_name,titile_col_name,order_col_name,filter from xt_option_source where id in (select item_option_source_id from xt_bill_area_item where item_name='"+selTableCol[j]+"')");
					String selectSql = "select "+optionSourceInfo[1]+","+optionSourceInfo[2]+" from "+optionSourceInfo[0]+" ";
					if(! TextUtils.isBlank(optionSourceInfo[4])) selectSqlBase += " "+optionSourceInfo[4] ;
					if(! TextUtils.isBlank(replaceCol[j])){
						if(selectSqlBase.equalsIgnoreCase("where")) selectSqlBase += " "+replaceCol[j];
						else selectSqlBase += " and "+replaceCol[j];
					}
					if(! TextUtils.isBlank(optionSourceInfo[3])) selectSqlBeh += " order by "+optionSourceInfo[3]+"";
			
					// Each target adds one call to its generated function inside the onChange
					// attribute. The SQL parts are wrapped in &quot; entities because they sit
					// inside a double-quoted HTML attribute.
					html += item.listId+"_"+selTableCol[j]+"_ajaxSelect(&quot;"+selectSql+"&quot;,&quot;"+selectSqlBase+"&quot;,&quot;replace_ctl_true_col&quot;,&quot;replace_ctl_table_col&quot;,&quot;"+selectSqlBeh+"&quot;,&quot;"+item.listId+"_"+selTableCol[j]+"_callback&quot;);";
					
					// functionsJs and callbackJs are fields that only grow, so every render of
					// this item and every target in this loop appends more function text.
					functionsJs += "function "+item.listId+"_"+selTableCol[j]+"_ajaxSelect(select,where,replaceCtlTrueCols,replaceItems,orderBy,callBack){\r\n";
					functionsJs += "\tif(where!=\"where\"){\r\n";
					functionsJs += "\t\tvar replaceItem=replaceItems.split(\",\");\r\n";
					functionsJs += "\t\tvar replaceCtlTrueCol=replaceCtlTrueCols.split(\",\");\r\n";
					functionsJs += "\t\tfor(var i=0;i<replaceItems.length;i++)\r\n";
					functionsJs += "\t\t{\r\n";
					functionsJs += "\t\t\tif(document.getElementsByName(replaceItem[i])[0]!=null)\r\n";
					// Inside the generated function, each "replace_" placeholder for a column in
					// the where text is replaced with the current value of the page element paired
					// with it.
					functionsJs += "\t\t\t\twhere=where.replaceAll(\"replace_\"+replaceCtlTrueCol[i]+\"\",document.getElementsByName(replaceItem[i])[0].value);\r\n";
					functionsJs += "\t\t}\r\n";
					functionsJs += "\t\tselect+=where;\r\n";
					functionsJs += "\t}\r\n";
					functionsJs += "\tif(orderBy.length>0) select+=orderBy;\r\n";
					// Setting the target select's length to 1 keeps only its first option before
					// new options are loaded.
					functionsJs += "\tif(document.getElementsByName('"+item.listId+selTableCol[j]+"411' )[0]!=null){\r\n";
					functionsJs += "\t\tdocument.getElementsByName('"+item.listId+selTableCol[j]+"411' )[0].length=1;\r\n"; 
					//被联动的项自身也配置了联动项时,继续触发其onChange
					String[] childInfo = QueryUtil.query("select relate_sel_ctl_item from xt_list_filter_item where table_name='"+item.tableName+"' and item_name='"+selTableCol[j]+"'");
					if(! TextUtils.isBlank(childInfo[0]))
					{
						functionsJs += "\t\tdocument.getElementsByName('"+item.listId+selTableCol[j]+"411')[0].fireEvent('onChange') ;\r\n";
					}
					functionsJs += "\t}\r\n";
					functionsJs += "\tajaxSelect(select,callBack);\r\n";
					functionsJs += "}\r\n";
					
	
					// The callback receives a flat array of value and title pairs, which is why
					// its loop steps by 2. Its parameter is named after the first target for every
					// j. After the loaded options it adds the "empty" and "notempty" entries.
					callbackJs += "function "+item.listId+"_"+selTableCol[j]+"_callback(c_"+selTableCol[0]+"){\r\n";
					callbackJs += "\tvar opt;\r\n";
					callbackJs += "\tif(document.getElementsByName('"+item.listId+selTableCol[j]+"411' )[0]!=null){\r\n";
					callbackJs += "\t\tdocument.getElementsByName('"+item.listId+selTableCol[j]+"411' )[0].length=1;\r\n"; 
					callbackJs += "\t\tfor(var i=0;i<c_"+selTableCol[0]+".length;i+=2){\r\n";
					callbackJs += "\t\t\topt=new Option();\r\n";
					callbackJs += "\t\t\topt.value=c_"+selTableCol[0]+"[i];\r\n";
					callbackJs += "\t\t\topt.text=c_"+selTableCol[0]+"[i+1];\r\n";
					callbackJs += "\t\t\tdocument.getElementsByName('"+item.listId+selTableCol[j]+"411' )[0].options.add(opt);\r\n";
					callbackJs += "\t\t}\r\n";
					callbackJs += "\t\topt=new Option();\r\n";
					callbackJs += "\t\topt.value=\"empty\";\r\n";
					callbackJs += "\t\topt.text=\"未填写\";\r\n";
					callbackJs += "\t\tdocument.getElementsByName('"+item.listId+selTableCol[j]+"411' )[0].options.add(opt);\r\n";
					callbackJs += "\t\topt=new Option();\r\n";
					callbackJs += "\t\topt.value=\"notempty\";\r\n";
					callbackJs += "\t\topt.text=\"已填写\";\r\n";
					callbackJs += "\t\tdocument.getElementsByName('"+item.listId+selTableCol[j]+"411' )[0].options.add(opt);\r\n";
					callbackJs += "\t}\r\n";
					callbackJs += "}\r\n";
				}
				html +="\"";
			}
			html += " >";
	

			//匹配显示
			if(item.optionId.equalsIgnoreCase("countontimeopt"))
			{
				html += OptionSourceService.buildSelectOptions(firstValue,item.tableName,item.itemName);
			}
			else
			{
				html += OptionSourceService.buildSelectHtml(item.optionId, firstValue, request);
			}
			// The two marker options are always appended after the loaded ones. Each is marked
			// selected when firstValue equals its value, ignoring case.
			if(firstValue.equalsIgnoreCase("empty"))
			{
				html += "<option value=\"empty\" selected>未填写</option>";
			}
			else{
				html += "<option value=\"empty\" >未填写</option>";
			}
			if(firstValue.equalsIgnoreCase("notempty"))
			{
				html += "<option value=\"notempty\" selected>已填写</option>";
			}
			else{
				html += "<option value=\"notempty\">已填写</option>";
			}

			html += "</select>";
		  	html += "</td>";
		}
		else if(type.equalsIgnoreCase("51"))//参照选择,隐藏值+只读显示
		{
			
			html += "          <td class='x_list_search_advance_td1'>"+ item.label + ":</td> \r\n " ; 
			html += "          <td class='x_list_search_advance_td2'>";
		  	// The hidden input carries the chosen value and the read-only text box shows its
		  	// display text. The link calls _doSelect_ plus doSelectName, a function the page must
		  	// define.
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + firstCtlName + "\" type=\"hidden\" "
		  		+ validationAttr + " value=\""+ firstValue + "\" size=9>" ;
		  
		  	html += "<input class='x_list_search_advance_item_input' name=\"" + secondCtlName + "\" type=\"text\" "
		  		+ validationAttr + " value=\""+ secondValue + "\" size=9  readonly >" ;
			html += " <a href=# onClick=_doSelect_"+doSelectName+"()><img src=\"/emadmin/images/c2/icon/list_advance_search_choose.gif\" border=0/></a>";
		  	html += "</td>";
 
		}else if(type.equalsIgnoreCase("52"))//字符 参照多选
		{
			//多选参照
			html += "          <td  class='x_list_search_advance_td1' >"+ item.label + ":&nbsp;&nbsp;" + nl + "    </td>";
			html += nl + "   <td  class='x_list_search_advance_td2'>";
			html += nl + "<table   class='x_list_search_advance_item_multi_table' cellspacing='0' >";
			html += nl + "  <tr>";
			html += nl + "    <td  class='x_list_search_advance_item_multi_td1'>";
			// buildOptions returns the code option list at index 0 and the display option list at
			// index 1. Here the code list sits in the hidden select and the display list in the
			// visible one.
			String[] temp = buildOptions();
			//visibility:hidden
			html += nl + "    \t\t<select name='"+firstCtlName+"' size='5'  multiple  style='visibility:hidden' >";
			html += nl + temp[0];
			html += nl + "    \t\t</select>";
			//价值
			html += nl + "    \t\t<select name='"+secondCtlName+"' size='5'  multiple  style=width:300px >";
			html += nl + temp[1];
			html += nl + "    \t\t</select>";
			html += nl + "    </td>";
			html += nl + "    <td  class='x_list_search_advance_item_multi_td2'>";

			html += nl + "    \t<input type='button' value='  添加  ' name='sel' onClick='_doSelect_"+ doSelectName +"()'><br>";
			// The delete button passes the visible list first and the hidden list second. The 42
			// branch swaps the arguments to match its swapped visibility.
			html += nl + "       <input type='button' value='  删除  ' name='del' onClick='deleteSelectItemOptionAndHidSameTime(form1."+secondCtlName+",form1."+firstCtlName+")'><br>";
			html += nl + "    </td>";
			
			html += nl + " </tr>";
			html += nl + " </table>";
			
			html += "</td>";
		}
		else if(type.equalsIgnoreCase("42"))//字符 参照多选,与52的区别是显示第一个列表、隐藏第二个
		{
			//多选参照
			html += "          <td   class='x_list_search_advance_td1'>"+ item.label + ":&nbsp;&nbsp;" + nl + "    </td>";
			html += nl + "   <td  class='x_list_search_advance_td2'>";
			html += nl + "<table   class='x_list_search_advance_item_multi_table' cellspacing='0' >";
			html += nl + "  <tr>";
			html += nl + "    <td  class='x_list_search_advance_item_multi_td1'>";
			// The same option pair as in type 52, but here the first select, holding the codes
			// with display text, is the visible one.
			String[] temp = buildOptions();
			html += nl + "    \t\t<select name='"+firstCtlName+"' size='5'  multiple style=width:300px>";
			html += nl + temp[0];
			html += nl + "    \t\t</select>";
			//价值
			html += nl + "    \t\t<select name='"+secondCtlName+"' size='5'  multiple style='visibility:hidden' >";
			html += nl + temp[1];
			html += nl + "    \t\t</select>";
			html += nl + "    </td>";
			html += nl + "    <td  class='x_list_search_advance_item_multi_td2'>";

			html += nl + "    \t<input type='button' value='  添加  ' name='sel' onClick='_doSelect_"+ doSelectName +"()'><br/>";
			html += nl + "       <input type='button' value='  删除  ' name='del' onClick='deleteSelectItemOptionAndHidSameTime(form1."+firstCtlName+",form1."+secondCtlName+")'><br>";
			html += nl + "    </td>";
			
			html += nl + " </tr>";
			html += nl + " </table>";
			
			html += "</td>";
		}
		
		return html;
	}
	/**
	 * 构造选中项
	 */
	private  String[] buildOptions() {
		
	    String firstTemp = "";
	    String secondTemp = "";
	    String nl = "\r\n";
	    // Options are built only when both values are non-blank and, after splitting on
	    // AppConfig.emptyListMarker, have the same count; otherwise both strings stay empty. For
	    // codes "01","02" and names "X","Y", the first list gets value 01 with text X, and the
	    // second list gets value X with text X.
	    if(!TextUtils.isBlank(firstValue) && !TextUtils.isBlank(secondValue)){
		    String[] firstTemps = StringUtil.split(firstValue, AppConfig.emptyListMarker);
		    String[] secondTemps = StringUtil.split(secondValue, AppConfig.emptyListMarker);
	    	if(firstTemps.length==secondTemps.length)
	    	for(int i=0;i<firstTemps.length;i++)
	    	{
	    		firstTemp +=nl+ "<option value=\""+firstTemps[i]+"\" >"+secondTemps[i]+"</option>";
	    		secondTemp +=nl+ "<option value=\""+secondTemps[i]+"\" >"+secondTemps[i]+"</option>";
	    	}	    	
	    }
	    
	    String[] ret = new String[2];
	    ret[0]= firstTemp;
	    ret[1] =secondTemp;
	    return ret;
	}
	/**
	 * 表现类型转验证属性  2:浮点  3:日期  6:整数  其余不验证
	 * @param type
	 * @param name
	 * @return
	 */
	private static String validationAttr(String type,String name) {

		// Codes "1", "4" and any unknown code leave reg blank, so an empty string is returned.
		// Otherwise the result is an attribute pair, for example reg="_real_" regName="Price".
		String reg = "";
		
		if(type.equalsIgnoreCase("1")){//表示字符类型
			reg = "";
		}else if(type.equalsIgnoreCase("2"))//表示数值类型
		{
			reg = "_real_";
		}
		else if(type.equalsIgnoreCase("3"))//表示日期类型
		{
			reg = "_date_";
		}
		else if(type.equalsIgnoreCase("4")){//表示固定选项
			
		}
		else if(type.equalsIgnoreCase("6"))//表示整数
		{
			reg = "_int_";
		}
		if(TextUtils.isBlank(reg))
		{
			return "";
		}else
		{
			return " reg=\""+reg+"\" regName=\""+name+"\"";
		}
	}
	/**
	 * 读取查询条件列表
	 * @param template_id
	 * @return
	 */
    public static ArrayList loadFilters(String template_id)
    {
		ArrayList filters = new ArrayList();
    	// A blank template id and a null query result both give an empty list.
    	if(TextUtils.isBlank(template_id)) return filters;
		// Single quotes in the id are doubled so that it stays inside the SQL string literal. The
		// rows come back as a flat array of id and type pairs, in row_index order.
		String[] subInfos = QueryUtil.query("select xt_list_filter_item_id,type from xt_list_filter_template_sub where template_id = '"+template_id.replace("'", "''")+"'  order by row_index");
		// Integer division pairs the elements, so an odd trailing element is ignored. The items
		// created here have no item and keep the default sortOrder of 0.
		for(int i=0;subInfos!=null&&i<subInfos.length/2;i++)
		{
			FilterItem2 filter = new FilterItem2(subInfos[i*2], subInfos[i*2+1]);
			filters.add(filter);
    	}
		return filters;
    }

    private static String replaceAllOccurrences(String strBase, String strTarget,
			String strRep) {
		// A blank base or target returns the base unchanged. A replacement equal to the target,
		// ignoring case, also returns early. The search itself is case-sensitive.
		if (TextUtils.isBlank(strBase)||TextUtils.isBlank(strTarget))
			return strBase;
		if (strTarget.equalsIgnoreCase(strRep))
			return strBase;
		int nIndex;
		String L, R;
		String strResult = strBase;
		// Each pass finds the first remaining match and rebuilds the string around it, so "a
		// getuserid b getuserid" with "u1" becomes "a u1 b u1" after two passes.
		while ((nIndex = strResult.indexOf(strTarget)) >= 0) {
			L = strResult.substring(0, nIndex);
			R = strResult.substring(nIndex + strTarget.length());
			strResult = L + strRep + R;
		}
		return strResult;
	}

    /**
     * 用户相关变量值替换
     */

	public static String replaceUserVars(String def,LoginUser user)
    {
		// A blank definition, including null, becomes an empty string, and a null user returns the
		// definition unchanged.
		if(TextUtils.isBlank(def)) return "";
    	if(user ==null) return def;
    	String result = def;
    	// "getuserid" is replaced with userId and "getuserbm" with the user's allowedIp field.
    	result = replaceAllOccurrences(result,"getuserid",user.userId);
    	result = replaceAllOccurrences(result,"getuserbm",user.allowedIp);
    	
    	return result;
    }
	/**
	 * Casting the argument throws ClassCastException for any other type. Sort orders 3 and 5 give
	 * -2; with equal sort orders, type "11" sorts before "21" by string order.
	 */
	public int compareTo(Object another){
		FilterItem2 filter = (FilterItem2)another;
		if(sortOrder == filter.sortOrder){
			return type.compareTo(filter.type);
		}else
		{
			return sortOrder - filter.sortOrder;
		}
	}

}

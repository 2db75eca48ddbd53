/*
 * Loads one popup selection window's configuration from xt_popups and its related tables, then
 * turns it and request parameters into SQL list queries and HTML select markup. load(id) must run
 * first: it fills the fields, splits the column lists, reads the dynamic filters, builds the
 * category select and fills the history transfer map, all of which the query methods read.
 * queryPage assembles a WHERE clause from dynamic, display, relation, category and keyword filters
 * and runs a paged query. It then splits each raw row into a display array and a bring-back array,
 * using positions recorded by buildColumnList. queryAll applies the same dynamic filters without
 * paging, and copy duplicates the config but shares the transfer map.
 */
package com.lf.lfbase.common;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.PageNavigator;
import com.lf.lfbase.util.TextUtils;

import lombok.SneakyThrows;

/**
 * 弹出配置（通用弹出选择窗口）
 *
 */
public final class PopupConfig {

	/** 弹出标识 */	
	public String popupId;     	
	/** 弹出标题 */
	public String popupTitle;   
	/** 列表标题 */
	public String popupListTitle;
	/** 表名称 */  
	public String tableName;       
	/** 日期列 */  
	private String dateColNames;
	/** 特定选项ID */ 
	public String optionIds;       
	/** 特定选项列 */ 
	public String optionColNames;  
	/** 关键字过滤列 */	
	private String keywordsColNames;        
	/** 显示列 */	
	public String displayColNames;          
	/** 过滤条件 */ 
	public String filter;               
	/** 数字列 */     
	private String numColNames; 	     
	/** 排序 */
	private String orderBy; 		    
	/** 主键 */
	private String primaryColName; 	      
	/** 弹出窗口属性 */
	public String windowFeatures;      
	/** 显示行数 */
	private int displayLine;       
	/** 添加单据模块id */
	public String addBillModulId; 
	/** 弹出按钮在页面的标题 */
	public String buttonTitle;   
	/** 小图标1 */
	private String smallPic1;   
	/** 小图标2 */
	private String smallPic2;        
	/** 取哪个取列的值，返回 */
	public String retItemName; 
	/** 添加单据宽度 */
	public String addBillWidth;
	/** 添加单据高度 */
	public String addBillHeight;
	
	/** 作用类别*/
	public String pcType;
	
	/** 批量编辑数据弹出列头的标题 */
	public String bachPopTitle;
	
	/** 历史操作转换表 */
	private FormCache czTransferMap;	
	/** 类别选项下拉列表 */ 
	public String categorySelect;    	    	        
	
	/** 可看、可写列的顺序，从0开始 */	
	private int[] columnIndexes;           
	/** 可看、可写的列 */	
	private String[] displayCols;           
	/** 可看、可写的列的标题 */
	private String[] displayTitles;        
	/** 关键字过滤的列 */	
	private String[] keywordCols;                     
	/** 过滤方式 */	
	private int filterMode;   
	
	/** 动态过滤条件 */         
	public PreferenceRow[] dynamicFilters;
	
	/** 构造函数 */
	public PopupConfig() {		

		// Defaults keep an unloaded config usable: 10 rows per page, empty strings for the
		// optional texts, and empty arrays so copy and the permission methods can read lengths.
		this.displayLine = 10;
		this.addBillModulId = "";
		this.buttonTitle = "";
		this.smallPic1 = "";
		this.smallPic2 = "";
		this.retItemName = "";
		this.addBillWidth = "";
		this.addBillHeight = "";
		this.pcType = "";
		this.bachPopTitle = "";
		// Starts empty; load fills it with operation code to SQL condition pairs, which
		// buildCzCondition looks up.
		this.czTransferMap = new FormCache();
	
		this.columnIndexes = new int[0];
		this.displayCols = new String[0];
		this.displayTitles = new String[0];
		this.keywordCols = new String[0];
		this.filterMode = 0;
	}

	/** 复制配置 */
	public final PopupConfig copy() {

		// The new instance starts with constructor defaults, and every field is then overwritten
		// from this one.
		PopupConfig o = new PopupConfig();   		
		
		o.popupId = this.popupId;
		o.popupTitle = this.popupTitle;
		o.popupListTitle = this.popupListTitle;
		o.tableName = this.tableName;
		o.dateColNames = this.dateColNames;
		o.optionIds = this.optionIds;	
		o.optionColNames = this.optionColNames;  
		o.keywordsColNames = this.keywordsColNames;
		o.displayColNames = this.displayColNames;
		o.filter = this.filter;   	
		o.numColNames = this.numColNames;
		o.orderBy = this.orderBy;
		o.primaryColName = this.primaryColName;
		o.windowFeatures = this.windowFeatures;		
		o.displayLine = this.displayLine;
		o.addBillModulId = this.addBillModulId;
		o.buttonTitle = this.buttonTitle;
		o.smallPic1 = this.smallPic1;
		o.smallPic2 = this.smallPic2;
		o.retItemName = this.retItemName;
		o.addBillWidth = this.addBillWidth;
		o.addBillHeight = this.addBillHeight;	
		o.pcType = this.pcType;
		o.bachPopTitle = this.bachPopTitle;
		o.categorySelect = this.categorySelect;		

		// Each array's length is read before the loop's null test, so these arrays must not be
		// null here; the constructor sets each to an empty array. Copying element by element gives
		// the copy its own arrays.
		o.columnIndexes = new int[columnIndexes.length];
		for (int i=0;  this.columnIndexes != null && i < columnIndexes.length; i++){           		
			o.columnIndexes[i] = this.columnIndexes[i];				
		}		
		o.displayCols = new String[displayCols.length];
		for (int i=0;  this.displayCols != null && i < displayCols.length; i++){           		
			o.displayCols[i] = this.displayCols[i];				
		}		
		o.displayTitles = new String[displayTitles.length];
		for (int i=0;  this.displayTitles != null && i < displayTitles.length; i++){           		
			o.displayTitles[i] = this.displayTitles[i];				
		}		
		o.keywordCols = new String[keywordCols.length];
		for (int i=0; this.keywordCols != null && i < keywordCols.length; i++){           		
			o.keywordCols[i] = this.keywordCols[i];				
		}        
		o.filterMode= this.filterMode;	
		// The transfer map is shared by reference, so entries put through either config are
		// visible to both.
		o.czTransferMap = this.czTransferMap;
		
		// Each PreferenceRow is rebuilt field by field so the copy gets its own filter objects; a
		// null filter array stays null in the copy.
		if (this.dynamicFilters != null){	
			o.dynamicFilters = new PreferenceRow[this.dynamicFilters.length];
			for (int i= 0;this.dynamicFilters != null && i < dynamicFilters.length; i++){           		
				o.dynamicFilters[i] = new PreferenceRow();
				o.dynamicFilters[i].id = this.dynamicFilters[i].id;
				o.dynamicFilters[i].paramName = this.dynamicFilters[i].paramName;
				o.dynamicFilters[i].description = this.dynamicFilters[i].description;
				o.dynamicFilters[i].value = this.dynamicFilters[i].value;
				o.dynamicFilters[i].flag = this.dynamicFilters[i].flag;
			} 
		}		
		
		return o;
	}


	/** 装载配置 */
	@SneakyThrows
	public final void load(String id) {

		/** 弹出配置 */
		String strSql = "select id,popup_title,popup_list_title,popup_table_name,option_ids," +
		"option_table_col_names,keywords_table_col_names,display_table_col_names,filter," +			
		"option_table_date_col_names,option_table_num_col_names,order_by,primary_col_name," +
		"pop_windows_features,display_line,add_bill_modul_id,button_title,small_pic1,small_pic2," +
		"ret_item_name,add_bill_width,add_bill_height,pc_type,bach_pop_title from " +
		"xt_popups where id='" + TextUtils.escapeSingleQuote(id).trim() + "'" ;				

		// The row comes back as one flat array in select-list order, so rs[0] to rs[23] follow the
		// columns above. An empty result means no popup has this id, and the method ends in the
		// exception at the bottom.
		String[] rs = QueryUtil.query(strSql);	
		if (rs.length > 0) {
			this.popupId = TextUtils.trimOrEmpty(rs[0]);
			this.popupTitle = TextUtils.trimOrEmpty(rs[1]);
			this.popupListTitle = TextUtils.trimOrEmpty(rs[2]);
			this.tableName = TextUtils.trimOrEmpty(rs[3]);
			this.optionIds = TextUtils.trimOrEmpty(rs[4]);
			this.optionColNames = TextUtils.trimOrEmpty(rs[5]);			
			this.keywordsColNames = TextUtils.trimOrEmpty(rs[6]);
			this.displayColNames = TextUtils.trimOrEmpty(rs[7]);	
			this.filter = TextUtils.trimOrEmpty(rs[8]);
			this.dateColNames = TextUtils.trimOrEmpty(rs[9]);
			this.numColNames = TextUtils.trimOrEmpty(rs[10]);	
			this.orderBy = TextUtils.trimOrEmpty(rs[11]);
			this.primaryColName = TextUtils.trimOrEmpty(rs[12]);
			
			// The primary key is always made a sort key. With primary "id", a blank order_by gives
			// "id desc", and "name asc" becomes "name asc,id desc ". An order text that already
			// contains the key followed by a space is left unchanged.
			if (TextUtils.isBlank(this.orderBy)) {
				this.orderBy = this.primaryColName + " desc";
			} else if (this.orderBy.indexOf(this.primaryColName + " ") < 0) {
				this.orderBy = this.orderBy + "," + this.primaryColName + " desc ";
			}
			
			this.windowFeatures = TextUtils.trimOrEmpty(rs[13]);
			// A blank value falls back to a resizable 800 by 600 dialog with no status bar or
			// scrolling.
			if (TextUtils.isBlank(this.windowFeatures)) {
				this.windowFeatures = "resizable:Yes;status:no;dialogHeight:600px;dialogWidth:800px;scroll:no";
			}
			
			// A parsed row count of zero or less falls back to 10 rows per page.
			this.displayLine = TextUtils.parseIntSafe(TextUtils.trimOrEmpty(rs[14]));
			if (this.displayLine <= 0) {
				this.displayLine = 10;
			}
			// Columns 15 to 21 are read only when the row is longer than 15 values; otherwise the
			// constructor's empty strings stay.
			if (rs.length > 15) {
				this.addBillModulId = TextUtils.trimOrEmpty(rs[15]);
				this.buttonTitle = TextUtils.trimOrEmpty(rs[16]); 
				this.smallPic1 = TextUtils.trimOrEmpty(rs[17]);
				this.smallPic2 = TextUtils.trimOrEmpty(rs[18]);
				this.retItemName = TextUtils.trimOrEmpty(rs[19]);
				this.addBillWidth = TextUtils.trimOrEmpty(rs[20]);
				this.addBillHeight = TextUtils.trimOrEmpty(rs[21]);
			}			

			this.pcType = rs[22];
			this.bachPopTitle = rs[23];
			
			/** 动态过滤条件 */
			String dynamicFilterSql = "select * from xt_popups_dynamic_filter where popup_id = '" 
				+ TextUtils.escapeSingleQuote(id).trim() + "'";
			// The result is flattened, and the loop takes each five consecutive values as one
			// filter: id, parameter name, description, operator and flag. For example, ten values
			// give two filters, with values 5 to 9 forming the second.
			String[] filter = QueryUtil.query(dynamicFilterSql);			
			// One buffer is reused for every row; its values are copied into a new PreferenceRow
			// before the next row overwrites it.
			String[] oneRow = new String[5];
			if (filter.length > 0) {
				// Integer division drops any trailing values that do not fill a whole five-value
				// row.
				this.dynamicFilters = new PreferenceRow[filter.length/5];
				for (int i = 0; i < filter.length/5; i++){
					//从filter中取出1行数据赋予oneRow
					for (int j=0; j < 5; j++) {
						oneRow[j] = filter[i*5+j];
					}
					this.dynamicFilters[i] = new PreferenceRow();
					PreferenceRow row = this.dynamicFilters[i];
					if (oneRow.length >= 5) {
						row.id = oneRow[0];
						row.paramName = oneRow[1];
						row.description = oneRow[2];
						row.value = oneRow[3];
						row.flag = oneRow[4];
					}
				}
			}
			
			/** 表结构 */
			TableDefine tableInfo = TableMetaHelper.getTableInfo(this.tableName);
			tableInfo.copy(); 
		
			/** 关键字过滤 */
			this.keywordCols = TextUtils.splitTrimmed(this.keywordsColNames, ",");

			/** 显示列 */
			this.displayCols = TextUtils.splitTrimmed(this.displayColNames, ",");
			// Titles and indexes are sized to the display columns. The titles array is then
			// replaced by the split list title, so title i belongs to column i only when both
			// lists have the same order and count.
			this.displayTitles = new String[displayCols.length];
			this.columnIndexes = new int[displayCols.length];
			Integer[] colNums = new Integer[displayCols.length];

			for (int i = 0; i < displayCols.length; i++){
				// Indexes are the identity 0..n-1, so getSelectedIndexes returns positions in
				// displayCols.
				this.columnIndexes[i] = i;
				colNums[i] = new Integer(i);
			}
			this.displayTitles = TextUtils.splitTrimmed(this.popupListTitle, ",");			
			
			/** 类别下拉列表 */              
			this.categorySelect = this.buildCategorySelect();				 

			/** 历史操作转换表 */
			String strHistTrans = "select czbm,new_table_sql from "
				+ "xt_popups_cz_transfer where popup_id = '"
				+ this.popupId + "'";
			// Results are flattened code and SQL pairs; an odd trailing value is ignored. popupId
			// here is the trimmed id read back from the row.
			String[] histTrans = QueryUtil.query(strHistTrans);
			for (int i = 0; histTrans != null  && i < histTrans.length / 2; i++) {
				this.czTransferMap.put(histTrans[i * 2], histTrans[i * 2 + 1]);
			}
	
		} else {
			// @SneakyThrows lets this checked Exception leave load without a throws clause.
			throw new Exception("没有找到此弹出：" + id);
		}
	}

	/** 构建历史操作过滤条件 */	  
	private String buildCzCondition(HttpServletRequest request) {

		// czbm selects a SQL template from czTransferMap and cz_id supplies its value. A blank
		// cz_id, or one that contains the text cz_id, returns a single space so the query gains no
		// condition.
		String czbm = request.getParameter("czbm");
		String czId = request.getParameter("cz_id");
		if (TextUtils.isBlank(czId) || czId.indexOf("cz_id") >= 0) {
			return " ";
		}
		
		String czCondition = "";
		if (!TextUtils.isBlank(czbm) &&
				!TextUtils.isBlank(czId)) {
			String czSql = (String) this.czTransferMap.get(czbm);
			if (!TextUtils.isBlank(czSql)) {
				czCondition += " and (" + czSql + ") ";
			}
		}
			
		// Each pass hands the text, the tag and the request value to replaceBeforeTag, and passes
		// repeat until the text no longer contains cz_id.
		int iPos = czCondition.indexOf("cz_id");
		while (iPos >= 0) {			
			czCondition = TextUtils.replaceBeforeTag(czCondition, "cz_id", czId);
			iPos = czCondition.indexOf("cz_id");
		}
		// queryPage appends the result directly before " order by", so an empty condition is
		// returned as a single space.
		if (TextUtils.isBlank(czCondition)) {
			czCondition = " ";
		}	

		return czCondition;
	}

	/** 构建类别下拉列表 */
	private String buildCategorySelect() {
		
		// Without optionIds there is no category list, and the page receives an empty string.
		if (TextUtils.isBlank(this.optionIds)) {
			return "";
		}
		BillAreaOption areaOption = OptionSourceService.getSource(optionIds);	
		String strSelect = "";
		strSelect = (areaOption.caption == null ? "" : areaOption.caption) + " ";
		String lineFeed = "\r\n";
		strSelect += "<select name=\"category\" onchange=\"javascript:return form1.submit();\">" + lineFeed;
        strSelect += "<option value=\"\">全部</option>";
       
		// options is a flat array of pairs: the even index holds the option value and the next
		// index its label. For option type "2", the label is prefixed with nbspIndent of
		// countSegments(value), unless it already contains that prefix.
		for (int i = 0; i < areaOption.options.length; i += 2) {
			strSelect += "<option value=\"" + areaOption.options[i] + "\">";
			strSelect += "  " + "&nbsp;&nbsp; ";
			String strPre = TextUtils.nbspIndent(areaOption.countSegments(areaOption.options[i]));
			if (areaOption.optionType.equalsIgnoreCase("2") && (areaOption.options[i + 1].indexOf(strPre) < 0)) {
				strSelect += strPre + areaOption.options[i + 1];
			} else {
				strSelect += areaOption.options[i + 1];
			}
			strSelect += "</option>" + lineFeed;
		}
		strSelect += "</select>";

		return strSelect;
	}


	/** 获得类别下拉列表 */
	public final String getCategorySelect(HttpServletRequest request) {
		
		// Same markup as buildCategorySelect. It also marks selected the option whose value equals
		// the request's category, ignoring case, so the chosen filter stays shown after form1
		// submits.
		if (TextUtils.isBlank(this.optionIds)) {
			return "";
		}
		
		BillAreaOption areaOption = OptionSourceService.getSource(optionIds);				
		String strSelect = "";
		strSelect = (areaOption.caption == null ? "" : areaOption.caption) + " ";
		String category = request.getParameter("category");
		String lineFeed = "\r\n";
		strSelect += "<select name=\"category\" onchange=\"javascript:return form1.submit();\">" + lineFeed;
        strSelect += "<option value=\"\">全部</option>";
       
		for (int i = 0; i < areaOption.options.length; i += 2) {
			strSelect += "<option value=\"" + areaOption.options[i] + "\"";
			if ((category != null) && category.equalsIgnoreCase(areaOption.options[i])) {
				strSelect += "selected";
			}
			strSelect += ">  &nbsp;&nbsp; ";
			String strPre = TextUtils.nbspIndent(areaOption.countSegments(areaOption.options[i]));
			if (areaOption.optionType.equalsIgnoreCase("2") && (areaOption.options[i + 1].indexOf(strPre) < 0)) {
				strSelect += strPre + areaOption.options[i + 1];
			} else {
				strSelect += areaOption.options[i + 1];
			}
			strSelect += "</option>" + lineFeed;
		}
		strSelect += "</select>";

		return strSelect;
	}    
    
	/** 构建部门下拉选项 */
	public static String buildDeptSelect(HttpServletRequest request) {		
		// The list starts with an empty "全部" choice, followed by the option HTML from
		// OptionSourceService. Choosing a department submits form1 with bm_id, which queryPage
		// reads for the win_yh_detail popup.
		String strSelect = "";		
		String lineFeed = "\r\n";
		strSelect += "部门 <select name=\"bm_id\" onchange=\"javascript:return form1.submit();\">" + lineFeed;
		strSelect += "<option value=\"\">全部</option>";		
		strSelect += OptionSourceService.buildOptionsHtml(request);
		strSelect += "</select>";
		
    	return strSelect;
    }

	/** 获得编辑权限列的顺序 */
	public final int[] getSelectedIndexes(HttpServletRequest request) {

		// This method and the next two walk displayCols in the same order with the same
		// canUpdateColumn test, so their results line up index by index: indexes, names and titles
		// of the columns the user may update.
		java.util.ArrayList<Integer> alColIndex = new java.util.ArrayList<Integer>();
		for (int i=0; i < this.displayCols.length; i++){
			if (PermissionChecker.canUpdateColumn(request,this.tableName,this.displayCols[i])) {
				alColIndex.add(this.columnIndexes[i]);
			}
		}
		int[] colIndex = new int[alColIndex.size()];
		for (int j=0; j<alColIndex.size(); j++){
			colIndex[j] = alColIndex.get(j).intValue();
		}

		return colIndex;
	}

	/** 获得编辑权限列名 */
	public final String[] getSelectedCols(HttpServletRequest request) {

		java.util.ArrayList<String> alCol = new java.util.ArrayList<String>();
		for (int i=0; i < this.displayCols.length; i++){
			if (PermissionChecker.canUpdateColumn(request,this.tableName,this.displayCols[i])) {
				alCol.add(this.displayCols[i]);
			}
		}
		String[] columns = alCol.toArray(new String[alCol.size()]);

		return columns;
	}

	/** 根据权限过滤*/
	public final String[] getSelectedTitles(HttpServletRequest request) {

		java.util.ArrayList<String> alColTitle = new java.util.ArrayList<String>();
		for (int i=0; i < this.displayCols.length; i++){
			// displayTitles is indexed by the column position, so it must be at least as long as
			// displayCols.
			if (PermissionChecker.canUpdateColumn(request,this.tableName,this.displayCols[i])) {
				alColTitle.add(this.displayTitles[i]);
			}
		}
		String[] columnTitles = alColTitle.toArray(new String[alColTitle.size()]);

		return columnTitles;
	}	

	/** 单列不重复查询 */
	public final String[] queryDistinct(String colName,
			String condition,
			HttpServletRequest request) {

		// condition follows "where" directly, so it must be a non-empty predicate; the display
		// filter and the configured filter are ANDed after it. The result is colName's distinct
		// values, flattened.
		String strWhere = " where " + "  " + condition;

		strWhere += " and " + ListSqlBuilder.buildDisplayFilter(this.tableName, request);

		if (!TextUtils.isBlank(this.filter)) {
			strWhere += " and " + this.filter;
		}

		String strSql = "select " + " distinct " + colName + " from " + this.tableName
		+ "  " + strWhere;

		return QueryUtil.query(strSql);
	}



	/** 分页查询 */
	@SuppressWarnings("unchecked")
	public final HashMap queryPage(HttpServletRequest request, String operation) {

		/** 弹出窗口页码 */
		PageNavigator pageNav = new PageNavigator();
		// The three navigators get the same page size, page and total, taken from start_page and
		// sum_count. pageNav holds the raw rows; pageNavDisplay and pageNavBring receive the split
		// arrays built at the end. Without start_page the page is 1; without sum_count the total
		// is -1.
		pageNav.pageSize = this.displayLine;
		pageNav.rowsPerUnit = 1; 		
		pageNav.currentPage = (request.getParameter("start_page") == null ? 
				1 : Integer.valueOf(request.getParameter("start_page")).intValue());
		pageNav.totalRows = (request.getParameter("sum_count") == null ?
				-1 : Integer.valueOf(request.getParameter("sum_count")).intValue());
		
		/** 弹出窗口页码 */
		PageNavigator pageNavDisplay = new PageNavigator();
		pageNavDisplay.pageSize = this.displayLine;
		pageNavDisplay.rowsPerUnit = 1; 		
		pageNavDisplay.currentPage = (request.getParameter("start_page") == null ? 
				1 : Integer.valueOf(request.getParameter("start_page")).intValue());
		pageNavDisplay.totalRows = (request.getParameter("sum_count") == null ?
				-1 : Integer.valueOf(request.getParameter("sum_count")).intValue());

		PageNavigator pageNavBring = new PageNavigator();
		pageNavBring.pageSize = this.displayLine;
		pageNavBring.rowsPerUnit = 1; 		
		pageNavBring.currentPage = (request.getParameter("start_page") == null ? 
				1 : Integer.valueOf(request.getParameter("start_page")).intValue());
		pageNavBring.totalRows = (request.getParameter("sum_count") == null ?
				-1 : Integer.valueOf(request.getParameter("sum_count")).intValue());

		/** 初始化查询条件 */	
		String whereString = " where 1=1  ";
		
		/** 部门数据权限 */
		if (this.popupId.equalsIgnoreCase("win_yh_detail")) {
			// For win_yh_detail only, a department data permission filter on bm_id for the
			// request's module is ANDed in.
			String modulId = request.getParameter("modul_id");
			String[] dataFieldName = new String[1];
			dataFieldName[0] = "bm_id";
			String[] dataFieldValue = new String[1];
			dataFieldValue[0] = "0";
			String resultFilter = PermissionChecker.buildDataFilter(dataFieldName, null, dataFieldValue, null, request, modulId, "");
			whereString += "  and " + resultFilter;
		}
		
		/** 动态过滤条件 */
		for (int i = 0; dynamicFilters != null && i < dynamicFilters.length; i++){
			// The description is both the request parameter name and the column in the condition.
			// A filter applies when its value is non-blank, or when its flag is "1", which
			// compares against an empty value. like and notlike wrap the value in %; the other
			// operators compare against the quoted value, and an unknown operator adds nothing.
			String description = dynamicFilters[i].description;
			String value = TextUtils.escapeSingleQuote(URLDecoder.decode(request.getParameter(description)));
			if (TextUtils.isBlank(value)) {
				value = "";
			}
			if (!TextUtils.isBlank(value) 
					|| dynamicFilters[i].flag.equalsIgnoreCase("1")) {
				if (dynamicFilters[i].value.equalsIgnoreCase("like")) {
					whereString += " and " + description + " like " + "'%" + value	+ "%'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("notlike")) {
					whereString += " and " + description + " not like " + "'%" + value	+ "%'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("=")) {
					whereString += " and " + description + "=" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("<>")) {
					whereString += " and " + description + "<>" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("<")) {
					whereString += " and " + description + "<" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("<=")) {
					whereString += " and " + description + "<=" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase(">")) {
					whereString += " and " + description + ">" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase(">=")) {
					whereString += " and " + description + ">=" + "'" + value + "'";					
				}
			}
		}		
		
		// Both filters are ANDed unconditionally, so each builder's result must be a valid
		// predicate.
		whereString += " and " + ListSqlBuilder.buildDisplayFilter(this.tableName, request);
		whereString += " and " + ListSqlBuilder.buildRelationFilter(this.tableName, request);
		
		if (!TextUtils.isBlank(this.filter)) {
			whereString += " and " + this.filter;
		}
		
		LoginUser luUser = LoginUser.currentUser(request);

		// Every userid placeholder in the assembled WHERE text is replaced with the current user's
		// userId. The text starts with " where", so a match is never at position 0.
		int userPos = whereString.indexOf("userid");
		while (userPos > 0) {
			whereString = TextUtils.replaceBeforeTag(whereString, "userid", luUser.userId);
			userPos = whereString.indexOf("userid");
		}

		// Every bmid placeholder is replaced with the user's allowedIp value.
		int bmidPos = whereString.indexOf("bmid");
		while (bmidPos > 0) {
			whereString = TextUtils.replaceBeforeTag(whereString, "bmid", luUser.allowedIp);
			bmidPos = whereString.indexOf("bmid");
		}

		/** 类别过滤 */
		if (this.popupId.equalsIgnoreCase("win_yh_detail")) {
			// win_yh_detail filters on a bm_id prefix. Other popups filter optionColNames by the
			// category prefix, so category "01" also matches "0102".
			String bmIdValue = request.getParameter("bm_id");
			if (bmIdValue != null){
				whereString += " and bm_id like '" + TextUtils.escapeSingleQuote(request.getParameter("bm_id")) + "%'  ";						
			}
		} else if ((request.getParameter("category") != null)	
				&& !request.getParameter("category").equalsIgnoreCase("")) {			
			whereString += " and " + this.optionColNames			
			+ " like '" + TextUtils.escapeSingleQuote(request.getParameter("category")) + "%'  ";		
		}		

		/** 表信息 */
		TableDefine tableInfo = TableMetaHelper.getTableInfo(this.tableName);
	
		/** 关键字过滤 */
		String keyWord = URLDecoder.decode(request.getParameter("keywords"));
		// Each whitespace-separated word adds its own OR group over keywordCols, and the groups
		// are ANDed, so every word must match some column. For example, "red box" with columns
		// name,code gives (name like '%red%' or code like '%red%') and (name like '%box%' or code
		// like '%box%').
		if (!TextUtils.isBlank(keyWord)) { 
      
			String[] keyWords = TextUtils.splitWhitespace(keyWord);	
			for (int i = 0; i < keyWords.length ; i++) {
				whereString += " and ( ";
				for (int j = 0; j < this.keywordCols.length; j++) {
					if (j < this.keywordCols.length - 1) {
						whereString += keywordCols[j] + " like '%"
							+ TextUtils.escapeSingleQuote(keyWords[i].trim()) + "%' or  ";
					} else {
						whereString += keywordCols[j] + " like '%"
							+ TextUtils.escapeSingleQuote(keyWords[i].trim()) + "%' ";
					}
				}	
				
				/** 自动关键字列 */
				if (tableInfo.autoKeyword.equalsIgnoreCase("1")) {
					// Tables flagged autoKeyword "1" also search their autokeyword column inside
					// each word's group.
					whereString += " or autokeyword like '%" + TextUtils.escapeSingleQuote(keyWords[i].trim()) + "%'  ";
				}
				
				whereString += " ) ";
				
			}  
		}
	
		/** 构建要取得的列 -- pagenavdisplay.items中数组定义(1+dislayCols.length+1)*/
		String sqlSelect = "";
		// This local shadows the field and is split without trimming; buildColumnList trims each
		// name.
		String[] displayCols = this.displayColNames.split(",");

		// Shared by both buildColumnList calls, so a column used for both display and bring-back
		// is selected only once, and both position arrays point at the same cell.
		HashMap<String, String> hmColPosition = new HashMap<String, String>();
	
		// Slot 0 points at the row number, slots 1..n at the display columns, and the last slot is
		// set below to the id column's position.
		String[] displayPos = new String[displayCols.length+2];
		sqlSelect += buildColumnList(displayCols, hmColPosition, displayPos);

		String selectitems = request.getParameter("bringinitems");  		
		pageNav.queryString = selectitems;
		pageNavBring.queryString = selectitems;
		
		/** 构建回写的列 -- pagenavbring.items中数组定义(1+bringitems.length)*/
		selectitems = PopupHelper.buildSelectColumns(request, selectitems);
		// bringPos gets one extra leading slot for the row number, like displayPos.
		String[] selectItems = selectitems.split(",");
		String[] bringPos = new String[selectItems.length+1];
		sqlSelect += buildColumnList(selectItems, hmColPosition, bringPos);
		// buildColumnList leaves a trailing comma after the last new column.
		if (sqlSelect.endsWith(",")) {
			sqlSelect = sqlSelect.substring(0, sqlSelect.length() -1);
		}
		// A column named exactly "id id" must be among the display or bring-back columns, because
		// its position plus one fills the last display slot.
		displayPos[displayPos.length-1] = Integer.parseInt(hmColPosition.get("id id")) + 1 + "";
		// startPage is reused as the width of each row in the split arrays: displayPos.length
		// values per display row and bringPos.length per bring row.
		pageNavDisplay.startPage = displayPos.length;
		pageNavBring.startPage = bringPos.length;

		/** 排序 */
		String orderStr = this.orderBy;
		// Sort directions, "+" and spaces are stripped to leave bare column names, so "name asc,id
		// desc " becomes "name,id".
		if (!TextUtils.isBlank(orderStr)) {
			if (orderStr.indexOf(" asc") >= 0 || orderStr.indexOf(" desc") >= 0) {
				orderStr = orderStr.replace("asc", "");
				orderStr = orderStr.replace("desc", "");
				orderStr = orderStr.replace("+", ",");
				orderStr = orderStr.replace(" ", "");
			}
		}
		// Only comma-separated sort lists are checked. Each sort column that is not yet selected,
		// other than id, is appended to the select list and pageNav.queryString. Afterwards
		// pageNav.startPage becomes the select-list count plus one, the width of a raw row
		// including the row number.
		if (orderStr.indexOf(",") >= 0) {
			String[] orderCols = orderStr.split(",");
			for (int j=0; j<orderCols.length; j++) {
				if (("," + sqlSelect + ",").indexOf("," + orderCols[j].trim() +",") < 0 && !orderCols[j].trim().equalsIgnoreCase("id")) {
					sqlSelect += "," + orderCols[j];
					pageNav.queryString += "," + orderCols[j];
				}
			}
		}           
		/**select items length*/                   
		pageNav.startPage = TextUtils.splitTrimmed(sqlSelect, ",").length + 1;
       
		// "[name]" in a column expression becomes the quoted value of the dynamic filter with that
		// description. Then "|" becomes ",", after the row width has already been counted, so an
		// expression can carry commas without adding columns.
		if (sqlSelect.indexOf("[") >= 0 && sqlSelect.indexOf("]") >= 0) {
			for (int i = 0; dynamicFilters != null && i < dynamicFilters.length; i++){
				String description = dynamicFilters[i].description;
				String value = TextUtils.escapeSingleQuote(URLDecoder.decode(request.getParameter(description)));
				sqlSelect = sqlSelect.replaceAll("\\[" + description + "\\]", "'" + value + "'");
       
			}
			sqlSelect = sqlSelect.replaceAll("\\|",",");
		}     
       
		// rep_item lists request parameter names; each "[name]" in the select list becomes that
		// parameter's quoted value.
		String strRepCols = request.getParameter("rep_item");
		if (!TextUtils.isBlank(strRepCols)) {
			String[] reps = strRepCols.split(",");
		
			for (int i = 0; i < reps.length; i++) {
				String repCol = TextUtils.escapeSingleQuote(URLDecoder.decode(request.getParameter(reps[i])));        	   
        	   sqlSelect = sqlSelect.replaceAll("\\[" + reps[i] + "\\]", "'" + repCol + "'");
			}
		}  	

		/** 查询 */		
		String strSql = "select top 99999999 " + sqlSelect + " from " + this.tableName + "  "
		+ whereString + buildCzCondition(request) + " order by " + this.orderBy;   		
		// items[0][0] holds the total row count and items[1] the current page's flattened rows.
		// The query also carries the history condition and sorts by the full orderBy, not the
		// stripped copy.
		String[][] items = QueryUtil.queryPageWithCount(strSql, pageNav.currentPage, pageNav.pageSize);
		pageNav.totalRows = TextUtils.parseIntSafe(items[0][0]);
		pageNavDisplay.totalRows = TextUtils.parseIntSafe(items[0][0]);
		pageNavBring.totalRows = TextUtils.parseIntSafe(items[0][0]);
		pageNav.items = items[1];

		// For "display", each selected column that has a list_value_template in this table's list
		// definition has its cells rewritten by putting the cell value into "[column]" in the
		// template.
		if (operation.equalsIgnoreCase("display")) {
			String[] colSelect = sqlSelect.split(",");
			for (int i=0; i<colSelect.length; i++) {

				String strSqlTemp = "select list_value_template from xt_list_item where table_col_name='" + TextUtils.escapeSingleQuote(colSelect[i]) + "' " +
        			"and table_name='" + this.tableName + "' and list_id='" + this.tableName + "_list'";
				String[] strListTemp = QueryUtil.query(strSqlTemp);

				if (strListTemp != null && strListTemp.length != 0 && !TextUtils.isBlank(strListTemp[0])) {
					// The step assumes rows of 1 + colSelect.length values; k+i+1 skips the
					// leading row number.
					for (int k=0; k<pageNav.items.length; k=k+(1+colSelect.length)) {						
						pageNav.items[k+i+1] = strListTemp[0].replaceAll("\\[" + colSelect[i] + "\\]", pageNav.items[k+i+1].toString());
					}
				}
			}
		}

		// The row count is items.length / startPage. For example, 3 selected columns give a width
		// of 4, so 40 values make 10 rows, and each output array gets that many rows at its own
		// width.
		String[] itemsDisplay = new String[displayPos.length * (pageNav.items.length / pageNav.startPage)];
		String[] itemsBring = new String[bringPos.length * (pageNav.items.length / pageNav.startPage)];
		int pageDisplay = 0;
		int j = 0;
		for (int i=0; i<pageNav.items.length; i=i+pageNav.startPage) {
			// The first displayPos.length-1 values of a row are copied straight across, since
			// display columns were registered first and sit right after the row number. The last
			// slot then takes the id cell.
			System.arraycopy(pageNav.items, i, itemsDisplay, pageDisplay, displayPos.length-1);
			itemsDisplay[pageDisplay+displayPos.length-1] = pageNav.items[i + Integer.parseInt(displayPos[displayPos.length-1])] + "";			
			pageDisplay += displayPos.length;
		
			// Bring slot k copies the cell at offset bringPos[k]; slot 0 is the row number.
			for (int k = 0; k < bringPos.length; k++) {
				itemsBring[j * bringPos.length + k] = pageNav.items[i+Integer.parseInt(bringPos[k])].toString();				
			}
			j++;
		}	
		pageNavDisplay.items = itemsDisplay;
		pageNavBring.items = itemsBring;
	
		// Callers read the two navigators under the keys "display" and "bring".
		HashMap<String, Object> nav = new HashMap<String, Object>();
		nav.put("display", pageNavDisplay);
		nav.put("bring", pageNavBring);
		return nav;
	}



	/** 查询全部 */
	public final PageNavigator queryAll(HttpServletRequest request, String param) {

		/** 弹出窗口页码 */
		PageNavigator pageNav = new PageNavigator();
		// Page settings come from the request as in queryPage, but the query is not paged, and
		// totalRows is recomputed from the result.
		pageNav.pageSize = this.displayLine;
		pageNav.rowsPerUnit = 1; 		
		pageNav.currentPage = (request.getParameter("start_page") == null ? 
				1 : Integer.valueOf(request.getParameter("start_page")).intValue());
		pageNav.totalRows = (request.getParameter("sum_count") == null ?
				-1 : Integer.valueOf(request.getParameter("sum_count")).intValue());

		/** 初始化查询条件 */	
		String whereString = " where 1=1  ";

		/** 构建要取得的列 */
		String sqlSelect = "";
		String bringitems = request.getParameter("bringinitems");  
		// Only the bring-back columns are selected, and the row width is their count plus one for
		// the row number.
		sqlSelect = PopupHelper.buildSelectColumns(request, bringitems);
			
		/**select items length*/                   
		pageNav.startPage = TextUtils.splitTrimmed(sqlSelect, ",").length + 1;

		/** 动态过滤条件 */
		for (int i = 0; dynamicFilters != null && i < dynamicFilters.length; i++){
			// Same dynamic-filter rules as queryPage: the parameter named by description supplies
			// the value, and flag "1" applies the filter even when the value is blank.
			String description = dynamicFilters[i].description;
			String value = TextUtils.escapeSingleQuote(URLDecoder.decode(request.getParameter(description)));
			if (TextUtils.isBlank(value)) {
				value = "";
			}
			if (!TextUtils.isBlank(value) || dynamicFilters[i].flag.equalsIgnoreCase("1")) {
				if (dynamicFilters[i].value.equalsIgnoreCase("like")) {
					whereString += " and " + description + " like " + "'%" + value + "%'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("notlike")) {
					whereString += " and " + description + " not like " + "'%" + value + "%'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("=")) {
					whereString += " and " + description + "=" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("<>")) {
					whereString += " and " + description + "<>" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("<")) {
					whereString += " and " + description + "<" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase("<=")) {
					whereString += " and " + description + "<=" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase(">")) {
					whereString += " and " + description + ">" + "'" + value + "'";
				} else if (dynamicFilters[i].value.equalsIgnoreCase(">=")) {
					whereString += " and " + description + ">=" + "'" + value + "'";					
				}
			}
		}		

		// 将列表达式中的[动态条件列]替换为其取值，'|'替换为','
		if (sqlSelect.indexOf("[") >= 0 && sqlSelect.indexOf("]") >= 0) {
			for (int i = 0; dynamicFilters != null && i < dynamicFilters.length; i++){
				String description = dynamicFilters[i].description;
				String value = TextUtils.escapeSingleQuote(URLDecoder.decode(request.getParameter(description)));
				sqlSelect = sqlSelect.replaceAll("\\[" + description + "\\]", "'" + value + "'");				
			}
			sqlSelect = sqlSelect.replaceAll("\\|",",");
		}      

		// 按rep_item指定的参数替换列表达式中的占位符
		String strRepCols = request.getParameter("rep_item");
		if (!TextUtils.isBlank(strRepCols)) {
			String[] reps = strRepCols.split(",");
		
			for (int i = 0; i < reps.length; i++) {
				String repCol = TextUtils.escapeSingleQuote(URLDecoder.decode(request.getParameter(reps[i])));           		
				sqlSelect = sqlSelect.replaceAll("\\[" + reps[i] + "\\]", "'" + repCol + "'");
			}
		} 
				
		/** 查询 */		
		String strSql = "select top 99999999 " + sqlSelect + " from " + this.tableName + "  "
		+ whereString;   
		
		// param is a comma-wrapped id list, and a row is kept when its id wrapped in commas occurs
		// in it; ",3,7," keeps ids 3 and 7.
		if (param != null) {
			strSql += " and '" + TextUtils.escapeSingleQuote(param) + "' like '%,'+id+',%'";
		}
		
		strSql += " order by " + this.orderBy;
		// Returns flattened rows, each preceded by one extra value, which is why the row count
		// below divides by the column count plus one.
		String[] items = QueryUtil.queryWithRowNumber(strSql);

		pageNav.totalRows = items.length / (sqlSelect.split(",").length+1);
		pageNav.items = items;	

		return pageNav;
	}

	/** 构建Select查询列列表 */
	private static String buildColumnList(String[] colList, HashMap<String, String> hmColPosition, String[] colDisplayPos) {
		
		// colDisplayPos must have at least colList.length+1 slots; slot 0 is "0" for the row
		// number. Each new column gets its 0-based select position in hmColPosition, and its slot
		// stores that position plus one as an offset into a row.
		String strSql = "";
		String pageItems = null;		
		colDisplayPos[0] = "0";
		for (int i = 0; i < colList.length; i++) {
			String col = colList[i].trim();
			// A repeated column is not selected again and points at its first position. For
			// example, display "name,code" gives slots 1 and 2; bring "code,id id" then gives code
			// slot 2 and new "id id" slot 3, and the select text is "name,code,id id,".
			if (!hmColPosition.containsKey(col)) {    
				hmColPosition.put(col, hmColPosition.keySet().size() + "");
				strSql += col + ",";
				colDisplayPos[i + 1] = hmColPosition.keySet().size() + "";
			} else {
				colDisplayPos[i + 1] = Integer.parseInt(hmColPosition.get(col)) + 1 + "";
			}				
		}

		return strSql;
	}

}

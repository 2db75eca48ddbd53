/*
 * Loads option-source definitions from xt_option_source into two static case-insensitive caches
 * and serves their code and label pairs as flat arrays, HTML option lists, label lookups and
 * delete or add-child checks. Lookups reload a source when AppConfig.statusFlag is not "1", the
 * cache is empty or the id is missing, so only with statusFlag "1" is a cached source reused.
 * sourceCache (filled by loadSources) backs getSource and the option-list methods, while
 * trimmedSourceCache (filled by loadTrimmedSources) backs getOptionLabel, getOptionDisplay and
 * getColumnValue. Option data travels as flat String arrays of alternating code and label, read
 * two entries at a time. Failures are rethrown unchecked through sneakyThrow.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.PageNavigator;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 数据字典服务。
 *
 * <p>负责加载与查询 XT_OPTION_SOURCE / XT_OPTION_CODE 中定义的数据字典，
 * 生成下拉选项 HTML，并校验字典项的删除与添加下级。</p>
 *
 * <p>所有方法均为静态方法，内部通过静态缓存 {@code sourceCache} / {@code trimmedSourceCache}
 * 保存已加载的控件源。</p>
 */
public final class OptionSourceService
{
	/** 控件源对象缓存, key=itemSourceId */
	private static CaseInsensitiveMap sourceCache = new CaseInsensitiveMap();
	/** 按精简条件加载的控件源对象缓存, key=itemSourceId */
	private static CaseInsensitiveMap trimmedSourceCache = new CaseInsensitiveMap();

    /**
     * Prevents instantiation; every member is static.
     */
    private OptionSourceService() {
    }
    
    /**
     * 清除控件源对象缓存和精简条件控件源对象缓存
     */
    public static void clearCache() {
    	// After clearing, the next lookup of any id finds it missing and reloads it from the
    	// database, whatever statusFlag holds.
    	sourceCache.clear();
    	trimmedSourceCache.clear();
	}
    
	/**
	 * 加载控件源缺省值
	 * 
	 * @param optionSourceId
	 *            控件源ID
	 */
	private static void loadSources(String optionSourceId) {
		try {
			BillAreaOption itemSource = null;
			String itemSourceId = null;
			String querySql = null;
			String[] arrRet = null;
			// Holds one row of the 19 selected columns and is reused for each row; the array
			// length must match the column count in the select list below.
			String[] arrMeta = new String[19];
			querySql = "select id,option_name,table_name,value_col_name,titile_col_name,"
					+ "order_col_name,filter,option_type,xtbz,template,sdzd," + "ifautoupload,if_must_end_node ,is_count_dynamic_group,is_qx,add_bill_modul_id,button_title,relate_option_id,relate_col_name"
					+ " from xt_option_source where id ='" + optionSourceId
					+ "' ";
			arrRet = QueryUtil.query(querySql);
			// The query result is flat, so row i occupies entries 19*i to 19*i+18; a trailing
			// remainder shorter than 19 entries is ignored.
			for (int i = 0; i < arrRet.length / 19; i++) {
				itemSourceId = arrRet[19 * i];
				for (int j = 0; j < 19; j++) {
					arrMeta[j] = arrRet[19 * i + j];
				}
				itemSource = new BillAreaOption();
				itemSource.load(arrMeta);
				// A type "2" source is built as a tree by segment lengths, so its template must
				// give at least two segments; for example "2,2" passes while "4" throws naming the
				// source's caption.
				if (itemSource.optionType.equalsIgnoreCase("2")
						&& (itemSource.segmentLengths == null || itemSource.segmentLengths.length < 2)) {
					throw new Exception("<" + itemSource.caption
							+ ">字典为多级字典但其模板<"
							+ TextUtils.joinWithSeparator(itemSource.segmentLengths, ",")
							+ ">不是多级！");
				}
				// Sources for which canModify is true are cached without options; getSource and
				// getDefaultOptions query their rows through queryAll on each use instead.
				if (itemSource.canModify()) {
					sourceCache.put(itemSourceId, itemSource);
				}else{
					// Options are loaded only when TableMetaHelper reports a non-blank type for
					// the table; otherwise nothing is cached for this id and getSource falls back
					// to an empty source.
					if(!TextUtils.isBlank(TableMetaHelper.getTableType(itemSource.tableName))){
						//构造数据库查询语句
						querySql = "select " + itemSource.keyColumn + ", "
								+ itemSource.valueColumn + " from "
								+ itemSource.tableName;
						if(itemSource.extraCondition != null && itemSource.extraCondition.length()>0)
							querySql += " where " + itemSource.extraCondition;
						if(itemSource.orderBy != null && itemSource.orderBy.length()>0)
							querySql += " order by " + itemSource.orderBy;
						
						arrRet = QueryUtil.query(querySql);
						// For type "2" the rows are passed through HierarchyListBuilder with the
						// segment lengths before being stored.
						if(itemSource.optionType.equalsIgnoreCase("2")){
							HierarchyListBuilder tree = new HierarchyListBuilder();
							arrRet = tree.buildTree(arrRet, itemSource.segmentLengths);
						}
	 					itemSource.options = new String[arrRet.length];
	 					for (int j = 0; j < arrRet.length; j++) {
	 						// Entries that TextUtils.isBlank reports as blank are stored as empty
	 						// strings, so later comparisons and concatenations on options get a
	 						// string value.
	 						if(TextUtils.isBlank(arrRet[j]))
	 							itemSource.options[j] = "";
	 						else
	 							itemSource.options[j] = arrRet[j];
	 					}
	 					sourceCache.put(itemSourceId, itemSource);									
	 				}			
				}
			}
			//加入缺省字典源
			BillAreaOption s = new BillAreaOption();
			// The default source is added after every load under whatever id resetToDefaults
			// assigns, replacing any earlier entry with that id.
			s.resetToDefaults();
			
			itemSourceId = s.itemSourceId;
			sourceCache.put(itemSourceId, s);
		} catch (Throwable e) {
			// Any failure, checked or not, leaves the method unwrapped through sneakyThrow.
			throw sneakyThrow(e);
		}
	}
    
    /**
     * 根据代码ID生成导出字典的 SQL 脚本
     *
     * @param request
     * @return
     */
    public static String buildExportScript(HttpServletRequest request){
    	// Builds a text script of delete and insert statements, one per line ending in CRLF, that
    	// recreates the code's group row, its codes and its option source.
    	String sResult = "";
    	try {
	    	String sql = "";
	    	String []arrRet = null;
	    	String sOut = "";
	    	String enter = "\r\n";
	    	String id = request.getParameter("id");
	    	// The code id must map to exactly one group name; zero or several rows end in the
	    	// exception below.
	    	sql = "select group_name from view_user_code where id = '" + id + "'";
	    	arrRet = QueryUtil.query(sql);
	    	if(arrRet != null && arrRet.length == 1){
	    		String groupName = arrRet[0];
	    		sql = "select id,group_name,template,sdzd from xt_option_group where group_name = '" + groupName + "'";
	    		arrRet = QueryUtil.query(sql);
	    		// The group statements are written only when the group query returns more than one
	    		// entry and its first entry is not blank.
	    		if(arrRet != null  && arrRet.length > 1 && !TextUtils.isBlank(arrRet[0])){
	    			sql = "delete xt_option_group  where id = '" + arrRet[0] + "'";
	    			sOut += sql + enter; 
	    			sql = "insert xt_option_group (  id,group_name,template,sdzd) values ('"
	    					+ TextUtils.escapeSingleQuote(arrRet[0]) + "','" 
	    					+ TextUtils.escapeSingleQuote(arrRet[1]) + "','"
	    					+ arrRet[2] + "','"
	    					+ arrRet[3] + "')";
	    			sOut += sql + enter;	
	    		}
	    		// Codes are matched by id prefix, so exporting id "01" also exports "0101" and
	    		// "0102".
	    		sql = "delete xt_option_code where id like '" + id + "%'";
	    		sOut += sql + enter;
	    		sql = "select id,group_name ,code_value ,code_title ,code_order ,alter_value,ischild,enabled,autokeyword from xt_option_code where id like '" + id + "%'";
	    		arrRet = QueryUtil.query(sql);
	    		// Each code row has the 9 selected columns, so row i starts at 9*i.
	    		for(int i = 0; i < arrRet.length / 9; i++){
	    			sql = "insert xt_option_code (id,group_name ,code_value ,code_title ,code_order ,alter_value,ischild,enabled,autokeyword )values('"
	    					+ arrRet[9 * i] + "','" 
	    					+ arrRet[9 * i + 1] + "','" 
	    					+ arrRet[9 * i + 2] + "','" 
	    					+ arrRet[9 * i + 3] + "','" 
	    					+ arrRet[9 * i + 4] + "','"
	    					+ arrRet[9 * i + 5] + "','"
	    					+ arrRet[9 * i + 6] + "','"
	    					+ arrRet[9 * i + 7] + "','"
	    					+ arrRet[9 * i + 8] + "')";
	    			sOut += sql + enter;
	    		}
	    		sql = "select id from xt_option_source where option_name = '" + groupName + "'";
	    		arrRet = QueryUtil.query(sql);
	    		String optionSourceId = arrRet[0];
	    		if(TextUtils.isBlank(optionSourceId)){
	    			throw new Exception("optionSourceId 不存在！");
	    		}
	    		// getSource returns the cached source, reloading it first if needed, so the
	    		// exported values are those held in sourceCache.
	    		BillAreaOption source = OptionSourceService.getSource(optionSourceId);
	    		sql = "delete xt_option_source where id = '" + source.itemSourceId + "'";
	    		sOut += sql + enter;
	    		// The last two listed columns are written as empty strings; the source's relation
	    		// fields are not part of this insert.
	    		sOut += "insert into xt_option_source (id               ,option_name      ,table_name       ,value_col_name   ,titile_col_name  ,order_col_name   ,filter           ,option_type      ,xtbz             ,template\t       ,sdzd             ,ifautoupload    , if_must_end_node, is_count_dynamic_group, is_qx, add_bill_modul_id, button_title )"
	    				+   "values('" + source.itemSourceId + "'," +
	    				"'" + TextUtils.escapeSingleQuote(source.caption) + "'," +
	    				"'" + source.tableName + "'," +
	    				"'" + source.keyColumn + "'," +
	    				"'" + source.valueColumn + "'," +
	    				"'" + source.orderBy + "'," +
	    				"'" + TextUtils.escapeSingleQuote(source.extraCondition) + "'," +
	    				"'" + source.optionType + "'," +
	    				"'" + source.format + "'," +
	    				"'" + TextUtils.joinWithSeparator(source.segmentLengths, ",") + "'," +
	    				"'" + source.extraInfo + "'," +
	    				"'" + source.enabledFlag + "'," +
	    				"'" + source.trimFlag + "'," +
	    				"'" + source.sortFlag + "'," +
	    				"'" + source.displayFlag + "'," + 
	    				"'',"+
	    				"''"+ 
	    				")" + enter;
	    		// A second CRLF follows the final statement.
	    		sResult = sOut + enter;
	    	}else{
	    		throw new Exception("代码的分组信息不存在！");
	    	}
    	} catch (Throwable e) {
    		throw sneakyThrow(e);
    	}
    	return sResult;
    }
    
    /**
     * 取控件源可选项code列表
     * 
     * @param sItemSourceId
     *            控件源ID
     * @param sScope
     * @return
     */
    public static String[] getOptionValues(String sItemSourceId, String sScope) {
    	String[] arrRet = null;
    	// Ids with no cached source receive the empty fallback from getSource, and queryOptions is
    	// called on it with the scope unchanged.
    	BillAreaOption source = getSource(sItemSourceId);
    	arrRet = source.queryOptions(sScope);
    	return arrRet;
    }

    /**
     * 根据控件源ID取控件源可选项列表（层次字典只取第一级）
     * 
     * @param sItemSourceId
     *            控件源ID
     * @return 返回控件源内部数组
     */
    public static String[] getOptionItems(String sItemSourceId) {
    	String[] arrRet = null;
    	BillAreaOption source = getSource(sItemSourceId);
    	// For non-hierarchical sources the cached options array itself is returned, so a caller
    	// changing it changes the cache.
    	if(!source.optionType.equalsIgnoreCase("2")){
			arrRet = source.options;
    	}else{
    		ArrayList<String> array = new ArrayList<String>();
    		// The first-level code length is the first segment length; with template "2,2" codes
    		// "01" and "0101" keep only the pair for "01".
    		int len = TextUtils.parseIntSafe(source.segmentLengths[0]);
    		for(int i = 0; i < source.options.length / 2; i++){
    			if(source.options[2*i].length() == len){
    				array.add(source.options[2*i]);
    				array.add(source.options[2*i + 1]);
    			}
    		}
    		arrRet = new String[array.size()];
    		array.toArray(arrRet);
    	}
    	return arrRet;
    }
    
    /**
     * 根据控件源ID取可选项（码值+名称）数组
     * @param sOptionId 控件源ID
     * @return 码值+名称数组
     */
    public static String[] queryOptionData(String sOptionId) {
    	String[] arrRet = null;
    	BillAreaOption source = new BillAreaOption();
    	// Ids "002" and "003" both return every user row from xt_yh without a department filter,
    	// unlike getDefaultOptions.
    	if(sOptionId.equalsIgnoreCase("002")){
    		String sql = "select id,name from xt_yh  ";
        	arrRet = QueryUtil.query(sql);
    	}else if(sOptionId.equalsIgnoreCase("003")){
    		String sql = "select id,name from xt_yh  ";
        	arrRet = QueryUtil.query(sql);
    	}else{
	        // Same reload rule as getSource: reload unless statusFlag is "1" and this id is
	        // already cached.
	        if(!AppConfig.statusFlag.equalsIgnoreCase("1") || sourceCache.isEmpty() || sourceCache.get(sOptionId)==null ){
	    		loadSources(sOptionId);
	    	}
	    	source =  (BillAreaOption) sourceCache.get(sOptionId);
	    	
	    	if(source != null){
	    		// When the table name is found in AppConfig.systemFieldNames at an index above 0,
	    		// stored or freshly queried options are used; otherwise the rows are read live
	    		// with the source's filter and order.
	    		if(AppConfig.systemFieldNames.indexOf(source.tableName) > 0){
		    		if(source.canModify())
		    			arrRet = source.queryAll();
		    		else
		    			arrRet = source.options;
	    		}else{
	    			String sql = "select " + source.keyColumn + ", "
							+ source.valueColumn + " from "
							+ source.tableName;
	    			// "where 1=1" lets the optional filter always be appended with "and".
	    			sql += " where 1=1 ";
					if(source.extraCondition != null && source.extraCondition.length()>0)
						sql += " and " + source.extraCondition;
					if(source.orderBy != null && source.orderBy.length()>0)
						sql += " order by " + source.orderBy;
	    			arrRet = QueryUtil.query(sql);
	    		}
	    	}
    	}
    	return arrRet;
    }
    
	/**
	 * 取用户可选项
	 */
	public static String buildOptionsHtml(HttpServletRequest request) {
		// 取对用户单位的规定
		String[] arrRet = PermissionChecker.getAccessibleDepts(request);
		String Result = "";
		String html = "";
		// PermissionChecker returns alternating department id and name; each pair becomes one
		// option whose label is prefixed with two non-breaking spaces.
		for (int i = 0; (arrRet != null) && i < arrRet.length; i += 2) {
			html = "<option value=\"" + arrRet[i] + "\">  ";
			html += "&nbsp;&nbsp; ";
			html += arrRet[i + 1];
			html += "</option>";
			Result += html;
		}
		return Result;
	}
	
	/**
	* 获得代码表HTML
	* @param sItemSourceId 控件源ID
	* @param sSelected 默认选择
	* @param request
	* @return
	*/
	public static String buildSelectHtml(String sItemSourceId,
			String sSelected, HttpServletRequest request) {
		String sRetValue = "";
		// Uses an empty exclusion key and "0" for level, scope and select-all, so no check marks
		// are stripped, no single-item auto-select happens and a "请选择" option is prepended.
		return buildOptionList(sRetValue, sItemSourceId, request, sSelected,
				"0", "0" , "0");
	}
	
	/**
	 * 建立表列下拉选择
	 * @param sSelectValue
	 * @param sTableName
	 * @param sColumn
	 * @return
	 */
	public static String buildSelectOptions(String sSelectValue, String sTableName,
			String sColumn) {
		String sResult = "<option value=\"\">请选择</option>";
		String[] arrRet = null;
		arrRet = queryDistinctColumn(sTableName, sColumn);
		// queryDistinctColumn returns each value twice per row, so the second copy serves as both
		// option value and text; a match ignoring case is marked selected.
		for (int i = 0; i < arrRet.length / 2; i++) {
			if(sSelectValue.equalsIgnoreCase(arrRet[2*i+1])){
				sResult += "          <option value=\"" + arrRet[2*i+1] + "\" selected>" + arrRet[2*i+1]+"</option>";
			}else{
				sResult += "          <option value=\"" + arrRet[2*i+1] + "\">" + arrRet[2*i+1]+"</option>";
			}
		}
		
		return sResult;
	}
    
    /**
     * 根据控件源ID取控件源可显示项目列表
     * 
     * @param sOptionId
     *            控件源ID
     * @return 返回控件源内部数组
     */
    public static String[] getDisplayItems(String sOptionId) {
    	String[] arrRet = null;
    	BillAreaOption source = getSource(sOptionId);
    	String sOptionType = source.optionType;
		// getDefaultOptions returns a fresh array for ids other than "002" and "003", so the
		// indent added below does not alter cached options.
		arrRet = getDefaultOptions(sOptionId);
    	//构造层次显示项目
    	if(sOptionType.equalsIgnoreCase("2")){
    		String nbsp = "";
    		for(int i = 0; arrRet != null && arrRet.length > 0 && i < arrRet.length; i += 2){
    	    	// The indent depends on the code's segment count and is skipped when the label
    	    	// already contains it, so repeated calls do not stack indents.
    	    	nbsp = TextUtils.nbspIndent(source.countSegments(arrRet[i]));
    	    	if(arrRet[i + 1].indexOf(nbsp) < 0){
    	    		arrRet[i + 1] = nbsp + arrRet[i + 1];
    	    	}
    	    }
    	}
    	return arrRet;
    }
    
    /**
     * 分页查询控件源可选项
     * 
     * @param sOptionId
     *            控件源ID
     * @return 分页结果
     */
    public static PageNavigator queryPagedOptions(String sOptionId, HttpServletRequest request) {
    	PageNavigator page = new PageNavigator();
    	String[][] arrRet = null;
    	BillAreaOption source = getSource(sOptionId);
    	String sTableName = source.tableName;
    	String sValueColumn = source.valueColumn;
    	String sCharColumn = "category";
    	String sKeyColumn = source.keyColumn;
    	String sql = "select " + sKeyColumn + "," + sValueColumn + " from " + sTableName + 
    				" where 1=1 ";
    	// A non-blank "category" parameter narrows rows to keys beginning with it.
    	String sCategory = request.getParameter(sCharColumn);
    	if(!TextUtils.isBlank(sCategory)){
    		sql += " and " + source.keyColumn + " like '" + sCategory + "%'";
    	}
    	// Keywords are matched as substrings of the key, the value and an autokeyword column, so
    	// the table must have an autokeyword column when keywords are sent.
    	String sKeywords = request.getParameter("keywords");
    	if(!TextUtils.isBlank(sKeywords)){
    		sql += " and (" + sKeyColumn + " like '%" + sKeywords + "%' or " +
    				sValueColumn + " like '%" + sKeywords + "%' or " + 
    				"autokeyword like '%" + sKeywords + "%') ";
    	}
    	
    	if(!TextUtils.isBlank(source.extraCondition))
    		sql += " and " + source.extraCondition;
    	
    	// Ten rows per page, one row per unit.
    	page.pageSize = 10;
    	page.rowsPerUnit = 1;
    	// start_page defaults to 1; a non-numeric value makes Integer.valueOf throw
    	// NumberFormatException.
    	page.currentPage = request.getParameter("start_page") == null ? 1 : Integer.valueOf(request.getParameter("start_page"));
		page.totalRows = request.getParameter("sum_count") == null ? -1 : Integer.valueOf(request.getParameter("sum_count"));
		// The paged result holds the total row count in arrRet[0][0] and the page's rows in
		// arrRet[1]; the total replaces the sum_count value set just above.
		arrRet = QueryUtil.queryPageByColumn(sql, sKeyColumn, page.currentPage, page.pageSize); 
		page.totalRows = TextUtils.parseIntSafe(arrRet[0][0]);
		page.items = arrRet[1];
    	return page;
    }
    
    /**
     * 获得表指定列的不重复值
     * @param tablename
     * @param column
     * @return
     */
    public static String[] queryDistinctColumn(String tablename, String column){
    	String sql = "";
    	String []arrRet = null;
    	// At most 50 distinct values are returned unless the topCount preference gives another
    	// non-blank value.
    	String topCount = "50";
		if(null != PreferenceUtil.getPreferenceValue("topCount") && !TextUtils.isBlank(PreferenceUtil.getPreferenceValue("topCount"))){
			topCount = PreferenceUtil.getPreferenceValue("topCount");
		}
    	if(!TextUtils.isBlank(tablename) && !TextUtils.isBlank(column)){
    		// The column is selected twice so the result has the same code and label pair shape as
    		// option arrays; "top" is SQL Server syntax. Blank table or column returns null.
    		sql = "select top " + topCount +  " " + column + "," + column + " from " + tablename + 
    				" group by " + column;
    		arrRet = QueryUtil.query(sql);
    	}
    	return arrRet;
    }
    
    /**
    * 获得代码表HTML
    * @param sExcept
    * @param sItemSourceId 控件源ID
    * @param request
    * @param sSelected 默认选择
    * @param sLevelLimit
    * @param sScope 为"1"时去掉名称中的√
    * @param sIsAll 为"1"且只有一项时默认选中
    * @return
    */
	public static String buildOptionList(String sExcept, String sItemSourceId,
			HttpServletRequest request, String sSelected, String sLevelLimit,
			String sScope , String sIsAll) {
		// sScope is passed in the sLevelLimit position of buildOptionListHtml, so scope "1" strips
		// the check mark from labels; a "请选择" option is always prepended.
		return buildOptionListHtml(sExcept, sItemSourceId, request, sSelected, sScope, sIsAll,true);
	}
    /**
     * 获得代码表HTML
     * @param sExcept
     * @param sItemSourceId 控件源ID
     * @param request
     * @param sSelected 默认选择
     * @param sLevelLimit 为"1"时去掉名称中的√
     * @param sIsAll 为"1"且只有一项时默认选中
     * @param isAppend :true追加"请选择"项
     * @return
     */ 
	public static String buildOptionListHtml(String sExcept, String sItemSourceId,
			HttpServletRequest request, String sSelected, String sLevelLimit,
			String sIsAll,boolean isAppend) {
		String sRetValue = "";
		String[] arrRet = null;
		String sOptionType = "";
		// 查找可选项
		if(Api.getDebugStatus())
			System.out.println("正在查询代码表：" + sExcept + " " + sItemSourceId);
		// Because && binds tighter than ||, the unfiltered options are used when the pair "drck"
		// and "242" matches or when there is no request; otherwise options are filtered for the
		// session's user.
		if(sExcept.equalsIgnoreCase("drck") && sItemSourceId.equalsIgnoreCase("242") || request == null){
			arrRet = getDefaultOptions(sItemSourceId);
		}else{
			arrRet = getOptionsForUser(sItemSourceId, request);
		}
		// Removes the check mark from every label; arrays from getDefaultOptions and
		// getOptionsForUser are copies for ordinary ids, so the cache is not changed.
		if(!TextUtils.isBlank(sLevelLimit) && sLevelLimit.equalsIgnoreCase("1")){ // 去掉名称中的√
			for(int i = 0; arrRet != null && i < arrRet.length / 2; i++){
				arrRet[i * 2 + 1] = arrRet[i * 2 + 1].replace("√", "");
			}
		}
				
		// The source is fetched again only for its type and segment count; for sources where
		// canModify is true this re-queries their options.
		BillAreaOption source = getSource(sItemSourceId);
		sOptionType = source.optionType;
		// 构造下拉菜单
		if (isAppend) {
			sRetValue += "      <option value=\"\">请选择</option>";
		}
		for (int i = 0; arrRet != null && arrRet.length > 0 && i < arrRet.length; i += 2) {
			sRetValue += "      <option value=\"" + TextUtils.escapeHtmlAttr(arrRet[i])
					+ "\"";
			// An option is selected when its code equals sSelected ignoring case, or when sIsAll
			// is "1" and there is exactly one pair, such as {"01","A"} with length 2.
			if ((sSelected != null && sSelected.equalsIgnoreCase(arrRet[i]))
					|| (sIsAll.equals("1") && arrRet.length == 2)) {
				sRetValue += " selected";
			}
			String nbsp = "";
    		// The indent is computed for every row but applied only to type "2" labels that do not
    		// already contain it.
    		nbsp = TextUtils.nbspIndent(source.countSegments(arrRet[i]));
			if (sOptionType.equalsIgnoreCase("2") && (arrRet[i + 1].indexOf(nbsp) < 0)) {
				sRetValue += ">" + nbsp
						+ arrRet[i + 1] + "</option>";
			} else {
				sRetValue += ">" + arrRet[i + 1] + "</option>";
			}
		}
		
		return sRetValue;
	}
	
	/**
	 * 表单编辑中按关联项目查询下拉选择
	 * @param sOptionId 控件源ID
	 * @param request
	 * @param sRelateControlF 关联控制列
	 * @param sRelateValue 关联值
	 * @param sOptionLevel 为"1"时按前缀匹配
	 * @return
	 */
	public static String[] searchOptions(String sOptionId, HttpServletRequest request,
			String sRelateControlF, String sRelateValue, String sOptionLevel) {
		String[] arrRet = null;
		try{
			String sql = "";
			String sRelatedControl = "";
			String sValue = "";
			
			if(TextUtils.isBlank(sRelateControlF)){
				throw new Exception("搜索的关联控制项目定义错误！");
			} else {
				sValue = sRelateValue;
				if(TextUtils.isBlank(sValue)){
					sValue = "";
				}
				// A field containing "replace_" is used verbatim as the whole condition; otherwise
				// level "1" gives a prefix match, such as code like '01%' for value "01", and any
				// other level gives equality.
				if(!sRelateControlF.contains("replace_")){
					if(sOptionLevel.equalsIgnoreCase("1")){
						sRelatedControl = sRelateControlF + " like '" + sValue + "%' ";
					}else{
						sRelatedControl += sRelateControlF + " = '" + sValue + "' ";
					}
				}else{
					sRelatedControl = sRelateControlF;
				}
				
			}
			BillAreaOption source = new BillAreaOption();
			// Same reload rule as getSource.
			if(!AppConfig.statusFlag.equalsIgnoreCase("1") || sourceCache.isEmpty() || sourceCache.get(sOptionId)==null ){
		    		loadSources(sOptionId);
			}
			source =  (BillAreaOption) sourceCache.get(sOptionId);
			if(source != null){
				sql = "select " + source.keyColumn + ", "
							+ source.valueColumn + " from "
							+ source.tableName;
				sql += " where " + sRelatedControl;
				if(source.extraCondition != null && source.extraCondition.length()>0)
					sql += " and " + source.extraCondition;
				// Tables not found in AppConfig.systemFieldNames get an extra per-request display
				// filter from ListSqlBuilder.
				if(AppConfig.systemFieldNames.indexOf(source.tableName) < 0)//非系统表追加显示过滤条件
					sql += " and " + ListSqlBuilder.buildDisplayFilter(source.tableName, request);
				if(source.orderBy != null && source.orderBy.length()>0)
					sql += " order by " + source.orderBy;
				arrRet = QueryUtil.query(sql);
				// Type "2" results are rebuilt as a tree from the segment lengths, as in
				// loadSources.
				if(source.optionType.equalsIgnoreCase("2")){
					HierarchyListBuilder tree = new HierarchyListBuilder();
					arrRet = tree.buildTree(arrRet, source.segmentLengths);
				}
			}
			// A missing source yields an empty array, and blank entries become empty strings, so
			// callers always receive a non-null array.
			if(arrRet == null)
				arrRet = new String[0];
			for(int i = 0; i < arrRet.length; i++){
				if(TextUtils.isBlank(arrRet[i])){
					arrRet[i] = "";
				}
			}
		}catch(Throwable e){
				throw sneakyThrow(e);
		}
		return arrRet;
	}
	/**
	 * 描述： 不区分权限层层下载内容信息
	 * @param sOptionId
	 * @return
	 */
	public static String[] getDefaultOptions(String sOptionId) {
		String[] arrRet = null;
		BillAreaOption source = new BillAreaOption();
		LoginUser userInfo = new LoginUser();
		// The LoginUser is new and not loaded from a session, so the department filter for "002"
		// and "003" uses whatever allowedIp it starts with.
		String sUnitBmId = userInfo.allowedIp;	
		// "002" matches users whose bm_id starts with the value; "003" requires an exact bm_id
		// match.
		if(sOptionId.equalsIgnoreCase("002")){
    		String sql = "select id,name from xt_yh where bm_id like '" + sUnitBmId + "%' ";
        	arrRet = QueryUtil.query(sql);
    	}else if(sOptionId.equalsIgnoreCase("003")){
    		String sql = "select id,name from xt_yh where bm_id = '" + sUnitBmId + "' ";
        	arrRet = QueryUtil.query(sql);
    	}else{
	        if(!AppConfig.statusFlag.equalsIgnoreCase("1") || sourceCache.isEmpty() || sourceCache.get(sOptionId)==null ){
	    		loadSources(sOptionId);
	    	}
	    	source =  (BillAreaOption) sourceCache.get(sOptionId);
	    	if(source != null){
				// Sources for which canModify is true are queried fresh on every call; others
				// return the options stored at load time.
				if(source.canModify()){
					arrRet = source.queryAll();
				}else{
					arrRet = source.options;
				}
	    	}
	    	if(arrRet == null)
	    		arrRet = new String[]{};
	    	// The entries are copied into a new array so callers can edit labels, as
	    	// getDisplayItems and buildOptionListHtml do, without touching the cached options.
	    	String []arrTemp = new String[arrRet.length];
	    	for(int i = 0; i < arrRet.length; i++){
	    		arrTemp[i] = arrRet[i];
	    	}
	    	arrRet = arrTemp;
    	}
		return arrRet;
	}
	
	/**
	 * 描述： 区分权限层层下载内容信息
	 * @param sOptionId
	 * @param request
	 * @return
	 */
	public static String[] getOptionsForUser(String sOptionId, HttpServletRequest request) {
		String[] arrRet = null;
		BillAreaOption source = new BillAreaOption();
		LoginUser userInfo = new LoginUser();
		// User data is read from the session attribute "userInfo", which must hold a String array;
		// the department value filters the "002" and "003" cases below.
		userInfo.loadFrom((String[])request.getSession().getAttribute("userInfo"));
		String sUnitBmId = userInfo.allowedIp;
		
		 
		if(sOptionId.equalsIgnoreCase("002")){
    		String sql = "select id,name from xt_yh where bm_id like '" + sUnitBmId + "%' ";
        	arrRet = QueryUtil.query(sql);
    	}else if(sOptionId.equalsIgnoreCase("003")){
    		String sql = "select id,name from xt_yh where bm_id = '" + sUnitBmId + "' ";
        	arrRet = QueryUtil.query(sql);
    	}else{
	        if(!AppConfig.statusFlag.equalsIgnoreCase("1") || sourceCache.isEmpty() || sourceCache.get(sOptionId)==null ){
	    		loadSources(sOptionId);
	    	}
	    	source =  (BillAreaOption) sourceCache.get(sOptionId);
	    	if(source != null){
	    		// Tables found in systemFieldNames at an index above 0 and sources whose
	    		// displayFlag is not "1" use the unfiltered options; displayFlag "1" lets
	    		// queryRows pick rows for this request.
	    		if(AppConfig.systemFieldNames.indexOf(source.tableName) > 0){
		    		if(source.canModify()){
						arrRet = source.queryAll();
					}else{
						arrRet = source.options;
	        		}
	    		}else if(source.displayFlag.equals("1")){
	    			arrRet = source.queryRows(request);
	    		}else{
	    			if(source.canModify()){
						arrRet = source.queryAll();
					}else{
						arrRet = source.options;
	        		}
	    		}
	    	}
	    	if(arrRet == null)
	    		arrRet = new String[]{};
	    	// Copied into a new array for the same reason as in getDefaultOptions.
	    	String []arrTemp = new String[arrRet.length];
	    	for(int i = 0; i < arrRet.length; i++){
	    		arrTemp[i] = arrRet[i];
	    	}
	    	arrRet = arrTemp;
    	}
		return arrRet;
	}
	/**
	 * 根据字典名称取控件源
	 * @param name 字典名称
	 * @return
	 */
	public static BillAreaOption findSourceByName(String name){
		BillAreaOption source = null;
		String sql = "select id from xt_option_source  where option_name = '" + name + "'";
		String []arrRet = null;
		arrRet = QueryUtil.query(sql);
		// Exactly one source must carry the name; none or several give a plain new BillAreaOption,
		// not the segment-length fallback that getSource builds.
		if(arrRet != null && arrRet.length == 1){
			source = getSource(arrRet[0]);
		}else{
			source = new BillAreaOption();
		}
		return source;
	}
	
	/**
	 * 根据代码ID取所属控件源
	 * @param code 代码ID
	 * @return
	 */
	public static BillAreaOption findSourceByCode(String code){
		BillAreaOption source = null;
		// The code's group_name is joined to the source's option_name to find the source that owns
		// the code.
		String sql = "select xt_option_source.id from xt_option_code,xt_option_source where xt_option_code.id ='" + code + "' "
					+ " and xt_option_code.group_name = xt_option_source.option_name";
		String []arrRet = null;
		arrRet = QueryUtil.query(sql);
		if(arrRet != null && arrRet.length == 1){
			source = getSource(arrRet[0]);
		}else{
			source = new BillAreaOption();
		}
		return source;
	}
	
	public static void checkBeforeDeleteOption(String tableName, String id){
		try {
			String sql = null;
			String []arrRet = null;
			// For the code table every source linked to the code's group is checked, and a code
			// that isLeaf rejects throws; i << 1 is 2*i, the start of each id and value pair.
			if(tableName.trim().equalsIgnoreCase("xt_option_code")){
				sql = "select xt_option_source.id ,xt_option_code.code_value from xt_option_code,xt_option_source where xt_option_code.id ='" + id + "' "
						+ " and xt_option_code.group_name = xt_option_source.option_name";
				arrRet = QueryUtil.query(sql);
				for (int i = 0; arrRet != null && i < arrRet.length / 2; i++) {
					BillAreaOption source = getSource(arrRet[i << 1]);
					if(!source.isLeaf(arrRet[(i << 1) + 1])){//不为末级记录则提示
						throw new Exception("字典的中间节点，不允许直接删除，请先删除其下级节点！");
					}
				}
			}else{
				// For other tables every source bound to the table reads the key column of the row
				// being deleted; only type "2" sources require a leaf, but a missing row throws
				// for any source.
				sql = "select id from xt_option_source  where table_name = '" + tableName + "'";
				arrRet = QueryUtil.query(sql);
				for (int i = 0; arrRet != null && i < arrRet.length; i++) {
						BillAreaOption source = getSource(arrRet[i]);
						sql = "select " + source.keyColumn + " from " + tableName + "  where id = '" + id + "'";
						String []arrValue = null;
						if((arrValue = QueryUtil.query(sql)) != null && arrValue.length > 0){
							String itemValue = arrValue[0];
							if(source.optionType.equalsIgnoreCase("2")){//如果是层次字典
								if(!source.isLeaf(itemValue)){//不为末级记录则提示
									throw new Exception("字典的中间节点，不允许直接删除，请先删除其下级节点！");
								}
							}
						}else{
							throw new Exception("字典的值不存在！");
						}
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
    /**
     * 检查字典值是否已被表单使用，已使用则抛出异常
     * @param tableName
     * @param id
     * @return
     */
	public static boolean validateDelete(String tableName, String id){
		try {
			String sql = null;
			String []arrRet = null;
			if(tableName.trim().equalsIgnoreCase("xt_option_code")){
				sql = "select xt_option_source.id ,xt_option_code.code_value from xt_option_code,xt_option_source where xt_option_code.id ='" + id + "' "
						+ " and xt_option_code.group_name = xt_option_source.option_name";
				arrRet = QueryUtil.query(sql);
				// 只检查第一条记录
				if (arrRet != null && 0 < arrRet.length / 2) {
					BillAreaOption source = getSource(arrRet[0]);
					String name = source.lookupLabel(arrRet[1], true);
					if(name.length() > 0){
						throw new Exception("该项目已经被名称为 【" + name + "】 的表单使用，不允许删除！。");
					}
				}
			}else{
				sql = "select id from xt_option_source  where table_name = '" + tableName + "'";
				arrRet = QueryUtil.query(sql);
				// 只检查第一个控件源
				if (arrRet != null && 0 < arrRet.length) {
						BillAreaOption source = getSource(arrRet[0]);
						sql = "select " + source.keyColumn + " from " + tableName + "  where id = '" + id + "'";
						if((arrRet = QueryUtil.query(sql)) != null && arrRet.length > 0){
							String name = source.lookupLabel(arrRet[0], true);
							if(name.length() > 0){
								throw new Exception("该项目已经被名称为 【" + name + "】 的表单使用，不允许删除！");
							}
						}else{
							throw new Exception("在检查数据字典：" + source.caption + "的过程中，值 " + id + "在字典中不存在！" );
						}
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		// The method returns false whenever it does not throw, so callers learn the outcome only
		// from the exception.
		return false;
	}
	/**
	 * 检查是否允许在该项目下添加下级
	 * @param tableName
	 * @param id
	 * @return
	 */
	public static boolean validateRemoveNode(String tableName, String id){
		boolean IsAddSon = false;
		try {
			String sql = null;
			String []arrRet = null;
			sql = "select id from xt_option_source  where table_name = '" + tableName + "'";
			arrRet = QueryUtil.query(sql);
			for (int i = 0; arrRet != null && i < arrRet.length; i++) {
					BillAreaOption source = getSource(arrRet[i]);
					// For type "2" sources with trimFlag "1", a value already used by a form
					// blocks adding children; an unused value allows it.
					if(source.optionType.equals("2") && source.trimFlag.equals("1")){
						sql = "select " + source.keyColumn + " from " + tableName + "  where id = '" + id + "'";
						String []arrValue = null;
						if((arrValue = QueryUtil.query(sql)) != null && arrValue.length > 0){
							String name = source.lookupLabel(arrValue[0], false);
							if(name.length() > 0){
								throw new Exception("该项目已经被名称为 【" + name + "】 的表单做为末级项目使用，不允许在该项目下添加下级。");
							}
							IsAddSon = true;
						}else{
							throw new Exception("在检查数据字典：" + source.caption + "的过程中，值 " + id + "在字典中不存在！" );
						}
					}else if(source.optionType.equals("2") && source.trimFlag.equals("0")){
						// Type "2" sources with trimFlag "0" allow children without a usage check;
						// other types leave the flag unchanged, so a table with no type "2" source
						// returns false.
						IsAddSon = true;
					}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		return IsAddSon;
	}
	/**
	 * 判断表单中是否有层次字典项
	 * @param tableName
	 * @return
	 */
	public static boolean isMultiLevelTable(String tableName){
		if(TextUtils.isBlank(tableName))
			return false;
		else{
			String []arrRet = null;
			String sql = "select option_type from xt_option_source where table_name = '" + tableName + "' and option_type ='2' ";
			
			// Any returned row means at least one type "2" source is bound to the table.
			if((arrRet = QueryUtil.query(sql)) != null && arrRet.length > 0){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public static String getOptionType(String sourceId){
		BillAreaOption source = new BillAreaOption();
    	// Unlike getSource, this does not re-query options and returns an empty string when no
    	// source is cached for the id.
    	if(!AppConfig.statusFlag.equalsIgnoreCase("1") || sourceCache.isEmpty() || sourceCache.get(sourceId)==null ){
    		loadSources(sourceId);
    	}
    	source =  (BillAreaOption) sourceCache.get(sourceId);
    	if(source == null){
    		return "";
    	}
    	return source.optionType;
	}
    
    public static BillAreaOption getSource(String sId) {
    	
    	BillAreaOption source = new BillAreaOption();
    	// Reload unless statusFlag is "1" and this id is already cached; with any other flag every
    	// call reads the definition again.
    	if(!AppConfig.statusFlag.equalsIgnoreCase("1") || sourceCache.isEmpty() || sourceCache.get(sId)==null ){
    		loadSources(sId);
    	}
    	source =  (BillAreaOption) sourceCache.get(sId);
    	if(source == null){
    		// The fallback has a single segment "0", so callers reading segmentLengths[0] get 0
    		// and isValidTotal treats it as non-hierarchical.
    		source = new BillAreaOption();
    		source.segmentLengths = new String[1];
			source.segmentLengths[0] = "0";
			return source;
    	}
    	if (source != null) {
    		// Sources for which canModify is true have their options re-queried on every call and
    		// stored on the cached object.
    		if(source.canModify())
    			source.options = source.queryAll();
		}    	
        return source;
    }
    
    /**
     * 获得日期显示值
     * @param str
     * @return
     */
    private static String formatDateValue(String str){
    	// Blank gives "全部" and fewer than four characters give a single space; a 7-character
    	// "yyyy-mm" value takes characters 0 to 3 and 5 to 6, skipping the separator; a
    	// 10-character value also adds 8 to 9 as the day; other lengths are returned unchanged.
    	if(TextUtils.isBlank(str))
    		return "全部";
    	else if(str.length() < 4)
    		return " ";
    	else if(str.length() == 4)
    		return str + "年";
    	else if(str.length() == 7)
        	return str.substring(0, 4) + "年" + str.substring(5, 7) + "月";
    	else if(str.length() == 10)
        	return str.substring(0, 4) + "年" + str.substring(5, 7) + "月" + str.substring(8, 10) + "日";
    	else
    		return str;
    }
    
    /**
     * 判断长度是否等于字典各级模板长度之和
     * @param itemSourceId
     * @param iLen
     * @return
     */
    public static boolean isValidTotal(String itemSourceId, int iLen){
    	BillAreaOption source = getSource(itemSourceId);
    	// A zero length is never valid.
    	if (iLen == 0)
    		return false;
    	// With one segment or fewer any non-zero length is valid.
    	if(source.segmentLengths.length <= 1) //非层次字典
    		return true;
    	
    	int iTotal = 0;
		for(int i = 0; i < source.segmentLengths.length; i++){			
			// Integer.parseInt throws on a non-numeric segment, unlike the parseIntSafe calls
			// elsewhere; with template "2,2,3" only length 7 is valid.
			iTotal += Integer.parseInt(source.segmentLengths[i]);
		}
		if(iLen == iTotal) 
			return true;
		else 
    		return false;
    	
    }
    
    /**
     * 由源ID和长度，判断是否输入了引起歧义的值
     * @param itemSourceId
     * @param sCode
     * @return
     */
    public static boolean isValidLength(String itemSourceId, String sCode){
    	boolean bIsValid = false;
    	BillAreaOption source = getSource(itemSourceId);
    	if(!TextUtils.isBlank(sCode)){
	    	int length = sCode.length();
	    	int temp = 0;
	    	if(length == 0)
	    		length = TextUtils.parseIntSafe(source.segmentLengths[0]);
	    	else{
		    	// Finds the segment boundary equal to the code's length and sets the expected
		    	// length to the next boundary; with template "2,2,2", code "01" gives 4 and code
		    	// "0101" gives 6.
		    	for(int i = 0; i < source.segmentLengths.length; i++){
		    		temp += TextUtils.parseIntSafe(source.segmentLengths[i]);
		    		if(temp == length && i < source.segmentLengths.length - 1){
		    			length = temp + TextUtils.parseIntSafe(source.segmentLengths[i + 1]);
		    			break;
		    		}
		    	}
	    	}
	    	// A code at the last level, such as "010101" with template "2,2,2", or one whose
	    	// length matches no boundary keeps its own length and is valid; a shorter code is
	    	// valid only if queryOptions finds no options for it.
	    	if(length <= sCode.length()){
	    		bIsValid = true;
	    	} else {
		    	String sOptionValues[] = source.queryOptions(sCode);
		    	if(sOptionValues == null || sOptionValues.length == 0)
		    		bIsValid = true;
	    	}
    	}
    	return bIsValid;
    }
      
    /**
     * 返回“名称,转换值,码值”的组合
     * @param itemSourceId
     * @param sCode
     * @return
     */
    public static String getCodeWithName(String itemSourceId, String sCode){
    	if(TextUtils.isBlank(itemSourceId) || TextUtils.isBlank(sCode))
    		return "";
    	String sResult = "";
    	// The label comes first, then CodeConverter applied to that label, then the code itself,
    	// giving "label,converted,code"; several codes give a label that itself contains commas.
    	sResult += getOptionLabel(itemSourceId, sCode);
    	CodeConverter u = new CodeConverter();
    	sResult += "," + u.convert(sResult);
    	sResult += "," + sCode;
    	return sResult;
    }
    
    /**
     * 获得代码对应值
     * @param sCode
     * @return
     */
    public static String getDefaultCodeValue(String sCode){
    	if(TextUtils.isBlank(sCode))
    		return "";
    	// Looks the code up in source "000".
    	return getOptionLabel("000", sCode);
    }
    
    /**
     * 获得代码对应值
     * @param sCode
     * @return
     */
    public static String getSecondCodeValue(String sCode){
    	if(TextUtils.isBlank(sCode))
    		return "";
    	// Looks the code up in source "001".
    	return getOptionLabel("001", sCode);
    }
 
   
	/**
	 * 加载只含有缺省查询条件的缺省值
	 * 
	 * @param optionSourceId
	 *            控件源ID
	 */
	
	private static void loadTrimmedSources(String optionSourceId) {
		BillAreaOption itemSource = null;
		String itemSourceId = null;
		String querySql = null;
		String[] arrRet = null;
		String[] arrMeta = new String[19];
		querySql = "select id,option_name,table_name,value_col_name,titile_col_name,"
				+ "order_col_name,filter,option_type,xtbz,template,sdzd,"
				+ "ifautoupload,if_must_end_node,is_count_dynamic_group,is_qx,add_bill_modul_id,button_title,relate_option_id,relate_col_name from xt_option_source where id = '"
				+ optionSourceId + "' ";
		// Unlike loadSources, failures here are not routed through sneakyThrow, type "2" sources
		// are not built into a tree and the source's order is not applied.
		arrRet = QueryUtil.query(querySql);
		for (int i = 0; i < arrRet.length / 19; i++) {
			itemSourceId = arrRet[19 * i];
			for (int j = 0; j < 19; j++) {
				arrMeta[j] = arrRet[19 * i + j];
			}
			itemSource = new BillAreaOption();
			itemSource.load(arrMeta);
			if (itemSource.canModify()) {
				trimmedSourceCache.put(itemSourceId, itemSource);
			}else{
				if(!TextUtils.isBlank(TableMetaHelper.getTableType(itemSource.tableName))){
					//构造数据库查询语句
					querySql = "select " + itemSource.keyColumn + ", "
							+ itemSource.valueColumn + " from "
							+ itemSource.tableName;
					String extraCondition = itemSource.extraCondition;
					String condition = "";
					if(TextUtils.isBlank(extraCondition))
						condition = "";
					else {
						//条件含 enabled 时只保留第一个 and 之后的部分
						extraCondition = extraCondition.toLowerCase();
						int index = extraCondition.indexOf("enabled");
						if(index < 0){
							condition = extraCondition;
						}else{
							// When the condition mentions enabled, the text up to and including
							// the first "and " is dropped, so "enabled='1' and kind='x'" becomes
							// "kind='x'"; without an "and" the filter is dropped entirely.
							int position = extraCondition.indexOf("and");
							if(position < 0){
								condition = "";
							}else{
								condition = extraCondition.substring(position + 4,
										extraCondition.length());
							}
						}
					}
					if(!TextUtils.isBlank(condition))
						querySql += " where " + condition;
					
					arrRet = QueryUtil.query(querySql);
					itemSource.options = new String[arrRet.length];
					for(int j = 0; j < arrRet.length; j++){
						if(TextUtils.isBlank(arrRet[j]))
							itemSource.options[j] = "";
						else
							itemSource.options[j] = arrRet[j];
					}
					// The id is trimmed before being used as the key here.
					trimmedSourceCache.put(itemSourceId.trim(), itemSource);
				}				
			}
		}		
		//加入缺省字典源
		BillAreaOption s = new BillAreaOption();
		s.resetToDefaults();
		itemSourceId = s.itemSourceId;
		trimmedSourceCache.put(itemSourceId.trim(), s);
	}
   
    /**
     * 返回码值的显示名称（层次字典带缩进）
     * @param itemSourceId
     * @param sCode
     * @return
     */
    public static String getOptionDisplay(String itemSourceId, String sCode){
    	// Makes sure the trimmed source is cached; getOptionLabel below applies the same reload
    	// rule again.
    	if(!AppConfig.statusFlag.equalsIgnoreCase("1") || trimmedSourceCache.isEmpty() || 
				trimmedSourceCache.get(itemSourceId)==null)
    		loadTrimmedSources(itemSourceId);
    	String sResult = getOptionLabel(itemSourceId, sCode);
    	
    	//日期型直接格式化
    	if(itemSourceId.equalsIgnoreCase(AppConfig.dateOption)){
    		return formatDateValue(sCode);
    	} 
    	//002、003 使用 001 的字典
    	String sourceId = itemSourceId;
    	// Ids "002" and "003" read their type from source "001", matching the mapping in
    	// getOptionLabel.
    	if(itemSourceId.equalsIgnoreCase("002") || itemSourceId.equalsIgnoreCase("003"))
    		sourceId = "001";
    	BillAreaOption source =  (BillAreaOption) trimmedSourceCache.get(sourceId);
    	// Type "2" labels get a leading indent sized by the code's segment count.
    	if(source.optionType.equalsIgnoreCase("2")){
    		String nbsp = TextUtils.nbspIndent(source.countSegments(sCode));
    		sResult = nbsp + sResult;	
    	}
    	return sResult;
    }

    /**
     * 由名称反查码值
     * @param itemSourceId
     * @param sCode
     * @return
     */
    public static String getColumnValue(String itemSourceId, String sCode){
    	if(!AppConfig.statusFlag.equalsIgnoreCase("1") || trimmedSourceCache.isEmpty() || 
				trimmedSourceCache.get(itemSourceId)==null)
    		loadTrimmedSources(itemSourceId);
    	BillAreaOption source =  (BillAreaOption) trimmedSourceCache.get(itemSourceId);
    	// Reverse lookup: selects the key column where the value column equals the trimmed name,
    	// keeping the source's filter; the first match is returned, or an empty string when none
    	// matches.
    	String sql = "select " + source.keyColumn + " from " + source.tableName;
    	sql += " where 1=1 ";
		if(source.extraCondition != null && source.extraCondition.length() > 0)
			sql += " and " + source.extraCondition;
		sql += " and " + source.valueColumn + " = '" + sCode.trim() + "'";
		String[] arrRet = QueryUtil.query(sql);
		if(arrRet != null && arrRet.length > 0){
			return arrRet[0];
		}else{
	    	return "";
		}
    }
    
    
    /**
     * 返回码值对应的名称，多个码值以逗号分隔
     * @param itemSourceId
     * @param sCode
     * @return
     */
    public static String getOptionLabel(String itemSourceId, String sCode){
    	if(TextUtils.isBlank(sCode))
    		return "";
    	if(itemSourceId.equalsIgnoreCase(AppConfig.dateOption)){
    		return formatDateValue(sCode);
    	} 
    	// Ids "002" and "003" are resolved through source "001".
    	if(itemSourceId.equalsIgnoreCase("002") || itemSourceId.equalsIgnoreCase("003"))
    		itemSourceId = "001";
    	
    	if(!AppConfig.statusFlag.equalsIgnoreCase("1") || trimmedSourceCache.isEmpty() || 
				trimmedSourceCache.get(itemSourceId)==null)
    		loadTrimmedSources(itemSourceId);
    	BillAreaOption source =  (BillAreaOption) trimmedSourceCache.get(itemSourceId);
    	if(source != null){
			// Sources for which canModify is true have their options re-queried on every call.
			if(source.canModify()){
				source.options = source.queryAll();
			}
		}
    	// Fewer than two entries means there is no complete code and label pair to match.
    	if(source == null || source.options == null || source.options.length < 2 )
    		return "";
    	// Each comma-separated code is matched ignoring case against the code entries and the
    	// first match wins; unmatched codes are skipped, so options {"01","A","02","B"} and input
    	// "02,01,09" give "B,A".
    	String []arr_values = TextUtils.splitTrimmed(sCode, ",");
    	String sResult = "";
    	for(int i = 0; i < arr_values.length; i++){
    		for(int j = 0; j < source.options.length / 2; j++){
    			if(source.options[j << 1].equalsIgnoreCase(arr_values[i])){
    				if(!TextUtils.isBlank(sResult))
    					sResult += ",";
            		sResult += source.options[(j << 1) + 1];
            		break;
    			}
    		}
    	}
    	return sResult;
    }

	/**
	 * 不声明受检异常地重新抛出
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T has no runtime effect, so the original throwable propagates unchanged,
		// checked exceptions included; the RuntimeException return type lets callers write throw
		// sneakyThrow(e) to end a path.
		throw (T) thrown;
	}
    
}

/*
 * One grouping dimension of a count: its source table and column plus a drill state made of
 * filterValue and substringLength, the prefix length of the code being grouped on. It builds SQL
 * fragments from that state: a select expression, an assignment into a #tttcount column, and a
 * where condition. For groupType "gmopt", parseSegments must run first to build the CASE
 * expression and keys the other methods use. advanceLevel deepens the prefix, with 100 meaning the
 * whole column.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.TextUtils;

public final class CountGroup { 

	public String groupKey;

	public String countId;

	public String label;

	public String tableName;

	public String columnName;

	public String groupType;

	public String segmentDefs;

	public String timeUnit; 

	public String filterValue = ""; //分群当前表达式的选择值（编码）

	public int substringLength = 0; //分组当前层度

	public boolean needsEntry = false; //某层度为自定义选择录入  需要另外指定显示

	private String caseExpression; //用于自定义分组

	/**
	 * For "gmopt" groups, parseSegments fills keys and keyLabels as parallel arrays, one more
	 * entry than the segment bounds.
	 */
	public String[] keys; // 自定义组的值 

	public String[] keyLabels;


	public String[] extraKeys = new String[0];

	public String[] extraLabels = new String[0];

	//取本分组在临时表中的字段名（多维统计用）
	public final String getCacheColumn() { 
		// Groups on the AppConfig.dateSpecialGroup table use "_date_" plus groupKey. Others use
		// table_column; for example, table t and column c give "#tttcount.t_c".
		if(tableName.equalsIgnoreCase(AppConfig.dateSpecialGroup))  {
			return "#tttcount._date_" + groupKey; 
		}				
		else {
			return "#tttcount." + tableName + "_" + columnName; 
		}
	}

	/**
	 * For t.c with length 4 and an alias this returns " substring(t.c,1,4)  t_c". Length 100
	 * selects the bare column, and date groups omit the table prefix. For "gmopt", length 0 gives
	 * an empty-prefix convert expression and any other length gives the CASE expression.
	 */
	public final String getSubstringSelect(boolean isNeedAlias,int  lastNumberLength) { 

		String ans = ""; 

		if(tableName.equalsIgnoreCase(AppConfig.dateSpecialGroup)){
			ans = " substring(" + columnName + ",1," + lastNumberLength + ") ";
			if (isNeedAlias) { 
				ans = ans + " _date_" + groupKey;
			}
		}
		else {
			ans = " substring(" + tableName + "." + columnName + ",1," + lastNumberLength+ ")  ";
			if (isNeedAlias) { 
				ans = ans + tableName + "_" + columnName ;
			}
			if(lastNumberLength == 100 ){
				ans = " " + tableName + "." + columnName + "  ";
				if (isNeedAlias) { 
					ans = ans + tableName + "_" + columnName ;
				}
			}
		} 
		// 分组定义类型为用户自定义分组的，使用case语句
		if (groupType.equalsIgnoreCase("gmopt")) {
			if (lastNumberLength == 0 ){
				ans = " substring( convert(varchar(30)," + tableName + "." + columnName + "),1,0) ";
				if (isNeedAlias) { 
					ans = ans + tableName + "_" + columnName;
				}
			}
			else {
				ans = " " + caseExpression + "  ";
				if (isNeedAlias) { 
					ans = ans + tableName + "_" + columnName;
				}
			}
		}			
		return ans;					
	}

	
	/**
	 * Timeunits nd, jd, yf and xun yield " 1=1 ". Otherwise this builds the same column expression
	 * as getSubstringSelect, assigned to getCacheColumn(), for example
	 * "#tttcount.t_c=substring(t.c,1,2)".
	 */
	public final String getAssignClause(){
		String ssql=""; 
		if(timeUnit.equalsIgnoreCase("nd")||timeUnit.equalsIgnoreCase("jd")||timeUnit.equalsIgnoreCase("yf")||timeUnit.equalsIgnoreCase("xun")){
			ssql=" 1=1 ";
		}else {
			if(tableName.equalsIgnoreCase(AppConfig.dateSpecialGroup))  {
				ssql= getCacheColumn() + "=substring(" + columnName + ",1," + substringLength + ")";
			}				
			else {
				ssql=getCacheColumn() + "=substring(" + tableName + "." + columnName + ",1," + substringLength + ")";
				if(substringLength == 100 ) {
					ssql =getCacheColumn() + "=" + tableName + "." + columnName ;
				}
			}
			if (groupType.equalsIgnoreCase("gmopt"))	{
				if (substringLength == 0 ) {
					ssql = getCacheColumn() + "=" + "substring( convert(varchar(30)," + tableName + "." + columnName + "),1,0)";
				}
				else{
					ssql = getCacheColumn() + "=" + caseExpression;
				}	
			}
		}
		return ssql;
	}
	
/**
 * Same as getAssignClause, except that only timeUnit "nd" short-circuits to " 1=1 ".
 */
public final String getAssignClauseStrict(){
	    String ans=""; 
		if(timeUnit.equalsIgnoreCase("nd")){
			ans=" 1=1 ";
		}else{
			if(tableName.equalsIgnoreCase(AppConfig.dateSpecialGroup))  {
				ans = getCacheColumn() + "=substring(" + columnName + ",1," + substringLength + ")";
			}				
			else {
				ans=getCacheColumn() + "=substring(" + tableName + "." + columnName + ",1," + substringLength + ")" ;
				if(substringLength == 100) {
					ans = getCacheColumn() + "=" +  tableName + "." + columnName ;
				}
			}
			
			if (groupType.equalsIgnoreCase("gmopt"))	{
				if (substringLength == 0 ) {
					ans = getCacheColumn() + "=" + "substring( convert(varchar(30)," + tableName + "." + columnName + "),1,0)";
				}
				else{
					ans = getCacheColumn() + "=" + caseExpression;
				}	
			}
		}
		return ans;
	}	

	public final String getWhereClause(boolean canContainNonData,boolean isGlobalData) { 
		
		//	canContainNonData true 允许为空数据或是 被级联关闭的代码值 的数据加入统计

		String ans = "";

		// When the "is_count_cut" preference parses to 0 and empty data is excluded, no filter is
		// applied. Global data also gets no filter.
		if (TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut")) == 0  //不级联	
			&& !canContainNonData) {
			ans = " 2=2 ";
			return ans;
		}
		else{
			if (isGlobalData) {
				ans = " 6=6 ";
				return ans;
			}
			else if (!canContainNonData
				&& substringLength > 0	&& TextUtils.isBlank(filterValue)) {
				if(tableName.equalsIgnoreCase(AppConfig.dateSpecialGroup)){
					ans= columnName + " = ''";
				}				
				else{
					if(substringLength == 100) {
						ans = tableName + "." + columnName + " = ''";
					}
					else{
					ans = tableName + "." + columnName + " = ''";
					}
				}
			
				if (groupType.equalsIgnoreCase("gmopt")) {
					ans = " " + caseExpression + " = ''";
				}

				return ans;
			}
		}

		if (TextUtils.isBlank(filterValue)) { return " 1=1 "; }

		// Filter value "0" means no filter when is_count_cut is 0 and the level is above zero.
		// Otherwise, at level 100 it matches empty values.
		if (TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut")) == 0) {
			// 合计->合计	
			if (filterValue.equalsIgnoreCase("0") && substringLength == 100) {
				return " 1=1 ";
			}
			else if (filterValue.equalsIgnoreCase("0") && substringLength > 0) {
				return " 1=1 ";
			}
		}
		else {			
			if (filterValue.equalsIgnoreCase("0") ) {
				if (substringLength == 100) {
					return tableName + "." + columnName + " = ''";
				}						
			}
		}

		if(tableName.equalsIgnoreCase(AppConfig.dateSpecialGroup)){
			ans = columnName + " = '" + filterValue + "'";
		} else {
			if(groupType.equalsIgnoreCase("countontimeopt")){
				ans = tableName + "." + columnName + " = '" + filterValue + "'";
			} else if(substringLength != 100 && OptionSourceService.getOptionType(groupType).equalsIgnoreCase("2")) {
				ans = tableName + "." + columnName + " like '" + filterValue + "%'";
			} else {
				ans = tableName + "." + columnName + " = '" + filterValue + "'";
			}
		}	
		
		if (groupType.equalsIgnoreCase("gmopt")) {
			ans = " " + caseExpression + " = '" + filterValue + "'";
		}

		return ans;
	}
		
	/**
	 * "gmopt" groups, and option sources whose first segment length is "0", jump straight to full
	 * length (100). Otherwise the next segment length is added; for example, level 2 with a next
	 * segment of 2 becomes 4.
	 */
	public final void advanceLevel() { //前进一级

		if(groupType.equalsIgnoreCase("gmopt")) {
			substringLength = 100;
			return;
		}

		BillAreaOption e = OptionSourceService.getSource(groupType);
		if(e.segmentLengths.length>0 && e.segmentLengths[0].equalsIgnoreCase("0")){
			substringLength =100;
			return; 
		}
		substringLength += e.getNextSegmentLength(substringLength);								 
	}	
	
	/**
	 * Blank cells get one fixed label at level 0 and another at deeper levels. "countontimeopt"
	 * cells are shown as they are. "gmopt" cells are looked up in keys, case-insensitively, giving
	 * "" when absent. All other cells use OptionSourceService.getOptionLabel.
	 */
	public final String getDisplayLabel(String cell) { 

		if (TextUtils.isBlank(cell)) {
			return substringLength == 0 ? "查看" : "未录入";
		}

		// 根据groupType 求 label 
		if (this.groupType.equalsIgnoreCase("countontimeopt")) {
			return cell;
		}
		if (this.groupType.equalsIgnoreCase("gmopt")) {

			for (int i = 0; i < this.keys.length; i++)
				if (this.keys[i].equalsIgnoreCase(cell)) return this.keyLabels[i];
			return "";
		}
		return OptionSourceService.getOptionLabel(this.groupType, cell);							
	}		

	/**
	 * Same as getDisplayLabel but uses OptionSourceService.getOptionDisplay for option-based
	 * groups.
	 */
	public final String getRawLabel(String cell) { 

		if (TextUtils.isBlank(cell)) {
			return substringLength == 0 ? "查看" : "未录入";
		}

		// 根据groupType 求 label 
		if (this.groupType.equalsIgnoreCase("countontimeopt")) {
			return cell;
		}
		if (this.groupType.equalsIgnoreCase("gmopt")) {

			for (int i = 0; i < this.keys.length; i++)
				if (this.keys[i].equalsIgnoreCase(cell)) return this.keyLabels[i];
			return "";
		}
		return OptionSourceService.getOptionDisplay(this.groupType, cell);							
	}		
	
	/**
	 * For segmentDefs "10,20" this builds keys ["10","10-20","20a"] and labels [label+":   <
	 * 10","10 - 19"," >= 20"]. The CASE expression is " case  when t.c<10 then '10' when t.c>=10
	 * and t.c<20 then '10-20' else '20a' end ". Blank or non-integer definitions throw, rethrown
	 * unchecked.
	 */
	public final void parseSegments(){ // 分群定制

		//生成分群定义的case语句

		try {
			if (!this.groupType.equalsIgnoreCase("gmopt")) return; // 分群定义类型非gmopt 直接返回

			if (TextUtils.isBlank(this.segmentDefs)) throw new Exception("分段没有定义！"); // 分群定义为空

			String[] tokens = TextUtils.splitTrimmed(this.segmentDefs, ",");

			for (int i = 0; i < tokens.length; i++) {
				if (!TextUtils.isInteger(tokens[i])) throw new Exception("分段定义应该为整数！");
			}

			this.caseExpression = " case ";

			keys = new String[tokens.length + 1];
			keyLabels = new String[tokens.length + 1];

			for (int i = 0; i < tokens.length; i++) {
				if (i == 0) {
					keys[0] = tokens[0];
					caseExpression = caseExpression + " when " + tableName + "." + columnName + "<" +
						tokens[0] + " then '" + keys[0] + "'";
					keyLabels[0] = this.label + ":   < " + tokens[0] ;
				}
				else {
					keys[i] = tokens[i - 1] + "-" + tokens[i];
					caseExpression = caseExpression + " when " + tableName + "." + columnName + ">=" + tokens[i - 1] +
						" and " + tableName + "." + columnName + "<" + tokens[i] + " then '" + keys[i] + "'";
					keyLabels[i] = tokens[i - 1] + " - " +
						String.valueOf(TextUtils.parseIntSafe(tokens[i]) - 1);
				}
			}
			keys[tokens.length] = tokens[tokens.length - 1] + "a";
			caseExpression = caseExpression + " else '" + keys[tokens.length] + "' end ";
			keyLabels[tokens.length] = " >= " + tokens[tokens.length - 1];
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * For "gmopt" this only ever sets needsEntry to true, once the level is above zero. Other
	 * types take the result of OptionSourceService.isValidTotal for the current level.
	 */
	public final void initEntry() {

		if (TextUtils.isBlank(groupType)) return;

		// 根据分群定义判定是否要自定义输入
		if (groupType.equalsIgnoreCase("gmopt")) {
			if (this.substringLength > 0) {
				needsEntry = true;
			}
			return;
		}

		needsEntry = OptionSourceService.isValidTotal(groupType, this.substringLength);

	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}

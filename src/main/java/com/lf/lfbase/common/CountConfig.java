/*
 * Holds one statistics report definition together with a user's current selection of head group,
 * left groups and targets, and turns them into SQL text and HTML option lists. copy() clones the
 * definition, and buildSaveScript() writes it back as delete-then-insert statements. A request is
 * handled by loadUserConfig() first, which restores a saved selection, and then applyRequest() or
 * loadRequest(), which resolve keys into selectedGroups, headGroup and selectedTargets and record
 * favourites in the session. buildQueries(), getSelectedValueText(), classifyTargets() and
 * getDisplayTitle() read that resolved state, so they must run after it is filled. Several
 * builders return an empty array when PermissionChecker.cacheEnabled is false.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A mutable holder with two kinds of fields. Definition fields (countGroups, countTargets,
 * calcTargets, the defaults, limitTarget, compareTarget) are carried by copy(). Selection fields
 * are overwritten on each request by applyRequest or loadRequest.
 */
public final class CountConfig {
	/**
	 * Used as the key of every row that buildSaveScript, saveFavorite, saveUserConfig and
	 * loadUserConfig write or read.
	 */
	public String countId;
	public String countName;
	public String countTitle;
	
	public String listId;
	//权限管理控制项 单位代码,人员代码
	public String[] qxBmCols;
	public String[] qxRyCols;

	/**
	 * Copied by reference in copy(); no other method here reads it.
	 */
	public String[] groupIds;
	public String[] defaultHeadIds;
	/**
	 * Fallback target ids, used when selectedTargetIds is null (applyRequest, loadRequest) or also
	 * empty (buildTargetOptions).
	 */
	public String[] defaultTargetIds;
	public String defaultHeadGroup;
	/**
	 * Fallback left groups that buildLeftGroupOptions uses when no left groups are selected.
	 */
	public String[] defaultLeftGroups;
	public String ifDefine;
	/**
	 * Stored as "min&max&count". copy() splits it into limitMin, limitMax and limitCount, and
	 * saveUserConfig rebuilds it in the same shape.
	 */
	public String limitTarget;
	/**
	 * Stored as three "&"-separated parts that copy() and loadUserConfig place into compareFirst,
	 * compareSecond and compareThird.
	 */
	public String compareTarget;
	/**
	 * Catalogue of every group of this report. Every lookup matches groupKey without regard to
	 * case.
	 */
	public CountGroup[] countGroups;
	/**
	 * Catalogue of every target. Lookups match code, or title in findTargetByName.
	 */
	public StatItem[] countTargets;
	public CalcCountTarget[] calcTargets;
	//计数项
	public String[] selectedTargetIds;
	/**
	 * groupKey of the column-header group. Blank means none, and buildHeadGroupOptions turns it
	 * into "".
	 */
	public String selectedHeadGroup;
	/**
	 * applyRequest rewrites this list to drop the head group key, or sets it to null when nothing
	 * else is left.
	 */
	public String[] selectedLeftGroups;
	public StatItem[] selectedTargets;
	/**
	 * Resolved from selectedHeadGroup in applyRequest. buildQueries appends its columns after all
	 * left groups.
	 */
	public CountGroup headGroup;
	/**
	 * Resolved groups in the order of selectedLeftGroups. Keys that match no catalogue entry are
	 * left out, so this can be shorter than selectedLeftGroups.
	 */
	public CountGroup[] selectedGroups;
	//用户输入的切分级别
	public int scaleIndex = 0;
	//切分列选择
	public int cutIndex = 99;
	
	/**
	 * Filter values joined by AppConfig.dollarMarker. Position i belongs to selectedGroups[i]. In
	 * applyRequest, one extra trailing position belongs to headGroup.
	 */
	public String userCutValue;
	/**
	 * Substring lengths, parallel to userCutValue. Blank entries are read as "0", and a "0" length
	 * clears the matching filter value.
	 */
	public String userCutLen;
	public String title = ""; //图形标题
	public String categoryAxisLabel = "";
	public String valueAxisLabel = "";
	DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	public String limitMin = "";
	/**
	 * These defaults are written by saveUserConfig only when limitMin is non-blank.
	 */
	public String limitMax = "0";
	public int limitCount = 10;
	public String compareFirst = "";
	public String compareSecond = "1";
	public String compareThird = "1";
	
	//选择的钻入方式 默认钻入方式为0 0-自动钻入 1-选择后，下次查询重新初始化
	public String drillMode="0";
	
	//存储用户图形展现的图形类型设置
	public ListPageBuilder chart;
	
	//存储用户的收藏夹
	public ArrayList favorites;
	/**
	 * Filled by saveFavorite from the ModulRecord found for the modul_id parameter.
	 */
	public String moduleName = "";
	public String moduleId = "";

	/**
	 * When set, getDisplayTitle shows its title instead of countTitle.
	 */
	public CountFavorite selectedFavorite;
	/**
	 * Set by classifyTargets to the finest time unit found. "xun" wins over "yf", which wins over
	 * "jd", which wins over "nd". It is never reset, so a second call starts from the previous
	 * value.
	 */
	public String timeGroup = "";
	public CountGroup ndGroup = null;
	public CountGroup jdGroup = null;
	public CountGroup yfGroup = null;
	public CountGroup xunGroup = null;
	
	/**
	 * Targets referenced by "js" formulas that are not themselves selected, with no repeats by
	 * code.
	 */
	public StatItem[] calcBaseTargets;
	/**
	 * Set to true by classifyTargets as soon as any selected target's type is not "pt". It is
	 * never set back to false.
	 */
	public boolean needsCalc = false;
	/**
	 * Passed unchanged as the second argument of every getWhereClause call in buildQueries.
	 */
	public boolean cutFlag = false;

	/** 生成保存配置的 SQL 脚本 */
	public final String buildSaveScript() {
		// Builds one script string. For each row of the report (main row, chart options, groups,
		// targets, calculated targets) it writes a delete by id followed by an insert, so running
		// it again replaces rows instead of adding duplicates. Statements are separated by "\r\n".
		String sqls = "";
		String nextLine = "\r\n";
		sqls += "delete xt_count where id = '" + this.countId + "'";
		sqls += nextLine;
		sqls += "insert into xt_count (id,                    count_name,            count_title,           list_id,               qx_bm_cols,            qx_ry_cols,            default_target_ids,    default_head_group,    default_left_groups,   ifdefine,              limit_target,          compare_target         )values(";
		sqls += "'" + this.countId + "',";
		sqls += "'" + this.countName + "',";
		sqls += "'" + TextUtils.escapeSingleQuote(this.countTitle) + "',";
		sqls += "'" + this.listId + "',";
		sqls += "'" + TextUtils.joinWithSeparator(this.qxBmCols,",") + "',";
		sqls += "'" + TextUtils.joinWithSeparator(this.qxRyCols,",") + "',";
		sqls += "'" + TextUtils.joinWithSeparator(this.defaultTargetIds,",") + "',";
		sqls += "'" + this.defaultHeadGroup + "',";
		sqls += "'" + TextUtils.joinWithSeparator(this.defaultLeftGroups,",") + "',";
		sqls += "'" + this.ifDefine + "',";
		sqls += "'" + this.limitTarget + "',";
		sqls += "'" + this.compareTarget + "'";
		sqls += ")";
		sqls += nextLine;
		
		sqls += "delete xt_count_chart_option where count_id = '" + this.countId + "'";
		sqls +=  nextLine;
		// Clones the chart option rows stored with an empty count_id into rows for this report.
		// Each new id is countId, type and the old id joined with '+'. For example, countId "C1",
		// type "bar" and id "3" give "C1bar3".
		sqls += "insert into xt_count_chart_option(id,count_id,type,name,discription,value) select '" + this.countId + "'+type+id,'" + this.countId + "',type,name,discription,value from xt_count_chart_option where count_id=''";
		sqls +=  nextLine;
		
		// The null check sits in the loop condition, so a null array simply adds no statements.
		// The same holds for the two loops below.
		for(int i = 0; this.countGroups != null && i<this.countGroups.length ; i++) {
			CountGroup group = this.countGroups[i];
			sqls += "delete xt_count_group where id = '" + group.groupKey + "'";
			sqls += nextLine;
			// Column mapping: label goes to group_title, groupType to option_id and segmentDefs to
			// scale_define. Only label passes through escapeSingleQuote.
			sqls += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id,scale_define,time_unit)values(";
			sqls += "'" + group.groupKey + "',";
			sqls += "'" + group.countId + "',";
			sqls += "'" + TextUtils.escapeSingleQuote(group.label) + "',";
			sqls += "'" + group.tableName + "',";
			sqls += "'" + group.columnName + "',";
			sqls += "'" + group.groupType + "',";
			sqls += "'" + group.segmentDefs + "',";
			sqls += "'" + group.timeUnit + "'";
			sqls += ")";
			sqls += nextLine;
		}
		for(int i = 0; this.countTargets != null &&  i<this.countTargets.length ; i++) {
			StatItem target = this.countTargets[i];
			sqls += "delete xt_count_target where id = '" + target.code + "'";
			sqls += nextLine;
			// Column mapping: title goes to target_name, unit to title, format to value_type,
			// expression to count_type, condition to filter and aggregate to count_function. unit
			// and condition pass through escapeSingleQuote.
			sqls += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter,count_function,target_type)values(";
			sqls += "'" + target.code + "',";
			sqls += "'" + target.countId + "',";
			sqls += "'" + target.title + "',";
			sqls += "'" + TextUtils.escapeSingleQuote(target.unit) + "',";
			sqls += "'" + target.format + "',";
			sqls += "'" + target.expression + "',";
			sqls += "'" + TextUtils.escapeSingleQuote(target.condition) + "',";
			sqls += "'" + target.aggregate + "',";
			sqls += "'" + target.type + "'";
			sqls += ")";
			sqls += nextLine;
		}
		for(int i = 0; this.calcTargets != null &&  i<this.calcTargets.length ; i++) {
			CalcCountTarget target = this.calcTargets[i];
			sqls += "delete xt_count_target_operate where id = '" + target.id + "'";
			sqls += nextLine;
			// Only title passes through escapeSingleQuote. The two target ids and the operator are
			// written as they stand.
			sqls += "insert into xt_count_target_operate (id,count_id,title,value_type,first_target_id,second_target_id,operate)values(";
			sqls += "'" + target.id + "',";
			sqls += "'" + target.countId + "',";
			sqls += "'" + TextUtils.escapeSingleQuote(target.title) + "',";
			sqls += "'" + target.valueType + "',";
			sqls += "'" + target.firstTargetId + "',";
			sqls += "'" + target.secondTargetId + "',";
			sqls += "'" + target.operate + "'";
			sqls += ")";
			sqls += nextLine;
		}
		return sqls;
	}
	/** 拷贝统计配置 */
	public final CountConfig copy() {
		// Returns a new config whose group and target objects are fresh instances built field by
		// field, so later selection changes on the copy do not reach this instance's group or
		// target objects. qxBmCols, qxRyCols, groupIds, defaultHeadIds and each target's refNames
		// array are shared by reference. Per-request group state such as filterValue and
		// substringLength is not copied.
		CountConfig config = new CountConfig();
		config.countId = this.countId;
		config.countName = this.countName;
		config.countTitle = this.countTitle;
		config.listId = this.listId;
		config.qxBmCols = this.qxBmCols;
		config.groupIds = this.groupIds;

		config.qxRyCols = this.qxRyCols;
		config.defaultHeadIds = this.defaultHeadIds;
		// The length is read before the loop's null check, so defaultTargetIds must be non-null
		// here. The same precondition applies to defaultLeftGroups, countGroups, countTargets and
		// calcTargets below.
		config.defaultTargetIds = new String[this.defaultTargetIds.length];
		for(int i=0 ;  this.defaultTargetIds != null && i <this.defaultTargetIds.length;i++) {
			config.defaultTargetIds[i] = this.defaultTargetIds[i];
		}
		config.defaultHeadGroup = this.defaultHeadGroup;
		config.defaultLeftGroups = new String[this.defaultLeftGroups.length];
		for(int i=0 ;  this.defaultLeftGroups != null && i<this.defaultLeftGroups.length;i++) {
			config.defaultLeftGroups[i] = this.defaultLeftGroups[i];
		}
		config.ifDefine = this.ifDefine;
		config.limitTarget = this.limitTarget;
		config.compareTarget = this.compareTarget;
		//处理极值
		String[] limts;
		// Only an exact three-part value is used. For example, "5&100&20" sets limitMin "5",
		// limitMax "100" and limitCount 20. A non-integer third part leaves limitCount at 10, and
		// any other part count leaves all three defaults.
		if(!TextUtils.isBlank(config.limitTarget) && (limts  = TextUtils.splitTrimmed(config.limitTarget,"&")).length == 3 ) { //提取极值信息
			config.limitMin = limts[0];
			config.limitMax = limts[1];
			if(TextUtils.isInteger(limts[2])) {
				config.limitCount = TextUtils.parseIntSafe(limts[2]);
			}
		}
		String[] compare;
		// "a&b&c" fills compareFirst, compareSecond and compareThird in that order. Any other
		// shape keeps "", "1" and "1".
		if(!TextUtils.isBlank(config.compareTarget) && ((compare = TextUtils.splitTrimmed(config.compareTarget,"&")).length == 3) ) {
			config.compareFirst  = compare[0];
			config.compareSecond = compare[1];
			config.compareThird = compare[2];
		}
		config.countGroups = new CountGroup[this.countGroups.length];
		for(int i=0 ;  this.countGroups != null &&i <this.countGroups.length;i++) {
			CountGroup source = this.countGroups[i];
			CountGroup group = new CountGroup();
			group.groupKey = source.groupKey;
			group.countId = source.countId;
			group.label = source.label;
			group.tableName = source.tableName;
			group.columnName = source.columnName;
			group.groupType = source.groupType;
			group.segmentDefs = source.segmentDefs;
			group.timeUnit = source.timeUnit;
			config.countGroups[i] = group;
		}
		config.countTargets = new StatItem[this.countTargets.length];
		for(int i=0 ;  this.countTargets != null &&i <this.countTargets.length;i++) {
			StatItem source = this.countTargets[i];
			StatItem target = new StatItem();
			target.code = source.code;
			target.countId = source.countId;
			target.title = source.title;
			target.unit = source.unit;
			target.format = source.format;
			target.expression = source.expression;
			target.condition = source.condition;
			target.aggregate = source.aggregate;
			target.type = source.type;
			target.refNames = source.refNames;
			target.sqlText = source.sqlText;
			config.countTargets[i] = target;
		}
		config.calcTargets = new CalcCountTarget[this.calcTargets.length];
		for(int i=0 ;  this.calcTargets != null &&i <this.calcTargets.length;i++) {
			CalcCountTarget source = this.calcTargets[i];
			CalcCountTarget target = new CalcCountTarget();
			target.id = source.id;
			target.countId = source.countId;
			target.title = source.title;
			target.valueType = source.valueType;
			target.firstTargetId = source.firstTargetId;
			target.secondTargetId = source.secondTargetId;
			target.operate = source.operate;
			config.calcTargets[i] = target;
		}
		return config;
	}
	/**
	 * 生成查询统计数据的各段语句
	 */
	public final String[] buildQueries() {
		// Returns eleven fragments. Slot 1 is the where clause, 3 the order by, and 4 a select
		// over cache columns. Slots 0, 5, 7 and 9 start "select top 5000000 " and take
		// getSubstringSelect(true, len). Slots 2, 6, 8 and 10 start " group by" and take
		// getSubstringSelect(false, len). Slots 5 and 6 use length 0 for every group. Slots 7 and
		// 8 use each left group's length but 0 for the head. Slots 9 and 10 do the reverse.
		String[] result = new String[11];
		int i;
		// Callers must handle two outcomes: null when no group or no target is selected, and an
		// empty array when PermissionChecker.cacheEnabled is false.
		if(this.selectedGroups != null && this.selectedGroups.length > 0 && this.selectedTargets != null && this.selectedTargets.length > 0) {
			if (!PermissionChecker.cacheEnabled) {
				return new String[0];
			}
			TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("max_count_num"));
			result[0] = "select top 5000000 ";
			result[1] = " where 1=1";
			result[2] = " group by";
			result[3] = " order by";
			result[4] = " select ";
			result[5] = "select top 5000000 ";
			result[6] = " group by";
			result[7] = "select top 5000000 ";
			result[8] = " group by";
			result[9] = "select top 5000000 ";
			result[10] = " group by";
			for(i=0; i<this.selectedGroups.length; i++) {
				// ssss and clk hold the same group-by fragment. clk is checked against the
				// order-by text so a fragment already listed is not appended twice.
				String ssss = this.selectedGroups[i].getSubstringSelect(false,this.selectedGroups[i].substringLength)+ ",";
				String clk = ssss;
				result[0] += this.selectedGroups[i].getSubstringSelect(true,this.selectedGroups[i].substringLength)+ ",";
				result[4] += this.selectedGroups[i].getCacheColumn() +  ",";
				result[2] += ssss;
				result[5] += this.selectedGroups[i].getSubstringSelect(true,0)+ ",";
				result[6] += this.selectedGroups[i].getSubstringSelect(false,0)+ ",";
				result[7] += this.selectedGroups[i].getSubstringSelect(true,this.selectedGroups[i].substringLength)+ ",";
				result[8] += this.selectedGroups[i].getSubstringSelect(false,this.selectedGroups[i].substringLength)+ ",";
				result[9] += this.selectedGroups[i].getSubstringSelect(true,0)+ ",";
				result[10] += this.selectedGroups[i].getSubstringSelect(false,0)+ ",";

				if(result[3].indexOf(clk) < 0) {
					result[3] += ssss;
				}
				// Only the group at cutIndex can receive true as getWhereClause's first argument,
				// and only when the is_count_cut preference parses to 1. Every other left group
				// gets false. With the default cutIndex of 99, no left group matches.
				if(i==this.cutIndex) {
					if(TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut")) ==1){
						result[1] += " and " + this.selectedGroups[i].getWhereClause(true,this.cutFlag);
					}else {
						result[1] += " and " + this.selectedGroups[i].getWhereClause(false,this.cutFlag);
					}
				}else {
					result[1] += " and " + this.selectedGroups[i].getWhereClause(false,this.cutFlag);
				}
			}
			if(this.headGroup != null) {
				// The head group's substringLength becomes the length of its current filterValue
				// before advanceLevel runs. For example, filterValue "3201" gives 4. filterValue
				// must be non-null here.
				this.headGroup.substringLength=this.headGroup.filterValue.length();
				this.headGroup.advanceLevel();
				String ssss = this.headGroup.getSubstringSelect(false,this.headGroup.substringLength) + ",";
				String clk = ssss;
				result[0] += this.headGroup.getSubstringSelect(true,this.headGroup.substringLength) + ",";
				result[4] += this.headGroup.getCacheColumn() + ",";
				result[2] += ssss;
				result[5] += this.headGroup.getSubstringSelect(true,0) + ",";
				result[6] += this.headGroup.getSubstringSelect(false,0) + ",";
				// Here the head group uses length 0 in slots 7 and 8 and its own length in slots 9
				// and 10, the mirror image of the left groups.
				result[7] += this.headGroup.getSubstringSelect(true,0) + ",";
				result[8] += this.headGroup.getSubstringSelect(false,0) + ",";
				result[9] += this.headGroup.getSubstringSelect(true,this.headGroup.substringLength) + ",";
				result[10] += this.headGroup.getSubstringSelect(false,this.headGroup.substringLength) + ",";

				if(result[3].indexOf(clk) < 0) {
					result[3] += ssss;
				}
				if(TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut")) ==1){
					result[1] += " and " + this.headGroup.getWhereClause(true,this.cutFlag);
				}else {
					result[1] += " and " + this.headGroup.getWhereClause(false,this.cutFlag);
				}
			}
			// Each fragment ends with one extra comma. The guard above ensures at least one group
			// was appended, so there is always a comma to cut.
			result[0] = result[0].substring(0,result[0].length() - 1);
			result[4] = result[4].substring(0,result[4].length() - 1);
			result[2] = result[2].substring(0,result[2].length() - 1);
			result[5] = result[5].substring(0,result[5].length() - 1);
			result[6] = result[6].substring(0,result[6].length() - 1);
			result[7] = result[7].substring(0,result[7].length() - 1);
			result[8] = result[8].substring(0,result[8].length() - 1);
			result[9] = result[9].substring(0,result[9].length() - 1);
			result[10] = result[10].substring(0,result[10].length() - 1);
			// " order by" is 9 characters. It reaches 11 only after at least one non-empty column
			// plus its comma. Otherwise the whole clause is dropped.
			if(result[3].length() < 11) {
				result[3] ="";
			}else {
				result[3] = result[3].substring(0,result[3].length() - 1);
			}
			return result;
		}
		return null;
	}
	/** 获取选择的值列表 */
	public final String getSelectedValueText() {
		String result = "";
		String gmmc,gmmc1;
		
		if(this.headGroup!=null && !TextUtils.isBlank(this.headGroup.filterValue)) {
			gmmc = this.headGroup.getDisplayLabel(this.headGroup.filterValue);
			gmmc1=gmmc.replaceAll("\u2515" , "");
			if (gmmc1.equalsIgnoreCase("未录入")){
			}else {
				result = result + gmmc1;
			}
		}
		// The head label is built first but thrown away here when caching is off. From here on,
		// selectedGroups must be non-null.
		if(!PermissionChecker.cacheEnabled){
			return "";
		}
		for(int i=0; i<this.selectedGroups.length; i++) {
			if(i==this.cutIndex) {continue;}
			if(!TextUtils.isBlank(this.selectedGroups[i].filterValue)) {
				gmmc = this.selectedGroups[i].getDisplayLabel(this.selectedGroups[i].filterValue);
				gmmc1 = gmmc.replaceAll("\u2515" , "");
				if (gmmc1.equalsIgnoreCase("未录入")){
				}
				else{
					result = result + gmmc1;
				}
			}
		}
		return result;
	}
	/** 将 request 中的配置应用到当前统计配置对象 */
	public final void applyRequest(HttpServletRequest request) {
		// saveFavorite runs first, before any selection check, so favourites and the session's
		// saved URL are refreshed even when the method returns early.
		saveFavorite(request);
		// An incomplete selection leaves every resolved field unchanged.
		if(this.selectedHeadGroup == null || this.selectedLeftGroups == null
			|| this.selectedHeadGroup.length() == 0 || this.selectedLeftGroups.length == 0)
			return;
		int i,j;
		// If no catalogue key matches, headGroup keeps whatever it held before. Later steps in
		// this method dereference it.
		for(i=0; i<this.countGroups.length; i++) {
			if(this.countGroups[i].groupKey.equalsIgnoreCase(this.selectedHeadGroup)) {
				this.headGroup = this.countGroups[i];
				break;
			}
		}

		String tmpstr = "";
		// tmpstr collects ",key" for every left key other than the head. For example, [g1,H,g2]
		// with head H gives ",g1,g2".
		for(i=0; i<this.selectedLeftGroups.length; i++) {
			if(!this.selectedLeftGroups[i].equalsIgnoreCase(this.selectedHeadGroup)) {
				tmpstr += "," + this.selectedLeftGroups[i];
			}
		}
		// When every left key equals the head, the left list becomes null and selectedGroups keeps
		// its previous contents.
		if(TextUtils.isBlank(tmpstr)) {
			this.selectedLeftGroups = null;
			return;
		}else {
			this.selectedLeftGroups = TextUtils.splitTrimmed(tmpstr,",");
			CountGroup[] gmmcGroup = new CountGroup[this.selectedLeftGroups.length];
			int gmmcIndex = 0;
			for(i = 0; i<this.selectedLeftGroups.length; i++) {
				for(j=0; j<this.countGroups.length; j++) {
					if(this.countGroups[j].groupKey.equalsIgnoreCase(this.selectedLeftGroups[i])) {
						gmmcGroup[gmmcIndex] = this.countGroups[j];
						gmmcIndex ++;
						break;
					}
				}
			}
			this.selectedGroups = new CountGroup[gmmcIndex];
			for(i=0; i<gmmcIndex; i++) {
				this.selectedGroups[i] = gmmcGroup[i];
			}
			String[] temp2;
			// With no lengths given, the array has one more slot than there are groups. The extra
			// slot stands for the head group. Its null entries become "0" on the next line.
			if(TextUtils.isBlank(this.userCutLen)) {
				temp2 = new String[this.selectedGroups.length + 1];
			}else {
				temp2 = TextUtils.splitTrimmed(this.userCutLen,AppConfig.dollarMarker);
			}
			for(i=0; i<temp2.length; i++) {if(TextUtils.isBlank(temp2[i])) temp2[i] = "0";}
			
			String[] temp3;
			if(TextUtils.isBlank(this.userCutValue)) {
				temp3 = new String[this.selectedGroups.length + 1];
			}else {
				// A value that ends with the marker gets "0" appended, so its last segment is
				// non-empty before splitting.
				if(this.userCutValue.endsWith(AppConfig.dollarMarker)){
					this.userCutValue = this.userCutValue + "0";
				}
				temp3 = TextUtils.splitTrimmed(this.userCutValue,AppConfig.dollarMarker);
			}
			// Clears a value that is blank or whose length entry is "0". For example, lengths
			// ["0","4"] and values ["32","3201"] become ["","3201"]. temp2 must have at least as
			// many entries as temp3.
			for(i=0; i<temp3.length; i++) {
				if(TextUtils.isBlank(temp3[i])) {
					temp3[i] = "";
				}
				else if(temp2[i].equalsIgnoreCase("0")) {
					temp3[i] = "";
				}
			}
			for(i=0; i<this.selectedGroups.length; i++) {
				int intLen = TextUtils.parseIntSafe(temp2[i]);
				// Three cases. The drill column gets its filter and length, patches its option
				// source, calls advanceLevel unless drillMode is "1", and calls initEntry. With
				// blank userCutLen and is_count_cut 0, a group does the same but always calls
				// advanceLevel. Any other group only gets its filter, its length and initEntry.
				if(i==this.cutIndex) {
					this.selectedGroups[i].filterValue = temp3[i];
					this.selectedGroups[i].substringLength = intLen;
					//如果为0，则改为100
					BillAreaOption source = OptionSourceService.getSource(this.selectedGroups[i].groupType);
					if(source.segmentLengths.length > 0 && source.segmentLengths[0].equalsIgnoreCase("0")) {
						source.segmentLengths[0] = "100";
					}
					if (!this.drillMode.equalsIgnoreCase("1")) {
						this.selectedGroups[i].advanceLevel();
					}
					this.selectedGroups[i].initEntry();
				}else if(TextUtils.isBlank(this.userCutLen) && TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut")) ==0) {
					intLen = TextUtils.parseIntSafe(temp2[i]);
					this.selectedGroups[i].filterValue = temp3[i];
					//如果为0，则改为100
					BillAreaOption source = OptionSourceService.getSource(this.selectedGroups[i].groupType);
					if(source.segmentLengths.length > 0 && source.segmentLengths[0].equalsIgnoreCase("0")) {
						source.segmentLengths[0] = "100";
					}
					this.selectedGroups[i].substringLength = intLen;
					this.selectedGroups[i].advanceLevel();
					this.selectedGroups[i].initEntry();
				}else{
					intLen = TextUtils.parseIntSafe(temp2[i]);
					this.selectedGroups[i].filterValue = temp3[i];
					this.selectedGroups[i].substringLength = intLen;
					this.selectedGroups[i].initEntry();
				}
			}
			// The value after the last left group goes to the head group. This needs a non-null
			// headGroup.
			if(temp3.length > this.selectedGroups.length) {
					this.headGroup.filterValue = temp3[this.selectedGroups.length];
			}
			// The array is sized to the id list, so an id that matches no target code leaves a
			// null slot.
			if(this.selectedTargetIds == null)
				this.selectedTargetIds = this.defaultTargetIds;
			this.selectedTargets = new StatItem[this.selectedTargetIds.length];
			for(i=0; i<this.selectedTargetIds.length; i++) {
				for(j=0; j<this.countTargets.length; j++) {
					if(this.countTargets[j].code.equalsIgnoreCase(this.selectedTargetIds[i])) {
						this.selectedTargets[i] = this.countTargets[j];
						break;
					}
				}
			}
			
			// Segments are parsed last, after every filter and length above is set.
			this.headGroup.parseSegments();
			for(i=0; i<this.selectedGroups.length; i++) {
				this.selectedGroups[i].parseSegments();
			}
		}
		return;
	}
	/** 保存收藏数据 */
	private void saveFavorite(HttpServletRequest request) {
		// The module name and id are taken only when the modul_id parameter resolves to a
		// registered module.
		String modulid = request.getParameter("modul_id");
		ModulRecord modul = ModulRegistry.getModul(modulid);
		if(modul != null) {
			this.moduleName = modul.returnAddress;
			this.moduleId = modulid;
		}
		LoginUser user = LoginUser.currentUser(request);
		// The favourite list is reloaded from the store on every call. It is loaded again after an
		// insert so the new entry appears.
		this.favorites = CountFavorite.loadFavorites(user.userId, this.countId);
		String collectionFavoriteId = request.getParameter("countfavoriteid");
		// Without a countfavoriteid parameter, selectedFavorite keeps its previous value. With
		// one, it becomes the match or null.
		if (!TextUtils.isBlank(collectionFavoriteId)) {
			this.selectedFavorite = null;
			for(int i=0; i<this.favorites.size(); i++) {
				if(((CountFavorite)this.favorites.get(i)).favoriteId.equalsIgnoreCase(collectionFavoriteId)) {
					this.selectedFavorite = (CountFavorite)this.favorites.get(i);
					break;
				}
			}
		}
		String count_collection_title = request.getParameter("count_collection_title");
		String collection_template_id = request.getParameter("filtertemplateid");
		// A favourite is created only when a title parameter is present. is_share defaults to "0".
		// is_hot is inverted: a parameter of "1" passes "0", and anything else passes "1".
		if (!TextUtils.isBlank(count_collection_title)) {
			String temp = request.getParameter("is_share");
			String is_share = TextUtils.isBlank(temp) ? "0" : temp;
			temp = request.getParameter("is_hot");
			String is_hot = "1";
			if (!TextUtils.isBlank(temp) && temp.equalsIgnoreCase("1")){
				is_hot = "0";
			}
			CountFavorite newFavorite = new CountFavorite
				(TextUtils.nextSequenceId(), this.countId, user.userId, "3", collection_template_id, count_collection_title, is_share, is_hot, "100","0",(String)request.getSession().getAttribute("countUrl"),(String)request.getSession().getAttribute("countParamters"));
			if (TextUtils.isBlank(newFavorite.favoriteId)) {
				newFavorite.favoriteId = TextUtils.nextSequenceId();
			}
			// 排在该用户本统计已有收藏之后
			String[] maxIndex = QueryUtil.query("select max(row_index) from xt_count_favorite where yh_id = '" + newFavorite.userId
				+ "' and count_id = '" + this.countId + "'");
			if (maxIndex != null && maxIndex.length > 0) {
				newFavorite.rowIndex = TextUtils.parseIntSafe(maxIndex[0]) + 1;
			} else {
				newFavorite.rowIndex = 1;
			}
			// A delete and an insert by id are sent as one statement string. The values in
			// positions 11 to 13 are newFavorite.extra, url and urlAddress, written into url,
			// url_address and parameters.
			UpdateUtil.executeUpdate("delete xt_count_favorite where id = '" + newFavorite.favoriteId + "' \r\n"
				+ "insert xt_count_favorite (id,count_id,yh_id,type,template_id,title ,is_share,display_place,row_index,is_sys_default,url, url_address,parameters)values ('"
				+ newFavorite.favoriteId + "','" + this.countId + "','" + newFavorite.userId + "','" + newFavorite.type + "','" + newFavorite.templateId + "','"
				+ TextUtils.escapeSingleQuote(newFavorite.title) + "','" + is_share + "','" + newFavorite.displayPlace + "','" + newFavorite.rowIndex + "','" + newFavorite.isSysDefault + "','"
				+ newFavorite.extra + "','" + newFavorite.url + "','" + newFavorite.urlAddress + "')");
			collectionFavoriteId = newFavorite.favoriteId;
			this.favorites = CountFavorite.loadFavorites(user.userId, this.countId);
		}
		// Stored after the favourite is built, so they become the source for a favourite saved on
		// the next request.
		request.getSession().setAttribute("countUrl",request.getRequestURI());
		request.getSession().setAttribute("countParamters",TextUtils.serializeParamMap(request.getParameterMap()));
	}
	/** 从 request 加载查询参数 */
	public final void loadRequest(HttpServletRequest request) {
		// Works like applyRequest but does not resolve or exclude the head group and does not
		// rewrite selectedLeftGroups. Its arrays have no extra head slot, and the drill column
		// always calls advanceLevel whatever drillMode holds.
		saveFavorite(request);
		if(this.selectedLeftGroups == null) {
			return;
		}
		int i,j;
		CountGroup[] gmmcGroup = new CountGroup[this.selectedLeftGroups.length];
		int gmmcIndex = 0;
		for(i = 0; i<this.selectedLeftGroups.length; i++) {
			for(j=0; j<this.countGroups.length; j++) {
				if(this.countGroups[j].groupKey.equalsIgnoreCase(this.selectedLeftGroups[i])) {
					gmmcGroup[gmmcIndex] = this.countGroups[j];
					gmmcIndex ++;
					break;
				}
			}
		}
		this.selectedGroups = new CountGroup[gmmcIndex];
		for(i=0; i<gmmcIndex; i++) {
			this.selectedGroups[i] = gmmcGroup[i];
		}
		String[] temp2;
		if(TextUtils.isBlank(this.userCutLen)) {
			temp2 = new String[this.selectedGroups.length];
		}else {
			temp2 = TextUtils.splitTrimmed(this.userCutLen,AppConfig.dollarMarker);
		}
		for(i=0; i<temp2.length; i++) {if(TextUtils.isBlank(temp2[i])) temp2[i] = "0";}
		
		String[] temp3;
		if(TextUtils.isBlank(this.userCutValue)) {
			temp3 = new String[this.selectedGroups.length];
		}else {
			temp3 = TextUtils.splitTrimmed(this.userCutValue,AppConfig.dollarMarker);
		}
		// Only the first min(values, groups) groups are updated. For example, 3 values and 2
		// groups update 2, and 1 value and 3 groups update only the first.
		j = temp3.length;
		if(j > this.selectedGroups.length){
			j = this.selectedGroups.length;
		}
		// Runs over every value, so temp2 must be at least as long as temp3.
		for(i=0; i<temp3.length; i++) {
			if(TextUtils.isBlank(temp3[i])) {
				temp3[i] = "";
			}else if(temp2[i].equalsIgnoreCase("0")) {
				temp3[i] = "";
			}
		}
		for(i=0; i<j; i++) {
			int intLen = TextUtils.parseIntSafe(temp2[i]);
			if(i==this.cutIndex) {
				this.selectedGroups[i].filterValue = temp3[i];
				//如果为0，则改为100
				BillAreaOption source = OptionSourceService.getSource(this.selectedGroups[i].groupType);
				if(source.segmentLengths.length > 0 && source.segmentLengths[0].equalsIgnoreCase("0")) {
					source.segmentLengths[0] = "100";
				}
				this.selectedGroups[i].substringLength = intLen;
				this.selectedGroups[i].advanceLevel();
				this.selectedGroups[i].initEntry();
			}else if(TextUtils.isBlank(this.userCutLen) && TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("is_count_cut")) ==0) {
				intLen = TextUtils.parseIntSafe(temp2[i]);
				this.selectedGroups[i].filterValue = temp3[i];
				//如果为0，则改为100
				BillAreaOption source = OptionSourceService.getSource(this.selectedGroups[i].groupType);
				if(source.segmentLengths.length > 0 && source.segmentLengths[0].equalsIgnoreCase("0")) {
					source.segmentLengths[0] = "100";
				}
				this.selectedGroups[i].substringLength = intLen;
				this.selectedGroups[i].advanceLevel();
				this.selectedGroups[i].initEntry();
			}else{
				intLen = TextUtils.parseIntSafe(temp2[i]);
				this.selectedGroups[i].filterValue = temp3[i];
				this.selectedGroups[i].substringLength = intLen;
				this.selectedGroups[i].initEntry();
			}
		}
		if(this.selectedTargetIds == null)
			this.selectedTargetIds = this.defaultTargetIds;
		this.selectedTargets = new StatItem[this.selectedTargetIds.length];
		for(i=0; i<this.selectedTargetIds.length; i++) {
			for(j=0; j<this.countTargets.length; j++) {
				if(this.countTargets[j].code.equalsIgnoreCase(this.selectedTargetIds[i])) {
					this.selectedTargets[i] = this.countTargets[j];
					break;
				}
			}
		}
		
		// Only left groups are parsed here. The head group is not touched.
		for(i=0; i<this.selectedGroups.length; i++) {
			this.selectedGroups[i].parseSegments();
		}
	}
	/**
	 * Returns HTML option lists: slot 0 holds unselected targets and slot 1 selected ones, both in
	 * catalogue order, with unit as the visible text. With an empty selection, the defaults are
	 * also written into selectedTargetIds. Returns an empty array when caching is off.
	 */
	public final String[] buildTargetOptions() {
		String leftOption = "";
		String rightOption = "";
		String nextLine = "\r\n";
		String[] result = new String[2];
		if(!PermissionChecker.cacheEnabled){
			return new String[0];
		}
		result[0] = leftOption;
		result[1] = rightOption; 
		String[] selectedPart = this.selectedTargetIds;
		ArrayList target = new ArrayList();
		if(selectedPart == null || selectedPart.length <=0) {
			this.selectedTargetIds = this.defaultTargetIds;
			selectedPart = this.defaultTargetIds; 
		}
		for(int i=0 ;i <  selectedPart.length;i++) {
			target.add(i,selectedPart[i]); 
		}
		for(int i = 0 ; i< this.countTargets.length ; i++) {
			// ArrayList.contains compares exactly, so ids that differ only in case count as
			// unselected.
			if(target.contains(this.countTargets[i].code)) {
				result[1] = result[1] + "\t<option value=\"" + this.countTargets[i].code + "\" >" + this.countTargets[i].unit + "</option>";
				result[1] = result[1] + nextLine;
			}else {
				result[0] = result[0] + "\t<option value=\"" + this.countTargets[i].code + "\" >" + this.countTargets[i].unit + "</option>";
				result[0] = result[0] + nextLine;
			}
		}
		return result;
	}
	
	/**
	 * Starts with an empty-value option, then one option per catalogue group. The entry whose key
	 * equals selectedHeadGroup, ignoring case, is marked selected.
	 */
	public final String buildHeadGroupOptions() {
		String nextLineSign = "\r\n";
		if(TextUtils.isBlank(this.selectedHeadGroup)) this.selectedHeadGroup = "";
		String result = "      <option value=\"\"" + ">  请选择: </option>" + nextLineSign;
		for(int i=0 ; i<this.countGroups.length ; i++) {
			result = result + "      <option value=\"" + this.countGroups[i].groupKey + "\"" ;
			if(this.countGroups[i].groupKey.equalsIgnoreCase(this.selectedHeadGroup)) result = result + " selected" ;
			result = result +  "> " + this.countGroups[i].label + "</option>" + nextLineSign;
		}
		return result;
	}
	/** 生成分组下拉选项 */
	public final String[] buildLeftGroupOptions(){
		// Slot 1 lists the selected groups in selection order, matching keys without regard to
		// case and skipping unknown keys. Slot 0 lists the other catalogue groups, using exact
		// ArrayList.contains. An empty selection falls back to defaultLeftGroups and stores it in
		// selectedLeftGroups.
		String result1 = "";
		String result2 = "";
		String nextLineSign = "\r\n";
		String[] selectedPart1;
		ArrayList target1 = new ArrayList();
		if(PermissionChecker.cacheEnabled){
			selectedPart1 = this.selectedLeftGroups;
			if(selectedPart1 == null || selectedPart1.length <=0 ) {
				this.selectedLeftGroups = this.defaultLeftGroups;
				selectedPart1 = this.defaultLeftGroups;
			}
			
			for(int i=0 ; i < selectedPart1.length ; i++) {
				for(int j=0 ; j<this.countGroups.length ; j++) {
					if(this.countGroups[j].groupKey.equalsIgnoreCase(selectedPart1[i])) {
						result2 = result2 + "\t<option value=\"" + this.countGroups[j].groupKey + "\" >" + this.countGroups[j].label + "</option>";
						result2 = result2 + nextLineSign;
						break;
					}
				}
			}
			for(int i=0 ; i < selectedPart1.length ; i++) {
				target1.add(i,selectedPart1[i]);
			}
			for(int i=0 ; i<this.countGroups.length ; i++) {	
				if(!target1.contains(this.countGroups[i].groupKey)) {
					result1 = result1 + "\t<option value=\"" + this.countGroups[i].groupKey + "\" >" + this.countGroups[i].label + "</option>";
					result1 = result1 + nextLineSign;
				}
			}
		}
		else{
			return new String[0];
		}
		String[] result = new String[2];
		result[0] = result1;
		result[1] = result2;
		return result;
	}
    /** 保存用户配置 */
	public final void saveUserConfig(HttpServletRequest request, String userId) {
		// 如果从收藏夹中调用默认配置 则不允许再记住
		if (request.getParameter("favoriteid") != null) {
			return;
		}
		// Keeps one row per user and report: the old row is deleted and a new one inserted with a
		// fresh sequence id.
		String targetIds = "";
		String defaultHeadGroup = "";
		String leftGroups = "";
		String scaleDefines = "";
		String limitTargets = "";
		String compareTargets = "";
		// Returns before deleting anything when no targets or no left groups are selected.
		if (this.selectedTargetIds == null || this.selectedLeftGroups == null || this.selectedTargetIds.length <= 0 
				|| this.selectedLeftGroups.length <= 0)
			return;
		UpdateUtil.executeUpdate("delete xt_count_user " + "where count_id = '"	+ this.countId + "' and yh_id ='" + userId + "'");
		int i;
		for(i=0; i<this.selectedTargetIds.length; i++) {
			targetIds += "," + this.selectedTargetIds[i];
		}
		// substring(1) drops the leading comma. For example, ["t1","t2"] gives ",t1,t2" and then
		// "t1,t2".
		targetIds = targetIds.substring(1);
		if(!TextUtils.isBlank(this.selectedHeadGroup)) {
			defaultHeadGroup = this.selectedHeadGroup;
		}

		for(i=0; i<this.selectedLeftGroups.length; i++) {
			leftGroups += "," + this.selectedLeftGroups[i];
		}
		leftGroups = leftGroups.substring(1);
		// Collects segmentDefs of each "gmopt" group in catalogue order, each prefixed with "&".
		// For example, "a" and "b" give "&a&b". loadUserConfig hands them back to "gmopt" groups
		// in the same order.
		for(i=0; i<this.countGroups.length; i++) {
			if(this.countGroups[i].groupType.equalsIgnoreCase("gmopt")) {
				scaleDefines += "&" + this.countGroups[i].segmentDefs;
			}
		}
		// Uses the same three-part shape that copy() and loadUserConfig parse. For example, "5",
		// "0" and 10 give "5&0&10".
		if(!TextUtils.isBlank(this.limitMin)) {
			limitTargets = limitTargets + this.limitMin;
			limitTargets = limitTargets + "&" + this.limitMax;
			limitTargets = limitTargets + "&" + Integer.toString(this.limitCount);
		}
		if(!TextUtils.isBlank(this.compareFirst)) {
			compareTargets = compareTargets + this.compareFirst;
			compareTargets = compareTargets + "&" + this.compareSecond;
			compareTargets = compareTargets + "&" + this.compareThird;
		}
		// drillCol stores cutIndex and drillMode joined by "&". With the field defaults that is
		// "99&0".
		String sqls = "insert xt_count_user " +
				"(id,count_id,yh_id,target_ids,head_group,left_groups,scale_defines,limit_target,compare_target,userCutValue,userCutLen,drillCol)" +
				"values " +
				"('" + TextUtils.nextSequenceId() + "','" + this.countId + "','" + userId + "','" + targetIds+ "','" + defaultHeadGroup+ "','"
				+ leftGroups+ "','" + scaleDefines + "','" + limitTargets + "','" + compareTargets + "','"
				+ this.userCutValue + "','"+ this.userCutLen+ "','" + Integer.toString(this.cutIndex) + "&" + this.drillMode +"')";
		UpdateUtil.executeUpdate(sqls);
	}
    /** 加载用户配置 */
	public final void loadUserConfig(HttpServletRequest request, String userId) {
		// 如果从收藏夹中调用默认配置 则不允许再记住
		if (request.getParameter("favoriteid") != null) {
			// Nothing is restored when opening from a favourite or without a user id.
			return;
		}
		if (TextUtils.isBlank(userId)) {
			return;
		}
		String sqls = "select target_ids,head_group,left_groups,scale_defines,limit_target,compare_target,userCutValue,userCutLen,drillCol" +
				" from xt_count_user where yh_id = '"
				+ userId + "' and count_id ='" + this.countId + "'";
		// Columns are read by position in the select order. Only positions 0 to 5 are assigned
		// below.
		String[] buf = QueryUtil.query(sqls);
		if(buf != null && buf.length>0) {
			int i,j;
			this.selectedTargetIds = TextUtils.splitTrimmed(buf[0],",");
			if(!TextUtils.isBlank(buf[1])) {
				this.selectedHeadGroup = buf[1];
			}
			else {
				this.selectedHeadGroup = "";
			}
			this.selectedLeftGroups = TextUtils.splitTrimmed(buf[2],",");
			// Each stored definition goes to the next "gmopt" group in catalogue order. Assignment
			// stops once the definitions run out.
			if(!TextUtils.isBlank(buf[3])) {
				String[] defs = TextUtils.splitTrimmed(buf[3],"&");
				for(i=0,j=0; i<this.countGroups.length; i++) {
					if(this.countGroups[i].groupType.equalsIgnoreCase("gmopt")) {
						this.countGroups[i].segmentDefs = defs[j];
						j++;
						if(j==defs.length) break;
					}
				}
			}
			String[] limts;
			// Same rule as copy(): exactly three parts, with the count applied only when it is an
			// integer.
			if(!TextUtils.isBlank(buf[4]) && ((limts = TextUtils.splitTrimmed(buf[4],"&")).length == 3)) {
				this.limitMin = limts[0];
				this.limitMax = limts[1];
				if(TextUtils.isInteger(limts[2])) {
					this.limitCount = TextUtils.parseIntSafe(limts[2]);
				}
			}
			String[] compare;
			if(!TextUtils.isBlank(buf[5]) && ((compare = TextUtils.splitTrimmed(buf[5],"&")).length == 3)) {
				this.compareFirst = compare[0];
				this.compareSecond = compare[1];
				this.compareThird = compare[2];
			}
		}
	}
	/** 获取该统计的标题 */
	public final String getDisplayTitle() {
		// getSelectedValueText is prefixed to either the favourite's title or countTitle, so the
		// same selection rules apply.
		String title = getSelectedValueText() + this.countTitle;
		if(this.selectedFavorite != null) {
			title = getSelectedValueText() + this.selectedFavorite.title;
		}
		return title;
	}
	/**
	 * Each left group and then the head group is checked. A unit is recorded, and its group kept,
	 * only if no finer unit is already set. For example, groups "nd" then "yf" set ndGroup,
	 * yfGroup and timeGroup "yf". The order "yf" then "nd" leaves ndGroup unset.
	 */
	public final void classifyTargets() throws LFException {
		for(int i = 0 ; i < this.selectedGroups.length ; i++){
			if(this.selectedGroups[i].timeUnit.equalsIgnoreCase("xun")){
				this.timeGroup = "xun";
				this.xunGroup=this.selectedGroups[i];
			}
			else if(this.selectedGroups[i].timeUnit.equalsIgnoreCase("yf")&&!this.timeGroup.equals("xun")){
				this.timeGroup = "yf";
				this.yfGroup = this.selectedGroups[i];
			}
			else if(this.selectedGroups[i].timeUnit.equalsIgnoreCase("jd")&&!this.timeGroup.equals("xun")&&!this.timeGroup.equals("yf")){
				this.timeGroup = "jd";
				this.jdGroup = this.selectedGroups[i];
			}
			else if(this.selectedGroups[i].timeUnit.equalsIgnoreCase("nd")&&!this.timeGroup.equals("xun")&&!this.timeGroup.equals("yf")&&!this.timeGroup.equals("jd")){
				this.timeGroup = "nd";
				this.ndGroup = this.selectedGroups[i];
			}
		}
		if(this.headGroup != null) {
			if(this.headGroup.timeUnit.equalsIgnoreCase("xun")){
				this.timeGroup = "xun";
				this.xunGroup=this.headGroup;
			}
			else if(this.headGroup.timeUnit.equalsIgnoreCase("yf")&&!this.timeGroup.equals("xun")){
				this.timeGroup = "yf";
				this.yfGroup = this.headGroup;
			}
			else if(this.headGroup.timeUnit.equalsIgnoreCase("jd")&&!this.timeGroup.equals("xun")&&!this.timeGroup.equals("yf")){
				this.timeGroup = "jd";
				this.jdGroup = this.headGroup;
			}
			else if(this.headGroup.timeUnit.equalsIgnoreCase("nd")&&!this.timeGroup.equals("xun")&&!this.timeGroup.equals("yf")&&!this.timeGroup.equals("jd")){
				this.timeGroup = "nd";
				this.ndGroup = this.headGroup;
			}
		}
		// Keyed by code, so a base target named by several formulas is kept once.
		HashMap tlOptions = new HashMap();
		for(int i=0; i < this.selectedTargets.length; i++){
			if(this.selectedTargets[i].type.equalsIgnoreCase("js")){
				ArrayList refs = new ArrayList(); 
				// Each name is looked up by title among the selected targets, and a selected "js"
				// target there throws. A name not selected is looked up in the catalogue and
				// recorded as an extra base target. A name found in neither throws LFException.
				for(int j=0; j<this.selectedTargets[i].refNames.length; j++){
					StatItem rt = findSelectedTarget(this.selectedTargets[i].refNames[j]);
					if(rt == null){
						rt = findTargetByName(this.selectedTargets[i].refNames[j]);
						if(rt == null){
							throw new LFException("在统计项目"+this.selectedTargets[i].unit+"中，计算公式指定基础统计项目不存在。"+this.selectedTargets[i].refNames[j]);
						}
						tlOptions.put(rt.code,rt);
					}
					else if(rt.type.equalsIgnoreCase("js")){
						throw new LFException("在统计项目"+this.selectedTargets[i].unit+"中，计算公式指定基础统计项目不能是计算项目。"+this.selectedTargets[i].refNames[j]);
					}
					refs.add(rt);
				}
				this.selectedTargets[i].children = (StatItem[])refs.toArray(new StatItem[refs.size()]);
			}
			// "js" targets also set this flag, since only "pt" leaves it alone.
			if(!this.selectedTargets[i].type.equalsIgnoreCase("pt")){
				this.needsCalc = true;
			}
		}
		this.calcBaseTargets = (StatItem[])tlOptions.values().toArray(new StatItem[tlOptions.size()]);
	}
	/**
	 * Scans independently of classifyTargets. It returns the first left group with unit "nd", then
	 * the head group if its unit is "nd", otherwise null.
	 */
	public final CountGroup findNdGroup() {
		for( int i = 0 ; i < this.selectedGroups.length ; i++){
			if( this.selectedGroups[i].timeUnit.equalsIgnoreCase("nd")){
				return this.selectedGroups[i] ;
			}
		}
		if(this.headGroup != null && this.headGroup.timeUnit.equalsIgnoreCase("nd")){
			return this.headGroup;
		}
		return null;
	}
	/**
	 * Matches on title, not code, against the trimmed name, ignoring case. The first match wins.
	 */
	private StatItem findSelectedTarget(String rn){
		for(int i=0; i < this.selectedTargets.length; i++){
			if(this.selectedTargets[i].title.equalsIgnoreCase(rn.trim())){
				return this.selectedTargets[i];
			}
		}
		return null;
	}
	/**
	 * Same title rule as findSelectedTarget, applied to the whole catalogue.
	 */
	private StatItem findTargetByName(String rn){
		for(int i=0; i < this.countTargets.length; i++){
			if(this.countTargets[i].title.equalsIgnoreCase(rn.trim())){
				return this.countTargets[i];
			}
		}
		return null;
	}
}

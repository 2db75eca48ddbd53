/*
 * Caches the bill-tree relation rows in a static list, read from view_xt_bill_tree_relate as four
 * columns per row. getRelations and hasRelation both ensure the list is loaded before use. When
 * AppConfig.statusFlag is "1" they load only while the list is empty; otherwise they call
 * loadRelations on every call. hasRelation also applies a preference-based exclusion list.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

/**
 * 关联关系配置集合，树生成的参考
 * 
 * 
 */
public final class TreeRelationRegistry {
	/**
	 * loadRelations adds to this list, and clearRelations empties it.
	 */
	private static ArrayList relations = new ArrayList();

	public static void clearRelations() {
		relations.clear();
	}

	/**
	 * 加载关联关系配置
	 * 
	 */
	private static void loadRelations() {
		// Results come back flat, four values per row, in the column order selected here.
		String sql = " select source_table,target_table,source_to_target_filter,target_to_source_filter from view_xt_bill_tree_relate ";
		String[] list = new String[4];
		String[] result = QueryUtil.query(sql);

		TreeRelation obj;

		for (int i = 0; i < result.length / 4; i++) {
			for (int j = 0; j < 4; j++) {
				list[j] = result[i * 4 + j];
			}
			obj = new TreeRelation();

			if (list.length >= 4) {
				obj.sourceTable = list[0].trim();
				obj.targetTable = list[1].trim();
				obj.sourceToTargetFilter = list[2].trim();
				obj.targetToSourceFilter = list[3].trim();
			}
			relations.add(obj);
		}
	}

	/**
	 * 产生关联关系配置数组
	 * 
	 * 
	 */
	public static synchronized ArrayList getRelations() {

		// With status flag "1" the list acts as a cache; any other value triggers loadRelations on
		// each call.
		if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
			loadRelations();
		} else if (relations.size() == 0) {
			loadRelations();
		}

		return relations;

	}

	/**
	 * 表否有关联关系
	 * 
	 * 
	 * @param tPath
	 *            表的全路径名称
	 * @param sTableName
	 *            表名称
	 */
	public static synchronized boolean hasRelation(String tPath, String sTableName) {

		if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
			loadRelations();
		} else if (relations.size() == 0) {
			loadRelations();
		}

		// A non-blank path answers true before any exclusion or relation check.
		if (!TextUtils.isBlank(tPath)) {
			return true;
		}

		// Tables named in the comma-separated preference no_treat_xgdj_tables are reported as
		// having no relation.
		String excepts = PreferenceUtil.getPreferenceValue("no_treat_xgdj_tables");
		if (!TextUtils.isBlank(excepts)) {
			String[] array = TextUtils.splitTrimmed(excepts, ",");
			for (int i = 0; i < array.length; i++) {
				if (array[i].equalsIgnoreCase(sTableName)) {
					return false;
				}
			}
		}

		// A table counts as related when it appears as either source or target, ignoring case.
		for (int i = 0; i < relations.size(); i++) {
			if (((TreeRelation) relations.get(i)).sourceTable.equalsIgnoreCase(sTableName)
					|| ((TreeRelation) relations.get(i)).targetTable.equalsIgnoreCase(sTableName)) {
				return true;
			}
		}
		return false;

	}

}

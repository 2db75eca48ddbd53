/*
 * Caches the xt_ywzd_template rows as eight-string arrays and their xt_ywzd_template_sub rows as
 * source/target column-list pairs. Each synchronized accessor reloads everything while the cache
 * is empty or AppConfig.statusFlag is not "1". buildQueries and TriggerCache use the column lists
 * to map a business bill's columns onto voucher columns. rebuildView recreates view_ywzd_bill as
 * one union of every template's table.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

/**
 * 业务制单模板（xt_ywzd_template 及其明细 xt_ywzd_template_sub）的缓存：
 * 按模板把业务单据的列对应到记帐凭证 cw_jzpz 及其子表 cw_jzpz_sub 的列
 */
public final class YwzdTemplateCache {

	// 模板id -> {id,title,ywb_name,djh_col_name,rq_col_name,filter,source_cols,target_cols}
	private static CaseInsensitiveMap templates = new CaseInsensitiveMap();
	// 模板id -> ArrayList of {source_cols,target_cols}，每行生成一条凭证分录
	private static CaseInsensitiveMap subTemplates = new CaseInsensitiveMap();
	/**
	 * Keeps the ids in query order (by id), which decides which template findTemplateId returns
	 * first. Its emptiness is also the "not loaded" test.
	 */
	private static ArrayList templateIds = new ArrayList();

	private static void load() {
		String[] rs = QueryUtil.query("select id,title,ywb_name,djh_col_name,rq_col_name,filter,source_cols,target_cols from xt_ywzd_template order by id");
		// Eight columns per template row, and the array positions follow the select list.
		for (int i = 0; i + 7 < rs.length; i += 8) {
			String[] template = new String[8];
			for (int j = 0; j < 8; j++) {
				template[j] = rs[i + j].trim();
			}
			templates.put(template[0], template);
			// Every template gets an empty detail list up front, so detail rows whose fid matches
			// no template are skipped below.
			subTemplates.put(template[0], new ArrayList());
			templateIds.add(template[0]);
		}
		rs = QueryUtil.query("select fid,source_cols,target_cols from xt_ywzd_template_sub order by fid,id");
		for (int i = 0; i + 2 < rs.length; i += 3) {
			ArrayList subs = (ArrayList) subTemplates.get(rs[i]);
			if (subs != null) {
				subs.add(new String[] { rs[i + 1].trim(), rs[i + 2].trim() });
			}
		}
	}

	public static synchronized String[] getTemplate(String templateId) {
		// When xt_ywzd_template is empty, templateIds stays empty and every call queries the
		// database again.
		if (templateIds.isEmpty() || !AppConfig.statusFlag.equalsIgnoreCase("1")) {
			clearCache();
			load();
		}
		// An unknown id returns null.
		return (String[]) templates.get(templateId);
	}

	/**
	 * 业务表的第一个制单模板id，没有时返回空串
	 */
	public static synchronized String findTemplateId(String tableName) {
		// The lookup of "" only makes sure the cache is loaded.
		getTemplate("");
		for (int i = 0; i < templateIds.size(); i++) {
			String[] template = (String[]) templates.get((String) templateIds.get(i));
			// template[2] is the business table name.
			if (template[2].equalsIgnoreCase(tableName)) {
				return template[0];
			}
		}
		return "";
	}

	public static synchronized ArrayList getSubTemplates(String templateId) {
		getTemplate(templateId);
		ArrayList subs = (ArrayList) subTemplates.get(templateId);
		return subs == null ? new ArrayList() : subs;
	}

	/**
	 * 由模板取业务单据数据填写凭证的查询：[0] 主区一行，[1] 子区每个明细模板一行
	 */
	public static String[] buildQueries(BillForm sheet, String templateId, String billId) {
		String[] template = getTemplate(templateId);
		if (template == null) {
			return new String[0];
		}
		String where = " from " + template[2] + " where " + template[2] + ".id='" + TextUtils.escapeSingleQuote(billId) + "'";
		// A second query is built only when the form has sub areas, and only the first sub area is
		// filled.
		String[] queries = new String[sheet.subAreas.length > 0 ? 2 : 1];
		queries[0] = "select " + selectList(sheet.mainArea, template[6], template[7]) + where;
		if (queries.length > 1) {
			ArrayList subs = getSubTemplates(templateId);
			String sql = "";
			for (int i = 0; i < subs.size(); i++) {
				String[] sub = (String[]) subs.get(i);
				// Each detail template adds one select, joined with union all, and each select
				// gives the voucher lines for the bill row.
				sql += (i > 0 ? " union all " : "") + "select " + selectList(sheet.subAreas[0], sub[0], sub[1]) + where;
			}
			// With no detail templates, a query that returns no rows still gives the sub area's
			// column layout.
			queries[1] = sql.length() > 0 ? sql : "select " + sheet.subAreas[0].selectFields() + " from cw_jzpz_sub where 1<>1";
		}
		return queries;
	}

	/**
	 * 按区中录入项的顺序给出选择列：模板中有的目标列取对应的来源列，其余取录入项的当前值
	 */
	static String selectList(SubBillArea area, String sourceCols, String targetCols) {
		String[] sources = TextUtils.splitTrimmed(sourceCols, ",");
		String[] targets = TextUtils.splitTrimmed(targetCols, ",");
		String select = "";
		for (int i = 0; i < area.items.length; i++) {
			// The default is the item's current value as a quoted literal, with null taken as
			// empty.
			String column = "'" + TextUtils.escapeSingleQuote(area.items[i].value == null ? "" : area.items[i].value) + "'";
			// Source and target names pair by position, and extra names in the longer list are
			// ignored. With sources "a.je,a.rq" and targets "jfje,rq", the item JFJE selects a.je.
			for (int j = 0; j < targets.length && j < sources.length; j++) {
				if (targets[j].equalsIgnoreCase(area.items[i].tableColName)) {
					column = sources[j];
					break;
				}
			}
			select += (i > 0 ? "," : "") + column;
		}
		return select;
	}

	/**
	 * 重建 view_ywzd_bill：各模板的业务表中可以制单的单据（模板id、标题、单据id、单据号、日期）
	 */
	public static void rebuildView() {
		clearCache();
		getTemplate("");
		String sql = "";
		for (int i = 0; i < templateIds.size(); i++) {
			String[] t = (String[]) templates.get((String) templateIds.get(i));
			// Each template contributes one select giving template id, title, bill id, number and
			// date, filtered by its filter when set.
			sql += (sql.length() > 0 ? " union all " : "") + "select '" + TextUtils.escapeSingleQuote(t[0]) + "' template_id,'"
					+ TextUtils.escapeSingleQuote(t[1]) + "' title," + t[2] + ".id bill_id," + t[3] + " djh," + t[4] + " rq from " + t[2]
					+ (TextUtils.isBlank(t[5]) ? "" : " where " + t[5]);
		}
		if (sql.length() == 0) {
			// With no templates the view is still created, with these columns and no rows.
			sql = "select '' template_id,'' title,'' bill_id,'' djh,'' rq where 1<>1";
		}
		// The old view is dropped first so that create view does not fail on an existing name.
		UpdateUtil.executeUpdate("if exists (select * from sysobjects where name='view_ywzd_bill') drop view view_ywzd_bill");
		UpdateUtil.executeUpdate("create view view_ywzd_bill as " + sql);
	}

	public static synchronized void clearCache() {
		// All three are cleared together, because templateIds being empty is what triggers the
		// next reload.
		templates.clear();
		subTemplates.clear();
		templateIds.clear();
	}
}

/*
 * Keeps the source-to-target table pairs from xt_triger_copy, reloading them whenever
 * AppConfig.statusFlag is not "1". resolveTriggers looks up the targets and the first
 * YwzdTemplateCache template for the source table, and returns SQL text for the caller to run.
 * That SQL deletes the target bill and its _sub rows and, unless the operation is a delete,
 * re-inserts them from the source row through the template's column lists.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 单据触发复制（xt_triger_copy）的缓存：来源表的单据新增、修改、删除时，按业务制单模板同步生成或删除目标表（记帐凭证）的单据。
 * 目标单据的主键为 来源表名_来源单据主键，子表为 目标表名_sub，以 fid 关联。
 */
public final class TriggerCache {

	// 来源表 -> ArrayList of 目标表
	private static CaseInsensitiveMap triggers = null;

	private static synchronized ArrayList getTargets(String tableName) {
		if (triggers == null || !AppConfig.statusFlag.equalsIgnoreCase("1")) {
			triggers = new CaseInsensitiveMap();
			String[] rs = QueryUtil.query("select source_table,target_table from xt_triger_copy order by id");
			// Values come in source/target pairs, and a trailing odd value is skipped. Several
			// rows for one source append their targets in id order.
			for (int i = 0; i + 1 < rs.length; i += 2) {
				ArrayList targets = (ArrayList) triggers.get(rs[i]);
				if (targets == null) {
					targets = new ArrayList();
					triggers.put(rs[i], targets);
				}
				targets.add(rs[i + 1].trim());
			}
		}
		ArrayList targets = (ArrayList) triggers.get(tableName);
		// A table with no targets gets a fresh empty list, so callers can test isEmpty without a
		// null check. A table with targets gets the cached list itself.
		return targets == null ? new ArrayList() : targets;
	}

	/**
	 * @param operType "0" 新增，"1" 修改，"2" 删除
	 * @return [0] 需要附加执行的SQL，[1] 受影响的目标表名，[2] 目标单据主键（用于记录日志）
	 */
	public static String[] resolveTriggers(String tableName, String operType, String id, BillForm form, HttpServletRequest request) {
		String[] result = { "", "", "" };
		ArrayList targets = getTargets(tableName);
		String templateId = YwzdTemplateCache.findTemplateId(tableName);
		// Without targets, a template for the table or a bill id there is nothing to copy, and all
		// three result strings stay empty.
		if (targets.isEmpty() || TextUtils.isBlank(templateId) || TextUtils.isBlank(id)) {
			return result;
		}
		String[] template = YwzdTemplateCache.getTemplate(templateId);
		String sourceId = TextUtils.escapeSingleQuote(id);
		String targetId = TextUtils.escapeSingleQuote(tableName + "_" + id);
		// template[5] is the template's filter. When it is set, a source row that fails the filter
		// makes the inserts select nothing, and the target bill stays deleted.
		String where = " from " + tableName + " where " + tableName + ".id='" + sourceId + "'"
				+ (TextUtils.isBlank(template[5]) ? "" : " and (" + template[5] + ")");
		String sql = "";
		for (int t = 0; t < targets.size(); t++) {
			String target = (String) targets.get(t);
			// The sub rows and then the header are deleted first for every operation, so a
			// modification replaces the earlier copy and a delete ("2") leaves nothing.
			sql += " delete from " + target + "_sub where fid='" + targetId + "'\r\n";
			sql += " delete from " + target + " where id='" + targetId + "'\r\n";
			if (!operType.equals("2")) {
				// template[7] lists the target columns and template[6] the matching source
				// expressions, both placed after the fixed id column.
				sql += " insert into " + target + " (id," + template[7] + ") select '" + targetId + "'," + template[6] + where + "\r\n";
				ArrayList subs = YwzdTemplateCache.getSubTemplates(templateId);
				for (int i = 0; i < subs.size(); i++) {
					String[] sub = (String[]) subs.get(i);
					// Each sub-template gets the detail id targetId_i: source table sale with id
					// 12 gives sale_12_0, sale_12_1 and so on, all with fid sale_12.
					sql += " insert into " + target + "_sub (id,fid," + sub[1] + ") select '" + targetId + "_" + i + "','" + targetId + "',"
							+ sub[0] + where + "\r\n";
				}
			}
			// With several targets only the last one's name is left in result[1].
			result[1] = target;
			result[2] = tableName + "_" + id;
		}
		result[0] = sql;
		return result;
	}

	public static synchronized void clearTriggers() {
		triggers = null;
	}
}

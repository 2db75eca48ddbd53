/*
 * Helpers for warnings. List queries return a flat row-major array whose column order is
 * listDefine.columns, and the helpers pick values out of it by row and column name or fill <id>
 * placeholders. Bill changes and the scheduled run pass work to WarnDefine.generateWarnResults
 * with mode "2" or "4". Old xt_warn_result rows are deleted by date.
 */
package com.lf.lfbase.common;

import java.time.LocalDate;
import java.util.ArrayList;

import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 预警辅助：从预警查询结果中取值、填充提示模板，维护预警结果（xt_warn_result）
 */
public final class WarnHelper {

	// 列在列表定义中的序号，没有时返回 -1
	private static int columnIndex(ListPageBuilder listDefine, String colName) {
		for (int i = 0; i < listDefine.columns.size(); i++) {
			// The match uses the table column name, ignoring case, and the first matching column
			// wins.
			if (((ListItem) listDefine.columns.get(i)).tableColName.equalsIgnoreCase(colName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 取查询结果中第 rowIndex 行某字段的值
	 */
	public static String getFieldValue(ListPageBuilder listDefine, String[] values, int rowIndex, String colName) {
		int i = columnIndex(listDefine, colName);
		if (i < 0) {
			return "";
		}
		// The offset is row times column count plus the column index: with 5 columns, row 2 and
		// column 3 it reads values[13].
		return values[rowIndex * listDefine.columns.size() + i];
	}

	/**
	 * 取多个字段的值，逗号隔开并前后加逗号，如 ,a,b,
	 */
	public static String getValuesForFields(ListPageBuilder listDefine, String[] values, int rowIndex, String[] colNames) {
		// The leading comma stays even with no values, so an empty result is "," and values a,
		// blank, b give ",a,b,". This form lets callers search for ",x,".
		String result = ",";
		for (int i = 0; colNames != null && i < colNames.length; i++) {
			String value = getFieldValue(listDefine, values, rowIndex, colNames[i]);
			if (!TextUtils.isBlank(value)) {
				result += value + ",";
			}
		}
		return result;
	}

	/**
	 * 部门权限列的值（写入 xt_warn_result.bmids）
	 */
	public static String getGroupFieldValues(ListPageBuilder listDefine, String[] values, int rowIndex) {
		return getValuesForFields(listDefine, values, rowIndex, listDefine.qxBmCols);
	}

	/**
	 * 人员权限列的值（写入 xt_warn_result.ryids）
	 */
	public static String getFieldValues(ListPageBuilder listDefine, String[] values, int rowIndex) {
		return getValuesForFields(listDefine, values, rowIndex, listDefine.qxRyCols);
	}

	/**
	 * 把模板中的 <列id> 替换为该行对应列的值
	 */
	public static String fillPlaceholders(String template, ListPageBuilder listDefine, String[] values, int rowIndex) {
		if (TextUtils.isBlank(template)) {
			return "";
		}
		int columnCount = listDefine.columns.size();
		for (int i = 0; i < columnCount; i++) {
			ListItem item = (ListItem) listDefine.columns.get(i);
			// Placeholders use the column id, not its table column name. A placeholder whose id
			// matches no column is left as written.
			template = TextUtils.replaceAllOccurrences(template, "<" + item.id + ">", values[rowIndex * columnCount + i]);
		}
		return template;
	}

	/**
	 * 单据修改后：修改了预警定义中指定的字段时，重新生成该记录的预警
	 */
	public static void markWarnResults(BillForm oldForm, BillForm newForm, String table, String theKey) {
		// Without both versions of the bill there is nothing to compare, so no warnings are
		// regenerated.
		if (oldForm == null || newForm == null) {
			return;
		}
		ArrayList defines = WarnDefineCache.getReceiverDefinesByTable(table);
		for (int i = 0; i < defines.size(); i++) {
			WarnDefine sd = (WarnDefine) defines.get(i);
			// runDays is read here as a comma list of watched column names.
			String[] cols = TextUtils.splitTrimmed(sd.runDays, ",");
			boolean changed = false;
			// Items are compared by position, so both forms must list their main-area items in the
			// same order. The break ends the inner loop, and the !changed test ends the outer one
			// at the first changed watched column.
			for (int j = 0; j < newForm.mainArea.items.length && j < oldForm.mainArea.items.length && !changed; j++) {
				for (int k = 0; k < cols.length; k++) {
					if (newForm.mainArea.items[j].tableColName.equalsIgnoreCase(cols[k])
							&& !newForm.mainArea.items[j].value.equals(oldForm.mainArea.items[j].value)) {
						changed = true;
						break;
					}
				}
			}
			if (changed) {
				// Mode "2" regenerates only the record identified by theKey.
				sd.generateWarnResults("2", theKey);
			}
		}
	}

	/**
	 * 执行全部定时预警
	 */
	public static void resetWarnStatus() {
		// Each receiver definition runs in mode "4" with an empty key.
		ArrayList defines = WarnDefineCache.getReceiveDefines();
		for (int i = 0; i < defines.size(); i++) {
			((WarnDefine) defines.get(i)).generateWarnResults("4", "");
		}
	}

	/**
	 * 删除 months 个月以前的预警结果
	 */
	public static void deleteExpiredWarnResults(int months) {
		// LocalDate.toString gives yyyy-MM-dd, so rows whose yjrq string sorts before that date
		// are deleted. minusMonths clamps to the last valid day of the target month.
		String date = LocalDate.now().minusMonths(months).toString();
		UpdateUtil.executeUpdate("delete xt_warn_result where yjrq < '" + date + "'");
	}
}

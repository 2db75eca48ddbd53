/*
 * Drives a multi-level approval workflow for bill tables. The settings live in xt_wf_define, with
 * one header row per table, and in xt_wf_define_sub, with one row per level holding approvers,
 * departments and filters; pending work goes to xt_wf_bill and history to xt_wf_log. The page-data
 * and save methods read and write those settings. submitApproval and cancelApproval load them
 * through a static cache, check the bill's state and the caller's rights, and pick the next level
 * with findNextApprovers. Both build update, pending-row, log and notification statements into one
 * SQL text run by a single executeUpdate at the end. Approver and filter lists are stored wrapped
 * in commas, such as ",u1,u2,", so that whole entries can be matched with LIKE or indexOf.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.bill.TableCleaner;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 通用工作流工具
 */
public final class WorkflowHelper {
	/* 流程定义读取缓存 */
	private static final CaseInsensitiveMap defineCache = new CaseInsensitiveMap();

	/* 清空流程定义缓存 */
	public static void clearDefineCache() {
		// Empties the cache read by loadFlowDefine, so the next workflow call queries xt_wf_define
		// and xt_wf_define_sub again.
		defineCache.clear();
	}

	/** 加载流程定义 */
	private static FlowDefine loadFlowDefine(String tableName) {
		// A blank name yields null without touching the cache or the database.
		if (TextUtils.isBlank(tableName))
			return null;
		FlowDefine define = (FlowDefine) defineCache.get(tableName);
		// A cached definition is reused only while AppConfig.statusFlag is "1"; with any other
		// value every call queries both tables again. A cached null never short-circuits, because
		// only a non-null hit returns early.
		if (define != null && AppConfig.statusFlag.equalsIgnoreCase("1")) return define;
		define = null;
		// QueryUtil returns all result cells in one flat array, so with 13 selected columns
		// head[0..12] is the first matching row. Only head[1] and head[3..11] are copied;
		// is_enabled in head[2] and bz are not kept.
		String[] head = QueryUtil.query("select id,table_name,is_enabled,is_message,is_sms,is_email,"
				+ "message_template,sms_template,email_title_template,email_template,"
				+ "filter1_column,filter2_column,bz from xt_wf_define where table_name='" + tableName + "'");
		// When no header row exists, define stays null; that null is cached, and submitApproval
		// and cancelApproval then refuse the bill.
		if (head.length > 0) {
			define = new FlowDefine();
			define.table_name = head[1];
			define.is_message = head[3];
			define.is_sms = head[4];
			define.is_email = head[5];
			define.message_template = head[6];
			define.sms_template = head[7];
			define.email_title_template = head[8];
			define.email_template = head[9];
			define.filter1_column = head[10];
			define.filter2_column = head[11];
			// Level rows come back flat, 19 cells per row in the column order listed here, sorted
			// by level then id. findNextApprovers walks them in strides of 19 and relies on this
			// order to meet the lowest qualifying level first. The ids '0', '00' and '99' are
			// excluded.
			define.subRows = QueryUtil
					.query("select id,table_name,level,type,title,button,shr_id,shr_mc,shbm_id,shbm_mc,is_user_filter1,"
							+ "filter_value1,filter_value2,is_user_filter2,filter_value3,xt_filter,bz,isend,end_filter  from xt_wf_define_sub "
							+ "where table_name='" + head[1] + "' and id not in  ('0','00','99') order by level,id ");
		}
		// The result, null included, is stored under the trimmed name, while the lookup above uses
		// the name as passed.
		defineCache.put(tableName.trim(), define);
		return define;
	}

	/** 获取流程定义 */
	public static Object[] getApprovalPageData(HttpServletRequest request) {
		// Everything thrown in the try block, checked exceptions included, is rethrown unchanged
		// by sneakyThrow, so callers see the original exception type.
		try {
			// An unknown modul_id stops the request before any query runs.
			ModulRecord modul = ModulRegistry.getModul(request.getParameter("modul_id"));
			if (modul == null)
				throw new LFException("传入模块id参数不正确!");
			// is_db tells the page whether a header row exists: "1" makes saveFlowDefine update
			// it, "0" makes it insert a new one.
			String is_db = "1";
			String[] rows = QueryUtil.query("select id,table_name,is_enabled,is_message,is_sms,is_email,"
					+ "message_template,sms_template,email_title_template,email_template,"
					+ "filter1_column,filter2_column,bz from xt_wf_define where table_name='" + modul.formPage + "'");
			if (rows.length == 0) {
				is_db = "0";
				// With no stored header, a default row of the same 13 cells is built: the form
				// page as both id and table name, workflow disabled, on-screen messages on, SMS
				// and email off, and empty templates, filter columns and remark.
				rows = new String[13];
				rows[0] = modul.formPage;
				rows[1] = modul.formPage;
				rows[2] = "0";
				rows[3] = "1";
				rows[4] = "0";
				rows[5] = "0";
				rows[6] = "";
				rows[7] = "";
				rows[8] = "";
				rows[9] = "";
				rows[10] = "";
				rows[11] = "";
				rows[12] = "";
			}
			// Level rows are read for the same table whether or not a header exists, so an empty
			// array simply means no levels are defined yet.
			String[] rows2 = QueryUtil.query("select id,table_name,level,type,title,button,shr_id,shr_mc,shbm_id,shbm_mc,is_user_filter1,"
					+ "filter_value1,filter_value2,is_user_filter2,filter_value3,xt_filter,bz,isend,end_filter  from xt_wf_define_sub "
					+ "where table_name='" + modul.formPage + "' and id not in  ('0','00','99') order by level,id ");

			//获取流程过滤字段的描述和第二个流程过滤条件的option列表
			Object[] res = new Object[9];
			// The filter columns come from cells 10 and 11 of the first header row; their display
			// names label the two filter inputs on the page.
			TableDefine tableInfo = TableMetaHelper.getTableInfo(modul.formPage);
			TableDefine2 field1Def = tableInfo.getColumn(rows[10]);
			TableDefine2 field2Def = tableInfo.getColumn(rows[11]);
			// The result slots are: 0 the is_db flag, 1 the header cells, 2 the flat level cells,
			// 3 the table display name, 4 and 5 the filter column labels or null, 6 the day
			// options, 7 the department options, and 8 the filter-2 checkbox markup or null.
			res[0] = is_db; //是否从数据库
			res[1] = rows; //流程定义
			res[2] = rows2; //流程定义子表
			res[3] = TableMetaHelper.getDisplayName(modul.formPage); //表头(中文名)
			if (field1Def != null)
				res[4] = field1Def.displayName;
			else
				res[4] = null;
			if (field2Def != null)
				res[5] = field2Def.displayName;
			else
				res[5] = null;
			res[6] = buildDayOptions();
			//返回所有部门的列表
			res[7] = OptionSourceService.buildOptionListHtml("", "000", request, "", "1", "0", false);
			// Checkbox markup is built only when the second filter column resolved to a column
			// definition, because that definition's itemOptionSourceId supplies the choices.
			if (res[5] != null)
				res[8] = buildCheckboxes(field2Def.itemOptionSourceId);
			else
				res[8] = null;
			return res;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** 生成01-30号的Option列表 */
	private static String buildDayOptions() {
		// Produces thirty options, 01 through 30, each with the same value and text, zero-padded
		// below ten: i = 7 gives "07", and i = 12 gives "12".
		StringBuffer opt = new StringBuffer();
		for (int i = 1; i < 31; i++)
			opt.append("<option value=\"" + (i < 10 ? "0" + String.valueOf(i) : String.valueOf(i)) + "\">"
					+ (i < 10 ? "0" + String.valueOf(i) : String.valueOf(i)) + "</option>");
		return opt.toString();
	}

	/** 按照指定的数据源，生成多选框 */
	private static String buildCheckboxes(String optionSourceId) {
		// The option source is read as value and label pairs laid out one after another, so the
		// array length must be even.
		String[] options = OptionSourceService.getOptionItems(optionSourceId);
		StringBuffer opt = new StringBuffer();
		// Each pair becomes one checkbox whose value is the item value and whose visible text is
		// the label; the literal _name_ token stays in each tag as written.
		for (int i = 0; i < options.length; i += 2)
			opt.append("<input _name_ type=\"checkbox\" value=\"" + options[i] + "\"> " + options[i + 1]);
		return opt.toString();
	}

	/** 保存流程定义 */
	public static void saveFlowDefine(HttpServletRequest request) {
		// All statements go into one buffer and run in a single executeUpdate after the loop, so a
		// validation exception thrown while building the buffer leaves the tables as they were.
		try {
			StringBuffer sql = new StringBuffer();
			String is_db = request.getParameter("is_db");
			// A checkbox field counts as on whenever its parameter is present, whatever its value;
			// an absent parameter gives "0".
			String is_enabled = request.getParameter("is_enabled") == null ? "0" : "1";
			String table_name = request.getParameter("table_name");
			// sub_maxcount is the number of level rows the form posted; their parameters carry
			// suffixes 0 through sub_maxcount - 1.
			int sub_maxcount = TextUtils.parseIntSafe(request.getParameter("sub_maxcount"));
			String sub_level, sub_title;

			// For an existing definition, every old level row of the table is deleted first and
			// the posted rows are inserted fresh, so the saved levels replace the old ones rather
			// than merge with them.
			if (!is_db.equals("0"))
				sql.append(" delete from xt_wf_define_sub where table_name='" + table_name + "'");
			//记录各个序号对应的审核名称，相同序号的名称必须一样
			HashMap<String, String> levelTitles = new HashMap<String, String>();
			for (int i = 0; i < sub_maxcount; i++) {
				sub_level = request.getParameter("sub_level_" + i);
				sub_title = request.getParameter("sub_title_" + i);
				// Rows without a level or with a blank title are skipped entirely, so clearing a
				// title on the form drops that row.
				if (sub_level == null || TextUtils.isBlank(sub_title))
					continue;
				// The first title seen for a level wins, and a later row with the same level must
				// carry the same title, ignoring case. Example: level 10 titled 部门审核 twice passes,
				// but 部门审核 followed by 财务审核 throws before any SQL runs.
				if (levelTitles.containsKey(sub_level)) {
					if (!sub_title.equalsIgnoreCase(levelTitles.get(sub_level)))
						throw new LFException("相同的序号，对应的审核名称必须相同，序号【" + sub_level + "】出现了两个不同的名称：[" + sub_title + "]和["
								+ levelTitles.get(sub_level) + "]，请修改序号或修改审核名称！");
				} else {
					levelTitles.put(sub_level, sub_title);
				}
				// The type is fixed at 2, and the button caption copies the title.
				sql.append(" insert into xt_wf_define_sub "
						+ "(id,table_name,level,type,title,button,shr_id,shr_mc,shbm_id,shbm_mc,is_user_filter1,"
						+ "filter_value1,filter_value2,is_user_filter2,filter_value3,xt_filter,bz,isend,end_filter) values (");
				sql.append("'" + TextUtils.nextSequenceId() + "',");
				sql.append("'" + table_name + "',");
				sql.append("'" + sub_level + "',");
				sql.append("'2',");
				sql.append("'" + sub_title + "',");
				sql.append("'" + sub_title + "',");
				// sub_shr_count_i is how many approver slots row i posted; slots whose id
				// parameter is absent are skipped.
				int count = TextUtils.parseIntSafe(request.getParameter("sub_shr_count_" + i));
				// The lists start and end with a comma, so slots u1 and u2 give ",u1,u2,". That
				// way LIKE '%,id,%' matches whole ids only. Ids, names and departments are
				// appended in the same pass, keeping their positions aligned as findNextApprovers
				// and filterApprovers require.
				String sub_shr = ",", sub_shrmc = ",", sub_shbm = ",";
				for (int j = 0; j < count; j++)
					if (request.getParameter("sub_shr_" + i + "_" + j) != null) {
						sub_shr += request.getParameter("sub_shr_" + i + "_" + j) + ",";
						sub_shrmc += request.getParameter("sub_shrmc_" + i + "_" + j) + ",";
						sub_shbm += request.getParameter("sub_shbm_" + i + "_" + j) + ",";
					}
				sql.append("'" + sub_shr + "',");
				sql.append("'" + sub_shrmc + "',");
				sql.append("'" + sub_shbm + "',");
				// shbm_mc is stored empty.
				sql.append("'',");
				sql.append("'" + (request.getParameter("sub_is_user_filter1_" + i) == null ? "0" : "1") + "',");
				sql.append("'" + request.getParameter("sub_filter1_value1_" + i) + "',");
				sql.append("'" + request.getParameter("sub_filter1_value2_" + i) + "',");
				sql.append("'" + (request.getParameter("sub_is_user_filter2_" + i) == null ? "0" : "1") + "',");
				// The second filter's chosen values are joined and wrapped in commas, so a and b
				// become ",a,b,". This matches the ",value," tests used when approving.
				sql.append("'," + TextUtils.joinWithSeparator(request.getParameterValues("sub_filter2_value_" + i), ",")
						+ ",',");
				// xt_filter is stored empty, followed by the remark and empty isend and
				// end_filter.
				sql.append("'',");
				sql.append("'" + request.getParameter("sub_bz_" + i) + "','','')");
			}

			// When is_db is 0, a new header is inserted with a fresh sequence id. Otherwise only
			// the enable, message, SMS and email flags and the remark are updated, leaving the
			// templates and filter columns as stored.
			if (is_db.equals("0")) {//插入
				sql.append(" insert into xt_wf_define "
						+ "(id,table_name,is_enabled,is_message,is_sms,is_email,"
						+ "message_template,sms_template,email_title_template,email_template,"
						+ "filter1_column,filter2_column,bz) values (");
				sql.append("'" + TextUtils.nextSequenceId() + "',");
				sql.append("'" + table_name + "',");
				sql.append("'" + is_enabled + "',");
				sql.append("'" + (request.getParameter("is_message") == null ? "0" : "1") + "',");
				sql.append("'" + (request.getParameter("is_sms") == null ? "0" : "1") + "',");
				sql.append("'" + (request.getParameter("is_email") == null ? "0" : "1") + "',");
				// These six empty values fill message_template, sms_template,
				// email_title_template, email_template, filter1_column and filter2_column, in that
				// order.
				sql.append("'','','','','','',");
				sql.append("'" + request.getParameter("bz") + "')");
			} else {//更新
				sql.append(" update xt_wf_define set ");
				sql.append("is_enabled='" + is_enabled + "',");
				sql.append("is_message='" + (request.getParameter("is_message") == null ? "0" : "1") + "',");
				sql.append("is_sms='" + (request.getParameter("is_sms") == null ? "0" : "1") + "',");
				sql.append("is_email='" + (request.getParameter("is_email") == null ? "0" : "1") + "',");
				sql.append("bz='" + request.getParameter("bz") + "'");
				sql.append(" where table_name='" + table_name + "'");
			}
			UpdateUtil.executeUpdate(sql.toString());

			// After the write, the table metadata cache is cleared, TableCleaner processes the
			// business table with the flag true, and Serve reloads all, in that order.
			TableMetaHelper.clearCache();
			TableCleaner.cleanupTable(table_name, true);
			Serve.reloadAll();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * 找出下一级审核人，保存在返回数组中。
	 * @param flow 该单据的流程定义
	 * @param row 该单据的部门数据
	 * @return 下一级审核人，找不到时返回null，数组中各个数据代表意义如下：<br>
	 * 1、下一级的级别和名称；<br>
	 * 2、下一级的审核人数组；<br>
	 * 3、下一级的审核人名称数组；<br>
	 */
	private static String[][] findNextApprovers(FlowDefine flow, String[] row, String level,
			String filter1Value, String filter2Value) throws LFException {
		// Walks the level rows in their stored level, id order. Returns the first level above the
		// current one whose filters accept the bill and which keeps at least one approver after
		// department filtering. Null means no further level applies, which both callers treat as
		// final approval.
		String[][] res = new String[3][];
		// i is the start of one 19-cell row: +2 level, +4 title, +6 approver ids, +7 names, +8
		// departments, +10 to +12 the first filter's flag, minimum and maximum, +13 and +14 the
		// second filter's flag and value list. Levels compare as strings, so from level 10 a row
		// at 05 or 10 is skipped and one at 20 is examined. The first filter keeps min <= value <
		// max, with either bound optional: for bounds 1000 and 5000, a value of 3000 passes, while
		// 999 and 5000 are skipped.
		for (int i = 0; i < flow.subRows.length; i += 19) {
			//检查审核等级
			if (flow.subRows[i + 2].compareTo(level) <= 0)
				continue;
			//检查过滤器1
			if (flow.subRows[i + 10].equals("1") //启用了过滤1
					&& (
							(!flow.subRows[i + 11].equals("") //最小额度
							&& NumberFormatUtil.compare(flow.subRows[i + 11], filter1Value) > 0) ||
							(!flow.subRows[i + 12].equals("") //最大额度
							&& NumberFormatUtil.compare(flow.subRows[i + 12], filter1Value) <= 0) ))
				continue;
			//检查过滤器2
			if (flow.subRows[i + 13].equals("1")//启用了过滤2
					&& flow.subRows[i + 14].indexOf("," + filter2Value + ",") < 0)//过滤值是否符合要求之一
				continue;
			//检查是否有审核人。
			if (flow.subRows[i + 6].equals(""))
				continue;
			//按部门过滤审核人
			String[] shrs = TextUtils.splitTrimmed(flow.subRows[i + 6], ",");
			String[] shrmcs = TextUtils.splitTrimmed(flow.subRows[i + 7], ",");
			String[] shbms = TextUtils.splitTrimmed(flow.subRows[i + 8], ",");
			// Only the counts of ids and departments are compared. Names are read at the same
			// index as ids in filterApprovers, so the name list needs at least as many entries as
			// the id list.
			if (shrs.length != shbms.length)
				throw new LFException("第" + flow.subRows[i + 2] + "级【" + flow.subRows[i + 4]
						+ "】审核定义审核人和部门数量不匹配！");
			// The level code and title are set before filtering. If no approver survives, the loop
			// moves on, and a later qualifying level overwrites them.
			res[0] = new String[] { flow.subRows[i + 2], flow.subRows[i + 4] };
			// An approver is kept only when their department code is a prefix of one of the bill's
			// values from getQueryValues.
			String[][] filterRes = filterApprovers(shrs, shrmcs, shbms, row);
			res[1] = filterRes[0];
			res[2] = filterRes[1];
			if (filterRes[0] != null && filterRes[0].length != 0)
				return res;
		}
		// Reached when every remaining level is filtered out or has no matching approver.
		return null;
	}

	/**
	 * 检查是否有权限审核该级
	 * @param level 审核等级代码，00：提交
	 */
	private static void checkApprovePermission(FlowDefine flow, String[] row, String level,
			String filter1Value, String filter2Value, String shr_id) throws LFException {
		// A blank first-filter value becomes 0, so the numeric convert in the query has a number
		// to parse.
		if (filter1Value == null || filter1Value.equals(""))
			filter1Value = "0";
		// Selects the department lists of this table's rows at this level that meet three
		// conditions. The row names the user in its comma-wrapped shr_id. Its first filter is off,
		// unbounded, or accepts the value, with filter_value1 <= value < filter_value2 as in
		// findNextApprovers. Its second filter is off, empty, or contains ",value,". The top and
		// convert(numeric(19,8), ...) forms are SQL Server syntax.
		String[] sub_row = QueryUtil
				.query("select shbm_id from xt_wf_define_sub where level='"
						+ level
						+ "' and  table_name='"
						+ flow.table_name
						+ "' and  shr_id like '%,"
						+ shr_id
						+ ",%' "
						+
						//		is_user_filter1=""是否启用过滤器1,==1启用时,		filter_value1 过滤器1最小值
						//													   filter_value2 过滤器1最大值
						//审核条件：（filter_value1.isBlank && filter_value2.isBlank)||(filter_value1<=counterFilter1 ) || (filter_value2>counterFilter1||   filter_value1<counterFilter1<filter_value2)
						" and (is_user_filter1<>'1' or "
						+ " (is_user_filter1='1' and filter_value1='' and filter_value2='') or "
						+ " (is_user_filter1='1' and filter_value1<>''and filter_value2='' and filter_value1<=convert(numeric(19,8),'"
						+ filter1Value
						+ "')) or  "
						+ " (is_user_filter1='1' and filter_value1='' and  filter_value2<>'' and  filter_value2>convert(numeric(19,8),'"
						+ filter1Value
						+ "')) or  "
						+ " (is_user_filter1='1' and filter_value1<>'' and  filter_value2<>'' and filter_value1<=convert(numeric(19,8),'"
						+ filter1Value
						+ "') and filter_value2>convert(numeric(19,8),'"
						+ filter1Value
						+ "')) )  "
						+ "    and (is_user_filter2<>'1' or "
						+ "  (is_user_filter2='1' and filter_value3='') or (is_user_filter2='1' and filter_value3<>'' and filter_value3 like '%,"
						+ filter2Value + ",%'))  ");

		// No matching row means the user is not an approver for this level under these filter
		// values.
		if (sub_row.length == 0)
			throw new LFException("该用户对该单据没有该级别的审核权限，请检查审核定义！");
		//检查是否对应：审核人和部门匹配
		boolean match = false;
		// The user is accepted when any department from any matching row is a prefix of any bill
		// value; for example, department 001 matches bill value 001002. The break leaves only the
		// innermost loop, and match stays true once set.
		for (int i = 0; i < sub_row.length; i++) {
			String[] shbms = TextUtils.splitTrimmed(sub_row[i], ",");
			for (int j = 0; j < shbms.length; j++)
				for (int k = 0; k < row.length; k++)
					if (row[k].startsWith(shbms[j])) {
						match = true;
						break;
					}
		}
		if (!match)
			throw new LFException("该用户对该单据没有该级别的审核权限，请检查审核定义！");
	}

	/**
	 * 过滤出符合申办部门的所有审核人
	 * @param shbms 可用的审批部门
	 */
	private static String[][] filterApprovers(String[] shrs, String[] shrmcs, String[] shbms, String[] shbm_ids) {
		// Raw lists are filled in approver order and converted to String arrays at the end.
		ArrayList shrid_list = new ArrayList();
		ArrayList shrmc_list = new ArrayList();
		// For approver i, the bill values are scanned until one starts with shbms[i], and the
		// break keeps each approver once even when several values match. Example: departments 001
		// and 002 checked against bill value 001005 keep only the first approver.
		for (int i = 0; i < shrs.length; i++)
			for (int j = 0; j < shbm_ids.length; j++)
				if (shbm_ids[j].startsWith(shbms[i])) {
					shrid_list.add(shrs[i]);
					shrmc_list.add(shrmcs[i]);
					break;
				}
		// Element 0 holds the kept ids and element 1 their names, with the same length and order.
		return new String[][] { (String[]) shrid_list.toArray(new String[shrid_list.size()]),
				(String[]) shrmc_list.toArray(new String[shrmc_list.size()]) };
	}

	/**
	 * 提交一个审批
	 * @return returnAddress + "?modul_id=" + modulId + "&id=" + id
	 */
	public static String submitApproval(HttpServletRequest request) {
		// submit_state 00 is the first submission of a saved bill; any other value is the level
		// code being approved or rejected, and the shjg parameter carries the decision, with 1
		// meaning pass.
		try {
			String idValue = request.getParameter("id");
			String module_id = request.getParameter("modul_id");

			String submit_state = request.getParameter("submit_state");
			ModulRecord modul = new ModulRecord();
			modul = ModulRegistry.getModul(module_id);
			// The module target's form is loaded for this user and then filled with the bill's
			// stored data, so its main-area item values can be read below.
			BillForm form = FunctionAccessCache.getPageForUser(modul.target, request);
			String tableName = form.mainArea.tableName;

			LoginUser user = LoginUser.currentUser(request);
			String[] roleIds = LoginUser.getRoleIds(user.userId);
			// A user holding a role whose id is admin, ignoring case, skips the level permission
			// check.
			boolean isAdmin = false;
			for (int i = 0; i < roleIds.length; i++)
				if (roleIds[i].equalsIgnoreCase("admin"))
					isAdmin = true;
			String[][] data = QueryItem.queryBillDataFromRequest(form, request);
			// The form is filled only when the request's query returned at least one row with
			// cells.
			if (data.length > 0 && data[0].length > 0)
				form.fillRecords(data);
			//表名称
			TableDefine tableInfo = TableMetaHelper.getTableInfo(tableName);

			// A definition must exist for the table; without a header row the step fails before
			// any SQL is built.
			FlowDefine flow = loadFlowDefine(tableName);

			if (flow == null)
				throw new LFException("找不到该单据的多级审核定义信息！");

			// noFieldName is the column holding the bill number, which is used in the pending rows
			// and the messages.
			String noFieldName = BillRelationCache.findNoItemColumn(form.mainArea.tableName);

			String state = null, shzt = "", enabled = "", tjr = "", djh = "";
			String filter1Value = "", filter2Value = "";
			String[][] approvers;
			int i;
			// Each item is tested against the names in this order, and only the first matching
			// branch takes it. A filter column that is also named shzt or enabled therefore feeds
			// only the filter value.
			for (i = 0; i < form.mainArea.items.length; i++)
				if (form.mainArea.items[i].tableColName.equalsIgnoreCase("xt_wf_state"))
					state = form.mainArea.items[i].value;//记录状态
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase(flow.filter1_column))
					filter1Value = form.mainArea.items[i].value;//返回过滤值1
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase(flow.filter2_column))
					filter2Value = form.mainArea.items[i].value;//返回过滤值2
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase("shzt"))
					shzt = form.mainArea.items[i].value;//审核状态
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase("enabled"))
					enabled = form.mainArea.items[i].value;//是否启用
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase("xt_wf_tjr"))
					tjr = form.mainArea.items[i].value;//提交人id
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase(noFieldName))
					djh = form.mainArea.items[i].value;//单据号

			// row holds the bill's query values, against which the approvers' department prefixes
			// are tested, both in the permission check and when choosing the next approvers.
			String[] row = form.getQueryValues();

			// Submission needs the bill enabled, not finally approved, and in state empty, 98 or
			// 99. Cancelling a submission writes 98, and a rejection writes 99.
			if (submit_state.equals("00")) {//该单据提交一次，要求：启用，未审核，记录状态为空、98或99
				if (!enabled.equals("1") || shzt.equals("1") //启用， 未审核
						|| !(state.equals("99") || state.equals("98") || state.equals("")))//保存，退回
					throw new LFException("该单据状态不正确，不能提交！");
			} else {//该单据审核一次；要求：启用，未审核
				// An approval step only requires the bill to be enabled and not finally approved.
				if (!enabled.equals("1") || shzt.equals("1"))//启用， 未审核
					throw new LFException("该单据状态不正确，审核！");
				QueryUtil
						.query("select top 1 next_level,next_title from xt_wf_log  where table_name='"
								+ tableName
								+ "' and data_id='"
								+ idValue
								+ "' order by shrq desc,shsj desc ");
			}
			//检查审核权限，是否可以对当前单据签批
			if (!isAdmin && !submit_state.equals("00"))
				checkApprovePermission(flow, row, submit_state, filter1Value, filter2Value, user.userId);
			// Every change is collected in this buffer. The bill's existing pending row is removed
			// first, so at most one new pending row, for the next level or the rejection, is
			// inserted below.
			StringBuffer sql = new StringBuffer();
			sql.append(" delete from xt_wf_bill where table_name='" + tableName + "' and data_id='" + idValue + "' \r\n");
			String[] tit;
			// The level title names the step in logs and messages. Submission uses the fixed title
			// 提交, and an undefined level code stops the step.
			if (submit_state.equals("00"))//提交
				tit = new String[] { "提交" };
			else {//审核
				tit = QueryUtil.query("select title from xt_wf_define_sub where table_name='" + tableName
						+ "' and level='" + submit_state + "'");
				if (tit.length == 0)
					throw new LFException("无法找到该级别" + submit_state + "的级别定义信息！");
			}
			String submit_ok;
			// Submission always passes; an approval takes its decision from the shjg parameter.
			if (submit_state.equals("00"))//提交，只能通过；审核可以不通过
				submit_ok = "1";
			else
				submit_ok = request.getParameter("shjg");

			if (submit_ok.equals("1")) {//true：审核通过

				//处理审核记录
				if (submit_state.equals("00")) {
					// Submission sets state 00 and records the user id, user.allowedIp, the date
					// and the time in the xt_wf_tj* columns.
					sql.append(" update  "
							+ tableName
							+ " set xt_wf_state = '00',"
							+ "xt_wf_tjr='"
							+ user.userId
							+ "',"
							+ "xt_wf_tjbm='"
							+ user.allowedIp
							+ "',"
							+ "xt_wf_tjrq='"
							+ TextUtils.today()
							+ "',xt_wf_tjsj='"
							+ TextUtils.currentTime()
							+ "'"
							+ " where "
							+ form.mainArea.pkColumnName
							+ "='"
							+ idValue
							+ "'  \r\n");
					tjr=user.userId;
				} else {
					// An approval writes per-level columns whose names end in the level code;
					// level 10, for example, sets xt_wf_shjg_10, xt_wf_shyj_10 and the rest. The
					// business table therefore needs that set of columns for every level it uses.
					// The opinion text has its quotes escaped.
					sql.append(" update  "
							+ tableName
							+ " set xt_wf_state = '"
							+ submit_state
							+ "',"
							+ "xt_wf_shjg_"
							+ submit_state
							+ "='"
							+ request.getParameter("shjg")
							+ "',"
							+ "xt_wf_shyj_"
							+ submit_state
							+ "='"
							+ TextUtils.escapeSingleQuote(request.getParameter("shyj"))
							+ "',"
							+ "xt_wf_shr_"
							+ submit_state
							+ "='"
							+ user.userId
							+ "',"
							+ "xt_wf_shbm_"
							+ submit_state
							+ "='"
							+ user.allowedIp
							+ "',"
							+ "xt_wf_shrq_"
							+ submit_state
							+ "='"
							+ TextUtils.today()
							+ "',xt_wf_shsj_"
							+ submit_state
							+ "='"
							+ TextUtils.currentTime()
							+ "'"
							+ " where "
							+ form.mainArea.pkColumnName
							+ "='"
							+ idValue
							+ "'  \r\n");
				}

				//处理待审单
				approvers = findNextApprovers(flow, row, submit_state, filter1Value, filter2Value);//找下一个审核人的Id

				// No further level means final approval: shzt becomes 1, with the current user and
				// today's date as approver.
				if (approvers == null) {//没有下一个审核
					sql.append(" update  "
							+ tableName
							+ " set shzt = '1',"
							+ "shr='"
							+ user.userId
							+ "',"
							+ "shrq='"
							+ TextUtils.today()
							+ "'"
							+ " where "
							+ form.mainArea.pkColumnName
							+ "='"
							+ idValue
							+ "'  \r\n");
				} else {
					// Adds a pending row for the next level's approvers. Ids are stored as
					// ",u1,u2," for the LIKE in getPendingBills and names as 【A】【B】; the tjr
					// columns hold the current operator.
					if (approvers[1].length > 0) {//有下一个审核
						sql
								.append(" insert into  xt_wf_bill (id,table_name,table_title,data_id,djh,level,level_title,"
										+ "shrs,shmcs,tjr,tjbm,tjrq,tjsj,is_enabled"
										+ ") values (");
						sql.append("'" + TextUtils.nextSequenceId() + "',");
						sql.append("'" + tableName + "',");
						sql.append("'" + tableInfo.displayName + "',");
						sql.append("'" + idValue + "',");
						sql.append("'" + djh + "',");
						sql.append("'" + approvers[0][0] + "',");
						sql.append("'" + approvers[0][1] + "',");
						sql.append("'," + TextUtils.joinWithSeparator(approvers[1], ",") + ",',");
						sql.append("'【" + TextUtils.joinWithSeparator(approvers[2], "】【") + "】',");
						sql.append("'" + user.userId + "',");
						sql.append("'" + user.allowedIp + "',");
						sql.append("'" + TextUtils.today() + "',");
						sql.append("'" + TextUtils.currentTime() + "','1')  \r\n");
					}
				}

				//处理日志
				sql.append(" insert into  xt_wf_log (id,table_name,table_title,data_id,"
						+ "level,level_title,type,shjg,shyj,shr,shbm,shrq,shsj,"
						+ "next_level,next_title) values (");
				// The log row records this level, its title, the decision and opinion, and the
				// next level's code and title. After the final step it records an empty level with
				// 已终审. cancelApproval later searches these rows by level and by next_level.
				sql.append("'" + TextUtils.nextSequenceId() + "',");
				sql.append("'" + tableName + "',");
				sql.append("'" + tableInfo.displayName + "',");
				sql.append("'" + idValue + "',");
				sql.append("'" + submit_state + "',");
				sql.append("'" + tit[0] + "',");
				sql.append("'1',");
				// Submission logs decision 1 and the text 提交 in place of an opinion.
				if (submit_state.equals("00")) {
					sql.append("'1',");
					sql.append("'提交',");
				} else {
					sql.append("'" + request.getParameter("shjg") + "',");
					sql.append("'" + TextUtils.escapeSingleQuote(request.getParameter("shyj")) + "',");
				}
				sql.append("'" + user.userId + "',");
				sql.append("'" + user.allowedIp + "',");
				sql.append("'" + TextUtils.today() + "',");
				sql.append("'" + TextUtils.currentTime() + "',");
				if (approvers == null) {//没有下一个审核
					sql.append("'',");
					sql.append("'已终审')  \r\n");
				} else {
					sql.append("'" + approvers[0][0] + "',");
					sql.append("'" + approvers[0][1] + "')  \r\n");
				}

				//处理信息

				//该单据合格，通知单据提交人。
				if ((!submit_state.equals("00")) && !tjr.equals(user.userId)) {
					// The submitter is told about each passed approval step, but not about their
					// own submission, and not when they approved the step themselves.
					String o_msg_alert;
					// Each channel has its own flag. An empty template falls back to a fixed
					// sentence; otherwise [table], [djh] and [level] are replaced by the table
					// display name, the bill number and the passed level's title.
					if (flow.is_message.equals("1")) {
						if (flow.message_template.equals(""))
							o_msg_alert = "您提交的【" + tableInfo.displayName + "】【" + djh + "】已经通过【" + tit[0] + "】。";
						else {
							o_msg_alert = TextUtils.replaceAllOccurrences(flow.message_template, "[table]",
									tableInfo.displayName);
							o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[djh]", djh);
							o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[level]", tit[0]);
						}
						//弹屏信息作各人信息
						sql.append(buildAlertInsertSql(o_msg_alert, tjr) + " \r\n");
					}
					if (flow.is_sms.equals("1")) {
						String o_msg_sms;
						if (flow.sms_template.equals(""))
							o_msg_sms = "您提交的【" + tableInfo.displayName + "】【" + djh + "】已经通过【" + tit[0] + "】。";
						else {
							o_msg_sms = TextUtils.replaceAllOccurrences(flow.sms_template, "[table]", tableInfo.displayName);
							o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[djh]", djh);
							o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[level]", tit[0]);
						}

						//短信提醒信息写入
						sql.append(buildSmsInsertSql(o_msg_sms, tjr) + " \r\n");
					}
					if (flow.is_email.equals("1")) {
						// The email title defaults to 审核通过通知 unless a title template is set, in
						// which case that template is used as stored.
						String o_msg_title = "审核通过通知";
						String o_msg_content;
						if (!flow.email_title_template.equals(""))
							o_msg_title = flow.email_title_template;
						if (flow.email_template.equals(""))
							o_msg_content = "您提交的【" + tableInfo.displayName + "】【" + djh + "】已经通过【" + tit[0] + "】。";
						else {
							o_msg_content = TextUtils.replaceAllOccurrences(flow.email_template, "[table]",
									tableInfo.displayName);
							o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[djh]", djh);
							o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[level]", tit[0]);
						}
						//邮件写入
						sql.append(buildEmailInsertSql(o_msg_title, o_msg_content, tjr) + " \r\n");
					}

				}
				//下级审核人的信息
				if (approvers != null) {

					// Every next-level approver except the operator gets the same channels, and
					// the shared templates now receive the next level's title for [level].
					for (i = 0; i < approvers[1].length; i++) {
						if (approvers[1][i].equals(user.userId))//不通知操作人本人
							continue;
						if (flow.is_message.equals("1")) {
							String o_msg_alert;
							if (flow.message_template.equals(""))
								o_msg_alert = "您收到一张【" + tableInfo.displayName + "】【" + djh + "】，等待【" + approvers[0][1]
										+ "】。";
							else {
								o_msg_alert = TextUtils
										.replaceAllOccurrences(flow.message_template, "[table]", tableInfo.displayName);
								o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[djh]", djh);
								o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[level]", approvers[0][1]);
							}
							sql.append(buildAlertInsertSql(o_msg_alert, approvers[1][i]) + " \r\n");
						}
						if (flow.is_sms.equals("1")) {
							String o_msg_sms;
							if (flow.sms_template.equals(""))
								o_msg_sms = "您收到一张【" + tableInfo.displayName + "】【" + djh + "】，等待【" + approvers[0][1]
										+ "】。";
							else {
								o_msg_sms = TextUtils.replaceAllOccurrences(flow.sms_template, "[table]",
										tableInfo.displayName);
								o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[djh]", djh);
								o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[level]", approvers[0][1]);
							}
							sql.append(buildSmsInsertSql(o_msg_sms, approvers[1][i]) + " \r\n");
						}
						if (flow.is_email.equals("1")) {
							String o_msg_title = "待审核通知";
							String o_msg_content;
							if (!flow.email_title_template.equals(""))
								o_msg_title = flow.email_title_template;
							if (flow.email_template.equals(""))
								o_msg_content = "您收到一张【" + tableInfo.displayName + "】【" + djh + "】，等待【" + approvers[0][1]
										+ "】。";
							else {
								o_msg_content = TextUtils.replaceAllOccurrences(flow.email_template, "[table]",
										tableInfo.displayName);
								o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[djh]", djh);
								o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[level]", approvers[0][1]);
							}
							sql.append(buildEmailInsertSql(o_msg_title, o_msg_content, approvers[1][i]) + " \r\n");
						}
					}
				}
			} else {//false：不通过，退回，记日志，通知提交人
				//状态，审批及记录退
				sql.append(" update  "
						+ tableName
						+ " set xt_wf_state = '99',"
						+ "xt_wf_shjg_"
						+ submit_state
						+ "='"
						+ request.getParameter("shjg")
						+ "',"
						+ "xt_wf_shyj_"
						+ submit_state
						+ "='"
						+ TextUtils.escapeSingleQuote(request.getParameter("shyj"))
						+ "',"
						+ "xt_wf_shr_"
						+ submit_state
						+ "='"
						+ user.userId
						+ "',"
						+ "xt_wf_shbm_"
						+ submit_state
						+ "='"
						+ user.allowedIp
						+ "',"
						+ "xt_wf_shrq_"
						+ submit_state
						+ "='"
						+ TextUtils.today()
						+ "',xt_wf_shsj_"
						+ submit_state
						+ "='"
						+ TextUtils.currentTime()
						+ "'"
						+ " where "
						+ form.mainArea.pkColumnName
						+ "='"
						+ idValue
						+ "'  \r\n");

				//待审单
				sql
						.append(" insert into  xt_wf_bill (id,table_name,table_title,data_id,djh,level,level_title,shrs,"
								+ "shmcs,tjr,tjbm,tjrq,tjsj,is_enabled ) values (");
				// After the update sets state 99 and fills the per-level columns, a pending row is
				// added at level 99. Its title is the failed step's title plus 未通过, and it is
				// addressed only to the submitter as ",tjr,", so it shows in their own pending
				// list.
				sql.append("'" + TextUtils.nextSequenceId() + "',");
				sql.append("'" + tableName + "',");
				sql.append("'" + tableInfo.displayName + "',");
				sql.append("'" + idValue + "',");
				sql.append("'" + djh + "',");
				sql.append("'99',");
				sql.append("'" + tit[0] + "未通过',");
				sql.append("'," + tjr + ",',");
				sql.append("'',");
				sql.append("'" + user.userId + "',");
				sql.append("'" + user.allowedIp + "',");
				sql.append("'" + TextUtils.today() + "',");
				sql.append("'" + TextUtils.currentTime() + "','1')");

				//日志 
				sql.append(" insert into  xt_wf_log (id,table_name,table_title,data_id,"
						+ "level,level_title,type,shjg,shyj,shr,shbm,shrq,shsj,"
						+ "next_level,next_title) values (");
				// This log row names 00 and 提交 as the next step, marking that the bill goes back
				// to submission.
				sql.append("'" + TextUtils.nextSequenceId() + "',");
				sql.append("'" + tableName + "',");
				sql.append("'" + tableInfo.displayName + "',");
				sql.append("'" + idValue + "',");
				sql.append("'" + submit_state + "',");
				sql.append("'" + tit[0] + "',");
				sql.append("'1',");
				sql.append("'" + request.getParameter("shjg") + "',");
				sql.append("'" + TextUtils.escapeSingleQuote(request.getParameter("shyj")) + "',");
				sql.append("'" + user.userId + "',");
				sql.append("'" + user.allowedIp + "',");
				sql.append("'" + TextUtils.today() + "',");
				sql.append("'" + TextUtils.currentTime() + "',");
				sql.append("'00',");
				sql.append("'提交') \r\n");

				//消息 
				String o_msg_alert, o_msg_sms;
				// Rejection notices go to the submitter on every enabled channel, including when
				// the submitter rejected the bill themselves.
				if (flow.is_message.equals("1")) {
					if (flow.message_template.equals(""))
						o_msg_alert = "您提交的【" + tableInfo.displayName + "】【" + djh + "】未通过【" + tit[0] + "】。";
					else {
						o_msg_alert = TextUtils
								.replaceAllOccurrences(flow.message_template, "[table]", tableInfo.displayName);
						o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[djh]", djh);
						o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[level]", tit[0]);
					}
					//弹屏信息作各人信息
					sql.append(buildAlertInsertSql(o_msg_alert, tjr) + " \r\n");
				}
				if (flow.is_sms.equals("1")) {
					if (flow.sms_template.equals(""))
						o_msg_sms = "您提交的【" + tableInfo.displayName + "】【" + djh + "】未通过【" + tit[0] + "】。";
					else {
						o_msg_sms = TextUtils.replaceAllOccurrences(flow.sms_template, "[table]", tableInfo.displayName);
						o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[djh]", djh);
						o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[level]", tit[0]);
					}

					//短信提醒信息写入
					sql.append(buildSmsInsertSql(o_msg_sms, tjr) + " \r\n");
				}
				if (flow.is_email.equals("1")) {
					// The email title defaults to 未通过审核通知 unless a title template is set.
					String o_msg_title = "未通过审核通知";
					String o_msg_content;
					if (!flow.email_title_template.equals(""))
						o_msg_title = flow.email_title_template;
					if (flow.email_template.equals(""))
						o_msg_content = "您提交的【" + tableInfo.displayName + "】【" + djh + "】未通过【" + tit[0] + "】。";
					else {
						o_msg_content = TextUtils.replaceAllOccurrences(flow.email_template, "[table]",
								tableInfo.displayName);
						o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[djh]", djh);
						o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[level]", tit[0]);
					}
					//邮件写入
					sql.append(buildEmailInsertSql(o_msg_title, o_msg_content, tjr) + " \r\n");
				}
			}//end: 退回

			// The whole batch runs in one call; nothing is written before this point.
			UpdateUtil.executeUpdate(sql.toString());

			// The redirect target of the module, carrying the module id and the bill id.
			return modul.returnAddress + "?modul_id=" + modul.modulId + "&id=" + idValue;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** 提交一个审批
	 ** 该提交是要取消上一次的审批。
	 ** return returnAddress + "?modul_id=" + modulId + "&id=" + id
	 */
	public static String cancelApproval(HttpServletRequest request) {
		// Undoes the bill's latest step, either the submission (00) or the approval at level
		// submit_state. It moves the state back and rebuilds the pending row.
		try {
			String idValue = request.getParameter("id");
			String module_id = request.getParameter("modul_id");

			String submit_state = request.getParameter("submit_state");

			// Codes compare as strings, so 00 through 96 are accepted and 97, 98 and 99 are
			// refused; 10 passes, while 98 fails.
			if (submit_state.compareTo("00") < 0 || submit_state.compareTo("96") > 0)
				throw new LFException("参数状态不对，不能取消审核！");

			ModulRecord modul = new ModulRecord();
			modul = ModulRegistry.getModul(module_id);
			BillForm form = FunctionAccessCache.getPageForUser(modul.target, request);
			LoginUser user = LoginUser.currentUser(request);
			String tableName = form.mainArea.tableName;
			String[] roleIds = LoginUser.getRoleIds(user.userId);
			boolean isAdmin = false;
			for (int i = 0; i < roleIds.length; i++)
				if (roleIds[i].equalsIgnoreCase("admin"))
					isAdmin = true;
			String[][] data = QueryItem.queryBillDataFromRequest(form, request);
			if (data.length > 0 && data[0].length > 0)
				form.fillRecords(data);
			//表名称
			TableDefine tableInfo = TableMetaHelper.getTableInfo(tableName);
			FlowDefine flow = loadFlowDefine(tableName);

			if (flow == null)
				throw new LFException("找不到该单据的多级审核定义信息！");

			String noFieldName = BillRelationCache.findNoItemColumn(form.mainArea.tableName);

			String state = null, shzt = "", enabled = "", tjr = "", djh = "";
			String filter1Value = "", filter2Value = "";
			String[][] approvers = null;
			int i;
			for (i = 0; i < form.mainArea.items.length; i++)
				if (form.mainArea.items[i].tableColName.equalsIgnoreCase("xt_wf_state"))
					state = form.mainArea.items[i].value;//记录状态
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase(flow.filter1_column))
					filter1Value = form.mainArea.items[i].value;//返回过滤值1
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase(flow.filter2_column))
					filter2Value = form.mainArea.items[i].value;//返回过滤值2
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase("shzt"))
					shzt = form.mainArea.items[i].value;//审核状态
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase("enabled"))
					enabled = form.mainArea.items[i].value;//是否启用
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase("xt_wf_tjr"))
					tjr = form.mainArea.items[i].value;//提交人id
				else if (form.mainArea.items[i].tableColName.equalsIgnoreCase(noFieldName))
					djh = form.mainArea.items[i].value;//单据号

			// Only the step that produced the current state can be cancelled: with state 20, a
			// request to cancel 10 is refused.
			if (!submit_state.equals(state))
				throw new LFException("单据的状态和传入的取消状态，不能取消审核！");
			if (!enabled.equals("1"))//未启用
				throw new LFException("该单据被禁用，不能取消审核！");
			String[] tit;
			if (submit_state.equals("00"))//提交
				tit = new String[] { "提交" };
			else {
				tit = QueryUtil.query("select title from xt_wf_define_sub where table_name='" + tableName
						+ "' and level='" + submit_state + "'");
				if (tit.length == 0)
					throw new LFException("无法找到该级别" + submit_state + "的级别定义信息！");
			}
			StringBuffer sql = new StringBuffer();
			String[] row = form.getQueryValues();
			String[] shz = null;//转入该级别的上一条审核日志
			String[] prevRows2;//该级别最近一次通过的审核日志
			// The latest passing log at this level supplies the approver in cell 2; only that user
			// or an admin may cancel the step.
			if ((prevRows2 = QueryUtil
					.query("select top 1 level,level_title,shr,next_level from xt_wf_log  where table_name='"
							+ tableName
							+ "' and data_id='"
							+ idValue
							+ "' and level='"
							+ submit_state
							+ "' and shjg='1' order by shrq desc,shsj desc ")).length == 0)
				throw new LFException("在审核日志中无法找到该单据对应的记录，不能取消！");
			if (!(isAdmin || prevRows2[2].equals(user.userId)))
				throw new LFException("不是管理员，也不是本人，不能取消！");

			// The pending row is dropped, and for approval levels a new one is built below.
			sql.append(" delete from xt_wf_bill where table_name='" + tableName + "' and data_id='" + idValue + "' \r\n");

			if (!submit_state.equals("00")) {//不是提交
				// The latest passing log whose next_level is this level identifies the step before
				// it, and shz[0] is that step's level. Example: with logs 00→10 and 10→20,
				// cancelling 20 finds the 10 row, so the state returns to 10 and level 20's
				// approvers are looked up again.
				if ((shz = QueryUtil
						.query("select top 1 level,level_title,shr from xt_wf_log  where table_name='" + tableName
								+ "' and data_id='" + idValue + "' and next_level='" + submit_state
								+ "' and shjg='1' order by shrq desc,shsj desc ")).length == 0)
					throw new LFException("在审核日志中无法找到该单据对应的记录，不能取消审核！");
			}
			String tmpStr = "";
			// A finally approved bill also has its final-approval fields cleared.
			if (shzt.equals("1")) {//已审核
				tmpStr = " shzt='0', shr='',shrq='',";
			}
			//处理审核记录
			if (submit_state.equals("00")) {
				// Cancelling the submission sets state 98, which submitApproval accepts for
				// resubmission, and clears the submitter fields.
				sql.append(" update  "
						+ tableName
						+ " set "
						+ tmpStr
						+ " xt_wf_state = '98',"
						+ "xt_wf_tjr='',xt_wf_tjbm='',"
						+ "xt_wf_tjrq='',xt_wf_tjsj=''"
						+ " where "
						+ form.mainArea.pkColumnName
						+ "='" + idValue
						+ "' \r\n");
				// tjr now names the operator; notices that read it are skipped when the submission
				// is cancelled.
				tjr=user.userId;
			} else {
				// The state returns to the previous step, and this level's per-level columns are
				// emptied.
				sql.append(" update  "
						+ tableName
						+ " set "
						+ tmpStr
						+ " xt_wf_state = '"
						+ shz[0]
						+ "',"
						+ "xt_wf_shjg_"
						+ submit_state
						+ "='',"
						+ "xt_wf_shyj_"
						+ submit_state
						+ "='',"
						+ "xt_wf_shr_"
						+ submit_state
						+ "='',"
						+ "xt_wf_shbm_"
						+ submit_state
						+ "='',"
						+ "xt_wf_shrq_"
						+ submit_state
						+ "='',xt_wf_shsj_"
						+ submit_state
						+ "=''"
						+ " where "
						+ form.mainArea.pkColumnName
						+ "='"
						+ idValue
						+ "' \r\n");
			}
			//处理待审单
			if (!submit_state.equals("00")) {
				// Next approvers are searched from the previous level, which normally yields the
				// cancelled level again. Null marks the bill finally approved under the current
				// user, as in submitApproval.
				approvers = findNextApprovers(flow, row, shz[0], filter1Value, filter2Value);//找下一个审核人的Id

				if (approvers == null) {//没有下一个审核
					sql.append(" update  "
							+ tableName
							+ " set shzt = '1',"
							+ "shr='"
							+ user.userId
							+ "',"
							+ "shrq='"
							+ TextUtils.today()
							+ "'"
							+ " where "
							+ form.mainArea.pkColumnName
							+ "='"
							+ idValue
							+ "' \r\n");
				} else {
					if (approvers[1].length > 0) {//有下一个审核
						sql
								.append(" insert into  xt_wf_bill (id,table_name,table_title,data_id,djh,level,level_title,"
										+ "shrs,shmcs,tjr,tjbm,tjrq,tjsj,is_enabled ) values (");
						sql.append("'" + TextUtils.nextSequenceId() + "',");
						sql.append("'" + tableName + "',");
						sql.append("'" + tableInfo.displayName + "',");
						sql.append("'" + idValue + "',");
						sql.append("'" + djh + "',");
						sql.append("'" + approvers[0][0] + "',");
						sql.append("'" + approvers[0][1] + "',");
						sql.append("'," + TextUtils.joinWithSeparator(approvers[1], ",") + ",',");
						sql.append("'【" + TextUtils.joinWithSeparator(approvers[2], "】【") + "】',");
						sql.append("'" + user.userId + "',");
						sql.append("'" + user.allowedIp + "',");
						sql.append("'" + TextUtils.today() + "',");
						sql.append("'" + TextUtils.currentTime() + "','1') \r\n");
					}
				}
			}

			//处理日志
			sql.append(" insert into  xt_wf_log (id,table_name,table_title,data_id,"
					+ "level,level_title,type,shjg,shyj,shr,shbm,shrq,shsj,"
					+ "next_level,next_title) values (");
			// A cancellation logs decision 2, with 取消 plus the step title as the opinion.
			// next_level is 00 for a cancelled submission; otherwise it is the next approvers'
			// level, or the cancelled level itself when none was found.
			sql.append("'" + TextUtils.nextSequenceId() + "',");
			sql.append("'" + tableName + "',");
			sql.append("'" + tableInfo.displayName + "',");
			sql.append("'" + idValue + "',");
			sql.append("'" + submit_state + "',");
			sql.append("'" + "取消" + tit[0] + "',");
			sql.append("'1',");
			if (submit_state.equals("00")) {
				sql.append("'2',");
				sql.append("'取消提交',");
			} else {
				sql.append("'2',");
				sql.append("'取消" + tit[0] + "',");
			}
			sql.append("'" + user.userId + "',");
			sql.append("'" + user.allowedIp + "',");
			sql.append("'" + TextUtils.today() + "',");
			sql.append("'" + TextUtils.currentTime() + "',");
			if (submit_state.equals("00")) {
				sql.append("'00',");
				sql.append("'提交')");
			} else {
				if (approvers == null) {//没有下一个审核
					sql.append("'" + submit_state + "',");
					sql.append("'" + tit[0] + "') \r\n");
				} else {
					sql.append("'" + approvers[0][0] + "',");
					sql.append("'" + approvers[0][1] + "') \r\n");
				}
			}
			//处理信息
			String o_msg_alert, o_msg_sms;
			//通知单据提交人。
			if (!submit_state.equals("00") && !tjr.equals(user.userId)) {
				// The submitter is told when an approval level is cancelled, unless they cancelled
				// it themselves; the template rules are the same as in submitApproval.
				if (flow.is_message.equals("1")) {
					if (flow.message_template.equals(""))
						o_msg_alert = "您提交的【" + tableInfo.displayName + "】【" + djh + "】已经被取消【" + tit[0] + "】。";
					else {
						o_msg_alert = TextUtils
								.replaceAllOccurrences(flow.message_template, "[table]", tableInfo.displayName);
						o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[djh]", djh);
						o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[level]", tit[0]);
					}
					//弹屏信息作各人信息
					sql.append(buildAlertInsertSql(o_msg_alert, tjr) + " \r\n");
				}
				if (flow.is_sms.equals("1")) {
					if (flow.sms_template.equals(""))
						o_msg_sms = "您提交的【" + tableInfo.displayName + "】【" + djh + "】已经被取消【" + tit[0] + "】。";
					else {
						o_msg_sms = TextUtils.replaceAllOccurrences(flow.sms_template, "[table]", tableInfo.displayName);
						o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[djh]", djh);
						o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[level]", tit[0]);
					}

					//短信提醒信息写入
					sql.append(buildSmsInsertSql(o_msg_sms, tjr) + " \r\n");
				}
				if (flow.is_email.equals("1")) {
					String o_msg_title = "取消审核通知";
					String o_msg_content;
					if (!flow.email_title_template.equals(""))
						o_msg_title = flow.email_title_template;
					if (flow.email_template.equals(""))
						o_msg_content = "您提交的【" + tableInfo.displayName + "】【" + djh + "】已经被取消【" + tit[0] + "】。";
					else {
						o_msg_content = TextUtils.replaceAllOccurrences(flow.email_template, "[table]",
								tableInfo.displayName);
						o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[djh]", djh);
						o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[level]", tit[0]);
					}
					//邮件写入
					sql.append(buildEmailInsertSql(o_msg_title, o_msg_content, tjr) + " \r\n");
				}

			}
			//下级审核人的信息
			if (!submit_state.equals("00")) {
				if (approvers != null) {

					// Next-level approvers other than the operator are told to approve again.
					for (i = 0; i < approvers[1].length; i++) {
						if (approvers[1][i].equals(user.userId))//不通知操作人本人
							continue;
						if (flow.is_message.equals("1")) {
							if (flow.message_template.equals(""))
								o_msg_alert = "您收到一张【" + tableInfo.displayName + "】【" + djh + "】，被取消审核，等待再次【"
										+ approvers[0][1] + "】。";
							else {
								o_msg_alert = TextUtils
										.replaceAllOccurrences(flow.message_template, "[table]", tableInfo.displayName);
								o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[djh]", djh);
								o_msg_alert = TextUtils.replaceAllOccurrences(o_msg_alert, "[level]", approvers[0][1]);
							}
							sql.append(buildAlertInsertSql(o_msg_alert, approvers[1][i]) + " \r\n");
						}
						if (flow.is_sms.equals("1")) {
							if (flow.sms_template.equals(""))
								o_msg_sms = "您收到一张【" + tableInfo.displayName + "】【" + djh + "】，被取消审核，等待再次【"
										+ approvers[0][1] + "】。";
							else {
								o_msg_sms = TextUtils.replaceAllOccurrences(flow.sms_template, "[table]",
										tableInfo.displayName);
								o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[djh]", djh);
								o_msg_sms = TextUtils.replaceAllOccurrences(o_msg_sms, "[level]", approvers[0][1]);
							}
							sql.append(buildSmsInsertSql(o_msg_sms, approvers[1][i]) + " \r\n");
						}
						if (flow.is_email.equals("1")) {
							String o_msg_title = "待审核通知";
							String o_msg_content;
							if (!flow.email_title_template.equals(""))
								o_msg_title = flow.email_title_template;
							if (flow.email_template.equals(""))
								o_msg_content = "您收到一张【" + tableInfo.displayName + "】【" + djh + "】，被取消审核，等待再次【"
										+ approvers[0][1] + "】。";
							else {
								o_msg_content = TextUtils.replaceAllOccurrences(flow.email_template, "[table]",
										tableInfo.displayName);
								o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[djh]", djh);
								o_msg_content = TextUtils.replaceAllOccurrences(o_msg_content, "[level]", approvers[0][1]);
							}
							sql.append(buildEmailInsertSql(o_msg_title, o_msg_content, approvers[1][i]) + " \r\n");
						}
					}
				}
			}
			// One executeUpdate runs the whole batch, as in submitApproval.
			UpdateUtil.executeUpdate(sql.toString());
			return modul.returnAddress + "?modul_id=" + modul.modulId + "&id=" + idValue;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * 提取某一个单据的审批日志
	 * <br> @return 按id排序的审批日志记录
	 */
	public static String[] getApprovalLog(HttpServletRequest request) {
		// Only id and modul_id are read; the table name comes from the module's form for this
		// user.
		String idValue = request.getParameter("id");
		String module_id = request.getParameter("modul_id");

		ModulRecord modul = new ModulRecord();
		modul = ModulRegistry.getModul(module_id);
		BillForm form = FunctionAccessCache.getPageForUser(modul.target, request);
		String tableName = form.mainArea.tableName;
		// Returns 15 cells per log row in one flat array, oldest id first.
		return QueryUtil
				.query("select id,table_name,table_title,data_id,level,level_title,type,shjg,shyj,shr,shbm,shrq,shsj,"
						+ "next_level,next_title  from xt_wf_log where table_name='"
						+ tableName
						+ "' and data_id='"
						+ idValue + "'  order by id asc ");
	}

	/**
	 * 列出当前用户的所有审核的列表，如果是管理员，列出所有的待审单；如果是操作员，只列出自己的待审单。
	 */
	public static String[] getPendingBills(HttpServletRequest request) {
		LoginUser user = LoginUser.currentUser(request);
		String[] roleIds = LoginUser.getRoleIds(user.userId);
		// Admin status uses the same case-insensitive role check as the approval methods.
		boolean isAdmin = false;
		int i;
		for (i = 0; i < roleIds.length; i++)
			if (roleIds[i].equalsIgnoreCase("admin"))
				isAdmin = true;
		String sql = "select id,table_name,table_title,data_id,djh,level,level_title,shrs,shmcs,tjr,tjbm,tjrq,"
				+ "tjsj,is_enabled from xt_wf_bill where is_enabled='1' ";
		// Non-admins see only rows whose comma-wrapped shrs contains their id, so ",u1,u2,"
		// matches u2 but not u; admins see every enabled row.
		if (!isAdmin)
			sql += " and shrs like '%," + user.userId + ",%' ";
		// Newest ids come first.
		sql += " order by id desc ";

		return QueryUtil.query(sql);
	}

	// /////////////////////////////////////////////////////////////////
	//private method
	// /////////////////////////////////////////////////////////////////	

	private static String buildAlertInsertSql(String o_msg, String tjr) {
		// Builds an INSERT ... SELECT over view_xt_yh_have_qx, so an alert row is written only if
		// the recipient exists there and is enabled; otherwise nothing is inserted.
		String id = TextUtils.nextSequenceId();
		String o_alert_sql = "";
		o_alert_sql += " insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt) select distinct ";

		// The row id is the sequence id concatenated in SQL with the recipient's id.
		o_alert_sql += "'" + id + "'+id,";
		o_alert_sql += "'1',";
		o_alert_sql += "'0',";
		o_alert_sql += "'001',";
		o_alert_sql += "'" + TextUtils.nowDateTime() + "',";
		o_alert_sql += "'" + TextUtils.escapeSingleQuote(o_msg) + "',";
		o_alert_sql += "'本人',";
		// The receiver is the view's id column, and the sender is fixed to admin.
		o_alert_sql += " id,'1',";
		o_alert_sql += "'admin',";
		o_alert_sql += "'" + TextUtils.nowDateTime() + "',";
		o_alert_sql += "'',";
		o_alert_sql += "'0' ";
		o_alert_sql += " from view_xt_yh_have_qx where enabled='1' and id='" + tjr + "'";

		return o_alert_sql;
	}

	/**
	 * Queues an SMS to the recipient's sj column in xt_waitmessagelist; a recipient with an empty
	 * sj produces no row.
	 */
	private static String buildSmsInsertSql(String o_msg_sms, String tjr) {
		TextUtils.nextSequenceId();
		String o_sms_sql = "";
		o_sms_sql += " insert into xt_waitmessagelist (type,title,content,attachment,address,regtime,sendcount,lastsendtime,state,cz_id,czbh,czbm) select distinct ";

		o_sms_sql += "'sms',";
		o_sms_sql += "'',";
		o_sms_sql += "'" + TextUtils.escapeSingleQuote(o_msg_sms) + "',";
		o_sms_sql += "'',";
		o_sms_sql += "sj,";
		o_sms_sql += "'" + TextUtils.nowDateTime() + "',";
		o_sms_sql += "0,";
		o_sms_sql += "'',";
		o_sms_sql += "'',";
		o_sms_sql += "'','','oa_alert' ";
		o_sms_sql += " from view_xt_yh_have_qx where sj<>'' and enabled='1' and id='" + tjr + "'";

		return o_sms_sql;
	}

	/**
	 * Queues an email to the recipient's email column in the same queue table; a recipient with an
	 * empty email produces no row.
	 */
	private static String buildEmailInsertSql(String o_msg_title, String o_msg_content, String tjr) {
		TextUtils.nextSequenceId();
		String o_email_sql = "";
		o_email_sql += " insert into xt_waitmessagelist (type,title,content,attachment,address,regtime,sendcount,lastsendtime,state,cz_id,czbh,czbm) select distinct ";

		o_email_sql += "'email',";
		o_email_sql += "'" + o_msg_title + "',";
		o_email_sql += "'" + TextUtils.escapeSingleQuote(o_msg_content) + "',";
		o_email_sql += "'',";
		o_email_sql += "email,";
		o_email_sql += "'" + TextUtils.nowDateTime() + "',";
		o_email_sql += "0,";
		o_email_sql += "'',";
		o_email_sql += "'',";
		o_email_sql += "'','','oa_alert' ";
		o_email_sql += " from view_xt_yh_have_qx where email<>'' and enabled='1' and id='" + tjr + "'";

		return o_email_sql;
	}

	/** 不声明地重新抛出受检异常 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the throwable leaves as it is. In "throw
		// sneakyThrow(x)" inside a method with no throws clause, T is inferred as
		// RuntimeException, which lets checked exceptions pass. The return type exists only so the
		// call can follow throw.
		throw (T) thrown;
	}

}

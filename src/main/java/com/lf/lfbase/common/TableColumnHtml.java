/*
 * Builds HTML table fragments that show or edit the column definitions stored in xt_tables_define
 * for one table, found by id in xt_tables, and inserts new column definitions. Both builders run
 * the same two queries and read the definition result as a flat array of 11 values per column.
 * They repeat the header row every 10 columns and call the private helpers to turn type codes into
 * labels or select boxes. addColumn checks the request parameters and derives a unique column
 * name. When option content is given, it also finds a free option id and a unique group name. It
 * then joins every delete and insert into one SQL text for ProcedureUtil.execute2 and afterwards
 * calls TableMetaHelper.clearCache.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * TableColumnHtml 视图页面Html生成器。
 *
 * 用于根据数据表定义生成视图列表与编辑页面的表格HTML片段，
 * 以及为数据表添加列（含下拉选项编码源）。
 */
public final class TableColumnHtml {

	/**
	 * 构建列表页视图Html
	 *
	 * 根据数据表定义生成视图列表页面的表格Html片段，
	 * 根据 xt_tables_define 生成表头与列配置预览，
	 * 支持列类型、小数位、业务类型、是否隐藏、系统默认、常量默认等配置。
	 *
	 * @param request 请求对象，需包含 id（数据表id）
	 * @return String 视图列表的Html片段
	 */
	@SneakyThrows
	public static String buildListHtml(HttpServletRequest request) {
		// Single quotes in the id are doubled so it can sit inside the quoted SQL literal below; a
		// missing id stays null and is concatenated as the text null.
		String id = escapeSql(request.getParameter("id"));
		String tableName = "";

		String[] tables = com.lf.lfbase.db.QueryUtil.query(
				"select table_name from xt_tables where id = '" + id + "'");
		// Only the first value is used; a null or empty result leaves tableName empty, which
		// raises the exception below.
		if (tables != null && tables.length > 0) {
			tableName = tables[0];
		}

		// @SneakyThrows lets this checked Exception leave the method without a throws clause.
		if (com.lf.lfbase.util.TextUtils.isBlank(tableName)) {
			throw new Exception("系统发生错误，请系统管理员重新启用系统!");
		}

		String nl = "\r\n";
		StringBuilder buf = new StringBuilder();
		buf.append("<table class=\"list_result_table\"  border=\"0\"  width=\"90%\"  >").append(nl);
		String trTitleClass = null;
		String tdTitleLeft = null;
		String trContentClass = null;
		String tdContentLeft = null;

		// Each definition row yields 11 values in select order: 0 column name, 1 display name
		// (user_define_name when not empty), 2 row index, 3 column type, 4 decimal places, 5
		// bdxmlx, 6 sum flag, 7 required flag, 8 hidden flag, 9 system default, 10 constant
		// default, with rows sorted by row_index.
		String[] items = com.lf.lfbase.db.QueryUtil.query(
				"select colume_name,(case when user_define_name<>'' then user_define_name else display_name end) display_name,row_index,colume_type,decimal_num,bdxmlx,is_required_sum,is_required,is_hidden,xtdefaultdefine,finaldefine from xt_tables_define where table_name = '"
						+ tableName + "' order by row_index"); // 0:colume_name
																// 1:display_name
		String[] cols = com.lf.lfbase.db.QueryUtil
				.query("select a.name colume_name From syscolumns A Inner Join sysobjects D On A.ID=D.ID where d.name = '"
						+ tableName + "'"); // 列在数据库是否存在.0:colume_name
		CaseInsensitiveMap mapItem = new CaseInsensitiveMap();
		for (int i = 0; i < cols.length; i++) {
			mapItem.put(cols[i],cols[i]);
		}
		// Integer division drops any incomplete trailing group, e.g. 25 values give 2 rows.
		for (int i = 0; i < items.length / 11; i++) { // 每11个字段为一列的定义，每10行重复一次表头。
			
			// The header is emitted before rows 0, 10, 20 and so on, so 23 columns produce three
			// header rows.
			if (i % 10 == 0) {
				trTitleClass = " class='list_result_title_tr'";
				tdTitleLeft = "  align='center' nowrap ";

				buf.append("<tr" + trTitleClass + ">").append(nl); // 标题
				buf.append("          <td" + tdTitleLeft + " width='10%'> 列名称  ");
				buf.append("</td> ").append(nl); // 列名称

				buf.append("          <td" + tdTitleLeft + " width='5%'> 序号  ");
				buf.append("</td> ").append(nl); // 序号

				buf.append("          <td" + tdTitleLeft + " width='8%'> 列数据类型  ");
				buf.append("</td> ").append(nl); // 列数据类型

				buf.append("          <td" + tdTitleLeft + " width='5%'> 小数的位数  ");
				buf.append("</td> ").append(nl); // 小数的位数

				buf.append("          <td" + tdTitleLeft + " width='8%'> 表单项目类型  ");
				buf.append("</td> ").append(nl); // 表单中的类型

				buf.append("          <td" + tdTitleLeft + " width='10%'> 项目名称  ");
				buf.append("</td> ").append(nl); // 表单中的名字

				buf.append("          <td" + tdTitleLeft + " width='5%'> 需要合计  ");
				buf.append("</td> ").append(nl);

				buf.append("          <td" + tdTitleLeft + " width='5%'> 必须输入   ");
				buf.append("</td> ").append(nl);

				buf.append("          <td" + tdTitleLeft + " width='5%'> 隐藏  ");
				buf.append("</td> ").append(nl);

				buf.append("          <td" + tdTitleLeft + " width='9%'> 系统默认定义  ");
				buf.append("</td> ").append(nl);

				buf.append("          <td" + tdTitleLeft + " width='9%'> 常量默认定义  ");
				buf.append("</td> ").append(nl);

				buf.append("</tr>").append(nl);
			}

			trContentClass = "";
			tdContentLeft = "  align=left";
			buf.append("\t\t\t<tr " + trContentClass + ">").append(nl);

			buf.append("<td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			// The first cell shows the display name at index 1, not the physical column name at
			// index 0.
			buf.append(items[i * 11 + 1]);
			buf.append("</td>  \t").append(nl); // 列名称
			
			buf.append("<td  class=" + "'list_result_td01'" + tdContentLeft + "> ");
			buf.append(items[i * 11 + 2]);
			buf.append("\t</td>  \t").append(nl); // 序号
			
			buf.append("  <td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			// Passing true makes buildColumnTypeSelect return only the type label, so the list
			// page never renders a select; e.g. type 2 shows 实数.
			buf.append(buildColumnTypeSelect(items[i * 11 + 3], true, "colume_type_" + items[i * 11]) + " "); // 列数据类型
			buf.append("</td>").append(nl);
			
			buf.append("<td  class=" + "'list_result_td01'" + tdContentLeft + "> ");
			buf.append(items[i * 11 + 4]);
			buf.append("\t</td>  \t").append(nl); // 小数的位数
			
			buf.append("  <td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			// A blank code is treated as 020, and a code outside the known six shows 系统字段.
			buf.append(getControlTypeName(items[i * 11 + 5]) + " "); // 表单项目类型
			buf.append("</td>").append(nl);
			
			buf.append("<td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			buf.append(items[i * 11 + 1]);
			buf.append("</td>  \t").append(nl); // 表单中的名字,从前个拿的。
			
			String state = "";
			// Flags are compared with "1" ignoring case, and any other value, including empty,
			// shows 否; the value must not be null because equalsIgnoreCase is called on it.
			if (items[i * 11 + 6].equalsIgnoreCase("1")) {
				state = " 是 ";
			} else {
				state = " 否 ";
			}
			buf.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + state + "&nbsp;</td>")
					.append(nl);// 需要合计
			
			
			if (items[i * 11 + 7].equalsIgnoreCase("1")) {
				state = " 是 ";
			} else {
				state = " 否 ";
			}
			buf.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + state + "&nbsp;</td>")
					.append(nl);// 是否必填
			
			if (items[i * 11 + 8].equalsIgnoreCase("1")) {
				state = " 是 ";
			} else {
				state = " 否 ";
			}
			buf.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >" + state + "&nbsp;</td>")
					.append(nl);// 是否隐藏
			
			// The stored system default is shown as its label from option group "014".
			buf.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >" + OptionSourceService.getOptionLabel("014", items[i * 11 + 9])
					+ "&nbsp;</td>").append(nl);// 系统默认定义
			
			
			buf.append("<td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			buf.append(items[i * 11 + 10]);
			buf.append("\t</td>  \t").append(nl); // 常量默认定义
		}
		// With no definition rows the result is just the opening and closing table tags.
		buf.append("</table>");
		return buf.toString();
	}

	/**
	 * 构建编辑页面Html
	 *
	 * 根据数据表定义的各个属性生成视图编辑页面的表格Html文本，
	 * 生成表头为 列名称 序号 列数据类型 小数的位数 表单项目类型 项目名称 需要合计 必须输入 隐藏
	 * 系统默认定义 常量默认定义，根据不同的定义属性生成文本输入框、下拉框、复选框。
	 * id - 前台传过来的Id，根据id从xt_tables中取得相应的数据表名。
	 *
	 * 此函数与 {@link #buildListHtml(HttpServletRequest)} 函数有同一模板，只是显示的方式不同。
	 *
	 * @param request HttpServletRequest
	 * @return String
	 */
	@SneakyThrows
	public static String buildEditHtml(HttpServletRequest request) {
		// Same table lookup as buildListHtml, with the same exception when the id matches no
		// table.
		String id = escapeSql(request.getParameter("id"));
		String tableName = "";

		String[] tables = com.lf.lfbase.db.QueryUtil.query(
				"select table_name from xt_tables where id = '" + id + "'");

		if (tables != null && tables.length > 0) {
			tableName = tables[0];
		}
		if (com.lf.lfbase.util.TextUtils.isBlank(tableName)) {
			throw new Exception("系统发生错误，请系统管理员重新启用系统!");
		}

		String nl = "\r\n";
		StringBuilder buf = new StringBuilder();
		buf.append("<table class=\"list_result_table\"  border=\"0\"  width=\"90%\"  >").append(nl);
		String trTitleClass = null;
		String tdTitleLeft = null;
		String trContentClass = null;
		String tdContentLeft = null;

		String[] items = com.lf.lfbase.db.QueryUtil.query(
				"select colume_name,(case when user_define_name<>'' then user_define_name else display_name end) display_name,row_index,colume_type,decimal_num,bdxmlx,is_required_sum,is_required,is_hidden,xtdefaultdefine,finaldefine from xt_tables_define where table_name = '"
						+ tableName + "' order by row_index"); // 0:colume_name
																// 1:display_name
		String[] cols = com.lf.lfbase.db.QueryUtil
				.query("select a.name colume_name From syscolumns A Inner Join sysobjects D On A.ID=D.ID where d.name = '"
						+ tableName + "'"); // 列在数据库是否存在.0:colume_name
		// Maps each physical column name to itself so that a lookup below answers whether a
		// defined column already exists in the database.
		CaseInsensitiveMap mapItem = new CaseInsensitiveMap();
		for (int i = 0; i < cols.length; i++) {
			mapItem.put(cols[i],cols[i]);
		}
		for (int i = 0; i < items.length / 11; i++) { // 每11个字段为一列的定义，每10行重复一次表头。
			
			// A non-blank hit means the column exists physically, and its data type is then shown
			// read-only instead of as a select.
			String columnName = (String)mapItem.get(items[i * 11]); //如果Map有值.表示原是已经有的.一般是系统字段,不允许修改
			boolean isDbExist = !com.lf.lfbase.util.TextUtils.isBlank(columnName);//数据库中是否存在此列。
			if (i % 10 == 0) {
				trTitleClass = " class='list_result_title_tr'";
				tdTitleLeft = "  align='center' nowrap ";

				buf.append("<tr" + trTitleClass + ">").append(nl); // 标题
				buf.append("          <td" + tdTitleLeft + " width='10%'> 列名称  ");
				buf.append("</td> ").append(nl); // 列名称

				buf.append("          <td" + tdTitleLeft + " width='5%'> 序号  ");
				buf.append("</td> ").append(nl); // 序号

				buf.append("          <td" + tdTitleLeft + " width='8%'> 列数据类型  ");
				buf.append("</td> ").append(nl); // 列数据类型

				buf.append("          <td" + tdTitleLeft + " width='5%'> 小数的位数  ");
				buf.append("</td> ").append(nl); // 小数的位数

				buf.append("          <td" + tdTitleLeft + " width='8%'> 表单项目类型  ");
				buf.append("</td> ").append(nl); // 表单中的类型

				buf.append("          <td" + tdTitleLeft + " width='10%'> 项目名称  ");
				buf.append("</td> ").append(nl); // 表单中的名字

				buf.append("          <td" + tdTitleLeft + " width='5%'> 需要合计  ");
				buf.append("</td> ").append(nl);

				buf.append("          <td" + tdTitleLeft + " width='5%'> 必须输入   ");
				buf.append("</td> ").append(nl);

				buf.append("          <td" + tdTitleLeft + " width='5%'> 隐藏  ");
				buf.append("</td> ").append(nl);

				buf.append("          <td" + tdTitleLeft + " width='9%'> 系统默认定义  ");
				buf.append("</td> ").append(nl);

				buf.append("          <td" + tdTitleLeft + " width='9%'> 常量默认定义  ");
				buf.append("</td> ").append(nl);

				buf.append("</tr>").append(nl);
			}

			trContentClass = "";
			tdContentLeft = "  align=left";
			buf.append("\t\t\t<tr " + trContentClass + ">").append(nl);

			buf.append("<td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			// Every input name ends with the column name, e.g. display_name_user_abc, so that each
			// field of the submitted form can be matched to its row.
			buf.append(" <input onFocus=\"this.select()\" name=\"display_name_" + items[i * 11]
					+ "\"  type=\"text\" ");
			buf.append(
					" regName =\"项目名称\"  reg = \"_r_\" class=\"input_required\" value=\"" + items[i * 11 + 1]
							+ "\"  size=20 >");
			buf.append("\t<span style=\"color:red;\">&nbsp;*</span></td>  \t").append(nl); // 列名称
			
			buf.append("<td  class=" + "'list_result_td01'" + tdContentLeft + "> ");
			buf.append(" <input onFocus=\"this.select()\" name=\"row_index_" + items[i * 11]
					+ "\"  type=\"text\" ");
			buf.append(" regName =\"序号\"  reg = \"_int_\"  value=\"" + items[i * 11 + 2] + "\"  size=6 >");
			buf.append("\t</td>  \t").append(nl); // 序号
			
			buf.append("  <td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			// isDbExist true gives only the label, while false gives a required select with the
			// stored type preselected.
			buf.append(buildColumnTypeSelect(items[i * 11 + 3], isDbExist, "colume_type_" + items[i * 11])); // 列数据类型
			buf.append(" </td>").append(nl);
			
			buf.append("<td  class=" + "'list_result_td01'" + tdContentLeft + "> ");
			buf.append(" <input onFocus=\"this.select()\" name=\"decimal_num_" + items[i * 11]
					+ "\"  type=\"text\" ");
			buf.append(" regName =\"小数的位数\"  reg = \"_int_\"  value=\"" + items[i * 11 + 4]
					+ "\" size=6 >");
			buf.append("\t</td>  \t").append(nl); // 小数的位数
			
			buf.append("  <td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			// When the stored code is not one of the six control types, plain text 系统字段 replaces
			// the select, so the form sends no bdxmlx_ field for that row.
			buf.append(buildControlTypeSelect(items[i * 11 + 5],  "bdxmlx_" + items[i * 11])); // 表单项目类型
			buf.append(" </td>").append(nl);
			
			buf.append("<td  class=" + "'list_result_td00'" + tdContentLeft + "> ");
			buf.append(items[i * 11 + 1]);
			buf.append("</td>  \t").append(nl); // 表单中的名字,从前个拿的。
			
			String checkState = "";
			// A checkbox submits value 1 only when ticked, and a stored 1 pre-checks it; the same
			// pattern repeats for the required and hidden flags.
			if (items[i * 11 + 6].equalsIgnoreCase("1")) {
				checkState = " checked ";
			} else {
				checkState = " ";
			}
			buf.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >").append(
					"<input name=\"is_required_sum_" + items[i * 11] + "\" type=\"checkbox\" ")
					.append("id=\"ccc\" value=\"1\" " + checkState + " > ").append("&nbsp;</td>").append(nl);// 需要合计
			
			if (items[i * 11 + 7].equalsIgnoreCase("1")) {
				checkState = " checked ";
			} else {
				checkState = " ";
			}
			buf.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >").append(
					"<input name=\"is_required_" + items[i * 11] + "\" type=\"checkbox\" ")
					.append("id=\"ccc\" value=\"1\" " + checkState + " > ").append("&nbsp;</td>").append(nl);// 是否必填
			
			if (items[i * 11 + 8].equalsIgnoreCase("1")) {
				checkState = " checked ";
			} else {
				checkState = " ";
			}
			buf.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td00'" + " >").append(
					"<input name=\"is_hidden_" + items[i * 11] + "\" type=\"checkbox\" ")
					.append("id=\"ccc\" value=\"1\" " + checkState + " > ").append("&nbsp;</td>").append(nl);// 是否隐藏
			
			// The options come from group "014", with the stored system default passed as the
			// selected value.
			buf.append("\t\t\t\t<td  nowrap  class=" + "'list_result_td01'" + " >")
					.append("<select name=\"xtdefaultdefine_" + items[i * 11] + "\">").append(
							OptionSourceService.buildOptionList("", "014", null, items[i * 11 + 9],
									"0", "0", "0"))
					.append("</select>").append("&nbsp;</td>").append(nl);// 系统默认定义
			
			buf.append("<td  class=" + "'list_result_td00'" + tdContentLeft + "> ");// 常量默认定义
			buf.append(" <input onFocus=\"this.select()\" name=\"finaldefine_" + items[i * 11] + "\"  type=\"text\" ");
			buf.append(" regName =\"常量默认定义\"   ").append(" value=\"" + items[i * 11 + 10] + "\" >")
					.append("\t</td>  \t").append(nl); // 常量默认定义

		}
		buf.append("</table>");
		return buf.toString();
	}

	/**
	 * Walks the code and label pairs of the comma list in steps of two, comparing codes ignoring
	 * case. A blank code becomes 020 and resolves to the first label. Any code outside the six
	 * returns 系统字段.
	 */
	private static String getControlTypeName(String bdxmlx) {
		if (com.lf.lfbase.util.TextUtils.isBlank(bdxmlx)) {
			bdxmlx = "020";
		}

		String[] items = com.lf.lfbase.util.TextUtils.splitTrimmed("020,录入框,080,文件上传,130,日期,140,图文混排,030,单选下拉框,031,多选下拉框", ",");
		for (int i = 0; i < items.length / 2; i++) {
			if (items[i * 2].equalsIgnoreCase(bdxmlx)) {
				return items[i * 2 + 1];
			}
		}

		return "系统字段"; 
	}

	/**
	 * 构建表单项目页面的下拉框项目Html
	 *
	 * @param bdxmlx
	 *            String 表单项目类型
	 * @param selname
	 *            String 表单项目的名称
	 * @return String
	 */
	private static String buildControlTypeSelect(String bdxmlx, String selname) {
		// Blank codes default to 020, so new or empty rows get the first control type preselected.
		if (com.lf.lfbase.util.TextUtils.isBlank(bdxmlx)) {
			bdxmlx = "020";
		}

		String[] items = com.lf.lfbase.util.TextUtils.splitTrimmed("020,录入框,080,文件上传,130,日期,140,图文混排,030,单选下拉框,031,多选下拉框", ",");
		boolean isExist = false;
		// The first pass only checks membership; the options are built in the second pass.
		for (int i = 0; i < items.length / 2; i++) {
			if (items[i * 2].equalsIgnoreCase(bdxmlx)) {
				isExist = true;
				break;
			}
		}

		// Unknown codes get text instead of a select, so they cannot be changed through this page.
		if (!isExist) {
			return "系统字段";
		}

		StringBuilder buf = new StringBuilder();
		buf.append(" <select name=\"" + selname + "\" regName =\"表单项目类型\" "
				+ " reg = \"_rs_\" class=\"select_required\" > ");

		for (int i = 0; i < items.length / 2; i++) {
			// i << 1 equals i * 2. Each pair becomes an option whose value is the code and whose
			// text is the label, and the option equal to bdxmlx is marked selected.
			buf.append("\t<option value=\"" + items[(i << 1)] + "\" ");
			if (bdxmlx.equalsIgnoreCase(items[(i << 1)])) {
				buf.append("selected");
			}
			buf.append(">" + items[(i << 1) + 1] + "</option>");
		}
		buf.append("</select>");

		return buf.toString();
	}
	/**
	 * With isRead true, returns only the label for colume_type, or empty text when the code is not
	 * 1, 2, 3, 4 or 6. Otherwise builds a required select named colume_name that lists the five
	 * types with the current one selected. In that branch colume_type must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	private static String buildColumnTypeSelect(String colume_type, boolean isRead, String colume_name) {
		String[] items = com.lf.lfbase.util.TextUtils.splitTrimmed( "1,文本,2,实数,3,日期,4,大文本,6,整数", ","); 
		if (isRead){
			for (int i = 0; i < items.length / 2; i++) { 
				if (items[i << 1].equalsIgnoreCase(colume_type)) {
					return items[(i << 1) + 1];
				}
			}
			return "";
		}
		StringBuilder buf = new StringBuilder();
		buf.append(" <select name=\"" + colume_name + "\" regName =\"列数据类型\" "
				+ " reg = \"_rs_\" class=\"select_required\" > ");

		for (int i = 0; i < items.length / 2; i++) {
			buf.append("\t<option value=\"" + items[(i << 1)] + "\" ");
			if (colume_type.equalsIgnoreCase(items[(i << 1)])) {
				buf.append("selected");  
			}
			buf.append(">" + items[(i << 1) + 1] + "</option>");
		}
		buf.append("</select>");

		return buf.toString();
	}
	
	/**
	 * Derives a column name from the display name as user_ plus the lower-cased output of
	 * CodeConverter.convert. It then makes the name unique against the names already defined for
	 * the table by appending the lowest free number from 0 upward. For example, if user_abc and
	 * user_abc0 exist, the result is user_abc1.
	 */
	private static String makeColumnName(String tableName, String displayName) {
		String[] items = com.lf.lfbase.db.QueryUtil.query(
				"select colume_name from xt_tables_define where table_name = '" + tableName
						+ "'");
		CaseInsensitiveMap mapItem = new CaseInsensitiveMap();
		for (int i = 0; i < items.length; i++) {
			mapItem.put(items[i],items[i]);
		}
		com.lf.lfbase.util.CodeConverter codeConv = new com.lf.lfbase.util.CodeConverter();

		String columeName = "user_" + codeConv.convert(displayName).toLowerCase();
		// Names longer than 10 characters are cut to their first 9, e.g. a 13-character name keeps
		// 9, while a 10-character name is kept whole; the appended number can make the result
		// longer again.
		if (columeName.length() > 10) {
			columeName = columeName.substring(0, 9);
		}
		
		String mapText = (String)mapItem.get(columeName);
		if (!com.lf.lfbase.util.TextUtils.isBlank(mapText) ) {
			int order = 0;
			while (!com.lf.lfbase.util.TextUtils.isBlank((String)mapItem.get(columeName + String.valueOf((order)) )) ) {
				order++;
			}
			columeName = columeName + String.valueOf((order));
		}
		return columeName;

	}
	
	/**
	 * Loads every distinct group_name from xt_option_code and returns name unchanged when it is
	 * not among them. Otherwise it appends the lowest number from 0 that gives an unused name. For
	 * example, with A-B and A-B0 taken, the result is A-B1.
	 */
	public static String makeGroupName(String name){//把原定义名变为唯一的option_code.group_name
		String[] items = com.lf.lfbase.db.QueryUtil.query("select distinct group_name from xt_option_code");
		CaseInsensitiveMap mapItem = new CaseInsensitiveMap();
		for (int i = 0; i < items.length; i++) {
			mapItem.put(items[i],items[i]);
		}
		String groupName =name;
		if (!com.lf.lfbase.util.TextUtils.isBlank((String)mapItem.get(groupName) )) {
			int order = 0;
			while (!com.lf.lfbase.util.TextUtils.isBlank((String)mapItem.get(groupName + String.valueOf((order)) )) ) {
				order++;
			}
			groupName = groupName + String.valueOf((order)) ;
		}
		return groupName;
	}

	/**
	 * 添加数据表的列。页面传过来的form中有id和列的数据项。对数据项进行验证，如果没有什么错误，
	 * 就把它们添加到xt_tables_define表中，有下拉列表内容时同时写入xt_option_group,
	 * xt_option_source,xt_option_code表。
	 *
	 * @throws Exception
	 */
	@SneakyThrows
	public static void addColumn(HttpServletRequest request) {

		String strLn = " \r\n ";
		String id = escapeSql(request.getParameter("id"));
		// The display name is kept raw here and escaped at each use: escapeSql in the duplicate
		// check and escapeSingleQuote in the inserts.
		String tableDisplayName = request.getParameter("display_name");
		if (com.lf.lfbase.util.TextUtils.isBlank(tableDisplayName)) {
			throw new Exception("请输入项目名称!"); 
		}

		// A missing row index becomes 10000, so the column sorts after those with smaller indexes
		// in the builders' order by row_index.
		String rowIndex = escapeSql(request.getParameter("row_index"));
		if (com.lf.lfbase.util.TextUtils.isBlank(rowIndex)) {
			rowIndex = "10000";
		} 
		String columeType = escapeSql(request.getParameter("colume_type"));

		String decimalNum = escapeSql(request.getParameter("decimal_num"));// 小数的位数 
		// A missing decimal place count defaults to 2.
		if (com.lf.lfbase.util.TextUtils.isBlank(decimalNum)) {
			decimalNum = "2";
		}

		String bdxmlx = escapeSql(request.getParameter("bdxmlx"));

		String isRequiredSum = escapeSql(request.getParameter("is_required_sum"));
		String isRequired = escapeSql(request.getParameter("is_required"));
		String isHidden = request.getParameter("is_hidden");

		String xtdefaultdefine = escapeSql(request.getParameter("xtdefaultdefine"));
		String finaldefine = escapeSql(request.getParameter("finaldefine"));

		String optionValue = request.getParameter("option_content");
		String[] optionValues = new String[0];
		if (!com.lf.lfbase.util.TextUtils.isBlank(optionValue)) {
			optionValues = com.lf.lfbase.util.TextUtils.splitTrimmed(optionValue, ",");
			// A list with exactly one value is rejected as a likely wrong separator. Any accepted
			// option list forces the column type to 1.
			if (optionValues.length == 1) {
				throw new Exception("下拉列表内容只有一个，你可能用的分隔符号不正确，请用(用西文的‘,’分隔)!");
			}
			columeType = "1";
		}

		if (com.lf.lfbase.util.TextUtils.isBlank(bdxmlx)) {
			bdxmlx = "020"; // 此参数在insert的时候要用到....
		}

		if (com.lf.lfbase.util.TextUtils.isBlank(isRequiredSum)) {
			isRequiredSum = "0";
		}

		if (com.lf.lfbase.util.TextUtils.isBlank(isRequired)) {
			isRequired = "0";
		}

		com.lf.lfbase.util.TextUtils.isBlank(isHidden);

		if (com.lf.lfbase.util.TextUtils.isBlank(xtdefaultdefine)) {
			xtdefaultdefine = "";
		}

		if (com.lf.lfbase.util.TextUtils.isBlank(finaldefine)) {
			finaldefine = "";
		}

		String tableName = "";
		String tableDispName = "";
		// Expects table_name and display_name as two values; fewer than two leaves tableName empty
		// and raises the exception below.
		String[] table = com.lf.lfbase.db.QueryUtil.query(
				"select table_name,display_name from xt_tables where id = '" + id + "'");

		if (table != null && table.length > 1) {
			tableName = table[0];
			tableDispName = table[1];
		}

		if (com.lf.lfbase.util.TextUtils.isBlank(tableName)) {
			throw new Exception("系统发生错误，请系统管理员重新启用系统!");
		}

		String[] items = null;

		// The duplicate check compares against display_name only, so a match in user_define_name
		// does not count as a duplicate.
		items = com.lf.lfbase.db.QueryUtil.query("select table_name from xt_tables_define  where table_name = '" + tableName
				+ "' and display_name = '" + escapeSql(tableDisplayName) + "'");
		if (items != null && items.length > 0) {
			throw new Exception("列名称重复了，请重新命名!");
		}

		String colume = makeColumnName(tableName, tableDisplayName);

		// ----准本下拉列表用的选项内容
		String strAdd = "";
		// Probes ids 3000 to 5999 in xt_option_code one query at a time and takes the first
		// missing one; e.g. if 3000 and 3001 exist, optionCodeId is 3002. If all are taken, the
		// option list is dropped and bdxmlx falls back to 020.
		int count = 3000;// 从3000起查找未被占用的选项id
		boolean canAdjust = false;
		String optionCodeId = "";
		String groupName = "";
		String optionSourceId = "";
		if (optionValues.length > 1) {
			while (count < 6000) {
				items = com.lf.lfbase.db.QueryUtil.query(
						"select id from xt_option_code where id = '" + String.valueOf(count) + "'");

				if (items == null || items.length == 0) {
					optionCodeId = String.valueOf(count);
					break;
				}

				count++;
			}

			if (com.lf.lfbase.util.TextUtils.isBlank(optionCodeId)) {
				bdxmlx = "020";
				canAdjust = false;
			} else {
				canAdjust = true;
			}
		}

		// Statements are only collected in strAdd here. The free id serves as the xt_option_group
		// id, as the header code id and as the prefix of every option code id.
		if (canAdjust) { // 可以加入多选下拉框了//
			String finalGroupId = optionCodeId;

			// The group name joins the table display name and the column display name with a
			// hyphen, then is made unique, e.g. Orders-Status or Orders-Status0.
			groupName = makeGroupName(tableDispName + "-" + tableDisplayName);
			// Each insert is preceded by a delete of the same id, so leftover rows with that id
			// are replaced rather than duplicated.
			strAdd += "  delete xt_option_group where id = '" + finalGroupId + "' " + strLn; // 删除
			strAdd += "  insert xt_option_group (id,group_name,template,sdzd)  values ('" + finalGroupId + "','"
			+ com.lf.lfbase.util.TextUtils.escapeSingleQuote(groupName) + "','4','1') " + strLn;
			optionSourceId = com.lf.lfbase.util.TextUtils.nextSequenceId();
			strAdd += " delete xt_option_source where id = '" + optionSourceId + "' " + strLn;
			// The filter value is itself SQL with doubled quotes. It limits this option source to
			// enabled child codes (ischild 1) of the new group, and the group name also fills
			// option_name and autokeyword.
			strAdd += " insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,"
					+ "order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,autokeyword,if_must_end_node)" 
				   +"values "
				   +"("
				   +"'" + optionSourceId + "',"
				   +"'" + com.lf.lfbase.util.TextUtils.escapeSingleQuote(groupName) + "',"
				   +"'xt_option_code',"
				   +"'code_value',"
				   +"'code_title',"
				   +"'code_order'" + ",'enabled = ''1'' and group_name=''"+com.lf.lfbase.util.TextUtils.escapeSingleQuote(groupName)+"'' and ischild =''1'''" 
				   +",'1'"//option_type
				   +",'0'"
				   +",'4'"//template
				   +",'1'"
				   +",'0'"
				   +",'"
				   +com.lf.lfbase.util.TextUtils.escapeSingleQuote(groupName)
				   +"',"
				   +"'0') "+strLn;

			// The like pattern removes the header row and every value row, because all their ids
			// begin with finalGroupId.
			strAdd += " delete xt_option_code where id like '"+finalGroupId+"%' " + strLn; // 先删除该组的全部值
			// The header row carries only the group name and ischild 0, so the source filter above
			// excludes it.
			strAdd += " insert xt_option_code (id,group_name,ischild)" + "values('" + finalGroupId
					+ "','"+com.lf.lfbase.util.TextUtils.escapeSingleQuote(groupName)+"','0') " + strLn;// 第一条标题
			
			int order = 0;
			for (int i = 0; i < optionValues.length; ++i) {
				
				order = i + 1;// 从1开始。
	
				// Options are numbered from 1 and zero-padded to four digits. That string is the
				// code value, the sort order and the id suffix; e.g. the third option of group
				// 3002 gets id 30020003 and value 0003.
				String strId = String.valueOf(order);
				
				// 左补0到4位
				String strOrder = com.lf.lfbase.util.TextUtils.zeroString('0', 4 - strId.length()) + strId;
				
				// Option titles pass through escapeSql before entering the literal.
				strAdd += " insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild) values ('"
						+ finalGroupId + strOrder + "','"+com.lf.lfbase.util.TextUtils.escapeSingleQuote(groupName)+"','" + strOrder + "','"
						+ escapeSql(optionValues[i]) + "','" + strOrder + "','1') " + strLn;
			}
		}
		// With an option group, bdxmlx becomes 030 unless it is already 030 or 031. Without one,
		// 030 and 031 fall back to 020, so a select control type is kept only when an option
		// source was created.
		if (!com.lf.lfbase.util.TextUtils.isBlank(groupName)) {
			if (bdxmlx.equalsIgnoreCase("030")  || bdxmlx.equalsIgnoreCase("031")) {
			} else {
				bdxmlx = "030";
			}
		} else {
			if (bdxmlx.equalsIgnoreCase("030")  || bdxmlx.equalsIgnoreCase("031")) {
				bdxmlx = "020";
			}
		}
		
		// Only columns with an option group are marked as list filters.
		String isListFilter = "0";
		if (!com.lf.lfbase.util.TextUtils.isBlank(groupName)) {
			isListFilter = "1";
		}

		// Any definition row with the same table and column name is deleted before the insert, and
		// the option statements run ahead of it in the same text.
		String strSql = strAdd + " delete xt_tables_define where table_name = '" + tableName
				+ "' and colume_name = '" + colume + "' " + strLn;

		StringBuilder buf = new StringBuilder(strSql);
		// Values are positional, one per listed column, so adding or moving a column means
		// changing both lists together. The row id is the table name followed by the column name,
		// e.g. t_a and user_x give t_auser_x. Most flags are fixed here, and only the
		// request-driven values and optionSourceId vary.
		buf.append("insert into xt_tables_define (" + "id," + "table_name," + "row_index ," + "colume_name ,"
				+ "display_name," + "colume_type ," + "default_value ," + "is_required ," + "is_unique ," + "is_index,"
				+ "is_primary," + "is_readonly ," + "is_hidden ," + "item_no_source_id ," + "item_option_source_id ,"
				+ "is_qx_bm," + "is_qx_ry," + "is_add," + "is_update ," + "is_detail ," + "is_print,"
				+ "is_list ," + "is_list_keyword_item," + "is_list_filter," + "is_list_order ," + "list_order_type ,"
				+ "enabled ," + "xtdefaultdefine ," + "finaldefine ," + "multicolumn_unique,"

				+ "bdxmlx,"
				+ "datedemo,"
				+ "autokeyword\t,"
				
				+ "is_required_sum ,"
				+ "upload_main_col_name\t,"
				+ "upload_main_col_title\t,"
				+ "upload_main_col_type\t,"
				
				+ "decimal_num\t,"
				+ "item_option_source_name\t,"
				+ "is_pyzj"
				
				+ ")values(" + "'" + tableName + colume + "'" +
					","+"'" + tableName + "'"+
					",'"+ rowIndex + "'"+ 
					",'"+ colume + "'"+ 
					",'"+ com.lf.lfbase.util.TextUtils.escapeSingleQuote(tableDisplayName) + "'"+
					",'"+ columeType + "'"+
					",'"+ "" + "'" + 
					","+"'"+ isRequired + "'" +                                           
					","+ "''" + 
					","+ "'0'" + 
					","+ "'0'" + 
					","+ "'0'" +
					","+ "'0'" +                       //is_hidden
					",'" + "" + "'" + 
					",'"+ optionSourceId + "'"+ 
					",'"+ "0" + "'"+ 			
					",'"+ 0+ "'"+ 
					
					",'"+ "1" + "'"+                   //is_add
					",'"+ 1 + "'"+ 
					","+ "'1'" + 
					","+ "'1'" +
					","+ "'1'" +
					","+ "'1'"+                        //is_list_keyword_item
					
					",'"+ isListFilter + "'"+          //is_list_filter
					",'"+ "0" + "'"+ 
					","+ "''"+                         //list_order_type
					",'"+ 1 + "'"+                     //enabled
					","+ "'" + xtdefaultdefine + "'" + 
					",'"+ finaldefine + "'"+ 
					","+"''"+                              //multicolumn_unique
					
					","+ "'"+bdxmlx+"'"+                              //bdxmlx
					","+"''"+
					","+ "''"+ 
					
					",'"+ isRequiredSum + "'"+	
					",''"+
					",''"+
					",''"+	
					
					",'"+ decimalNum + "'"+
					",''"+
					",'0'" +
					")" + strLn); 

		// The whole batch goes to ProcedureUtil.execute2 as one text. If the call throws,
		// @SneakyThrows passes the exception on and the cache is not cleared.
		com.lf.lfbase.db.ProcedureUtil.execute2(buf.toString());
		// The cache is cleared so that later reads see the newly added definition.
		TableMetaHelper.clearCache();
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Each single quote is doubled so the value fits in a quoted SQL literal, e.g. it's
		// becomes it''s, and null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
}

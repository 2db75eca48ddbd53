/*
 * Keeps an ordered list of FilterItem2 filter entries for one list (listId) and its type, read
 * from and written to the xt_list_filter_template and xt_list_filter_template_sub tables. From
 * those entries it builds SQL WHERE text, HTML table rows, client-side JavaScript, a readable
 * title and a serialized value string. A typical sequence is: load by id, call bindDefinitions so
 * each entry's item field holds its page definition, fill firstValue and secondValue through
 * applyFilterValues or readRequest, then read them back through the build and get methods. Most
 * branches that build output read item.item, so they expect the entries to be bound first. The
 * script field collects JavaScript across buildHtmlRows calls.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

public class FilterTemplate
{
	/**
	 * Leaves every field null, including items, so items must be assigned before any method that
	 * walks it.
	 */
	public FilterTemplate()
	{
	
	}

	/**
	 * Returns up to AppConfig.defaultMode rows for the given chbm, newest ddrq first, formatted as
	 * "ddrq: hsdj" pairs joined by ";". For example, rows (d1, p1) and (d2, p2) give "d1: p1;d2:
	 * p2". A blank chbm returns "" without querying.
	 */
	public static String getRecentPrices(String chbm)
	{
		if (TextUtils.isBlank(chbm))
		{
			return "";
		}
		String sql = "";
		sql += " select top " + Integer.toString(AppConfig.defaultMode) + "  ddrq ,hsdj from cg_dd,cg_dd_sub ";
		sql += "where cg_dd.id = cg_dd_sub.fid and chbm = '" + escapeSql(chbm) + "' order by ddrq desc ";
		String[] rai = QueryUtil.query(sql);
		String ret = "";
		// Reads the result as a flat array with two values per row, which matches the two selected
		// columns. A null result leaves ret empty.
		for (int i = 0; rai != null && i < rai.length; i += 2)
		{
			ret += ";" + rai[i] + ": " + rai[i + 1];
		}
		if (!TextUtils.isBlank(ret))
		{
			// Every pair is added with a leading ";", so dropping the first character removes only
			// the extra separator: ";a: 1;b: 2" becomes "a: 1;b: 2".
			ret = ret.substring(1);
		}
		return ret;
	}

	/**
	 * Primary key of the header row. It is blank until the row is loaded, or until save assigns
	 * one.
	 */
	public String templateId;
	public String listId;
	public String type;
	/**
	 * Holds FilterItem2 objects as a raw list, cast on every read. The list position sets the
	 * saved row_index and the order of the WHERE clause, HTML rows and title.
	 */
	public ArrayList items;
	/**
	 * Receives the functionsJs and callbackJs of each rendered entry. buildHtmlRows only appends
	 * to it and never clears it.
	 */
	public String script;

	/**
	 * Builds an unsaved template in memory with an empty item list, without touching the database.
	 */
	public FilterTemplate (String id, String listId, String type)
	{
		script = "";
		templateId = id;
		this.listId = listId;
		this.type = type;
		items = new ArrayList();
	}

	public FilterTemplate (String id)
	{
		// Fields start as empty strings rather than null, so a blank or unknown id still gives a
		// usable object with no header values.
		templateId = "";
		listId = "";
		type = "";
		script = "";
		items = new ArrayList();
		if (!TextUtils.isBlank(id))
		{

			String sql = "select id,list_id,type from xt_list_filter_template where id = '" + escapeSql(id) + "'";
			String[] ta = QueryUtil.query(sql);
			if (ta != null && ta.length > 0)
			{
				// The indexes follow the select column order: id, list_id, type.
				templateId = ta[0];
				listId = ta[1];
				type = ta[2];
			}
		}
		// Items are loaded with the id passed in, even when no header row was found. The empty
		// list set above is replaced by this result.
		items = FilterItem2.loadFilters(id);
	}

	// doubles single quotes so a value can sit inside a SQL string literal
	private static String escapeSql(String value)
	{
		// A null value stays null, and string concatenation in the callers then writes it as the
		// text null. For example, O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Each new FilterItem2 is built only from doSelectName and type, so this code carries over no
	 * values and no bound definition. The copy keeps the same templateId, so calling save on it
	 * replaces the original's rows unless templateId is cleared first.
	 */
	public FilterTemplate copy()
	{
		FilterTemplate ft = new FilterTemplate(templateId, listId, type);
		FilterItem2 fi;
		for (int i = 0; i < items.size(); i++)
		{
			fi = (FilterItem2) items.get(i);
			ft.items.add(new FilterItem2(fi.doSelectName, fi.type));
		}
		return ft;
	}

	/**
	 * Builds one batch of CRLF-separated statements and runs it with a single executeUpdate call.
	 * The batch deletes the header and sub rows, inserts the header, then inserts one sub row per
	 * usable item. It returns the id it used.
	 */
	public String save()
	{
		String sqlStr = "";
		String crlf = "\r\n";

		if (TextUtils.isBlank(templateId))
		{
			// A blank id gets a fresh sequence id, so the first save creates the template and
			// later saves overwrite it.
			templateId = TextUtils.nextSequenceId();
		}

		// The deletes come before the inserts in the same batch, so re-saving replaces the old
		// rows instead of adding to them.
		sqlStr += " delete xt_list_filter_template where id = '" + escapeSql(templateId) + "'" + crlf;
		sqlStr += " delete xt_list_filter_template_sub where template_id = '" + escapeSql(templateId) + "'" + crlf;
		sqlStr += "insert xt_list_filter_template ( id,list_id,type) values ('" + escapeSql(templateId) + "','"
				+ escapeSql(listId) + "','" + escapeSql(type) + "') " + crlf;

		for (int i = 0; i < items.size(); i++)
		{
			FilterItem2 item = (FilterItem2) items.get(i);

			// An item with a blank doSelectName or type adds only a line break and no insert.
			// row_index is i*10 from the list position, so kept items at positions 0 and 2 get 0
			// and 20.
			sqlStr += ((TextUtils.isBlank(item.doSelectName) == false && TextUtils.isBlank(item.type) == false && TextUtils
					.isBlank(templateId) == false) ? "insert xt_list_filter_template_sub ( id,template_id,xt_list_filter_item_id,type,row_index  ) values('"
					+ TextUtils.nextSequenceId() + "','" + escapeSql(templateId) + "','" + escapeSql(item.doSelectName)
					+ "','" + escapeSql(item.type) + "' ," + (i * 10) + ")"
					: "")
					+ crlf;

		}
		UpdateUtil.executeUpdate(sqlStr);

		return templateId;
	}

	/**
	 * For each item, searches page.filterItems for the first id that equals doSelectName ignoring
	 * case, and stores that definition in fi.item. An item with no match keeps whatever item it
	 * already had.
	 */
	public void bindDefinitions(ListPageBuilder page)
	{
		for (int i = 0; i < items.size(); i++)
		{
			FilterItem2 fi = (FilterItem2) items.get(i);
			for (int k = 0; k < page.filterItems.length; k++)
			{
				if (fi.doSelectName.equalsIgnoreCase(page.filterItems[k].id))
				{
					fi.item = page.filterItems[k];
					break;
				}
			}
		}
	}

	/**
	 * Parses a value string into QueryItem entries. Entries are split by tripleDollarMarker, and
	 * each entry is split by tildeMarker into exactly 3 or 4 parts; any other part count is
	 * dropped. Each item then takes label and remark from the first entry whose name and value
	 * match its doSelectName and type, ignoring case. Items with no match keep their current
	 * values.
	 */
	public void applyFilterValues(String defaultValue)
	{
		String tmp = defaultValue;

		ArrayList qis = new ArrayList();
		String[] s, ss;
		if (TextUtils.isBlank(tmp) == false)
		{
			// getDefaultValue builds its string from QueryItem objects made from doSelectName,
			// type, firstValue and secondValue, the same order this parser hands to QueryItem.
			s = TextUtils.splitTrimmed(tmp, AppConfig.tripleDollarMarker);
			for (int i = 0; s != null && i < s.length; i++)
			{
				ss = TextUtils.splitTrimmed(s[i], AppConfig.tildeMarker);

				if (ss != null)
				{
					if (ss.length == 3)
					{
						qis.add(new QueryItem(ss[0], ss[1], ss[2]));
					}
					if (ss.length == 4)
					{
						qis.add(new QueryItem(ss[0], ss[1], ss[2], ss[3]));
					}
				}
			}
		}
		FilterItem2 item;
		for (int i = 0; i < items.size(); i++)
		{
			item = (FilterItem2) items.get(i);

			for (int k = 0; k < qis.size(); k++)
			{

				QueryItem qi = (QueryItem) qis.get(k);
				// Matching needs both the field name and the item type, so one string can carry
				// different values for two items that share a name but differ in type.
				if (item.doSelectName.equalsIgnoreCase(qi.name) && item.type.equalsIgnoreCase(qi.value))
				{
					item.firstValue = qi.label;
					item.secondValue = qi.remark;
					break;
				}
			}

		}
	}

	/**
	 * Checks and then copies request parameters into each item's values, in list order. It stops
	 * at the first failed check, so items earlier in the list have already been updated when the
	 * exception leaves.
	 */
	public void readRequest(HttpServletRequest request)
	{
		try
		{
			HttpServletRequest req = request;
			String tmp;
			for (int i = 0; i < items.size(); i++)
			{
				FilterItem2 item = (FilterItem2) items.get(i);
				// Items without a type are skipped entirely, neither checked nor updated.
				if (TextUtils.isBlank(item.type))
				{
					continue;
				}
				// Types 12 and 13 need an integer in the first control, and type 21 needs numbers
				// in both controls. The message is built from item.item.label, so these items must
				// be bound.
				if (item.type.equalsIgnoreCase("12"))
				{
					if (TextUtils.isInteger(req.getParameter(item.firstCtlName)) == false)
					{
						throw new Exception(item.item.label + "  筛选条件的格式不正确！");
					}
				}
				else if (item.type.equalsIgnoreCase("13"))
				{
					if (TextUtils.isInteger(req.getParameter(item.firstCtlName)) == false)
					{
						throw new Exception(item.item.label + "  筛选条件的格式不正确！");
					}
				}
				else if (item.type.equalsIgnoreCase("21"))
				{
					if (TextUtils.isNumber(req.getParameter(item.firstCtlName)) == false
							|| TextUtils.isNumber(req.getParameter(item.secondCtlName)) == false)
					{
						throw new Exception(item.item.label + "  筛选条件的格式不正确！");
					}
				}

				// Types 42 and 52 can post several values under one name. All other types read a
				// single value per control.
				if (item.type.equalsIgnoreCase("42") == false && item.type.equalsIgnoreCase("52") == false)
				{
					tmp = req.getParameter(item.firstCtlName);
					// A blank or missing parameter leaves the existing value as it is, so an empty
					// field on the form does not clear a value set earlier.
					if (TextUtils.isBlank(tmp) == false)
					{
						item.firstValue = tmp;
					}
					tmp = req.getParameter(item.secondCtlName);
					if (TextUtils.isBlank(tmp) == false)
					{
						item.secondValue = tmp;
					}
				}
				else
				{
					String[] values = req.getParameterValues(item.firstCtlName);

					if (values != null && values.length > 0)
					{
						// Multiple values are joined with emptyListMarker, the same marker
						// buildWhereClause and getDisplayTitle split on for these types.
						item.firstValue = TextUtils.joinWithSeparator(values,  AppConfig.emptyListMarker);
					}
					values = req.getParameterValues(item.secondCtlName);

					if (values != null && values.length > 0)
					{
						item.secondValue = TextUtils.joinWithSeparator(values,  AppConfig.emptyListMarker);
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Catches everything, including the checked Exception thrown above, and rethrows the
			// same object unchanged, so the method needs no throws clause.
			throw sneakyThrow(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// At the call site T is inferred as RuntimeException, and the unchecked cast is erased, so
		// no cast check happens at runtime. The RuntimeException return type lets callers write
		// "throw sneakyThrow(t)", which the compiler treats as the end of that path.
		throw (T) thrown;
	}

	/**
	 * Renders one table row for each bound item and appends each item's JavaScript to script.
	 * Lombok's SneakyThrows lets checked exceptions from render leave the method without being
	 * declared.
	 */
	@SneakyThrows
	public String buildHtmlRows(HttpServletRequest request)
	{
		String htmlRows = "";
		String crlf = " \r\n ";
		int c = 0;
		String htmlCells;
		String replaceColumns;
		String replaceTrueCtlName;
		for (int i = 0; items != null && i < items.size(); i++)
		{

			if (((FilterItem2) items.get(i)).item == null)
			{
				continue;
			}
			htmlCells = ((FilterItem2) items.get(i)).render(request);
			replaceColumns = "";
			replaceTrueCtlName = "";
			// Only runs when "replace_" appears after the first character of the cells. It then
			// collects every item whose column name appears as "replace_" plus colName. For
			// example, an item with doSelectName p, type 21 and colName price adds "p211," to
			// replaceColumns and "price," to replaceTrueCtlName.
			if (htmlCells.indexOf("replace_") > 0)
			{
				for (int k = 0; k < items.size(); k++)
				{
					if (htmlCells.contains("replace_" + ((FilterItem2) items.get(k)).item.colName))
					{
						replaceColumns += ((FilterItem2) items.get(k)).doSelectName
								+ ((FilterItem2) items.get(k)).type + "1,";
						replaceTrueCtlName += ((FilterItem2) items.get(k)).item.colName + ",";
					}
				}
			}

			// The two placeholders are swapped for the comma lists built above. Both become empty
			// strings when nothing matched.
			htmlCells = htmlCells.replaceAll("replace_ctl_table_col", replaceColumns);
			htmlCells = htmlCells.replaceAll("replace_ctl_true_col", replaceTrueCtlName);

			// Script is added even when the rendered cells are blank. Calling this method twice
			// appends the same script twice.
			script += ((FilterItem2) items.get(i)).functionsJs;
			script += ((FilterItem2) items.get(i)).callbackJs;
			if (TextUtils.isBlank(htmlCells) == false)
			{
				htmlRows += crlf;
				htmlRows += "    <tr>";
				htmlRows += htmlCells;
				htmlRows += crlf;
				htmlRows += "    </tr>";
				c++;
				// c counts only non-blank rows and the check runs after the append, so at most
				// defaultColumnWidth + 1 rows are emitted. For example, a width of 3 gives 4 rows.
				// Items after the break add neither rows nor script.
				if (c > AppConfig.defaultColumnWidth)
				{
					break;
				}
			}
		}

		return htmlRows;
	}

	public void removeDisabled()
	{
		// Walks backwards so that removing an element does not shift the items not yet visited.
		// Unbound items are always kept.
		for (int i = items.size() - 1; i >= 0; i--)
		{
			FilterItem2 item = (FilterItem2) items.get(i);
			if (item.item != null && item.item.enabled.equalsIgnoreCase("0"))
			{
				items.remove(i);
			}
		}
	}

	/**
	 * Generates a _doSelect_<doSelectName> JavaScript function for each item of type 51, 52 or 42,
	 * each opening a modal dialog. It always ends with a multiOptionSetSelect function that marks
	 * every option selected in both controls of each 42 and 52 item; that function's body is empty
	 * when there are none.
	 */
	public String buildScript(String moduleName, HttpServletRequest request)
	{
		String html = "";
		int lastOpt = 0;
		for (int i = 0; i < items.size(); i++)
		{
			FilterItem2 item = (FilterItem2) items.get(i);
			String s = "";
			if (item.type.equalsIgnoreCase("51"))
			{ //选择
				// An unbound item or a blank popId produces no function. A message is printed only
				// when debug status is on.
				if (item.item == null || TextUtils.isBlank(item.item.popId))
				{
					if (Api.getDebugStatus())
					{
						System.out.println("的弹出定义缺少弹出窗口id");
					}
				}
				else
				{
					// The popup's windowFeatures become the dialog's feature string. For type 52
					// they are appended after fixed size settings.
					PopupConfig pc = PopupHelper.getPopup(item.item.popId, request);
					s += " \r\nfunction _doSelect_" + item.doSelectName + "() { ";
					s += " \r\n                 var  mySubDialog = new Array(1);";
					s += " \r\n                 var  idValue='';";
					s += " \r\n                 result=showModalDialog(" + "'/emadmin/shared/popwindow.jsp?bringinitems="
							+ item.item.itemPopupItemName + "&popid=" + item.item.popId + "&modul_id=" + moduleName
							+ "&keywords=' + idValue" + ", mySubDialog,\"" + pc.windowFeatures + "\");";
					s += " \r\n                 if (result!=true) {";
					s += " \r\n                           return;";
					s += " \r\n                 } else {";
					// The single-select dialog returns its chosen values in mySubDialog[0][1] and
					// [0][2], which go into the first and second controls.
					s += " \r\n                           document.getElementsByName('" + item.firstCtlName
							+ "' )[0].value=mySubDialog[0][1];";
					s += " \r\n                           document.getElementsByName('" + item.secondCtlName
							+ "' )[0].value=mySubDialog[0][2];";
					s += " \r\n                 } ";
					s += " \r\n} ";
					s += "\r\n\r\n";
				}
			}
			else if (item.type.equalsIgnoreCase("52"))
			{ //多选

				if (TextUtils.isBlank(item.item.popId))
				{
					if (Api.getDebugStatus())
					{
						System.out.println("的弹出定义缺少弹出窗口id");
					}
				}
				else
				{
					PopupConfig pc = PopupHelper.getPopup(item.item.popId, request);
					s += " \r\nfunction _doSelect_" + item.doSelectName + "() { ";
					s += " \r\n                 var  mySubDialog = new Array(1);";
					s += " \r\n                 var  idValue='';";
					s += " \r\n                 result=showModalDialog(" + "'/emadmin/shared/multipopwindow.jsp?bringinitems="
							+ item.item.itemPopupItemName + "&popid=" + item.item.popId + "&modul_id=" + moduleName
							+ "&keywords=' + idValue"
							+ ", mySubDialog,\"resizable:Yes;status:no;dialogHeight:600px;dialogWidth:800px;" + pc.windowFeatures + "\");";

					s += " \r\n                 if (result!=true) {";
					s += " \r\n                           return;";
					s += " \r\n                 } else {";

					// The multi-select result keeps its count in mySubDialog[0][0] and pairs after
					// it. For i = 0 the code passes indexes 2 then 1, and for i = 1 it passes 4
					// then 3.
					s += " \r\n                    for (i=0;i<mySubDialog[0][0];i++){";
					s += " \r\n  addSelectOptionAndHidSameTime(form1." + item.firstCtlName + ",form1."
							+ item.secondCtlName + ",mySubDialog[0][i*2+2],mySubDialog[0][i*2+1]);";
					s += " \r\n                    }";
					s += " \r\n                 } ";
					s += " \r\n} ";
					s += "\r\n\r\n";
				}
			}
			else if (item.type.equalsIgnoreCase("42"))
			{ //多选

				if (TextUtils.isBlank(item.item.optionId))
				{
					if (Api.getDebugStatus())
					{
						System.out.println("缺少选项id");
					}
				}
				else
				{

					s += " \r\nfunction _doSelect_" + item.doSelectName + "() { ";
					s += " \r\n                 var  mySubDialog = new Array(1);";
					s += " \r\n                 var  idValue='';";
					s += " \r\n                 result=showModalDialog(" + "'/emadmin/shared/multipopwindow.jsp?&popid=windicsrc_"
							+ item.item.optionId + "&modul_id=" + moduleName + "&keywords=null";
					// For the countontimeopt option source, the URL also carries the item's table
					// and column names.
					if (item.item.optionId.equalsIgnoreCase("countontimeopt"))
					{
						s += "&table_name=" + item.item.tableName;
						s += "&col_name=" + item.item.colName;
					}
					s += "', mySubDialog,\"resizable:Yes;status:no;dialogHeight:600px;dialogWidth:800px\");";

					s += " \r\n                 if (result!=true) {";
					s += " \r\n                           return;";
					s += " \r\n                 } else {";

					s += " \r\n                    for (i=0;i<mySubDialog[0][0];i++){";
					s += " \r\n  addSelectOptionAndHidSameTime(form1." + item.firstCtlName + ",form1."
							+ item.secondCtlName + ",mySubDialog[0][i*2+2],mySubDialog[0][i*2+1]);";
					s += " \r\n                    }";
					s += " \r\n                 } ";
					s += " \r\n} ";
					s += "\r\n\r\n";
				}
			}

			if (TextUtils.isBlank(s) == false)
			{
				// lastOpt puts a line break between generated functions, but none before the
				// first.
				if (lastOpt > 0)
				{
					html += " \r\n ";
				}
				lastOpt++;
				html += s;
			}
		}

		html += " \r\n function multiOptionSetSelect() { ";
		for (int i = 0; i < items.size(); i++)
		{
			FilterItem2 item = (FilterItem2) items.get(i);
			if (item.type.equalsIgnoreCase("42") || item.type.equalsIgnoreCase("52"))
			{
				html += " \r\n for (var i = 0; i < form1." + item.firstCtlName + ".options.length; i++)";
				html += " \r\n      form1." + item.firstCtlName + ".options[i].selected = true;";

				html += " \r\n for (var i = 0; i < form1." + item.secondCtlName + ".options.length; i++)";
				html += " \r\n      form1." + item.secondCtlName + ".options[i].selected = true;";
			}
		}
		html += "}";
		return html;
	}

	/**
	 * Turns each item's values into a SQL condition chosen by its type, then joins the non-blank
	 * conditions with " and ". It returns "" when nothing applies, and never includes the WHERE
	 * keyword itself. Every branch reads item.item for table and column names.
	 */
	public String buildWhereClause(LoginUser user)
	{
		String wh = "";
		int nextIndex = 0;
		for (int i = 0; i < items.size(); i++)
		{
			FilterItem2 item = (FilterItem2) items.get(i);
			String s = "";

			if (item.type.equalsIgnoreCase("61"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{

					// The bound definition's defaultFilter is used as-is when firstValue is set.
					// With a user, replaceUserVars fills it in; without one, it is dropped if it
					// contains getuserid or getuserbm.
					String propVal = item.item.defaultFilter;
					if (user != null)
					{
						s = FilterItem2.replaceUserVars(propVal, user);
					}
					else
					{
						if (propVal.indexOf("getuserid") < 0 && propVal.indexOf("getuserbm") < 0)
						{
							s = propVal;
						}
					}
				}
			}
			else if (item.type.equalsIgnoreCase("11"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// Compares the first ten characters of the column as text, and each bound also
					// excludes empty values. A first value A alone gives "substring(t.c,1,10) >=
					// 'A' and t.c<>''".
					s += " substring(" + item.item.tableName + "." + item.item.colName + ",1,10) >= '"
							+ escapeSql(item.firstValue) + "'";
					s += " and " + item.item.tableName + "." + item.item.colName + "<>'' ";
				}
				if (TextUtils.isBlank(item.secondValue) == false)
				{
					if (TextUtils.isBlank(s) == false)
					{
						s += " and ";
					}
					s += " substring(" + item.item.tableName + "." + item.item.colName + ",1,10) <= '"
							+ escapeSql(item.secondValue) + "'";
					s += " and " + item.item.tableName + "." + item.item.colName + "<>'' ";
				}
			}
			else if (item.type.equalsIgnoreCase("12"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// The value is parsed and printed back, so only integer text reaches the SQL.
					int i1 = TextUtils.parseIntSafe(item.firstValue);
					String temp = String.valueOf(i1);
					String kind = "";
					kind = item.secondValue;
					// secondValue picks the unit and form: 1 and 2 use days, 3 and 4 weeks, 5 and
					// 6 months, 7 and 8 years. Odd codes give "between 0 and N", even codes give
					// "> N". A blank code counts as 1, and any other code yields no condition. For
					// example, 7 with a blank code gives datediff(dd, column, getdate()) between 0
					// and 7.
					if (TextUtils.isBlank(kind))
					{
						kind = "1";
					}
					if (kind.equalsIgnoreCase("1"))
					{
						s += " datediff (dd, substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10),getdate()) between 0 and " + temp + "";
					}
					else if (kind.equalsIgnoreCase("2"))
					{
						s += " datediff (dd, substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10),getdate())>" + temp + "";
					}
					else if (kind.equalsIgnoreCase("3"))
					{
						s += " datediff (ww,substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10),getdate()) between 0 and " + temp + "";
					}
					else if (kind.equalsIgnoreCase("4"))
					{
						s += " datediff (ww,substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10),getdate())>" + temp + "";
					}
					else if (kind.equalsIgnoreCase("5"))
					{
						s += " datediff (mm,substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10),getdate()) between 0 and " + temp + "";
					}
					else if (kind.equalsIgnoreCase("6"))
					{
						s += " datediff (mm,substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10),getdate())>" + temp + "";
					}
					else if (kind.equalsIgnoreCase("7"))
					{
						s += " datediff (yy,substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10),getdate()) between 0 and " + temp + "";
					}
					else if (kind.equalsIgnoreCase("8"))
					{
						s += " datediff (yy,substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10),getdate())>" + temp + "";
					}
					// The extra terms drop empty values and limit the column to today or earlier,
					// comparing against getdate() formatted as style 20 and cut to ten characters.
					if (s.length() > 0)
					{
						s += " and " + item.item.tableName + "." + item.item.colName + "<>''" + " and  substring("
								+ item.item.tableName + "." + item.item.colName + ",1,10) <="
								+ "convert(char(10), getdate(),20) ";
					}
				}
			}
			else if (item.type.equalsIgnoreCase("13"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					int i1 = TextUtils.parseIntSafe(item.firstValue);
					String temp = String.valueOf(i1);
					String kind = "";
					kind = item.secondValue;
					if (TextUtils.isBlank(kind))
					{
						kind = "1";
					}
					if (kind.equalsIgnoreCase("1"))
					{
						// Mirrors type 12 with the datediff arguments swapped, so it measures
						// forward from today. The closing terms keep only today or later.
						s += " datediff (dd,getdate(),substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10)) between 0 and " + temp + "";
					}
					else if (kind.equalsIgnoreCase("2"))
					{
						s += " datediff (dd,getdate(),substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10))>" + temp + "";
					}
					else if (kind.equalsIgnoreCase("3"))
					{
						s += " datediff (ww,getdate(),substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10)) between 0 and " + temp + "";
					}
					else if (kind.equalsIgnoreCase("4"))
					{
						s += " datediff (ww,getdate(),substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10))>" + temp + "";
					}
					else if (kind.equalsIgnoreCase("5"))
					{
						s += " datediff (mm,getdate(),substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10)) between 0 and " + temp + "";
					}
					else if (kind.equalsIgnoreCase("6"))
					{
						s += " datediff (mm,getdate(),substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10))>" + temp + "";
					}
					else if (kind.equalsIgnoreCase("7"))
					{
						s += " datediff (yy,getdate(),substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10)) between 0 and " + temp + "";
					}
					else if (kind.equalsIgnoreCase("8"))
					{
						s += " datediff (yy,getdate(),substring(" + item.item.tableName + "." + item.item.colName
								+ ",1,10))>" + temp + "";
					}
					if (s.length() > 0)
					{
						s += " and " + item.item.tableName + "." + item.item.colName + "<>''" + " and  substring("
								+ item.item.tableName + "." + item.item.colName + ",1,10) >="
								+ "convert(char(10), getdate(),20) ";
					}
				}
			}
			else if (item.type.equalsIgnoreCase("21"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// Both bounds are compared unquoted, as numbers. readRequest checks them with
					// isNumber for this type.
					s += " " + item.item.tableName + "." + item.item.colName + " >= " + item.firstValue + " ";
				}
				if (TextUtils.isBlank(item.secondValue) == false)
				{
					if (TextUtils.isBlank(s) == false)
					{
						s += " and ";
					}
					s += " " + item.item.tableName + "." + item.item.colName + " <= " + item.secondValue + "";
				}
			}
			else if (item.type.equalsIgnoreCase("22"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// Types 22 to 27 each emit one unquoted comparison on firstValue: =, <>, >, <,
					// >= and <= in that order.
					s += " " + item.item.tableName + "." + item.item.colName + " = " + item.firstValue + " ";
				}
			}
			else if (item.type.equalsIgnoreCase("23"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " <> " + item.firstValue + " ";
				}
			}
			else if (item.type.equalsIgnoreCase("24"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " > " + item.firstValue + " ";
				}
			}
			else if (item.type.equalsIgnoreCase("25"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " < " + item.firstValue + " ";
				}
			}
			else if (item.type.equalsIgnoreCase("26"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " >= " + item.firstValue + " ";
				}
			}
			else if (item.type.equalsIgnoreCase("27"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " <= " + item.firstValue + " ";
				}
			}
			else if (item.type.equalsIgnoreCase("31"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// The two marker values turn into tests for an empty or non-empty column
					// instead of a literal comparison.
					if (item.firstValue.equalsIgnoreCase("-未填写-"))
					{
						s += " " + item.item.tableName + "." + item.item.colName + " ='' ";
					}
					else if (item.firstValue.equalsIgnoreCase("-已填写-"))
					{
						s += " " + item.item.tableName + "." + item.item.colName + " <>'' ";
					}
					else
					{
						s += " " + item.item.tableName + "." + item.item.colName + " ='" + escapeSql(item.firstValue) + "' ";
					}
				}
			}
			else if (item.type.equalsIgnoreCase("32"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " like '%" + escapeSql(item.firstValue) + "%' ";
				}
			}
			else if (item.type.equalsIgnoreCase("33"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " <> '" + escapeSql(item.firstValue) + "' ";
				}
			}
			else if (item.type.equalsIgnoreCase("34"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " not like '%" + escapeSql(item.firstValue) + "%' ";
				}
			}
			else if (item.type.equalsIgnoreCase("35"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " >= '" + escapeSql(item.firstValue) + "' ";
				}
				if (TextUtils.isBlank(item.secondValue) == false)
				{
					if (TextUtils.isBlank(s) == false)
					{
						s += " and ";
					}
					s += " " + item.item.tableName + "." + item.item.colName + " <= '" + escapeSql(item.secondValue) + "'";
				}
			}
			else if (item.type.equalsIgnoreCase("41"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					BillAreaOption opt = OptionSourceService.getSource(item.item.optionId);
					// For an option source of optionType 2, the value is matched at the start of
					// the column or right after a comma. This branch is tested first, so empty and
					// notempty are matched as ordinary values there.
					if (opt != null && opt.optionType.equalsIgnoreCase("2"))
					{
						s += " (";
						s += "" + item.item.tableName + "." + item.item.colName + " like '" + escapeSql(item.firstValue) + "%' ";
						s += " or " + item.item.tableName + "." + item.item.colName + " like '%," + escapeSql(item.firstValue)
								+ "%' ";
						s += ") ";
					}
					else if (item.firstValue.equalsIgnoreCase("notempty"))
					{
						// Both of these also treat the literal text null as empty.
						s += " (" + item.item.tableName + "." + item.item.colName + " <> ''";
						s += " and " + item.item.tableName + "." + item.item.colName + " <> 'null') ";
					}
					else if (item.firstValue.equalsIgnoreCase("empty"))
					{
						s += " (" + item.item.tableName + "." + item.item.colName + " = '' ";
						s += " or " + item.item.tableName + "." + item.item.colName + " = 'null' ) ";
					}
					else
					{
						s += " " + item.item.tableName + "." + item.item.colName + " = '" + escapeSql(item.firstValue) + "' ";
					}
				}
			}
			else if (item.type.equalsIgnoreCase("42"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					BillAreaOption opt = OptionSourceService.getSource(item.item.optionId);
					// Each selected value becomes its own test, ORed together and wrapped in one
					// pair of parentheses. Two values a and b give "( t.c = 'a' or t.c = 'b' )".
					// For optionType 2, a comma is prefixed to the column so the first list entry
					// also matches '%,v%'.
					String[] ss = TextUtils.splitTrimmed(item.firstValue, AppConfig.emptyListMarker);
					for (int i1 = 0; i1 < ss.length; i1++)
					{
						if (i1 > 0)
						{
							s += " or ";
						}
						if (opt != null && opt.optionType.equalsIgnoreCase("2"))
						{
							s += " ','+" + item.item.tableName + "." + item.item.colName + " like '%," + escapeSql(ss[i1]) + "%' ";
						}
						else if (ss[i1].equalsIgnoreCase("empty"))
						{
							s += " (" + item.item.tableName + "." + item.item.colName + " = '' ";
							s += " or " + item.item.tableName + "." + item.item.colName + " = 'null' )";
						}
						else
						{
							s += " " + item.item.tableName + "." + item.item.colName + " = '" + escapeSql(ss[i1]) + "' ";
						}
					}
					s = " (" + s + ") ";
				}
			}
			else if (item.type.equalsIgnoreCase("51"))
			{ //选择
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += " " + item.item.tableName + "." + item.item.colName + " ='" + escapeSql(item.firstValue) + "' ";
				}
			}
			else if (item.type.equalsIgnoreCase("52"))
			{ //选择
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// Each selected value becomes a contains test, and the tests are ORed
					// together.
					String[] ss = TextUtils.splitTrimmed(item.firstValue, AppConfig.emptyListMarker);
					String s2 = "";
					for (int i1 = 0; i1 < ss.length; i1++)
					{
						if (i1 > 0)
						{
							s2 += " or ";
						}
						s2 += " " + item.item.tableName + "." + item.item.colName + " like '%" + escapeSql(ss[i1]) + "%'";
					}
					s += " (" + s2 + ")";
				}
			}
			if (TextUtils.isBlank(s) == false)
			{
				// nextIndex puts " and " only between fragments, so an item that yields nothing
				// leaves no stray connector.
				if (nextIndex > 0)
				{
					wh += " and ";
				}
				nextIndex++;
				wh += s;
			}
		}
		return wh;
	}

	/**
	 * Returns a saved scheme title when one matches the current values, and otherwise builds
	 * readable HTML text from the item labels and values. A blank getDefaultValue result returns
	 * "" before any query.
	 */
	public String getDisplayTitle(String userId)
	{
		String query = "";
		int nextIndex = 0;
		String desc = "";
		desc = getDefaultValue();
		if (TextUtils.isBlank(desc))
		{
			return "";
		}
		// Matches schemes for this list whose default_value equals the current serialized values,
		// among those of type 1, shared ones, or ones owned by userId. The first row's title is
		// used.
		String sql = "select title  from xt_list_filter_scheme where"
				+ " ( type = '1' or is_share = '1' or yh_id = '" + escapeSql(userId) + "' ) and default_value='"
				+ escapeSql(desc) + "' and list_id = '" + escapeSql(listId) + "'";
		String[] ss = QueryUtil.query(sql);
		if (ss != null && ss.length > 0)
		{
			return ss[0];
		}
		for (int i = 0; i < items.size(); i++)
		{
			FilterItem2 item = (FilterItem2) items.get(i);
			String s = "";
			if (item.type.equalsIgnoreCase("61"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label;
				}
			}
			else if (item.type.equalsIgnoreCase("11"))
			{
				// Types 11, 21 and 35 choose one of three phrasings depending on whether both
				// bounds, only the first, or only the second is set.
				if (TextUtils.isBlank(item.firstValue) == false && TextUtils.isBlank(item.secondValue) == false)
				{
					s += item.item.label + "&nbsp;:&nbsp;" + item.firstValue + "&nbsp;至&nbsp;" + item.secondValue;
				}
				else if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "大于等于&nbsp;" + item.firstValue;
				}
				else if (TextUtils.isBlank(item.secondValue) == false)
				{
					s += item.item.label + "小于等于&nbsp;" + item.secondValue;
				}
			}
			else if (item.type.equalsIgnoreCase("12"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// Sets a blank code on the item itself to 1, the same default buildWhereClause
					// uses, before looking up its label in the lsrqsxlx source. Type 13 does the
					// same with wlrqsxlx.
					if (TextUtils.isBlank(item.secondValue))
					{
						item.secondValue = "1";
					}
					s += item.item.label + "在&nbsp;" + item.firstValue
							+ OptionSourceService.getOptionLabel("lsrqsxlx", item.secondValue);
				}
			}
			else if (item.type.equalsIgnoreCase("13"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					if (TextUtils.isBlank(item.secondValue))
					{
						item.secondValue = "1";
					}
					s += " 距离" + item.item.label + "&nbsp;" + item.firstValue
							+ OptionSourceService.getOptionLabel("wlrqsxlx", item.secondValue);
				}
			}
			else if (item.type.equalsIgnoreCase("21"))
			{
				if (TextUtils.isBlank(item.firstValue) == false && TextUtils.isBlank(item.secondValue) == false)
				{
					s += item.item.label + "&nbsp;:&nbsp;" + item.firstValue + "&nbsp;至&nbsp;" + item.secondValue;
				}
				else if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "大于等于&nbsp;" + item.firstValue;
				}
				else if (TextUtils.isBlank(item.secondValue) == false)
				{
					s += item.item.label + "小于等于&nbsp;" + item.secondValue;
				}
			}
			else if (item.type.equalsIgnoreCase("22"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "&nbsp;:&nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("23"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "(不等于)&nbsp;:&nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("24"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "(大于)&nbsp;:&nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("25"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "(小于)&nbsp;:&nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("26"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "(大于等于)&nbsp;:&nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("27"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "(小于等于)&nbsp;:&nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("31"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					if (item.firstValue.equalsIgnoreCase("-未填写-"))
					{
						s += item.item.label + "&nbsp; : &nbsp;未填写";
					}
					else if (item.firstValue.equalsIgnoreCase("-已填写-"))
					{
						s += item.item.label + "&nbsp; : &nbsp;已填写";
					}
					else
					{
						s += item.item.label + "&nbsp; : &nbsp;" + item.firstValue;
					}
				}
			}
			else if (item.type.equalsIgnoreCase("32"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "(包含)&nbsp; : &nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("33"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "(不等于)&nbsp; : &nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("34"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "(不包含)&nbsp; : &nbsp;" + item.firstValue;
				}
			}
			else if (item.type.equalsIgnoreCase("35"))
			{
				if (TextUtils.isBlank(item.firstValue) == false && TextUtils.isBlank(item.secondValue) == false)
				{
					s += item.item.label + "&nbsp;:&nbsp;" + item.firstValue + "&nbsp;至&nbsp;" + item.secondValue;
				}
				else if (TextUtils.isBlank(item.firstValue) == false)
				{
					s += item.item.label + "大于等于&nbsp;" + item.firstValue;
				}
				else if (TextUtils.isBlank(item.secondValue) == false)
				{
					s += item.item.label + "小于等于&nbsp;" + item.secondValue;
				}
			}
			else if (item.type.equalsIgnoreCase("41"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					if (item.firstValue.equalsIgnoreCase("empty"))
					{
						s += item.item.label + "&nbsp; : &nbsp;未填写";
					}
					else if (item.firstValue.equalsIgnoreCase("notempty"))
					{
						s += item.item.label + "&nbsp; : &nbsp;已填写";
					}
					else
					{
						// countontimeopt values are shown as they are. Other option values are
						// shown through their option label.
						if (item.item.optionId.equalsIgnoreCase("countontimeopt"))
						{
							s += item.item.label + "&nbsp; : &nbsp;" + item.firstValue;
						}
						else
						{
							s += item.item.label + "&nbsp; : &nbsp;"
									+ OptionSourceService.getOptionLabel(item.item.optionId, item.firstValue);
						}
					}
				}
			}
			else if (item.type.equalsIgnoreCase("42"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// firstValue decides whether the item is shown, but the text shown comes from
					// the secondValue entries, split on emptyListMarker and joined with ";".
					String[] ss2 = TextUtils.splitTrimmed(item.secondValue, AppConfig.emptyListMarker);
					s += item.item.label + "&nbsp; : &nbsp;" + TextUtils.joinWithSeparator(ss2, ";");
				}
			}
			else if (item.type.equalsIgnoreCase("51"))
			{
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					// Shows secondValue, the second value the selection dialog wrote back, rather
					// than the stored firstValue.
					s += item.item.label + "&nbsp; : &nbsp;" + item.secondValue;
				}
			}
			else if (item.type.equalsIgnoreCase("52"))
			{ //选择
				if (TextUtils.isBlank(item.firstValue) == false)
				{
					String[] ss2 = TextUtils.splitTrimmed(item.secondValue, AppConfig.emptyListMarker);
					s += item.item.label + "&nbsp; : &nbsp;" + TextUtils.joinWithSeparator(ss2, ";");
				}
			}
			if (TextUtils.isBlank(s) == false)
			{
				if (nextIndex > 0)
				{
					query += ";&nbsp;";
				}
				nextIndex++;
				query += s;
			}
		}
		if (TextUtils.isBlank(query) == false)
		{
			// Parts are joined with ";&nbsp;", and a non-empty result gets two leading &nbsp;
			// entities.
			query = "&nbsp;&nbsp;" + query;
		}
		return query;
	}

	/**
	 * Collects the items worth saving and serializes them with QueryItem.serializeItems.
	 */
	public String getDefaultValue()
	{
		String desc = "";
		ArrayList qis = new ArrayList();
		for (int i = 0; i < items.size(); i++)
		{
			FilterItem2 item = (FilterItem2) items.get(i);
			// Because && binds tighter than ||, an item is kept when firstValue is set. When
			// firstValue is blank, it is kept only if its type is not 12, 13, 31, 32, 41, 42, 51,
			// 52 or 61 and secondValue is set. So a type 11 item with only secondValue is kept,
			// but a type 12 item with only secondValue is not.
			if ((TextUtils.isBlank(item.firstValue) == false
					|| item.type.equalsIgnoreCase("12") == false
							&& item.type.equalsIgnoreCase("13") == false && item.type.equalsIgnoreCase("31") == false
							&& item.type.equalsIgnoreCase("32") == false && item.type.equalsIgnoreCase("41") == false
							&& item.type.equalsIgnoreCase("42") == false && item.type.equalsIgnoreCase("51") == false
							&& item.type.equalsIgnoreCase("52") == false && item.type.equalsIgnoreCase("61") == false)
					&& (TextUtils.isBlank(item.firstValue) == false || TextUtils.isBlank(item.secondValue) == false))
			{
				// The argument order (doSelectName, type, firstValue, secondValue) is the same
				// part order applyFilterValues reads back.
				qis.add(new QueryItem(item.doSelectName, item.type, item.firstValue, item.secondValue));
			}
		}
		desc = QueryItem.serializeItems(qis);
		return desc;
	}

}

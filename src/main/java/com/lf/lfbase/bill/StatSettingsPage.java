/*
 * Builds the HTML fragment of a settings form for one count statistic, chosen by the request's
 * "id" parameter. The id is resolved through CountCache to a CountConfig, then through
 * ListDefineCache and TableMetaHelper to the table whose display name titles the form. The
 * CountConfig supplies the option lists for the head group, target and left group selects, and the
 * segment definition rows. The markup is returned as one string for the caller to embed.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.CountCache;
import com.lf.lfbase.common.CountConfig;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public final class StatSettingsPage {

	/**
	 * Returns an empty string for a blank id before touching any cache. Otherwise it returns a
	 * table whose text inputs start empty, while the selects and segment rows are filled from the
	 * CountConfig.
	 */
	public static String buildSettingsPage(HttpServletRequest request) {
		String str = "";
		// Each markup piece ends with CRLF so the emitted source stays line-broken, and the color
		// shades the two rows of required inputs.
		final String en = "\r\n";
		final String color = "#FFCCCC";
		final String count_id;
		if (TextUtils.isBlank(count_id = request.getParameter("id"))) {
			return "";
		}
		final CountConfig cc = CountCache.getCount(count_id);
		// Only the first table name of the list definition is used, and its display name appears
		// in the heading.
		final ListPageBuilder lpb = ListDefineCache.getDefineCopy(cc.listId);
		final TableDefine td = TableMetaHelper.getTableInfo(lpb.tableNames[0]);
		str += "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";

		str += "'';";
		str += "\">" + en;
		str += "              <tr>" + en;
		str += "\t\t\t\t<td colspan=3    class='list_search_title_td'>" + en;
		str += "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;特殊统计设置<" + td.displayName + ">" + en;
		str += "                  </div>" + en;
		str += "\t\t\t\t</td>" + en;
		str += "              </tr>" + en;
		str += "        <tr>" + en;
		str += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + en;
		str += "        <tr bgcolor=\"" + color + "\">" + en;
		str += "          <td  class='list_search_title_td'  align=\"center\" >英文名称：" + en;
		// Both value attributes are closed on the next append with nothing between, so each input
		// starts blank. The regName and reg attributes are written for client-side checks of
		// required fields.
		str += "<input name=\"count_name\"  type=\"text\"  value=\"";
		str += "\"  regName =\"英文名称\"  reg = \"_r_\"  class=\"input_required\"> </td>" + en;
		str += "          <td  colspan=2 class='list_search_title_td'  align=\"center\" >统计标题： " + en;
		str += "<input name=\"count_title\"  type=\"text\"  value=\"";
		str += "\"  regName =\"统计标题\"  reg = \"_r_\"  class=\"input_required\"> </td>" + en;
		str += "        </tr>" + en;
		str += "        <tr bgcolor=\"" + color + "\">" + en;
		str += "          <td  class='list_search_title_td'  align=\"center\" >菜单编号：" + en;
		str += "<input name=\"menu_id\"  type=\"text\"  value=\"";
		// The hidden count_id input carries the requested id back with the submitted form. It is
		// the one request value here that passes through escapeHtml.
		str += "\"  regName =\"菜单编号\"  reg = \"_r_\"  class=\"input_required\"> <input name=\"count_id\"  type=\"hidden\"  value=\"";
		str += escapeHtml(count_id) + "\" ></td>" + en;
		str += "          <td colspan=2 class='list_search_title_td'  align=\"center\" >菜单名称：" + en;
		str += "<input name=\"menu_name\"  type=\"text\"  value=\"";
		str += "\"  regName =\"菜单名称\"  reg = \"_r_\"  class=\"input_required\"> </td>" + en;
		str += "        </tr>" + en;
		str += "              <tr>" + en;
		str += "\t\t\t\t<td colspan=5    class='list_search_title_td'>" + en;
		str += "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;选择表头分类：" + en;
		str += "                      <select name=\"selectheadgroup\"  >" + en;
		str += cc.buildHeadGroupOptions();
		str += "                      </select>" + en;
		str += "                  </div>" + en;
		str += "\t\t\t\t</td>" + en;
		str += "              </tr>" + en;
		str += "<tr>" + en;
		str += "    <td align=center  class='list_search_title_td'>备选择统计项目</td>" + en;
		str += "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + en;
		str += "    <td align=center  class='list_search_title_td'>已选择统计项目</td>" + en;
		str += " </tr>" + en;
		str += "  <tr>" + en;
		str += "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + en;
		str += "<select name=\"nonselecttarget\" size=\"6\"  multiple style=width:200px>" + en;
		// Element 0 fills the "not selected" list and element 1 the "selected" list, so the array
		// must hold at least two strings.
		final String[] targetOptions = cc.buildTargetOptions();
		str += targetOptions[0];
		str += "</select>" + en;
		str += "</td>" + en;
		str += "<td align=center  class='list_search_title_td'>" + en;
		// The buttons call the client-side copySelectedListItem through form1. The fragment emits
		// no form tag, so the embedding page must supply a form with that name.
		str += "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselecttarget,form1.selecttarget)\">" + en;
		str += "</td>" + en;
		str += "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + en;
		str += "<select name=\"selecttarget\" size=\"6\"  multiple style=width:200px  >" + en;
		str += targetOptions[1];
		str += "</select>" + en;
		str += "</td>" + en;
		str += "  </tr>" + en;
		str += "<tr>" + en;
		str += "<td align=center  class='list_search_title_td'>" + en;
		str += "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selecttarget,form1.nonselecttarget)\">" + en;
		str += "</td>" + en;
		str += "</tr>" + en;
		str += "" + en;
		str += "" + en;
		str += "<tr>" + en;
		str += "    <td align=center  class='list_search_title_td'>备选择左侧分类</td>" + en;
		str += "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + en;
		str += "    <td align=center  class='list_search_title_td'>已选择左侧分类</td>" + en;
		str += " </tr>" + en;
		str += "  <tr>" + en;
		str += "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + en;
		str += "<select name=\"nonselectleftgroup\" size=\"6\"  multiple style=width:200px>" + en;
		// Left group options follow the same two-element layout as the target options.
		final String[] leftGroupOptions = cc.buildLeftGroupOptions();
		str += leftGroupOptions[0];
		str += "</select>" + en;
		str += "</td>" + en;
		str += "<td align=center  class='list_search_title_td'>" + en;
		str += "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectleftgroup,form1.selectleftgroup)\">" + en;
		str += "</td>" + en;
		str += "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + en;
		str += "<select name=\"selectleftgroup\" size=\"6\"  multiple style=width:200px  >" + en;
		str += leftGroupOptions[1];
		str += "</select>" + en;
		str += "</td>" + en;
		str += "  </tr>" + en;
		str += "<tr>" + en;
		str += "<td align=center  class='list_search_title_td'>" + en;
		str += "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectleftgroup,form1.nonselectleftgroup)\">" + en;
		str += "</td>" + en;
		str += "</tr>" + en;
		// one segment definition input per group of type "gmopt"
		for (int j = 0; j < cc.countGroups.length; j++) {
			// The match ignores case, so "GMOPT" also gets a row. Groups of other types produce
			// nothing.
			if (cc.countGroups[j].groupType.equalsIgnoreCase("gmopt")) {
				str += "<tr>" + en;
				str += "    <td align=right  class='list_search_title_td'>" + cc.countGroups[j].label + "分段定义：</td>" + en;
				// The input is named by the group key and prefilled with the group's current
				// segment definitions, so a submit returns one value per such group.
				str += "    <td align=left  class='list_search_title_td' colspan=2 ><input name='" + cc.countGroups[j].groupKey
						+ "'  type='text'   value='" + cc.countGroups[j].segmentDefs + "'>" + "</td>" + en;
				str += " </tr>" + en;
			}
		}
		// Closes the inner table opened inside the second row, then that row and the outer table.
		str += "          </table></td>" + en;
		str += "        </tr>" + en;
		str += "      </table>" + en;

		return str;
	}

	/**
	 * Maps each of the five markup-sensitive characters to its entity and copies every other
	 * character unchanged. For example, a"b<c becomes a&quot;b&lt;c. The input length is only the
	 * starting capacity, and the builder grows when entities lengthen the text. The only caller
	 * passes a non-blank id, so text is never null here.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}

/*
 * Renders the HTML form for defining a special list based on an existing list definition, and
 * returns it as one string for a page to emit. buildPage reads the list id from the request and
 * takes a copy of that list's definition from ListDefineCache. It then writes text fields plus
 * five paired select boxes, filled by three helpers: filter items, visible columns, and modules
 * linked in the database. Each pair is wired to copySelectedListItem so options can move between
 * an unselected box and a selected box, and the form posts to create_special_list.jsp after
 * doCheck. Request values echoed into attributes pass through escapeHtml, and the list id used in
 * the module query passes through escapeSql.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.util.TextUtils;
import com.lf.lfbase.db.QueryUtil;

import javax.servlet.http.HttpServletRequest;

public final class SpecialListPageBuilder {

    /**
     * Builds the whole form by string concatenation in a fixed top-to-bottom order, ending each
     * line with CRLF. The result depends on the "id", "url" and "modul_id" request parameters and
     * on the cached list definition.
     */
    public static String buildPage(HttpServletRequest req) {
        String html = "";
        String br = "\r\n";
        html = html + "<form name=\"form1\" method=\"post\" action=\"create_special_list.jsp\"  onSubmit=\"return doCheck(form1)\">" + br;

        String listId = req.getParameter("id");
        // A missing or blank id stops page building with a checked exception rethrown unchecked,
        // before any cache lookup takes place.
        if (TextUtils.isBlank(listId)) {
            throw sneakyThrow(new Exception("列表不存在"));
        }
        // getDefineCopy is used rather than a shared instance, so reading fields here works on a
        // copy of the definition.
        ListPageBuilder listDefine = ListDefineCache.getDefineCopy(listId);

        // One shared background colour is applied to every row of plain input fields.
        String trBgcolor = "#FFCCCC";


        // The outer table, given the id "type1", is written with an empty display style, so it
        // renders visible.
        html = html + "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";
        html = html + "'';";
        html = html + "\">" + br;
        html = html + "              <tr>" + br;
        html = html + "\t\t\t\t<td colspan=3    class='list_search_title_td'>" + br;
        // The heading shows the source list's title inside angle brackets.
        html = html + "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;特殊列表设置<" + listDefine.listTitle + ">" + br;
        html = html + "                  </div>" + br;
        html = html + "\t\t\t\t</td>" + br;
        html = html + "              </tr>" + br;
        html = html + "        <tr>" + br;
        html = html + "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + br;

        html = html + "        <tr bgcolor=\"" + trBgcolor + "\">" + br;
        html = html + "          <td  class='list_search_title_td'  align=\"center\" >英文名称(空替换正常的列表)：" + br;
        html = html + "<input name=\"list_name\"  type=\"text\"    value=\"\"  regName =\"英文名称\"  > </td>" + br;
        html = html + "          <td  colspan=2 class='list_search_title_td'  align=\"center\" >列表标题： " + br;
        html = html + "<input name=\"list_title\"  type=\"text\"  value=\"\"  regName =\"列表标题\"  reg = \"_r_\"  class=\"input_required\"> </td>" + br;
        html = html + "        </tr>" + br;
        html = html + "        <tr bgcolor=\"" + trBgcolor + "\">" + br;
        html = html + "          <td  class='list_search_title_td'  align=\"center\" >菜单编号：" + br;
        // The hidden list_id field carries the requested id back with the post, escaped for the
        // attribute.
        html = html + "<input name=\"menu_id\"  type=\"text\"  value=\"\"  regName =\"菜单编号\"  reg = \"_r_\"  class=\"input_required\"> <input name=\"list_id\"  type=\"hidden\"  value=\"" + escapeHtml(listId) + "\" ></td>" + br;
        html = html + " <td colspan=2 class='list_search_title_td'  align=\"center\" >菜单名称：" + br;
        html = html + "<input name=\"menu_name\"  type=\"text\"  value=\"\"  regName =\"菜单名称\"  reg = \"_r_\"  class=\"input_required\"> </td>" + br;
        html = html + "        </tr>" + br;

        html = html + "        </tr>" + br;
        html = html + "        <tr bgcolor=\"" + trBgcolor + "\">" + br;
        html = html + "          <td  class='list_search_title_td'  align=\"center\" >筛选条件：" + br;
        // The filter box is prefilled with the source list's current default filter.
        html = html + "<input name=\"default_filter\"  type=\"text\"  value=\"" + listDefine.defaultFilter + "\" >   </td>" + br;
        html = html + "        </tr>" + br;


        html = html + "<tr>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>备选择高级查询项目</td>" + br;
        html = html + "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>已选择高级查询项目</td>" + br;
        html = html + " </tr>" + br;
        html = html + "  <tr>" + br;
        html = html + "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + br;
        // The unselected advanced-search box starts empty. Every filter item is placed in the
        // selected box below.
        html = html + "<select name=\"nonselectadvancesearch\" size=\"6\"  multiple style=width:200px>" + br;
        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectadvancesearch,form1.selectadvancesearch)\">" + br;
        html = html + "</td>" + br;
        html = html + "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + br;
        html = html + "<select name=\"selectadvancesearch\" size=\"6\"  multiple style=width:200px  >" + br;


        // Prefills the selected advanced-search box with one option per filter item.
        html = html + buildAdvancedOptions(listDefine);

        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "  </tr>" + br;
        html = html + "<tr>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectadvancesearch,form1.nonselectadvancesearch)\">" + br;
        html = html + "</td>" + br;
        html = html + "</tr>" + br;
        html = html + "" + br;


        html = html + "" + br;
        html = html + "<tr>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>备选择精选选择项目</td>" + br;
        html = html + "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>已选择精选选择项目</td>" + br;
        html = html + " </tr>" + br;
        html = html + "  <tr>" + br;
        html = html + "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + br;
        // For this pair the filter items go into the unselected box instead, and the selected box
        // starts empty.
        html = html + "<select name=\"nonselect_up_advancesearch\" size=\"6\"  multiple style=width:200px>" + br;


        // This is the same option markup as the advanced-search pair, generated a second time from
        // the same filter items.
        html = html + buildAdvancedOptions(listDefine);

        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselect_up_advancesearch,form1.select_up_advancesearch)\">" + br;
        html = html + "</td>" + br;
        html = html + "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + br;
        html = html + "<select name=\"select_up_advancesearch\" size=\"6\"  multiple style=width:200px  >" + br;
        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "  </tr>" + br;
        html = html + "<tr>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.select_up_advancesearch,form1.nonselect_up_advancesearch)\">" + br;
        html = html + "</td>" + br;
        html = html + "</tr>" + br;
        html = html + "" + br;


        html = html + "" + br;
        html = html + "<tr>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>备选择列表项目</td>" + br;
        html = html + "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>已选择列表项目</td>" + br;
        html = html + " </tr>" + br;
        html = html + "  <tr>" + br;
        html = html + "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + br;
        html = html + "<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>" + br;
        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">" + br;
        html = html + "</td>" + br;
        html = html + "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + br;
        html = html + "<select name=\"selectitem\" size=\"6\"  multiple style=width:200px  >" + br;


        // The selected list-item box starts with every column not marked hidden.
        html = html + buildItemOptions(listDefine);


        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "  </tr>" + br;
        html = html + "<tr>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">" + br;
        html = html + "</td>" + br;
        html = html + "</tr>" + br;
        html = html + "" + br;




        html = html + "" + br;
        html = html + "<tr>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>备选择默认列表项目</td>" + br;
        html = html + "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>已选择默认列表项目</td>" + br;
        html = html + " </tr>" + br;
        html = html + "  <tr>" + br;
        html = html + "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + br;
        html = html + "<select name=\"nonselectdefaultitem\" size=\"6\"  multiple style=width:200px>" + br;
        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectdefaultitem,form1.selectdefaultitem)\">" + br;
        html = html + "</td>" + br;
        html = html + "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + br;
        html = html + "<select name=\"selectdefaultitem\" size=\"6\"  multiple style=width:200px  >" + br;


        // The default-item selection starts with the same visible columns as the list-item
        // selection.
        html = html + buildItemOptions(listDefine);

        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "  </tr>" + br;
        html = html + "<tr>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectdefaultitem,form1.nonselectdefaultitem)\">" + br;
        html = html + "</td>" + br;
        html = html + "</tr>" + br;
        html = html + "" + br;



        html = html + "" + br;
        html = html + "<tr>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>备选择列表挂接的模块</td>" + br;
        html = html + "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + br;
        html = html + "    <td align=center  class='list_search_title_td'>已选择列表挂接的模块</td>" + br;
        html = html + " </tr>" + br;
        html = html + "  <tr>" + br;
        html = html + "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + br;
        html = html + "<select name=\"nonselectmodulonlist\" size=\"6\"  multiple style=width:200px>" + br;
        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectmodulonlist,form1.selectmodulonlist)\">" + br;
        html = html + "</td>" + br;
        html = html + "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + br;
        html = html + "<select name=\"selectmodulonlist\" size=\"6\"  multiple style=width:200px  >" + br;


        // The selected module box is filled from the database with modules linked to this list.
        html = html + buildModuleOptions(listDefine);

        html = html + "</select>" + br;
        html = html + "</td>" + br;
        html = html + "  </tr>" + br;
        html = html + "<tr>" + br;
        html = html + "<td align=center  class='list_search_title_td'>" + br;
        html = html + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectmodulonlist,form1.nonselectmodulonlist)\">" + br;
        html = html + "</td>" + br;
        html = html + "</tr>" + br;
        html = html + "" + br;
        html = html + "" + br;






        html = html + "          </table></td>" + br;
        html = html + "        </tr>" + br;
        html = html + "      </table>" + br;
        html = html + br;
        html = html + "<table width=\"100%\"  border=\"0\">" + br;
        html = html + "  <tr>" + br;
        // The url parameter is echoed into a hidden field so the submit handler can pass it on.
        html = html + "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\" " + escapeHtml(req.getParameter("url")) + "\">" + "<input type=\"button\" name=\"B1\" value=\"保存\"  onClick=\"formCreatListSubmit()\" ></td>" + br;
        html = html + "  </tr>" + br;
        html = html + "</table>" + br;

        // String.valueOf inside escapeHtml turns a missing parameter into the literal text "null"
        // in this field.
        html = html + "<input name=\"_control_modul_id\" value=\"" + escapeHtml(req.getParameter("modul_id")) + "\" type=hidden readonly>\r\n";//增加当前所属的对象属于哪个模块的隐藏对象
        html = html + "</form>" + br;

        return html;
    }

    /**
     * Returns option tags for modules linked to the list through xt_bill_modul_define, or an empty
     * string when there is no definition.
     */
    private static String buildModuleOptions(ListPageBuilder listDefine) {
        String br = "\r\n";
        String html = "";
        if (listDefine == null) {
            return "";
        } else {
            // The innermost subquery matches only the list's own id, so bill_id is compared
            // against that id when the xt_list row exists.
            String sql = "select id,modul_name from xt_modul where id in (select modul_id from xt_bill_modul_define where bill_id in (select id from xt_list where id = '" + escapeSql(listDefine.listId) + "'))";
            String[] rows = QueryUtil.query(sql);
            // The result is read as alternating id and name values. For example,
            // {"m1","Sales","m2","HR"} gives two options, m1 and m2, and a null result gives no
            // options.
            for (int i = 0; rows != null && i < rows.length; i += 2) {
                html = html + "\t<option value=\"" + rows[i] + "\" >" + rows[i + 1] + "</option>";
                html = html + br;
            }
            return html;
        }
    }

    /**
     * Returns one option per filter item, using its id as the value and its label as the text. A
     * null definition or an empty filter array yields an empty string.
     */
    private static String buildAdvancedOptions(ListPageBuilder listDefine) {
        String br = "\r\n";
        String html = "";
        if (listDefine != null && listDefine.filterItems != null && listDefine.filterItems.length > 0) {
            for (int i = 0; i < listDefine.filterItems.length; i++) {
                html = html + "\t<option value=\"" + listDefine.filterItems[i].id + "\" >" + listDefine.filterItems[i].label + "</option>";
                html = html + br;
            }
        } else {
            return "";
        }
        return html;
    }

    /**
     * Returns one option per visible column, in column order, using the item id and title. A null
     * definition or an empty column list yields an empty string.
     */
    private static String buildItemOptions(ListPageBuilder listDefine) {
        String br = "\r\n";
        String html = "";
        if (listDefine != null && listDefine.columns != null && listDefine.columns.size() > 0) {
            for (int i = 0; i < listDefine.columns.size(); i++) {
                // The columns list is untyped, so each element is cast to ListItem.
                ListItem item = (ListItem) listDefine.columns.get(i);
                // Columns whose isHidden equals "1", compared case-insensitively, are left out of
                // both item selections.
                if (!item.isHidden.equalsIgnoreCase("1")) {
                    html = html + "\t<option value=\"" + item.id + "\" >" + item.itemTitle + "</option>";
                    html = html + br;
                }
            }
        } else {
            return "";
        }
        return html;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Escapes request text written into an HTML attribute value
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        // The ampersand is replaced first so the ampersands in the entities added afterwards are
        // not escaped again.
        return text.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Supports copying a business table definition. buildCopyScript turns a table's cached metadata
 * into an insert script for the table row and its user columns. buildCopyPage renders the HTML
 * form that asks for the new English and Chinese names and lists the copyable columns; the form
 * posts to create_table_define_copy.jsp. buildOptions and buildCopyScript apply the same filter
 * and skip primary key and system columns.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.util.TextUtils;
import lombok.SneakyThrows;

import javax.servlet.http.HttpServletRequest;

public final class TableCopyHelper {
    @SneakyThrows
    public static String buildCopyScript(String import_table_name) {
        String script = "";
        TableDefine d = null;
        if ((d = TableMetaHelper.getTableInfo(import_table_name)) == null)
            throw new Exception("被导出的表不存在");
        d = d.copy();
        script = script + "--" + d.displayName + "\r\n";
        script = script + d.buildInsertScript();
        for (int i = 0; i < d.columns.size(); i++) {
            TableDefine2 td = (TableDefine2) d.columns.get(i);
            // Primary key and system columns are left out, matching the options listed by
            // buildOptions.
            if (td.primary.equalsIgnoreCase("1") || td.sysItemFlag.equalsIgnoreCase("1"))
                continue;
            // The column id is the table name and the column name joined with no separator, so
            // table order and column qty give orderqty.
            td.id = d.tableName + td.columnName;
            script = script + td.toInsertSql();
        }
        return script;
    }

    @SneakyThrows
    public static String buildCopyPage(HttpServletRequest param_request) {
        String create_table_bill_html = "";
        String n = "\r\n";
        create_table_bill_html = create_table_bill_html + "<form name=\"form1\" method=\"post\" action=\"create_table_define_copy.jsp\"  onSubmit=\"return doCheck(form1)\">" + n;
        String table_name = param_request.getParameter("id");
        if (TextUtils.isBlank(table_name))
            throw new Exception("被复制的表不存在");
        TableDefine tdf = TableMetaHelper.getTableInfo(table_name);
        if (tdf == null)
            throw new Exception("被复制的表不存在");
        create_table_bill_html = create_table_bill_html + "      <table width=\"100%\" border=\"1\" id=\"type1\" style=\"display:";
        create_table_bill_html = create_table_bill_html + "'';";
        create_table_bill_html = create_table_bill_html + "\">" + n;
        create_table_bill_html = create_table_bill_html + "              <tr>" + n;
        create_table_bill_html = create_table_bill_html + "\t\t\t\t<td colspan=3    class='list_search_title_td'>" + n;
        create_table_bill_html = create_table_bill_html + "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;特殊列表设置<" + tdf.displayName + ">" + n;
        create_table_bill_html = create_table_bill_html + "                  </div>" + n;
        create_table_bill_html = create_table_bill_html + "\t\t\t\t</td>" + n;
        create_table_bill_html = create_table_bill_html + "              </tr>" + n;
        create_table_bill_html = create_table_bill_html + "        <tr>" + n;
        create_table_bill_html = create_table_bill_html + "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + n;
        String color = "#FFCCCC";
        create_table_bill_html = create_table_bill_html + "        <tr bgcolor=\"" + color + "\">" + n;
        create_table_bill_html = create_table_bill_html + "          <td  class='list_search_title_td'  align=\"center\" >新的英文名称：" + n;
        // The English name input and the Chinese one below share the same regName, reg and class
        // attributes, and the form's onSubmit returns doCheck(form1) before posting.
        create_table_bill_html = create_table_bill_html + "<input name=\"new_table_name\"  type=\"text\"    value=\"\"  regName =\"新的英文名称\"  reg = \"_r_\"  class=\"input_required\"> </td>" + n;
        create_table_bill_html = create_table_bill_html + "          <td  colspan=2 class='list_search_title_td'  align=\"center\" >新的中文名称： " + n;
        // The source table name goes back in a hidden field and is HTML-escaped, because it comes
        // straight from the request.
        create_table_bill_html = create_table_bill_html + "<input name=\"new_display_name\"  type=\"text\"  value=\"\"  regName =\"新的中文名称\"  reg = \"_r_\"  class=\"input_required\"> <input name=\"table_name\"  type=\"hidden\"  value=\"" + escapeHtml(table_name) + "\" > " + "</td>" + n;
        create_table_bill_html = create_table_bill_html + "        </tr>" + n;
        create_table_bill_html = create_table_bill_html + "<tr>" + n;
        create_table_bill_html = create_table_bill_html + "    <td align=center  class='list_search_title_td'>备选择业务表项目</td>" + n;
        create_table_bill_html = create_table_bill_html + "    <td align=right  class='list_search_title_td'>&nbsp;</td>" + n;
        create_table_bill_html = create_table_bill_html + "    <td align=center  class='list_search_title_td'>已选择业务表项目</td>" + n;
        create_table_bill_html = create_table_bill_html + " </tr>" + n;
        create_table_bill_html = create_table_bill_html + "  <tr>" + n;
        create_table_bill_html = create_table_bill_html + "<td rowspan=\"2\" align=right  class='list_search_title_td'>" + n;
        // The left list starts empty while buildOptions fills the right one, so every copyable
        // column starts on the right.
        create_table_bill_html = create_table_bill_html + "<select name=\"nonselectadvancesearch\" size=\"6\"  multiple style=width:200px>" + n;
        create_table_bill_html = create_table_bill_html + "</select>" + n;
        create_table_bill_html = create_table_bill_html + "</td>" + n;
        create_table_bill_html = create_table_bill_html + "<td align=center  class='list_search_title_td'>" + n;
        // This button passes the left list as the first argument and the right list as the second;
        // the button below swaps them.
        create_table_bill_html = create_table_bill_html + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectadvancesearch,form1.selectadvancesearch)\">" + n;
        create_table_bill_html = create_table_bill_html + "</td>" + n;
        create_table_bill_html = create_table_bill_html + "<td rowspan=\"2\" align=left  class='list_search_title_td'>" + n;
        create_table_bill_html = create_table_bill_html + "<select name=\"selectadvancesearch\" size=\"6\"  multiple style=width:200px  >" + n;
        create_table_bill_html = create_table_bill_html + buildOptions(tdf);
        create_table_bill_html = create_table_bill_html + "</select>" + n;
        create_table_bill_html = create_table_bill_html + "</td>" + n;
        create_table_bill_html = create_table_bill_html + "  </tr>" + n;
        create_table_bill_html = create_table_bill_html + "<tr>" + n;
        create_table_bill_html = create_table_bill_html + "<td align=center  class='list_search_title_td'>" + n;
        create_table_bill_html = create_table_bill_html + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectadvancesearch,form1.nonselectadvancesearch)\">" + n;
        create_table_bill_html = create_table_bill_html + "</td>" + n;
        create_table_bill_html = create_table_bill_html + "</tr>" + n;
        create_table_bill_html = create_table_bill_html + "" + n;
        create_table_bill_html = create_table_bill_html + "" + n;
        create_table_bill_html = create_table_bill_html + "          </table></td>" + n;
        create_table_bill_html = create_table_bill_html + "        </tr>" + n;
        create_table_bill_html = create_table_bill_html + "      </table>" + n;
        create_table_bill_html = create_table_bill_html + n;
        create_table_bill_html = create_table_bill_html + "<table width=\"100%\"  border=\"0\">" + n;
        create_table_bill_html = create_table_bill_html + "  <tr>" + n;
        // The url parameter is echoed escaped into a hidden field. The save button calls
        // formCreatTableSubmit instead of submitting the form directly.
        create_table_bill_html = create_table_bill_html + "    <td align=\"center\"><input type=\"hidden\" name=\"url\" value=\" " + escapeHtml(param_request.getParameter("url")) + "\">" + "<input type=\"button\" name=\"B1\" value=\"保存\"  onClick=\"formCreatTableSubmit()\" ></td>" + n;
        create_table_bill_html = create_table_bill_html + "  </tr>" + n;
        create_table_bill_html = create_table_bill_html + "</table>" + n;
        // modul_id is echoed escaped into _control_modul_id, which is marked readonly.
        create_table_bill_html = create_table_bill_html + "<input name=\"_control_modul_id\" value=\"" + escapeHtml(param_request.getParameter("modul_id")) + "\" type=hidden readonly>\r\n";
        create_table_bill_html = create_table_bill_html + "</form>" + n;
        return create_table_bill_html;
    }

    /**
     * Emits one option per column that is neither primary nor system. The option value is the
     * column id and its text is the display name, and each line ends in CRLF.
     */
    private static String buildOptions(TableDefine d) {
        String n = "\r\n";
        String r = "";
        for (int i = 0; i < d.columns.size(); i++) {
            TableDefine2 tableDefine2 = (TableDefine2) d.columns.get(i);
            if (tableDefine2.primary.equalsIgnoreCase("1") || tableDefine2.sysItemFlag.equalsIgnoreCase("1"))
                continue;
            r += "\t<option value=\"" + tableDefine2.id + "\" >" + tableDefine2.displayName + "</option>";
            r += n;
        }
        return r;
    }

    // escapes a request value for a quoted HTML attribute; null stays the text "null"
    private static String escapeHtml(String value) {
        // Ampersands are replaced first so the entities added by the later replacements are not
        // escaped again; < becomes &lt;, not &amp;lt;.
        return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }
}

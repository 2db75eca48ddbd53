/*
 * Renders an HTML form for attaching a module to the bills found for a table name, and saves the
 * submitted form as SQL scripts. renderBindingForm reads the table name from the id parameter. It
 * queries matching list and bill ids and builds input fields, plus a multi-select built by
 * buildBillSelect. saveBinding reads back the field names that form posts: modul_ename,
 * modul_cname, link_addr and bills. It builds one text of delete statements and one of insert
 * statements, then hands both to SpecialDbScripts. Both public methods pass every failure through
 * rethrow unchanged.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import javax.servlet.http.HttpServletRequest;

/**
 * 模块挂载在表单中 工具类.
 */
public final class ModuleBillBinder {

    /** 生成多选下拉框（挂接列表 / 表单）. */
    private static String buildBillSelect(final String[] rows) {
        // The markup is built by plain concatenation, and the options keep the order of rows as
        // returned by the query.
        String html = "";
        html += "<select name=\"bills\"";
        html += " regName =\" + 挂接到的表单 + \"";
        String reg = "_rs_";
        String css = "select_required";
        html += "  reg = \"" + reg + "\"";
        html += " class=\"" + css + "\"";
        html += " size=5 multiple>";

        // A null or empty rows array skips the loop, giving a select with no options. Only the
        // option value goes through escapeHtmlAttr.
        for (int i = 0; rows != null && rows.length > 0 && i < rows.length; i++) {
            html += "      <option value=\"" + TextUtils.escapeHtmlAttr(rows[i]) + "\"";
            html += ">" + rows[i] + "</option>";
        }
        html += "</select><span style=\"color:red;\">&nbsp;*</span>";
        return html;
    }

    /** 转义SQL字符串字面量中的单引号. */
    private static String escapeSql(final String value) {
        // Doubling quotes keeps them inside the literal, e.g. O'Neil becomes O''Neil. A null value
        // throws NullPointerException, so callers pass checked or generated values.
        return value.replace("'", "''");
    }

    /**
     * 模块挂接界面渲染.
     *
     * @param req
     *            context req
     * @return 生成的HTML界面
     */
    public static String renderBindingForm(final HttpServletRequest req) {
        // The id parameter carries the business table name that the bills are looked up for.
        String tableNames = req.getParameter("id");
        String resStr = "";
        String[] billRows;
        String sql;

        try {
            // Like every failure in this block, this exception reaches the caller through the
            // catch as an unchecked throw.
            if (TextUtils.isBlank(tableNames)) {
                throw new Exception("没有相关的业务表！");
            }
            String tableNamesSql = escapeSql(tableNames);
            // The union gathers list ids whose table_names equals the name or starts with "name,",
            // plus ids of type-3 bills with area type 0 on that table. For id t_a, this matches
            // "t_a" and "t_a,t_b" but not "t_b,t_a".
            sql = "select id from xt_list where table_names='" + tableNamesSql + "'"
                    + " or table_names  like '" + tableNamesSql + ",%' union "
                    + " select a.id from xt_bills a, xt_bill_area b "
                    + " where a.id =b.bill_id and a.bill_type='3' "
                    + " and area_type ='0' and table_name = '" + tableNamesSql + "' ";
            billRows = QueryUtil.query(sql);

            // Only the first row is tested for blankness, so a result with a non-blank first id
            // passes.
            if (billRows == null || billRows.length <= 0 || TextUtils.isBlank(billRows[0])) {
                throw new Exception("不存在需要挂接到的业务表！");
            }

            String lightRed = "#FFCCCC";
            String nl = "\r\n";

            // "type" + 1 concatenates to the id type1.
            resStr += "      <table width=\"100%\" border=\"1\" id=\"" + "type" + 1
                    + "\" style=\"display:" + "''" + ";" + "\">" + nl;
            resStr += "              <tr>" + nl;
            resStr += "\t\t\t\t<td colspan=3    class='list_search_title_td'>" + nl;
            resStr += "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;"
                    + "表单模块挂接" + nl;
            resStr += "                  </div>" + nl;
            resStr += "\t\t\t\t</td>" + nl;
            resStr += "              </tr>" + nl;
            resStr += "        <tr>" + nl;
            resStr += "          <td>"
                    + "<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">"
                    + nl;
            resStr += "        <tr bgcolor=\"" + lightRed + "\">" + nl;
            resStr += "          <td   class='list_search_title_td'  align=\"center\" >模块英文名称： "
                    + nl;
            // The input names here must match the parameters saveBinding reads. The reg value _r_
            // marks the field as required for the page's form check.
            resStr += "<input name=\"modul_ename\"  size=40  type=\"text\"  value=\"\" "
                    + " regName =\"" + "模块英文名称" + "\"  reg = \"" + "_r_" + "\"  "
                    + "class=\"input_required\">" + " <span style=\"color:red;\">&nbsp;*</span>"
                    + "</td>" + nl;
            resStr += "        </tr>" + nl;
            resStr += "        <tr bgcolor=\"" + lightRed + "\">" + nl;
            resStr += "          <td   class='list_search_title_td'  align=\"center\" >模块中文名称： "
                    + nl;
            resStr += "<input name=\"modul_cname\"  size=40  type=\"text\"  value=\"\" "
                    + " regName =\"" + "模块中文名称" + "\"  reg = \"" + "_r_" + "\"  "
                    + "class=\"input_required\">" + " <span style=\"color:red;\">&nbsp;*</span>"
                    + "</td>" + nl;
            resStr += "        </tr>" + nl;

            resStr += "        <tr bgcolor=\"" + lightRed + "\">" + nl;
            resStr += "          <td   class='list_search_title_td'  align=\"center\" >"
                    + "连接JSP页面(/emadmin/jsp/common/xxx.jsp)： " + nl;
            resStr += "<input name=\"link_addr\"  size=40  type=\"text\"  value=\"\" "
                    + " regName =\"" + "连接JSP页面" + "\"  reg = \"" + "_r_" + "\"  "
                    + "class=\"input_required\">" + " <span style=\"color:red;\">&nbsp;*</span>"
                    + "</td>" + nl;
            resStr += "        </tr>" + nl;

            resStr += "        <tr bgcolor=\"" + lightRed + "\">" + nl;
            resStr += "          <td   class='list_search_title_td'  align=\"center\" > 挂接的表单："
                    + nl;
            // The select is named bills, and saveBinding reads it with getParameterValues to get
            // every chosen id.
            resStr += buildBillSelect(billRows) + nl;
            resStr += "</td>" + nl;
            resStr += "        </tr>" + nl;
            resStr += "          </table>"
                    + "</td>" + nl;
            resStr += "        </tr>" + nl;
            resStr += "      </table>" + nl;
            // This echoes the incoming modul_id request parameter into a hidden field, so it is
            // sent with the next submit.
            resStr += "<input name=\"modul_id\" value=\"" + req.getParameter("modul_id")
                    + "\" type=hidden readonly>\r\n";
        } catch (Throwable ex) {
            // Catching Throwable and rethrowing keeps the original exception type without a throws
            // clause.
            throw rethrow(ex);
        }
        return resStr;
    }

    /**
     * 保存模块挂接点.
     *
     * @param req
     *            context req
     */
    public static void saveBinding(final HttpServletRequest req) {
        try {
            String copy_modul_ename = req.getParameter("modul_ename");
            String copy_modul_cname = req.getParameter("modul_cname");
            String link_addr = req.getParameter("link_addr");

            String[] checkBills = req.getParameterValues("bills");

            // All three text fields and at least one selected bill are required before any SQL is
            // built.
            if (TextUtils.isBlank(copy_modul_ename) || TextUtils.isBlank(copy_modul_cname)
                    || TextUtils.isBlank(link_addr) || checkBills == null
                    || checkBills.length <= 0) {
                throw new Exception("录入的信息不全！");
            }

            // typeName is passed as both name arguments of insertScript.
            final String typeName = "模块<" + copy_modul_cname + ">挂接";

            String enameSql = escapeSql(copy_modul_ename);
            String cnameSql = escapeSql(copy_modul_cname);
            String linkSql = escapeSql(link_addr);

            // sql collects the inserts and dosql the matching deletes. Each statement ends with
            // CRLF.
            String sql = "";
            String dosql = "";
            String sql_ = "";
            String tempSql = "";

            final String lr = "\r\n";

            String modul_type_id = "";
            // An existing module type with the same Chinese name is reused, taking the first id
            // returned.
            tempSql = "select id from xt_modul_type where name = '" + cnameSql + "'";

            String[] rows = QueryUtil.query(tempSql);

            if (rows != null && rows.length > 0) {
                modul_type_id = rows[0];
            } else {
                // A new type gets a generated sequence id. Its delete goes into dosql, so the
                // generated row can be removed again by the delete script.
                modul_type_id = TextUtils.nextSequenceId();
                dosql += "delete xt_modul_type where id = '" + escapeSql(modul_type_id)
                        + "'" + lr;
                sql += "insert into xt_modul_type ( id,name,sfksq,sfkgcd,code_order) values("
                        + " '" + escapeSql(modul_type_id) + "',"
                        + "'" + cnameSql + "',"
                        + "'1',"
                        + "'1',"
                        + "'9999'"
                        + ")"
                        + lr;
            }

            // The module id is the English name plus _Mod, e.g. order gives order_Mod. The
            // permission and bill-link rows below reuse that id.
            dosql += "delete xt_modul where id = '" + enameSql + "_Mod'" + lr;

            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, filter,display_bill_id,display_bill_type,modul_type ,next_modul_id) values ( '"
                    + enameSql + "_Mod',"
                    + "'"
                    + cnameSql
                    + "','',"
                    + " '"
                    + linkSql
                    + "','0',"
                    + "'','',"
                    + "'0',"
                    + "'" + escapeSql(modul_type_id) + "','') "
                    + lr;

            // Grants the admin group access to the new module, with data_qx set to 4.
            dosql += "delete xt_qxz_qx where id = '" + enameSql
                    + "_Mod_admin' and qxz_id='admin' " + lr;

            sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values("
                    + "'" + enameSql + "_Mod_admin',"
                    + "'admin',"
                    + "'" + enameSql + "_Mod',"
                    + "'4')" + lr;

            for (int i = 0; i < checkBills.length; i++) {
                String type = "0";

                // A bill id containing "list" in any case gets type 1, e.g. OrderList gives 1 and
                // B1 gives 0.
                if (checkBills[i].toLowerCase().indexOf("list") >= 0) {
                    type = "1";
                }

                // The link id joins the raw English name and bill id, e.g. XTBMD_order_B1, and is
                // escaped only as a whole when it is placed in the SQL.
                String xtdm = "XTBMD_" + copy_modul_ename + "_" + checkBills[i];

                dosql += "delete from xt_bill_modul_define where id = '" + escapeSql(xtdm)
                        + "'" + lr;

                sql += "insert into xt_bill_modul_define "
                        + " (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
                        + "values "
                        + " ('" + escapeSql(xtdm) + "',"
                        + "'" + escapeSql(checkBills[i]) + "',"
                        + "'" + type + "',"
                        + "'" + enameSql + "_Mod',"
                        + "'" + cnameSql + "',"
                        + "'0',"
                        + "'0',"
                        + "'0')"
                        + lr;
            }

            // The delete text goes in alone and also as the head of the combined script. So when
            // the combined script runs, rows with the same ids from an earlier save are deleted
            // before the inserts.
            sql_ = SpecialDbScripts.insertScript(typeName, typeName, dosql, dosql + sql);
            SpecialDbScripts.runScriptsById(sql_);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /** 原样抛出异常（包括受检异常），无需声明 throws. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions propagate unwrapped. The RuntimeException
        // return type only lets callers write throw rethrow(ex); the method never returns
        // normally.
        throw (T) thrown;
    }
}

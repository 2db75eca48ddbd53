/*
 * Builds the HTML of a department authorization page from a per-user form definition.
 * renderDeptAuthPage loads the form for the request's module target and fills it with the record
 * for the id parameter. buildAuthPage then renders it and compares that record id with the
 * allowedIp value of the session's LoginUser. When they differ, it appends a hidden sf_cydjqxms
 * preference field and, if that preference is "1", the two-list group picker from
 * buildPostSelectHtml. deleteDictItem prepares a form carrying a freshly generated code, and the
 * other two public methods hand the request to QueryItem.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * Department authorization (部门授权) page helpers.
 */
public final class DeptAuthHelper {

    /**
     * Delegates to {@link QueryItem#deleteAndSaveBill}.
     */
    public static String getAuthPage(HttpServletRequest request) {
        return QueryItem.deleteAndSaveBill(request);
    }

    /**
     * Assigns the next code for the given id to the key columns and renders the form.
     * Throws an Error when the id is already in use as a dictionary entry.
     */
    public static String deleteDictItem(HttpServletRequest request) {
        String pageTarget = ModulRegistry.getModulTarget(request);
        BillForm form = FunctionAccessCache.getPageForUser(pageTarget, request);
        String DeptId = request.getParameter("id");
        // A blank id becomes "" and skips the dictionary check, so nextCode is asked for a code
        // under an empty parent.
        if (TextUtils.isBlank(DeptId)) {
            DeptId = "";
        } else if (!OptionSourceService.validateRemoveNode(form.mainArea.tableName, DeptId)) {
            throw new Error("该数据作为数据字典已经启用，不允许删除！");
        }

        // The one code fills three places: the first main-area item, the special column's item,
        // and the flagged column's item with "0" appended (code "0102" gives "01020").
        String nextCode = CodeNumbering.nextCode(form, DeptId);
        form.mainArea.items[0].value = nextCode;
        String tableName = form.mainArea.tableName;
        TableDefine tableDefine = TableMetaHelper.getTableInfo(tableName);
        BillAreaItem flaggedItem;
        TableDefine2 specialColumn = tableDefine.findSpecialColumn();
        TableDefine2 flaggedColumn = tableDefine.getFlaggedColumn();
        BillAreaItem specialItem = form.findItem(specialColumn.columnName);
        specialItem.value = nextCode;
        // The flagged column is written only when it exists and is a different column, so the
        // special item keeps the plain code.
        if (flaggedColumn != null && !flaggedColumn.columnName.equalsIgnoreCase(specialColumn.columnName)) {
            flaggedItem = form.findItem(flaggedColumn.columnName);
            flaggedItem.value = nextCode + "0";
        }

        String html = form.render(request);
        return html;
    }

    /**
     * Renders the form and, unless it shows the user's own department,
     * appends the sf_cydjqxms flag and, when enabled, the authorization table.
     */
    private static String buildAuthPage(BillForm form, HttpServletRequest request) {
        String html = form.render(request);
        LoginUser lu = new LoginUser();
        // The session attribute "userInfo" is a String[] that LoginUser reads into its fields.
        lu.loadFrom((String[]) request.getSession().getAttribute("userInfo"));

        // Get current dept id
        String currentDptId = "";
        // The last main-area item whose column is "id" wins; with no such item the id stays "".
        for (int i = 0; i < form.mainArea.items.length; i++) {
            if (form.mainArea.items[i].tableColName.equalsIgnoreCase("id"))
                currentDptId = form.mainArea.items[i].value.trim();
        }

        // When the record id equals the user's allowedIp value (ignoring case), only the plain
        // rendered form is returned, with no preference field or picker.
        if (currentDptId.equalsIgnoreCase(lu.allowedIp))
            return html;

        String sf_cydjqxms = PreferenceUtil.getPreferenceValue("sf_cydjqxms");
        // The hidden value gets a trailing space (preference "1" is written as "1 "), while the
        // test below uses the untrimmed preference itself.
        String newhtml = html + " <input name=\"sf_cydjqxms\" value=\"" + sf_cydjqxms + " \" type=hidden readonly> \r\n";
        if (sf_cydjqxms.equalsIgnoreCase("1")) {
            String postselplus = buildPostSelectHtml(currentDptId, lu.allowedIp);
            newhtml = newhtml + postselplus;
        }

        return newhtml;
    }

    /**
     * Builds the table with the available and the selected permission groups of a department.
     */
    private static String buildPostSelectHtml(String currentDptId, String allowedIp) {
        String newhtml = "";
        String crlf = "\r\n";

        // The first query lists enabled groups linked to department allowedIp but not to the
        // current department (the "available" list); the second lists the current department's
        // enabled groups that allowedIp also has (the "selected" list).
        String sql = " select xt_qxz.id,xt_qxz.name from xt_bm_qx,xt_qxz where xt_bm_qx.qxz_id = xt_qxz.id" +
                " and xt_qxz.enabled = '1' and bm_id = '" + allowedIp +
                "' and xt_bm_qx.qxz_id not in (select qxz_id from xt_bm_qx where bm_id = '" + currentDptId + "')";
        String sql2 = " select xt_qxz.id,xt_qxz.name from xt_bm_qx,xt_qxz where xt_bm_qx.qxz_id = xt_qxz.id" +
                " and xt_qxz.enabled = '1' and bm_id = '" + currentDptId +
                "' and xt_bm_qx.qxz_id  in (select qxz_id from xt_bm_qx where bm_id = '" + allowedIp + "')";
        // Each result is a flat array of id,name pairs read two at a time:
        // {"g1","Admin","g2","Clerk"} yields two options with values g1 and g2.
        String[] rows = QueryUtil.query(sql);
        String[] rows2 = QueryUtil.query(sql2);
        String availableCell = crlf + "<td rowspan=\"2\" align=right  class='list_search_title_td'>";
        String availableSelect = availableCell + crlf + "<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>";
        String selectedCell = crlf + "<td rowspan=\"2\" align=left  class='list_search_title_td'>";
        String selectedSelect = selectedCell + crlf + "<select name=\"selectitem\" size=\"6\"  multiple style=width:200px>";
        // A null result leaves that select list empty.
        if (rows2 != null) {
            for (int i = 0; i < rows2.length; i += 2)
                selectedSelect = selectedSelect + crlf + "\t<option value=\"" + rows2[i] + "\" >" + rows2[i + 1] + "</option>";
        }

        if (rows != null) {
            for (int i = 0; i < rows.length; i += 2)
                availableSelect = availableSelect + crlf + "\t<option value=\"" + rows[i] + "\" >" + rows[i + 1] + "</option>";
        }

        availableSelect = availableSelect + crlf + "</select>" + crlf + "</td>";
        selectedSelect = selectedSelect + crlf + "</select>" + crlf + "</td>";
        String addButtonCell = "";
        addButtonCell = addButtonCell + crlf + "<td align=center  class='list_search_title_td'>";
        // The arrow buttons call copySelectedListItem on form1, moving options from nonselectitem
        // to selectitem and back.
        addButtonCell = addButtonCell + crlf + "<input type=\"button\" value=\"  -->  \" name=\"add\" ";
        addButtonCell = addButtonCell + "onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">";
        addButtonCell = addButtonCell + crlf + "</td>";
        String removeButtonRow = "";
        removeButtonRow = removeButtonRow + crlf + "<tr>";
        removeButtonRow = removeButtonRow + crlf + "<td align=center  class='list_search_title_td'>";
        removeButtonRow = removeButtonRow + crlf + "<input type=\"button\" value=\"  <--  \" name=\"del\" ";
        removeButtonRow = removeButtonRow + "onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">";
        removeButtonRow = removeButtonRow + crlf + "</td>";
        removeButtonRow = removeButtonRow + crlf + "</tr>";

        // Both lists span two rows, so the add button sits in the first row's middle cell and
        // removeButtonRow supplies the second row, holding only the remove button.
        newhtml = newhtml + crlf + "<table  width=\"80%\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>";
        newhtml = newhtml + crlf + "  <tr>";
        newhtml = newhtml + crlf + "    <td align=\"center\" class=\"tabletitle\" colspan = 3>部门授权</td>";
        newhtml = newhtml + crlf + "  </tr>";
        newhtml = newhtml + crlf + " <tr>";
        newhtml = newhtml + crlf + "    <td align=center  class='list_search_title_td'>备选择岗位</td>";
        newhtml = newhtml + crlf + "    <td align=right  class='list_search_title_td'>&nbsp;</td>";
        newhtml = newhtml + crlf + "    <td align=center  class='list_search_title_td'>已选择岗位</td>";
        newhtml = newhtml + crlf + " </tr>";
        newhtml = newhtml + crlf + "  <tr>";
        newhtml = newhtml + crlf + availableSelect;
        newhtml = newhtml + crlf + addButtonCell;
        newhtml = newhtml + crlf + selectedSelect;
        newhtml = newhtml + crlf + "  </tr>";
        newhtml = newhtml + crlf + removeButtonRow;
        newhtml = newhtml + crlf + "</table>";
        return newhtml;
    }

    /**
     * Delegates to {@link QueryItem#saveBillFromRequest}.
     */
    public static String saveDictItem(HttpServletRequest request) {
        return QueryItem.saveBillFromRequest(request);
    }

    /**
     * Loads the record for the requested id and renders the department authorization page.
     */
    public static String renderDeptAuthPage(HttpServletRequest request) {
        String newhtml = "";
        String crlf = "\r\n";
        String id = request.getParameter("id");

        // Load the page definition and its record
        String pageTarget = ModulRegistry.getModulTarget(request);
        BillForm bf = FunctionAccessCache.getPageForUser(pageTarget, request);
        // The form is filled only when the query returns rows; otherwise it renders with its
        // unfilled values.
        String[][] data = QueryItem.queryBillData(bf, id);
        if (data.length > 0)
            bf.fillRecords(data);

        // The request's url parameter is echoed into a hidden field whose value starts with a
        // space.
        newhtml += buildAuthPage(bf, request) + "<input type=\"hidden\" name=\"url\" value=\" " +
                request.getParameter("url") + "\">" + crlf;
        return newhtml;
    }

}

/*
 * Renders the user form for the request's "id" parameter and appends a post (permission group)
 * assignment table below it. The form comes from FunctionAccessCache for the page target that
 * ModulRegistry resolves, and is filled through QueryItem only when an id is given and its query
 * returns rows. Two queries split groups into enabled ones not yet linked to the user in xt_yh_qxz
 * and all ones already linked. Each set becomes a multi-select list, and two buttons call the page
 * script copySelectedListItem to move options between the lists. Everything is returned as one
 * HTML string.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import lombok.SneakyThrows;

/**
 * 用户表单及其岗位（权限组）授权选择
 */
public final class PermissionHtmlBuilder {

    /**
     * 载入请求中id对应的用户，生成用户表单并附加岗位授权选择
     */
    @SneakyThrows
    public static String buildPermissionHtml(HttpServletRequest request) {
        // Every appended fragment is prefixed with CRLF, so the generated markup breaks onto
        // separate lines.
        String crlf = "\r\n";
        String yhId = request.getParameter("id");
        // A missing or blank id becomes "" so the SQL below still gets a string. The form then
        // stays empty, and every enabled group is offered as available unless some xt_yh_qxz row
        // has an empty yh_id.
        if (TextUtils.isBlank(yhId)) {
            yhId = "";
        }

        String pageTarget = ModulRegistry.getModulTarget(request);
        BillForm form = FunctionAccessCache.getPageForUser(pageTarget, request);
        if (!TextUtils.isBlank(yhId)) {
            String[][] data = QueryItem.queryBillData(form, yhId);
            // An id with no stored record leaves the rendered form unfilled instead of failing.
            if (data.length > 0)
                form.fillRecords(data);
        }
        String html = form.render(request);

        // Escaped only here, for splicing into the SQL literals below; queryBillData above
        // received the unescaped id.
        yhId = TextUtils.escapeSingleQuote(yhId);
        // QueryUtil.query returns all columns of all rows in one flat array, so two groups come
        // back as {id1,name1,id2,name2}. The loops below therefore step by 2.
        String[] rows = QueryUtil.query("select id,name from xt_qxz where enabled = '1' and id not in" +
                " (select qxz_id from xt_yh_qxz where yh_id = '" + yhId + "') order by id");
        // Unlike the first query, this one has no enabled filter, so a disabled group already
        // linked to the user still appears in the selected list.
        String[] rows2 = QueryUtil.query("select xt_qxz.id,xt_qxz.name from xt_yh_qxz,xt_qxz where xt_yh_qxz.qxz_id = xt_qxz.id" +
                " and xt_yh_qxz.yh_id = '" + yhId + "' order by xt_qxz.id");

        // The names nonselectitem and selectitem are what the buttons' onClick handlers reference
        // through form1. Renaming them means changing those handlers too. rowspan=2 lets each list
        // cover both button rows.
        String availableSelect = crlf + "<td rowspan=\"2\" align=right  class='list_search_title_td'>"
                + crlf + "<select name=\"nonselectitem\" size=\"6\"  multiple style=width:200px>";
        String selectedSelect = crlf + "<td rowspan=\"2\" align=left  class='list_search_title_td'>"
                + crlf + "<select name=\"selectitem\" size=\"6\"  multiple style=width:200px>";
        // Each loop tolerates a null result and reads rows[i + 1], so it relies on the array
        // holding complete id/name pairs.
        for (int i = 0; rows != null && i < rows.length; i += 2)
            availableSelect = availableSelect + crlf + "\t<option value=\"" + rows[i] + "\" >" + rows[i + 1] + "</option>";
        for (int i = 0; rows2 != null && i < rows2.length; i += 2)
            selectedSelect = selectedSelect + crlf + "\t<option value=\"" + rows2[i] + "\" >" + rows2[i + 1] + "</option>";
        availableSelect = availableSelect + crlf + "</select>" + crlf + "</td>";
        selectedSelect = selectedSelect + crlf + "</select>" + crlf + "</td>";

        // Table layout: a title row, a label row, a row with both lists and the add button between
        // them, and a last row holding only the remove button.
        html = html + crlf + "<table  width=\"80%\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>";
        html = html + crlf + "  <tr>";
        html = html + crlf + "    <td align=\"center\" class=\"tabletitle\" colspan = 3>岗位授权</td>";
        html = html + crlf + "  </tr>";
        html = html + crlf + " <tr>";
        html = html + crlf + "    <td align=center  class='list_search_title_td'>备选择岗位</td>";
        html = html + crlf + "    <td align=right  class='list_search_title_td'>&nbsp;</td>";
        html = html + crlf + "    <td align=center  class='list_search_title_td'>已选择岗位</td>";
        html = html + crlf + " </tr>";
        html = html + crlf + "  <tr>";
        html = html + crlf + availableSelect;
        // "-->" moves the chosen options from the available list to the selected list.
        html = html + crlf + "<td align=center  class='list_search_title_td'>"
                + crlf + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\">"
                + crlf + "</td>";
        html = html + crlf + selectedSelect;
        html = html + crlf + "  </tr>";
        // This cell lands in the middle column because both list cells above span two rows.
        html = html + crlf + "<tr>" + crlf + "<td align=center  class='list_search_title_td'>"
                + crlf + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\">"
                + crlf + "</td>" + crlf + "</tr>";
        html = html + crlf + "</table>";
        return html;
    }
}

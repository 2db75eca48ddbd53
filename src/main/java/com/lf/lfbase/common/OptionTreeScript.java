/*
 * Builds a JavaScript snippet for a folder tree. It adds a root node and one folder per top-level
 * option group, and each folder links to the list page filtered by that group's id. Call
 * initConstants first; otherwise the label, column, page and module fields are still null when
 * they are put into the script.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

public final class OptionTreeScript {
    private String codeTypeLabel;
    private String parentIdColumn;
    private String listPage;
    private String moduleId;

    public final void initConstants() {
        listPage = "list.jsp";
        codeTypeLabel = "代码类型";
        parentIdColumn = "father_id";
        moduleId = "Bill_List_XT_M146";
    }

    public final String buildTreeScript() {
        // Picks three-character ids other than '000' whose group names belong to option sources
        // with xtbz '0'.
        String[] rows = QueryUtil.query("select id,group_name from xt_option_code where len(id)=3 and id<>'000' and group_name in (select option_name from xt_option_source where xtbz='0')");
        String r = "   foldersTree=gFld(\"" + codeTypeLabel + "\", \"\"); " + "\r\n";
        r += "   foldersTree.xID=\"root\"; " + "\r\n";
        String script = r;

        // rows holds id / group_name pairs one after another
        int i = 0;
        for (int len = rows.length / 2; i < len; i++) {
            String optionId = rows[(i * 2)];
            String label = rows[(i * 2 + 1)];

            String query = listPage + "?" + parentIdColumn + "=" + optionId + "&modul_id=" + moduleId;
            String target = "work";

            // Each row adds three statements; id "001" gives fld001 with the label, link and
            // "work" target, its xID, and node001 inserted under the root.
            script = script + "   fld" + optionId + "=gFld(\"" + label + "\", \""
                    + query + "\",\"" + target + "\");" + "\r\n";
            script = script + "   fld" + optionId + ".xID = \"" + optionId + "\";" + "\r\n";
            script = script + "node" + optionId + "=insFld(" + "foldersTree" + ", fld" + optionId + ");" + "\r\n";
        }
        return script;
    }
}

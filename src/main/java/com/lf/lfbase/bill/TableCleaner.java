/*
 * Rebuilds the generated definitions of one business table. cleanupTable refreshes the table's
 * warning templates and checks which add, modify and count moduls exist. It then regenerates the
 * bill SQL through BillPrinter and re-adds each sub table related to the detail bill. Last, it
 * optionally reruns the matching special scripts, notifies warnings and refreshes the caches.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.common.WarnDefine;
import com.lf.lfbase.common.WarnDefineCache;
import com.lf.lfbase.common.WarnNotifier;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;
import lombok.SneakyThrows;

public final class TableCleaner {
    /**
     * Synchronized on the class, so concurrent rebuilds run one at a time. A warning template that
     * fails to refresh is ignored so the rebuild continues.
     */
    @SneakyThrows
    public synchronized static void cleanupTable(String tableName, boolean runScripts) {
        ArrayList warnDefines = WarnDefineCache.getDefinesByTable(tableName);
        for (int i = 0; i < warnDefines.size(); i++) {
            try {
                ((WarnDefine) warnDefines.get(i)).refreshTemplates();
            } catch (Exception e) {
                // a definition that fails to refresh is skipped
            }
        }
        String catalogId = MenuBuilder.getListModulParentId(tableName);
        String quotedName = TextUtils.escapeSingleQuote(tableName);
        // Either the add modul or the modify modul is enough to set hasAddModul.
        String sql = "select id from xt_modul where id = '" + quotedName + "_addModul' or id = '" + quotedName + "_modifyModul'";
        String[] rowsInfo = QueryUtil.query(sql);
        boolean hasAddModul = false;
        if (rowsInfo != null && rowsInfo.length > 0)
            hasAddModul = true;
        sql = "select id from xt_modul where id = '" + quotedName + "_countModul'";
        rowsInfo = QueryUtil.query(sql);
        boolean hasCountModul = false;
        if (rowsInfo != null && rowsInfo.length > 0)
            hasCountModul = true;
        BillForm billForm = FunctionAccessCache.getPage(tableName + "_detailBill");
        // Starting from the empty literal keeps the IN list valid when there are no sub areas; sub
        // areas a and b give '','a','b'.
        String subTableNames = "''";
        for (int k = 0; billForm.subAreas != null && k < billForm.subAreas.length; k++) {
            subTableNames = subTableNames + ",'" + billForm.subAreas[k].tableName + "'";
        }
        // Only relations whose sub table appears in the detail bill are rebuilt, and they are read
        // before BillPrinter regenerates the bill.
        sql = "select sub_table_name,main_table_name,sub_table_col_name from xt_table_relation where  main_table_name='" + quotedName + "' and sub_table_name in (" + subTableNames + ")";
        rowsInfo = QueryUtil.query(sql);
        BillPrinter printer = new BillPrinter();
        printer.buildBillSql(tableName, catalogId, hasAddModul, hasCountModul, true);
        UpdateUtil.executeUpdate("delete xt_list where id = '" + quotedName + "_for_count_list'");
        // each relation row holds sub table, main table and sub table column
        for (int i = 0; rowsInfo != null && i < rowsInfo.length / 3; i++) {
            // Integer division drops any trailing partial triple.
            SubTableBuilder.addSubTable(rowsInfo[i * 3].trim(), rowsInfo[(i * 3 + 1)].trim(), rowsInfo[(i * 3 + 2)].trim());
        }
        // Scripts run only after the bill and its sub tables have been rebuilt.
        if (runScripts) {
            SpecialDbScripts.runScriptsForTable(tableName);
        }
        WarnNotifier.notifyWarnDefines(tableName);
        ViewCacheManager.refreshAllCaches();
        ViewCacheManager.deleteListUserSettings("table_name");
    }
}

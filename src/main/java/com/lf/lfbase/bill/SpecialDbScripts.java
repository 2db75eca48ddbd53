/*
 * Runs and maintains the delete and create SQL scripts stored in rows of
 * xt_business_special_db_script. Each runner selects rows by id, by name, by table match or takes
 * all rows, executes every non-blank script cell through UpdateUtil in column order, and then
 * refreshes all view caches. The runners differ on failure: runAllScripts gathers errors,
 * runScriptsForTable swallows them, and the others let the first error propagate.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.DjhProcedureCaller;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;
import lombok.SneakyThrows;

public final class SpecialDbScripts {
    /**
     * The row is matched by id, but the closing deleteScript call matches by name, and it runs
     * even when no row was found. Each non-blank script cell of a match is executed, delete script
     * first. A failing script propagates before the row is removed.
     */
    public static void deleteScriptByName(String scriptName) {
        String sql = "select del_script,create_script from xt_business_special_db_script  where id = '" + TextUtils.escapeSingleQuote(scriptName) + "'";
        String[] rowsInfo = QueryUtil.query(sql);
        if (rowsInfo != null && rowsInfo.length > 0) {
            for (int i = 0; rowsInfo != null && i < rowsInfo.length; i++) {
                if (TextUtils.isBlank(rowsInfo[i]))
                    continue;
                UpdateUtil.executeUpdate(rowsInfo[i]);
            }
            ViewCacheManager.refreshAllCaches();
        }
        deleteScript(scriptName);
    }

    @SneakyThrows
    public static void runAllScripts() {
        String sql = "select title,del_script, create_script from xt_business_special_db_script  order by row_index ";
        String[] rowsInfo = QueryUtil.query(sql);
        if (rowsInfo != null && rowsInfo.length > 0) {
            String failSql = "";
            // each row holds title, delete script and create script
            for (int i = 0; rowsInfo != null && i < rowsInfo.length; i += 3) {
                // A blank title skips the whole row, both scripts included. Two rows give six
                // cells, so i takes 0 and then 3.
                if (TextUtils.isBlank(rowsInfo[i]))
                    continue;
                try {
                    UpdateUtil.executeUpdate(rowsInfo[(i + 1)]);
                    UpdateUtil.executeUpdate(rowsInfo[(i + 2)]);
                } catch (Exception e) {
                    failSql = failSql + rowsInfo[i] + ";<br> \r\n";
                    if (Api.getDebugStatus())
                        e.printStackTrace();
                }
            }
            ViewCacheManager.refreshAllCaches();
            if (!TextUtils.isBlank(failSql)) {
                throw new Exception("以下为未执行成功的脚本：<br>\r\n" + failSql);
            }
        }
    }

    /**
     * A blank name falls back to runAllScripts. A row also qualifies through its sfbxzx_on_creat
     * flag or the product_config_script id. The like tests match substrings, so order also selects
     * rows that mention order_item. Failures are swallowed so later scripts still run.
     */
    public static void runScriptsForTable(String tableName) {
        if (TextUtils.isBlank(tableName)) {
            runAllScripts();
            return;
        }
        String quotedName = TextUtils.escapeSingleQuote(tableName);
        String sql = "select  del_script,create_script from xt_business_special_db_script where table_names like '%" + quotedName + "%' or del_script like '%" + quotedName + "%' or " + "create_script like '%" + quotedName + "%' or " + "sfbxzx_on_creat = '1' or " + "id='product_config_script' order by row_index asc ";
        String[] rowsInfo = QueryUtil.query(sql);
        if (rowsInfo != null && rowsInfo.length > 0) {
            for (int i = 0; rowsInfo != null && i < rowsInfo.length; i++) {
                if (TextUtils.isBlank(rowsInfo[i]))
                    continue;
                try {
                    UpdateUtil.executeUpdate(rowsInfo[i]);
                } catch (Exception e) {
                    if (Api.getDebugStatus())
                        e.printStackTrace();
                }
            }
            ViewCacheManager.refreshAllCaches();
        }
    }

    /**
     * The first failing script is rethrown, which skips the remaining scripts and the cache
     * refresh.
     */
    public static void runScriptsByName(String scriptName) {
        if (TextUtils.isBlank(scriptName)) {
            runAllScripts();
            return;
        }
        String sql = "select  del_script,create_script from xt_business_special_db_script where name = '" + TextUtils.escapeSingleQuote(scriptName) + "' ";
        String[] rowsInfo = QueryUtil.query(sql);
        if (rowsInfo != null && rowsInfo.length > 0) {
            for (int i = 0; rowsInfo != null && i < rowsInfo.length; i++) {
                if (TextUtils.isBlank(rowsInfo[i]))
                    continue;
                try {
                    UpdateUtil.executeUpdate(rowsInfo[i]);
                } catch (Exception e) {
                    if (Api.getDebugStatus())
                        e.printStackTrace();
                    throw e;
                }
            }
            ViewCacheManager.refreshAllCaches();
        }
    }

    /**
     * Here a blank id is not redirected to runAllScripts, and failures propagate.
     */
    public static void runScriptsById(String id) {
        String sql = "select  del_script,create_script from xt_business_special_db_script where id = '" + TextUtils.escapeSingleQuote(id) + "' ";
        String[] rowsInfo = QueryUtil.query(sql);
        if (rowsInfo != null && rowsInfo.length > 0) {
            for (int i = 0; i < rowsInfo.length; i++) {
                if (TextUtils.isBlank(rowsInfo[i]))
                    continue;
                UpdateUtil.executeUpdate(rowsInfo[i]);
            }
            ViewCacheManager.refreshAllCaches();
        }
    }

    /**
     * row_index comes from DjhProcedureCaller for the numbering rule found in xt_bill_no. It falls
     * back to 666 when the rule is missing, is found more than once, or yields a blank value;
     * runAllScripts orders by this value. Returns the new sequence id.
     */
    public static String insertScript(String name, String title, String del_script, String create_script) {
        String sql = "select id from xt_bill_no where bh_name = '特殊业务创建顺序号'";
        String rowIndex = "666";
        String[] rowsInfo = QueryUtil.query(sql);
        if (rowsInfo != null && (rowsInfo.length == 1) && !TextUtils.isBlank(rowsInfo[0])) {
            rowIndex = DjhProcedureCaller.queryComplexDjh(rowsInfo[0], "", "", "");
            if (TextUtils.isBlank(rowIndex))
                rowIndex = "666";
        }
        String today = TextUtils.today();
        String id = TextUtils.nextSequenceId();
        sql = "insert xt_business_special_db_script(id,name,title,sj,del_script,create_script,row_index) values('" + id + "','" + TextUtils.escapeSingleQuote(name) + "'," + "'" + TextUtils.escapeSingleQuote(title) + "'," + "'" + today + "','" + TextUtils.escapeSingleQuote(del_script) + "'," + "'" + TextUtils.escapeSingleQuote(create_script) + "','" + rowIndex + "')";
        UpdateUtil.executeUpdate(sql);
        return id;
    }

    /**
     * A blank name returns without touching the table; otherwise every row with that name is
     * deleted.
     */
    public static void deleteScript(String name) {
        if (TextUtils.isBlank(name))
            return;
        String sql = "delete xt_business_special_db_script  where name = '" + TextUtils.escapeSingleQuote(name) + "'";
        UpdateUtil.executeUpdate(sql);
    }
}

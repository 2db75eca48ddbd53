/*
 * Removes the configuration rows tied to data tables, and can drop the physical tables and their
 * definitions as well. Those rows cover statistics (counts) with their modules and menus, bill
 * areas and items, bills, lists and their item tables, batch bills, modules, menu entries and
 * table relations. Each method first looks up ids with select queries that run at once, then
 * queues delete statements and runs them together through UpdateUtil.executeBatch. Every lookup
 * therefore sees the rows as they were before any queued delete. View caches are refreshed
 * afterwards. deleteTableFromRequest reads its options from an HTTP request and hands them to
 * deleteTableData.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public final class TableDataCleaner {
    /**
     * Appended to the end of some generated select statements below.
     */
    private static String NEWLINE = "\r\n";


    /**
     * tableList is placed inside in (...) exactly as given, so it must already be a SQL list of
     * quoted names such as 'a','b'.
     */
    public static void deleteCountsForTables(String tableList) {
        String[] menuIds;

        ArrayList statements = new ArrayList();
        String sql;
        String[] countIds = QueryUtil.query(sql = "select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names in (" + tableList + ")");
        // Starting from '' keeps the in-list non-empty: with no counts the statement becomes in
        // ('') and deletes nothing.
        String idList = "''";
        for (int i = 0; countIds != null && i < countIds.length; i++)
            idList = idList + ",'" + countIds[i] + "'";
        String deleteCountUserSql;
        // This delete runs immediately, before the batch; the other count rows are only queued.
        UpdateUtil.executeUpdate(deleteCountUserSql = "delete xt_count_user where count_id in (" + idList + ")");
        if (countIds != null)
            for (int i = 0; i < countIds.length; i++) {
                statements.add("delete xt_count   where id = '" + countIds[i] + "'");
                statements.add("delete xt_count_group where count_id = '" + countIds[i] + "'");
                statements.add("delete xt_count_target where count_id = '" + countIds[i] + "'");
            }
        String modulSql;
        // Modules are matched when their display_bill_id is one of these counts and their link
        // address contains count.
        if ((menuIds = QueryUtil.query(modulSql = new StringBuilder().append("select id from  xt_modul where display_bill_id in (select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names in (").append(tableList).append("))").append("and link_addr like '%count%'").append(NEWLINE).toString())) != null)
            for (int i = 0; i < menuIds.length; i++)
                statements.add("delete xt_modul   where id = '" + menuIds[i] + "'");
        String qxSql;
        if ((menuIds = QueryUtil.query(qxSql = new StringBuilder().append("select id from xt_qxz_qx where modul_id in(select id from  xt_modul where display_bill_id in(select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names in (").append(tableList).append("))").append("and link_addr like '%count%')").append(NEWLINE).toString())) != null)
            for (int i = 0; i < menuIds.length; i++)
                statements.add(" ");
        String menuSql;
        if ((menuIds = QueryUtil.query(menuSql = new StringBuilder().append("select id from xt_menu_tree where modul_id in(select id from  xt_modul where display_bill_id in(select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names in (").append(tableList).append("))").append("and link_addr like '%count%')").append(NEWLINE).toString())) != null)
            for (int i = 0; i < menuIds.length; i++)
                statements.add("delete xt_menu_tree   where id = '" + menuIds[i] + "'");
        String[] statementArray = new String[statements.size()];
        statements.toArray(statementArray);
        // All queued deletes run in one batch call, and only after it are the view caches
        // refreshed.
        UpdateUtil.executeBatch(statementArray);
        ViewCacheManager.refreshAllCaches();
    }

    public static void deleteTableFromRequest(HttpServletRequest request, boolean keepMenu) {
        String table = request.getParameter("tableName");
        // An option counts as set when its parameter is non-blank, e.g. drop_main_table=1.
        boolean dropMainTable = !TextUtils.isBlank(request.getParameter("drop_main_table"));
        boolean dropSubTables = !TextUtils.isBlank(request.getParameter("drop_sub_table"));
        // Always passes false for deleteDefinition and keepMenu, so table definitions stay and
        // menu entries are deleted.
        deleteTableData(table, dropMainTable, dropSubTables, false, false);
        ViewCacheManager.refreshAllCaches();
        ViewCacheManager.deleteListUserSettings(table);
    }

    /**
     * Queues deletes for the table's bill areas, bills, lists, batch bills, modules, sub-table
     * areas, table relations and counts, plus its menu entries unless keepMenu is set; dropTable
     * and dropSubTables add drop statements and deleteDefinition removes definition rows. Nothing
     * queued runs until executeBatch near the end.
     */
    public static void deleteTableData(String tableName, boolean dropTable, boolean dropSubTables, boolean deleteDefinition, boolean keepMenu) {
        if(TextUtils.isBlank(tableName))
            return;
        ArrayList sqls = new ArrayList();
        // The name is lowercased and trimmed before it goes into any statement, e.g. " Orders"
        // becomes orders.
        String tableNameLow = tableName.toLowerCase().trim();
        // Only objects whose type is TABLE are dropped, so a view with this name is left in place.
        if (dropTable)
            if (TableMetaHelper.getTableType(tableNameLow).equalsIgnoreCase("TABLE"))
                sqls.add(" drop table  " + tableNameLow);
        if (deleteDefinition) {
            sqls.add(" delete xt_tables_define where table_name = '" + tableNameLow + "'  ");
            sqls.add(" delete xt_tables  where table_name = '" + tableNameLow + "' ");
        }

        String sql;
        String[] areaIds = QueryUtil.query(sql = "select id from xt_bill_area where table_name = '" + tableNameLow + "'");
        // With no bill area the method returns before executeBatch, so nothing queued so far runs,
        // including any drop table or definition delete.
        if (areaIds == null || areaIds.length <= 0)
            return;
        String[] billIds;
        // The '111111' seed keeps each in-list non-empty, so the statements stay valid when no ids
        // are found.
        String idList = "'111111'";
        for (int i = 0; i < areaIds.length; i++)
            idList = idList + ",'" + areaIds[i] + "'";
        sqls.add(" delete from xt_bill_area where id in (" + idList + ")");
        sqls.add(" delete from xt_bill_area_item where area_id in  (" + idList + ")");

        // Bill ids are looked up by area_id; if none is found the method returns and discards the
        // whole queue as well.
        if ((billIds = QueryUtil.query(sql = "select bill_id from xt_bill_area where area_id in (" + idList + ")")) == null || billIds.length <= 0)
            return;
        String billIdList = "'111111'";
        for (int i = 0; i < billIds.length; i++)
            billIdList = billIdList + ",'" + billIds[i] + "'";
        sqls.add("delete xt_bills where id in (" + billIdList + ")");
        String[] listIds;
        String listIdList = "'111111'";
        // Lists are taken only when their items belong to this table and the list id contains the
        // table name.
        if ((listIds = QueryUtil.query(sql = "select distinct list_id from xt_list_item where table_name = '" + tableNameLow + "' and list_id  like '%" + tableNameLow + "%'")) != null)
            for (int i = 0; listIds != null && i < listIds.length; i++)
                listIdList = listIdList + ",'" + listIds[i] + "'";
        sqls.add("delete from xt_list where id in (" + listIdList + ")");
        sqls.add("delete from xt_list_keyword_item where list_id in (" + listIdList + ")");
        sqls.add("delete from xt_list_filter_item where list_id in (" + listIdList + ")");
        sqls.add("delete from xt_list_order_item where list_id in (" + listIdList + ")");
        sqls.add("delete from xt_list_item where list_id in (" + listIdList + ")");
        // Bill ids, list ids and, further down, batch bill ids are merged into one list, so
        // modules displaying any of them are found.
        listIdList = billIdList + "," + listIdList;
        String batchBillIds = "'111111'";
        // In LIKE the underscore matches any single character, so for table orders this picks ids
        // such as orders1 or orders_x: the name followed by at least one more character.
        if ((listIds = QueryUtil.query(sql = "select id from xt_batch_bill where id like '" + tableNameLow + "_%'")) != null)
            for (int i = 0; i < listIds.length; i++)
                batchBillIds = batchBillIds + ",'" + listIds[i] + "'";
        sqls.add("delete from xt_batch_bill where id in (" + batchBillIds + ")");

        String[] modulIds;
        listIdList = listIdList + "," + batchBillIds;
        String modulIdList = "'111111'";
        if ((modulIds = QueryUtil.query(sql = "select id from xt_modul where display_bill_id in (" + listIdList + ")")) != null && modulIds.length > 0)
            for (int i = 0; i < modulIds.length; i++)
                modulIdList = modulIdList + ",'" + modulIds[i] + "'";
        sqls.add("delete from xt_modul where id in (" + modulIdList + ") ");
        sqls.add("delete  from xt_bill_modul_define where bill_id in (" + listIdList + ")");

        // With keepMenu the menu tree rows stay, but their modules are still deleted.
        if (!keepMenu)
            sqls.add("delete from  xt_menu_tree where modul_id in (" + modulIdList + ")");
        String[] subTables = null;
        // Only sub tables whose relation has main_delete_control '1' are cleaned up along with the
        // main table.
        sql = "select distinct sub_table_name from xt_table_relation where main_delete_control = '1'" + " and main_table_name = '" + tableNameLow + "'";
        subTables = QueryUtil.query(sql);
        String subTableList = "'11111'";

        if (subTables != null)
            for (int i = 0; i < subTables.length; i++) {
                if (dropSubTables)
                    if (TableMetaHelper.getTableType(subTables[i]).equalsIgnoreCase("TABLE"))
                        sqls.add(" drop table  " + subTables[i]);

                if (deleteDefinition) {
                    sqls.add(" delete xt_tables_define where table_name = '" + subTables[i] + "'  ");
                    sqls.add(" delete xt_tables  where table_name = '" + subTables[i] + "' ");
                }

                subTableList = subTableList + ",'" + subTables[i] + "'";
            }
        sqls.add("delete from xt_bill_area where table_name in (" + subTableList + ")");
        String[] subAreaIds = null;
        // This select runs now, while the delete queued for the same rows has not run yet, so it
        // still finds the sub-table areas.
        sql = "select area_id from xt_bill_area where table_name in (" + subTableList + ")";
        subAreaIds = QueryUtil.query(sql);
        // subTableList is reused from here on to hold the area ids of the sub tables.
        subTableList = "'11111'";

        if (subAreaIds != null)
            for (int i = 0; i < subAreaIds.length; i++)
                subTableList = subTableList + ",'" + subAreaIds[i] + "'";
        sqls.add("delete  from xt_bill_area_item where area_id in (" + subTableList + ")");

        sqls.add("delete from xt_table_relation where main_delete_control = '1' and main_table_name = '" + tableNameLow + "'");

        String[] countIds;
        // Counts are matched only when the list's table_names equals this table exactly.
        sql = "select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names = '" + tableNameLow + "'";
        countIds = QueryUtil.query(sql);
        if (countIds != null)
            for (int i = 0; i < countIds.length; i++) {
                sqls.add("delete xt_count   where id = '" + countIds[i] + "'");
                sqls.add("delete xt_count_group where count_id = '" + countIds[i] + "'");
                sqls.add("delete xt_count_target where count_id = '" + countIds[i] + "'");
            }

        String[] menuIds;

        sql = "select id from  xt_modul where display_bill_id in (select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names = '" + tableNameLow + "')" + "and link_addr like '%count%'";
        menuIds = QueryUtil.query(sql);
        if (menuIds != null)
            for (int i = 0; i < menuIds.length; i++) {
                sqls.add("delete xt_modul   where id = '" + menuIds[i] + "'");
                if (!keepMenu)
                    sqls.add("delete xt_menu_tree where modul_id = '" + menuIds[i] + "'");
            }

        if (!keepMenu) {
            // Here table_names may also start with this table and a comma, so lists over several
            // tables are included too.
            sql = "select id from xt_qxz_qx where modul_id in\t\t\t (select id from  xt_modul where display_bill_id in\t\t\t (select xt_count.id from xt_count ,xt_list                 where xt_count.list_id = xt_list.id and (xt_list.table_names = '" + tableNameLow + "' or  xt_list.table_names like '" + tableNameLow + ",%'   )          " + " union                                " + "select bill_id from xt_bill_area where table_name = '" + tableNameLow + "'   " + " union  select id from xt_list where table_names = '" + tableNameLow + "' " + "or table_names like '" + tableNameLow + ",%'\t\t\t\t\t\t ))";
            menuIds = QueryUtil.query(sql);
            if (menuIds != null)
                for (int i = 0; i < menuIds.length; i++)
                    sqls.add(" ");
            // Removes menu entries of count modules whose lists start with this table and a comma;
            // the exact-match case was queued above.
            sql = "select id from xt_menu_tree where modul_id in(select id from  xt_modul where display_bill_id in(select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names like '" + tableNameLow + ",%')" + "and link_addr like '%count%')";
            menuIds = QueryUtil.query(sql);
            if (menuIds != null)
                for (int i = 0; i < menuIds.length; i++)
                    sqls.add("delete xt_menu_tree   where id = '" + menuIds[i] + "'");
        }
        // Takes one menu id under the table's modules and drops its last three characters to get
        // the parent id, e.g. 001002003 gives 001002; it runs before the batch, so the menu rows
        // still exist.
        sql = "select top 1 substring(id,1,len(id)-3) " +
                " from xt_menu_tree where modul_id in (" + modulIdList + ")";
        String parentMenu = "";
        String[] parentMenuIds = QueryUtil.query(sql);
        if (parentMenuIds != null && parentMenuIds.length > 0) {
            parentMenu = parentMenuIds[0];
        }
        String[] sqlArray = new String[sqls.size()];
        sqls.toArray(sqlArray);
        UpdateUtil.executeBatch(sqlArray);
        // Runs after the batch with the parent id found above, or '' when none was found.
        UpdateUtil.executeUpdate("exec del_no_user_father_menu '" + parentMenu + "'");
        ViewCacheManager.refreshAllCaches();
        // Clears list user settings under the lowercased name; deleteTableFromRequest calls this
        // again with the name as received.
        ViewCacheManager.deleteListUserSettings(tableNameLow);
    }


}

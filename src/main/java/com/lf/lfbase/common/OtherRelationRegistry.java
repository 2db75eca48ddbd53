/*
 * Loads the extra table-to-table relations from xt_table_other_relation into a shared static list.
 * It uses that list to build link buttons for a bill form and to refuse deleting a main record
 * that related tables still reference. The public entry points that load (getRelations,
 * buildLinkHtml, checkDeleteForm) reload the list on every call unless AppConfig.statusFlag equals
 * "1". When it does equal "1", they load only while the list is empty, and clearCache empties it
 * to force the next load. checkDeleteAllowed reads whatever list is currently loaded and does not
 * load it itself. getRelatedTables keeps its own per-table cache apart from the list.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 表与表之间其它关联关系管理类
 * 
 */
public final class OtherRelationRegistry
{
    /**
     * Shared list of OtherRelation objects, filled only by loadRelations and read by every other
     * method here.
     */
    private static ArrayList relations = new ArrayList();
    
    /**
     * Maps a main table name to its related table names; clearCache does not touch it, and the
     * shown code never removes entries.
     */
    private static HashMap relatedTableCache = new HashMap();

    public static void clearCache()
    {
        // Only the relation list is emptied, so cached getRelatedTables answers survive.
        relations.clear();
    }

    /**
     * 查询所有其它关联
     */
    private static void loadRelations ()
    {
        String[] results = null;
        String strSQL = "";
        OtherRelation rTemp = null;
        // One reused buffer holding the eight columns of the current row.
        String[] strItem = new String[8];

        strSQL = " select * from xt_table_other_relation ";

        // The result is flat, row after row, so row j column k sits at j*8+k; 19 values give 2
        // relations because integer division drops the partial third row.
        results = QueryUtil.query(strSQL);

        // Cleared before refilling so a reload replaces the list instead of appending duplicate
        // relations.
        relations.clear();

        for (int j = 0; j < results.length / 8; j++)
        {
            for (int k = 0; k < 8; k++)
                strItem[k] = results[j * 8 + k];

            rTemp = new OtherRelation();

            if (strItem.length >= 8)
            {
                // Columns 1, 3, 4, 5 and 7 become main table, label, key column, values and extra
                // info; columns 0, 2 and 6 are trimmed but not stored.
                strItem[0] = strItem[0].trim();
                rTemp.mainTable = strItem[1].trim();
                strItem[2] = strItem[2].trim();
                rTemp.label = strItem[3].trim();
                rTemp.keyColumn = strItem[4].trim();
                // A blank column 5 yields an empty array, so values is non-null after loading.
                if (!TextUtils.isBlank(strItem[5]))
                    rTemp.values  = TextUtils.splitTrimmed(strItem[5], ",");
                else
                    rTemp.values = new String[0];
                strItem[6] = strItem[6].trim();
                rTemp.extraInfo = strItem[7].trim();

                // The detail module name is derived, e.g. main table "kh" gives "kh_detailModul",
                // and buildLinkHtml looks the module up by this name.
                rTemp.detailModulName = rTemp.mainTable + "_detailModul";
                // One extra query per relation collects the distinct tables holding a column named
                // like the key column.
                rTemp.relatedTables = QueryUtil.query("select distinct table_name from view_xt_table_other_relation_relate_table_name  where  table_col_name = '" + rTemp.keyColumn + "'");
            }
            relations.add(rTemp);
        }
    }
    
    public static ArrayList getRelations()
    {
        // With statusFlag other than "1" every call reloads from the database; with "1" the list
        // loads once until clearCache empties it.
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
            loadRelations();
        else
        {
            if (relations.size() == 0)
                loadRelations();
        }
        return relations;
    }

    /**
     * Synchronized on the class, so two link builds do not reload and iterate the shared list at
     * the same time.
     */
    public synchronized static String buildLinkHtml(BillForm billForm, String userId, String deptId, String roleIds[])
    {
        String value = "";
        String htmlLabel = "";
        ModulRecord modul;
        
        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
            loadRelations();
        else
        {
            if (relations.size() == 0)
                loadRelations();
        }
        
        for (int i = 0; relations != null && i < relations.size(); i++)
        {
            OtherRelation rTemp = (OtherRelation)relations.get(i);

            // Reset for each relation so a value found for the previous relation is not reused.
            value = "";

            // The first main-area item whose name matches the key column, ignoring case, supplies
            // the value.
            for (int j = 0; j < billForm.mainArea.items.length; j++)
            {
                if (billForm.mainArea.items[j].itemName.equalsIgnoreCase(rTemp.keyColumn))
                {
                    value = billForm.mainArea.items[j].value;
                    break;
                }
            }

            // A relation whose key column is missing from the form, or blank there, produces no
            // link.
            if (!TextUtils.isBlank(value))
            {
                modul = ModulRegistry.getModul(rTemp.detailModulName);
                // Access is checked against the main table and the key value for this user,
                // department and roles, using the detail module's id and kind.
                boolean isOkValue = ToolbarButton.checkAccessRights(rTemp.mainTable, value, userId, deptId, roleIds, modul.modulId, modul.modulKind);
                
                if (isOkValue)
                {
                    // E.g. return address "a.jsp", module "kh_detailModul" and value "7" give href
                    // "a.jsp?modul_id=kh_detailModul&id=7", preceded by a non-breaking space.
                    htmlLabel += "&nbsp;" + "<a href='" + modul.returnAddress + "?" + "modul_id=" + rTemp.detailModulName + "&id=" + value + "' class=\"x_button_link\"  onclick=\"locking();\">" + ToolbarButton.buildInputButton(rTemp.label) + "</a>";
                }
            }
        }
        // An empty string when no relation produced a link.
        return htmlLabel;
    }

    public static void checkDeleteForm(BillForm billForm, String mainId)
    {
        // A null form or a blank id skips every check, so deletion is not blocked.
        if (billForm == null || TextUtils.isBlank(mainId))
            return;

        if (!AppConfig.statusFlag.equalsIgnoreCase("1"))
            loadRelations();
        else
        {
            if (relations.size() == 0)
                loadRelations();
        }

        String mainTable = billForm.mainArea.tableName;
        // Relations must be loaded first because checkDeleteAllowed only reads the current list.
        checkDeleteAllowed(mainTable, mainId);
    }

    public static void checkDeleteAllowed(String mainTable, String mainId)
    {
    	int i, j;
        String[] result = null;
        OtherRelation rt;
        String strSQL = "";
        String title = "";
        String strMsg = "";
        TableDefine tb;

        try
        {
            for (i = 0; relations != null && i < relations.size(); i++)
            {
                rt = (OtherRelation)relations.get(i);

                // Only relations whose main table matches, ignoring case, are checked.
                if (!rt.mainTable.equalsIgnoreCase(mainTable))
                    continue;

                for (j = 0; j < rt.relatedTables.length; j++)
                {
                    // A sub-table relation titled "1" between the two tables, or one of the fixed
                    // table pairs below, exempts that related table from the check.
                    title = TableRelationRegistry.getRelationTitle(mainTable, rt.relatedTables[j]);
                    if (title.equalsIgnoreCase("1") || (rt.mainTable.equalsIgnoreCase("jc_chda") && (rt.relatedTables[j].equalsIgnoreCase("kc_kcspz") || rt.relatedTables[j].equalsIgnoreCase("kc_scs") || rt.relatedTables[j].equalsIgnoreCase("kc_scs_pc")))
                        || (rt.mainTable.equalsIgnoreCase("scan_wlqd") && rt.relatedTables[j].equalsIgnoreCase("scan_wlqd_sub")))
                        continue;

                    // Selects one row whose key column equals the id, and only when
                    // view_table_type lists the related table with type TABLE, so a view never
                    // yields a row.
                    strSQL = "select top 1 " + rt.keyColumn + " from " + rt.relatedTables[j] + " where " + rt.keyColumn
                            + " = '" + mainId + "' and " + "(select count(*) from view_table_type where name='" + rt.relatedTables[j] + "' and table_type='TABLE')>0";

                    result = QueryUtil.query(strSQL);

                    // The first related table containing the id stops the scan and throws a
                    // message naming that table's display name.
                    if (result != null && result.length > 0)
                    {
                        tb = TableMetaHelper.getTableInfo(rt.relatedTables[j]);
                        strMsg = " 此记录在[" + tb.displayName + "]中已经启用，不能删除，您可以把这条记录“禁用”。" + "如果您仍要删除本记录，请先删除[" + tb.displayName + "]中对应的信息！";
                        throw new Exception(strMsg);
                    }
                }
            }
        }
        catch (Throwable e)
        {
        	// Any throwable, including the checked Exception above, reaches the caller unchanged
        	// and unwrapped.
        	throw sneakyThrow(e);
        }
    }

    /**
     * 查找与该表关联的表名称
     */
    public static String[] getRelatedTables(String mainTable)
    {
        String[] result = null;
        String strTables = "";
        // A blank table name returns null without querying or caching.
        if (TextUtils.isBlank(mainTable))
            return result;

        // The first lookup for a name queries and caches whatever comes back; later calls return
        // that cached array without querying. Keys match by exact string.
        if (!relatedTableCache.containsKey(mainTable))
        {
            strTables = "select relate_table_name from view_xt_table_other_relation_relate_table_name where table_name='" + mainTable + "'";
            result = QueryUtil.query(strTables);
            relatedTableCache.put(mainTable, result);
            return result;
        }
        return (String[])relatedTableCache.get(mainTable);
    }

    /**
     * 不经包装地重新抛出异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original object is thrown as is while the compiler
        // treats it as unchecked; the RuntimeException return type lets callers write "throw
        // sneakyThrow(e)", and it never actually returns.
        throw (T) thrown;
    }
}

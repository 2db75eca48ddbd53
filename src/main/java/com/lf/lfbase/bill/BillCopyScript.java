/*
 * Registers a bill copy definition, where a target bill is generated from a source bill, by
 * building delete and insert statements for xt_bill_copy, a module type when none exists, a
 * module, two toolbar definitions and an admin permission, then storing and running them through
 * SpecialDbScripts. Each public method first checks its inputs and looks up existing ids with
 * QueryUtil, throwing when a required row is missing. Statements are appended to the static
 * deleteSql and insertSql buffers, which the method clears at its start and hands to
 * SpecialDbScripts at its end. The second method adds a sub-table filter column and, when the
 * source has a detail module, three more rows.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 生成xt_bill_copy的语句，一次性插入xt_bill_copy,xt_modul_type,xt_modul,xt_bill_modul_define,xt_qxz_qx等表中
 */
public final class BillCopyScript
{

    /**
     * Delete statements gathered during one call, keyed like the inserts in insertSql.
     */
    private static String deleteSql = "";
    /**
     * Insert statements gathered during one call, in the order the rows are built.
     */
    private static String insertSql = "";
    /**
     * Statements are separated by CRLF inside both buffers.
     */
    private static String lineSeparator = "\r\n";

    /**
     * 建立复制单据记录
     */
    public static void buildCopy(String pSourceTable, String pTargetTable,
            String pSourceCols, String pTargetCols,
            String pSourceSubTable, String pTargetSubTable,
            String pSourceSubCols, String pTargetSubCols,
            String pSourceListFilter, String pSourceListLinkName,
            String pMouduleName) throws Exception
    {
        // The buffers are static and still hold the previous call's text, so they must be cleared
        // before anything is appended.
        BillCopyScript.deleteSql = "";
        BillCopyScript.insertSql = "";       
        // Only the first name of a comma list drives the lookups and ids; the full text is still
        // stored in source_table and used in the script name. For "ord,ord2" the lookups use
        // "ord".
        String v_SourceTables[] = TextUtils.splitTrimmed(pSourceTable, ",");
        // A null split result stops the build before any lookup.
        if (v_SourceTables == null)
        {
            throw new Exception("source_table 不存在");
        }
        String v_SourceTable = v_SourceTables[0];
        String v_SourceColss[] = TextUtils.splitTrimmed(pSourceCols, ",");
        String v_TargetColss[] = TextUtils.splitTrimmed(pTargetCols, ",");
        // Columns are paired by position, so both lists must have the same length; 3 source and 2
        // target columns throw with both counts in the message.
        if (v_SourceColss.length != v_TargetColss.length)
        {
            throw new Exception(" 复制主表 项目数量为 "
                    + Integer.toString(v_SourceColss.length)
                    + ";目标主表的数量为"
                    + Integer.toString(v_TargetColss.length) + " 不一致!");
        }
        String v_SourceSubColss[] = TextUtils.splitTrimmed(pSourceSubCols, ",");
        String v_TargetSubColss[] = TextUtils.splitTrimmed(pTargetSubCols, ",");
        // Sub-table columns follow the same pairing rule.
        if (v_SourceSubColss.length != v_TargetSubColss.length)
        {
            throw new Exception(" 复制子表 项目数量为 "
                    + Integer.toString(v_SourceSubColss.length)
                    + ";目标子表的数量为"
                    + Integer.toString(v_TargetSubColss.length) + " 不一致!");
        }
        TableDefine tableInfo1 = null;
        TableDefine tableInfo2 = null;
        tableInfo1 = TableMetaHelper.getTableInfo(v_SourceTable);
        tableInfo2 = TableMetaHelper.getTableInfo(pTargetTable);
        // Both tables must be known to TableMetaHelper; their display names feed the default
        // module and module type names.
        if (tableInfo1 == null || tableInfo2 == null)
        {
            throw new Exception("表不存在 ");
        }
        // Every generated key derives from this id: for "ord" and "inv" it is "ord_inv", the
        // module "ord_inv_m" and its permission "ord_inv_m_q".
        String id = v_SourceTable + "_" + pTargetTable;
        BillCopyScript.deleteSql += "delete xt_bill_copy where id = '" + sqlText(id) + "'"
                + lineSeparator;

        String listId = "";
        String v_SQL2 = "select id from xt_list where id ='"
                + sqlText(v_SourceTable.trim()) + "_List" + "'";
        // The source list must be registered as <source>_List; the first value returned is stored
        // as source_list_id.
        String vResultInfo[] = QueryUtil.query(v_SQL2);
        if (vResultInfo == null || vResultInfo.length <= 0)
        {
            throw new Exception("源头列表不存在 ："
                    + v_SourceTable.trim());
        }
        listId = vResultInfo[0];

        String billName = tableInfo2.displayName.trim() + "参照"
                + tableInfo1.displayName + "生成";
        String modulName = tableInfo2.displayName.trim() + "参照"
                + tableInfo1.displayName + "生成";
        // When TextUtils.isFlashFile returns false for pMouduleName, that name replaces the
        // generated one; the same test decides the module type name and the script name below.
        if (!TextUtils.isFlashFile(pMouduleName))
        {
            modulName = pMouduleName;
        }
        String billId = "";
        String v_SQL4 = "select id from xt_bills where bill_name = '"
                + sqlText(pTargetTable) + "_add" + "'";
        // The target's add form is found by bill_name <target>_add, and its id becomes
        // target_bill_id.
        vResultInfo = QueryUtil.query(v_SQL4);
        if (vResultInfo == null || vResultInfo.length <= 0)
        {
            throw new Exception("目标的新增表单不存在 ："
                    + pTargetTable);
        }
        billId = vResultInfo[0];

        // Values follow the listed xt_bill_copy column order; bill_name receives the module name,
        // and the list filter is escaped with escapeSingleQuote directly rather than through
        // sqlText.
        BillCopyScript.insertSql += "insert into xt_bill_copy (id,bill_name,source_list_id,"
                + "source_table,target_table,source_cols,"
                + "target_cols,source_sub_table,target_sub_table,"
                + "source_sub_cols,target_sub_cols,target_bill_id,"
                + "source_list_filter,source_list_link_name)"
                + "values('"
                + sqlText(id)
                + "','"
                + sqlText(modulName)
                + "','"
                + sqlText(listId)
                + "','"
                + sqlText(pSourceTable)
                + "','"
                + sqlText(pTargetTable)
                + "','"
                + sqlText(pSourceCols)
                + "','"
                + sqlText(pTargetCols)
                + "','"
                + sqlText(pSourceSubTable)
                + "','"
                + sqlText(pTargetSubTable)
                + "','"
                + sqlText(pSourceSubCols)
                + "','"
                + sqlText(pTargetSubCols)
                + "','"
                + sqlText(billId)
                + "','"
                + TextUtils.escapeSingleQuote(pSourceListFilter)
                + "','"
                + sqlText(pSourceListLinkName) + "')" + lineSeparator;

        // The module type name defaults to 参照<source display>生成, which leaves out the target's
        // display name used in the module name.
        String v_ModuleTypeName = "参照" + tableInfo1.displayName + "生成";
        String v_ModuleId1 = id + "_m";
        if (!TextUtils.isFlashFile(pMouduleName))
        {
            v_ModuleTypeName = pMouduleName;
        }
        String moduleTypeId = v_ModuleId1;

        // A module type with the same name is reused; only when none exists is one created, taking
        // the module's own id "<id>_m" as its id.
        String v_SQL6 = "select id from xt_modul_type where name = '"
                + sqlText(v_ModuleTypeName) + "'";
        vResultInfo = QueryUtil.query(v_SQL6);
        if (vResultInfo != null && vResultInfo.length > 0)
        {
            moduleTypeId = vResultInfo[0];
        } else
        {
            String v_SQL3 = "select count(*) from xt_modul_type";
            // The current number of xt_modul_type rows is written as the new type's last column;
            // with 12 rows the value is '12'.
            vResultInfo = QueryUtil.query(v_SQL3);

            // This delete is only added together with its insert, so an existing type found by
            // name is left untouched.
            BillCopyScript.deleteSql += "delete xt_modul_type where id = '"
                    + sqlText(moduleTypeId) + "'" + lineSeparator;

            BillCopyScript.insertSql += "insert into xt_modul_type values ('"
                    + sqlText(moduleTypeId) + "','" + sqlText(v_ModuleTypeName) + "','1','0','','','"
                    + sqlText(vResultInfo[0]) + "')" + lineSeparator;
        }

        String listModuleId = "";
        String v_SQL5 = "select xt_modul.id from xt_modul where id = '"
                + sqlText(pTargetTable) + "_listModul' ";
        // The target's list module <target>_listModul must exist; its id becomes next_modul_id of
        // the new module and bill_modul_id of both toolbar rows.
        vResultInfo = QueryUtil.query(v_SQL5);
        if (vResultInfo == null || vResultInfo.length <= 0)
        {
            throw new Exception("目标的列表模块ID不存在 ");
        }
        listModuleId = vResultInfo[0];

        // The new module opens bill_copy_select.jsp with this copy definition as display_bill_id
        // and display_bill_type '3'.
        BillCopyScript.deleteSql += "delete xt_modul where id = '" + sqlText(v_ModuleId1) + "'"
                + lineSeparator;
        BillCopyScript.insertSql += 
                "insert into xt_modul (id,modul_name,pages,script_function,link_addr,pk_index,"
                        + "filter,display_bill_id,display_bill_type,modul_type,"
                        + "next_modul_id,xtbz,table_name,is_bill_item_qx)"
                        + "values('"
                        + sqlText(v_ModuleId1)
                        + "','"
                        + sqlText(modulName)
                        + "','','','/emadmin/jsp/common/bill_copy_select.jsp'"
                        + ",'0','','"
                        + sqlText(id)
                        + "','3','"
                        + sqlText(moduleTypeId)
                        + "','"
                        + sqlText(listModuleId)
                        + "','0','"
                        + sqlText(pTargetTable) + "','1')" + lineSeparator;

        // One delete by modul_id clears both definition rows inserted next, whatever their ids.
        BillCopyScript.deleteSql += "delete xt_bill_modul_define where modul_id = '"
                + sqlText(v_ModuleId1) + "'" + lineSeparator;
        // Definition ids join the module id, the target and a suffix: "ord_inv_m" + "inv" +
        // "_list" gives "ord_inv_minv_list".
        String v_BillModulDefineId = v_ModuleId1 + pTargetTable + "_list";
        // The first row attaches the module to the target list <target>_List with type '1'.
        BillCopyScript.insertSql += 
                "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,"
                        + "link_type,link_place,id_table_col_name,row_index,"
                        + "is_depand,is_father,bill_modul_id )"
                        + "values('"
                        + sqlText(v_BillModulDefineId)
                        + "','"
                        + sqlText(pTargetTable)
                        + "_List','1','"
                        + sqlText(v_ModuleId1)
                        + "','','0','0','1','id','200','1','1','"
                        + sqlText(listModuleId)
                        + "')" + lineSeparator;

        v_BillModulDefineId = v_ModuleId1 + pTargetTable + "_add";
        // The second row attaches it to <target>_addBill with type '0'; BillForm.load reads only
        // type '0' rows as toolbar buttons, so this is the row that puts the button on that form.
        BillCopyScript.insertSql += 
                "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,"
                        + "link_type,link_place,id_table_col_name,row_index,"
                        + "is_depand,is_father,bill_modul_id )"
                        + "values('"
                        + sqlText(v_BillModulDefineId)
                        + "','"
                        + sqlText(pTargetTable)
                        + "_addBill','0','"
                        + sqlText(v_ModuleId1)
                        + "','','0','0','0','id','200','1','0','"
                        + sqlText(listModuleId)
                        + "')" + lineSeparator;

        String v_BillModulQueryId = id + "_m_q";
        // Its delete also checks qxz_id, so only the admin row with this id is replaced.
        BillCopyScript.deleteSql += "delete xt_qxz_qx where id = '"
                + sqlText(v_BillModulQueryId) + "' and qxz_id='admin' "
                + lineSeparator;
        // Grants the new module to the admin permission group with data_qx '4'.
        BillCopyScript.insertSql += "insert xt_qxz_qx(id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx) values('"
                + sqlText(v_BillModulQueryId)
                + "','admin','"
                + sqlText(v_ModuleId1)
                + "','4','','1')" + lineSeparator;

        // The default script name uses the whole pSourceTable text, not just the first table, e.g.
        // "inv参照ord,ord2生成".
        String editionPlugIn = pTargetTable.trim() + "参照"
                + pSourceTable + "生成";
        if (!TextUtils.isFlashFile(pMouduleName))
        {
            editionPlugIn = pMouduleName;
        }

        // Removing any script of this name first lets a rebuild replace it; the new script is then
        // stored with both buffers and run by the same name, so these three calls must stay in
        // this order.
        SpecialDbScripts.deleteScriptByName(editionPlugIn);
        SpecialDbScripts.insertScript(editionPlugIn, editionPlugIn,
                BillCopyScript.deleteSql, BillCopyScript.insertSql);
        SpecialDbScripts.runScriptsByName(editionPlugIn);

    }

    /**
     * buildCopyWithSubFilter  --- buildCopy的增强 参数多了一个pSourceListFilterSub
     */
    public static void buildCopyWithSubFilter(String pSourceTable, String pTargetTable,
            String pSourceCols, String pTargetCols,
            String pSourceSubTable, String pTargetSubTable,
            String pSourceSubCols, String pTargetSubCols,
            String pSourceListFilter, String pSourceListLinkName,
            String pMouduleName, String pSourceListFilterSub) throws Exception
    {
        // Same reset as buildCopy; the steps up to the first permission row match buildCopy apart
        // from the extra column.
        BillCopyScript.deleteSql = "";
        BillCopyScript.insertSql = "";        
        String v_SourceTables[] = TextUtils.splitTrimmed(pSourceTable, ",");
        if (v_SourceTables == null)
        {
            throw new Exception("source_table 不存在");
        }
        String v_SourceTable = v_SourceTables[0];
        String v_SourceColss[] = TextUtils.splitTrimmed(pSourceCols, ",");
        String v_TargetColss[] = TextUtils.splitTrimmed(pTargetCols, ",");
        if (v_SourceColss.length != v_TargetColss.length)
        {
            throw new Exception(" 复制主表 项目数量为 "
                    + Integer.toString(v_SourceColss.length)
                    + ";目标主表的数量为"
                    + Integer.toString(v_TargetColss.length) + " 不一致!");
        }
        String v_SourceSubColss[] = TextUtils.splitTrimmed(pSourceSubCols, ",");
        String v_TargetSubColss[] = TextUtils.splitTrimmed(pTargetSubCols, ",");
        if (v_SourceSubColss.length != v_TargetSubColss.length)
        {
            throw new Exception(" 复制子表 项目数量为 "
                    + Integer.toString(v_SourceSubColss.length)
                    + ";目标子表的数量为"
                    + Integer.toString(v_TargetSubColss.length) + " 不一致!");
        }
        TableDefine tableInfo1 = null;
        TableDefine tableInfo2 = null;
        tableInfo1 = TableMetaHelper.getTableInfo(v_SourceTable);
        tableInfo2 = TableMetaHelper.getTableInfo(pTargetTable);
        if (tableInfo1 == null || tableInfo2 == null)
        {
            throw new Exception("表不存在 ");
        }
        String id = v_SourceTable + "_" + pTargetTable;
        BillCopyScript.deleteSql += "delete xt_bill_copy where id = '" + sqlText(id) + "'"
                + lineSeparator;

        String listId = "";
        String v_SQL2 = "select id from xt_list where id ='"
                + sqlText(v_SourceTable.trim()) + "_List" + "'";
        String vResultInfo[] = QueryUtil.query(v_SQL2);
        if (vResultInfo == null || vResultInfo.length <= 0)
        {
            throw new Exception("源头列表不存在 ："
                    + v_SourceTable.trim());
        }
        listId = vResultInfo[0];

        String billName = tableInfo2.displayName.trim() + "参照"
                + tableInfo1.displayName + "生成";
        String modulName = tableInfo2.displayName.trim() + "参照"
                + tableInfo1.displayName + "生成";
        if (!TextUtils.isFlashFile(pMouduleName))
        {
            modulName = pMouduleName;
        }
        String billId = "";
        String v_SQL4 = "select id from xt_bills where bill_name = '"
                + sqlText(pTargetTable) + "_add" + "'";
        vResultInfo = QueryUtil.query(v_SQL4);
        if (vResultInfo == null || vResultInfo.length <= 0)
        {
            throw new Exception("目标的新增表单不存在 ："
                    + pTargetTable);
        }
        billId = vResultInfo[0];

        // Same insert as in buildCopy plus source_list_filter_sub, escaped like the main filter.
        BillCopyScript.insertSql += "insert into xt_bill_copy (id,bill_name,source_list_id,"
                + "source_table,target_table,source_cols,"
                + "target_cols,source_sub_table,target_sub_table,"
                + "source_sub_cols,target_sub_cols,target_bill_id,"
                + "source_list_filter,source_list_link_name,source_list_filter_sub)"
                + "values('"
                + sqlText(id)
                + "','"
                + sqlText(modulName)
                + "','"
                + sqlText(listId)
                + "','"
                + sqlText(pSourceTable)
                + "','"
                + sqlText(pTargetTable)
                + "','"
                + sqlText(pSourceCols)
                + "','"
                + sqlText(pTargetCols)
                + "','"
                + sqlText(pSourceSubTable)
                + "','"
                + sqlText(pTargetSubTable)
                + "','"
                + sqlText(pSourceSubCols)
                + "','"
                + sqlText(pTargetSubCols)
                + "','"
                + sqlText(billId)
                + "','"
                + TextUtils.escapeSingleQuote(pSourceListFilter)
                + "','"
                + sqlText(pSourceListLinkName)
                + "','"
                + TextUtils.escapeSingleQuote(pSourceListFilterSub) + "')" + lineSeparator;

        String v_ModuleTypeName = "参照" + tableInfo1.displayName + "生成";
        String v_ModuleId1 = id + "_m";
        if (!TextUtils.isFlashFile(pMouduleName))
        {
            v_ModuleTypeName = pMouduleName;
        }
        String moduleTypeId = v_ModuleId1;

        String v_SQL6 = "select id from xt_modul_type where name = '"
                + sqlText(v_ModuleTypeName) + "'";
        vResultInfo = QueryUtil.query(v_SQL6);
        if (vResultInfo != null && vResultInfo.length > 0)
        {
            moduleTypeId = vResultInfo[0];
        } else
        {
            String v_SQL3 = "select count(*) from xt_modul_type";
            vResultInfo = QueryUtil.query(v_SQL3);

            BillCopyScript.deleteSql += "delete xt_modul_type where id = '"
                    + sqlText(moduleTypeId) + "'" + lineSeparator;

            BillCopyScript.insertSql += "insert into xt_modul_type values ('"
                    + sqlText(moduleTypeId) + "','" + sqlText(v_ModuleTypeName) + "','1','0','','','"
                    + sqlText(vResultInfo[0]) + "')" + lineSeparator;
        }

        String listModuleId = "";
        String v_SQL5 = "select xt_modul.id from xt_modul where id = '"
                + sqlText(pTargetTable) + "_listModul' ";
        vResultInfo = QueryUtil.query(v_SQL5);
        if (vResultInfo == null || vResultInfo.length <= 0)
        {
            throw new Exception("目标的列表模块ID不存在 ");
        }
        listModuleId = vResultInfo[0];

        BillCopyScript.deleteSql += "delete xt_modul where id = '" + sqlText(v_ModuleId1) + "'"
                + lineSeparator;
        BillCopyScript.insertSql += 
                "insert into xt_modul (id,modul_name,pages,script_function,link_addr,pk_index,"
                        + "filter,display_bill_id,display_bill_type,modul_type,"
                        + "next_modul_id,xtbz,table_name,is_bill_item_qx)"
                        + "values('"
                        + sqlText(v_ModuleId1)
                        + "','"
                        + sqlText(modulName)
                        + "','','','/emadmin/jsp/common/bill_copy_select.jsp'"
                        + ",'0','','"
                        + sqlText(id)
                        + "','3','"
                        + sqlText(moduleTypeId)
                        + "','"
                        + sqlText(listModuleId)
                        + "','0','"
                        + sqlText(pTargetTable) + "','1')" + lineSeparator;

        BillCopyScript.deleteSql += "delete xt_bill_modul_define where modul_id = '"
                + sqlText(v_ModuleId1) + "'" + lineSeparator;
        String v_BillModulDefineId = v_ModuleId1 + pTargetTable + "_list";
        BillCopyScript.insertSql += 
                "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,"
                        + "link_type,link_place,id_table_col_name,row_index,"
                        + "is_depand,is_father,bill_modul_id )"
                        + "values('"
                        + sqlText(v_BillModulDefineId)
                        + "','"
                        + sqlText(pTargetTable)
                        + "_List','1','"
                        + sqlText(v_ModuleId1)
                        + "','','0','0','1','id','200','1','1','"
                        + sqlText(listModuleId)
                        + "')" + lineSeparator;

        v_BillModulDefineId = v_ModuleId1 + pTargetTable + "_add";
        BillCopyScript.insertSql += 
                "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,"
                        + "link_type,link_place,id_table_col_name,row_index,"
                        + "is_depand,is_father,bill_modul_id )"
                        + "values('"
                        + sqlText(v_BillModulDefineId)
                        + "','"
                        + sqlText(pTargetTable)
                        + "_addBill','0','"
                        + sqlText(v_ModuleId1)
                        + "','','0','0','0','id','200','1','0','"
                        + sqlText(listModuleId)
                        + "')" + lineSeparator;

        String v_BillModulQueryId = id + "_m_q";
        BillCopyScript.deleteSql += "delete xt_qxz_qx where id = '"
                + sqlText(v_BillModulQueryId) + "' and qxz_id='admin' "
                + lineSeparator;
        BillCopyScript.insertSql += "insert xt_qxz_qx(id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx) values('"
                + sqlText(v_BillModulQueryId)
                + "','admin','"
                + sqlText(v_ModuleId1)
                + "','4','','1')" + lineSeparator;

        // 加入从表明细的复制
        String v_SQL70 = "select top 1 xt_modul.id from xt_modul where id = '"
                + sqlText(pSourceTable) + "_detailModul' ";
        // The detail lookup uses the whole pSourceTable text with _detailModul appended; only when
        // that module exists are three more rows generated for "<id>_m_s".
        vResultInfo = QueryUtil.query(v_SQL70);
        if (vResultInfo != null && vResultInfo.length > 0)
        {
            // The extra module opens bill_copy_add.jsp, is titled 生成 plus the target's display
            // name, takes the source list filter as its filter, has an empty modul_type and uses
            // the source table text as table_name.
            BillCopyScript.deleteSql += "delete from xt_modul where id='"
                    + sqlText(id) + "_m_s'" + lineSeparator;
            BillCopyScript.insertSql += "insert into xt_modul (id,modul_name,pages,script_function,link_addr,pk_index,"
                    + "filter,display_bill_id,display_bill_type,modul_type,"
                    + "next_modul_id,xtbz,table_name,is_bill_item_qx)"
                    + "values('"
                    + sqlText(id)
                    + "_m_s"
                    + "','生成"
                    + sqlText(tableInfo2.displayName)
                    + "'"
                    + ",'',''"
                    + ",'/emadmin/jsp/common/bill_copy_add.jsp'"
                    + ",'0','"
                    + TextUtils.escapeSingleQuote(pSourceListFilter) + "','"
                    + sqlText(id) + "','3','','" + sqlText(listModuleId) + "','0','"
                    + sqlText(pSourceTable) + "','1')" + lineSeparator;

            // vResultInfo still holds the detail module id found above, which is written as
            // bill_modul_id; the row binds "<id>_m_s" to <source>_detailBill with type '0'.
            BillCopyScript.deleteSql += "delete from xt_bill_modul_define where id='"
                    + sqlText(id) + "_m_s_d'" + lineSeparator;
            BillCopyScript.insertSql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,"
                    + "link_type,link_place,id_table_col_name,row_index,"
                    + "is_depand,is_father,bill_modul_id )"
                    + "values('"
                    + sqlText(id)
                    + "_m_s_d','"
                    + sqlText(pSourceTable)
                    + "_detailBill"
                    + "','0','"
                    + sqlText(id)
                    + "_m_s"
                    + "','生成"
                    + sqlText(tableInfo2.displayName)
                    + "'"
                    + ",'0','0','1','id','200','1','1','"
                    + sqlText(vResultInfo[0])
                    + "')" + lineSeparator;

            // This delete matches on id alone, while the delete for "<id>_m_q" also checks
            // qxz_id='admin'.
            BillCopyScript.deleteSql += "delete from xt_qxz_qx where id='"
                    + sqlText(id) + "_m_s_q'" + lineSeparator;
            BillCopyScript.insertSql += "insert xt_qxz_qx(id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx) values('"
                    + sqlText(id)
                    + "_m_s_q','admin','"
                    + sqlText(id)
                    + "_m_s','4','','1')"
                    + lineSeparator;
        }

        String editionPlugIn = pTargetTable.trim() + "参照"
                + pSourceTable + "生成";
        if (!TextUtils.isFlashFile(pMouduleName))
        {
            editionPlugIn = pMouduleName;
        }

        // Stored and run the same way, and in the same order, as in buildCopy.
        SpecialDbScripts.deleteScriptByName(editionPlugIn);
        SpecialDbScripts.insertScript(editionPlugIn, editionPlugIn,
                BillCopyScript.deleteSql, BillCopyScript.insertSql);
        SpecialDbScripts.runScriptsByName(editionPlugIn);

    }

    /**
     * 将文本值转成SQL字符串字面量中的内容
     */
    private static String sqlText(String value)
    {
        // A null value passes through, so concatenating it writes the text null; other values go
        // through TextUtils.escapeSingleQuote.
        return value == null ? null : TextUtils.escapeSingleQuote(value);
    }
}

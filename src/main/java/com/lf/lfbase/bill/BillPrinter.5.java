package com.lf.lfbase.bill;

import com.lf.lfbase.common.FilterItem2;
import com.lf.lfbase.common.FilterTemplate;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ListFilterScheme;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.SysNameRegistry;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.Vector;

/* *************************************************************** */
/* 业务函数 */
/* *************************************************************** */
public final class BillPrinter {

    public TableDefine bill;
    public TableDefine altLabels;
    private String baseName = "";
    private String deleteSql = "";
    private String areaId = "";
    private String mainTable = "";

    private static String buildListConfig( String tableName,  String subTableName,  String listFilterId)
         {

        ArrayList<String> colsName = new ArrayList<String>();
		/* 业务配置类 */
        TableDefine td = TableMetaHelper.getTableInfo(tableName);
        /* 查询列表过滤 */
        ListDefineCache.removeDefine(listFilterId);
        ListPageBuilder lpb = ListDefineCache.getDefineCopy(listFilterId);
        if (lpb.filterItems == null || lpb.filterItems.length == 0) {
            String[] sql = buildFilterScripts(td, listFilterId);
            UpdateUtil.executeUpdate(sql[1]);
            ListDefineCache.clearCache();
            lpb = ListDefineCache.getDefineCopy(listFilterId);
        }

        if (!TextUtils.isBlank(td.dateCol))
            colsName.add(td.dateCol);
        if (!TextUtils.isBlank(td.nameCol))
            colsName.add(td.nameCol);
        String sql = " select a.colume_name from (" + "select colume_name,table_name from xt_tables_define  " + " where  is_hidden <>'1' and is_sub_default_filter = '1' and table_name = '" + sqlText(tableName) + "' and colume_name <>( select date_col from xt_tables where table_name = '" + sqlText(tableName) + "') and colume_name <> (select name_col from xt_tables where table_name = '"
                + sqlText(tableName) + "')" + " union" + " select colume_name,table_name from xt_tables_define " + " where  is_hidden <>'1' and is_default_filter = '1'" + " and table_name = '" + sqlText(subTableName) + "' and colume_name <> (select name_col from xt_tables " + " where table_name = '"
                + sqlText(subTableName) + "')" + " and colume_name <>( select date_col from xt_tables where table_name = '" + sqlText(subTableName) + "')" + ") as a order by a.table_name ";

        String[] arr = QueryUtil.query(sql);
        if (arr.length == 0) {
            sql = " select top 5 colume_name from xt_tables_define " + " where  (  is_hidden <>'1' ) and table_name = '" + sqlText(subTableName) + "' and colume_name <> (select name_col from xt_tables " + " where table_name = '" + sqlText(subTableName) + "')" + " and colume_name <>( select date_col from xt_tables where table_name = '"
                    + sqlText(tableName) + "')";
            arr = QueryUtil.query(sql);
        }

        for (int k = 0; arr != null && k < arr.length; k++) {
            colsName.add(arr[k]);
        }
        if (td.auditFlag.equalsIgnoreCase("1"))
            colsName.add("shzt");

        FilterTemplate filterTemplate = new FilterTemplate(listFilterId + "_d", listFilterId, "1");
        int color = 0;
        for (int j = 0; j < colsName.size(); j++)
            for (int k = 0; k < lpb.filterItems.length; k++) {
                if (lpb.filterItems[k].tableColName.equalsIgnoreCase(colsName.get(j)) && (lpb.filterItems[k].tableName.equalsIgnoreCase(tableName) || lpb.filterItems[k].tableName.equalsIgnoreCase(subTableName))) {
                    boolean isPrimaryKey = false;
                    if (!TextUtils.isBlank(lpb.filterItems[k].isPrimaryKey) && !lpb.filterItems[k].isPrimaryKey.equalsIgnoreCase("countontimeopt") || !TextUtils.isBlank(lpb.filterItems[k].key))
                        isPrimaryKey = true;
                    FilterItem2 fi = new FilterItem2(lpb.filterItems[k].id, lpb.filterItems[k].functionName, false, isPrimaryKey);
                    filterTemplate.items.add(fi);
                    if (colsName.get(j).equalsIgnoreCase(td.dateCol)) {
                        FilterItem2 fi1 = new FilterItem2(lpb.filterItems[k].id, lpb.filterItems[k].functionName, true, isPrimaryKey);

                        filterTemplate.items.add(fi1);
                    }
                }
            }
        // 添加 我的 本部门 本部门及下级
        if (lpb.qxRyCols.length > 0) {
            String[] extrarys = lpb.qxRyCols;
            String strqx = "";
            for (int j = 0; j < extrarys.length; j++) {
                ListItem listItem = ListItem.findByTableCol(lpb.columns, lpb.tableNames[0], extrarys[j]);
                if (listItem != null) {
                    if (!TextUtils.isBlank(strqx))
                        strqx += " or ";
                    strqx += lpb.tableNames[0] + "." + extrarys[j] + " like '%" + "getuserid" + "%'";
                }
            }
            strqx = "(" + strqx + ")";
            String sqlscript = "";
            String tempid = lpb.listId + "_xt_myself";
            sqlscript += " delete  xt_list_filter_item where id = '" + sqlText(tempid) + "' ";
            sqlscript += " insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,item_title,item_date_format, item_popup_item_name,item_popup_value_index, item_option_id,item_popup_id,default_filter)values('" + sqlText(tempid) + "','" + sqlText(lpb.listId) + "','10000','_xt_myself','table_name','table_col_name','本人','1','','','','','" + TextUtils.escapeSingleQuote(strqx) + "')";
            UpdateUtil.executeUpdate(sqlscript);
            FilterItem2 fi = new FilterItem2(tempid, "7", false, false);
            filterTemplate.items.add(fi);
        }
        if (lpb.qxBmCols.length > 0) {
            String[] extrarys = lpb.qxBmCols;
            String strqx = "";
            for (int j = 0; j < extrarys.length; j++) {
                ListItem listItem = ListItem.findByTableCol(lpb.columns, lpb.tableNames[0], extrarys[j]);
                if (listItem != null) {
                    if (!TextUtils.isBlank(strqx))
                        strqx += " or ";
                    if (lpb.groupColFlags[j].equalsIgnoreCase("1"))
                        strqx += lpb.tableNames[0] + "." + extrarys[j] + " like '%" + ",getuserbm," + "%'";
                    else
                        strqx += lpb.tableNames[0] + "." + extrarys[j] + " = 'getuserbm'";
                }
            }
            strqx = "(" + strqx + ")";
            String sqlscript = "";
            String tempid = lpb.listId + "_xt_bbm";
            sqlscript += " delete  xt_list_filter_item where id = '" + sqlText(tempid) + "'";
            sqlscript += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,item_title,item_date_format, item_popup_item_name,item_popup_value_index, item_option_id,item_popup_id,default_filter)values('" + sqlText(tempid) + "','" + sqlText(lpb.listId) + "','10000','_xt_bbm','table_name','table_col_name','本部门','1','','','','','"
                    + TextUtils.escapeSingleQuote(strqx) + "')";
            UpdateUtil.executeUpdate(sqlscript);
            FilterItem2 fi = new FilterItem2(tempid, "7", false, false);
            filterTemplate.items.add(fi);
        }
        if (lpb.qxBmCols.length > 0) {
            String[] extrarys = lpb.qxBmCols;
            String strqx = "";
            for (int j = 0; j < extrarys.length; j++) {
                ListItem listItem = ListItem.findByTableCol(lpb.columns, lpb.tableNames[0], extrarys[j]);
                if (listItem != null) {
                    if (!TextUtils.isBlank(strqx))
                        strqx += " or ";
                    if (lpb.groupColFlags[j].equalsIgnoreCase("1"))
                        strqx += lpb.tableNames[0] + "." + extrarys[j] + " like '%" + ",getuserbm" + "%'";
                    else
                        strqx += lpb.tableNames[0] + "." + extrarys[j] + " like '" + "getuserbm" + "%'";
                }
            }
            strqx = "(" + strqx + ")";
            String sqlscript = "";
            String tempid = lpb.listId + "_xt_bbmjxj";
            sqlscript += " delete  xt_list_filter_item where id = '" + sqlText(tempid) + "'";
            sqlscript += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,item_title,item_date_format, item_popup_item_name,item_popup_value_index, item_option_id,item_popup_id,default_filter)values('" + sqlText(tempid) + "','" + sqlText(lpb.listId) + "','10000','_xt_bbm','table_name','table_col_name','本部门及下级','1','','','','','" + TextUtils.escapeSingleQuote(strqx)
                    + "')";
            UpdateUtil.executeUpdate(sqlscript);
            FilterItem2 fi = new FilterItem2(tempid, "7", false, false);
            filterTemplate.items.add(fi);
        }
        String listTemplateId = filterTemplate.save();
        int listSerial = 0;
        String listSchemeId = listFilterId + "_d";
        String listSchemeTitle = SysNameRegistry.getTitle("1");
        String userId = "admin";
        ListFilterScheme fs = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, "0", String.valueOf(listSerial + 1), "1", "1", userId, "", "", "", "0", "", "");
        fs.save(listFilterId, "1");
        String sValue = "";
        ArrayList<QueryItem> qis = new ArrayList<QueryItem>();
        String listColumnId;
        String listColumnName;
        String listColumnFlag;
        String listColumnExpr;
        if (!TextUtils.isBlank(td.dateCol)) {
            listSerial++;
            listSchemeId = listFilterId + "_today";
            listSchemeTitle = SysNameRegistry.getTitle("2");
            listColumnFlag = "0";
            listColumnExpr = "0";
            qis.clear();
            listColumnName = listFilterId + td.dateCol;
            listColumnId = "12";
            QueryItem qi = new QueryItem(listColumnName, listColumnId, listColumnExpr, "1");
            qis.add(qi);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeDay = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeDay.value = sValue;
            schemeDay.save(listFilterId, "1");
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_thisweek";
            listSchemeTitle = SysNameRegistry.getTitle("3");
            qis.clear();
            listColumnName = listFilterId + td.dateCol;
            listColumnId = "12";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, listColumnExpr, "3");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeWeek = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeWeek.value = sValue;
            schemeWeek.save(listFilterId, "1");
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_thismonth";
            listSchemeTitle = SysNameRegistry.getTitle("4");
            qis.clear();
            listColumnName = listFilterId + td.dateCol;
            listColumnId = "12";
            QueryItem qis3 = new QueryItem(listColumnName, listColumnId, listColumnExpr, "5");
            qis.add(qis3);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeMonth = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeMonth.value = sValue;
            schemeMonth.save(listFilterId, "1");
        }
        if (td.auditFlag.equalsIgnoreCase("1")) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_ysh";
            listSchemeTitle = SysNameRegistry.getTitle("5");
            qis.clear();
            listColumnName = listFilterId + "shzt";
            listColumnId = "41";

            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeChecked = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeChecked.value = sValue;
            schemeChecked.save(listFilterId, "1");
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_wsh";
            listSchemeTitle = SysNameRegistry.getTitle("6");
            qis.clear();
            listColumnName = listFilterId + "shzt";
            listColumnId = "41";
            qis2 = new QueryItem(listColumnName, listColumnId, "0", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeUnchecked = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeUnchecked.value = sValue;
            schemeUnchecked.save(listFilterId, "1");
        }
        if (td.operateFlag.equalsIgnoreCase("1")) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_yhz";
            listSchemeTitle = SysNameRegistry.getTitle("7");
            qis.clear();
            listColumnName = listFilterId + "hzzt";
            listColumnId = "41";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeOperatedYes = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeOperatedYes.value = sValue;
            schemeOperatedYes.save(listFilterId, "1");
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_yhz";
            listSchemeTitle = SysNameRegistry.getTitle("8");
            qis.clear();
            listColumnName = listFilterId + "hzzt";
            listColumnId = "41";
            qis2 = new QueryItem(listColumnName, listColumnId, "0", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeOperatedNo = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeOperatedNo.value = sValue;
            schemeOperatedNo.save(listFilterId, "1");
        }
        if (lpb.qxRyCols.length > 0) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_xt_myself";
            listSchemeTitle = SysNameRegistry.getTitle("9");
            qis.clear();
            listColumnName = lpb.listId + "_xt_myself";
            listColumnId = "61";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeJustMine = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeJustMine.value = sValue;
            schemeJustMine.save(listFilterId, "1");
        }
        if (lpb.qxBmCols.length > 0) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_xt_bbm";
            listSchemeTitle = SysNameRegistry.getTitle("10");
            qis.clear();
            listColumnName = lpb.listId + "_xt_bbm";
            listColumnId = "61";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeUserInfo = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeUserInfo.value = sValue;
            schemeUserInfo.save(listFilterId, "1");
        }
        if (lpb.qxBmCols.length > 0) {
            listSerial++;
            listColumnFlag = "0";
            listColumnExpr = "0";
            listSchemeId = listFilterId + "_xt_bbmjxj";
            listSchemeTitle = SysNameRegistry.getTitle("11");
            qis.clear();
            listColumnName = lpb.listId + "_xt_bbmjxj";
            listColumnId = "61";
            QueryItem qis2 = new QueryItem(listColumnName, listColumnId, "1", "");
            qis.add(qis2);
            sValue = QueryItem.serializeItems(qis);
            ListFilterScheme schemeDown = new ListFilterScheme(listSchemeId, listTemplateId, listSchemeTitle, listColumnExpr, String.valueOf(listSerial + 1), listColumnFlag, "1", userId, "", "", "", "0", "", "");
            schemeDown.value = sValue;
            schemeDown.save(listFilterId, "1");
        }
        return listFilterId + "_d";
    }

    private static String[] buildFilterScripts(TableDefine tables,  String filterId) {
        String strBreak = " \r\n ";
        String[] allsBuff = new String[2];
        String allsDelete = "", allsInsert = "";
        Vector<TableDefine2> columns = null;
        allsDelete += "   delete from xt_list_filter_item where list_id =  '" + sqlText(filterId) + "' and table_name = '" + sqlText(tables.tableName) + "' " + strBreak;
        for (int r = 0; r < tables.columns.size(); r++) {
            TableDefine2 column = (TableDefine2) tables.columns.get(r);
            if (column.hidden.equalsIgnoreCase("1") || column.multicolumnUnique.equalsIgnoreCase("080"))
                continue;

            String tmpColoumType = column.columnType;
            if (column.itemOptionSourceId.equalsIgnoreCase("001") || column.itemOptionSourceId.equalsIgnoreCase("002") || column.itemOptionSourceId.equalsIgnoreCase("003")) {
                allsInsert += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)"
                        + "values ( '" + sqlText(filterId + column.columnName) + "','" + sqlText(filterId) + "'," + Integer.toString(r) + "" + "0," + "'" + sqlText(column.columnName) + "','" + sqlText(tables.tableName) + "','" + sqlText(column.columnName) + "'," + "'" + sqlText(column.displayName) + "(选择)',"
                        + "'" + sqlText(tmpColoumType) + "'," + "'" + sqlText(column.columnName) + "','id,name','','win_xt_yh')" + strBreak;
            } else {
                if (column.colLine.equals("1") && TextUtils.isBlank(column.itemOptionSourceId)) {
                    allsInsert += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)" + "values ( '"
                            + sqlText(filterId + column.columnName) + "','" + sqlText(filterId) + "'," + Integer.toString(r) + "" + "0," + "'" + sqlText(column.columnName) + "','" + sqlText(tables.tableName) + "','" + sqlText(column.columnName) + "'," + "'" + sqlText(column.displayName) + "'," + "'" + sqlText(tmpColoumType) + "',"
                            + "'','','countontimeopt','')" + strBreak;
                } else {
                    allsInsert += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)" + "values ( '"
                            + sqlText(filterId + column.columnName) + "','" + sqlText(filterId) + "'," + Integer.toString(r) + "" + "0," + "'" + sqlText(column.columnName) + "','" + sqlText(tables.tableName) + "','" + sqlText(column.columnName) + "'," + "'" + sqlText(column.displayName) + "'," + "'" + sqlText(tmpColoumType) + "',"
                            + "'','','" + sqlText(column.itemOptionSourceId) + "','')" + strBreak;
                }
            }

        }
        allsInsert += "" + strBreak;
        allsBuff[0] = allsDelete;
        allsBuff[1] = allsInsert;
        return allsBuff;
    }

    /* 生成列表排序语句 */
    private String buildOrderScript(String listFilterId) {
        String result = "";

        deleteSql += "   delete from xt_list_order_item where list_id =  '" + sqlText(listFilterId) + "'" + "\r\n";

        for (int r = 0; r < bill.columns.size(); r++) {
            TableDefine2 col = (TableDefine2) bill.columns.get(r);
            if (col.columnType.equalsIgnoreCase("4") || !col.listFilter.equalsIgnoreCase("1")) {
                continue;
            }
            result += "insert into xt_list_order_item (id,list_id,row_index,table_name,table_col_name,orderby_type )" + "values ('" + sqlText(listFilterId + col.columnName) + "','" + sqlText(listFilterId) + "'," + Integer.toString(r) + "," + "'" + sqlText(bill.tableName) + "','" + sqlText(col.columnName)
                    + "','" + sqlText(col.listOrder) + "')" + "\r\n";
        }
        result += "\r\n\r\n\r\n";
        return result;
    }

    private static String sqlText(String value) {
        return value == null ? null : TextUtils.escapeSingleQuote(value);
    }



}

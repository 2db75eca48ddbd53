/*
 * Rebuilds the autokeyword column of bill tables from the bill form data of each record. The first
 * method refreshes the stored column list of every bill area whose table is registered in
 * xt_tables. It then picks add-page areas whose table is a real table with an autokeyword list
 * item and a name column. For each such area it loads every record into the cached BillForm and
 * concatenates main-area item texts and sub-area copies into a keyword. It queues one update per
 * record and runs each table's updates together in one batch. The second method does the same for
 * one table, optionally limited to listed key values.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

public final class AutoKeywordUpdater {

    /**
     * Query results come back as one flat array read row after row: two values per row in the
     * first pass and three in the second, so each loop step matches the number of selected
     * columns.
     */
    public static void updateAutoKeywords() {
        String sql = "select id,table_name from xt_bill_area " +
                "where table_name  in(select table_name from xt_tables)";
        String areaIdAndTblName[] = QueryUtil.query(sql);
        for (int i = 0; i < areaIdAndTblName.length; i = i + 2) {
            String areaId = areaIdAndTblName[i];
            String tableName = areaIdAndTblName[i + 1];
            // Areas whose table yields no TableDefine keep their stored column list unchanged.
            TableDefine defineObj = TableMetaHelper.getTableInfo(tableName);
            if (defineObj != null) {
                sql = "update xt_bill_area set zj_table_col_names = '" + defineObj.getSelectedColumns() + "' where id = '" + areaId + "'";
                UpdateUtil.executeUpdate(sql);
            }
        }
        sql = " " +
                " select table_name,bill_id,pk_table_col_name from xt_bill_area where area_name like '%add%'                   ";
        sql += " and table_name  in                                                                         ";
        sql += " (select table_name from xt_list_keyword_item where table_col_name ='autokeyword')          ";
        sql += " and table_name in                                                                          ";
        sql += " (select name from view_table_type where table_type  = 'TABLE')                             ";
        sql += " and table_name  in                                                                         ";
        sql += " (select table_name from xt_tables where name_col <>'')                                     ";
        // Each row gives table name, bill page id and key column, in that order; a row with any
        // blank value is skipped by the continue below.
        String initValArray[] = QueryUtil.query(sql);
        for (int i = 0; i < initValArray.length; i = i + 3) {
            String tableName = initValArray[i];
            String pageId = initValArray[i + 1];
            String selectColumn = initValArray[i + 2];
            if (TextUtils.isBlank(tableName) || TextUtils.isBlank(pageId) || TextUtils.isBlank(selectColumn)) {
                continue;
            }
            BillForm billForm = null;
            // The same BillForm instance is refilled for every record of this table, so its items
            // reflect whichever record was loaded last.
            billForm = FunctionAccessCache.getPage(pageId);
            // Only the key column is selected, so each returned value is one key, one record to
            // rebuild.
            sql = "select " + selectColumn + " from  " + tableName;
            String[] rows = QueryUtil.query(sql);
            ArrayList sqlList = new ArrayList();
            for (int m = 0; rows != null && m < rows.length; m++) {
                String pkVal = rows[m];
                // fillRecords must run before the items are read, because it loads the record
                // whose key is pkVal into the form.
                billForm.fillRecords(QueryItem.queryBillData(billForm, pkVal));
                String keyword = "";
                // Only items with a non-blank value contribute; each adds its resolved source
                // value and then its selected-value text, with no separator between parts.
                for (int k = 0; k < billForm.mainArea.items.length; k++) {
                    if (!TextUtils.isBlank(billForm.mainArea.items[k].value)) {
                        String colName = billForm.mainArea.items[k].tableColName;
                        keyword = keyword + billForm.mainArea.items[k].resolveSourceValue(colName);
                        keyword = keyword + billForm.mainArea.buildSelectedValue(billForm.mainArea.items[k].itemName, colName);
                    }
                }
                // Each sub area appends the result of copy(); a null subAreas array adds nothing.
                for (int k = 0; billForm.subAreas != null && k < billForm.subAreas.length; k++) {
                    keyword += billForm.subAreas[k].copy();
                }
                // A blank keyword becomes the empty string, so the update then stores only the
                // kept suffix of the old value.
                if (TextUtils.isBlank(keyword)) {
                    keyword = "";
                }
                // A keyword longer than 1470 characters is cut to its first 1460, e.g. 2000
                // characters become 1460, while exactly 1470 is kept whole; this leaves room for
                // the kept suffix within the varchar(1500) used below.
                if (keyword.length() > 1470) {
                    keyword = keyword.substring(0, 1470 - 10);
                }
                // keeps the trailing 18 characters of the existing autokeyword value
                sql = "update " + tableName + " set " +
                        "autokeyword='" + TextUtils.escapeSingleQuote(keyword) + "'" +
                        " + substring (autokeyword,len(convert(varchar(1500), autokeyword))-16,18) " +
                        "  where " + selectColumn + "='" + pkVal + "'";

                // Statements are only collected here; none of them runs until the batch after the
                // loop.
                sqlList.add(sql);
            }
            // A table with no records makes no batch call.
            if (sqlList.size() > 0) {
                String sqlArray[] = new String[sqlList.size()];
                sqlList.toArray(sqlArray);
                UpdateUtil.executeBatch(sqlArray);
            }
        }
    }

    /**
     * Runs the same rebuild as updateAutoKeywords for tblName only; when idList is non-blank, only
     * records whose key appears in that comma-separated list are rebuilt.
     */
    public static void updateAutoKeywordsForTable(String tblName, boolean newOnly, String idList) {
        String sql = " " +
                " select table_name,bill_id,pk_table_col_name from xt_bill_area where area_name like '%add%'                   ";
        sql += " and table_name ='" + tblName + "' and table_name  in                                                                         ";
        sql += " (select table_name from xt_list_keyword_item where table_col_name ='autokeyword')          ";
        sql += " and table_name in                                                                          ";
        sql += " (select name from view_table_type where table_type  = 'TABLE')                             ";
        sql += " and table_name  in                                                                         ";
        sql += " (select table_name from xt_tables where name_col <>'')                                     ";
        String initValArray[] = QueryUtil.query(sql);
        for (int i = 0; i < initValArray.length; i = i + 3) {
            String tableName = initValArray[i];
            String pageId = initValArray[i + 1];
            String selectColumn = initValArray[i + 2];
            if (TextUtils.isBlank(tableName) || TextUtils.isBlank(pageId) || TextUtils.isBlank(selectColumn)) {
                continue;
            }
            BillForm billForm = null;
            billForm = FunctionAccessCache.getPage(pageId);

            sql = "select " + selectColumn + " from  " + tableName;
            // Quotes are stripped and the list is wrapped in commas so a key matches only as a
            // whole element: for idList a,b the condition becomes ',a,b,' like '%,'+key+',%', true
            // for key a but not for key ab. The wrapped value is stored back into idList, so a
            // further area wraps it again as ,,a,b,, which still matches the same keys.
            if (!TextUtils.isBlank(idList)) {
                idList = idList.replaceAll("'", "");
                idList = "," + idList + ",";
                sql += " where '" + idList + "' like '%,'+" + selectColumn + "+',%'";
            }
            String[] rows = QueryUtil.query(sql);
            ArrayList sqlList = new ArrayList();
            for (int m = 0; rows != null && m < rows.length; m++) {
                String pkVal = rows[m];
                // Collects the keyword parts in the same order as updateAutoKeywords: main-area
                // items first, then sub areas.
                StringBuffer buf = new StringBuffer();
                billForm.fillRecords(QueryItem.queryBillData(billForm, pkVal));
                String keyword = "";
                for (int k = 0; k < billForm.mainArea.items.length; k++) {
                    if (!TextUtils.isBlank(billForm.mainArea.items[k].value)) {
                        String colName = billForm.mainArea.items[k].tableColName;
                        buf.append(billForm.mainArea.items[k].resolveSourceValue(colName));
                        buf.append(billForm.mainArea.buildSelectedValue(billForm.mainArea.items[k].itemName, colName));
                    }
                }
                for (int k = 0; billForm.subAreas != null && k < billForm.subAreas.length; k++) {
                    buf.append(billForm.subAreas[k].copy());
                }
                keyword = buf.toString();
                if (TextUtils.isBlank(keyword)) {
                    keyword = "";
                }
                // Applies the same 1460-character cut as updateAutoKeywords.
                if (keyword.length() > 1470) {
                    keyword = keyword.substring(0, 1470 - 10);
                }
                sql = "update " + tableName + " set " +
                        "autokeyword='" + TextUtils.escapeSingleQuote(keyword) + "'" +
                        " + substring (autokeyword,len(convert(varchar(1500), autokeyword))-16,18) " +
                        "  where " + selectColumn + "='" + pkVal + "'";
                sqlList.add(sql);
            }
            if (sqlList.size() > 0) {
                String sqlArray[] = new String[sqlList.size()];
                sqlList.toArray(sqlArray);
                UpdateUtil.executeBatch(sqlArray);
            }
        }
    }
}

/*
 * Generates and runs the database statements that attach a sub-table to an existing main table's
 * bill forms, list and count definitions. addSubTable is the only public entry point. It may first
 * create the main table's count list, then calls createSubTableScript, which validates the table
 * pair and foreign key, reads the main table's bills through loadBillTemplates, and fills the
 * shared script string and the sqlCache map with delete, update and insert statements;
 * buildBillAreaItems adds the per-column form items. addSubTable then runs those statements one by
 * one and, unless a preference excludes the sub-table, extends the count list through
 * updateCountList and its builders. All state lives in static fields that each run resets, and the
 * builders read the sub-table metadata from table, so createSubTableScript must run before any of
 * them.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

/**
 * Has only static members, and its methods pass data through the static fields below rather than
 * through parameters and return values, so they depend on being called in the order addSubTable
 * uses.
 */
public final class SubTableBuilder {

    /**
     * Holds generated statements under several kinds of key: bill ids (template updates), area ids
     * (area inserts), relationId (relation insert) and addBillAreaItemKey (all form item inserts).
     * addSubTable reads them back by those same keys to fix the run order.
     */
    private static CaseInsensitiveMap sqlCache = new CaseInsensitiveMap();
    /**
     * Accumulates the delete statements plus the template restore updates, which
     * createSubTableScript prepends; addSubTable runs it before any cached entry.
     */
    private static String script = "";
    /**
     * Separates statements inside one generated string; addSubTable and updateCountList split on
     * this value to get single statements back, so every builder must use it consistently.
     */
    private static String lineBreak = "\r\n";
    /**
     * Metadata of the sub-table being attached, set by createSubTableScript and read by
     * buildBillAreaItems, updateCountList, buildListItemSql, buildFilterItemSql and the final
     * schema script.
     */
    private static TableDefine table;

    /**
     * Ids of the main table's bills by type, as found by loadBillTemplates: type 1 main (add), 2
     * edit, 3 detail, 4 print. A blank id means that bill was not found, and its area and template
     * update are skipped.
     */
    private static String mainBillId = "";
    private static String editBillId = "";
    private static String detailBillId = "";
    private static String printBillId = "";

    /**
     * Current template text of each bill; the sub-table placeholder input is appended to it or
     * substituted into it.
     */
    private static String mainBillTemplate = "";
    private static String editBillTemplate = "";
    private static String detailBillTemplate = "";
    private static String printBillTemplate = "";

    /**
     * Area ids built from areaBaseId plus _add, _update, _detail or _print; buildBillAreaItems
     * emits item rows only for the ones that are non-blank.
     */
    private static String areaBaseId = "";
    private static String addAreaId = "";
    private static String updateAreaId = "";
    private static String detailAreaId = "";
    private static String printAreaId = "";
    /**
     * Fixed sqlCache key under which all form item inserts are stored as one string.
     */
    private static String addBillAreaItemKey = "addBillAreaItem";
    /**
     * Id of the xt_table_relation row; set to baseId during createSubTableScript and not reset by
     * addSubTable.
     */
    private static String relationId = "";

    /**
     * True while the sub-table has no column flagged primary, in which case primaryKeyColumn stays
     * "id"; otherwise primaryKeyColumn holds the flagged column's name.
     */
    private static boolean autoPrimaryKey = true;
    private static String primaryKeyColumn = "id";

    /**
     * mainTable + "_" + subTable, e.g. "order_orderline"; it is the prefix of every area id and
     * also serves as the relation id.
     */
    private static String baseId;

    /**
     * Validates the table pair, then fills script and sqlCache without running anything. It throws
     * before generating any statement when either table is missing from xt_tables, when the
     * foreign key is not a defined column of the sub-table, when the sub-table has no
     * primary-flagged column but already has an id column, or when the main table has no type 3
     * bill.
     */
    private static void createSubTableScript(String subTable, String mainTable, String fk)
            throws Exception {
        // Resets the shared output and the key defaults so nothing from an earlier run leaks into
        // this one.
        script = "";
        sqlCache.clear();
        autoPrimaryKey = true;
        primaryKeyColumn = "id";
        baseId = mainTable + "_" + subTable;
        table = TableMetaHelper.getTableInfo(subTable);
        String[] arr = null;

        // Expects exactly two rows, one for each name; equal names give at most one row and fail
        // here.
        arr = QueryUtil.query("select id from xt_tables where table_name = '" + subTable + "' or table_name = '" + mainTable + "'");
        if (arr == null || arr.length != 2) {
            throw new Exception("主表或子表的名称不正确！");
        }
        // fk must match exactly one column definition of the sub-table.
        arr = QueryUtil.query("select id from xt_tables_define where table_name = '" + subTable + "' and colume_name = '" + fk + "'");
        if (arr == null || arr.length != 1) {
            throw new Exception("表的外键不正确！");
        }
        // Only the first primary-flagged column counts, and the loop stops there. id columns seen
        // before it set idTaken, but once a primary column is found autoPrimaryKey is false and
        // idTaken no longer matters. Example: columns (id, name) with none primary throws; columns
        // (code flagged primary, id) give primaryKeyColumn "code".
        boolean idTaken = false;
        for (int i = 0; i < table.columns.size(); i++) {
            TableDefine2 col = (TableDefine2) table.columns.get(i);
            if (col.primary.equalsIgnoreCase("1")) {
                autoPrimaryKey = false;
                primaryKeyColumn = col.columnName;
                break;
            } else if (col.columnName.equalsIgnoreCase("id")) {
                idTaken = true;
            }
        }
        if (autoPrimaryKey && idTaken) {
            throw new Exception("主键需要自动生成，但是ID已经被占用!");
        }
        // The main table must own a bill of type 3 reached through an area of type 0 naming it;
        // loadBillTemplates then looks up all the bills with the same area condition.
        arr = QueryUtil.query("select id,bill_template,bill_type from xt_bills where id in(select bill_id from xt_bill_area  where table_name = '" + mainTable + "' and area_type = '0')" + "and bill_type in ('3')");
        if (arr == null || arr.length <= 0) {
            throw new Exception("主表的模板没有创建，不能建立子表的模板");
        }
        loadBillTemplates(mainTable);
        String subColumnName = fk;
        // addAreaId is derived whether or not a main bill exists, so buildBillAreaItems still
        // emits add-area item rows; only the area insert below depends on mainBillId.
        areaBaseId = baseId;
        addAreaId = areaBaseId + "_add";
        String str = "";
        if (!TextUtils.isBlank(mainBillId)) {
            str = "";


            // Each bill that was found gets two statements. The first, added to script, deletes
            // its own area and any area whose area_id starts with "sub_" plus the base id. The
            // second, stored under the area id, inserts a type 1 area bound to the sub-table's
            // primary key and the foreign key column.
            script += "   delete  from xt_bill_area where id =  '" + addAreaId + "' or area_id like 'sub_" + areaBaseId + "%'" + lineBreak;
            str += "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
            str += " values('" + addAreaId + "','" + mainBillId + "','" + addAreaId + "','" + table.displayName + "','1','" + table.tableName + "',";
            str += "'" + primaryKeyColumn + "','" + subColumnName + "','width=\"100%\"')";
            str += lineBreak + lineBreak + lineBreak;

            sqlCache.put(addAreaId, str);
        }
        if (!TextUtils.isBlank(editBillId)) {
            // Unlike addAreaId, this id and the detail and print ids stay blank when their bill is
            // missing, which also suppresses their item rows.
            updateAreaId = areaBaseId + "_update";
            str = "";

            script += "   delete  from xt_bill_area where id =  '" + updateAreaId + "' or area_id like 'sub_" + areaBaseId + "%'" + lineBreak;
            str += "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
            str += " values('" + updateAreaId + "','" + editBillId + "','" + updateAreaId + "','" + table.displayName + "','1','" + table.tableName + "',";
            str += "'" + primaryKeyColumn + "','" + subColumnName + "','width=\"100%\"')";
            str += lineBreak + lineBreak + lineBreak;

            sqlCache.put(updateAreaId, str);
        }
        if (!TextUtils.isBlank(detailBillId)) {
            detailAreaId = areaBaseId + "_detail";
            str = "";

            script += "   delete  from xt_bill_area where id =  '" + detailAreaId + "' or area_id like 'sub_" + areaBaseId + "%'" + lineBreak;
            str += "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
            str += " values('" + detailAreaId + "','" + detailBillId + "','" + detailAreaId + "','" + table.displayName + "','1','" + table.tableName + "',";
            str += "'" + primaryKeyColumn + "','" + subColumnName + "','width=\"100%\"')";
            str += lineBreak + lineBreak + lineBreak;

            sqlCache.put(detailAreaId, str);
        }
        if (!TextUtils.isBlank(printBillId)) {
            printAreaId = areaBaseId + "_print";
            str = "";

            script += "   delete  from xt_bill_area where id =  '" + printAreaId + "' or area_id like 'sub_" + areaBaseId + "%'" + lineBreak;
            str += "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
            str += " values('" + printAreaId + "','" + printBillId + "','" + printAreaId + "','" + table.displayName + "','1','" + table.tableName + "',";
            str += "'" + primaryKeyColumn + "','" + subColumnName + "','width=\"100%\"')";
            str += lineBreak + lineBreak + lineBreak;

            sqlCache.put(printAreaId, str);
        }
        String addSubHtml = "";
        String updateSubHtml = "";
        String detailSubHtml = "";
        String printSubHtml = "";
        // Placeholder input named control_subarea_ plus the area id, added to each template to
        // mark where the sub-table appears. The update, detail and print inputs carry an empty id
        // when their area is blank, but each is used only when its bill exists.
        addSubHtml = "    <input type=\"text\" name=\"control_subarea_" + addAreaId + "\"  value=\"**[子表]：" + table.displayName + "**\" >  " + lineBreak;
        updateSubHtml = "    <input type=\"text\" name=\"control_subarea_" + updateAreaId + "\"  value=\"**[子表]：" + table.displayName + "**\" >  " + lineBreak;
        detailSubHtml = "    <input type=\"text\" name=\"control_subarea_" + detailAreaId + "\"  value=\"**[子表]：" + table.displayName + "**\" >  " + lineBreak;
        printSubHtml = "   <input type=\"text\" name=\"control_subarea_" + printAreaId + "\"  value=\"**[子表]：" + table.displayName + "**\" >  " + lineBreak;

        // All four area ids start with this prefix. A template that already holds any sub-table
        // placeholder for this pair is therefore left as it is, and no template update is cached
        // for it.
        String red = "control_subarea_" + areaBaseId;
        if (!TextUtils.isBlank(mainBillId) && mainBillTemplate.indexOf(red) < 0) {
            // Prepends an update that writes the template back unchanged, so the restore
            // statements sit at the start of script, ahead of the deletes; the cached update
            // carrying the placeholder runs later in addSubTable. Because each bill prepends,
            // script opens with the print restore, then detail, edit and main.
            script = "update xt_bills set bill_template ='" + mainBillTemplate + "' where id = '" + mainBillId + "'" + lineBreak + lineBreak + lineBreak + script;
            str = "update xt_bills set bill_template ='" + mainBillTemplate + addSubHtml + "' where id = '" + mainBillId + "'" + lineBreak;
            sqlCache.put(mainBillId, str);
        }
        if (!TextUtils.isBlank(editBillId) && editBillTemplate.indexOf(red) < 0) {
            script = "update xt_bills set bill_template ='" + editBillTemplate + "' where id = '" + editBillId + "'" + lineBreak + lineBreak + lineBreak + script;
            str = "update xt_bills set bill_template ='" + editBillTemplate + updateSubHtml + "' where id = '" + editBillId + "'" + lineBreak;
            sqlCache.put(editBillId, str);
        }
        if (!TextUtils.isBlank(detailBillId) && detailBillTemplate.indexOf(red) < 0) {
            script = "update xt_bills set bill_template ='" + detailBillTemplate + "' where id = '" + detailBillId + "'" + lineBreak + lineBreak + lineBreak + script;
            str = "update xt_bills set bill_template ='" + detailBillTemplate + detailSubHtml + "' where id = '" + detailBillId + "'" + lineBreak;
            sqlCache.put(detailBillId, str);
        }
        if (!TextUtils.isBlank(printBillId) && printBillTemplate.indexOf(red) < 0) {
            // Only the print template passes through escapeSingleQuote before being placed inside
            // quotes.
            script = "update xt_bills set bill_template ='" + TextUtils.escapeSingleQuote(printBillTemplate) + "' where id = '" + printBillId + "'" + lineBreak + lineBreak + lineBreak + script;
            // check if contains sub_area tag
            arr = QueryUtil.query("select count(*) from xt_bills where id = '" + printBillId + "' and bill_template like '%<!-- sub_area -->%'");
            // The branch depends on whether the query returns any row, not on the count value
            // inside it. replaceAll swaps every "<!-- sub_area -->" marker for the print
            // placeholder, while the else branch appends the placeholder at the end.
            if (arr != null && arr.length != 0) {
                printBillTemplate = printBillTemplate.replaceAll("<!-- sub_area -->", printSubHtml);
                str = " update xt_bills set bill_template ='" + TextUtils.escapeSingleQuote(printBillTemplate) + "' where id = '" + printBillId + "' " + lineBreak;
            } else {
                str = " update xt_bills set bill_template ='" + TextUtils.escapeSingleQuote(printBillTemplate + printSubHtml) + "' where id = '" + printBillId + "' " + lineBreak;
            }
            sqlCache.put(printBillId, str);
        }
        // Must run after the area ids are set, since it emits rows only for non-blank ids and
        // appends its own delete to script.
        buildBillAreaItems();
        relationId = baseId;
        str = "";


        // Only one relation per main and sub pair is kept: this delete runs as part of script,
        // before the cached insert.
        script += "   delete  from xt_table_relation where main_table_name='" + mainTable + "' and sub_table_name ='" + subTable + "' " + lineBreak;

        TableDefine mainTableDefine = TableMetaHelper.getTableInfo(mainTable);
        String mainNameCol = "";
        if (!TextUtils.isBlank(mainTableDefine.nameCol)) {
            mainNameCol = mainTableDefine.nameCol;
        }
        // main_col_name is the main table's first primary-flagged column, or an empty string if
        // none is flagged; main_delete_control is fixed at '1'.
        str += " insert into xt_table_relation (id,main_table_name , main_col_name,  sub_table_name, sub_table_col_name  ,main_delete_control,main_name_col_name) values ('" + relationId + "','" + mainTable + "' , '" + findMainColumn(mainTable) + "',  '" + subTable + "', '" + fk + "'  ,'1','" + mainNameCol + "'   )" + lineBreak + lineBreak + lineBreak;

        sqlCache.put(relationId, str);
    }

    /**
     * Reads every bill of types 1 to 4 attached to the main table through a type 0 area.
     * QueryUtil.query returns a flat array of (id, template, type) triples, so row i occupies
     * arr[3i] to arr[3i+2]; with 6 values there are two rows, and i = 1 reads arr[3], arr[4] and
     * arr[5]. A type 3 bill counts as the detail bill only when its id is mainTable +
     * "_detailBill". When several bills share a type, the last row read wins.
     */
    private static void loadBillTemplates(String mainTable) {
        String sql = "select id,bill_template,bill_type from xt_bills where id in(select bill_id from xt_bill_area  where table_name = '" + mainTable + "' ";
        sql += "and area_type = '0')";
        sql += "and bill_type in ('1','2','3','4')";

        // Reset so that a type missing from the result stays blank.
        mainBillId = "";
        editBillId = "";
        detailBillId = "";
        printBillId = "";

        mainBillTemplate = "";
        editBillTemplate = "";
        detailBillTemplate = "";
        printBillTemplate = "";
        String[] arr = QueryUtil.query(sql);
        for (int i = 0; arr != null && i < arr.length / 3; i++) {
            if (arr[i * 3 + 2].equalsIgnoreCase("1")) {
                mainBillId = arr[i * 3];
                mainBillTemplate = arr[i * 3 + 1];
            }
            if (arr[i * 3 + 2].equalsIgnoreCase("2")) {
                editBillId = arr[i * 3];
                editBillTemplate = arr[i * 3 + 1];
            }
            if (arr[i * 3 + 2].equalsIgnoreCase("3") && arr[i * 3].equalsIgnoreCase(mainTable + "_detailBill")) {
                detailBillId = arr[i * 3];
                detailBillTemplate = arr[i * 3 + 1];
            }
            if (arr[i * 3 + 2].equalsIgnoreCase("4")) {
                printBillId = arr[i * 3];
                printBillTemplate = arr[i * 3 + 1];
            }
        }
    }

    /**
     * Entry point. It resets bill and area state, decides whether count list work is wanted,
     * generates statements with createSubTableScript and runs them, then sets up upload handling
     * and, when wanted, the count list. Validation exceptions propagate before any generated
     * statement runs; failures of single generated statements do not propagate.
     */
    public static void addSubTable(String subTable, String mainTable, String fk) throws Exception {
        mainBillId = "";
        editBillId = "";
        detailBillId = "";
        printBillId = "";

        mainBillTemplate = "";
        editBillTemplate = "";
        detailBillTemplate = "";
        printBillTemplate = "";

        areaBaseId = "";
        addAreaId = "";
        updateAreaId = "";
        detailAreaId = "";
        printAreaId = "";

        // Only the preference comparison uses the trimmed name; the queries and calls below use
        // subTable as passed.
        String trimmedSubTable = subTable.trim();
        boolean create_main_list = true;
        {
            // The preference holds a comma-separated list of sub-table names, compared
            // case-insensitively. A match turns off both creating the main count list and the
            // count updates at the end. Example: value "a, orderline" with subTable "OrderLine"
            // sets create_main_list to false.
            String notCreateSQL = PreferenceUtil.getPreferenceValue("not_creat_sub_to_main_list_and_count");

            String[] arr = TextUtils.splitTrimmed(notCreateSQL, ",");



            for (int i = 0; i < arr.length; i++) {
                if (arr[i].equalsIgnoreCase(trimmedSubTable)) {
                    create_main_list = false;
                }
            }

        }

        // The count list is created only when it is wanted and does not exist yet; an existing
        // list is only extended later by updateCountList.
        String[] arr = QueryUtil.query("select id from xt_list where id = '" + mainTable + "_for_count_List'");
        if (create_main_list && (arr == null || arr.length == 0)) {
            // The first value of the result is the menu id with its last three characters cut off,
            // passed on as meid. If the main table's list module has no menu entry, the whole call
            // aborts.
            arr = QueryUtil.query("select substring (id,1,len(id)-3),* from xt_menu_tree where modul_id = '" + mainTable + "_listModul'");
            if (arr == null || arr.length == 0) {
                throw new Exception(" 主表的创建信息在菜单上不存在! ");
            }
            String meid = arr[0];
            TableDefine addTable = TableMetaHelper.getTableInfo(subTable);
            BillPrinter config = new BillPrinter();
            config.altLabels = addTable;
            config.generateListScript(mainTable, addTable, meid, false, false);
            ListSqlGenerator.rebuildItemsFor(mainTable);
        }
        createSubTableScript(subTable, mainTable, fk);
        String temp = null;
        // Run order: script (restores and deletes) first; then template updates for the main,
        // edit, detail and print bills; then area inserts in the same order; then the relation
        // insert and each form item insert; and last the sub-table schema script. This puts the
        // deletes ahead of the inserts they would otherwise remove.
        ArrayList list = new ArrayList();
        list.add(script);

        if (!TextUtils.isBlank(mainBillId)) {
            temp = (String) sqlCache.get(mainBillId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        if (!TextUtils.isBlank(editBillId)) {
            temp = (String) sqlCache.get(editBillId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        if (!TextUtils.isBlank(detailBillId)) {
            temp = (String) sqlCache.get(detailBillId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        if (!TextUtils.isBlank(printBillId)) {
            temp = (String) sqlCache.get(printBillId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        // area added
        if (!TextUtils.isBlank(mainBillId) && !TextUtils.isBlank(addAreaId)) {
            temp = (String) sqlCache.get(addAreaId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        // area edit
        if (!TextUtils.isBlank(editBillId) && !TextUtils.isBlank(updateAreaId)) {
            temp = (String) sqlCache.get(updateAreaId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        // area detail
        if (!TextUtils.isBlank(detailBillId) && !TextUtils.isBlank(detailAreaId)) {
            temp = (String) sqlCache.get(detailAreaId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        // area print
        if (!TextUtils.isBlank(printBillId) && !TextUtils.isBlank(printAreaId)) {
            temp = (String) sqlCache.get(printAreaId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        if (!TextUtils.isBlank(relationId)) {
            temp = (String) sqlCache.get(relationId);
            if (!TextUtils.isBlank(temp)) {
                list.add(temp);
            }
        }
        // area Items
        temp = (String) sqlCache.get(addBillAreaItemKey);
        // The joined item inserts are split back into single statements on lineBreak.
        String[] temps = TextUtils.splitTrimmed(temp, lineBreak);
        for (int i = 0; i < temps.length; i++) {
            list.add(temps[i]);
        }
        list.add(table.buildSchemaScript());
        arr = new String[list.size()];
        list.toArray(arr);

        // Each statement runs on its own. An exception is swallowed, printed only in debug mode,
        // and the loop continues, so one failing statement does not stop the ones after it.
        for (int i = 0; i < arr.length; i++) {
            try {
                UpdateUtil.executeUpdate(arr[i]);
            } catch (Exception e) {
                if (Api.getDebugStatus()) {
                    e.printStackTrace();
                }
            }
        }
        // Runs regardless of create_main_list.
        SubTableUploadSql.setupSubTableUpload(mainTable, subTable);
        // These steps rely on table still holding the sub-table metadata set during
        // createSubTableScript.
        if (create_main_list) {
            updateCountList(mainTable);
            BillPrinter.updateDefaultItems(mainTable);
            ListSqlGenerator.refreshCountGroup(mainTable, subTable);
            ListSqlGenerator.rebuildCountListFor(mainTable, subTable);
        }
    }

    /**
     * Extends the existing count list with the sub-table. It clears sum flags on the main table's
     * items, appends the sub-table to table_names, rebuilds the sub-table's keyword, filter and
     * list items and its count entries, and sends the statements as one batch. It returns without
     * changes when the list is missing or its table_names splits to nothing.
     */
    private static void updateCountList(String mainTable) {
        String sql = "";
        String listId = "";
        String[] arr = QueryUtil.query("select id,table_names from xt_list where id = '" + mainTable + "_for_count_List'");
        if (arr == null || arr.length <= 0) {
            return;
        }

        listId = arr[0];
        ArrayList list = new ArrayList();
        arr = TextUtils.splitTrimmed(arr[1], ",");
        if (arr.length <= 0) {
            return;
        }
        // nextRow becomes 100 raised to the number of listed tables, e.g. two names give 10000; it
        // spaces the new list item row indexes. With five or more names the product exceeds the
        // int range and wraps.
        int nextRow = 1;
        for (int i = 0; i < arr.length; i++) {
            nextRow *= 100;
        }
        sql = "";
        sql = "update xt_list_item set is_required_sum = '0' where table_name = '" + mainTable + "' ";
        sql += "and list_id = '" + listId + "'";
        list.add(sql);

        // The not-like guard stops the name from being appended twice on a repeat run; it is a
        // substring test on a comma followed by the name.
        sql = "update xt_list set table_names = table_names + '," + table.tableName + "' where id = '" + listId + "' and table_names not like '%," + table.tableName + "%'";
        list.add(sql);

        // keyId = listId + "_" + sub-table name. Keyword, filter and list item ids all start with
        // it, so the prefix deletes clear only this sub-table's earlier rows.
        String keyId = listId + "_" + table.tableName;
        sql = "   delete from xt_list_keyword_item where list_id =  '" + listId + "' and id like '" + keyId + "%'" + lineBreak;
        list.add(sql);
        for (int i = 0; i < table.columns.size(); i++) {
            TableDefine2 col = (TableDefine2) table.columns.get(i);
            // Keyword items are created only for column types 1, 3, 4 and 5.
            if (col.columnType.equalsIgnoreCase("1") || col.columnType.equalsIgnoreCase("3") || col.columnType.equalsIgnoreCase("4") || col.columnType.equalsIgnoreCase("5")) {
                sql = "insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name ) values ( '" + keyId + "_" + col.columnName + "','" + listId + "','" + table.tableName + "','" + col.columnName + "' )" + lineBreak;
                list.add(sql);
            }
        }

        sql = buildFilterItemSql(listId, keyId);
        arr = TextUtils.splitTrimmed(sql, lineBreak);
        for (int i = 0; i < arr.length; i++) {
            list.add(arr[i]);
        }
        sql = buildListItemSql(listId, keyId, nextRow);
        arr = TextUtils.splitTrimmed(sql, lineBreak);
        for (int i = 0; i < arr.length; i++) {
            list.add(arr[i]);
        }
        // buildCountSql runs one update itself immediately, before the batch below.
        sql = buildCountSql(mainTable);
        arr = TextUtils.splitTrimmed(sql, lineBreak);
        for (int i = 0; i < arr.length; i++) {
            list.add(arr[i]);
        }
        arr = new String[list.size()];
        list.toArray(arr);
        UpdateUtil.executeBatch(arr);
    }

    /**
     * Builds statements that rebuild the count definition whose id is mainTable + "_c_" for the
     * sub-table. When that definition does not exist, it returns only a line break, which holds no
     * statement. The update linking the count to the count list is run at once rather than
     * returned.
     */
    private static String buildCountSql(String mainTable) {
        String countId = "";
        String countTable = "";
        String sql = "";
        String[] arr = null;
        arr = QueryUtil.query("select id from xt_count where id = '" + mainTable + "_c_'");
        if (arr == null || arr.length <= 0) {
            return lineBreak;
        }
        countId = arr[0];

        sql = "update xt_count set list_id = '" + mainTable + "_for_count_List' where id = '" + countId + "'";
        UpdateUtil.executeUpdate(sql);

        // groupId is the count id followed directly by the sub-table name, and it is the prefix of
        // every group and target id created here.
        String groupId = countId + table.tableName;
        countTable = table.tableName;
        // Rows come back as (title, column, option source) triples for columns that have an option
        // source or have sf_tjssfz set to '1'; the title is the user-defined name when it is not
        // empty, and the display name otherwise.
        arr = QueryUtil.query("select (case when user_define_name<>'' then user_define_name else display_name end) display_name,colume_name,item_option_source_id from xt_tables_define where table_name = '"
                + countTable
                + "' and (item_option_source_id <> '' "
                + " or sf_tjssfz='1' )");

        // Removes every target of this count except the one named commontargenum, not only this
        // sub-table's targets; groups are removed only by the groupId prefix.
        sql = "delete from xt_count_target where count_id = '" + countId + "' and target_name <> 'commontargenum'" + lineBreak;
        sql += "delete from xt_count_group where count_id = '" + countId + "' and id  like '" + groupId + "%'" + lineBreak;

        for (int i = 0; i < arr.length / 3; i++) {
            String title = arr[i * 3];
            String colName = arr[i * 3 + 1];
            String opId = arr[i * 3 + 2];

            String id = groupId + "_g_" + colName;

            sql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)";
            sql += "values('" + id + "','" + countId + "','" + title + "','" + countTable + "','" + colName + "',";
            // A blank option source falls back to countontimeopt.
            sql += "'" + ((!TextUtils.isBlank(opId)) ? opId : "countontimeopt") + "')" + lineBreak;
        }

        // Numeric columns of type 2 or 6 that are summed and not hidden become targets. Each row
        // is a quadruple (column, title, number pattern, table.column), with pattern ###,##0 for
        // type 6 and ###,##0.00 otherwise.
        arr = QueryUtil.query("select colume_name,(case when user_define_name<>'' then user_define_name else display_name end) display_name,case when colume_type='6' then '###,##0' else '###,##0.00' end,table_name +'.'+colume_name from xt_tables_define where table_name = '"
                + countTable
                + "' "
                + "and (colume_type = '2' or colume_type = '6') and is_required_sum = '1' and is_hidden<>'1' ");

        for (int i = 0; i < arr.length / 4; i++) {

            // i << 2 equals i * 4, so row 2 reads arr[8] to arr[11].
            String colName = arr[i << 2];
            String title = arr[(i << 2) + 1];
            String valueType = arr[(i << 2) + 2];
            String countType = arr[(i << 2) + 3];

            String id = groupId + "_t_" + colName;

            sql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter)";
            sql += "values ('" + id + "','" + countId + "','" + colName + "','" + title + "','" + valueType
                    + "','" + countType + "','')" + lineBreak;
        }
        sql += lineBreak;
        return sql;
    }

    /**
     * Builds a prefix delete of this sub-table's list items plus one insert per eligible column;
     * rows is the nextRow value from updateCountList.
     */
    private static String buildListItemSql(String listId, String listItemId, int rows) {
        String sql = "";
        sql = "   delete from xt_list_item where list_id =  '" + listId + "' and id like '" + listItemId + "%'" + lineBreak;
        for (int i = 0; i < table.columns.size(); i++) {
            TableDefine2 col = (TableDefine2) table.columns.get(i);

            if (col.sysItemFlag.equalsIgnoreCase("1")) {
                continue;
            }
            // Equals (i + 1) * 10 * rows; with rows 10000, column 0 gets 100000 and column 3 gets
            // 400000. i also counts skipped columns, so the indexes can have gaps.
            String rowIndex = Integer.toString(i * 10 * rows + (rows * 10));
            // Default item type is 020, changed to 130 for column type 3 and to 090 for type 4; an
            // option source overrides both with 030.
            String itemType = "020";
            if (col.columnType.equalsIgnoreCase("3")) {
                itemType = "130";
            }
            if (col.columnType.equalsIgnoreCase("4")) {
                itemType = "090";
            }
            if (!TextUtils.isBlank(col.itemOptionSourceId)) {
                itemType = "030";
            }
            String staticOp = "";
            // The defaults getuserbm and getuserid map to option ids 000 and 001; otherwise the
            // column's option source is used, blank or not.
            if (col.defaultValue.equalsIgnoreCase("getuserbm")) {
                staticOp = "000";
            } else if (col.defaultValue.equalsIgnoreCase("getuserid")) {
                staticOp = "001";
            } else {
                staticOp = col.itemOptionSourceId;
            }
            String requiredSum = "0";
            if ((col.columnType.equalsIgnoreCase("2") || col.columnType.equalsIgnoreCase("6")) && col.autoKeyword.equalsIgnoreCase("1")) {
                requiredSum = "1";
            }
            String title = col.displayName;

            // If another table in the same list already has an item with this title, the title
            // gets a prefix to tell them apart: the table's list name, or 子表 when that name is
            // empty.
            String[] arr = QueryUtil.query("select top 1 id from xt_list_item where list_id = '" + listId + "' and item_title = '" + col.displayName + "' and table_name <> '" + table.tableName + "'");
            if (arr != null && arr.length > 0) {
                if (!table.listDefineName.equalsIgnoreCase("")) {
                    title = table.listDefineName + title;
                } else {
                    title = "子表" + title;
                }
            }

            // ywy_id and ywbm_id are never listed. This skip comes after the title lookup, so the
            // lookup query still runs for those two columns.
            if (col.columnName.equalsIgnoreCase("ywy_id") || col.columnName.equalsIgnoreCase("ywbm_id")) {
                continue;
            }
            // Values match the column list by position, so decimal_num receives uploadMainColType
            // and list_value_template receives defaultCountHeader; row_index is written unquoted,
            // as a number.
            sql += "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,";
            sql += "item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,";
            sql += "other_property,decimal_num,list_value_template)";
            sql += "values(";
            sql += "'" + listItemId + "_" + col.columnName + "',";
            sql += "'" + listId + "',";
            sql += rowIndex + ",";
            sql += "'" + itemType + "',";
            sql += "'" + table.tableName + "',";
            sql += "'" + col.columnName + "',";
            sql += "'" + title + "',";
            sql += "'" + col.primary + "',";
            sql += "'" + col.hidden + "',";
            sql += "'" + staticOp + "',";
            sql += "'" + col.columnType + "',";
            sql += "'" + requiredSum + "',";
            sql += "'',";
            sql += "'" + col.uploadMainColType + "',";
            sql += "'" + col.defaultCountHeader + "'" + ")" + lineBreak;
        }
        sql += lineBreak;
        return sql;
    }

    /**
     * Builds a prefix delete of this sub-table's filter items plus one insert per column that is
     * not hidden and whose multicolumnUnique is not 080.
     */
    private static String buildFilterItemSql(String listId, String filterItemId) {
        String sql = "";
        // Each row index is rows with a 0 appended as text, giving 10000, 10010, 10020 and so on,
        // one step per emitted item.
        int rows = 1000;

        sql = "   delete from xt_list_filter_item where list_id =  '" + listId + "' and id like '" + filterItemId + "%'" + lineBreak;

        for (int i = 0; i < table.columns.size(); i++) {
            TableDefine2 col = (TableDefine2) table.columns.get(i);

            if (col.hidden.equalsIgnoreCase("1") || col.multicolumnUnique.equalsIgnoreCase("080")) {
                continue;
            }
            // The column type is what gets written into item_date_format.
            String dataType = col.columnType;
            // item_date_format
            if (!col.itemOptionSourceId.equalsIgnoreCase("001")
                    && !col.itemOptionSourceId.equalsIgnoreCase("002")
                    && !col.itemOptionSourceId.equalsIgnoreCase("003")) {
                // Columns whose option source is not 001, 002 or 003 become plain filters that use
                // that option source. The item id is filterItemId followed directly by the column
                // name, and the title is the table display name in brackets followed by the column
                // display name.
                sql += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)";
                sql += "values ( '" + filterItemId + col.columnName + "','" + listId + "'," + Integer.toString(rows) + "0" + ",'" + col.columnName + "','" + table.tableName + "','" + col.columnName + "','[" + table.displayName + "]"
                        + col.displayName + "','" + dataType + "'," + "'','','" + col.itemOptionSourceId + "','')" + lineBreak;
                rows += 1;
            } else {
                // Option sources 001, 002 and 003 become popup filters instead: the title gets the
                // suffix (选择), the popup item is named after the column, the value index is
                // "id,name", the popup id is win_xt_yh, and no option id is written.
                sql += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)";
                sql += "values ( '" + filterItemId + col.columnName + "','" + listId + "'," + Integer.toString(rows) + "0" + ",'" + col.columnName + "','" + table.tableName + "','" + col.columnName + "','[" + table.displayName + "]"
                        + col.displayName + "(选择)','" + dataType + "'," + "'" + col.columnName + "','id,name','','win_xt_yh')" + lineBreak;
                rows += 1;
            }
        }
        return sql;
    }

    // find main table key
    private static String findMainColumn(String tableName) {
        // Returns the name of the first primary-flagged column of the given table, or an empty
        // string when no column is flagged.
        TableDefine td = TableMetaHelper.getTableInfo(tableName);
        for (int i = 0; i < td.columns.size(); i++) {
            if (((TableDefine2) td.columns.get(i)).primary.equalsIgnoreCase("1")) {
                return ((TableDefine2) td.columns.get(i)).columnName;
            }
        }
        return "";
    }

    /**
     * For each sub-table column, builds one xt_bill_area_item insert per non-blank area id and
     * stores them all, joined by lineBreak, under addBillAreaItemKey. The matching prefix delete
     * goes into script so it runs before them. Does nothing when areaBaseId is blank.
     */
    private static void buildBillAreaItems() {
        String sql = "";
        Object area = null;
        Object line = null;
        Object beginStr = null;
        Object endStr = null;
        if (TextUtils.isBlank(areaBaseId)) {
            return;
        }
        // The prefix covers the _add, _update, _detail and _print areas of this table pair.
        script += "   delete  from xt_bill_area_item where area_id like '" + areaBaseId + "%'" + lineBreak;
        String rowIndex = "";
        String selectText = "";
        for (int i = 0; i < table.columns.size(); i++) {
            TableDefine2 col = (TableDefine2) table.columns.get(i);
            // row_index
            if (col.primary.equalsIgnoreCase("1")) {
                rowIndex = "0";
            } else {
                rowIndex = Integer.toString(i + 10);
            }

            // Columns without an option source get a size attribute in other_property; option
            // columns get none.
            selectText = " size=\"10\" ";
            if (!TextUtils.isBlank(col.itemOptionSourceId)) {
                selectText = "";
            }
            // The item_type value comes from multicolumnUnique, falling back to 020 when that is
            // blank.
            String itemValue = col.multicolumnUnique;
            if (TextUtils.isBlank(itemValue)) {
                itemValue = "020";
            }
            // This value goes by position into item_date_format: 01 by default, 03 for type 2, 02
            // for type 6, 04 for type 3.
            String itemType = "01";
            if (col.columnType.equalsIgnoreCase("2")) {
                itemType = "03";
            }
            if (col.columnType.equalsIgnoreCase("6")) {
                itemType = "02";
            }
            if (col.columnType.equalsIgnoreCase("3")) {
                itemType = "04";
            }

            String isHidden = col.hidden;
            // A visible column (hidden "0") is hidden in the add area unless its add flag is "1";
            // any other hidden value passes through unchanged. The update, detail and print areas
            // repeat this check with their update, detail and sfTjssfz flags.
            if (col.hidden.equals("0") && !col.add.equals("1")) {
                isHidden = "1";
            }
            // added value
            if (!TextUtils.isBlank(addAreaId)) {
                sql += "  insert into xt_bill_area_item (id ,row_index,table_col_name , area_id , item_name , item_title , item_type ,";
                sql += "is_hidden , is_readonly , is_required , item_date_format , item_no_source_id ,";
                sql += "item_option_source_id, default_value,is_unique,is_required_sum,other_property ,";
                sql += "decimal_num,upload_main_col_name , upload_main_col_title,upload_main_col_type,";
                sql += "autocomplete_type)";
                sql += "values(";
                // The item id is the area id with the column name appended directly. Values go by
                // position: is_required_sum receives autoKeyword, decimal_num uploadMainColType,
                // upload_main_col_name requiredSum, upload_main_col_title uploadMainColName,
                // upload_main_col_type uploadMainColTitle, and autocomplete_type print.
                sql += "'" + addAreaId + col.columnName + "',";
                sql += "'" + rowIndex + "',";
                sql += "'" + col.columnName + "',";
                sql += "'" + addAreaId + "',";
                sql += "'" + col.columnName + "',";
                sql += "'" + col.displayName + "',";
                sql += "'" + itemValue + "',";
                sql += "'" + isHidden + "',";
                sql += "'" + col.readOnly + "',";
                sql += "'" + col.required + "',";
                sql += "'" + itemType + "',";
                sql += "'" + col.itemNoSourceId + "',";
                sql += "'" + col.itemOptionSourceId + "',";
                sql += "'" + col.defaultValue + "',";
                sql += "'" + col.unique + "',";
                sql += "'" + col.autoKeyword + "',";
                sql += "'" + selectText + "',";
                sql += "'" + col.uploadMainColType + "',";
                sql += "'" + col.requiredSum + "',";
                sql += "'" + col.uploadMainColName + "',";
                sql += "'" + col.uploadMainColTitle + "',";
                sql += "'" + col.print + "'";
                sql += ")";
                sql += lineBreak;
            }
            // update value
            isHidden = col.hidden;
            if (col.hidden.equals("0") && !col.update.equals("1")) {
                isHidden = "1";
            }
            if (!TextUtils.isBlank(updateAreaId)) {
                sql += "  insert into xt_bill_area_item (id ,row_index,table_col_name , area_id , item_name , item_title , item_type ,";
                sql += "is_hidden , is_readonly , is_required , item_date_format , item_no_source_id ,";
                sql += "item_option_source_id, default_value,is_unique,is_required_sum,other_property ,";
                sql += "decimal_num,upload_main_col_name , upload_main_col_title,upload_main_col_type,autocomplete_type,allow_shenhe_modify)";
                sql += "values(";
                // The update area row adds allow_shenhe_modify, taken from the column's
                // allowShenheModify.
                sql += "'" + updateAreaId + col.columnName + "',";
                sql += "'" + rowIndex + "',";
                sql += "'" + col.columnName + "',";
                sql += "'" + updateAreaId + "',";
                sql += "'" + col.columnName + "',";
                sql += "'" + col.displayName + "',";
                sql += "'" + itemValue + "',";
                sql += "'" + isHidden + "',";
                sql += "'" + col.readOnly + "',";
                sql += "'" + col.required + "',";
                sql += "'" + itemType + "',";
                sql += "'" + col.itemNoSourceId + "',";
                sql += "'" + col.itemOptionSourceId + "',";
                sql += "'" + col.defaultValue + "',";
                sql += "'" + col.unique + "',";
                sql += "'" + col.autoKeyword + "',";
                sql += "'" + selectText + "',";
                sql += "'" + col.uploadMainColType + "',";
                sql += "'" + col.requiredSum + "',";
                sql += "'" + col.uploadMainColName + "',";
                sql += "'" + col.uploadMainColTitle + "',";
                sql += "'" + col.print + "',";
                sql += "'" + col.allowShenheModify + "'";
                sql += ")";
                sql += lineBreak;
            }
            // detail value
            isHidden = col.hidden;
            if (col.hidden.equals("0") && !col.detail.equals("1")) {
                isHidden = "1";
            }
            if (!TextUtils.isBlank(detailAreaId)) {
                sql += "  insert into xt_bill_area_item (id ,row_index,table_col_name , area_id , item_name , item_title , item_type ,";
                sql += "is_hidden , is_readonly , is_required , item_date_format , item_no_source_id ,";
                sql += "item_option_source_id, default_value,is_unique,is_required_sum,other_property ,";
                sql += "decimal_num,upload_main_col_name , upload_main_col_title,upload_main_col_type,autocomplete_type,detail_value_template)";
                sql += "values(";
                // The detail area row adds detail_value_template, taken from listValueTemplate.
                sql += "'" + detailAreaId + col.columnName + "',";
                sql += "'" + rowIndex + "',";
                sql += "'" + col.columnName + "',";
                sql += "'" + detailAreaId + "',";
                sql += "'" + col.columnName + "',";
                sql += "'" + col.displayName + "',";
                sql += "'" + itemValue + "',";
                sql += "'" + isHidden + "',";
                sql += "'" + col.readOnly + "',";
                sql += "'" + col.required + "',";
                sql += "'" + itemType + "',";
                sql += "'" + col.itemNoSourceId + "',";
                sql += "'" + col.itemOptionSourceId + "',";
                sql += "'" + col.defaultValue + "',";
                sql += "'" + col.unique + "',";
                sql += "'" + col.autoKeyword + "',";
                sql += "'" + selectText + "',";
                sql += "'" + col.uploadMainColType + "',";
                sql += "'" + col.requiredSum + "',";
                sql += "'" + col.uploadMainColName + "',";
                sql += "'" + col.uploadMainColTitle + "',";
                sql += "'" + col.print + "',";
                sql += "'" + col.listValueTemplate + "'";
                sql += ")";
                sql += lineBreak;
            }
            // print value
            isHidden = col.hidden;
            // Print visibility follows sfTjssfz rather than the print flag, which goes into
            // autocomplete_type.
            if (col.hidden.equals("0") && !col.sfTjssfz.equals("1")) {
                isHidden = "1";
            }
            if (!TextUtils.isBlank(printAreaId)) {
                sql += "  insert into xt_bill_area_item (id ,row_index,table_col_name , area_id , item_name , item_title , item_type ,";
                sql += "is_hidden , is_readonly , is_required , item_date_format , item_no_source_id ,";
                sql += "item_option_source_id, default_value,is_unique,is_required_sum,other_property ,";
                sql += "decimal_num,upload_main_col_name , upload_main_col_title,upload_main_col_type,autocomplete_type)";
                sql += "values(";
                sql += "'" + printAreaId + col.columnName + "',";
                sql += "'" + rowIndex + "',";
                sql += "'" + col.columnName + "',";
                sql += "'" + printAreaId + "',";
                sql += "'" + col.columnName + "',";
                sql += "'" + col.displayName + "',";
                sql += "'" + itemValue + "',";
                sql += "'" + isHidden + "',";
                sql += "'" + col.readOnly + "',";
                sql += "'" + col.required + "',";
                sql += "'" + itemType + "',";
                sql += "'" + col.itemNoSourceId + "',";
                sql += "'" + col.itemOptionSourceId + "',";
                sql += "'" + col.defaultValue + "',";
                sql += "'" + col.unique + "',";
                sql += "'" + col.autoKeyword + "',";
                sql += "'" + selectText + "',";
                sql += "'" + col.uploadMainColType + "',";
                sql += "'" + col.requiredSum + "',";
                sql += "'" + col.uploadMainColName + "',";
                sql += "'" + col.uploadMainColTitle + "',";
                sql += "'" + col.print + "'";
                sql += ")";
                sql += lineBreak;
            }
        }
        // Stored under the fixed key that addSubTable reads back and splits into single
        // statements.
        sql += lineBreak + lineBreak + lineBreak;
        sqlCache.put(addBillAreaItemKey, sql);
    }
}

/*
 * Holds one configured column of a definition grouped under a parent fid, and moves these records
 * to and from the xt_uword_define_colume table. loadColumns reads a parent's rows in row_index
 * order, markColumnsInUse sets isCreate by checking names against live table metadata, and
 * saveColumns replaces a parent's whole set with one delete followed by one insert per column,
 * sent as a single update string. buildModulePermissionSql derives permission-group rows for a
 * module from the cxgw and sjwhgw fields of an xt_uword_define record. Every value placed in SQL
 * text here goes through sqlText first.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

/**
 * Instances sort by displayName in descending order through compareTo. The field defaults apply to
 * new columns until loadColumns overwrites them.
 */
public final class UwordDefineColumn implements Comparable {
    public String id;
    public String fid;
    public String rowIndex;
    public String columeName;
    public String displayName;
    public String columeType = "1";
    public String decimalNum = "2";
    public String itemType = "";
    public String isRequired = "0";
    public String isUnique = "0";
    public String optionValue = "";
    public String isRequiredSum = "0";
    public String isCreate = "0";
    public String xtDefaultDefine = "";
    public String finalDefine = "";
    public String itemOptionSourceId = "";
    /**
     * Only loadColumns fills this, from the seventeenth value of a row; saveColumns does not write
     * it.
     */
    public int numericFlag = 0;
    public int selected;

    public UwordDefineColumn() {
        new CaseInsensitiveMap();
        this.selected = 0;
    }

    /**
     * Deletes the stored rows whose fid matches the first column's fid, appends one insert per
     * column, and runs the batch in one executeUpdate call. All columns are expected to share that
     * fid, because rows under any other fid are inserted without their old rows being removed. An
     * empty list returns before any SQL runs, so existing rows stay in place.
     */
    public static void saveColumns(ArrayList<UwordDefineColumn> columns) {
        String sql = "";
        if (columns.size() <= 0) {
            return;
        }
        sql = sql + "delete  xt_uword_define_colume where fid = '" + sqlText(((UwordDefineColumn) columns.get(0)).fid) + "'";
        for (int i = 0; i < columns.size(); ++i) {
            sql = sql + "\tinsert xt_uword_define_colume\t(";
            sql = sql + "id                       ,";
            sql = sql + "fid               \t,";
            sql = sql + "row_index                ,";
            sql = sql + "colume_name              ,";
            sql = sql + "display_name             ,";
            sql = sql + "colume_type              ,";
            sql = sql + "decimal_num              ,";
            sql = sql + "item_type                ,";
            sql = sql + "is_required              ,";
            sql = sql + "is_unique                ,";
            sql = sql + "option_value             ,";
            sql = sql + "is_required_sum          ,";
            sql = sql + "is_create                ,";
            sql = sql + "xtdefaultdefine          ,";
            sql = sql + "finaldefine              ,";
            sql = sql + "item_option_source_id  )";
            sql = sql + "\tvalues (\t                 ";
            // A null field reaches the database as the text null, because sqlText uses
            // String.valueOf.
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).id) + "',\t         ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).fid) + "',\t         ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).rowIndex) + "',               ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).columeName) + "',               ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).displayName) + "',               ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).columeType) + "',               ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).decimalNum) + "',               ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).itemType) + "',               ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).isRequired) + "',               ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).isUnique) + "',               ";
            sql = sql + "  '" + sqlText(((UwordDefineColumn) columns.get(i)).optionValue) + "',         ";
            sql = sql + "  '" + sqlText(((UwordDefineColumn) columns.get(i)).isRequiredSum) + "',         ";
            sql = sql + "  '" + sqlText(((UwordDefineColumn) columns.get(i)).isCreate) + "',         ";
            sql = sql + "  '" + sqlText(((UwordDefineColumn) columns.get(i)).xtDefaultDefine) + "',         ";
            sql = sql + "  '" + sqlText(((UwordDefineColumn) columns.get(i)).finalDefine) + "',         ";
            sql = sql + "\t'" + sqlText(((UwordDefineColumn) columns.get(i)).itemOptionSourceId) + "' ) \r\n";
        }
        UpdateUtil.executeUpdate(sql);
    }

    /**
     * String.valueOf turns null into the four letters null, and single quotes are then escaped so
     * the text fits inside a quoted SQL literal.
     */
    private static String sqlText(Object value) {
        return TextUtils.escapeSingleQuote(String.valueOf(value));
    }

    /**
     * Negates the displayName comparison, so for names A and B the normally negative result
     * becomes positive and B sorts first. A non-column argument throws ClassCastException, and a
     * null displayName throws NullPointerException.
     */
    public int compareTo(Object other) {
        UwordDefineColumn tmp = (UwordDefineColumn) other;
        return -1 * this.displayName.compareTo(tmp.displayName);
    }

    /**
     * Every isCreate is reset to '0' first, so all stay '0' when tableName is blank or has no
     * metadata. Each column whose columeName matches a live table column, ignoring case, then gets
     * '1'. Example: entries AMOUNT and memo checked against a table with a column named amount end
     * as '1' and '0'. Blank names are skipped.
     */
    public static void markColumnsInUse(ArrayList<UwordDefineColumn> columns, String tableName) {
        boolean find;
        for (int i = 0; i < columns.size(); ++i) {
            ((UwordDefineColumn) columns.get(i)).isCreate = "0";
        }
        if (TextUtils.isBlank(tableName)) {
            return;
        }
        TableDefine table = TableMetaHelper.getTableInfo(tableName);
        if (table == null || table.columns == null) {
            return;
        }
        for (int i = 0; i < columns.size(); ++i) {
            if (TextUtils.isBlank(((UwordDefineColumn) columns.get(i)).columeName))
                continue;
            find = false;
            for (int j = 0; j < table.columns.size(); ++j) {
                if (!((UwordDefineColumn) columns.get(i)).columeName.equalsIgnoreCase(((TableDefine2) table.columns.get(j)).columnName))
                    continue;
                find = true;
                break;
            }
            if (find)
                ((UwordDefineColumn) columns.get(i)).isCreate = "1";
        }
    }

    /**
     * Only the first column whose displayName matches, ignoring case, is cleared, and the method
     * returns true; later duplicates are left alone. A null displayName met before the match
     * throws.
     */
    public static boolean clearSelectionByName(String name, ArrayList<UwordDefineColumn> columns) {
        for (int i = 0; i < columns.size(); ++i) {
            if (!((UwordDefineColumn) columns.get(i)).displayName.equalsIgnoreCase(name))
                continue;
            ((UwordDefineColumn) columns.get(i)).selected = 0;
            return true;
        }
        return false;
    }

    /**
     * The query returns one flat row-major array with seventeen values per row, in the table's
     * column order under select *. Integer division drops an incomplete trailing group: 34 values
     * give two columns, and so do 35.
     */
    public static ArrayList<UwordDefineColumn> loadColumns(String fid) {
        String sql = "select * from xt_uword_define_colume where fid = '" + sqlText(fid) + "' order by row_index ";
        String[] lines = QueryUtil.query(sql);
        ArrayList<UwordDefineColumn> columns = new ArrayList();
        for (int i = 0; i < lines.length / 17; ++i) {
            UwordDefineColumn column = new UwordDefineColumn();
            column.id = lines[(i * 17)];
            column.fid = lines[(i * 17 + 1)];
            column.rowIndex = lines[(i * 17 + 2)];
            column.columeName = lines[(i * 17 + 3)];
            column.displayName = lines[(i * 17 + 4)];
            column.columeType = lines[(i * 17 + 5)];
            column.decimalNum = lines[(i * 17 + 6)];
            column.itemType = lines[(i * 17 + 7)];
            column.isRequired = lines[(i * 17 + 8)];
            column.isUnique = lines[(i * 17 + 9)];
            column.optionValue = lines[(i * 17 + 10)];
            column.isRequiredSum = lines[(i * 17 + 11)];
            column.isCreate = lines[(i * 17 + 12)];
            column.xtDefaultDefine = lines[(i * 17 + 13)];
            column.finalDefine = lines[(i * 17 + 14)];
            column.itemOptionSourceId = lines[(i * 17 + 15)];
            column.numericFlag = TextUtils.parseIntSafe(lines[(i * 17 + 16)]);
            columns.add(column);
        }
        return columns;
    }

    /**
     * Returns the delete script at index 0 and the insert script at index 1, and also stores the
     * pair as the special script named after module_id. Groups listed only in cxgw get the count,
     * detail, list and printBill modules. Groups in sjwhgw get those plus add, delete and modify.
     * Each row's id is the group id plus the module id.
     */
    public static String[] buildModulePermissionSql(String module_id, String uword_id) {
        String[] sqls = new String[2];
        String sql_delete = "";
        String sql_add = "";
        String CR = "\r\n";
        // Each list starts with a fixed literal, so an IN list built from it is never empty. With
        // module_id m1 the next lines add 'm1_addModul' and so on.
        String modules = "'111111'";
        String addPrintModules = "'111111'";
        modules = modules + ",'" + sqlText(module_id) + "_addModul'";
        modules = modules + ",'" + sqlText(module_id) + "_deleteModul'";
        modules = modules + ",'" + sqlText(module_id) + "_modifyModul'";
        addPrintModules = addPrintModules + ",'" + sqlText(module_id) + "_countModul'";
        addPrintModules = addPrintModules + ",'" + sqlText(module_id) + "_detailModul'";
        addPrintModules = addPrintModules + ",'" + sqlText(module_id) + "_listModul'";
        addPrintModules = addPrintModules + ",'" + sqlText(module_id) + "_printBillModul'";
        String allModules = modules + "," + addPrintModules;
        // LIKE matches ids as substrings, so id 12 counts as listed when the field holds 112. The
        // NOT IN part leaves out groups that sjwhgw also lists, so those groups get only the wider
        // grant.
        String sql_get_cxgw = "select id from xt_qxz where (select cxgw from xt_uword_define  where id = '" + sqlText(uword_id) + "') like '%'+id +'%' and id not in " + "(select id from xt_qxz where " + " (select sjwhgw from xt_uword_define where id = '" + sqlText(uword_id) + "') like '%'+id +'%')";
        String[] cxgws = QueryUtil.query(sql_get_cxgw);
        String cxgws_string = "'111111111'";
        for (int i = 0; (cxgws != null) && (i < cxgws.length); ++i) {
            cxgws_string = cxgws_string + ",'" + sqlText(cxgws[i]) + "'";
        }
        String sql_get_sjwhgw = "select id from xt_qxz where (select sjwhgw from xt_uword_define where id = '" + sqlText(uword_id) + "') like '%'+id +'%'";
        String[] sjwhgws = QueryUtil.query(sql_get_sjwhgw);
        String sjwhgws_string = "'111111111'";
        for (int i = 0; (sjwhgws != null) && (i < sjwhgws.length); ++i) {
            sjwhgws_string = sjwhgws_string + ",'" + sqlText(sjwhgws[i]) + "'";
        }
        if ((cxgws != null) && (cxgws.length > 0)) {
            // The delete targets the same a.id+b.id ids that the paired insert creates, so running
            // the pair again replaces rows instead of duplicating ids.
            sql_delete = sql_delete + " delete  xt_qxz_qx where id in (  select a.id+b.id from xt_qxz a,xt_modul b where a.id in  (" + cxgws_string + ") and b.id in (" + addPrintModules + ")) " + CR;

            sql_add = sql_add + " insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select a.id+b.id,a.id,b.id,'4','','' from xt_qxz a,xt_modul b   where a.id in (" + cxgws_string + ") and b.id in (" + addPrintModules + ") " + CR;
        }
        if ((sjwhgws != null) && (sjwhgws.length > 0)) {
            sql_delete = sql_delete + " delete  xt_qxz_qx where id in (  select a.id+b.id from xt_qxz a,xt_modul b where a.id in  (" + sjwhgws_string + ") and b.id in (" + allModules + ")) " + CR;

            sql_add = sql_add + "insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select a.id+b.id,a.id,b.id,'4','','' from xt_qxz a,xt_modul b   where a.id in (" + sjwhgws_string + ") and b.id in (" + allModules + ") " + CR;
        }

        sqls[0] = sql_delete;
        sqls[1] = sql_add;
        SpecialDbScripts.deleteScriptByName("[" + module_id + "]特殊挂接");
        // The script is stored even when both strings are empty, which happens when neither field
        // lists a group.
        SpecialDbScripts.insertScript("[" + module_id + "]特殊挂接", "[" + module_id + "]特殊挂接", sql_delete, sql_add);
        return sqls;
    }
}

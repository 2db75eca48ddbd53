/*
 * Holds one column definition of a configurable Excel business form and moves such definitions to
 * and from the xt_excel_define_colume table. It reads them as a flat result of 12 cells per row in
 * row_index order and writes them back as one batch of concatenated insert statements. It also
 * builds paired delete and insert SQL scripts that register four list-page modules for a business
 * code, link them to the business's list bill, and grant them to permission groups found through
 * the define record. These scripts are both returned and stored through SpecialDbScripts. A
 * separate helper hands out the next free day-based batch number within a group by probing
 * xt_excel_define_ph and then inserting into it.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

public final class ExcelColumnDefine {
    public String id;
    public String formId;
    public String rowIndex;
    public String columnName;
    public String displayName;
    /**
     * These defaults matter only for objects built directly; queryColumns overwrites all twelve
     * stored fields from the query result.
     */
    public String columnType = "1";
    public String decimalNum = "2";
    public String itemType = "";
    public String isRequired = "0";
    public String isUnique = "0";
    public String isOption = "0";
    public String isRequiredSum = "0";
    public String remark = "";
    public FormCache extraMap = new FormCache();

    /**
     * Values are taken by position from the select * result, so the table's column order must
     * match the field order below: id, fid, row_index, name, display name, type, decimal count,
     * item type and the four flags.
     */
    public static ArrayList queryColumns(String formId) {
        String sql;
        String[] ts = QueryUtil.query(sql = "select * from xt_excel_define_colume where fid = '" + formId + "' order by row_index ");
        ArrayList rs = new ArrayList();
        // Integer division decides the row count: 24 cells give 2 definitions, and with 25 cells
        // the trailing cell is ignored.
        for (int i = 0; i < ts.length / 12; i++) {
            ExcelColumnDefine c = new ExcelColumnDefine();
            c.id = ts[i * 12];
            c.formId = ts[i * 12 + 1];
            c.rowIndex = ts[i * 12 + 2];
            c.columnName = ts[i * 12 + 3];
            c.displayName = ts[i * 12 + 4];
            c.columnType = ts[i * 12 + 5];
            c.decimalNum = ts[i * 12 + 6];
            c.itemType = ts[i * 12 + 7];
            c.isRequired = ts[i * 12 + 8];
            c.isUnique = ts[i * 12 + 9];
            c.isOption = ts[i * 12 + 10];
            c.isRequiredSum = ts[i * 12 + 11];
            rs.add(c);
        }
        return rs;
    }

    /**
     * Case-insensitive linear scan that returns false for an empty list; every element must be an
     * ExcelColumnDefine with a non-null displayName.
     */
    public static boolean containsDisplayName(String name, ArrayList columns) {
        for (int i = 0; i < columns.size(); i++) {
            if (((ExcelColumnDefine) (columns.get(i))).displayName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends one insert per column into a single string and runs it with one
     * UpdateUtil.executeUpdate call; an empty list passes an empty string. Only displayName is
     * quote-escaped, so the other values are expected to contain no single quotes.
     */
    public static void saveColumns(ArrayList columns) {
        String sql = "";
        for (int i = 0; i < columns.size(); i++) {
            // The column list here must stay in the same order as the values appended below.
            sql += "\tinsert xt_excel_define_colume\t(";
            sql += "\tid             ,                 ";
            sql += "\tfid            ,                 ";
            sql += "\trow_index      ,                 ";
            sql += "\tcolume_name    ,                 ";
            sql += "\tdisplay_name   ,                 ";
            sql += "\tcolume_type    ,                 ";
            sql += "\tdecimal_num    ,                 ";
            sql += "\titem_type      ,                 ";
            sql += "\tis_required    ,                 ";
            sql += "\tis_unique      ,                 ";
            sql += "        is_option      ,           ";
            sql += "\tis_required_sum )                ";
            sql += "\tvalues (\t                 ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).id + "',\t         ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).formId + "',\t         ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).rowIndex + "',               ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).columnName + "',               ";
            sql += "\t'" + TextUtils.escapeSingleQuote(((ExcelColumnDefine) (columns.get(i))).displayName) + "',               ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).columnType + "',               ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).decimalNum + "',               ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).itemType + "',               ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).isRequired + "',               ";
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).isUnique + "',               ";
            sql += "        '" + ((ExcelColumnDefine) (columns.get(i))).isOption + "',         ";
            // Each statement ends with CRLF so the statements stay separated inside the single
            // batch string.
            sql += "\t'" + ((ExcelColumnDefine) (columns.get(i))).isRequiredSum + "' ) \r\n";
        }
        UpdateUtil.executeUpdate(sql);
    }

    /**
     * 生成菜单和权限配置脚本
     *
     * @return [0]删除脚本, [1]插入脚本
     */
    public static String[] buildModulScripts(String businessCode, String defineId) {
        // Builds both scripts in four passes: group grants, the four xt_modul rows, their
        // xt_bill_modul_define links and admin grants. Every insert has a delete of the same ids
        // in deleteScripts, so running [0] and then [1] re-creates the setup for the business
        // code.
        String[] rs = new String[2];

        String deleteScripts = "";
        String insertScripts = "";
        String sr = "\r\n";


        // The leading '111111' keeps the id list non-empty and lets every later entry start with a
        // comma.
        String modulIds = "'111111'";
        // For business code ORD this adds 'ORD_addModul', 'ORD_deleteModul' and 'ORD_modifyModul'.
        modulIds += ",'" + businessCode + "_addModul'";
        modulIds += ",'" + businessCode + "_deleteModul'";
        modulIds += ",'" + businessCode + "_modifyModul'";

        // modulIdsMore is granted to the groups taken from the define's cxgw field. modulIds later
        // absorbs it and goes to the groups from sjwhgw.
        String modulIdsMore = "'111111'";
        modulIdsMore += ",'" + businessCode + "_countModul'";
        modulIdsMore += ",'" + businessCode + "_detailModul'";
        modulIdsMore += ",'" + businessCode + "_listModul'";
        modulIdsMore += ",'" + businessCode + "_printBillModul'";

        // modulIds now contains '111111' twice, once from each list; a repeated value in an IN
        // list does not change the match.
        modulIds += "," + modulIdsMore;


        //处理xt_qxz表关系脚本
        String[] qxzIds = QueryUtil.query("select id from xt_qxz where (select cxgw from xt_excel_define  where id = '" + defineId + "') like '%'+id +'%' and id not in (select id from xt_qxz where " +
                " (select sjwhgw from xt_excel_define where id = '" + defineId + "') like '%'+id +'%')");
        // qxzIds are the xt_qxz ids found as substrings of the cxgw value but not of the sjwhgw
        // value. A group listed in both fields therefore gets only the sjwhgw grant, whose module
        // list contains this one.
        String qxzIdsStr = "'111111111'";
        // A null result leaves only the placeholder in the list.
        for (int i = 0; qxzIds != null && i < qxzIds.length; i++) {
            qxzIdsStr += ",'" + qxzIds[i] + "'";
        }
        String[] qxzWhIds = QueryUtil.query("select id from xt_qxz where (select sjwhgw from xt_excel_define where id = '" + defineId +
                "') like '%'+id +'%'");


        String qxzIdsWh = "'111111111'";
        for (int i = 0; qxzWhIds != null && i < qxzWhIds.length; i++) {
            qxzIdsWh += ",'" + qxzWhIds[i] + "'";
        }

        // Grants are scripted only when at least one group matched. Each group/module pair of the
        // cross join gets a row whose id concatenates the group id and module id, with data_qx
        // '4'.
        if (qxzIds != null && qxzIds.length > 0) {
            //权限脚本
            deleteScripts += " delete  xt_qxz_qx where id in (  select a.id+b.id from xt_qxz a,xt_modul b where a.id in  (" + qxzIdsStr + ") and b.id in (" + modulIdsMore + ")) " + sr;
            insertScripts += " insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select a.id+b.id,a.id,b.id,'4','','' from xt_qxz a,xt_modul b   where a.id in (" + qxzIdsStr + ") and b.id in (" + modulIdsMore + ") " + sr;
        }


        //处理xt_modul表数据脚本
        String moduleId = businessCode + "zdyywdcdqy_m";
        String moduleId2 = businessCode + "zdyywdcqb_m";
        String moduleId3 = businessCode + "zdyywdr_m";
        String moduleId4 = businessCode + "zdyywscp_m";
        // The four generated ids append fixed suffixes to the business code; ORD gives
        // ORDzdyywdcdqy_m, ORDzdyywdcqb_m, ORDzdyywdr_m and ORDzdyywscp_m.
        modulIds = modulIds + ",'" + moduleId + "'";
        modulIds = modulIds + ",'" + moduleId2 + "'";
        modulIds = modulIds + ",'" + moduleId3 + "'";
        modulIds = modulIds + ",'" + moduleId4 + "'";
        // The four new modules joined modulIds only after the cxgw grant was built. They are
        // therefore granted to sjwhgw groups here and to admin below, never to cxgw-only groups.
        if (qxzWhIds != null && qxzWhIds.length > 0) {
            //权限脚本
            deleteScripts += " delete  xt_qxz_qx where id in (  select a.id+b.id from xt_qxz a,xt_modul b where a.id in  (" + qxzIdsWh + ") and b.id in (" + modulIds + ")) " + sr;
            insertScripts += "insert xt_qxz_qx (id,qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx)  select a.id+b.id,a.id,b.id,'4','','' from xt_qxz a,xt_modul b   where a.id in (" + qxzIdsWh + ") and b.id in (" + modulIds + ") " + sr;
        }

        // Deletes use the exact module ids, so rerunning for the same business code replaces rows
        // rather than adding more.
        deleteScripts += "delete xt_modul where id = '" + moduleId + "' " + sr;
        deleteScripts += "delete xt_modul where id = '" + moduleId2 + "' " + sr;
        deleteScripts += "delete xt_modul where id = '" + moduleId3 + "' " + sr;
        deleteScripts += "delete xt_modul where id = '" + moduleId4 + "' " + sr;

        // Each module points at a fixed page under /emadmin/jsp/xtwh/excel_business_define/. Its
        // modul_type is its id suffix without _m, and it stores the business code in table_name.
        insertScripts += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, filter, display_bill_id,display_bill_type,modul_type ,next_modul_id, table_name) values ( '" + moduleId + "','当前页导出EXCEL','', " + " '/emadmin/jsp/xtwh/excel_business_define/current_export_execel.jsp'," +
                " '0','','','0','zdyywdcdqy','','" + businessCode + "') " + sr;

        insertScripts += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, filter, display_bill_id,display_bill_type,modul_type ,next_modul_id, table_name) values ( '" + moduleId2 + "','全部导出EXCEL','', " + " '/emadmin/jsp/xtwh/excel_business_define/all_export_execel.jsp'," +
                " '0','','','0','zdyywdcqb','','" + businessCode + "') " + sr;

        insertScripts += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, filter, display_bill_id,display_bill_type,modul_type ,next_modul_id, table_name) values ( '" + moduleId3 + "','EXCEL导入','', " + " '/emadmin/jsp/xtwh/excel_business_define/import_excel.jsp'," +
                " '0','','','0','zdyywdr','','" + businessCode + "') " + sr;

        insertScripts += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index, filter, display_bill_id,display_bill_type,modul_type ,next_modul_id, table_name) values ( '" + moduleId4 + "','批删除','', " + " '/emadmin/jsp/xtwh/excel_business_define/delete_batch.jsp'," +
                " '0','','','0','zdyywscp','','" + businessCode + "') " + sr;

        //处理xt_bill_modul_define表关系的脚本

        deleteScripts += "delete xt_bill_modul_define where id = 'XTBMD_" + moduleId + "' " + sr;
        deleteScripts += "delete xt_bill_modul_define where id = 'XTBMD_" + moduleId2 + "' " + sr;
        deleteScripts += "delete xt_bill_modul_define where id = 'XTBMD_" + moduleId3 + "' " + sr;
        deleteScripts += "delete xt_bill_modul_define where id = 'XTBMD_" + moduleId4 + "' " + sr;

        // Each link ties a module to bill <businessCode>_list under the id XTBMD_ plus the module
        // id. The row_index values 130, 132, 135 and 140 fix their relative order.
        insertScripts += "insert into xt_bill_modul_define  (id,bill_id,type,modul_id,modul_display_name, is_pop_up,link_type,link_place,row_index)values  ('XTBMD_" + moduleId + "',"
                + " '" + businessCode + "_list','1','" + moduleId + "',"
                + " '当前页导出EXCEL','0','0','1','130') " + sr;
        insertScripts += "insert into xt_bill_modul_define  (id,bill_id,type,modul_id,modul_display_name, is_pop_up,link_type,link_place,row_index)values  ('XTBMD_" + moduleId2 + "',"
                + " '" + businessCode + "_list','1','" + moduleId2 + "',"
                + " '全部导出EXCEL','0','0','1','132') " + sr;
        insertScripts += "insert into xt_bill_modul_define  (id,bill_id,type,modul_id,modul_display_name, is_pop_up,link_type,link_place,row_index)values  ('XTBMD_" + moduleId3 + "',"
                + " '" + businessCode + "_list','1','" + moduleId3 + "',"
                + " 'EXCEL导入','0','0','1','135') " + sr;
        insertScripts += "insert into xt_bill_modul_define  (id,bill_id,type,modul_id,modul_display_name, is_pop_up,link_type,link_place,row_index)values  ('XTBMD_" + moduleId4 + "',"
                + " '" + businessCode + "_list','1','" + moduleId4 + "',"
                + " '批删除','0','0','1','140') " + sr;

        //处理权限脚本
        deleteScripts += "delete xt_qxz_qx where id = '" + moduleId + "_admin' " + sr;
        deleteScripts += "delete xt_qxz_qx where id = '" + moduleId2 + "_admin' " + sr;
        deleteScripts += "delete xt_qxz_qx where id = '" + moduleId3 + "_admin' " + sr;
        deleteScripts += "delete xt_qxz_qx where id = '" + moduleId4 + "_admin' " + sr;

        // Admin grants use fixed ids <moduleId>_admin, separate from the group rows, so group
        // 'admin' gets the four modules even when no group matched.
        insertScripts += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values('" + moduleId + "_admin','admin','" + moduleId + "','4')" + sr;
        insertScripts += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values('" + moduleId2 + "_admin','admin','" + moduleId2 + "','4')" + sr;
        insertScripts += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values('" + moduleId3 + "_admin','admin','" + moduleId3 + "','4')" + sr;
        insertScripts += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx) values('" + moduleId4 + "_admin','admin','" + moduleId4 + "','4')" + sr;


        // Neither script is executed here; they are returned and saved as a named script below.
        rs[0] = deleteScripts;
        rs[1] = insertScripts;

        // Deletes by name and then inserts under the same name, built from the business code, for
        // example '[ORD]特殊挂接'. The same string is passed as both of the first two arguments.
        SpecialDbScripts.deleteScriptByName("[" + businessCode + "]特殊挂接");
        SpecialDbScripts.insertScript("[" + businessCode + "]特殊挂接", "[" + businessCode + "]特殊挂接", deleteScripts, insertScripts);
        return rs;
    }


    /**
     * 按当天日期生成一个该组内未被占用的批号，序号从01开始递增
     */
    public static String nextPhCode(String gpn) {
        // Tries today-01, today-02 and so on in order, and takes the first number not stored for
        // the group. For example, if 01 and 02 exist, it queries three times, inserts today-03 and
        // returns it.
        int phb = 1;
        while (true) {
            String phs;
            // Numbers below 10 are zero-padded to two digits; from 100 on they simply grow to
            // three digits.
            if (phb < 10) {
                phs = "0" + String.valueOf(phb);
            } else {
                phs = String.valueOf(phb);
            }

            String sql;
            String[] ts;
            // A null or empty result means the number is free in this group; rows of other groups
            // never block it.
            if ((ts = QueryUtil.query(sql =
                    "select id from  xt_excel_define_ph where group_name = '" + gpn
                            +
                            "' and ph = '" + TextUtils.today() + "-" + phs + "'")) ==
                    null || ts.length == 0) {
                String ph = TextUtils.today() + "-" + phs;

                // The row is written before returning, so a later call for the same group and day
                // skips this number.
                UpdateUtil.executeUpdate(
                        "insert xt_excel_define_ph (id,group_name,ph )  values ('" +
                                TextUtils.nextSequenceId() + "','" + gpn + "','" + ph + "')");

                return ph;
            }
            // The number is taken, so the loop moves on; it ends only when a free number is found.
            phb++;
        }
    }


}

/*
 * Holds one field definition of a business table as public fields. parseRow loads them
 * positionally from a query row, and toInsertSql writes them back as an INSERT statement. Both
 * methods walk the fields in the same order, so the value at row index i ends up in the (i+1)-th
 * column of the insert list. For example, row[21] is read into subList and then written to
 * is_list_keyword_item. uploadMainColType is the only int field: it is read with
 * TextUtils.parseIntSafe and written through String.valueOf.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.TextUtils;

/**
 * 业务表的一个字段定义，对应 xt_tables_define 的一行
 */
public final class TableDefine2 {

    /**
     * 按 TableDefine.load 中查询 xt_tables_define 的 55 列顺序读入一行
     */
    public final void parseRow(String[] row) {
        // row needs at least 55 entries, indexes 0 to 54. A shorter array throws
        // ArrayIndexOutOfBoundsException at the first missing index, leaving earlier fields
        // already overwritten. Extra entries are ignored. Each string passes through
        // TextUtils.trimOrEmpty before being stored.
        this.id = TextUtils.trimOrEmpty(row[0]);
        this.tableName = TextUtils.trimOrEmpty(row[1]);
        this.rowIndex = TextUtils.trimOrEmpty(row[2]);
        this.columnName = TextUtils.trimOrEmpty(row[3]);
        this.displayName = TextUtils.trimOrEmpty(row[4]);
        this.columnType = TextUtils.trimOrEmpty(row[5]);
        this.defaultValue = TextUtils.trimOrEmpty(row[6]);
        this.required = TextUtils.trimOrEmpty(row[7]);
        this.unique = TextUtils.trimOrEmpty(row[8]);
        this.index = TextUtils.trimOrEmpty(row[9]);
        this.primary = TextUtils.trimOrEmpty(row[10]);
        this.readOnly = TextUtils.trimOrEmpty(row[11]);
        this.hidden = TextUtils.trimOrEmpty(row[12]);
        this.itemNoSourceId = TextUtils.trimOrEmpty(row[13]);
        this.itemOptionSourceId = TextUtils.trimOrEmpty(row[14]);
        this.qxBm = TextUtils.trimOrEmpty(row[15]);
        this.qxRy = TextUtils.trimOrEmpty(row[16]);
        // Indexes 17 to 20 line up with is_add, is_update, is_detail and is_list in toInsertSql,
        // so these four keep the same column on read and write.
        this.add = TextUtils.trimOrEmpty(row[17]);
        this.update = TextUtils.trimOrEmpty(row[18]);
        this.detail = TextUtils.trimOrEmpty(row[19]);
        this.list = TextUtils.trimOrEmpty(row[20]);
        // From index 21 on, the field order no longer matches the column names of the same
        // meaning. The trailing comments on the field declarations name the column each field is
        // written to.
        this.subList = TextUtils.trimOrEmpty(row[21]);
        this.listKeywordItem = TextUtils.trimOrEmpty(row[22]);
        this.listFilter = TextUtils.trimOrEmpty(row[23]);
        this.listOrder = TextUtils.trimOrEmpty(row[24]);
        this.listOrderType = TextUtils.trimOrEmpty(row[25]);
        this.enabled = TextUtils.trimOrEmpty(row[26]);
        this.xtDefaultDefine = TextUtils.trimOrEmpty(row[27]);
        this.finalDefine = TextUtils.trimOrEmpty(row[28]);
        this.multicolumnUnique = TextUtils.trimOrEmpty(row[29]);
        this.bdxml = TextUtils.trimOrEmpty(row[30]);
        this.dateDemo = TextUtils.trimOrEmpty(row[31]);
        this.autoKeyword = TextUtils.trimOrEmpty(row[32]);
        this.requiredSum = TextUtils.trimOrEmpty(row[33]);
        this.uploadMainColName = TextUtils.trimOrEmpty(row[34]);
        this.uploadMainColTitle = TextUtils.trimOrEmpty(row[35]);
        // The one numeric conversion; toInsertSql turns it back into text, so a stored 0 is
        // written as '0'.
        this.uploadMainColType = TextUtils.parseIntSafe(row[36]);
        this.decimalNum = TextUtils.trimOrEmpty(row[37]);
        this.itemOptionSourceName = TextUtils.trimOrEmpty(row[38]);
        this.pyzj = TextUtils.trimOrEmpty(row[39]);
        this.totalLine = TextUtils.trimOrEmpty(row[40]);
        this.colLine = TextUtils.trimOrEmpty(row[41]);
        this.sfTjssfz = TextUtils.trimOrEmpty(row[42]);
        this.print = TextUtils.trimOrEmpty(row[43]);
        this.autocompleteType = TextUtils.trimOrEmpty(row[44]);
        this.defaultFilter = TextUtils.trimOrEmpty(row[45]);
        this.defaultList = TextUtils.trimOrEmpty(row[46]);
        this.defaultCount = TextUtils.trimOrEmpty(row[47]);
        this.defaultCountHeader = TextUtils.trimOrEmpty(row[48]);
        this.listValueTemplate = TextUtils.trimOrEmpty(row[49]);
        this.detailValueTemplate = TextUtils.trimOrEmpty(row[50]);
        this.subDefaultFilter = TextUtils.trimOrEmpty(row[51]);
        this.sysItemFlag = TextUtils.trimOrEmpty(row[52]);
        this.userDefineName = TextUtils.trimOrEmpty(row[53]);
        // Index 54 is the last one read.
        this.allowShenheModify = TextUtils.trimOrEmpty(row[54]);
    }

    /**
     * 生成插入本字段定义的 sql 脚本，列与 parseRow 一一对应
     */
    public final String toInsertSql() {
        // Built by plain concatenation: 55 column names followed by 55 values in the same order,
        // each value quoted through q, the int one included. The trailing CRLF lets several
        // statements be joined into a script, one per line.
        return "insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type," +
               "default_value,is_required,is_unique,is_index,is_primary,is_readonly,is_hidden," +
               "item_no_source_id,item_option_source_id,is_qx_bm,is_qx_ry,is_add,is_update,is_detail,is_list," +
               "is_list_keyword_item,is_list_filter,is_list_order,list_order_type,enabled,xtdefaultdefine," +
               "finaldefine,multicolumn_unique,bdxmlx,datedemo,autokeyword,is_required_sum,upload_main_col_name," +
               "upload_main_col_title,upload_main_col_type,decimal_num,item_option_source_name,is_pyzj," +
               "is_total_line,col_line,sf_tjssfz,is_print,autocomplete_type,is_default_filter,is_default_list," +
               "is_default_count,is_default_count_header,list_value_template,detail_value_template," +
               "is_sub_default_filter,is_sub_list,sys_item_type,user_define_name,allow_shenhe_modify)values(" +
               q(id) + "," + q(tableName) + "," + q(rowIndex) + "," + q(columnName) + "," + q(displayName) + "," +
               q(columnType) + "," + q(defaultValue) + "," + q(required) + "," + q(unique) + "," + q(index) + "," +
               q(primary) + "," + q(readOnly) + "," + q(hidden) + "," + q(itemNoSourceId) + "," +
               q(itemOptionSourceId) + "," + q(qxBm) + "," + q(qxRy) + "," + q(add) + "," + q(update) + "," +
               q(detail) + "," + q(list) + "," + q(subList) + "," + q(listKeywordItem) + "," + q(listFilter) + "," +
               q(listOrder) + "," + q(listOrderType) + "," + q(enabled) + "," + q(xtDefaultDefine) + "," +
               q(finalDefine) + "," + q(multicolumnUnique) + "," + q(bdxml) + "," + q(dateDemo) + "," +
               q(autoKeyword) + "," + q(requiredSum) + "," + q(uploadMainColName) + "," + q(uploadMainColTitle) + "," +
               q(String.valueOf(uploadMainColType)) + "," + q(decimalNum) + "," + q(itemOptionSourceName) + "," +
               q(pyzj) + "," + q(totalLine) + "," + q(colLine) + "," + q(sfTjssfz) + "," + q(print) + "," +
               q(autocompleteType) + "," + q(defaultFilter) + "," + q(defaultList) + "," + q(defaultCount) + "," +
               q(defaultCountHeader) + "," + q(listValueTemplate) + "," + q(detailValueTemplate) + "," +
               q(subDefaultFilter) + "," + q(sysItemFlag) + "," + q(userDefineName) + "," + q(allowShenheModify) +
               ")\r\n";
    }

    /**
     * Trims the value, escapes its single quotes with TextUtils.escapeSingleQuote and wraps it in
     * single quotes. Every column is therefore emitted as a SQL string literal.
     */
    private static String q(String value) {
        return "'" + TextUtils.escapeSingleQuote(TextUtils.trimOrEmpty(value)) + "'";
    }

    /**
     * String fields start as "" and uploadMainColType as 0, so toInsertSql on a fresh object
     * writes '' for every column except upload_main_col_type, which gets '0'.
     */
    public String id = "";
    public String tableName = "";
    public String rowIndex = "";
    public String columnName = ""; // colume_name
    public String displayName = "";
    public String columnType = ""; // colume_type
    public String defaultValue = "";
    public String required = ""; // is_required
    public String unique = ""; // is_unique
    public String index = ""; // is_index
    public String primary = ""; // is_primary
    public String readOnly = ""; // is_readonly
    public String hidden = ""; // is_hidden
    public String itemNoSourceId = "";
    public String itemOptionSourceId = "";
    public String qxBm = ""; // is_qx_bm 部门权限字段
    public String qxRy = ""; // is_qx_ry 人员权限字段
    public String add = ""; // is_add
    public String update = ""; // is_update
    public String detail = ""; // is_detail
    public String list = ""; // is_list
    /**
     * From here to subDefaultFilter, the field name and its trailing column name differ because
     * the insert writes values positionally. For example, listFilter fills is_list_order.
     */
    public String subList = ""; // is_list_keyword_item 列表关键字项
    public String listKeywordItem = ""; // is_list_filter
    public String listFilter = ""; // is_list_order 参与列表排序
    public String listOrder = ""; // list_order_type 排序方式
    public String listOrderType = ""; // enabled
    public String enabled = ""; // xtdefaultdefine
    public String xtDefaultDefine = ""; // finaldefine
    public String finalDefine = ""; // multicolumn_unique
    public String multicolumnUnique = ""; // bdxmlx 表单项目类型
    public String bdxml = ""; // datedemo
    public String dateDemo = ""; // autokeyword
    public String autoKeyword = ""; // is_required_sum
    public String requiredSum = ""; // upload_main_col_name
    public String uploadMainColName = ""; // upload_main_col_title
    public String uploadMainColTitle = ""; // upload_main_col_type
    /**
     * Default 0 stays in place only until parseRow assigns it.
     */
    public int uploadMainColType; // decimal_num 小数位数或字符长度
    public String decimalNum = ""; // item_option_source_name
    public String itemOptionSourceName = ""; // is_pyzj 拼音助记
    public String pyzj = ""; // is_total_line
    public String totalLine = ""; // col_line
    public String colLine = ""; // sf_tjssfz
    public String sfTjssfz = ""; // is_print
    public String print = ""; // autocomplete_type
    public String autocompleteType = ""; // is_default_filter
    public String defaultFilter = ""; // is_default_list
    public String defaultList = ""; // is_default_count
    public String defaultCount = ""; // is_default_count_header
    public String defaultCountHeader = ""; // list_value_template
    public String listValueTemplate = ""; // detail_value_template
    public String detailValueTemplate = ""; // is_sub_default_filter
    public String subDefaultFilter = ""; // is_sub_list
    /**
     * parseRow fills this from row[52], and toInsertSql writes it as sys_item_type.
     */
    public String sysItemFlag = ""; // sys_item_type 系统字段
    public String userDefineName = "";
    public String allowShenheModify = "";
    public String sysItemType = "";
}

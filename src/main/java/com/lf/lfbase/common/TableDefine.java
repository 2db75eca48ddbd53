/*
 * Holds one table's definition, read from the metadata tables xt_tables and xt_tables_define, and
 * turns it into SQL. load fills the table-level fields and the columns list, which holds
 * TableDefine2 entries ordered by row_index. Most instance methods only read that state, so load,
 * or copy of a loaded instance, has to run first. Lookups scan columns by case-insensitive name or
 * by flag values "1". The builders produce metadata scripts, CREATE/ALTER DDL checked against the
 * SQL Server catalog, and join clauses through TableRelationRegistry, with every query going
 * through QueryUtil, whose results come back as flat String arrays read by position.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import lombok.SneakyThrows;

public final class TableDefine {

    /**
     * Looks the name up in xt_tables; when no row matches, the name is returned unchanged,
     * otherwise a name with a numeric suffix taken from the counter i is returned.
     */
    public static String uniqueTableName(String tableName) {
        String[] rs;
        String[] rs2;
        String s;
        int i;

        // QueryUtil.query returns a flat array of values, so a non-empty result means at least one
        // xt_tables row already uses this name.
        if ((rs = QueryUtil.query("select table_name from xt_tables where table_name = '" +
                                 tableName + "'")) != null && rs.length > 0) {
            i = 0;
            s = tableName;
            rs2 = new String[0];
            while (rs2 != null && rs2.length > 0) {
                rs2 = QueryUtil.query("select table_name from xt_tables where table_name = '" + s + i++ + "'");
            }
            return s + String.valueOf(i);
        }
        else
            return tableName;
    }

    /**
     * Returns a new TableDefine2 whose fields are copied one by one from the first column whose
     * name matches ignoring case, so reassigning fields on the result leaves the stored entry
     * untouched; returns null when no column matches.
     */
    public final TableDefine2 copyColumn(String columnName) {
        int j;
        TableDefine2 c2;

        for (j = 0; j < columns.size(); j++) {
            if (((TableDefine2) columns.get(j)).columnName.equalsIgnoreCase(columnName)) {
                c2 = (TableDefine2) columns.get(j);
                TableDefine2 column = new TableDefine2();
                column.id = c2.id;
                column.tableName = c2.tableName;
                column.rowIndex = c2.rowIndex;
                column.columnName = c2.columnName;
                column.displayName = c2.displayName;
                column.columnType = c2.columnType;
                column.defaultValue = c2.defaultValue;
                column.allowShenheModify = c2.allowShenheModify;
                column.required = c2.required;
                column.unique = c2.unique;
                column.index = c2.index;
                column.primary = c2.primary;
                column.readOnly = c2.readOnly;
                column.hidden = c2.hidden;
                column.itemNoSourceId = c2.itemNoSourceId;
                column.itemOptionSourceId = c2.itemOptionSourceId;
                column.qxBm = c2.qxBm;
                column.qxRy = c2.qxRy;

                column.add = c2.add;
                column.detail = c2.detail;
                column.update = c2.update;
                column.sfTjssfz = c2.sfTjssfz;
                column.list = c2.list;
                column.userDefineName = c2.userDefineName;
                column.subList = c2.subList;
                column.listKeywordItem = c2.listKeywordItem;
                column.listFilter = c2.listFilter;
                column.listOrder = c2.listOrder;
                column.print = c2.print;
                column.autocompleteType = c2.autocompleteType;
                column.defaultFilter = c2.defaultFilter;
                column.subDefaultFilter = c2.subDefaultFilter;
                column.defaultList = c2.defaultList;
                column.defaultCount = c2.defaultCount;
                column.listOrderType = c2.listOrderType;
                column.enabled = c2.enabled;
                column.xtDefaultDefine = c2.xtDefaultDefine;
                column.finalDefine = c2.finalDefine;
                column.multicolumnUnique = c2.multicolumnUnique;
                column.bdxml = c2.bdxml;
                column.dateDemo = c2.dateDemo;
                column.autoKeyword = c2.autoKeyword;
                column.requiredSum = c2.requiredSum;
                column.uploadMainColName = c2.uploadMainColName;
                column.uploadMainColTitle = c2.uploadMainColTitle;
                column.uploadMainColType = c2.uploadMainColType;
                column.decimalNum = c2.decimalNum;
                column.itemOptionSourceName = c2.itemOptionSourceName;
                column.pyzj = c2.pyzj;
                column.totalLine = c2.totalLine;
                column.colLine = c2.colLine;
                column.defaultCountHeader = c2.defaultCountHeader;
                column.listValueTemplate = c2.listValueTemplate;
                column.detailValueTemplate = c2.detailValueTemplate;
                column.sysItemType = c2.sysItemType;
                column.sysItemFlag = c2.sysItemFlag;

                return column;
            }
        }
        return null;
    }

    /**
     * Returns the first column whose multicolumnUnique equals "011" ignoring case, or null; a null
     * multicolumnUnique on a column scanned before a match would throw here.
     */
    public final TableDefine2 findSpecialColumn() {
        int j;
        for (j = 0; j < columns.size(); j++) {
            if (((TableDefine2) columns.get(j)).multicolumnUnique.equalsIgnoreCase("011"))
                return (TableDefine2) columns.get(j);
        }
        return null;
    }

    /**
     * Returns the first column whose listFilter is "1", or null when none has it.
     */
    public final TableDefine2 getFlaggedColumn() {
        int j;

        for (j = 0; j < columns.size(); j++) {
            if (((TableDefine2) columns.get(j)).listFilter.equalsIgnoreCase("1"))
                return (TableDefine2) columns.get(j);
        }
        return null;
    }

    /**
     * Uses the same test as getFlaggedColumn: the first column with listFilter "1", or null.
     */
    public final TableDefine2 getIdSource() {
        int j;

        for (j = 0; j < columns.size(); j++) {
            if (((TableDefine2) columns.get(j)).listFilter.equalsIgnoreCase("1"))
                return (TableDefine2) columns.get(j);
        }
        return null;
    }

    /**
     * Returns the display name of the first case-insensitive match, or an empty string, not null,
     * when the column is unknown.
     */
    public final String getColumnTitle(String columnName) {
        int j;
        for (j = 0; j < columns.size(); j++) {
            if (((TableDefine2) columns.get(j)).columnName.equalsIgnoreCase(columnName))
                return ((TableDefine2) columns.get(j)).displayName;
        }
        return "";
    }

    /**
     * Builds a text script that removes this table's rows from xt_tables and xt_tables_define and
     * then inserts one xt_tables row from the current fields, one statement per CRLF-separated
     * line.
     */
    public final String buildInsertScript() {
        String s = "";
        String s1 = "\r\n";
        // This form of delete, without FROM, is the SQL Server dialect used throughout this class.
        s += "delete xt_tables where table_name = '" + this.tableName + "'" + s1;
        s += "delete  xt_tables_define where table_name = '" + this.tableName + "'" + s1;
        // The id column is filled with the table name, and only displayName and the two business
        // titles go through escapeSingleQuote. logCols are joined with "," and workflowTitles with
        // " ", the same separators load splits them on, so a loaded definition survives a round
        // trip. description is always written as an empty string.
        s += "insert into xt_tables (id,                    table_name     ,display_name   ,enabled_control,shbz           ,jzbz           ,jlbz           ,xgbz           ,zdbz           ,autokeyword    ,jiezbz         ,qykz           ,name_col       ,date_col       ,log_cols       ,ywybz          ,ywbm_col_title ,ywy_col_title  ,czbz           ,cpfzhs         ,hzbz         ,gbbz         ,hongzibz         ,zycols         ,type         ,print_type         ,print_lines         ,print_cols         ,headers         ,footers         ,workflow_titles         ,workflow_filters         ,is_workflow         ,list_define_name\t ,table_type\t ,printbz\t ,description    )values('" + this.tableName +
             "','" + this.tableName +
             "','" + TextUtils.escapeSingleQuote(this.displayName) +
             "','" + this.enabledControl +
             "','" + this.auditFlag +
             "','" + this.accountFlag +
             "','" + this.recordFlag +
             "','" + this.modifyFlag +
             "','" + this.editFlag +
             "','" + this.autoKeyword +
             "','" + this.settleFlag +
             "','" + this.controlFlag +
             "','" + this.nameCol +
             "','" + this.dateCol +
             "','" + TextUtils.joinWithSeparator(this.logCols, ",") +
             "','" + this.businessFlag +
             "','" + TextUtils.escapeSingleQuote(this.businessCodeTitle) +
             "','" + TextUtils.escapeSingleQuote(this.businessUserTitle) +
             "','" + this.operateFlag +
             "','" + this.cpfzhsFlag +
             "','" + this.hzFlag +
             "','" + this.closeFlag +
             "','" + this.redHeadFlag +
             "','" + this.mainCols +
             "','" + this.tableType +
             "','" + this.printType +
             "','" + this.printLines +
             "','" + this.printCols +
             "','" + this.headers +
             "','" + this.footers +
             "','" + TextUtils.joinWithSeparator(this.workflowTitles, " ")+
             "','" + this.workflowFilters +
             "','" + this.isWorkflow +
             "','" + this.listDefineName +
             "','" + this.tableTypeCode +
             "','" + this.printFlag +
             "'," + "''" +
             ")" + s1;

        return s;
    }




    /**
     * 复制一个与当前TableDefine定义内容一样的TableDefine
     *
     * @return TableDefine
     */
    public final TableDefine copy() {
        // Scalar fields are copied as references to the same strings, which is harmless because
        // Java strings cannot change.
        TableDefine tb = new TableDefine();
        tb.tableName = this.tableName;
        tb.displayName = this.displayName;
        tb.enabledControl = this.enabledControl;
        tb.auditFlag = this.auditFlag;
        tb.accountFlag = this.accountFlag;
        tb.recordFlag = this.recordFlag;
        tb.modifyFlag = this.modifyFlag;
        tb.editFlag = this.editFlag;
        tb.autoKeyword = this.autoKeyword;
        tb.settleFlag = this.settleFlag;
        tb.controlFlag = this.controlFlag;
        tb.nameCol = this.nameCol;
        tb.dateCol = this.dateCol;

        tb.listDefineName = this.listDefineName;
        tb.tableTypeCode = this.tableTypeCode;
        tb.printFlag = this.printFlag;

        // logCols gets its own array, so editing the copy's entries does not touch the original; a
        // null source becomes an empty array.
        if (this.logCols != null) {
            tb.logCols = new String[this.logCols.length];
            for (int i = 0; i < this.logCols.length; i++) {
                tb.logCols[i] = this.logCols[i];
            }
        }
        else
            tb.logCols = new String[0];
        tb.businessFlag = this.businessFlag;
        tb.businessCodeTitle = this.businessCodeTitle;
        tb.businessUserTitle = this.businessUserTitle;
        tb.operateFlag = this.operateFlag;
        tb.cpfzhsFlag = this.cpfzhsFlag;
        tb.hzFlag = this.hzFlag;
        tb.closeFlag = this.closeFlag;
        tb.redHeadFlag = this.redHeadFlag;
        tb.mainCols = this.mainCols;
        tb.tableType = this.tableType;
        tb.printType = this.printType;
        tb.printLines = this.printLines;
        tb.printCols = this.printCols;
        tb.headers = this.headers;
        tb.footers = this.footers;

        // workflowTitles, shConditions and shNextConditions are assigned, not copied, so both
        // instances share those arrays.
        tb.workflowTitles = this.workflowTitles;
        tb.workflowFilters = this.workflowFilters;
        tb.shConditions = this.shConditions;
        tb.shNextConditions = this.shNextConditions;
        tb.isWorkflow = this.isWorkflow;
        // The list is new, but it holds the same TableDefine2 objects; changing a column through
        // either instance shows in both. Use copyColumn for an independent column.
        tb.columns = new ArrayList();
        for (int i = 0; i < this.columns.size(); i++) {
            tb.columns.add(this.columns.get(i));
        }

        return tb;
    }




    /**
     * Maps each comma-separated name to its 1-based position in columns as a string, with "0" for
     * a name not found. Example: columns [id, name, code] and "code, x" give ["3", "0"]. Returns
     * null when splitting yields nothing.
     */
    public final String[] getColumnIndexes(String columnNames) {
        String[] rs, rs2;
        int i, j;
        boolean flag;
        if ((rs = TextUtils.splitTrimmed(columnNames, ",")) != null && rs.length > 0) {
            rs2 = new String[rs.length];
            for (i = 0; i < rs.length; i++) {
                flag = false;
                for (j = 0; j < this.columns.size(); j++) {
                    if (rs[i].equalsIgnoreCase(((TableDefine2) this.columns.get(j)).columnName)) {
                        flag = true;
                        break;
                    }
                }
                // After a break, j still points at the match, so j + 1 is the 1-based position.
                rs2[i] = Integer.toString(flag ? j + 1 : 0);
            }
            return rs2;
        }
        else
            return null;
    }

    /**
     * Case-insensitive membership test against logCols; a null logCols simply yields false.
     */
    public final boolean isLogColumn(String columnName) {
        int i;
        for (i = 0; this.logCols != null && i < this.logCols.length; i++) {
            if (this.logCols[i].equalsIgnoreCase(columnName))
                return true;
        }
        return false;
    }

    /**
     * Answers true when any check in this order passes: a system column name from AppConfig, any
     * text containing a single quote (taken as a literal rather than a column), a defined column,
     * or a probe query against the live table that does not throw. A blank name returns false
     * before any lookup.
     */
    public final boolean hasColumn(String columnName) {
        int i;
        String[] rs;
        if (TextUtils.isBlank(columnName)) {
            return false;
        }

        // The system column names are checked first, so these names count as present even when the
        // table definition lacks them.
        rs = TextUtils.splitTrimmed(AppConfig.systemColumnNames, ",");
        for (i = 0; i < rs.length; i++) {
            if (rs[i].equalsIgnoreCase(columnName))
                return true;
        }
        if (columnName.indexOf("'") >= 0)
            return true;
        for (i = 0; i < this.columns.size(); i++) {
            if (((TableDefine2) this.columns.get(i)).columnName.equalsIgnoreCase(columnName))
                return true;
        }


        try{
          // The last resort runs a real query using the SQL Server "top 1" syntax; any exception,
          // whether from a missing column, a missing table or a connection failure, turns into
          // false.
          QueryUtil.query(" select top 1 "+columnName+" from  " +tableName);
          return true;
        }catch(Exception ex){
          return false;
        }



    }

    /**
     * Splits expr on commas and checks each name with hasColumn. The first missing name raises a
     * checked Exception, which SneakyThrows passes on without a throws clause. A blank expr is
     * accepted without checking anything.
     */
    @SneakyThrows
    public final void checkColumns(String expr) {
        String[] rs;
        int i;
        if (TextUtils.isBlank(expr)) {
            return;
        }
        else {
            rs = TextUtils.splitTrimmed(expr, ",");
            for (i = 0; i < rs.length; i++) {
                if (!hasColumn(rs[i]))
                    throw new Exception("在[" + this.tableName + "]表中[" + rs[i] + "]字段不存在！");
            }
        }
    }



    /**
     * Two queries fill this instance: first the xt_tables row for the table-level fields, then the
     * enabled xt_tables_define rows for columns. When the table has no xt_tables row, the method
     * returns and leaves every field as it was.
     */
    @SneakyThrows
    public final void load(String tableName) {
        String[] rs,  rs2;
        String sql;
        // A 55-slot buffer matches the 55 columns selected by the second query and is refilled for
        // each column record.
        String[] row = new String[55];
        TableDefine2 v;
        sql = "select table_name," +
              "display_name," +
              "enabled_control ," +
              "shbz," +
              "jzbz," +
              "jlbz," +
              "zdbz," +
              "autokeyword," +
              "jiezbz," +
              "qykz  ," +
              "name_col ," +
              "date_col," +
              "log_cols," +
              "ywybz," +
              "ywbm_col_title," +
              "ywy_col_title," +
              "czbz," +
              "cpfzhs," +
              "hzbz," +
              "gbbz," +
              "hongzibz," +
              "zycols," +
              "type," +
              "print_type, " +
              "print_lines," +
              "print_cols, " +
              "headers," +
              "footers," +
              "workflow_titles," +
              "workflow_filters," +
              "is_workflow," +
              "xgbz," +
              "list_define_name," +
              "table_type," +
              "printbz" +
              " from xt_tables where  table_name='" + tableName + "'";

        // The first query selects 35 columns, so rs[0]..rs[34] follow the select list order, not
        // the field order of the insert script.
        if ( (rs = QueryUtil.query(sql)) == null || rs.length <= 0)
            return;

        this.tableName = TextUtils.trimOrEmpty(rs[0]);
        this.displayName = TextUtils.trimOrEmpty(rs[1]);
        this.enabledControl = TextUtils.trimOrEmpty(rs[2]);
        this.auditFlag = TextUtils.trimOrEmpty(rs[3]);
        this.accountFlag = TextUtils.trimOrEmpty(rs[4]);
        this.recordFlag = TextUtils.trimOrEmpty(rs[5]);
        this.editFlag = TextUtils.trimOrEmpty(rs[6]);
        // autoKeyword is the one value stored without trimOrEmpty, so it keeps surrounding spaces
        // and may stay null.
        this.autoKeyword = rs[7];
        this.settleFlag = TextUtils.trimOrEmpty(rs[8]);
        this.controlFlag = TextUtils.trimOrEmpty(rs[9]);
        this.nameCol = TextUtils.trimOrEmpty(rs[10]);
        this.dateCol = TextUtils.trimOrEmpty(rs[11]);
        // A blank log_cols gives an empty array instead of null, which keeps later loops over
        // logCols safe.
        if (!TextUtils.isBlank(rs[12]))
            this.logCols = TextUtils.splitTrimmed(rs[12], ",");
        else
            this.logCols = new String[0];
        this.businessFlag = TextUtils.trimOrEmpty(rs[13]);
        this.businessCodeTitle = TextUtils.trimOrEmpty(rs[14]);
        this.businessUserTitle = TextUtils.trimOrEmpty(rs[15]);
        this.operateFlag = TextUtils.trimOrEmpty(rs[16]);
        this.cpfzhsFlag = TextUtils.trimOrEmpty(rs[17]);
        this.hzFlag = TextUtils.trimOrEmpty(rs[18]);
        this.closeFlag = TextUtils.trimOrEmpty(rs[19]);
        this.redHeadFlag = TextUtils.trimOrEmpty(rs[20]);
        this.mainCols = TextUtils.trimOrEmpty(rs[21]);
        this.tableType = TextUtils.trimOrEmpty(rs[22]);
        this.printType = TextUtils.trimOrEmpty(rs[23]);
        this.printLines = TextUtils.trimOrEmpty(rs[24]);
        this.printCols = TextUtils.trimOrEmpty(rs[25]);
        this.headers = TextUtils.trimOrEmpty(rs[26]);
        this.footers = TextUtils.trimOrEmpty(rs[27]);

        // Workflow titles are space-separated, and their count fixes how many review steps the
        // condition arrays below hold.
        if (!TextUtils.isBlank(rs[28])) {
            this.workflowTitles = TextUtils.splitTrimmed(rs[28], " ");
        }
        else
            this.workflowTitles = new String[0];
        this.workflowFilters = TextUtils.trimOrEmpty(rs[29]);

        this.isWorkflow = TextUtils.trimOrEmpty(rs[30]);

        // xgbz sits at index 31 because it comes late in the select list, not next to the other
        // flags.
        this.modifyFlag = TextUtils.trimOrEmpty(rs[31]);
        this.listDefineName = TextUtils.trimOrEmpty(rs[32]);
        this.tableTypeCode = TextUtils.trimOrEmpty(rs[33]);
        this.printFlag = TextUtils.trimOrEmpty(rs[34]);

        // Builds one condition per review step. A non-blank entry from workflowFilters, split on
        // "$^#", wins; otherwise a default is built from the xt_sh_N_shzt columns. Example with
        // two titles and no filters: shConditions = [" xt_sh_1_shzt<>'1'", " xt_sh_2_shzt<>'1' and
        // xt_sh_1_shzt='1'"], shNextConditions = [" xt_sh_1_shzt='1' and  xt_sh_2_shzt<>'1'", "
        // xt_sh_2_shzt='1'"].
        this.shConditions = new String[this.workflowTitles.length];
        this.shNextConditions = new String[this.workflowTitles.length];
        String[] filterItems = TextUtils.splitTrimmed(this.workflowFilters, "$^#");
        for (int i = 0; i < this.shConditions.length; i++) {
            if (i < filterItems.length && !TextUtils.isBlank(filterItems[i]))
                this.shConditions[i] = filterItems[i];
            else {
                this.shConditions[i] = " xt_sh_" + String.valueOf(i + 1) + "_shzt<>'1'";
                // Steps after the first also require the previous step to be at '1', so a record
                // only reaches step N+1 once step N is done.
                if (i > 0)
                    this.shConditions[i] += " and  xt_sh_" + String.valueOf(i) + "_shzt='1'";
            }
            this.shNextConditions[i] = " xt_sh_" + String.valueOf(i + 1) + "_shzt='1'";
            // Every step except the last also requires the following step not yet at '1'.
            if (i != this.shConditions.length - 1)
                this.shNextConditions[i] += " and  xt_sh_" + String.valueOf(i + 2) + "_shzt<>'1'";
        }

        // Ensures nameCol is in mainCols. The test is a substring match, so "code" already counts
        // as present inside "barcode", and an empty nameCol is never appended because indexOf("")
        // is 0.
        if (this.mainCols.indexOf(this.nameCol) < 0) {
            this.mainCols += "," + this.nameCol;
        }

        // The display_name expression prefers a non-empty user_define_name, so display names
        // reflect user renames. Only enabled rows are read, in row_index order.
        sql = "select id ," +
              "table_name," +
              "row_index," +
              "colume_name," +
              "(case when user_define_name<>'' then user_define_name else display_name end) display_name," +
              "colume_type," +
              "default_value," +
              "is_required," +
              "is_unique," +
              "is_index," +
              "is_primary," +
              "is_readonly," +
              "is_hidden," +
              "item_no_source_id," +
              "item_option_source_id," +
              "is_qx_bm," +
              "is_qx_ry," +
              "is_add," +
              "is_update," +
              "is_detail," +
              "is_list," +
              "is_list_keyword_item," +
              "is_list_filter," +
              "is_list_order," +
              "list_order_type," +
              "enabled," +
              "xtdefaultdefine," +
              "finaldefine," +
              "multicolumn_unique," +
              "bdxmlx," +
              "datedemo," +
              "autokeyword," +
              "is_required_sum," +
              "upload_main_col_name," +
              "upload_main_col_title," +
              "upload_main_col_type," +
              "decimal_num," +
              "item_option_source_name," +
              "is_pyzj," +
              "is_total_line," +
              "col_line," +
              "sf_tjssfz," +
              "is_print," +
              "autocomplete_type," +
              "is_default_filter," +
              "is_default_list," +
              "is_default_count," +
              "is_default_count_header," +
              "list_value_template," +
              "detail_value_template," +
              "is_sub_default_filter," +
              "is_sub_list," +
              "sys_item_type," +
              "user_define_name," +
              "allow_shenhe_modify " +
              " from xt_tables_define where table_name='" + tableName + "' and enabled='1' order by row_index ";
        // Fewer than 55 values means no enabled column row exists, and a checked Exception reports
        // the table as undeclared.
        if ( (rs = QueryUtil.query(sql)) == null || rs.length < 55) {
            throw new Exception(" 系统中没有找到此表的声明：" + tableName);
        }



        // This count covers every xt_tables_define row of the table, enabled or not, and unlike
        // the column query it does not filter on enabled.
        sql = "select count(*) from xt_tables_define where " +
              "is_primary = '1' and table_name='" + tableName + "'";
        rs2 = QueryUtil.query(sql);
        this.columns = new ArrayList();
        // 表定义中没有主键时补一个默认的 id 主键字段
        if (rs2 == null || rs2.length <= 0 ||
            rs2[0].equalsIgnoreCase("0")) {
            v = new TableDefine2();
            v.rowIndex = "0";
            v.columnName = "id";
            v.primary = "1";
            v.displayName = "primary key";
            v.hidden = "1";
            v.add = "1";
            v.sfTjssfz = "1";
            v.update = "1";
            v.list = "1";
            v.columnType = "1";
            v.tableName = tableName;
            this.columns.add(v);
        }
        // 每个字段定义占 55 列
        for (int i = 0; i < rs.length / 55; i++) {
            for (int j = 0; j < 55; j++)
                row[j] = rs[i * 55 + j];
            v = new TableDefine2();
            v.parseRow(row);
            this.columns.add(v);
        }

    }

    // 重新读取每页打印行数
    public final void loadPrintLines(String tableName) {
        // Refreshes only printLines from xt_tables; when no row comes back, the old value stays.
        String[] rs = QueryUtil.query("select print_lines from xt_tables where table_name = '" + tableName + "'");
        if (rs != null && rs.length > 0)
            this.printLines = TextUtils.trimOrEmpty(rs[0]);
    }

    /**
     * Returns the name of the first column with primary "1" (the synthetic "id" when load added
     * it), or null when none exists.
     */
    public final String getPrimaryKeyName() {
        int j;
        for (j = 0; j < this.columns.size(); j++) {
            if (((TableDefine2) this.columns.get(j)).primary.equalsIgnoreCase("1"))
                return ((TableDefine2) this.columns.get(j)).columnName;
        }
        return null;
    }

    /**
     * Builds a FROM-style text: it starts from the date range's template when one is given,
     * otherwise from tables[0], and appends a join clause for each later table.
     */
    @SneakyThrows
    public static String buildJoinCondition(DateRangeCondition timeRange,
                                            String[] tables) {
        int i, j;
        boolean flag;
        String s, s2;
        // With a single table, the loop below does not run and this start value is the whole
        // result.
        s = (timeRange != null) ? timeRange.template : tables[0];
        s2 = null;
        flag = false;

        if (tables.length > 1) {
            for (i = 1; i < tables.length; i++) {
                // A join from tables[0] is tried first; when blank, each earlier table j < i is
                // tried in order and the first non-blank clause is used. Example with [a, b, c]:
                // if a-c has no clause, b-c is tried, and a checked Exception is raised when
                // neither gives one.
                s2 = TableRelationRegistry.buildJoinClause(tables[0], tables[i]);
                if (TextUtils.isBlank(s2)) {
                    flag = false;
                    for (j = 1; j < i; j++) {
                        s2 = TableRelationRegistry.buildJoinClause(tables[j], tables[i]);
                        if (!TextUtils.isBlank(s2)) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag)
                        throw new Exception(tables[i] + " 没有联接!");
                }
                s += s2;
            }
        }

        return s;
    }

    /**
     * Builds the WHERE join predicates between tables[0] and each later table, joined by " and  ".
     * Example: [m, jc_chda, s] gives "m.ch_id = jc_chda.id and  " followed by the registry's
     * mainTable.mainField=subTable.subField for m and s.
     */
    @SneakyThrows
    public static String buildJoinWhere(String[] tables) {
        String s;
        int i;
        ColumnMapping jt;
        s = "";
        if (tables.length > 1) {
            for (i = 1; i < tables.length; i++) {
                // jc_chda is joined on a fixed ch_id = id pair without asking the registry.
                if (tables[i].equalsIgnoreCase("jc_chda")) {
                    if (!TextUtils.isBlank(s)) {
                        s += " and  ";
                    }
                    s += tables[0] + ".ch_id = " + tables[i] + ".id";
                }
                else {
                    jt = TableRelationRegistry.findRelation(tables[0], tables[i]);
                    // Every other table needs a registered relation with tables[0]; later tables
                    // are not tried as the join partner here, unlike buildJoinCondition.
                    if (jt == null)
                        throw new Exception(tables[0] + " " + tables[i] + "的表连接关系没有建立！");

                    if (!TextUtils.isBlank(s))
                        s += " and  ";

                    s += jt.mainTable + "." + jt.mainField + "=" + jt.subTable + "." + jt.subField;
                }
            }
        }
        return s;
    }

    /**
     * Returns a comma list of columns whose itemOptionSourceName is "1", e.g. "a,b"; each name is
     * added with a leading comma that is cut off at the end, and the result is empty when nothing
     * matches.
     */
    public final String getSelectedColumns() {
        String s = "";
        for (int j = 0; j < this.columns.size(); j++) {
            if (((TableDefine2) this.columns.get(j)).itemOptionSourceName.equalsIgnoreCase("1"))
                s += "," + ((TableDefine2) this.columns.get(j)).columnName;
        }
        if (!TextUtils.isBlank(s))
            s = s.substring(1);
        return s;
    }

    /**
     * Formats a stored value for display according to its column's type code. columnExpr may carry
     * an alias, as in "price p"; only the first space-separated token is used as the column name.
     */
    public final String formatValue(String columnExpr, String value) {
        String columnName;
        String[] rs;
        int j;
        columnName = columnExpr;
        if (TextUtils.isBlank(columnExpr)) {
            return value;
        }
        if ((rs = TextUtils.splitTrimmed(columnExpr, " ")).length > 1)
            columnName = rs[0];

        if (TextUtils.isBlank(value))
            return value;

        // "0E-8" is how Java's BigDecimal prints a zero with scale 8, the scale of the numeric(19,
        // 8) columns this class creates, so it is shown as "0.00".
        if (!TextUtils.isBlank(value) && value.equalsIgnoreCase("0E-8"))
            return "0.00";

        for (j = 0; j < this.columns.size(); j++) {
            TableDefine2 column = (TableDefine2) this.columns.get(j);
            if (column.columnName.equalsIgnoreCase(columnName)) {
                // Type "2" is formatted with the column's uploadMainColType and type "6" with 0;
                // other types and unknown columns return the value unchanged.
                if (column.columnType.equalsIgnoreCase("2"))
                    return NumberFormatUtil.format(value, column.uploadMainColType);
                else if (column.columnType.equalsIgnoreCase("6"))
                    return NumberFormatUtil.format(value,0);
                else
                    return value;
            }
        }
        return value;
    }

    /**
     * Collects visible columns (hidden not "1") whose add flag is "1", in column order.
     */
    public final ArrayList getListColumns() {
        ArrayList v = new ArrayList();
        int j;
        TableDefine2 column;
        for (j = 0; j < this.columns.size(); j++) {
            column = (TableDefine2) this.columns.get(j);
            if (column.add.equalsIgnoreCase("1") && !column.hidden.equalsIgnoreCase("1"))
                v.add(column);
        }
        return v;
    }

    /**
     * Collects visible columns whose update flag is "1".
     */
    public final ArrayList getFilterColumns() {
        ArrayList v = new ArrayList();
        int j;
        TableDefine2 column;
        for (j = 0; j < this.columns.size(); j++) {
            column = (TableDefine2) this.columns.get(j);
            if (column.update.equalsIgnoreCase("1") && !column.hidden.equalsIgnoreCase("1"))
                v.add(column);
        }
        return v;
    }

    /**
     * Collects visible columns whose sfTjssfz flag is "1".
     */
    public final ArrayList getSortableColumns() {
        ArrayList v = new ArrayList();
        int j;
        TableDefine2 column;
        for (j = 0; j < this.columns.size(); j++) {
            column = (TableDefine2) this.columns.get(j);
            if (column.sfTjssfz.equalsIgnoreCase("1") && !column.hidden.equalsIgnoreCase("1"))
                v.add(column);
        }
        return v;
    }

    /**
     * Collects visible columns with detail "1" that are not listed in footers.
     */
    public final ArrayList getDefaultFilterColumns() {
        ArrayList v = new ArrayList();
        int j;
        TableDefine2 column;
        for (j = 0; j < this.columns.size(); j++) {
            column = (TableDefine2) this.columns.get(j);
            // Wrapping both sides in commas makes the footers test match whole names only, so
            // column "a" is not excluded by a footer entry "ab".
            if (column.detail.equalsIgnoreCase("1") && !column.hidden.equalsIgnoreCase("1") &&
                ( ("," + footers + ",").indexOf("," + column.columnName + ",") < 0 ))
                v.add(column);
        }
        return v;
    }

    //构造增加表字段sql脚本
    private String buildAlterScript() {
        // Returns "" when view_table_type lists no row of type 'table' with this name. Otherwise
        // it reads the existing column names from the SQL Server catalogs syscolumns and
        // sysobjects and emits one ALTER TABLE ... ADD for the defined columns the table lacks.
        String[] rs;
        String sql = "";
        int i, j;
        String tabName = tableName;
        if ((rs = QueryUtil.query(
                "select name from view_table_type where table_type = 'table' and name = '" +
                tabName +
                "'")) == null || rs.length <= 0)
            return "";
        String[] columnNames = QueryUtil.query("select a.name colume_name From syscolumns A Inner Join sysobjects D On A.ID=D.ID where d.name = '" + tabName + "'");
        // The map ignores case, so a defined column differing from the live one only in letter
        // case is not added again.
        CaseInsensitiveMap map = new CaseInsensitiveMap();
        for (i = 0; i < columnNames.length; i++)
            map.put(columnNames[i],columnNames[i]);

        for (j = 0; j < columns.size(); j++) {
            TableDefine2 column = (TableDefine2)columns.get(j);
            if (TextUtils.isBlank((String)map.get(column.columnName))) {
                sql += "   " + column.columnName + "   ";
                // Numeric type "2" gets a fixed numeric(19, 8) not null default 0, so existing
                // rows get 0 instead of NULL; other types take their SQL type from getSqlType.
                if (!column.columnType.equalsIgnoreCase("2")) {
                    sql += getSqlType(column.columnType, column.uploadMainColType);
                }
                else {
                    sql += "numeric(19, 8)   not null default 0";
                }
                sql += ",";
            }
        }
        // Example: missing a (type 4) and b (type 2) give " alter table T add     a   <type>,   b
        // numeric(19, 8)   not null default 0"; trimming and dropping the last character removes
        // the final comma. With nothing missing, only the " \r\n " tail is returned.
        if (!TextUtils.isBlank(sql)) {
            sql = " alter table " + tabName + " add  " + sql;
            //去掉最后一个字符串
            sql = sql.trim();
            sql = sql.substring(0, sql.length() - 1);
        }
        return sql + " \r\n ";
    }

    //构造建表sql脚本
    private String buildCreateScript() {
        // Emits CREATE TABLE with every defined column, in list order, including the synthetic id,
        // and marks columns whose primary flag is "1" as primary key.
        String sql = "";
        int j;
        String tabName = tableName;
        sql += "create table " + tabName + "  (";
        for (j = 0; j < columns.size(); j++) {
            TableDefine2 column = (TableDefine2) columns.get(j);
            sql += "   " + column.columnName + "   ";
            sql += getSqlType(column.columnType, column.uploadMainColType);
            if (column.primary.equalsIgnoreCase("1"))
                sql += "  primary key ";
            sql += "  ,   ";
        }
        sql += ")";
        return sql + " \r\n " ;
    }

    //构造增加表信息或新建表系统sql脚本
    public final String buildSchemaScript() {
        String[] rs;
        String sql = "select name from view_table_type where name = '"+ tableName +"'";
        String sql2 = "";
        // This existence check does not filter on table_type, while buildAlterScript does.
        if ((rs = QueryUtil.query(sql)).length == 0) {
            sql2 = buildCreateScript();
        } else {
            sql2 = buildAlterScript();
        }
        return sql2;
    }

    //根据表字段类型代码 得到该类型字段在sql中的类型名称
    @SneakyThrows
    private static String getSqlType(String columnType, int uploadMainColType) {
        String sql;
        String[] rs;
        sql = "select code_title from xt_inneroption_code where code_value = '" +
              columnType +
              "' and group_name = '" + "sqlserverdatatype" + "'";
        if ( (rs = QueryUtil.query(sql)).length > 0) {
            //系统定义字符串类型字段从200开始到6000时，建立不为空varchar字段
            if (columnType.equals("4") &&
                (uploadMainColType > 200 && uploadMainColType < 6000))
                return " varchar(" + String.valueOf(uploadMainColType) +
                    ")   not null default '' ";
            else
                return rs[0];
        }
        else
            throw new Exception("表定义中发现数据类型不正确,不存在类型：" +
                                       columnType);
    }

    /**
     * True only when cpfzhsFlag is "1" and the "is_pc" preference is "1"; cpfzhsFlag must be
     * non-null, which load ensures through trimOrEmpty.
     */
    public final boolean isPcEnabled() {
        if (cpfzhsFlag.equals("1") &&
            PreferenceUtil.getPreferenceValue("is_pc").equals("1"))
            return true;
        else
            return false;
    }

    /**
     * Returns the stored column object itself, not a copy, for the first case-insensitive match; a
     * blank name or no match gives null.
     */
    public final TableDefine2 getColumn(String columnName) {
        int i;
        TableDefine2 tb2;
        if (TextUtils.isBlank(columnName))
            return null;

        for (i = 0; i < this.columns.size(); i++) {
            tb2 = (TableDefine2) this.columns.get(i);
            if (tb2.columnName.equalsIgnoreCase(columnName))
                return tb2;
        }
        return null;
    }

    public String tableName; //表名称
    public String displayName; //显示名称
    public String enabledControl;
    public String auditFlag;
    public String accountFlag;
    public String recordFlag;
    /**
     * Read from zdbz by load.
     */
    private String editFlag;
    public String autoKeyword;
    private String settleFlag;
    public String controlFlag;
    public String nameCol;

    public String dateCol;
    /**
     * Column names from the comma-split log_cols; load sets an empty array, never null.
     */
    public String[] logCols;
    public String businessFlag;
    private String businessCodeTitle;
    private String businessUserTitle;
    public String operateFlag;
    public String cpfzhsFlag;
    public String hzFlag;
    public String closeFlag;
    private String redHeadFlag;
    /**
     * After load it always contains nameCol, by the substring test in load.
     */
    private String mainCols;
    public String tableType; // 表的类型
    /**
     * Ordered by row_index, and preceded by the synthetic "id" column when no primary column is
     * declared.
     */
    public ArrayList<TableDefine2> columns;
    public String printType; // 打印报表类型
    public String printLines;
    public String printCols;
    public String headers;
    public String footers;

    /**
     * Space-split from workflow_titles; its length sets the length of both condition arrays.
     */
    private String[] workflowTitles; // 审核模块名称
    private String workflowFilters; // 审核模块条件
    /**
     * One condition per review step; built by load from workflowFilters or from defaults.
     */
    private String[] shConditions; // 审核模块条件
    /**
     * The condition that step N is done and, except for the last step, step N+1 is not.
     */
    private String[] shNextConditions; // 审核模块条件
    public String isWorkflow;
    public String modifyFlag; //是否修改字段
    public String listDefineName;
    public String printFlag;
    private String tableTypeCode;
}

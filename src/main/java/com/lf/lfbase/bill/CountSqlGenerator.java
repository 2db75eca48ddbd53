/*
 * Generates SQL scripts that register a statistics view for one table: its grouping dimensions,
 * numeric targets, the xt_count header row, chart options, a module, an admin permission and a
 * menu entry. Both builders read column metadata through TableMetaHelper and xt_tables_define
 * queries. They append DELETE statements to deleteSql and matching INSERTs to insertSql, and every
 * id they generate starts with idPrefix. exportTemplate checks caller-chosen defaults, builds
 * through buildTemplate and writes both scripts to a file. buildScripts takes its defaults from
 * the is_default_count flags and returns the script text. The three mutable static fields are
 * shared by both paths and reset at the start of each build, so one build must finish before
 * another begins.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public final class CountSqlGenerator {
    /**
     * Ends every generated statement, so each statement sits on its own line of the script.
     */
    private static String lineBreak = "\r\n";
    /**
     * Accumulates the DELETE statements of the current build; it is emitted ahead of insertSql so
     * that rerunning a script first removes the rows it is about to insert.
     */
    private static String deleteSql = "";
    /**
     * Accumulates the INSERT statements that pair with the deletes in deleteSql.
     */
    private static String insertSql = "";
    /**
     * Prefix of every generated id. buildTemplate never sets it and relies on exportTemplate
     * having set it first; buildScripts sets it itself.
     */
    private static String idPrefix;

    /**
     * Checks the requested defaults against the table's column metadata, then fills deleteSql and
     * insertSql. SneakyThrows lets the checked Exceptions thrown for bad input leave the method
     * without being declared, so they reach exportTemplate's caller unchecked.
     */
    @SneakyThrows
    private static void buildTemplate(String tableName, String dateCol, String defaultSummaryCols, String defaultGroup, String defaultLeftCols,
                                      String copyDefaultCols, String countListId) {
        deleteSql = "";
        insertSql = "";
        // 1000 is the "not found" sentinel for this position and for the other position lookups
        // below; a real match is always a column index.
        int dateFilterPos = 1000;
        // only the lookup uses the lower-cased name; the generated SQL keeps the name as given
        TableDefine define = TableMetaHelper.getTableInfo(tableName.toLowerCase());
        if (define == null || define.columns == null) {
            throw new Exception("表名称不正确：" + tableName);
        }
        if (!TextUtils.isBlank(dateCol)) {
            for (int i = 0; i < define.columns.size(); i++) {
                // The loop stops at the first column whose name matches. If that column is not of
                // type 3, the position stays 1000 and the exception below fires, the same as for
                // an unknown name.
                if (define.columns.get(i).columnName.equalsIgnoreCase(dateCol)) {
                    if (define.columns.get(i).columnType.equalsIgnoreCase("3")) {
                        dateFilterPos = i;
                    }
                    break;
                }
            }
            if (dateFilterPos == 1000) {
                throw new Exception("日期的字段名称不正确：" + dateCol);
            }
        }
        if (TextUtils.isBlank(defaultSummaryCols)) {
            throw new Exception("默认的统计项目不存在：" + defaultSummaryCols);
        }
        // Each listed summary column must exist and have type 2 or 6, the same types the target
        // query below treats as numeric.
        String[] summary_col = TextUtils.splitTrimmed(defaultSummaryCols, ",");
        int[] summary_col_pos = new int[summary_col.length];
        for (int i = 0; i < summary_col_pos.length; i++) {
            summary_col_pos[i] = 1000;
        }
        for (int i = 0; i < summary_col.length; i++) {
            for (int j = 0; j < define.columns.size(); j++) {
                TableDefine2 def2 = define.columns.get(j);
                if (def2.columnName.equalsIgnoreCase(summary_col[i])) {
                    if (def2.columnType.equalsIgnoreCase("2") || def2.columnType.equalsIgnoreCase("6")) {
                        summary_col_pos[i] = j;
                    }
                    break;
                }
            }
            if (summary_col_pos[i] == 1000) {
                throw new Exception("默认的统计项目不存在：" + summary_col[i]);
            }
        }
        int group_pos = 1000;
        if (!TextUtils.isBlank(defaultGroup)) {
            for (int i = 0; i < define.columns.size(); i++) {
                TableDefine2 def2 = define.columns.get(i);
                // The head group must be a column backed by an option source. A name that matches
                // a column without one leaves group_pos at 1000 and is rejected.
                if (def2.columnName.equalsIgnoreCase(defaultGroup)) {
                    if (!TextUtils.isBlank(def2.itemOptionSourceId)) {
                        group_pos = i;
                    }
                    break;
                }
            }
            if (group_pos == 1000) {
                throw new Exception("默认的头部统计分类错误：" + defaultGroup);
            }
        }
        String[] group_col = TextUtils.splitTrimmed(defaultLeftCols, ",");
        int[] group_col_pos = new int[group_col.length];
        for (int i = 0; i < group_col_pos.length; i++) {
            group_col_pos[i] = 1000;
        }
        for (int i = 0; i < group_col.length; i++) {
            for (int j = 0; j < define.columns.size(); j++) {
                TableDefine2 def2 = define.columns.get(j);
                // Left-side groups follow the same rule as the head group: each listed name must
                // match a column that has an option source.
                if (def2.columnName.equalsIgnoreCase(group_col[i])) {
                    if (!TextUtils.isBlank(def2.itemOptionSourceId)) {
                        group_col_pos[i] = j;
                    }
                    break;
                }
            }
            if (group_col_pos[i] == 1000) {
                throw new Exception("默认的左侧统计分类错误：" + group_col[i]);
            }
        }
        // copyDefaultCols is only checked for "0" or "1" here; none of the generated SQL uses its
        // value.
        if (!copyDefaultCols.equalsIgnoreCase("0") && !copyDefaultCols.equalsIgnoreCase("1")) {
            throw new Exception("是否允许定义重新分组错误(0|1)：" + copyDefaultCols);
        }
        String findSql = "select id,qx_bm_cols,qx_ry_cols from xt_list where table_names='" + tableName + "'";
        // QueryUtil.query returns the result flattened into one array with each row's values in
        // sequence. Only the first three values, the first row, are read here.
        String[] listStrs = QueryUtil.query(findSql);
        if (listStrs == null || listStrs.length <= 0) {
            throw new Exception("表的相关列表不存在");
        }
        String listId = listStrs[0];
        String listQxBM = listStrs[1];
        String listQxRy = listStrs[2];
        // For example, table "abc" with uniqueCode "1" gives idPrefix "abc1" and countId
        // "abc1_count".
        String countId = idPrefix + "_count";

        deleteSql += "delete xt_count_group where count_id = '" + countId + "'" + lineBreak;

        // 左侧标题，来自选项配置中的选项的标题名称。
        findSql = "select display_name,colume_name,item_option_source_id from xt_tables_define where table_name = '" + tableName + "' and is_hidden<>'1' and item_option_source_id <> ''";
        String[] strTemp = QueryUtil.query(findSql);
        String default_left_groups = "";
        String default_head_group = "";

        // Each row contributes three consecutive values, so row i starts at index i*3.
        for (int i = 0; i < strTemp.length / 3; i++) {
            String ziDuanMingCheng = strTemp[i * 3];
            String ziDuanName = strTemp[i * 3 + 1];
            String xuanXiangId = strTemp[i * 3 + 2];

            String id = idPrefix + "_g_" + ziDuanName;

            // Only the column named by defaultGroup becomes the head group. With a blank
            // defaultGroup, default_head_group stays empty.
            if (ziDuanName.equalsIgnoreCase(defaultGroup)) {
                default_head_group = id;
            }

            // Ids are appended in the order the query returns the columns, not the order given in
            // defaultLeftCols. A name listed twice is appended twice.
            for (int j = 0; j < group_col.length; j++) {
                if (group_col[j].equalsIgnoreCase(ziDuanName)) {
                    default_left_groups += "," + id;
                }
            }

            insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                    + countId + "','" + ziDuanMingCheng + "','" + tableName + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;

            // Columns whose option source id is "202" get a second group row, with the id suffix
            // "_sf", the title 省份 and option "shengfen".
            if (xuanXiangId.equalsIgnoreCase("202")) {
                id = id + "_sf";
                insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                        + countId + "','" + "省份" + "','" + tableName + "','" + ziDuanName + "','" + "shengfen" + "')" + lineBreak;
            }
        }

        // 表的日期列。
        for (int i = 0; i < define.columns.size(); i++) {
            TableDefine2 def2 = define.columns.get(i);
            if (def2.hidden.equals("1")) {
                continue;
            }
            // Visible columns of type 3, or with multicolumnUnique "131", become date groups
            // unless colLine is "1".
            if (def2.columnType.equalsIgnoreCase("3") || def2.multicolumnUnique.equalsIgnoreCase("131")) {
                if (def2.colLine.equalsIgnoreCase("1")) {
                    continue;
                }
                String ziDuanMingCheng = def2.displayName;
                String ziDuanName = def2.columnName;
                String xuanXiangId = "dateopt";
                String id = idPrefix + "_gd_" + ziDuanName;
                // Unlike option groups, every qualifying date column joins the default left groups
                // unconditionally.
                default_left_groups += "," + id;

                insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                        + countId + "','" + ziDuanMingCheng + "','" + tableName + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;

                // Month, quarter and year groups are added only for the validated dateCol. When
                // dateCol is blank the position stays 1000, so none are added.
                if (i == dateFilterPos) {
                    ziDuanMingCheng = def2.displayName + "(月份)";
                    // For a value stored as yyyy-MM-dd, characters 6 and 7 are the month digits.
                    ziDuanName = "substring(" + tableName + "." + def2.columnName + ",6,2)";
                    xuanXiangId = "017";
                    id = idPrefix + "_gdm_" + def2.columnName;

                    // These derived rows store the "$datespecialgroup$" marker in table_name
                    // instead of the real table name, and they are not added to the default left
                    // groups.
                    insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                            + countId + "','" + ziDuanMingCheng + "','" + "$datespecialgroup$" + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;

                    ziDuanMingCheng = def2.displayName + "(季度)";
                    // Integer division maps months to quarters: month 05 gives (5-1)/3+1 = 2, and
                    // month 12 gives 11/3+1 = 4.
                    ziDuanName = "cast((substring(" + tableName + "." + def2.columnName + ",6,2)-1)/3+1 as varchar(50))";
                    xuanXiangId = "018";
                    id = idPrefix + "_gdq_" + def2.columnName;
                    insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                            + countId + "','" + ziDuanMingCheng + "','" + "$datespecialgroup$" + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;

                    ziDuanMingCheng = def2.displayName + "(年度)";
                    ziDuanName = "substring(" + tableName + "." + def2.columnName + ",1,4)";
                    xuanXiangId = "countontimeopt";
                    id = idPrefix + "_gnd_" + def2.columnName;
                    insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                            + countId + "','" + ziDuanMingCheng + "','" + "$datespecialgroup$" + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;
                }
            }
        }

        if (!TextUtils.isBlank(default_left_groups)) {
            // The ids were built as ",a,b", so dropping the first character yields "a,b". The
            // blank check skips this when no id was added.
            default_left_groups = default_left_groups.substring(1);
        }

        deleteSql += "delete xt_count_target where count_id = '" + countId + "'" + lineBreak;

        // 统计数值的计算基数字段
        findSql = "select colume_name,display_name,case when colume_type='6' then 0 else decimal_num end,table_name +'.'+colume_name from xt_tables_define where table_name = '" + tableName + "' ";
        findSql += "and (colume_type = '2' or colume_type = '6') and is_required_sum = '1' and is_hidden<>'1'";
        strTemp = QueryUtil.query(findSql);
        String default_target_ids = "";
        for (int i = 0; i < strTemp.length / 4; i++) {
            // i << 2 equals i*4, the start of row i in the flattened result.
            String ziDuanName = strTemp[i << 2];
            String ziDuanMingCheng = strTemp[(i << 2) + 1];
            int decimal_num = TextUtils.parseIntSafe(strTemp[(i << 2) + 2]);
            String biaoNameColName = strTemp[(i << 2) + 3];

            // The decimal count, or 0 for type 6, decides the display value type. parseIntSafe is
            // used because the value comes back as text.
            String value_type = NumberFormatUtil.toValueType(decimal_num);
            String id = idPrefix + "_t_" + ziDuanName;
            for (int j = 0; j < summary_col.length; j++) {
                // Only the numeric columns named in defaultSummaryCols become default targets; the
                // other matching columns are still inserted as targets.
                if (summary_col[j].equalsIgnoreCase(ziDuanName)) {
                    default_target_ids += "," + id;
                }
            }
            insertSql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter)values ('" + id + "','" + countId + "','"
                    + ziDuanName + "','" + ziDuanMingCheng + "','" + value_type + "','" + biaoNameColName + "','" + "" + "')" + lineBreak;
        }

        if (!TextUtils.isBlank(default_target_ids)) {
            default_target_ids = default_target_ids.substring(1);
        }

        // 添加默认数值：记录数
        String ziDuanName = "commontargenum";
        String ziDuanMingCheng = "记录数";
        String value_type = "0";
        String biaoNameColName = tableName + ".id";
        String id = idPrefix + "_t_" + ziDuanName;
        insertSql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter,count_function)values ('" + id + "','" + countId + "','"
                + ziDuanName + "','" + ziDuanMingCheng + "','" + value_type + "','" + biaoNameColName + "','" + "" + "','distinct_count')" + lineBreak;

        deleteSql += "delete xt_count   where id = '" + countId + "'" + lineBreak;
        deleteSql += "delete xt_count_user   where count_id = '" + countId + "'" + lineBreak;
        // list_id and the two qx columns come from the first xt_list row found for this table;
        // ifdefine is always '1'.
        insertSql += "insert xt_count (id,count_name,count_title,list_id,qx_bm_cols,qx_ry_cols,default_target_ids,default_head_group,default_left_groups,ifdefine)     values ('"
                + countId + "','" + tableName + "_count','" + define.displayName + "统计','" + listId + "','" + listQxBM + "','" + listQxRy + "','"
                + default_target_ids + "','" + default_head_group + "','" + default_left_groups + "','1')" + lineBreak;

        deleteSql += "delete xt_count_chart_option where count_id = '" + countId + "'" + lineBreak;
        insertSql += "insert into xt_count_chart_option(id,count_id,type,name,discription,value) select " + countId + "+type+id," + countId + ",type,name,discription from xt_count_chart_option where count_id=''" + lineBreak;

        String modulId = idPrefix + "_countModul";

        deleteSql += "   delete  from xt_modul where id =  '" + modulId + "'" + lineBreak;
        // display_bill_id carries countId, linking the module to the xt_count row above.
        // modul_type is '5' and the link is the common count page.
        insertSql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( '"
                + modulId + "','" + define.displayName + "统计','','/emadmin/jsp/common/count.jsp','0','','" + countId + "','0','5','','" + define.tableName + "')" + lineBreak;

        id = idPrefix + "_countQxz";
        // Grants the admin permission group data_qx '4' on the new module. This id lacks the "Qx"
        // suffix that buildScripts uses.
        deleteSql += "delete from xt_qxz_qx where id = '" + id + "' and qxz_id='admin' " + lineBreak;
        insertSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + id + "','admin','" + modulId + "','4')" + lineBreak;

        // The caller-supplied countListId is used directly as the menu node id, and the node
        // points at the new module.
        deleteSql += "delete from xt_menu_tree where id = '" + countListId + "'" + lineBreak;
        insertSql += "insert into xt_menu_tree (id,name,modul_id) values('" + countListId + "','" + define.displayName + "统计','" + modulId + "')" + lineBreak;
    }

    /**
     * Sets idPrefix from tableName plus an optional uniqueCode, builds the scripts and writes the
     * delete block followed by the insert block to a file. Validation failures from buildTemplate
     * propagate as the original exceptions.
     */
    public static void exportTemplate(String tableName, String dateCol, String defaultSummaryCols,
                                      String defaultGroup, String defaultLeftCols, String copyDefaultCols,
                                      String uniqueCode, String countListId)
            throws IOException {
        // The menu code check runs before idPrefix is set or anything is built.
        MenuBuilder.checkMenuCode(countListId);
        // A blank uniqueCode leaves idPrefix as the bare table name, for example "abc" instead of
        // "abc1".
        if (TextUtils.isBlank(uniqueCode)) {
            idPrefix = tableName;
        } else {
            idPrefix = tableName + uniqueCode;
        }

        buildTemplate(tableName, dateCol, defaultSummaryCols, defaultGroup, defaultLeftCols, copyDefaultCols, countListId);
        // The name joins "c:" directly to "count_", followed by the table name and uniqueCode.
        // uniqueCode is concatenated even when it is blank.
        String fileName = "c:count_" + tableName + uniqueCode;
        File file = new File(fileName);
        // FileOutputStream replaces any existing content, so the file holds only this run's
        // scripts.
        if (!file.exists())
            file.createNewFile();
        try {
            PrintWriter pw = new PrintWriter(new FileOutputStream(fileName));
            // println adds the platform line separator after the CRLF already in each string,
            // which leaves blank lines between the "--" SQL comment banners.
            pw.println(lineBreak + "--******************************************---" + lineBreak);
            pw.println("--**--------------------------------------**---" + lineBreak);
            pw.println("--**--------------------------------------**---" + lineBreak);
            pw.println("--**----删除统计模板信息----" + tableName + "----------**---" + lineBreak);
            pw.println("--**-------------- " + TextUtils.nowDateTime() + " -------------**---" + lineBreak);
            pw.println("--**--------------------------------------**---" + lineBreak);
            pw.println("--******************************************---" + lineBreak);
            pw.println("-------deleteSql--开始----" + lineBreak);
            // Deletes are written before inserts so the script can be run again over an earlier
            // install.
            pw.println(deleteSql);
            pw.println("-------deleteSql--结束----" + lineBreak);
            pw.println("--**--------------------------------------**---" + lineBreak);
            pw.println("--**--------------------------------------**---" + lineBreak);
            pw.println("-------创建模板--开始----" + lineBreak);
            pw.println(insertSql);
            pw.println("-------创建模板--结束----" + lineBreak);
            pw.println("--**--------------------------------------**---" + lineBreak);
            pw.println("--**--------------------------------------**---" + lineBreak);
            pw.close();
        } catch (IOException err) {
            // write failures are ignored
        }
    }

    /**
     * Builds the same kinds of rows as buildTemplate without validation, taking default groups and
     * targets from the metadata flags. Returns the delete statements followed by the inserts, or
     * an empty string when the table has no metadata.
     */
    public static String buildScripts(String tableName, String countListId, String listQxBM, String listQxRy, String menuCode) {
        // No unique code is used here, so ids depend only on the table name, and countId becomes
        // e.g. "abc_c_" for table "abc".
        idPrefix = tableName;
        deleteSql = "";
        insertSql = "";
        int dateFilterPos = 1000;
        // only the lookup uses the lower-cased name; the generated SQL keeps the name as given
        TableDefine define = TableMetaHelper.getTableInfo(tableName.toLowerCase());
        // Both accumulators were just reset, so this returns an empty string.
        if (define == null) {
            return deleteSql + insertSql;
        }

        String countId = idPrefix + "_c_";

        deleteSql += "delete xt_count_group where count_id = '" + countId + "'" + lineBreak;

        // 左侧字段，来自选项配置中的选项的标题名称。
        String findSql = "select display_name,colume_name,item_option_source_id,is_default_count from xt_tables_define where table_name = '" + tableName + "' and item_option_source_id <> '' ";
        // Columns whose bdxmlx is 031, 051 or 052 are excluded, and rows come in row_index order,
        // which fixes the order of the group inserts.
        findSql += " and  bdxmlx <>'031' and bdxmlx <> '051' and bdxmlx <> '052' and is_hidden<>'1'  order by row_index ";
        String[] strTemp = QueryUtil.query(findSql);
        String default_left_groups = "";
        // Nothing in this method assigns the head group, so xt_count gets an empty
        // default_head_group.
        String default_head_group = "";
        // Four values per row here because is_default_count is also selected.
        for (int i = 0; i < strTemp.length / 4; i++) {
            String ziDuanMingCheng = strTemp[i << 2];
            String ziDuanName = strTemp[(i << 2) + 1];
            String xuanXiangId = strTemp[(i << 2) + 2];

            String id = idPrefix + "_g_" + ziDuanName;
            String is_default = strTemp[(i << 2) + 3];
            // Columns flagged is_default_count = '1' form the default left groups.
            if (is_default.equals("1")) {
                default_left_groups += "," + id;
            }

            insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                    + countId + "','" + ziDuanMingCheng + "','" + tableName + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;

            if (xuanXiangId.equalsIgnoreCase("202")) {
                id = id + "_sf";
                insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                        + countId + "','" + "省份" + "','" + tableName + "','" + ziDuanName + "','" + "shengfen" + "')" + lineBreak;
            }
        }

        //左侧分组 时间分组
        findSql = "select display_name,colume_name,is_default_count from xt_tables_define where table_name = '" + tableName + "' and is_hidden<>'1' and item_option_source_id= ''  and sf_tjssfz='1'  ";
        findSql += "  order by row_index ";
        strTemp = QueryUtil.query(findSql);

        for (int i = 0; i < strTemp.length / 3; i++) {
            String ziDuanMingCheng = strTemp[i * 3];
            String ziDuanName = strTemp[i * 3 + 1];
            String id = idPrefix + "_g_" + ziDuanName;
            String is_default = strTemp[i * 3 + 2];
            if (is_default.equals("1")) {
                default_left_groups += "," + id;
            }
            insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                    + countId + "','" + ziDuanMingCheng + "','" + tableName + "','" + ziDuanName + "','" + "countontimeopt" + "')" + lineBreak;
        }

        String dateFilter = "";
        // The date used for derived groups is the table's configured dateCol if a column has that
        // name; otherwise it is the first type-3 column. If neither exists, the position stays
        // 1000 and no month, quarter or year groups are made.
        for (int i = 0; i < define.columns.size(); i++) {
            if (define.columns.get(i).columnName.equalsIgnoreCase(define.dateCol)) {
                dateFilter = define.columns.get(i).columnName;
                dateFilterPos = i;
                break;
            }
        }
        if (TextUtils.isBlank(dateFilter)) {
            for (int i = 0; i < define.columns.size(); i++) {
                if (define.columns.get(i).columnType.equalsIgnoreCase("3")) {
                    dateFilter = define.columns.get(i).columnName;
                    dateFilterPos = i;
                    break;
                }
            }
        }

        // 表的日期列。
        for (int i = 0; i < define.columns.size(); i++) {
            // Unlike buildTemplate, only type 3 counts as a date here, and multicolumnUnique and
            // colLine are not consulted.
            if (define.columns.get(i).columnType.equalsIgnoreCase("3") && !define.columns.get(i).hidden.equalsIgnoreCase("1")) {
                TableDefine2 def2 = define.columns.get(i);
                String ziDuanMingCheng = def2.displayName;
                String ziDuanName = def2.columnName;
                String xuanXiangId = "dateopt";
                String id = idPrefix + "_gd_" + ziDuanName;
                // A date column joins the default left groups only when its defaultList flag is
                // "1".
                if (define.columns.get(i).defaultList.equals("1")) {
                    default_left_groups += "," + id;
                }

                insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                        + countId + "','" + ziDuanMingCheng + "','" + tableName + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;

                // The same month, quarter and year derivations as in buildTemplate are added, but
                // only for the chosen date column.
                if (i == dateFilterPos) {
                    ziDuanMingCheng = def2.displayName + "(月份)";
                    ziDuanName = "substring(" + tableName + "." + def2.columnName + ",6,2)";
                    xuanXiangId = "017";
                    id = idPrefix + "_gdm_" + def2.columnName;

                    insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                            + countId + "','" + ziDuanMingCheng + "','" + "$datespecialgroup$" + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;


                    ziDuanMingCheng = def2.displayName + "(季度)";
                    ziDuanName = "cast((substring(" + tableName + "." + def2.columnName + ",6,2)-1)/3+1 as varchar(50))";
                    xuanXiangId = "018";
                    id = idPrefix + "_gdq_" + def2.columnName;
                    insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                            + countId + "','" + ziDuanMingCheng + "','" + "$datespecialgroup$" + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;

                    ziDuanMingCheng = def2.displayName + "(年度)";
                    ziDuanName = "substring(" + tableName + "." + def2.columnName + ",1,4)";
                    xuanXiangId = "countontimeopt";
                    id = idPrefix + "_gnd_" + def2.columnName;
                    insertSql += "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + id + "','"
                            + countId + "','" + ziDuanMingCheng + "','" + "$datespecialgroup$" + "','" + ziDuanName + "','" + xuanXiangId + "')" + lineBreak;
                }
            }
        }

        if (!TextUtils.isBlank(default_left_groups)) {
            default_left_groups = default_left_groups.substring(1);
        }

        deleteSql += "delete xt_count_target where count_id = '" + countId + "'" + lineBreak;
        // Returns five values per row: the four used by buildTemplate plus is_default_count, so
        // row i starts at i*5.
        findSql = "select colume_name,display_name,case when colume_type='6' then 0 else decimal_num end,table_name +'.'+colume_name,is_default_count from xt_tables_define where table_name = '" + tableName + "' ";
        findSql += "and (colume_type = '2' or colume_type = '6') and is_required_sum = '1' and is_hidden<>'1'  order by row_index ";
        strTemp = QueryUtil.query(findSql);
        String default_target_ids = "";
        for (int i = 0; i < strTemp.length / 5; i++) {
            String ziDuanName = strTemp[i * 5];
            String ziDuanMingCheng = strTemp[i * 5 + 1];
            int decimal_num = TextUtils.parseIntSafe(strTemp[i * 5 + 2]);
            String biaoNameColName = strTemp[i * 5 + 3];

            String value_type = NumberFormatUtil.toValueType(decimal_num);
            String id = idPrefix + "_t_" + ziDuanName;
            String is_default = strTemp[i * 5 + 4];
            if (is_default.equals("1")) {
                default_target_ids += "," + id;
            }
            insertSql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter)values ('" + id + "','" + countId + "','"
                    + ziDuanName + "','" + ziDuanMingCheng + "','" + value_type + "','" + biaoNameColName + "','" + "" + "')" + lineBreak;
        }
        if (!TextUtils.isBlank(default_target_ids)) {
            default_target_ids = default_target_ids.substring(1);
        }
        // 添加默认数值：记录数

        String ziDuanName = "commontargenum";
        String ziDuanMingCheng = "记录数";
        String value_type = "0";
        String biaoNameColName = tableName + ".id";
        String id = idPrefix + "_t_" + ziDuanName;
        // If any numeric target was flagged as a default, the whole list is replaced by the
        // record-count target alone; otherwise it stays empty. For example, "abc_t_a,abc_t_b"
        // becomes "abc_t_commontargenum".
        if (!TextUtils.isBlank(default_target_ids)) {
            default_target_ids = id;
        }

        insertSql += "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter,count_function)values ('" + id + "','" + countId + "','"
                + ziDuanName + "','" + ziDuanMingCheng + "','" + value_type + "','" + biaoNameColName + "','" + "" + "','distinct_count')" + lineBreak;

        deleteSql += "delete xt_count   where id = '" + countId + "'" + lineBreak;
        deleteSql += "delete xt_count_user   where count_id = '" + countId + "'" + lineBreak;
        // Unlike buildTemplate, list_id and the qx columns come from the parameters rather than
        // from an xt_list lookup.
        insertSql += "insert into xt_count (id,count_name,count_title,list_id,qx_bm_cols,qx_ry_cols,default_target_ids,default_head_group,default_left_groups,ifdefine)     values ('"
                + countId + "','" + tableName + "_count','" + define.displayName + "统计','" + countListId + "','" + listQxBM + "','" + listQxRy
                + "','" + default_target_ids + "','" + default_head_group + "','" + default_left_groups + "','1')" + lineBreak;

        deleteSql += "delete xt_count_chart_option   where count_id = '" + countId + "'" + lineBreak;

        // Copies the chart option rows whose count_id is empty, giving each copy the quoted
        // countId. Its id is countId, type and the source id joined with the SQL + operator.
        insertSql += "insert into xt_count_chart_option(id,count_id,type,name,discription,value) select '" + countId + "'+type+id,'" + countId + "',type,name,discription,value from xt_count_chart_option where count_id=''" + lineBreak;


        String modulId = idPrefix + "_countModul";

        deleteSql += "   delete  from xt_modul where id =  '" + modulId + "'" + lineBreak;
        insertSql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( '"
                + modulId + "','" + define.displayName + "统计','','/emadmin/jsp/common/count.jsp','0','','" + countId + "','0','5','','" + define.tableName + "')" + lineBreak;

        // The id ends in "_countQxzQx", so it does not match the permission id generated by
        // exportTemplate.
        id = idPrefix + "_countQxz" + "Qx";
        deleteSql += "delete from xt_qxz_qx where id = '" + id + "' and qxz_id='admin' " + lineBreak;
        insertSql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + id + "','admin','" + modulId + "','4')" + lineBreak;

        // A menu node named 综合统计 is created only when menuCode is not blank; otherwise the module
        // has no menu entry.
        if (!TextUtils.isBlank(menuCode)) {
            deleteSql += "delete from xt_menu_tree where id = '" + menuCode + "'" + lineBreak;
            insertSql += "insert into xt_menu_tree (id,name,modul_id) values('" + menuCode + "','" + "综合统计" + "','" + modulId + "')" + lineBreak;
        }

        String[] ret = new String[2];
        ret[0] = deleteSql;
        ret[1] = insertSql;
        // Deletes come first so the returned script can be run again without duplicate-key
        // inserts.
        return deleteSql + insertSql;
    }


}

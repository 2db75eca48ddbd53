/*
 * Adds to the main table's definition each sub-table column that names an upload target the main
 * table does not yet have, then rebuilds the main table's schema. Column definitions are copied
 * from the sub-table metadata, re-keyed to the main table and inserted in one batch. The metadata
 * cache is then cleared so that the schema script is built from the new definition.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

/**
 * 子表字段上传（合计）到主表：子表字段定义了上传的主表字段（upload_main_col_name）而主表还没有这个字段时，
 * 按子表字段的定义把它加到主表的表定义和表结构中
 */
public final class SubTableUploadSql {

    public static void setupSubTableUpload(String mainTable, String subTable) {
        // The query returns a flat array with three values per row: sub column, target column and
        // optional title.
        String[] rs = QueryUtil.query("select colume_name,upload_main_col_name,upload_main_col_title from xt_tables_define where table_name = '"
                + TextUtils.escapeSingleQuote(subTable) + "' and upload_main_col_name <> '' order by row_index");
        TableDefine main = TableMetaHelper.getTableInfo(mainTable);
        TableDefine sub = TableMetaHelper.getTableInfo(subTable);
        ArrayList<String> sqls = new ArrayList<>();
        // The i + 2 test drops a trailing incomplete triple.
        for (int i = 0; i + 2 < rs.length; i += 3) {
            String target = rs[i + 1].trim();
            TableDefine2 column = sub.copyColumn(rs[i].trim());
            // Skips targets the main table already has and sub columns that copyColumn cannot
            // find.
            if (main.hasColumn(target) || column == null) {
                continue;
            }
            column.id = mainTable + target;
            column.tableName = mainTable;
            column.columnName = target;
            if (!TextUtils.isBlank(rs[i + 2])) {
                column.displayName = rs[i + 2].trim();
            }
            // New columns follow the existing ones: with 10 main columns the first added gets row
            // index 11 and the second 12.
            column.rowIndex = String.valueOf(main.columns.size() + sqls.size() + 1);
            column.primary = "0";
            column.readOnly = "1";
            // 主表上的合计字段自身不再上传
            column.requiredSum = "";
            column.uploadMainColName = "";
            column.uploadMainColTitle = "";
            sqls.add(column.toInsertSql());
        }
        if (sqls.isEmpty()) {
            return;
        }
        // Order matters: the definitions are inserted, the cache is cleared so getTableInfo
        // reloads them, and only then is the schema script built and run.
        UpdateUtil.executeBatch(sqls.toArray(new String[0]));
        TableMetaHelper.clearCache();
        UpdateUtil.executeUpdate(TableMetaHelper.getTableInfo(mainTable).buildSchemaScript());
    }
}

/*
 * Defines a red-letter reversal copy: the target sub-table columns are derived from the source
 * sub-table columns, and the definition is built by BillCopyScript.buildCopy with an empty list
 * filter and 红字冲销 as both the link name and the module name.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.util.TextUtils;
import lombok.SneakyThrows;

/**
 * 红字单据（回冲）的复制定义：按来源单据生成数量金额取负的单据。
 * 来源字段中写成 -1*字段 的即取负值（BillCopyCache 以此识别红字复制），目标子表字段与来源子表字段同名。
 */
public final class BillCopySql {

    @SneakyThrows
    public static void copyBill(String sourceTable, String targetTable, String sourceCols, String targetCols,
            String sourceSubTable, String targetSubTable, String sourceSubCols) {
        String[] cols = TextUtils.splitTrimmed(sourceSubCols, ",");
        String targetSubCols = "";
        for (int i = 0; i < cols.length; i++) {
            // Strips an optional -1* prefix and any table qualifier: "-1*d.qty" gives "qty", and
            // "qty" stays whole because indexOf returns -1 and the substring starts at 0.
            String col = cols[i].startsWith("-1*") ? cols[i].substring(3) : cols[i];
            targetSubCols += (i > 0 ? "," : "") + col.substring(col.indexOf('.') + 1);
        }
        BillCopyScript.buildCopy(sourceTable, targetTable, sourceCols, targetCols, sourceSubTable, targetSubTable,
                sourceSubCols, targetSubCols, "", "红字冲销", "红字冲销");
    }
}

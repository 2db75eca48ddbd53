/*
 * Works out the next child code under an existing tree code. It finds the tree column of the
 * form's main table and that column's segment-length setting, then adds segment lengths to get the
 * length of the next level. It queries the largest stored code with that prefix and length and
 * appends the next number, padded to the last segment's width.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.TextUtils;
import lombok.SneakyThrows;

public final class CodeNumbering {
    @SneakyThrows
    public static String nextCode(BillForm form, String code) {
        String tableId = form.mainArea.tableName;
        TableDefine table = TableMetaHelper.getTableInfo(tableId);
        TableDefine2 treeField = table.findSpecialColumn();
        BillAreaOption treeOption = OptionSourceService.getSource(treeField.itemOptionSourceId);

        // 找出下一级编码的总长度
        int index = 0;
        int partLength = Integer.parseInt(treeOption.segmentLengths[index]);
        // Keeps adding segments until the total is longer than the code; with segments 3,3,3 and a
        // 3-character code, the target length becomes 6.
        while (partLength <= code.length()) {
            index++;
            if (index >= treeOption.segmentLengths.length) {
                // Reached when the code already fills every configured segment, so no deeper level
                // exists.
                throw new LFException("您下级的层次设置超过了系统允许的范围，不能再设置下级！");
            }
            partLength += Integer.parseInt(treeOption.segmentLengths[index]);
        }

        String sql = "select max(" + treeField.columnName + ") from " + treeField.tableName
                + " where  " + treeField.columnName + " like '" + code.replace("'", "''") + "%'"
                + " and len(" + treeField.columnName + ") =  " + Integer.toString(partLength);
        String[] r = QueryUtil.query(sql);
        if ((r.length == 0) || (r == null) || (TextUtils.isBlank(r[0]))) {
            // No existing child at this level, so numbering starts at 1.
            return code + TextUtils.padNumber(Integer.parseInt(treeOption.segmentLengths[index]), 1);
        }
        // Takes the last segment of the largest code and adds one; with "001004", length 6 and
        // segment width 3, "004" gives 5.
        int next = TextUtils.parseIntSafe(r[0].substring(partLength - Integer.parseInt(treeOption.segmentLengths[index]))) + 1;
        return code + TextUtils.padNumber(Integer.parseInt(treeOption.segmentLengths[index]), next);
    }
}

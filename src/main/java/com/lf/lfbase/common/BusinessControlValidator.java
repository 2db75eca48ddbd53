/*
 * Enforces switch-driven required-field rules on a submitted bill. Rules are read from
 * xt_business_special_control into a static array. For each rule whose module matches the main or
 * detail table name, a posted switch equal to "1" makes every listed input mandatory. validate
 * checks the main area first and then each detail area row by row, and the first missing input
 * throws the rule's message unchecked. The array is reloaded on every check unless
 * AppConfig.statusFlag is "1"; in that case it loads once and stays until clearCache.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public final class BusinessControlValidator {
    /**
     * Shared rule cache, where null means not loaded; both check methods load it while holding the
     * class lock.
     */
    private static BusinessControl[] controls = null;

    /**
     * Makes the next check reload from the table; this only matters when statusFlag is "1", since
     * otherwise every check reloads anyway.
     */
    public static void clearCache() {
        controls = null;
    }

    // 加载规则
    private static void loadControls() {
        // Expects five columns per row in this order: an unused first column, module, switch
        // field, comma list of required inputs, error message.
        String querySql = "select * from xt_business_special_control ";
        String[] row = null;
        // One scratch buffer serves every row; formatRs copies values out of it and keeps no
        // reference to the buffer itself.
        row = new String[5];
        // QueryUtil.query returns all rows flattened, so rule i uses indexes i*5 to i*5+4; for
        // example, 15 values give 3 rules, and 17 would still give 3.
        String[] allRows = QueryUtil.query(querySql);
        controls = new BusinessControl[allRows.length / 5];

        for (int i = 0; i < allRows.length / 5; i++) {
            for (int j = 0; j < 5; j++) {
                row[j] = allRows[i * 5 + j];
            }
            controls[i] = new BusinessControl();
            formatRs(row, controls[i]);
        }
    }

    private static void formatRs(String[] row, BusinessControl businessControl) {
        // Never true for the five-slot buffer from loadControls; a shorter array would leave the
        // rule's fields null.
        if (row.length < 5) {
            return;
        }

        row[0].trim();
        businessControl.moduleName = row[1].trim();
        businessControl.paramName = row[2].trim();
        // Splits the comma list into trimmed input names, so "amount, payer" gives two names.
        businessControl.requiredParams = TextUtils.splitTrimmed(row[3], ",");
        businessControl.errorMessage = row[4].trim();
    }

    // 检查规则
    private synchronized static void checkControls(BillForm billForm, HttpServletRequest request) {
        try {
            // Unless statusFlag is "1", rules are reread on every call, so table edits apply at
            // once.
            if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
                loadControls();
            } else {
                if (controls == null)
                    loadControls();
            }

            // 取表名
            String tableName = billForm.mainArea.tableName;
            // A bill without a main table name matches no rule, so its main area passes.
            if (TextUtils.isBlank(tableName)) {
                return;
            }
            tableName = tableName.trim();

            for (int i = 0; controls != null && i < controls.length; i++) {
                if (!controls[i].moduleName.equalsIgnoreCase(tableName)) {
                    continue;
                }

                // 获取开关参数
                String param = request.getParameter(controls[i].paramName);
                // The rule applies only when the switch is posted as "1" (case ignored); a
                // missing, blank or other value skips it.
                if (TextUtils.isBlank(param)) {
                    continue;
                }
                if (!param.equalsIgnoreCase("1")) {
                    continue;
                }

                // 生效，检查各必要项目
                String[] params = controls[i].requiredParams;
                for (int j = 0; params != null && j < params.length; j++) {
                    String value = request.getParameter(params[j]);
                    // An input counts as missing when it is blank or exactly "0", so a zero value
                    // fails the same way as an empty one.
                    if (TextUtils.isBlank(value) || value.equalsIgnoreCase("0")) {
                        throw new Exception(controls[i].errorMessage);
                    }
                }
            }
        } catch (Throwable e) {
            // Rethrows the original exception, unwrapped, so callers receive the rule's message as
            // is.
            throw sneakyThrow(e);
        }
    }

    /**
     * Entry point for bill validation; a normal return means every matching rule passed in the
     * main area and in every detail area.
     */
    public static void validate(BillForm billForm, HttpServletRequest request) {
        checkControls(billForm, request);
        if (billForm.subAreas != null) {
            for (int i = 0; i < billForm.subAreas.length; i++) {
                validateSubarea(billForm.subAreas[i], request);
            }
        }
    }

    private synchronized static void validateSubarea(SubBillArea subArea, HttpServletRequest request) {
        try {
            if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
                loadControls();
            } else {
                if (controls == null)
                    loadControls();
            }

            // 取表名
            String tableName = subArea.tableName;
            if (TextUtils.isBlank(tableName)) {
                return;
            }
            tableName = tableName.trim();

            // 取明细行数
            int maxCount = 0;
            // The client posts the detail row count as _subarea_<areaId>_maxcount; if parseIntSafe
            // yields zero or less, no rows are checked.
            String maxCountStr = request.getParameter("_subarea_" + subArea.areaId + "_maxcount");
            maxCount = TextUtils.parseIntSafe(maxCountStr);
            if (maxCount <= 0) {
                return;
            }

            for (int i = 0; controls != null && i < controls.length; i++) {
                if (!controls[i].moduleName.equalsIgnoreCase(tableName)) {
                    continue;
                }

                // 检查每一行
                for (int j = 0; j < maxCount; j++) {
                    // Messages number rows from 1 while field suffixes count from 0, so row index
                    // 2 is reported as "第3行: ".
                    String prefix = "第" + Integer.toString(j + 1) + "行: ";

                    // Detail fields are named _subarea_<areaId>_<field>_<row>; for area 5, switch
                    // flag and row 0, this reads _subarea_5_flag_0.
                    String param = request.getParameter("_subarea_" + subArea.areaId + "_" + controls[i].paramName + "_" + Integer.toString(j));
                    if (TextUtils.isBlank(param)) {
                        continue;
                    }
                    if (!param.equalsIgnoreCase("1")) {
                        continue;
                    }

                    // 生效，检查各必要项目
                    String[] params = controls[i].requiredParams;
                    for (int k = 0; params != null && k < params.length; k++) {
                        // Required inputs use the same row suffix, so a switch only affects inputs
                        // on its own row.
                        String value = request.getParameter("_subarea_" + subArea.areaId + "_" + params[k] + "_" + Integer.toString(j));
                        if (TextUtils.isBlank(value) || value.equalsIgnoreCase("0")) {
                            throw new Exception(prefix + controls[i].errorMessage);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // 原样抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable passes through unchanged; the
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

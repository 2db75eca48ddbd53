/*
 * Builds cross-tab statistics from a CountConfig. buildSqlArrays combines the config's query
 * fragments with each target's SQL and runs up to four queries. buildStatResult pivots the flat
 * result rows into a grid of group columns followed by one block of target values per head column.
 * Head columns are kept as key/label pairs ending with the pair ("", "未录入"), which collects rows
 * whose head value is blank. buildSqlArrays writes sqlText onto targets, and buildStatResult
 * writes extraLabels or extraKeys onto the head group, so both methods change the config they are
 * given.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 统计工具类
 */
public final class StatTableBuilder {

    /**
     * Result slots: [0], [1] and [2] are the totals queries and are filled only when needsCalc is
     * set; [3] is the main query. groups is read by fixed index: 0 with 2 and 3 form the main
     * inner query, 5/6, 7/8 and 9/10 form the three totals inner queries, 1 is the shared filter
     * that follows the table list, and 4 starts every outer select.
     */
    private static String[][] buildSqlArrays(String m, CountConfig countConf, ListPageBuilder conf, HttpServletRequest req) {
        try {
            String[] groups = countConf.buildQueries();

            if (groups == null) {
                throw new Exception("生成的统计sql语句有错！统计分组定义不正确！");
            }

            // accessTable is placed right after " from " in every inner query and in every hb/tb
            // subquery.
            String accessTable = TableDefine.buildJoinCondition(conf.listModule, conf.tableNames);

            // Called before the target arrays are read below.
            countConf.classifyTargets();

            // m is a caller-supplied extra condition, added only when it is not blank.
            if (!TextUtils.isBlank(m)) {
                groups[1] += " and " + m;
            }

            if (!TextUtils.isBlank(m)) {
                groups[1] += " and " + m;
            }

            // The permission and relation filters go into groups[1], so all inner queries and
            // every hb/tb subquery share the same row restriction.
            groups[1] += " and "
                    + PermissionChecker.buildDataFilterFromRequest(countConf.qxBmCols, countConf.qxRyCols, countConf.groupIds,
                            countConf.defaultHeadIds, req, conf.tableNames[0]);

            groups[1] += " and " + ListSqlBuilder.buildRelationFilter(conf.tableNames[0], req);

            // The four select lists are grown in parallel with identical column order, so one
            // outer select list can sit on top of any of the three totals queries.
            String str_select_pt = groups[0];
            String str_select_pt_1 = groups[5];
            String str_select_pt_2 = groups[7];
            String str_select_pt_3 = groups[9];

            // Each selected target adds one column aliased by its title. A pt target selects its
            // own aggregate; any other type selects a placeholder 0, because its real value is
            // computed in the outer select.
            for (int i = 0; i < countConf.selectedTargets.length; i++) {
                if (countConf.selectedTargets[i].type.equalsIgnoreCase("pt")) {
                    str_select_pt += "," + countConf.selectedTargets[i].buildSelectItem() + " " + countConf.selectedTargets[i].title;
                    str_select_pt_1 += "," + countConf.selectedTargets[i].buildSelectItem() + " " + countConf.selectedTargets[i].title;

                    str_select_pt_2 += "," + countConf.selectedTargets[i].buildSelectItem() + " " + countConf.selectedTargets[i].title;
                    str_select_pt_3 += "," + countConf.selectedTargets[i].buildSelectItem() + " " + countConf.selectedTargets[i].title;
                } else {
                    str_select_pt += ",0 " + countConf.selectedTargets[i].title;
                    str_select_pt_1 += ",0 " + countConf.selectedTargets[i].title;

                    str_select_pt_2 += ",0 " + countConf.selectedTargets[i].title;
                    str_select_pt_3 += ",0 " + countConf.selectedTargets[i].title;
                }

            }
            // calcBaseTargets come after the selected targets. Their sqlText is set to their
            // title, so js formulas can reference them as columns of the inner result.
            for (int i = 0; i < countConf.calcBaseTargets.length; i++) {
                str_select_pt += "," + countConf.calcBaseTargets[i].buildSelectItem() + " " + countConf.calcBaseTargets[i].title;
                countConf.calcBaseTargets[i].sqlText = countConf.calcBaseTargets[i].title;

                str_select_pt_1 += "," + countConf.calcBaseTargets[i].buildSelectItem() + " " + countConf.calcBaseTargets[i].title;

                str_select_pt_2 += "," + countConf.calcBaseTargets[i].buildSelectItem() + " " + countConf.calcBaseTargets[i].title;
                str_select_pt_3 += "," + countConf.calcBaseTargets[i].buildSelectItem() + " " + countConf.calcBaseTargets[i].title;
                countConf.calcBaseTargets[i].sqlText = countConf.calcBaseTargets[i].title;
            }

            // Each inner query is its select list plus accessTable plus the shared filter plus
            // that query's own tail. Both outer select lists start from groups[4].
            String str_noead = str_select_pt + " from " + accessTable + groups[1] + groups[2] + groups[3];
            String str_nohaead_js = str_select_pt_1 + " from " + accessTable + groups[1] + groups[6];
            String str_noead_js = str_select_pt_2 + " from " + accessTable + groups[1] + groups[8];
            String str_hasead_js = str_select_pt_3 + " from " + accessTable + groups[1] + groups[10];
            String str_hasead = groups[4];
            String str_ihasead_js = groups[4];

            // This pass fills sqlText, which the outer select uses for each target. A pt target
            // refers to its inner column by title; hb and tb targets become scalar subqueries that
            // repeat the target's aggregate under the same tables and filters.
            for (int i = 0; i < countConf.selectedTargets.length; i++) {
                // 拼装指标计算SQL语句
                if (countConf.selectedTargets[i].type.equalsIgnoreCase("pt")) {
                    countConf.selectedTargets[i].sqlText = countConf.selectedTargets[i].title;
                } else if (countConf.selectedTargets[i].type.equalsIgnoreCase("hb")) {
                    // An hb target needs a time group: when timeGroup is blank, an Exception
                    // naming the target's unit is thrown and rethrown by the catch below.
                    String hb_sql = "select " + countConf.selectedTargets[i].buildSelectItem() + " from " + accessTable + groups[1];
                    if (TextUtils.isBlank(countConf.timeGroup)) {
                        throw new Exception(countConf.selectedTargets[i].unit + "是环比型指标，在分组中必须至少选择一个年季月旬的分组。");
                    }
                    // Each timeGroup level adds one comparison per level from nd down to itself.
                    // nd adds one, jd adds two (nd, jd), yf adds two (nd, yf) and xun adds three
                    // (nd, yf, xun). Each comparison checks a database function, given a level
                    // letter and the cached columns, against that group's table.column.
                    if (countConf.timeGroup.equalsIgnoreCase("nd")) {

                        hb_sql += " and dbo.get_pre_year('y'," + countConf.ndGroup.getCacheColumn() + ",'','','')="
                                + countConf.ndGroup.tableName + "." + countConf.ndGroup.columnName;
                    } else if (countConf.timeGroup.equalsIgnoreCase("jd")) {

                        hb_sql += " and dbo.get_pre_year('q'," + countConf.ndGroup.getCacheColumn() + ","
                                + countConf.jdGroup.getCacheColumn() + ",'','')=" + countConf.ndGroup.tableName + "."
                                + countConf.ndGroup.columnName;
                        hb_sql += " and dbo.get_pre_quarter('q'," + countConf.ndGroup.getCacheColumn() + ","
                                + countConf.jdGroup.getCacheColumn() + ",'','')=" + countConf.jdGroup.tableName + "."
                                + countConf.jdGroup.columnName;
                    } else if (countConf.timeGroup.equalsIgnoreCase("yf")) {
                        hb_sql += " and dbo.get_pre_year('m'," + countConf.ndGroup.getCacheColumn() + ",''," + countConf.yfGroup.getCacheColumn()
                                + ",'')=" + countConf.ndGroup.tableName + "." + countConf.ndGroup.columnName;
                        hb_sql += " and dbo.get_pre_month('m'," + countConf.ndGroup.getCacheColumn() + ",'',"
                                + countConf.yfGroup.getCacheColumn() + ",'')=" + countConf.yfGroup.tableName + "."
                                + countConf.yfGroup.columnName;
                    } else if (countConf.timeGroup.equalsIgnoreCase("xun")) {
                        hb_sql += " and dbo.get_pre_year('x'," + countConf.ndGroup.getCacheColumn() + ",''," + countConf.yfGroup.getCacheColumn()
                                + "," + countConf.xunGroup.getCacheColumn() + ")=" + countConf.ndGroup.tableName + "."
                                + countConf.ndGroup.columnName;
                        hb_sql += " and dbo.get_pre_month('x'," + countConf.ndGroup.getCacheColumn() + ",'',"
                                + countConf.yfGroup.getCacheColumn() + "," + countConf.xunGroup.getCacheColumn() + ")="
                                + countConf.yfGroup.tableName + "." + countConf.yfGroup.columnName;
                        hb_sql += " and dbo.get_pre_xun('x'," + countConf.ndGroup.getCacheColumn() + ",'',"
                                + countConf.yfGroup.getCacheColumn() + "," + countConf.xunGroup.getCacheColumn() + ")="
                                + countConf.xunGroup.tableName + "." + countConf.xunGroup.columnName;
                    }

                    // 若在分组中存在非时间分组，则其它指标中也要存在相同的分组
                    for (int iGrp = 0; iGrp < countConf.selectedGroups.length; iGrp++) {
                        // A group is pinned with getAssignClause only when its timeUnit is not one
                        // of the levels already compared above. With timeGroup "jd", groups with
                        // timeUnit nd or jd are skipped, while a yf or non-time group is pinned.
                        if (countConf.timeGroup.equalsIgnoreCase("nd") && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("nd")) {
                            hb_sql += " and " + countConf.selectedGroups[iGrp].getAssignClause();
                        } else if (countConf.timeGroup.equalsIgnoreCase("jd") && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("nd")
                                && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("jd")) {
                            hb_sql += " and " + countConf.selectedGroups[iGrp].getAssignClause();
                        } else if (countConf.timeGroup.equalsIgnoreCase("yf") && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("nd")
                                && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("jd")
                                && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("yf")) {
                            hb_sql += " and " + countConf.selectedGroups[iGrp].getAssignClause();
                        } else if (countConf.timeGroup.equalsIgnoreCase("xun") && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("nd")
                                && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("jd")
                                && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("yf")
                                && !countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("xun")) {
                            hb_sql += " and " + countConf.selectedGroups[iGrp].getAssignClause();
                        }
                    }

                    // The head group, when present, follows the same skip rule as the selected
                    // groups.
                    if (countConf.headGroup != null) {
                        if (countConf.timeGroup.equalsIgnoreCase("nd") && !countConf.headGroup.timeUnit.equalsIgnoreCase("nd")) {
                            hb_sql += " and " + countConf.headGroup.getAssignClause();
                        } else if (countConf.timeGroup.equalsIgnoreCase("jd") && !countConf.headGroup.timeUnit.equalsIgnoreCase("nd")
                                && !countConf.headGroup.timeUnit.equalsIgnoreCase("jd")) {
                            hb_sql += " and " + countConf.headGroup.getAssignClause();
                        } else if (countConf.timeGroup.equalsIgnoreCase("yf") && !countConf.headGroup.timeUnit.equalsIgnoreCase("nd")
                                && !countConf.headGroup.timeUnit.equalsIgnoreCase("jd")
                                && !countConf.headGroup.timeUnit.equalsIgnoreCase("yf")) {
                            hb_sql += " and " + countConf.headGroup.getAssignClause();
                        } else if (countConf.timeGroup.equalsIgnoreCase("xun") && !countConf.headGroup.timeUnit.equalsIgnoreCase("nd")
                                && !countConf.headGroup.timeUnit.equalsIgnoreCase("jd")
                                && !countConf.headGroup.timeUnit.equalsIgnoreCase("yf")
                                && !countConf.headGroup.timeUnit.equalsIgnoreCase("xun")) {
                            hb_sql += " and " + countConf.headGroup.getAssignClause();
                        }
                    }

                    // The subquery text appears twice so that a null result turns into 0.
                    countConf.selectedTargets[i].sqlText = "(case when (" + hb_sql + ") is null then 0 else (" + hb_sql + ") end)";

                } else if (countConf.selectedTargets[i].type.equalsIgnoreCase("tb")) {
                    // A tb target requires a nd group: when findNdGroup returns null, an Exception
                    // naming the target's unit is thrown.
                    CountGroup ndGroup = countConf.findNdGroup();
                    String tb_sql = "select " + countConf.selectedTargets[i].buildSelectItem() + " from " + accessTable + groups[1];
                    if (ndGroup == null) {
                        throw new Exception(countConf.selectedTargets[i].unit + "是同比型指标，在分组中必须选择年度分组。");
                    }
                    // Only the nd level is compared. Every other selected group, and the head
                    // group unless it is nd, is pinned with getAssignClauseStrict.
                    tb_sql += " and dbo.get_pre_year('y'," + countConf.ndGroup.getCacheColumn() + ",'','','')=" + countConf.ndGroup.tableName
                            + "." + countConf.ndGroup.columnName;
                    for (int iGrp = 0; iGrp < countConf.selectedGroups.length; iGrp++) {
                        if (!countConf.selectedGroups[iGrp].timeUnit.equalsIgnoreCase("nd")) {
                            tb_sql += " and " + countConf.selectedGroups[iGrp].getAssignClauseStrict();
                        }
                    }
                    if (countConf.headGroup != null) {
                        if (!countConf.headGroup.timeUnit.equalsIgnoreCase("nd")) {
                            tb_sql += " and " + countConf.headGroup.getAssignClauseStrict();
                        }
                    }

                    countConf.selectedTargets[i].sqlText = "(case when (" + tb_sql + ") is null then 0 else (" + tb_sql + ") end)";
                }
            }

            // Builds the outer select lists: str_hasead for the main query, and str_ihasead_js
            // shared by all three totals queries. Targets are appended in selectedTargets order,
            // so the outer columns line up with the inner ones.
            for (int i = 0; i < countConf.selectedTargets.length; i++) {
                if (countConf.selectedTargets[i].type.equalsIgnoreCase("js")) {

                    // Each "[childTitle]" is replaced by "(child sqlText)". For example,
                    // "[a]/[b]", where a is pt and b is hb, becomes "(a)/((case when ...))". This
                    // works because the pass above has already set every child's sqlText.
                    String c = countConf.selectedTargets[i].expression;
                    for (int iRef = 0; iRef < countConf.selectedTargets[i].children.length; iRef++) {
                        c = TextUtils.replaceAllOccurrences(c, "[" + countConf.selectedTargets[i].children[iRef].title + "]",
                                "(" + countConf.selectedTargets[i].children[iRef].sqlText + ")");
                    }
                    str_hasead += ",(" + c + ")";
                    // 判断是否存在环比对比指标，如果存在则不求合（避免重复统计）
                    if (countConf.selectedTargets[i].hasRatioChild()) {
                        str_ihasead_js += ",0";
                    } else {
                        str_ihasead_js += ",(" + c + ")";
                    }

                } else {
                    // A non-js target uses its sqlText in the main list; an hb target puts 0 in
                    // the totals list instead.
                    str_hasead += "," + countConf.selectedTargets[i].sqlText;
                    if (!countConf.selectedTargets[i].type.equalsIgnoreCase("hb")) {
                        str_ihasead_js += "," + countConf.selectedTargets[i].sqlText;
                    } else {
                        str_ihasead_js += ",0";
                    }
                }

            }

            // Each outer query reads its inner query as a derived table, so the outer columns see
            // the inner aliases named by target titles.
            String strSqlPrototype = str_hasead + " from (" + str_noead + ") as #tttcount";
            String strSqlPrototype_1 = str_ihasead_js + " from (" + str_nohaead_js + ") as #tttcount";
            String strSqlPrototype_2 = str_ihasead_js + " from (" + str_noead_js + ") as #tttcount";
            String strSqlPrototype_3 = str_ihasead_js + " from (" + str_hasead_js + ") as #tttcount";

            // When needsCalc is false, slots 0 to 2 stay null and only the main query runs.
            String[][] strResult = new String[4][];
            if (countConf.needsCalc) {
                strResult[0] = QueryUtil.query(strSqlPrototype_1);
            }
            if (countConf.needsCalc) {
                strResult[1] = QueryUtil.query(strSqlPrototype_2);
            }
            if (countConf.needsCalc) {
                strResult[2] = QueryUtil.query(strSqlPrototype_3);
            }
            strResult[3] = QueryUtil.query(strSqlPrototype);

            return strResult;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // 不包装地重新抛出任意异常（包括受检异常）
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable escape without a throws clause. The
        // RuntimeException return type exists only so callers can write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Returns null when the main query has no rows, or when there are no groups, no targets or no
     * head columns. Otherwise slot [3] is the body grid, and [0], [1] and [2] hold the overall
     * totals, the per-row totals and the per-column totals; these three are null when needsCalc is
     * false.
     */
    public static String[][] buildStatResult(String m, CountConfig countConf, ListPageBuilder conf, HttpServletRequest req) {
        // headGroup must be non-null; its groupType is dereferenced straight away.
        CountGroup aGroup = countConf.headGroup;

        // 若存在控制参数“统计表格列数”，则以此限制表头的列数
        int i_max_head_col_count = TextUtils.parseIntSafe(PreferenceUtil.getPreferenceValue("max_count_head_cols"));

        // 按分析项目，则要找到选择的列，否则按分组的选择项目个数
        // 生成新统计单位下的所有列
        String[] headArr = null;
        // countontimeopt and dateopt heads start empty; their columns are taken later from the
        // query data by buildHeadOptions.
        if (aGroup.groupType.equalsIgnoreCase("countontimeopt") || aGroup.groupType.equalsIgnoreCase("dateopt")) {
            headArr = new String[0];
        } else {
            // Keys and labels are interleaved as pairs. For example, keys {"1","2"} with labels
            // {"A","B"} give {"1","A","2","B"}.
            if (aGroup.groupType.equalsIgnoreCase("gmopt")) {
                headArr = new String[aGroup.keys.length * 2];
                for (int i = 0; i < aGroup.keys.length; i++) {
                    headArr[i * 2] = aGroup.keys[i];
                    headArr[i * 2 + 1] = aGroup.keyLabels[i];
                }
            } else {
                // Other head types load key/label pairs from their option source, restricted by
                // filterValue when one is set.
                if (!TextUtils.isBlank(aGroup.filterValue)) {
                    headArr = OptionSourceService.getOptionValues(aGroup.groupType, aGroup.filterValue);
                } else {
                    headArr = OptionSourceService.getOptionItems(aGroup.groupType);
                }
                // When there are more pairs than the limit, the head becomes a single warning
                // string. With the trailing pair added below it has 3 entries, which makes cols 1.
                if (headArr.length / 2 > i_max_head_col_count) {
                    String[] warnHead = new String[1];
                    warnHead[0] = aGroup.label + "的分析项目超过了最大限度" + Integer.toString(i_max_head_col_count)
                            + "个，请通过筛选，取部分项目进行分析！";
                    headArr = warnHead;
                }
            }

            // Appends the pair ("", "未录入") so rows with a blank head value get their own column.
            String[] tmphHeadArr = new String[headArr.length + 2];
            for (int i = 0; i < headArr.length; i++) {
                tmphHeadArr[i] = headArr[i];
            }
            tmphHeadArr[headArr.length] = "";
            tmphHeadArr[headArr.length + 1] = "未录入";

            headArr = tmphHeadArr;
        }

        // Later steps may replace extraLabels, or set extraKeys, once the data is known.
        countConf.headGroup.extraLabels = headArr;

        // Slots in order: first totals query, per-row totals, per-column totals, main rows.
        String[] head_msf = buildSqlArrays(m, countConf, conf, req)[0];
        String[] min_pt_arr = buildSqlArrays(m, countConf, conf, req)[1];
        String[] sTotalPt = buildSqlArrays(m, countConf, conf, req)[2];
        String[] total_pt_arr = buildSqlArrays(m, countConf, conf, req)[3];

        // Every result row has topArrLen cells: the group values, then the head value at offset
        // topGrpLen, then one value per target. For example, 2 groups and 3 targets give 6 cells
        // per row, with the head value at index 2.
        if (total_pt_arr != null && total_pt_arr.length > 0) {
            int topGrpLen = countConf.selectedGroups.length;
            int topHeadLen = countConf.selectedTargets.length;
            int topArrLen = topGrpLen + 1 + topHeadLen;

            // For time-based heads, the columns are the non-blank head values found in the rows,
            // and they are stored as extraKeys.
            if (countConf.headGroup.groupType.equalsIgnoreCase("countontimeopt")
                    || countConf.headGroup.groupType.equalsIgnoreCase("dateopt")) {
                headArr = buildHeadOptions(total_pt_arr, topGrpLen, topArrLen);
                countConf.headGroup.extraKeys = headArr;
            } else {
                // When the option source has an itemSourceId and sortFlag "1", head pairs whose
                // key matches no row's head value are dropped and the order is kept. The trailing
                // pair is left out of the scan by the "- 2" bound and added back afterwards.
                BillAreaOption dw_option = OptionSourceService.getSource(countConf.headGroup.groupType);

                if (dw_option != null && dw_option.itemSourceId.length() > 0) {
                    if (dw_option.sortFlag.equals("1")) {
                        ArrayList hedlist = new ArrayList();
                        for (int i = 0; i < headArr.length - 2; i = i + 2) {
                            boolean emptycol = true;
                            // The match is case-insensitive and ignores rows with a blank head
                            // value.
                            for (int ihttt = 0; ihttt < total_pt_arr.length / topArrLen; ihttt++) {
                                if (!TextUtils.isBlank(total_pt_arr[ihttt * topArrLen + topGrpLen])) {
                                    if (total_pt_arr[ihttt * topArrLen + topGrpLen].equalsIgnoreCase(headArr[i])) {
                                        emptycol = false;
                                        break;
                                    }
                                }
                            }
                            if (!emptycol) {
                                hedlist.add(headArr[i]);
                            }

                            if (!emptycol) {
                                hedlist.add(headArr[i + 1]);
                            }
                        }

                        String[] wlHead = (String[]) hedlist.toArray(new String[hedlist.size()]);

                        String[] newHead = new String[hedlist.size() + 2];
                        System.arraycopy(wlHead, 0, newHead, 0, wlHead.length);

                        newHead[wlHead.length] = "";
                        newHead[wlHead.length + 1] = "未录入";

                        headArr = newHead;
                        countConf.headGroup.extraLabels = headArr;

                    }
                }
            }

            // If no row has a blank head value, the trailing ("", "未录入") pair is removed so no
            // empty column is shown. The trimmed array goes to extraKeys or extraLabels to match
            // where the head was stored.
            boolean has_empty_col = false;
            for (int ihttt = 0; ihttt < total_pt_arr.length / topArrLen; ihttt++) {
                if (TextUtils.isBlank(total_pt_arr[ihttt * topArrLen + topGrpLen])) {
                    has_empty_col = true;
                    break;
                }
            }

            if (!has_empty_col) {
                String[] head_no_empty = new String[headArr.length - 2];
                System.arraycopy(headArr, 0, head_no_empty, 0, headArr.length - 2);
                headArr = head_no_empty;

                if (countConf.headGroup.groupType.equalsIgnoreCase("countontimeopt")
                        || countConf.headGroup.groupType.equalsIgnoreCase("dateopt")) {
                    countConf.headGroup.extraKeys = headArr;
                } else {
                    countConf.headGroup.extraLabels = headArr;
                }
            }

            // Integer division by 2. A 1-entry warning head whose trailing pair was removed gives
            // cols 0, and the method then returns null.
            int cols = headArr.length / 2;

            // ********生成结果指标
            if (total_pt_arr != null && total_pt_arr.length > 0) {
                // If any of these counts is zero, the method falls through to return null.
                if (topGrpLen > 0 && topHeadLen > 0 && cols > 0) {
                    // datamap keys are "row-col": row is a 1-based counter that increases whenever
                    // the group values change from the previous matched row, and col is the index
                    // of the head pair. For example, rows (A,x), (A,y), (B,x) with head keys x, y
                    // give keys 1-0, 1-1 and 2-0. The same groups reappearing after a different
                    // group start a new row.
                    CaseInsensitiveMap datamap = new CaseInsensitiveMap();
                    int count = 0;
                    ArrayList rowArr = new ArrayList();
                    String bzhStr = "";

                    for (int iTp = 0; iTp < total_pt_arr.length / topArrLen; iTp++) {
                        for (int iCol = 0; iCol < headArr.length / 2; iCol++) {
                            // A row goes to the first head pair whose key matches its head value;
                            // a row that matches no key is dropped.
                            if (total_pt_arr[iTp * topArrLen + topGrpLen].equalsIgnoreCase(headArr[iCol * 2])) {
                                String thisGrpTmp = "";
                                String[] grpArr = new String[topGrpLen];
                                for (int iGc = 0; iGc < topGrpLen; iGc++) {
                                    grpArr[iGc] = total_pt_arr[iTp * topArrLen + iGc];
                                    thisGrpTmp += total_pt_arr[iTp * topArrLen + iGc];
                                }

                                // rowArr.size() == 0 forces the first matched row to start a grid
                                // row even when its concatenated group values are empty, which
                                // equals the initial bzhStr.
                                if (!thisGrpTmp.equalsIgnoreCase(bzhStr) || rowArr.size() == 0) {
                                    rowArr.add(grpArr);

                                    bzhStr = thisGrpTmp;
                                    count++;

                                }
                                String data_key = Integer.toString(count) + "-" + Integer.toString(iCol);
                                String[] pt_data = new String[topHeadLen];
                                for (int iPt = 0; iPt < topHeadLen; iPt++) {
                                    pt_data[iPt] = total_pt_arr[iTp * topArrLen + topGrpLen + 1 + iPt];
                                }
                                datamap.put(data_key, pt_data);
                                break;
                            }
                        }
                    }

                    // 生成最终存放所有数据的数组
                    // 每行的列数 是分组的列数+指标数*归并项目数量（表体的列数）
                    int total_col = topGrpLen + topHeadLen * cols;

                    // Each grid row has total_col cells. For example, 2 groups, 3 targets and 4
                    // head columns give 2 + 3 * 4 = 14 cells.
                    String[] all_pt_arr = new String[rowArr.size() * total_col];

                    // total_2 holds topHeadLen per-row total values for each grid row, in row
                    // order.
                    String[] total_2 = new String[rowArr.size() * topHeadLen];

                    int totalpt = 0;

                    // 将分组列写入总数组
                    for (int iMsf = 0; iMsf < rowArr.size(); iMsf++) {
                        // 设置前面分组列
                        String[] aGArr = (String[]) rowArr.get(iMsf);
                        // The group cells come first in each grid row; the target blocks for each
                        // head column follow.
                        for (int i = 0; i < topGrpLen; i++) {
                            all_pt_arr[iMsf * total_col + i] = aGArr[i];

                        }


                        // 查找合计的值
                        if (countConf.needsCalc) {
                            // Searches the per-row totals in steps of topArrLen for the row whose
                            // leading cells equal this row's group values. imin_j then points at
                            // that row's first cell.
                            int imin_j = 0;
                            int findMin = 0;
                            while (findMin == 0 && imin_j < min_pt_arr.length) {
                                findMin = 1;
                                for (int iMsf_j = 0; iMsf_j < aGArr.length; iMsf_j++) {
                                    if (!min_pt_arr[imin_j + iMsf_j].equalsIgnoreCase(aGArr[iMsf_j])) {
                                        findMin = 0;
                                    }
                                }

                                if (findMin == 0) {
                                    imin_j += (topArrLen);
                                }
                            }

                            // Copies that totals row's target values, found after its group cells
                            // and its head cell.
                            for (int iMs = 0; iMs < topHeadLen; iMs++) { // 遍历所有指标
                                total_2[totalpt] = min_pt_arr[imin_j + topGrpLen + 1 + iMs];
                                totalpt += 1;
                            }
                        }

                        // Keys use iMsf + 1 because count was incremented before its first use. A
                        // group/head combination that has no result row is filled with "0" for
                        // every target.
                        for (int iMs = 0; iMs < cols; iMs++) { // 遍历所有分析列
                            String data_key = Integer.toString(iMsf + 1) + "-" + Integer.toString(iMs);
                            String[] aArr = (String[]) datamap.get(data_key);
                            if (aArr != null && aArr.length > 0) {
                                for (int i = 0; i < aArr.length; i++) {
                                    all_pt_arr[iMsf * total_col + topGrpLen + iMs * topHeadLen + i] = aArr[i];
                                }
                            } else {
                                for (int i = 0; i < topHeadLen; i++) { // 无数据的列都写入0
                                    all_pt_arr[iMsf * total_col + topGrpLen + iMs * topHeadLen + i] = "0";
                                }
                            }

                        }

                    }

                    String[] topmsf = null;
                    String[] topheadArr3 = null;

                    if (countConf.needsCalc) {

                        // topmsf takes every cell of the first totals result after its group and
                        // head cells, one per target.
                        topmsf = new String[topHeadLen];

                        topheadArr3 = new String[topHeadLen * (headArr.length / 2)];

                        int iTldgx = 0;
                        for (int iTop = topGrpLen + 1; iTop < head_msf.length; iTop++) {
                            topmsf[iTldgx] = head_msf[iTop];
                            iTldgx++;
                        }

                        // For each head pair, the matching rows in the per-column totals supply
                        // that column's block of target values. A column with no match keeps null
                        // entries.
                        for (int iTop = 0; iTop < headArr.length; iTop += 2) {
                            for (int itMsf = 0; itMsf < sTotalPt.length; itMsf += topArrLen) {
                                if (headArr[iTop].equalsIgnoreCase(sTotalPt[itMsf + countConf.selectedGroups.length])) {
                                    for (int iCyb = 0; iCyb < topHeadLen; iCyb++) {
                                        topheadArr3[(iTop / 2) * topHeadLen + iCyb] = sTotalPt[itMsf + countConf.selectedGroups.length + 1
                                                + iCyb];
                                    }
                                }
                            }

                        }

                    }

                    // The slot layout matches the method description; when needsCalc is false only
                    // the grid is set.
                    String[][] retStr = new String[4][];
                    if (countConf.needsCalc) {
                        retStr[0] = topmsf;
                        retStr[1] = total_2;
                        retStr[2] = topheadArr3;
                        retStr[3] = all_pt_arr;
                    } else {
                        retStr[0] = null;
                        retStr[1] = null;
                        retStr[2] = null;
                        retStr[3] = all_pt_arr;
                    }

                    return retStr;

                }
            }

        }

        return null;
    }

    /**
     * Builds a time-based head from the data. Each non-blank head value is added through
     * TextUtils.addUnique, the list is sorted, and each value becomes a pair whose key equals its
     * label, followed by ("", "未录入"). For example, head values "b", "a", "b" give
     * {"a","a","b","b","","未录入"}.
     */
    private static String[] buildHeadOptions(String[] source, int topGrpLen, int topArrLen) {
        // Null or empty input returns an empty array with no trailing pair.
        if (source == null || source.length == 0) {
            return new String[0];
        }

        ArrayList retlist = new ArrayList();
        for (int ik = 0; ik < source.length / topArrLen; ik++) {
            String strAdd = source[ik * topArrLen + topGrpLen];
            if (!TextUtils.isBlank(strAdd)) {
                TextUtils.addUnique(retlist, strAdd);
            }
        }
        String sPref = PreferenceUtil.getPreferenceValue("max_count_head_cols");

        int i_max_head_col_count = TextUtils.parseIntSafe(sPref);

        // Over the limit, the result is a single warning string instead of pairs.
        if (retlist.size() > i_max_head_col_count) {
            String[] warnHead = new String[1];
            warnHead[0] = "头部的分析项目超过了最大限度" + Integer.toString(i_max_head_col_count) + "个，请通过筛选，取部分项目进行分析！";
            return warnHead;
        }

        // This is a natural String sort, so "10" sorts before "9".
        Collections.sort(retlist);

        // The shift doubles the count, one slot each for key and label, and two more slots hold
        // the trailing pair.
        String[] retStr = new String[(retlist.size() << 1) + 2];

        for (int i = 0; i < retlist.size(); i++) {
            retStr[(i << 1)] = (String) retlist.get(i);
            retStr[(i << 1) + 1] = (String) retlist.get(i);
        }
        retStr[retlist.size() << 1] = "";
        retStr[(retlist.size() << 1) + 1] = "未录入";

        return retStr;
    }

}

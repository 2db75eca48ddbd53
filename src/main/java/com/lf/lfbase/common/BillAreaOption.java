/*
 * Loads one option source's settings and turns them into SQL that fetches code/label pairs through
 * QueryUtil. Results are flat String arrays with each code at an even index and its label at the
 * next index. When optionType is "2", the pairs are passed through HierarchyListBuilder to form a
 * tree. Tree codes are split into levels whose widths come from segmentLengths, and countSegments,
 * getGroupPrefix, getNextSegmentLength and isValidLength all walk running sums of those widths.
 * Other methods check which bill-area tables use this source, or render its options as an HTML
 * select.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * The query methods read these public fields directly, so load or resetToDefaults has to fill them
 * before any query is built.
 */
public final class BillAreaOption {
    public String itemSourceId = ""; // source id
    public String caption = ""; // title

    public String tableName = ""; // data table
    public String keyColumn = ""; // key column
    public String valueColumn = ""; // value column
    public String orderBy = ""; // order clause
    public String extraCondition = ""; // fixed table filter
    public String optionType = "1"; // option type, 2 builds a tree list
    public String format = "0";
    /**
     * Widths are kept as strings and parsed on each use; load switches optionType to "2" whenever
     * more than one width is given.
     */
    public String[] segmentLengths; // code length of each tree level
    public String extraInfo;
    public String enabledFlag = "1";
    public String trimFlag = "1"; // 0 cuts the marked suffix from tree labels
    public String sortFlag = "0";
    public String displayFlag = "0";

    public String remark;
    public String remark2;
    public String remark3;
    public String remark4;

    /**
     * Read as code/label pairs by isLeaf and buildHtmlSelect; isLeaf treats null as holding no
     * entries.
     */
    public String[] options; // code/label pairs

    /**
     * Returns true when no bill-area item uses this source, or when each table holding such an
     * item has no rows; returns false at the first table whose row count is above zero.
     */
    public boolean isUnreferenced() {
        String FB = "select   xt_bill_area_item.table_col_name,xt_bill_area.table_name from xt_bill_area_item,xt_bill_area where xt_bill_area.area_id = xt_bill_area_item.area_id and    item_option_source_id = '" + itemSourceId
                + "'order by xt_bill_area_item.id";
        String ignoreTableColumns[] = { "xt_yh.bm_id", "xt_yh.bm_id" };

        // The result is flat with two cells per row, column name then table name; a null result is
        // taken as no rows.
        String ar2[] = QueryUtil.query(FB);
        if (ar2 == null) {
            return true;
        } else {
            ArrayList joinTableList = new ArrayList();
            for (int i = 0; i < ar2.length / 2; i++) {
                String maTk = ar2[i * 2];
                String maTk2 = ar2[i * 2 + 1];
                // True here means the column is kept; it turns false only when the column matches
                // an entry in ignoreTableColumns.
                boolean ignoreTableColumn = true;
                for (int j = 0; j < ignoreTableColumns.length; j++) {
                    if (maTk.equalsIgnoreCase(ignoreTableColumns[j])) {
                        ignoreTableColumn = false;
                        break;
                    }
                }
                if (!ignoreTableColumn) {
                    continue;
                }
                // The count covers the whole table, not only the rows that hold this source's
                // codes.
                String SQL = "select count(*) from " + maTk2;
                joinTableList.add(SQL);
            }
            if (joinTableList.size() == 0) {
                return true;
            } else {
                for (int i = 0; i < joinTableList.size(); i++) {
                    ar2 = QueryUtil.query((String) joinTableList.get(i));
                    if (ar2 != null && ar2.length == 1 && TextUtils.parseIntSafe(ar2[0]) > 0) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Searches the other user tables whose bill-area columns use this source and returns the first
     * hit as display name plus name-column value in brackets, for example "Orders (A17)". Item
     * type 011, views, this source's own table, tables starting with xt_ and tables listed in
     * xt_dynamic_table are left out by the query.
     */
    public String lookupLabel(String collationCode, boolean dropExtra) {
        if (TextUtils.isBlank(collationCode)) {
            return "";
        }
        // Doubling single quotes keeps the code inside the SQL string literal; only collationCode
        // is escaped this way.
        collationCode = collationCode.replace("'", "''");
        String FB = "select   distinct    xt_bill_area_item.table_col_name,xt_bill_area.table_name ,xt_bill_area_item.item_type from xt_bill_area_item,xt_bill_area,view_table_type  c where xt_bill_area.area_id = xt_bill_area_item.area_id and xt_bill_area_item.item_type<>'011' and c.name=xt_bill_area.table_name and c.table_type<>'VIEW' and  item_option_source_id = '" + itemSourceId
                + "' and xt_bill_area.table_name <> '" + tableName + "' and xt_bill_area.table_name not like 'xt_%' and xt_bill_area.table_name not in (select table_name from xt_dynamic_table)";
        String ignoreTableColumns[] = { "xt_yh.bm_id", "xt_yh.bm_id" };

        String ar2[] = QueryUtil.query(FB);
        if (ar2 == null) {
            return "";
        } else {
            ArrayList joinTableList = new ArrayList();
            for (int i = 0; i < ar2.length / 3; i++) {
                String maTk = ar2[i * 3];
                String maTk2 = ar2[i * 3 + 1];
                String maTk3 = ar2[i * 3 + 2];

                String fbMing = TableMetaHelper.getDisplayName(maTk2);
                TableDefine table = TableMetaHelper.getTableInfo(maTk2);
                String relName = TableRelationRegistry.getRelationTitle(tableName, maTk2);

                // A relation title of "1" between this source's table and the candidate table
                // drops that candidate.
                if (relName.equalsIgnoreCase("1")) {
                    continue;
                }

                boolean ignoreTableColumn = true;
                for (int j = 0; j < ignoreTableColumns.length; j++) {
                    if (maTk.equalsIgnoreCase(ignoreTableColumns[j])) {
                        ignoreTableColumn = false;
                        break;
                    }
                }
                if (!ignoreTableColumn) {
                    continue;
                }
                String SQL = "";
                // For item types 031, 032 and 051 the column is matched as comma-delimited text.
                // Code 001 matches ",001," and, for a tree source with dropExtra set, also ",001"
                // followed by anything, such as ",00102".
                if (maTk3.equalsIgnoreCase("031") || maTk3.equalsIgnoreCase("032") || maTk3.equalsIgnoreCase("051") || maTk3.equalsIgnoreCase("051")) {
                    if (optionType.equalsIgnoreCase("2") && dropExtra) {
                        SQL = "select  top 1 '" + fbMing + "' , " + (TextUtils.isBlank(table.nameCol) ? "''" : table.nameCol) + "  from " + maTk2 + " where " + maTk + " like '%," + collationCode
                                + "%'";
                    } else {
                        SQL = "select  top 1 '" + fbMing + "' , " + (TextUtils.isBlank(table.nameCol) ? "''" : table.nameCol) + "  from " + maTk2 + " where " + maTk + " like '%," + collationCode
                                + ",%'";
                    }
                } else {
                    // Other item types match the code exactly, or by prefix for a tree source with
                    // dropExtra set, so 001 then also matches 001002.
                    if (optionType.equalsIgnoreCase("2") && dropExtra) {
                        SQL = "select  top 1 '" + fbMing + "' , " + (TextUtils.isBlank(table.nameCol) ? "''" : table.nameCol) + "  from " + maTk2 + " where " + maTk + " like '" + collationCode + "%'";
                    } else {
                        SQL = "select  top 1 '" + fbMing + "' , " + (TextUtils.isBlank(table.nameCol) ? "''" : table.nameCol) + "  from " + maTk2 + " where " + maTk + " = '" + collationCode + "'";
                    }
                }
                joinTableList.add(SQL);
            }
            if (joinTableList.size() == 0) {
                return "";
            } else {
                for (int i = 0; i < joinTableList.size(); i++) {
                    if (Api.getDebugStatus()) {
                        System.out.println((String) joinTableList.get(i));
                    }
                    ar2 = QueryUtil.query((String) joinTableList.get(i));

                    // Each query selects two columns, so cell 0 is the display name and cell 1 the
                    // name column. Queries run in the order their tables came back, and the first
                    // one returning a row wins.
                    if (ar2 != null && ar2.length > 0) {
                        return ar2[0] + " (" + ar2[1] + ")";
                    }
                }
                return "";
            }
        }
    }

    /**
     * Selects key and value columns filtered by ListSqlBuilder's display filter for the request,
     * then the fixed condition and the order clause, and shapes tree sources the same way queryAll
     * does.
     */
    public String[] queryRows(HttpServletRequest curRequest) {
        String FB = "select " + keyColumn + ", " + valueColumn + " from " + tableName;
        FB = FB + " where " + ListSqlBuilder.buildDisplayFilter(tableName, curRequest);
        if (extraCondition != null && extraCondition.length() > 0) {
            FB += " and " + extraCondition;
        }
        if (orderBy != null && orderBy.length() > 0) {
            FB = FB + " order by " + orderBy;
        }
        String ar[] = QueryUtil.query(FB);
        if (optionType.equalsIgnoreCase("2")) {
            HierarchyListBuilder tb = new HierarchyListBuilder();
            ar = tb.buildTree(ar, segmentLengths);
            // With trimFlag "0", each label is cut before its check-mark character, and the
            // character just before the mark is cut as well. For example, "Sales x" with the mark
            // at index 6 keeps substring(0,5), "Sales". A mark at index 0 is left in place.
            if( "0".equals(this.trimFlag) ){
                for( int i =0;i< ar.length/2;i++) {
                    int pos=ar[i*2+1].indexOf("\u221a");
                    if( pos > 0 ) {
                        ar[i * 2 + 1]=ar[i * 2 + 1].substring(0,pos-1
                        );
                    }
                }
            }
        }
        return ar;
    }

    /**
     * Fetches every row with no request-based filter; "where 1=1" lets the optional condition be
     * appended with " and ".
     */
    public String[] queryAll() {
        String FB = "select " + keyColumn + ", " + valueColumn + " from " + tableName;
        FB = FB + " where 1=1 ";
        if (extraCondition != null && extraCondition.length() > 0) {
            FB += " and " + extraCondition;
        }
        if (orderBy != null && orderBy.length() > 0) {
            FB = FB + " order by " + orderBy;
        }
        String ar[] = QueryUtil.query(FB);
        if (optionType.equalsIgnoreCase("2")) {
            HierarchyListBuilder tb = new HierarchyListBuilder();
            ar = tb.buildTree(ar, segmentLengths);
        }
        return ar;
    }

    /**
     * Expects at least 19 cells in this column order. Blank cells 11 and 12 leave enabledFlag and
     * trimFlag at their defaults, while the other cells overwrite the fields as given.
     */
    public void load(String ar[]) {

        itemSourceId = ar[0];
        caption = ar[1];
        tableName = ar[2];
        keyColumn = ar[3];
        valueColumn = ar[4];
        orderBy = ar[5];
        extraCondition = ar[6];
        optionType = ar[7];
        format = ar[8];
        segmentLengths = TextUtils.splitTrimmed(ar[9], ",");
        extraInfo = ar[10];
        if (!TextUtils.isBlank(ar[11])) enabledFlag = ar[11];
        if (!TextUtils.isBlank(ar[12])) trimFlag = ar[12];
        sortFlag = ar[13];
        displayFlag = ar[14];

        // More than one level width forces tree mode whatever cell 7 held.
        if (segmentLengths.length > 1) {
            optionType = "2";
        }
        remark = ar[15];
        remark2 = ar[16];
        remark3 = ar[17];
        remark4 = ar[18];

    }

    /**
     * Returns false only for an enabled source whose id is neither 002 nor 003; a disabled source,
     * or either of those two ids, counts as modifiable.
     */
    public boolean canModify() {
        if (!itemSourceId.equalsIgnoreCase("002") && !itemSourceId.equalsIgnoreCase("003") && enabledFlag.equalsIgnoreCase("1")) {
            return false;
        }
        return true;
    }

    /**
     * Subtracts each level width from the code length while the remainder stays positive, giving a
     * zero-based depth. With widths 4,3,3, a 4-character code gives 0. A 7-character code gives
     * 7-4=3, then 3-3=0 stops the loop, so the result is 1. A 10-character code gives 2. Flat
     * sources always give 0.
     */
    public int countSegments(String prefixCode) {
        if (TextUtils.isBlank(prefixCode)) return 0;
        if (optionType.equalsIgnoreCase("1")) return 0;
        int i = 0;
        int allLength = prefixCode.length();
        while (segmentLengths != null && i < segmentLengths.length && (allLength -= TextUtils.parseIntSafe(segmentLengths[i])) > 0) {
            i++;
        }
        return i;
    }

    public String[] queryOptions(String parentCode) {
        // built-in date source: years, months of a year, or days of a month
        if (itemSourceId == AppConfig.dateOption) {
            // With a count N of AppConfig.maxRetryCount and current year Y, yields the years Y-N+1
            // through Y as codes, each labelled with a suffix character.
            if (TextUtils.isBlank(parentCode) || parentCode.length() < 4)
            {
                String FB = TextUtils.today();
                String value[] = new String[AppConfig.maxRetryCount * 2];
                int year = TextUtils.parseIntSafe(FB.substring(0, 4)) - AppConfig.maxRetryCount + 1;
                for (int i = 0; i < AppConfig.maxRetryCount; i++) {
                    value[i * 2] = Integer.toString(year + i);
                    value[i * 2 + 1] = Integer.toString(year + i) + "\u5e74";
                }
                return value;
            } else if (parentCode.length() == 4) {
                String value[] = new String[12 * 2];
                String monthArray = "01,02,03,04,05,06,07,08,09,10,11,12";
                String dayArray[] = TextUtils.splitTrimmed(monthArray, ",");
                for (int i = 0; i < 12; i++) {
                    value[i * 2] = parentCode + "-" + dayArray[i];
                    value[i * 2 + 1] = parentCode + "\u5e74" + dayArray[i] + "\u6708";
                }
                return value;
            } else if (parentCode.length() == 7) {
                String rq = parentCode + "-" + "01";
                String maxDay = TextUtils.lastDayOfMonth(rq);
                // Reads the day digits at positions 8 and 9 of the returned date; a result ending
                // in 31 yields 31 entries.
                int daysInMonth = TextUtils.parseIntSafe(maxDay.substring(8, 10));
                String value[] = new String[daysInMonth * 2];
                String head = parentCode.substring(0, 4) + "\u5e74" + parentCode.substring(5, 7) + "\u6708";
                for (int i = 0; i < daysInMonth; i++) {
                    if (i < 9) value[i * 2] = parentCode + "-0" + Integer.toString(i + 1);
                    else value[i * 2] = parentCode + "-" + Integer.toString(i + 1);
                    if (i < 9) value[i * 2 + 1] = head + "-0" + Integer.toString(i + 1);
                    else value[i * 2 + 1] = head + "-" + Integer.toString(i + 1);
                }
                return value;
            } else {
                return null;
            }
        }
        String queryValue = "select " + keyColumn + ", " + valueColumn + " from " + tableName;
        String where = " where 1=1 ";
        // The prefix filter applies only to tree sources with a non-blank parent, restricting rows
        // to that parent's descendants.
        if (!TextUtils.isBlank(parentCode) && segmentLengths != null && segmentLengths.length > 1) where += " and " + keyColumn + " like '" + parentCode.replace("'", "''") + "%' ";
        if (extraCondition != null && extraCondition.length() > 0) {
            where += " and " + extraCondition;
        }
        // With widths 4,3,3 and parent "0001", the next width is 3, so the target length is 7. The
        // len() filter then keeps only direct children. A blank parent targets length 4, the top
        // level.
        int nextLength = parentCode.length() + getNextSegmentLength(parentCode.length());
        if (segmentLengths != null && segmentLengths.length > 1) where += " and len(" + keyColumn + ") = " + Integer.toString(nextLength) + " ";
        queryValue = queryValue + where;
        // A non-empty orderBy only switches sorting on; rows are sorted by keyColumn, not by the
        // orderBy text.
        if (orderBy != null && orderBy.length() > 0) {
            queryValue = queryValue + " order by " + keyColumn;
        }
        String values[];
        values = QueryUtil.query(queryValue);

        return values;

    }

    /**
     * Sets up the built-in date source as a tree with widths 4,3,3; the remark and flag fields
     * keep their current values.
     */
    public void resetToDefaults() {
        itemSourceId = AppConfig.dateOption;
        caption = "\u65e5\u671f";
        tableName = "";
        keyColumn = "";
        valueColumn = "";
        orderBy = "";
        extraCondition = "";
        optionType = "2";
        format = "";
        segmentLengths = TextUtils.splitTrimmed("4,3,3", ",");
    }

    /**
     * Subtracts 3 from the code length and looks for a level whose running width sum equals that
     * figure. If one is found, that level's width is cut from the end of the code; otherwise the
     * first three characters are kept. With widths 4,3,3, a 10-character code gives 7, which
     * matches the second level, so the first 7 characters are returned. Codes of three characters
     * or fewer give "".
     */
    public String getGroupPrefix(String itemCode) {
        if (optionType.equalsIgnoreCase("1")) {
            return "";
        } else
        {
            if (TextUtils.isBlank(itemCode) || itemCode.length() <= 3)
            return "";
            else {
                int sublen = itemCode.length() - 3;
                String subString;
                int i = 0;
                int is = 0;
                int nowLen = 0;
                for (; i < segmentLengths.length; i++) {
                    nowLen += Integer.parseInt(segmentLengths[i]);
                    if (nowLen == sublen) {
                        is = Integer.parseInt(segmentLengths[i]);
                        break;
                    }
                }
                if (is == 0) subString = itemCode.substring(0, 3);
                else subString = itemCode.substring(0, itemCode.length() - is);
                return subString;
            }
        }
    }

    /**
     * The level argument is a code length, not a depth. With widths 4,3,3: 0 gives 4, 4 gives 3, 7
     * gives 3, and both 10 (the last level) and 5 (no level ends there) give 0.
     */
    public int getNextSegmentLength(int level) {
        if (level == 0) return Integer.parseInt(segmentLengths[0]);
        else {
            int i = 0;
            int nowLen = 0;
            for (; i < segmentLengths.length; i++) {
                nowLen += Integer.parseInt(segmentLengths[i]);
                if (nowLen == level && i < segmentLengths.length - 1) {
                    return Integer.parseInt(segmentLengths[i + 1]);
                }
            }
        }
        return 0;
    }

    /**
     * With at most one width, any non-blank code passes. Otherwise the code must be exactly the
     * sum of all widths (10 for 4,3,3), so only deepest-level codes are valid.
     */
    public boolean isValidLength(String itemCode) {
        if (TextUtils.isBlank(itemCode)) return false;
        else {
            if (segmentLengths.length <= 1) return true;
            int len = 0;
            for (int i = 0; i < segmentLengths.length; i++) {
                len += Integer.parseInt(segmentLengths[i]);
            }
            if (itemCode.length() == len) return true;
            else return false;
        }
    }

    /**
     * A code is a leaf unless some option code starts with it and is longer. For example, "0001"
     * is not a leaf when "0001002" is among the options. A blank code counts as a leaf.
     */
    public boolean isLeaf(String itemCode) {
        if (TextUtils.isBlank(itemCode)) return true;
        else {
            itemCode = itemCode.trim();
            boolean isLeaf = true;
            for (int i = 0; options != null && i < options.length; i = i + 2) {
                if (options[i].indexOf(itemCode) == 0 && options[i].length() > itemCode.length()) {
                    isLeaf = false;
                    break;
                }
            }

            return isLeaf;
        }
    }

    /**
     * Renders the source's options into a select named category whose change resets start_page to
     * 1 and submits form1. The first option has an empty value and shows all rows. The request's
     * category parameter marks the matching option, compared case-insensitively.
     */
    public static String buildHtmlSelect(HttpServletRequest request, String optionSourceId) {
        String html = "";
        if (TextUtils.isBlank(optionSourceId)) return "";
        String selectTo = "";
        BillAreaOption src = OptionSourceService.getSource(optionSourceId);
        String caption = src.caption;
        String vTime = request.getParameter("category");

        if (caption == null) caption = "";
        html += "<strong>" + caption + ":</strong>&nbsp; <select name=\"category\" onchange=\"if(document.form1.start_page!=null) document.form1.start_page.value='1';document.form1.submit();\">"
                + "\r\n";
        html += "<option value=\"\">\u5168\u90e8</option>";
        for (int i = 0; i < src.options.length; i = i + 2) {
            selectTo = "<option value=\"" + src.options[i] + "\"";
            if (vTime != null && vTime.equalsIgnoreCase(src.options[i])) selectTo += "selected";
            selectTo += ">  &nbsp;&nbsp; ";
            // Tree labels are indented by a prefix sized from countSegments, and the prefix is
            // added only when the label does not already contain it.
            String vSpace = TextUtils.treePrefix(src.countSegments(src.options[i]));
            String strOption = "";
            if (src.optionType.equalsIgnoreCase("2") && src.options[i + 1].indexOf(vSpace) < 0) strOption = vSpace + src.options[i + 1];
            else strOption += src.options[i + 1];

            selectTo = selectTo + strOption + "</option>" + "\r\n";
            html += selectTo;
        }

        html += "</select>";
        return html;
    }
}

/*
 * Holds one statistic target's definition, loaded positionally from a string row, and turns it
 * into an SQL select expression. For "js" targets, load also collects the bracketed names in the
 * expression into refNames. buildSelectItem wraps the expression in a conditional when a condition
 * is set and applies the aggregate. hasRatioChild checks the children for type "hb".
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.util.TextUtils;

/**
 * 统计指标
 */
public final class StatItem {

    public String code;
    public String countId;
    public String title;
    public String unit;
    public String format;
    public String expression;
    public String condition;
    public String aggregate;
    public String type;

    public String[] refNames;
    public StatItem[] children;

    public String sqlText;

    /**
     * A row with fewer than nine values leaves every field unchanged. A blank aggregate becomes ""
     * so buildSelectItem can call equalsIgnoreCase on it.
     */
    public void load(String[] vals) {
        if (vals.length < 9){
            return;
        }
        code = vals[0];
        countId = vals[1];
        title = vals[2];
        unit = vals[3];
        format = vals[4];
        expression = vals[5];
        condition = vals[6];
        aggregate = vals[7];
        type = vals[8];
        if (TextUtils.isBlank(aggregate)){
            aggregate = "";
        }
        // Each text between a "[" and the next "]" is one reference; for example, "[a]/[b]" yields
        // refNames {"a","b"}. refNames stays null when nothing is found.
        if (type.equalsIgnoreCase("js")) {
            int startPos = 0;
            ArrayList refList = new ArrayList();
            startPos = expression.indexOf("[");
            while (startPos >= 0) {
                int endPos = expression.indexOf("]", startPos);
                if (endPos < 0) {
                    // 没有配对的 ] 时结束解析
                    break;
                }
                if (endPos > 0) {
                    String refName = expression.substring(startPos + 1, endPos);
                    refList.add(refName);
                }
                // The search resumes from the closing bracket, so references are read left to
                // right without overlap.
                startPos = expression.indexOf("[", endPos);
            }
            if (refList.size() > 0) {
                refNames = (String[]) refList.toArray(new String[refList.size()]);
            }
        }
    }

    /**
     * Example: condition "x>0", expression "amt" and aggregate "sum" give "sum (case when x>0 then
     * amt  end )". With "distinct_count" the result is " count( distinct (...))". A blank
     * aggregate leaves a bare " (expr)".
     */
    public String buildSelectItem() {
        String retStr = "";

        String exprStr = "";
        if (TextUtils.isBlank(condition)) {
            exprStr = expression;
        } else {
            exprStr = "case when " + condition + " then " + expression + "  end ";
        }
        if (aggregate.equalsIgnoreCase("distinct_count")) {
            retStr += " count( distinct (" + exprStr + "))";
        } else {
            retStr += aggregate + " (" + exprStr + ")";
        }

        return retStr;
    }

    /**
     * children must be non-null; an empty array returns false.
     */
    public boolean hasRatioChild() {
        for (int i = 0; i < children.length; i++) {
            if (children[i].type.equalsIgnoreCase("hb")) {
                return true;
            }
        }
        return false;
    }

}

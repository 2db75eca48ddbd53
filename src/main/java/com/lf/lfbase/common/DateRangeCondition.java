/*
 * Holds one date-range condition of a query template. bindRequest reads the start and end dates
 * from the request, defaulting to the first of the current month and today. It then writes the
 * dates into the template and builds the input HTML, the extra query-string parameters and the
 * display text. copy gives an unbound condition with the same settings.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

// 查询模板内的日期范围条件：从请求读取起止日期，替换模板并生成输入框 HTML
public class DateRangeCondition {
    /**
     * When null, bindRequest does nothing.
     */
    public String key;
    public String template;
    public String label;
    public String paramPrefix;
    public String paramSuffix;
    public String fieldName;
    public String fieldType;
    public String format;
    public boolean required;
    public boolean hidden;
    public boolean readOnly;

    /**
     * The fields from here down are filled by bindRequest and start empty in the full constructor.
     */
    public String startDate;
    public String endDate;
    public String html;
    public String extraParams;
    public String displayText;

    public void bindRequest(HttpServletRequest request) {
        if (key == null) {
            return;
        }
        // The two request parameters are prefix, then suffix, then "1" for the start or "2" for
        // the end.
        String paramPrefix1 = paramPrefix + paramSuffix + "1";
        String paramPrefix2 = paramPrefix + paramSuffix + "2";
        startDate = request.getParameter(paramPrefix1);
        endDate = request.getParameter(paramPrefix2);
        if (TextUtils.isBlank(startDate)) {
            // 默认从本月第一天开始
            String today = TextUtils.today();
            // Keeps today's text up to its last '-' and puts "01" after it, so a year-month-day
            // value becomes the first day of that month.
            startDate = today.substring(0, today.lastIndexOf("-")) + "-01";
        }
        if (TextUtils.isBlank(endDate)) {
            endDate = TextUtils.today();
        }

        // Without a prefix the dates are still read, but the template and output strings keep
        // their earlier values.
        if (TextUtils.isBlank(paramPrefix)) {
            return;
        }
        // Repeats while the name appears past index 0, replacing one occurrence per call.
        while (template.indexOf(paramPrefix1) > 0) {
            template = TextUtils.replaceBeforeTag(template, paramPrefix1, startDate);
        }
        while (template.indexOf(paramPrefix2) > 0) {
            template = TextUtils.replaceBeforeTag(template, paramPrefix2, endDate);
        }
        // Dates are escaped in the HTML and display text, but not in extraParams.
        html = (label + ":<input name=\"" + paramPrefix1 + "\" type=\"text\"  reg=\"_date_\" regName=\"" + label + "\" value=\""
                + escapeHtml(startDate) + "\" size=9 class='x_list_keyword_search_keyword_input'> ");
        html = (html + "<a href='#' onclick='doSelectCalendar(\"" + paramPrefix1 + "\")'>"
                + "<img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a>");
        html = (html + "&nbsp;至&nbsp;");
        html = (html + "<input name=\"" + paramPrefix2 + "\" type=\"text\"  reg=\"_date_\" regName=\"" + label + "\" value=\""
                + escapeHtml(endDate) + "\"  size=9 class='x_list_keyword_search_keyword_input'> ");
        html = (html + "<a href='#' onclick='doSelectCalendar(\"" + paramPrefix2 + "\")'>"
                + "<img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a>");
        this.extraParams = "&" + paramPrefix1 + "=" + this.startDate + "&" + paramPrefix2 + "=" + this.endDate;
        this.displayText = (this.label + "&nbsp;:&nbsp;" + escapeHtml(this.startDate) + "&nbsp;至&nbsp;" + escapeHtml(this.endDate));
    }

    /**
     * Returns "" for null and escapes the five HTML-special characters.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Arguments map by position: format goes to paramSuffix, format2 to fieldName, format3 to
     * fieldType and startDate to format.
     */
    public DateRangeCondition(String key, String tmp, String label, String prefix, String format, String format2, String format3,
                              String startDate) {
        this.required = false;
        this.hidden = false;
        this.readOnly = false;
        this.startDate = "";
        this.endDate = "";
        this.html = "";
        this.extraParams = "";
        this.displayText = "";
        this.key = key;
        this.template = tmp;
        this.label = label;
        this.paramPrefix = prefix;
        this.paramSuffix = format;
        this.fieldName = format2;
        this.fieldType = format3;
        this.format = startDate;
    }

    /**
     * Leaves every field at its Java default, so the strings are null.
     */
    public DateRangeCondition() {
    }

    /**
     * Copies only the settings, so dates, outputs and the three flags go back to their empty or
     * false values.
     */
    public DateRangeCondition copy() {
        return new DateRangeCondition(key, this.template, this.label, this.paramPrefix,
                this.paramSuffix, this.fieldName, this.fieldType, this.format);
    }
}

/*
 * Static helpers for a servlet web application: date strings built from shared SimpleDateFormat
 * fields, checks and lenient parsing of numbers and dates, text escaping and HTML fragment
 * building, SQL text fragments, and a compact text form for multi-valued request parameter maps.
 * Many methods decide emptiness through isBlank, which also counts the literal text "null" as
 * blank, so that rule carries into the number parsers, splitters and request readers. Day
 * arithmetic goes through shiftDate, which lastDayOfMonth and weekStartDate call.
 * serializeParamMap and deserializeParamMap share one delimiter format, and buildCheckboxGroup and
 * collectCheckedValues share the htmlName_i input naming and the htmlName_MaxLen count.
 */
package com.lf.lfbase.util;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.service.Api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * 字符串工具类，给应用程序提供常用的字符串操作
 */
public final class TextUtils {

    /**
     * Formatters shared by the static methods below, formatting in the JVM default time zone;
     * currentTime, currentYear and currentMonth cut their results from these fixed layouts by
     * character position.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat strChineseDate = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
    private static SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    /**
     * Read and changed only inside the synchronized nextSequenceId; between calls it holds 1 to
     * 9999, or 0 right after a call that reached 10000.
     */
    private static int sequenceCounter = 0;

    /**
     * 控件树形缩进显示
     */
    public static String treePrefix(int level) {
        // Each level adds three non-breaking spaces before the corner glyph, so level 2 yields six
        // &nbsp; then ┕, and level 0 or below yields the glyph alone.
        String prefix = "";
        for (int i = 0; i < level; i++) {
            prefix += "&nbsp;&nbsp;&nbsp;";
        }
        prefix += "┕";
        return prefix;
    }

    /**
     * Indents by the length of the given text: one three-space unit per full three characters, so
     * a 7-character name gives 2 units (7 / 3 = 2), and fewer than 3 characters gives an empty
     * string.
     */
    public static String nbspIndent(String orgName) {
        String prefix = "";
        for (int i = 0; i < orgName.length() / 3; i++) {
            prefix += "&nbsp;&nbsp;&nbsp;";
        }
        return prefix;
    }

    /**
     * 按树形层级缩进显示，level为层级序号（顶级为0），每级缩进三个空格
     */
    public static String nbspIndent(int level) {
        String prefix = "";
        // A level of 0 or below skips the loop and returns an empty string.
        for (int i = 0; i < level; i++) {
            prefix += "&nbsp;&nbsp;&nbsp;";
        }
        return prefix;
    }

    /**
     * 获得今天的日期，格式：yyyy-MM-dd
     */
    public static String today() {
        return dateFormat.format(new Date());
    }

    /**
     * 返回当前的时间，格式为“HH:mm:ss”
     */
    public static String currentTime() {
        // Drops the 11-character "yyyy-MM-dd " prefix of nowDateTime, leaving HH:mm:ss.
        return nowDateTime().substring(11);
    }

    /**
     * 从今天起，返回N天后的日期，格式：yyyy-MM-dd
     */
    public static String dateAfterDays(int i) {
        Date dd = new Date();
        // The L suffix makes the product long arithmetic: one day is 86,400,000 ms, and
        // multiplying that by i in int would pass the int range after about 24 days. A negative i
        // moves back in time.
        dd.setTime(new Date().getTime() + 3600 * 1000 * 24L * i);
        return dateFormat.format(dd);
    }

    /**
     * 获得从传入日期起，返回N天后的日期，格式：yyyy-MM-dd
     * n 可以是负数
     */
    public static String shiftDate(String orgDate, int n) {
        Date dd = new Date();
        Date srcDate;
        try {
            // A null or unparseable orgDate lands in the catch, and the shift then starts from the
            // current moment, so shiftDate("", 0) returns today; weekStartDate takes this path
            // when given an empty date.
            srcDate = dateFormat.parse(orgDate);
        } catch (Exception e) {
            srcDate = new Date();
        }
        // Adds n whole 24-hour days in milliseconds; n = -1 subtracts 86,400,000 ms and gives the
        // previous calendar date.
        dd.setTime(srcDate.getTime() + 3600 * 1000 * 24L * n);
        return dateFormat.format(dd);
    }

    /**
     * 获得当前的日期，格式：yyyy-MM-dd HH:mm:ss
     */
    public static String nowDateTime() {
        return dateTimeFormat.format(new Date());
    }

    /**
     * 返回当前的日期，格式为“yyyy-MM-dd-HH-mm-ss”，可用作文件名
     */
    public static String nowFileTimestamp() {
        return fileTimeFormat.format(new Date());
    }

    /**
     * 返回当前年份
     */
    public static String currentYear() {
        // Characters 0 to 3 of yyyy-MM-dd hold the four-digit year.
        return today().substring(0, 4);
    }

    /**
     * 返回当前月份（01-12）
     */
    public static String currentMonth() {
        // Characters 5 and 6 hold the zero-padded month, so March gives "03".
        return today().substring(5, 7);
    }

    /**
     * 返回新的当前流水号，由当前毫秒数和补零后的序号组成
     */
    public static synchronized String nextSequenceId() {
        // Trace: when the counter becomes 7, zeroString pads 4 - 1 = 3 zeros, giving the
        // millisecond value followed by "0007". When it becomes 10000, the pad width is -1,
        // zeroString returns "", and the five digits are appended as they are.
        sequenceCounter++;
        String newId = String.valueOf(System.currentTimeMillis()) + 
                zeroString('0', 4 - String.valueOf(sequenceCounter).length()) + 
                String.valueOf(sequenceCounter);
        // The reset happens after the id is built, so the call that reached 10000 still ends in
        // "10000", and the next call starts again at "0001".
        if (sequenceCounter > 9999) {
            sequenceCounter = 0;
        }

        return newId; 
    }

    /**
     * 将原始文本中的换行符（\r\n）转换为HTML的换行标签（<br>）以及连续的空格转换为HTML的空格（&nbsp;）
     */
    public static String toHtmlLineBreaks(String plainText){
        if (plainText == null) {
            return null;
        }
        
        // Only the CRLF pair is converted; a lone \n stays as it is.
        String tempStr = plainText.replaceAll("\r\n", "<br>");
        // Matches are taken in non-overlapping pairs from the left: four spaces become " &nbsp;
        // &nbsp;" and three become " &nbsp; ", so a single space is never changed.
        return tempStr.replaceAll("  ", " &nbsp;");
    }

    /**
     * 将传入SQL语句中所有的单引号字符替换为两个单引号（''）
     */
    public static String escapeSingleQuote(String orgStr) {
        if (orgStr == null) {
            return null;
        }
        
        // Both the pattern and the replacement are plain quotes to replaceAll, so ab'c becomes
        // ab''c.
        orgStr = orgStr.replaceAll("'", "''");
        return orgStr;
    }

    /**
     * 为传入的字符串中所有的反斜线字符添加转义字符，以及去掉其中的所有换行符
     */
    public static String escapeBackslashes(String orgStr) {
        if (orgStr == null) {
            return null;
        }
        
        // The Java literals give the regex \\, which matches one backslash, and a replacement that
        // emits two, so each backslash is doubled: a\b becomes a\\b.
        String tempStr = orgStr.replaceAll("\\\\", "\\\\\\\\");
        //去掉其中的所有换行符
        tempStr = tempStr.replaceAll("\r\n", "");            
        return tempStr;
    }

    /**
     * 为传入字符串中所有的双引号字符（“）和单引号字符（‘）添加转义字符，这种转义主要供给HTML标签属性使用
     */
    public static String escapeHtmlAttr(String orgStr) {
        if (orgStr == null) {
            return null;
        }
        
        // Double quotes become the &quot; entity.
        orgStr = orgStr.replaceAll("\"", "&quot;");
        // In the replacement string, \\ yields one literal backslash, so each single quote becomes
        // \'.
        orgStr = orgStr.replaceAll("'", "\\\\'");
        return orgStr;
    }

    /**
     * 在传入的url中查找是否包含名称为name的查询参数，如果包含，用传入的value值更新之；如果不包含，将其加入到url中
     */
    public static String setQueryParam(String url, String name, String value) {
        String newUrl = "";
        // With no url the result is the bare pair, with no leading separator, e.g. "b=9".
        if (url == null || url.length() == 0) {
            newUrl = name + "=" + value;
            return newUrl;
        }
        // Finds the first occurrence of the text "name="; with url "a=1&b=2" and name "b", index
        // is 4.
        int index = url.indexOf(name + "=");
        if (index < 0) {
            //不包含该参数
            newUrl = url + "&" + name + "=" + value;
            return newUrl;
        }
        int nextAmp = url.indexOf("&", index);
        //分别获得该参数前后部分
        if (nextAmp < 0) {
            // The parameter is the last one: everything after it is replaced, so "a=1&b=2" with
            // b=9 gives "a=1&b=9".
            newUrl = url.substring(0, index) + name + "=" + value;
        }
        else {
            // Keeps the text from the next & onward, so "a=1&b=2" with a=9 gives "a=9&b=2".
            newUrl = url.substring(0, index) + name + "=" + value + url.substring(nextAmp);
        }
        return newUrl;
    }

    /**
     * 判断传入的字符串是否日期格式：yyyy-MM-dd
     */
    public static boolean isDate(String dateLabel){
        boolean isADate = true;
        // A fresh formatter per call, so this check does not touch the shared dateFormat field.
        java.text.SimpleDateFormat  formatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
        if (dateLabel == null || dateLabel.length() <=0) {
            //空字符串属于日期字符串
            isADate = true;
        }
        else {
            try {
                //保证格式的同时，也能判断月与日的有效性，如2004-02-30 -- 2004-03-01
                isADate = dateLabel.equalsIgnoreCase(
                       formatter.format(formatter.parse(dateLabel)));
            }
            catch(Exception e) {
                isADate = false;
            }
            
        }
        return isADate;
    }

    /**
     * 判断传入的字符串是否日期格式：yyyy-MM-dd HH:mm
     */
    public static boolean isDateTimeMinute(String dateTimeLabel) {
        boolean isADateTime = true;
        // The same round-trip check with minutes as the smallest field; an input carrying seconds
        // parses, but the reformatted text lacks ":ss", so it returns false.
        java.text.SimpleDateFormat  formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (dateTimeLabel == null || dateTimeLabel.length() <=0) {
            //空字符串属于日期字符串
            isADateTime = true;
        }
        else {
            try {
                //保证格式的同时，也能判断月与日的有效性，如2004-02-30 -- 2004-03-01
                isADateTime = dateTimeLabel.equalsIgnoreCase(
                       formatter.format(formatter.parse(dateTimeLabel)));
            }
            catch(Exception e) {
                isADateTime = false;
            }
            
        }
        return isADateTime;
    }

    /**
     * 判断传入的字符串是否整数
     */
    public static boolean isInteger(String number){
    
        // Null, whitespace and the text "null" all count as valid integers.
        if (isBlank(number)) {
            return true;
        }
        
        try {
            // Integer.valueOf rejects decimals such as "1.5" and values outside the int range,
            // both of which return false.
            int i = Integer.valueOf(number).intValue();
        }
        catch(Exception ex) {
            return false;
        }
        
        return true;
    }

    /**
     * 判断传入的字符串是否数字格式
     */
    public static boolean isNumber(String myNumber){

        if (isBlank(myNumber)) {
            return true;
        }
        
        try {
            // Float.valueOf also accepts forms such as "1e3", "NaN" and "Infinity", which all
            // return true here.
            float y = Float.valueOf(myNumber).floatValue();
        }
        catch(Exception ex) {
            return false;
        }
        
        return true;
    }

    public static String[] todayParts() {
        // The empty string makes dateParts keep Calendar's current date.
        return dateParts("");
    }

    /**
     * 获得传入日期的年、月份、日、周以及星期等日期属性
     * @param orgDate 格式：yyyy-MM-dd
     */
    public static String[] dateParts(String orgDate) {
        // Returns five strings: year, two-digit month, two-digit day, two-digit week of year and a
        // weekday digit where Sunday is 0, so a Wednesday gives "3".
        String[] basicDateInfo = new String[5];
        Calendar now = Calendar.getInstance();
        // A null orgDate throws here; a non-empty one must have the yyyy-MM-dd layout, because the
        // year, month and day are read from fixed positions 0-4, 5-7 and 8-10.
        if (!orgDate.equalsIgnoreCase("")) {
            // Calendar months are zero-based, hence the minus one; set() changes only the date
            // fields and keeps the current time of day.
            now.set(Integer.valueOf(orgDate.substring(0, 4)).intValue(), 
                    Integer.valueOf(orgDate.substring(5, 7)).intValue() - 1, 
                    Integer.valueOf(orgDate.substring(8, 10)).intValue());
        }
        //basicDateInfo[0] = year
        basicDateInfo[0] = String.valueOf(now.get(Calendar.YEAR));
        //basicDateInfo[1] = month(01,02,03...12)
        basicDateInfo[1] = String.valueOf(now.get(Calendar.MONTH) + 1);
        if (basicDateInfo[1].length() == 1) {
            basicDateInfo[1] = "0" + basicDateInfo[1];
        }
        //basicDateInfo[2] = day(01,02,03...31)
        basicDateInfo[2] = String.valueOf(now.get(Calendar.DATE));
        if (basicDateInfo[2].length() == 1) {
            basicDateInfo[2] = "0" + basicDateInfo[2];
        }
        //basicDateInfo[3] = which week(01,02,03...53)
        basicDateInfo[3] = String.valueOf(now.get(Calendar.WEEK_OF_YEAR));
        if (basicDateInfo[3].length() == 1) {
            basicDateInfo[3] = "0" + basicDateInfo[3];
        }
        //basicDateInfo[4] = which day(0,1,2,3,4,5,6)
        basicDateInfo[4] = String.valueOf(now.get(Calendar.DAY_OF_WEEK) - 1);  //星期天从1开始, 因此real weekday数字应该减1        
        return basicDateInfo;
    }

    /**
     * 获得传入日期所在星期的第一天，即星期一的日期，格式：yyyy-MM-dd
     */
    public static String weekStartDate(String orgDate) {
        //validates the param
        Calendar now = Calendar.getInstance();
        // A non-lenient calendar throws IllegalArgumentException on the get() below when the set
        // day or month is out of range, instead of rolling it into the next month.
        now.setLenient(false);
        if (!orgDate.equals("")) {
            now.set(Integer.valueOf(orgDate.substring(0, 4)).intValue(), 
                    Integer.valueOf(orgDate.substring(5, 7)).intValue() - 1, 
                    Integer.valueOf(orgDate.substring(8, 10)).intValue());
        }
        // The offset is 2 - DAY_OF_WEEK: Monday (2) shifts 0, Wednesday (4) shifts -2, and Sunday
        // (1) shifts +1, the day after. An empty orgDate makes shiftDate start from today,
        // matching the calendar's current date.
        String monDate = shiftDate(orgDate, 0 - now.get(Calendar.DAY_OF_WEEK) + 1 + 1);
        return monDate;
    }

    /**
     * 将10的次指数转化为字符串表示形式，如powerOfTenString(3)返回1000
     */
    public static String powerOfTenString(int exponent) {
        // An exponent of 0 or below skips the loop and returns "1"; the loop keeps an int product.
        int value = 1;
        for (int i = 0; i < exponent; i++) {
            value *= 10;
        }
        return Integer.toString(value);
    }

    /**
     * 获得传入日期所在月份的最后一天，格式：yyyy-MM-dd
     */
    public static String lastDayOfMonth(String orgDate) {
        // Only the length is checked; the year and month must still sit at positions 0-4 and 5-7,
        // or Integer.valueOf throws NumberFormatException.
        if (orgDate == null || orgDate.length() != 10) {
            return "";
        }
        
        // Trace for a month-12 input: monthInt becomes 13, then month 1 of the next year, the
        // string is built as year-01-01, and shiftDate steps back one day to the 31st.
        int yearInt = Integer.valueOf(orgDate.substring(0, 4));
        int monthInt = Integer.valueOf(orgDate.substring(5, 7));
        //获得该日期的下一个月
        monthInt++;
        if (monthInt == 13) {
            //如果该日期是12月，那么下一个月应该是明年的一月
            monthInt = 1;
            yearInt++;
        }
        //构造下一个月的起始日期   
        String nextMonthBeginning = "";
        // Month numbers 1 to 9 get a leading zero so that shiftDate receives the padded yyyy-MM-dd
        // layout it parses.
        String yearStr = String.valueOf(yearInt);           
        String monthStr = String.valueOf(monthInt);
        //为下一个月的起始日期构造标准的日期格式，如2007-01-01
        if (monthInt > 9) {
            //月份为两位数，如12
            nextMonthBeginning = yearStr + "-" + monthStr + "-01";
        }
        else {
            //月份为1位数，如5            
            nextMonthBeginning = yearStr + "-0" + monthStr + "-01";
        }
        //下一个月的第1天的前一天就是本月的最后一天
        return TextUtils.shiftDate(nextMonthBeginning, -1);
    }

    /**
     * 按格式yyyy-MM-dd HH:mm:ss返回传入long型时间点对应的转换后的结果
     */
    public static String formatDateTime(long timeOfLong) {
        Date dateObj = new Date();
        // The long is milliseconds since the epoch, formatted in the JVM default time zone.
        dateObj.setTime(timeOfLong);
        return dateTimeFormat.format(dateObj);
    }

    /**
     * 按格式yyyy-MM-dd 返回传入long型时间点对应的转换后的结果
     */
    public static String formatDate(long timeOfLong) {
        Date dateObj = new Date();
        // Same epoch milliseconds as formatDateTime, keeping only the date part.
        dateObj.setTime(timeOfLong);
        return dateFormat.format(dateObj);
    }

    /**
     * 判断传入对象的值是否为空
     * 凡是以下的情形都返回真：
     * 对象为空指针;
     * 对象值为空字符串;
     * 对象值为空格数不等于零的空字符串;
     * 对象值等于字符串"null".
     */
    public static boolean isBlank(String text) {
        
        // Trimming first makes "  ", " null " and "NULL" all blank.
        if (text == null || text.trim().length() == 0 || text.trim().equalsIgnoreCase("null")) {
            return true;
        }
        
        return false;
    }

    /**
     * 根据传入的文本数组，添加其中所有的唯一元素，即去掉重复的元素
     */
    public static void addAllUnique(ArrayList aList, String[] items) {
        // Each element goes through addUnique, so blank items and case-insensitive duplicates,
        // within the array or against the list, are skipped.
        if (aList == null || items == null || items.length == 0) {
            return;
        }
        
        for (int i = 0; i < items.length; i++) {
            addUnique(aList, items[i]);
        }
    }

    /**
     * 添加传入的唯一元素到数组列表中，如果原始列表中已经存在该元素，则不再添加
     */
    public static void addUnique(ArrayList aList, String item) {
        // Blank items, including the text "null", are never added.
        if (aList == null || isBlank(item)) {
            return;
        }

        // Check for duplicate element
        boolean found = false;
        for (int i = 0; i < aList.size(); i++) {
            // Every existing element is cast to String, so the list must hold only strings; the
            // compare ignores case, so "Abc" is not added when "abc" exists, and each add scans
            // the whole list.
            if (((String) aList.get(i)).equalsIgnoreCase(item)) {
                // Duplicate element is found
                found = true;
                break;
            }
        }

        if (found) {
            return;
        }
        
        aList.add(item);
    }

    /**
     * 从所传入的文本去掉其中的html标签，包括首、尾标签
     */
    public static String stripHtmlTags(String orgStr) {
        // Blank input, including null, gives an empty string rather than null.
        if (isBlank(orgStr)) {
            return "";
        }
        
        String newStr = orgStr;
        while(true){
            // Each pass cuts from the first < to the first >, so "a<b>c</b>" becomes "ac</b>" and
            // then "ac"; the loop ends once either bracket is missing, so a lone < without > stays
            // in the text.
            int startIndex = newStr.indexOf("<");
            int endIndex = newStr.indexOf(">");

            if (startIndex >= 0 && endIndex >= 0) {
                //得到HTML标签之前和之后的文本
                newStr = newStr.substring(0, startIndex) + 
                        newStr.substring(endIndex + 1, newStr.length());
            }
            else {        
                break;
            }
        }

        return newStr;
    }

    /**
     * 判断传入字符串是否能够从传入的字符串数组查找到，其中字符串进行比较的时候，忽略大小写和首尾的空格
     * @return 如果能够找到，返回在数组中的位置，如果找不到，返回-1
     */
    public static int indexOfTrimmed(String value, String[] strings) {
        // Both sides are trimmed and compared ignoring case, so "a" matches " A" and returns its
        // index; the first match wins.
        String trimmedValue = value.trim();
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].trim().equalsIgnoreCase(trimmedValue)) {
                return i;
            }
        }
        
        return -1;
    }

    /**
     * 在传入的formula中找到第一个后面紧跟着AppConfig.escapeChars中字符的key，
     * 并将key之前最近的<到key之后最近的>之间的文本替换为newSign
     * @param formula 原始的文本串
     * @param key 待替换文本的前面标志
     * @param newSign 替换后的文本内容
     */
    public static String replaceBeforeTag(String formula, String key, String newSign) {
        String resultText = formula;
        int leftPos = 0;
        int rightPos = 0;
        String behindKey;
        int counter = 0;
        // Each search starts at counter, just past the previous key, so a key followed by a
        // character outside the allowed set is skipped and the next occurrence is tried.
        while ((leftPos = resultText.indexOf(key, counter)) >= 0) {
            //截取Key后面的首个字符
            counter = leftPos + key.length();
            // A key that ends the text has no following character to test, so the text is returned
            // unchanged.
            if (counter >= resultText.length()) {
                //此Key后面已经没有字符了
                return resultText;
            }
            
            behindKey = resultText.substring(counter, counter + 1);
            // Only a single following character listed in AppConfig.escapeChars qualifies; once
            // one qualifies, the method returns whether or not a replacement was made.
            if (AppConfig.escapeChars.indexOf(behindKey) >= 0) {
                // A key at position 0 qualifies but replaces nothing.
                if (leftPos > 0) {
                    //key不单独出现在formula首个位置
                    rightPos = resultText.indexOf(">", leftPos);
                    leftPos = resultText.lastIndexOf("<", leftPos);                
                    // Trace with key "ab", assuming '1' is in escapeChars: "x<ab1>y" gives leftPos
                    // 1 and rightPos 5, and the result is "x" + newSign + "y". A < at position 0
                    // fails the leftPos > 0 test.
                    if (leftPos > 0 && rightPos > 0) {
                        resultText = resultText.substring(0, leftPos) + 
                                            newSign + 
                                            resultText.substring(rightPos + 1);
                    }
                }
                return resultText;
            }
        }
    
        return resultText;
    }

    /**
     * 原始字符串orgStr中如果含有字符串key，则key前后最近的'/'之间的字符串被替换为newSignStr
     */
    public static String replacePathSegment(String orgStr, String key, String newSignStr) {
        String candidateResult = orgStr;
        int leftPos = 0;
        int rightPos = 0;
        // The key must be found past position 0 for anything to change.
        if ((leftPos = orgStr.indexOf(key)) > 0) {
            rightPos = candidateResult.indexOf("/", leftPos);
            leftPos = candidateResult.lastIndexOf("/", leftPos);
            // Both slashes are dropped along with the segment: "a/bkey/c" with key "key" gives
            // rightPos 6 and leftPos 1, so the result is "a" + newSignStr + "c". With no slash
            // after the key, nothing changes.
            if (leftPos >= 0 && rightPos > 0) {
                candidateResult = candidateResult.substring(0, leftPos) + 
                        newSignStr + candidateResult.substring(rightPos + 1);
            }
        }
        return candidateResult;
    }

    /**
     * 根据传入的分隔符，将传入的文本分割为一个字符串数组，其中的元素处理过首尾空格
     */
    public static String[] splitTrimmed(String text, String delimiter) {
        if (isBlank(text)) {
            return new String[0];
        }

        // StringTokenizer treats every character of delimiter as a separate separator and skips
        // empty tokens, so "a,,b" gives two elements, and the array size from countTokens matches
        // the loop.
        StringTokenizer tokenizer = new StringTokenizer(text, delimiter);
        String[] trimmedTokens = new String[tokenizer.countTokens()];
        int k = 0;
        while (tokenizer.hasMoreElements()) {
            trimmedTokens[k++] = ((String) tokenizer.nextElement()).trim();
        }
        
        return trimmedTokens;
    }

    /**
     * 去掉字符串首尾的空格，当文本为空时返回空字符串
     */
    public static String trimOrEmpty(String str) {
        // Unlike nullToEmpty, this also turns whitespace-only input and the text "null" into an
        // empty string.
        if (isBlank(str)) {
            return "";
        }
        
        return str.trim();
    }

    /**
     * 将传入的字符串，按照空白字符进行分隔后获得个元素串并返回
     */
    public static String[] splitWhitespace(String quitedStrings) {
        // The default separators are space, tab, newline, carriage return and form feed; runs of
        // them count as one break, and quote characters are not treated specially.
        StringTokenizer tokenizer = new StringTokenizer(quitedStrings);
        String[] stringsSet = new String[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreElements()) {
            stringsSet[i++] = (String) tokenizer.nextElement();
        }
        
        return stringsSet;
    }

    /**
     * 如果传入的字符串为null，返回空字符串，否则原样返回
     */
    public static String nullToEmpty(String text) {
        // Only null is replaced; whitespace and the text "null" pass through unchanged.
        if (text == null) {
            return "";
        }
        
        return text;
    }
    
    /**
     * 转换传入的字符串中的<，>左右尖括号字符为等价的HTML表达式，即添加转义字符
     */
    public static String escapeAngleBrackets(String text) {
        // Blank input is returned as it is, so null stays null and "null" is not escaped.
        if (isBlank(text)) {
            return text;
        }
        
        String tempStr = text.replaceAll("<", "&lt;");
        tempStr = tempStr.replaceAll(">", "&gt;");
        return tempStr;
    }
    
    /**
     * 函数的说明：用 n个 字符'0' 构造定长字符串并返回，传入的字符不被使用
     * <p>
     * 例 : zeroString('2',4), 返回 0000
     * <p>
     * 
     * @param x 未使用
     * @param n 长度
     * @return 字符串
     */
    public static String zeroString(char x,int n) {
        StringBuffer y = new StringBuffer();
        // n of 0 or below returns an empty string, which nextSequenceId uses once its counter has
        // five digits.
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                y.append('0');
            }
            return y.toString();
        }
        return "";
    }

    /**
     * 一个后缀名表，用于构建判断一个文件是否一个图片文件的依据
     */
    private static final String[] imageExtensions = 
            {"jpg", "png", "gif", "bmp", "pcx"};
    /**
     * 一个后缀名表，用于构建判断一个文件是否一个Flash文件的依据
     */
    private static final String[] flashExtensions = 
            {"fla"};
    /**
     * 从传入的文件名判断文件是否图片文件
     */
    public static boolean isImageFile(String fileName) {
        // The test looks for the extension anywhere in the lowercased name, not only at its end,
        // so "PHOTO.JPG" returns true.
        fileName = fileName.toLowerCase();
        for (int i = 0; i < imageExtensions.length; i++) {
            if (fileName.indexOf(imageExtensions[i]) >= 0) {
                //找到相同后缀
                return true;
            }
        }
        return false;
    }    

    /**
     * 从传入的文件名判断文件是否flash文件
     */
    public static boolean isFlashFile(String fileName) {
        // The same anywhere-in-the-name test against the single Flash extension.
        fileName = fileName.toLowerCase();
        for (int i = 0; i < flashExtensions.length; i++) {
            if (fileName.indexOf(flashExtensions[i]) >= 0) {
                //找到相同后缀
                return true;
            }
        }
        return false;
    }

    /**
     * 查找在集合性的文本中，一种键值对关系的字符中寻找特定key关联的value
     * 例：a=aa,b=bb,c=cc
     * @param text 已经被处理为键值对的字符串
     * @param key 键，如果存在，则可以找到对应的值，否则返回null
     * @return 用key查找到的对应的值，没有找到则反回null
     */
    public static String lookupKeyValue(String text, String key) {
        // "a=aa, b = bb" maps "a" to "aa" and "b" to "bb"; both key and value are trimmed, but the
        // key argument is matched exactly as passed.
        StringTokenizer kvSet = new StringTokenizer(text, ",");
        Map kvMap = new HashMap();
        while (kvSet.hasMoreElements()) {
            // Splitting on = keeps only the first two tokens, so "k=v=w" stores "v" for "k".
            StringTokenizer kv = new StringTokenizer((String) kvSet.nextElement(), "=");
            String kk = null;
            String vv = null;
            if (kv.hasMoreElements()) {
                kk = (String) kv.nextElement();
                kk = kk.trim();
            }
            if (kv.hasMoreElements()) {                
                vv = (String) kv.nextElement();
                vv = vv.trim();
            }
            // Pairs with no value, such as "c", are dropped, and a later repeated key overwrites
            // the earlier one in the map.
            if (kk != null && vv != null) {
                kvMap.put(kk, vv);
            }
        }
        return (String)kvMap.get(key);
    }
    
    /**
     * 将传入的字符串数组，按照seperator进行连接为一个字符串
     */
    public static String joinWithSeparator(String[] items, String seperator) {
        String returnText = "";
        if (items == null) {
            return returnText;
        }        
        // Each item is preceded by the separator: ["a","b"] with "," builds ",a,b".
        for (int i = 0; i < items.length; i++) {
            returnText += seperator + items[i];
        }
        // Exactly one leading character is removed, giving "a,b" for the "," example; an empty
        // array stays "".
        if (!isBlank(returnText)) {
            //去除首个字符
            returnText = returnText.substring(1, returnText.length());
        }
        return returnText;
    }

    /**
     * 将传入的字符串数组，按照seperator进行连接为一个字符串，并在末尾加上逗号
     */
    public static String joinWithTrailingComma(String[] items, String seperator) {
        String returnText = "";
        if (items == null) {
            return returnText;
        }        
        for (int i = 0; i < items.length; i++) {
            // Unlike joinWithSeparator, the leading separator is kept: ["a","b"] with "," gives
            // ",a,b,".
            returnText += seperator + items[i];
        }
        // Added even to an empty array, which therefore gives ","; a null array returns "" without
        // the comma.
        returnText += ",";
        return returnText;
    }

    /**
     * 将传入的字符串转换为double，如果字符串为空，返回零；如果转换出错，返回零
     */
    public static double parseDoubleSafe(String text) {
        
        if (isBlank(text)) {
            return 0;
        }
        
        //删除可能存在的千分位分隔逗号
        String fitText = text.replaceAll(",", "");                
        double value = 0.0;
        try {
            // Commas were removed above, so "1,234.5" parses as 1234.5; any parse failure leaves
            // value at 0.0.
            value = Double.parseDouble(fitText);
        }
        catch(Exception ex) {
            // The stack trace is printed only when Api.getDebugStatus() returns true; the method
            // returns 0 either way.
            if (Api.getDebugStatus()) {
                ex.printStackTrace();
            }
        }        
        return value;
    }
    
    /**
     * 将传入的字符串转换为float，如果字符串为空，返回零；如果转换出错，返回零
     */
    public static float parseFloatSafe(String text) {
        
        if (isBlank(text)) {
            return 0;
        }
        
        //删除可能存在的千分位分隔逗号
        String fitText = text.replaceAll(",", "");                
        float value = 0.0F;
        try {
            // Commas are removed here too; Float.valueOf unboxes into the primitive result, and a
            // failure leaves 0.0F.
            value = Float.valueOf(fitText);
        }
        catch(Exception ex) {
            if (Api.getDebugStatus()) {
                ex.printStackTrace();
            }
        }        
        return value;
    }    

    /**
     * 将传入的字符串转换为整型，如果字符串为空，返回零；如果转换出错，返回零
     */
    public static int parseIntSafe(String text) {
        int value = 0;
        if (isBlank(text)) {
            return value;
        }
        //以浮点类型接受输入数字，避免出现整数格式异常的问题
        try {
            // Parsing as float accepts "3.9" and intValue truncates toward zero, giving 3 (and -3
            // for "-3.9"); commas are not removed here, so "1,000" returns 0.
            Float x = Float.valueOf(text);
            value = x.intValue();
        }
        catch(Exception ex) {
            if (Api.getDebugStatus()) {
                ex.printStackTrace();
            }
        }
        return value;
    }
    
    /**
     * 获得指定参数名称的参数值，如果为空字符串或者空指针，返回零
     * @param request 请求对象
     * @param paramName 参数名称
     * @return 指定参数名称的参数值，如果为空字符串或者空指针，返回零
     */
    public static String getParamOrZero(String paramName, HttpServletRequest request) {
        // A missing parameter, an empty or whitespace value, or the text "null" all return "0".
        String paramValue = request.getParameter(paramName);
        if (isBlank(paramValue)) {
            return "0";
        }
        
        return paramValue;
    }

    /**
     * 替换传入字符串中，所有存在的originalStr字符串为replaceWith字符串
     * @param fullStr 要替换的原文本字符串
     * @param originalStr 旧的字符子串
     * @param replaceWith 新的字符子串
     * @return 替换后字符串
     */
    public static String replaceAllOccurrences(String fullStr, String originalStr, String replaceWith) {
        // Empty or null text, an empty search string or a null replacement all return the input as
        // it is.
        if (fullStr == null || fullStr.length() <= 0) {
            return fullStr;
        }
        
        if (originalStr == null || originalStr.length() == 0) {
            return fullStr;
        }
        
        if (replaceWith == null) {
            return fullStr;
        }
                
        String head = null;
        String tail = null;
        // The search is literal, not a regex, so characters such as . or $ need no escaping.
        int index = fullStr.indexOf(originalStr);
        while (index >= 0) {
            head = fullStr.substring(0, index);
            tail = fullStr.substring(index + originalStr.length());
            fullStr = head + replaceWith + tail;
            // Searching resumes after the inserted text, so a replacement that contains the search
            // string is not scanned again: "aaa" with "a" replaced by "aa" gives "aaaaaa".
            index = fullStr.indexOf(originalStr, index + replaceWith.length());
        }
        
        return fullStr;
    }

    /**
     * 构建一个复选按钮组的HTML源代码，每行固定显示5个选项
     * @param htmlName 对应的选中项目到服务器端后，可以用名称htmlName_i来获得对应位置的选中项目值（不是选项文本而是value文本）
     * @param itemPairs 每个选项由两个值(value,text)构建，例如(a,bb),(b,cc)，value是传递到服务器端的实值，而text是用户能够看到的显示文本
     * @param value 初始选中的value集合，即那些项目是已经被选中的，格式如a,b,c
     * @param rowBreakAfter 未使用
     */
    public static String buildCheckboxGroup(String htmlName, String[] itemPairs, String value, int rowBreakAfter){      
        // itemPairs is a flat array of value and text pairs, so it needs an even length; each
        // checkbox is named htmlName_i with i the even index of its value, 0, 2, 4 and so on.
        String classType = "checkbox_normal";
        String[] valueSet = new String[0];
        // Initially checked values come from a comma list split and trimmed, and are matched
        // case-sensitively against each option value by ArrayList.contains.
        if (!isBlank(value)) {
            valueSet = splitTrimmed(value, ",");
        }
        ArrayList valueList = new ArrayList();
        for (int k = 0; k < valueSet.length; k++) {
            valueList.add(valueSet[k]);
        }
        //构建HTML字符串
        String HTMLSource = "";
        String seperator = "\r\n";
        HTMLSource += seperator + "<table>"; 
        //原始的复选按钮组的长度
        HTMLSource += "<input name=\"" + htmlName + "_MaxLen" + "\"  type=\"hidden\" " + 
                        "  value=\"" + Integer.toString(itemPairs.length) + "\" >";        
        HTMLSource += seperator;
        HTMLSource += " <tr>" + seperator;
        //生成全选和反选复选框        
        HTMLSource += " <td align=left><input name=\"cb1\" type=\"checkbox\" id=\"cb1\" value=\"checkbox\" onClick=\"selectMultiAll0  ( this, '" + htmlName + "_')\"> 全选 </td>" + seperator;
        HTMLSource += " <td align=left><input name=\"cb1\" type=\"checkbox\" id=\"cb2\" value=\"checkbox\" onClick=\"abselectMultiAll0( this, '" + htmlName + "_')\"> 反选 </td>" + seperator;
        
        HTMLSource += "    </tr>" + seperator;
        
        for (int i = 0; itemPairs != null && itemPairs.length > 0 && i < itemPairs.length; i += 2) {
            // i / 2 is the pair index; a new row opens every 5 pairs, and the previous row is
            // closed first except for the very first one.
            if (i / 2 % 5 == 0) {
                //换行
                if (i != 0){
                    HTMLSource += "   </tr>" + seperator; 
                }                
                HTMLSource += "   <tr>" + seperator;
            }
            //构建一个复选按钮属性及其文本
            HTMLSource += "<td align=left>" + "<input name=\"" + htmlName + "_" + Integer.toString(i) + "\" ";
            //各种属性
            HTMLSource += " type=\"checkbox\" ";
            // Only the value attribute is escaped through escapeHtmlAttr; the display text is
            // written as given.
            HTMLSource += "  value=\"" + escapeHtmlAttr(itemPairs[i]) + "\" ";
            //设置选中项目
            if (valueList.contains(itemPairs[i])) {
                HTMLSource += " checked";
            }
            //设置样式类型
            HTMLSource += " class=\"" + classType + "\"";
            HTMLSource += ">";
            HTMLSource += "</td>";
            //复选按钮右边的文本内容
            HTMLSource += "<td align=left nowrap>" + itemPairs[i+1] + "</td>" + seperator;
        }
        //校正最后一行的空位置
        if ((itemPairs.length / 2 % 5) > 0) {
            // Trace with 7 pairs (14 entries): 7 % 5 = 2 cells are used in the last row, so 3
            // blank cells, each spanning the box and text columns, complete it.
            for (int j = 0; j < (5 - itemPairs.length / 2 % 5); j++) {
                HTMLSource += "<td colspan='2'>&nbsp;</td>" + seperator;
            }
        }        
        HTMLSource += "   </tr>" + seperator;        
        HTMLSource += "</table>" + seperator;
        return HTMLSource;
    }
    /**
     * 从传入的复选按钮组请求参数值构建一个值字符串，以逗号分隔，前后都是逗号，如,a,b,c,
     */
    public static String collectCheckedValues(String htmlName, HttpServletRequest request){
        String checkedValues = ",";
        // The count is the array length written by buildCheckboxGroup; a missing or non-numeric
        // value gives 0 and an empty loop.
        int optionCount = parseIntSafe(request.getParameter(htmlName + "_MaxLen"));
        String optionValue = "";
        // Steps by 2 to visit the same even indexes that buildCheckboxGroup used for its names;
        // unchecked boxes send no parameter and are skipped.
        for(int j = 0; j < optionCount; j += 2){
            optionValue = request.getParameter(htmlName + "_" + Integer.toString(j));
            if (!isBlank(optionValue)) {
                checkedValues += optionValue + ",";
            }
        }
        // The result always starts with a comma and ends with one after each value, e.g. ",a,c,";
        // with nothing checked it is ",".
        return checkedValues;
    }
    
    /**
     * 将用逗号分隔的字符串转换为SQL语句中in子句（如select * from table where colname in ('abc','bs','b')）中对应的值字符串
     */
    public static String toSqlInList(String stringSet) {
        if (isBlank(stringSet)) {
            // Blank input returns a fixed quoted literal instead of an empty list.
            return "'11^^$$'";
        }
        // Splitting with splitTrimmed skips empty entries, so ",," yields no values and reaches
        // the same fixed literal below.
        String[] values = splitTrimmed(stringSet, ",");
        String returnString = "";
        if (values == null || values.length == 0) {
            return "'11^^$$'";
        }
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                returnString += ",";
            }
            // Each value is trimmed, quote-escaped and wrapped in single quotes: "a, b'c" gives
            // 'a','b''c'.
            returnString += "'" + TextUtils.escapeSingleQuote(values[i]) + "'";        
        }
        return returnString;
    }

    /**
     * 将一个数字的前面填充N个0，使得填充后的数字按照传入的宽度对齐
     * 当元数字的长度小于传入的WidthOfIndex的时候，用“0”填充，当元数字的长度大于传入的WidthOfIndex的时候，抛出错误
     * @return 补零后的数字字符串
     */
    public static String padNumber(int widthOfIndex, int sourceNumber) {
        try {
            // Width 4 with 7 gives "0007"; a number exactly as wide as widthOfIndex is returned
            // unchanged.
            int widthOfSource = String.valueOf(sourceNumber).length();
            String numberText = String.valueOf(sourceNumber);
            if (widthOfSource > widthOfIndex) {
                // A checked Exception, rethrown below through sneakyThrow so this method can stay
                // without a throws clause.
                throw new Exception("将数字" + String.valueOf(sourceNumber) + "固定补0的时候，该数字超过规定长度：" + String.valueOf(widthOfIndex));
            }
            for (int s = 0; s < widthOfIndex - widthOfSource; s++) {
                numberText = "0" + numberText;
            }
            return numberText;
        }
        catch(Throwable thrown) {
            // sneakyThrow never returns; writing throw in front of it lets the compiler accept
            // that no value is returned here.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * 对于少于4个字符的字符串，在字符之间插入空格&nbsp;
     * 两个字符之间插入四个&nbsp;，三个字符之间各插入一个&nbsp;
     * @param docCarbonCopyName 用户的姓名 
     * @param surFix 未使用
     * @return 返回处理后的用户姓名
     */
    public static String spaceNameChars(String docCarbonCopyName, int surFix) {
        try {
            // Blank names are returned as they are, so null stays null.
            if (isBlank(docCarbonCopyName)) {
                return docCarbonCopyName;
            }
            // Names of 4 or more characters are returned unchanged; the split below works per
            // UTF-16 unit.
            if (!(isBlank(docCarbonCopyName) || docCarbonCopyName.length() >= 4)) {
                String[] nameChars = new String[docCarbonCopyName.length()];
                for(int i = 0; i < docCarbonCopyName.length(); i++) {
                    nameChars[i] = docCarbonCopyName.substring(i, i + 1);
                }
                if (nameChars.length == 1) {
                    return docCarbonCopyName;
                }
                else if (nameChars.length == 2) {
                    // Two characters get four non-breaking spaces between them; a single character
                    // is returned unchanged above.
                    docCarbonCopyName = nameChars[0] + "&nbsp;&nbsp;&nbsp;&nbsp;" + nameChars[1]; 
                }
                else if (nameChars.length == 3) {
                    // Three characters get one non-breaking space between each pair.
                    docCarbonCopyName = nameChars[0] + "&nbsp;" + nameChars[1] + "&nbsp;" + nameChars[2];                 
                }    
            }
            return docCarbonCopyName;
        }
        catch(Exception ex) {
            return docCarbonCopyName;
        }                
    }
    
    /**
     * 对于以分号结尾的实体符号组成的姓名（少于4个实体），在实体之间插入带样式的空格
     * @param docCarbonCopyName 用户的姓名 
     * @param surFix 未使用
     * @return 返回处理后的用户姓名
     */
    public static String spaceNameEntities(String docCarbonCopyName, int surFix) {
        try {
            if (isBlank(docCarbonCopyName)) {
                return docCarbonCopyName;
            }
            
            // String.split drops trailing empty strings, so "X;Y;" splits into two parts, and each
            // part gets its semicolon added back below.
            String[] entities = docCarbonCopyName.split(";");
            // Four or more parts, or a single part, leave the name unchanged.
            if (entities.length >= 4) {
                //太长的名字不处理
                return docCarbonCopyName;
            }            
            if (entities.length == 1) {
                //无空隙名称
                return docCarbonCopyName;
            }
            else if (entities.length == 2){ 
                // Two parts get a styled span holding four non-breaking spaces between them, and
                // each part is written back with its semicolon, so input without a final ; gains
                // one.
                docCarbonCopyName = entities[0] + ";" 
                        + "<span lang=3DEN-US style=3D'font-size:9.0pt;font-family:SimSun'>" 
                        + "&nbsp;&nbsp;&nbsp;&nbsp;" 
                        + "</span>" 
                        + entities[1] + ";"; 
            }
            else if (entities.length == 3){ 
                // Three parts get a span with one non-breaking space between each pair.
                docCarbonCopyName = entities[0] + ";" 
                        + "<span lang=3DEN-US style=3D'font-size:9.0pt;font-family:SimSun'>" 
                        + "&nbsp;" 
                        + "</span>" 
                        + entities[1] + ";" 
                        +"<span lang=3DEN-US style=3D'font-size:9.0pt;font-family:SimSun'>" 
                        + "&nbsp;" 
                        + "</span>" 
                        + entities[2] + ";"; 
            }            
            return docCarbonCopyName;
        }
        catch(Exception ex) {
            return docCarbonCopyName;
        }                
    }

    /**
     * 将类似于request.getParameterMap()产生的多值参数转换为一个字符串
     * 格式样例：key1^=value1~,value2|&key2^=value3
     * @param parameterMap 参数分拆后的字典，每个key都对应多个值
     * @return 将字典转化为一个多值字符串
     */
    public static String serializeParamMap(Map parameterMap){        
        // Null gives an empty string; an empty map also gives an empty string.
        if (parameterMap == null) {
            return "";
        }
        //构造多值字符串并返回，取出字典中所有的属性和属性值，构造成一个多值集合字符串，用|&分隔它们
        String serializedParameterMap = "";
        // Keys appear in the map's own iteration order, and each value must be a String[] or the
        // cast fails.
        for (String parameterName : (Set<String>) parameterMap.keySet()) {
            serializedParameterMap += parameterName + "^=";
            // With values ["1","2"], key "a" adds a^=1~,2~, before the trim below.
            String[] parameterValues = (String[]) parameterMap.get(parameterName);
            for (int k = 0; k < parameterValues.length; k++) {
                serializedParameterMap += parameterValues[k] + "~,";
            }
            //去掉最后的一个~,
            if (serializedParameterMap.endsWith("~,")) {
                // Drops the trailing ~, from the last value; a key with an empty value array stays
                // as "a^=".
                serializedParameterMap = serializedParameterMap.substring(0, serializedParameterMap.length() - 2);
            }
            serializedParameterMap +=  "|&";
        }
        //去掉最后一个|&符号
        if (serializedParameterMap.endsWith("|&")){
            // Removes the final |&, so two keys give a^=1~,2|&b^=3.
            serializedParameterMap = serializedParameterMap.substring(0, serializedParameterMap.length() - 2);
        }
        return serializedParameterMap;
    }
    /**
     * 将serializeParamMap()方法处理过得字符串反向分割为一个Map的结构
     * 格式样例：key1^=value1~,value2|&key2^=value3
     * @param multiParamString 参数分拆后的字典，每个key都对应多个值
     * @return 将字典转化为一个Map存储结构
     */
    public static HashMap deserializeParamMap(String multiParamString){
        // Null returns null, unlike the empty string serializeParamMap returns for a null map.
        if(multiParamString == null){
            return null;
        }
        HashMap paramMap = new HashMap();
        // StringTokenizer treats | and & as separate single-character separators, as it does ^ and
        // = and then ~ and , below, so any of these characters inside a name or value splits it.
        StringTokenizer paramSet = new StringTokenizer(multiParamString, "|&");
        String paramInstance = null;
        while(paramSet.hasMoreElements()){
            paramInstance = (String) paramSet.nextElement();
            paramInstance = paramInstance.trim();
            //1、取得其中的参数名称
            StringTokenizer paramNameValuePair = new StringTokenizer(paramInstance, "^=");
            //处理单值属性，即值空的参数，没有等号和任何属性值的参数，如xyz
            if (paramNameValuePair.countTokens() == 1) {
                // A segment with no value, such as "a^=" written for an empty array, yields only
                // the name and is stored with one empty string.
                String paramName = ((String) paramNameValuePair.nextElement()).trim();
                paramMap.put(paramName, new String[]{""});
                continue;
            }
            //处理名称和非空值属性，=前面是参数名称，后面是参数集合
            else if (paramNameValuePair.countTokens() == 2) {
                //2、取得其中的参数集合
                String paramName = ((String) paramNameValuePair.nextElement()).trim();
                // Only segments with exactly two tokens are read; a segment with more, such as a
                // value holding an extra =, is skipped and left out of the map.
                String paramValueSet = ((String) paramNameValuePair.nextElement()).trim();                
                // "1~,2" yields ["1","2"]; empty pieces between separators are skipped, so the
                // array size from countTokens matches the loop.
                StringTokenizer values = new StringTokenizer(paramValueSet, "~,");
                String[] parameterValues = new String[values.countTokens()];
                //3、保存属性名称和值集合到Map中
                int i = 0;
                while(values.hasMoreElements()){
                    parameterValues[i] = ((String) values.nextElement()).trim();
                    i++;
                }
                // A repeated name overwrites the earlier entry.
                paramMap.put(paramName, parameterValues);
            }
        }
        return paramMap;
    }
    
    /**
     * 从传入的sql语句中去掉from子句，只保留从order by的属性列表部分，用来构造sql语句
     * 如 select (select count(*) from samples b where b.accountid=a.accountid) as ohcount ,accountid from samples a order by ohcount desc,accountid asc
     * 返回  " order by  ohcount desc,accountid asc"
     */
    public static String buildOrderByClause(String sql) {
        String orderby = "";
        // SQL containing the text "20=20" past position 0 yields an empty clause.
        if (sql.indexOf("20=20") > 0) {
            //包含20=20的语句不构造order by子句
            return orderby;
        }
        // The match is case-sensitive and must lie past position 0; the last "order by" is used,
        // so one inside a subquery earlier in the text is passed over.
        if (sql.indexOf("order by") > 0) {
            orderby = sql.substring(sql.lastIndexOf("order by") + 8, sql.length());
            //ohcount desc,accountid asc
            String[] orderbyFields = orderby.split(",");
            //构建sql的orderby语句段
            orderby = " order by ";
            // Each field is handled separately: " ohcount desc" and "accountid asc" pass through
            // unchanged, giving " order by  ohcount desc,accountid asc".
            for (int i = 0; i < orderbyFields.length; i++) {
                //like xx.id desc
                if (orderbyFields[i].indexOf(".") >= 0 
                        && orderbyFields[i].substring(orderbyFields[i].indexOf("."), orderbyFields[i].length()).indexOf(".id") >= 0) {
                    // A field whose part from its first dot contains ".id" loses its prefix, so
                    // "b.id desc" becomes "id desc".
                    orderby += orderbyFields[i].substring(orderbyFields[i].indexOf(".") + 1, orderbyFields[i].length()) + ",";
                    continue;
                }
                orderby += orderbyFields[i].replaceAll("\\.", "_") + ",";
            }
            // Removes the comma appended after the last field.
            if (orderby.lastIndexOf(",") > 0) {
                orderby = orderby.substring(0, orderby.length() - 1);
            }
        }
        return orderby;
    }

    /**
     * 在不声明受检异常的情况下抛出传入的异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased at run time,
        // so the original Throwable, checked or not, propagates unchanged and the declared return
        // is never reached.
        throw (T) thrown;
    }
}

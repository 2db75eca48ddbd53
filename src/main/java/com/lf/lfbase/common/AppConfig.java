/*
 * Shared, mutable application settings exposed as public static fields: numeric type codes, column
 * width limits, marker strings, comma-separated lists of reserved column, table and field names,
 * and a default user password. Fields hold their initial values until some caller reassigns them.
 * loadPreferences is the only method here that does so, and it changes only defaultUserPassword.
 * Because every field is static and non-final, any assignment is visible to the whole application.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

public final class AppConfig {

    public static String typeCode185 = "185";

    public static String typeCode130 = "130";

    public static String typeCode135 = "135";

    public static String typeCode140 = "140";

    public static String typeCode145 = "145";

    public static String typeCode150 = "150";

    public static String typeCode155 = "155";

    public static String typeCode160 = "160";

    public static String typeCode165 = "165";

    public static String typeCode180 = "180";

    public static String typeCode800 = "800";

    public static String typeCode190 = "190";

    public static String typeCode195 = "195";

    public static String typeCode200 = "200";

    public static int defaultColumnWidth = 40;

    public static int maxColumnWidth = 50;

    public static String enabledFlag = "1";

    public static String[] optionRow = null;

    public static String billTdCell00 = "x_bill_td_00";

    public static String billTdCell01 = "x_bill_td_01";

    public static String billTdCell10 = "x_bill_td_10";

    public static String billTdCell11 = "x_bill_td_11";

    public static String statusFlag = "1";

    public static int defaultMode = 3;

    public static int maxKeywordCount = 2;

    public static String columnOffset = "0";

    public static String lockCode = "0";

    public static String resetCode = "0";

    public static String systemColumnNames = "lrbm,lrr,lrrq,lrsj,xgr,xgbm,xgrq,xgsj,shr,shrq,shzt,jzr,jzrq,jzzt,hzr,hzzt,gbr,gbzt,zdbz,enabled,autokeyword,jiezbz,zdzy,ywbm_mc,ywy_mc,ywbm_id,ywy_id,cz_id ,czlx,xt_is_red_status";

    public static String systemTableNames = "xt_tables,xt_tables_define,kh_da";

    public static String systemFieldNames = "xt_bill_no,xt_bm,xt_inneroption_code,xt_modul_type ,xt_option_code,xt_option_source,xt_qxz,xt_yh,xt_table_use_limit,xt_value_limit,xt_qxz";

    /**
     * Each character here is one entry: double quote, carriage return, line feed, single quote,
     * tab and '>'.
     */
    public static String escapeChars = "\"\r\n\'\t>";

    public static String dollarMarker = "$";

    public static String tripleDollarMarker = "$$$";

    public static String tildeMarker = "~~~";

    public static String emptyListMarker = "nn,,nn";

    public static String dateSpecialGroup = "$datespecialgroup$";

    public static int maxRetryCount = 5;

    public static String dateOption = "dateopt";

    public static String adminPath = "/emadmin/";

    public static String defaultUserPassword = "111111";

    public static String cachedPrimary = null;

    public static String enetipStatus = null;

    public static String cachedTertiary = null;

    public static boolean loaded = false;

    /**
     * Reads every name/value row of xt_preference. The loop steps by two, so it treats the result
     * as one flat array with the name at an even index and its value at the next index. For
     * example, {"x","1","用户默认密码","abc"} sets defaultUserPassword to "abc". A null result leaves
     * all defaults in place.
     */
    public static void loadPreferences() {
        String sql = "select name,value from xt_preference ";
        String[] datas = QueryUtil.query(sql);
        for (int i = 0; datas != null && i < datas.length; i += 2) {
            // Rows with a blank name or a blank value are skipped, so an empty preference never
            // clears the default password.
            if (TextUtils.isBlank(datas[i])
                    || TextUtils.isBlank(datas[i + 1])) {
                continue;
            }
            String name = datas[i].trim();
            String value = datas[i + 1].trim();
            // Names are trimmed and compared case-insensitively; if several rows match, the last
            // one read wins.
            if (name.equalsIgnoreCase("用户默认密码"))
                defaultUserPassword = value;
        }
    }

}

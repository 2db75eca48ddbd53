/*
 * Records which master record a sub-form is being saved under. fromRequest reads _mainCN and
 * _mainID from the request and asks TableRelationRegistry for the columns linking the master table
 * to this one. It then reads one value from the master row. buildHiddenInputs and buildQueryString
 * both call fromRequest and pass the same two parameters on to the next page, one as hidden form
 * fields and the other as a query string.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * 子表单保存时使用，记录主表的信息
 */
public final class MainRecordKey
{
    /**
     * Holds the _mainID request value; mainCn holds the master table name and mainValue the value
     * read from the master row.
     */
    public String mainId;
    public String mainCn;
    public String mainValue;
    /**
     * keyColumn is the column matched against mainId in the lookup, and valueColumn is the column
     * list selected from the master table.
     */
    public String keyColumn;
    public String valueColumn;

    /**
     * Copies all five fields into a new instance; the String references are shared.
     */
    public final MainRecordKey copy()
    {
        MainRecordKey ks = new MainRecordKey();
        ks.mainId = this.mainId;
        ks.mainCn = this.mainCn;
        ks.mainValue = this.mainValue;
        ks.keyColumn = this.keyColumn;
        ks.valueColumn = this.valueColumn;
        return ks;
    }

    public static MainRecordKey fromRequest(HttpServletRequest request, String thisTableName)
    {
        MainRecordKey mr = new MainRecordKey();
        mr.mainCn = request.getParameter("_mainCN");
        // A missing _mainCN, or one naming the current table itself, means there is no separate
        // master. The three value fields become empty, keyColumn and valueColumn stay null, and no
        // query runs.
        if (TextUtils.isBlank(mr.mainCn) || mr.mainCn.equalsIgnoreCase(thisTableName))
        {
            mr.mainCn = "";
            mr.mainId = "";
            mr.mainValue = "";
            return mr;
        }
        mr.mainId = request.getParameter("_mainID");
        mr.mainValue = "";

        String oneTableName = mr.mainCn;
        String oneRecordId = mr.mainId;

        String strSqlText1json = TableRelationRegistry.getMainField(oneTableName, thisTableName);
        String strSqlText2colu = TableRelationRegistry.getRelationCondition(oneTableName, thisTableName);

        // 保存中间查询的信息
        mr.keyColumn = strSqlText1json;
        mr.valueColumn = strSqlText2colu;

        // When any of the four pieces is blank, the column strings are still kept but mainValue
        // stays empty and no query runs.
        if (TextUtils.isBlank(oneTableName) || TextUtils.isBlank(oneRecordId) || TextUtils.isBlank(strSqlText1json) || TextUtils.isBlank(strSqlText2colu))
        {
            return mr;
        }

        // Example: master "orders", id "A'1", key column "id" and value column "code" give select
        // code from orders where id ='A''1'. Quotes in the id are doubled; the table and column
        // strings are inserted as returned by the registry.
        String sql = "select " + strSqlText2colu + " from " + oneTableName + " where " + strSqlText1json + " ='" + oneRecordId.replace("'", "''") + "'";
        String[] tmpInds = QueryUtil.query(sql);

        // 取主表记录的值
        if (tmpInds != null && tmpInds.length > 0)
        {
            String tmp = tmpInds[0].trim();
            mr.mainValue = tmp;
        }
        return mr;
    }

    public static String buildHiddenInputs(HttpServletRequest request, String thisTableName)
    {
        String result = "";
        MainRecordKey ks = fromRequest(request, thisTableName);
        // Returns "" when there is no master table, so callers can append the result
        // unconditionally.
        if (TextUtils.isBlank(ks.mainCn))
        {
            return result;
        }
        String nametext = "_mainCN";
        result += "<input name=\"" + nametext + "\" value=\"" + ks.mainCn + "\" type=hidden readonly>\r\n";
        nametext = "_mainID";
        result += "<input name=\"" + nametext + "\" value=\"" + ks.mainId + "\" type=hidden readonly>\r\n";
        return result;
    }

    public static String buildQueryString(HttpServletRequest request, String thisTableName)
    {
        String result = "";
        MainRecordKey ks = fromRequest(request, thisTableName);
        if (TextUtils.isBlank(ks.mainCn))
        {
            return result;
        }
        String nametext = "_mainCN";
        // Example: mainCn "orders" and mainId "17" give _mainCN=orders&_mainID=17; the values are
        // not URL-encoded here.
        result += nametext + "=" + ks.mainCn;
        nametext = "_mainID";
        result += "&" + nametext + "=" + ks.mainId;
        return result;
    }
}

/*
 * Looks up one record by the txm request parameter for the page of the requested module. It finds
 * the module's target, loads the user's page form, and takes the first popup item of the first
 * sub-area. It then queries that popup's table. The popup's value-column list, after bracketed
 * placeholders are filled from the request, becomes the select list. Each returned value is
 * formatted through the table's TableDefine and joined with "$^#". "TXM NotFound!" is returned
 * when no row is found.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;

import java.net.URLDecoder;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * 条形码反查详细信息
 */
public final class TxmLookup {
    public static String queryByTxm(HttpServletRequest request) {
        String target = ModulRegistry.getModulTarget(request);
        BillForm oldForm = FunctionAccessCache.getPageForUser(target, request);
        BillAreaItem pitem = oldForm.subAreas[0].getFirstPopupItem();
        PopupConfig pt = new PopupConfig();
        // Quotes in the txm value are doubled; a missing parameter becomes the text "null".
        String chbm = String.valueOf(request.getParameter("txm")).replace("'", "''");

        pt.load(pitem.popupSourceId);
        // shows keeps the column specs as they were before any placeholder replacement. They are
        // later paired by position with the returned values for formatting.
        StringTokenizer st1 = new StringTokenizer(pitem.popupValueIndexs.trim(), ",");
        String[] shows = new String[st1.countTokens()];

        int pos = 0;
        while (st1.hasMoreElements()) {
            shows[pos] = ((String) st1.nextElement()).trim();
            pos++;
        }

        TableDefine outTd = TableMetaHelper.getTableInfo(pt.tableName);

        String filterValue = null;
        String filterName = "";


        // Placeholders are filled only when the list contains both "[" and "]". Each dynamic
        // filter present in the request replaces its [name] with a quoted, decoded value. Every
        // "|" then becomes ",". Example: "code|[dept]" with dept=X becomes "code,'X'".
        if (pitem.popupValueIndexs.indexOf("[") >= 0 && pitem.popupValueIndexs.indexOf("]") >= 0) {
            // 替换固定参数
            for (int i = 0; pt.dynamicFilters != null && i < pt.dynamicFilters.length; i++) {
                filterName = pt.dynamicFilters[i].paramName;
                if (request.getParameter(filterName) != null) {
                    filterValue = URLDecoder.decode(request.getParameter(filterName));
                    pitem.popupValueIndexs = pitem.popupValueIndexs.replaceAll("\\[" + filterName + "\\]", "'" + filterValue.replace("'", "''") + "'");
                }
            }
            pitem.popupValueIndexs = pitem.popupValueIndexs.replaceAll("\\|", ",");
        }
        // 替换固定参数
        String repItemStr = request.getParameter("rep_item");
        // rep_item lists further parameter names whose values replace their [name] placeholders,
        // whether or not the bracket check above passed. Each named parameter is URL-decoded and
        // quoted.
        if (!TextUtils.isBlank(repItemStr)) {
            String[] repItem = repItemStr.split(",");
            for (int i = 0; i < repItem.length; i++) {
                filterValue = URLDecoder.decode(request.getParameter(repItem[i]));
                pitem.popupValueIndexs = pitem.popupValueIndexs.replaceAll("\\[" + repItem[i] + "\\]", "'" + filterValue.replace("'", "''") + "'");
            }
        }


        String selectSql = "select top 1 " + pitem.popupValueIndexs + " from " + pt.tableName;

        // Matches txm against chbm or ch_id. When the first popup control's source field is
        // present in the request, an extra equality filter on its column is added.
        String sql = selectSql + " where (chbm='" + chbm + "' or ch_id='" + chbm + "') ";
        if (pitem.popCtrls != null && !TextUtils.isBlank(request.getParameter(pitem.popCtrls[0].sourceField)))
            sql += " and " + pitem.popCtrls[0].filterColumn + "='" + request.getParameter(pitem.popCtrls[0].sourceField).replace("'", "''") + "'";
        String[] vals = null;
        try {
            vals = QueryUtil.query(sql);
        } catch (Exception e) {
            // A failure whose message mentions ch_id is retried with id in place of ch_id,
            // dropping the popup-control filter. Any other failure leaves vals null, giving the
            // not-found result.
            if (e.getMessage().indexOf("ch_id") >= 0) {
                sql = "select top 1 " + pitem.popupValueIndexs + " from " + pt.tableName + " where (chbm='" + chbm + "' or id='" + chbm + "') ";
                vals = QueryUtil.query(sql);
            }
        }

        if (vals == null || vals.length == 0)
            return "TXM NotFound!";
        else {
            String result = "";
            // Output starts and ends with the separator. Example: two values v1 and v2 give
            // "$^#f1$^#f2$^#", where each f is the value formatted with its matching show spec.
            for (int i = 0; i < vals.length; i++)
                result += "$^#" + outTd.formatValue(shows[i], vals[i]);
            result += "$^#";
            // The assembled result is echoed to standard output only when debug status is on.
            if (Api.getDebugStatus()) {
                System.out.println(result);
            }
            return result;
        }
    }
}

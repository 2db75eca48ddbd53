package com.lf.lfbase.service;

import com.lf.lfbase.bill.AutoKeywordUpdater;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.MainRecordKey;
import com.lf.lfbase.common.ModulRecord;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.BillCopyConfig;
import com.lf.lfbase.common.BillCopyCache;
import com.lf.lfbase.common.DeptPermissionUtil;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.common.SqlBakLoader;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class Serve {

    /**
     * Builds the print html of all list records, split into pages of
     * printRowsPerPage rows, each page followed by its page navigation.
     */
    public static String allListPrint(HttpServletRequest request) {
        ModulRecord modul;
        String columnDefineId = ModulRegistry.getModulTarget(request);
        String pageListValue = "";

        ListPageBuilder listPage = ListDefineCache.getDefineCopy(columnDefineId);
        modul = ModulRegistry.getModul(request.getParameter("modul_id"));

        if (modul != null) {
            pageListValue = modul.returnAddress;
        }

        listPage.init("", "", pageListValue, request.getParameter("modul_id"),
                request);
        ListItem.sortBySelected(listPage.columns, listPage.selectedItems);
        listPage.applyPermissions(request);

        String[] tmpSqlBak = SqlBakLoader.getSqlBak(request
                .getParameter("tempSqlId"));

        if (tmpSqlBak.length != 4)
            return "";

        ArrayList selectedList = new ArrayList();
        for (int i = 0; i < listPage.columns.size(); i++) {
            if (tmpSqlBak[2].indexOf(((ListItem) listPage.columns.get(i)).id
                    + ",") >= 0)
                selectedList.add(listPage.columns.get(i));
        }
        listPage.columns.clear();
        String[] seq;
        if ((seq = tmpSqlBak[2].split(",")) != null && seq.length > 0) {
            int j;
            for (int k = 0; k < seq.length; k++) {
                if (!TextUtils.isBlank(seq[k])) {
                    for (j = 0; j < selectedList.size(); j++)
                        if (seq[k].equalsIgnoreCase(((ListItem) selectedList
                                .get(j)).id))
                            listPage.columns.add(selectedList.get(j));
                }
            }
        }

        String[] printRecord;
        if ((printRecord = QueryUtil.query(tmpSqlBak[0])) == null
                || printRecord.length == 0)
            return "";

        int colcount = listPage.columns.size();
        int rowCount = listPage.printRowsPerPage;
        int pageCount = (printRecord.length / colcount) / rowCount;

        if (pageCount * colcount * rowCount < printRecord.length) {
            pageCount++;
        }

        int pageNo = 1;
        int i = 0;

        // 标题表格只在最前面输出一次
        String ret = "\r\n<table class='x_print_result_header_table'  cellspacing='0'>"
                + "\r\n      <tr>"
                + "\r\n        <td class='x_print_result_header_table_td' >"
                + "        " + listPage.listTitle + "</td>"
                + "\r\n      </tr></table>";

        boolean showSum = false;

        while (i < printRecord.length) {
            StringBuffer listResultHTML = new StringBuffer();
            StringBuffer pageNavHTML = new StringBuffer();

            listResultHTML.append("\r\n      <table class='x_print_result_table' cellspacing='0'>"
                    + "\r\n");
            listResultHTML.append("     <tr>" + "\r\n");

            for (int k = 0; k < listPage.columns.size(); k++) {
                if (!((ListItem) (listPage.columns.get(k))).isPrimaryKey
                        .equalsIgnoreCase("1")
                        && !((ListItem) (listPage.columns.get(k))).selected
                        .equalsIgnoreCase("1")) {
                    listResultHTML
                            .append("         <td nowrap align=\"center\" class=\"x_print_result_title_td\" >"
                                    + "\r\n");
                    listResultHTML.append("\t\t      "
                            + ((ListItem) (listPage.columns.get(k))).itemTitle
                            + "    " + "\r\n");
                    listResultHTML.append("\t\t    </td>" + "\r\n");
                }
            }

            listResultHTML.append("\t    </tr>" + "\r\n");

            String table_header = listResultHTML.toString();

            StringBuffer tableHtml = new StringBuffer();

            LoginUser currentUser = new LoginUser();
            for (int curRowStart = 0; curRowStart < rowCount; curRowStart++) {

                tableHtml.append("     <tr  onClick='_list_print_result_click_row(this)'>"
                        + "\r\n");

                for (int col = 0; col < colcount; col++) {

                    // 先处理隐藏列问题,只要不停遍历数据就好
                    ListItem lItem = (ListItem) listPage.columns.get(col);
                    if (lItem.isPrimaryKey.equalsIgnoreCase("1")) {
                        i++;
                        continue;
                    }
                    if (lItem.selected.equalsIgnoreCase("1")) {
                        i++;
                        continue;
                    }
                    if (i >= printRecord.length) {
                        tableHtml
                                .append("         <td align=\"left\"  class=\"x_print_result_td00\" >"
                                        + "\r\n");
                        tableHtml.append("&nbsp;" + "\r\n");
                        tableHtml.append("\t\t    </td>" + "\r\n");
                        i++;
                        continue;
                    }

                    if (lItem.dataType.equalsIgnoreCase("6")
                            || lItem.dataType.equalsIgnoreCase("2"))
                        tableHtml
                                .append("         <td align=\"right\"  class=\"x_print_result_td00\" >"
                                        + "\r\n");
                    else
                        tableHtml
                                .append("         <td align=\"left\"  class=\"x_print_result_td00\" >"
                                        + "\r\n");

                    String detailRecordValue = lItem
                            .formatValue((String) printRecord[i]);

                    if (lItem.dataType.equalsIgnoreCase("6")) {
                        if (PreferenceUtil.getPreferenceValue("is_allow_null")
                                .equalsIgnoreCase("1")
                                && detailRecordValue.equals("&nbsp;"))
                            detailRecordValue = "--";
                        else {
                            int scale = 0;
                            if (TextUtils.isBlank(lItem.listValueTemplate))
                                detailRecordValue = NumberFormatUtil
                                        .formatNumber(detailRecordValue, scale);
                            else {
                                currentUser.loadFrom((String[]) request.getSession()
                                        .getAttribute("userInfo"));
                                String formatParam = lItem.listValueTemplate;
                                if (formatParam.indexOf("[cuid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cuid]",
                                                    currentUser.userId);
                                if (formatParam.indexOf("[cuname]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cuname]",
                                                    currentUser.name);
                                if (formatParam.indexOf("[cubmid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cubmid]",
                                                    currentUser.allowedIp);
                                if (formatParam.indexOf("[mid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[mid]",
                                                    (String) request
                                                            .getParameter("modul_id"));
                                if (formatParam.indexOf("$|") >= 0) {
                                    String format = formatParam.substring(formatParam
                                            .indexOf("$|") + 2, formatParam.length());
                                    java.text.DecimalFormat mformat = new java.text.DecimalFormat(
                                            format);
                                    if (!TextUtils.isBlank(detailRecordValue))
                                        detailRecordValue = mformat
                                                .format(TextUtils
                                                        .parseDoubleSafe(NumberFormatUtil
                                                                .roundNumber(detailRecordValue,
                                                                        lItem.decimalNum)));
                                    else
                                        detailRecordValue = "--";

                                    formatParam.substring(0, formatParam
                                            .indexOf("$|"));
                                }
                            }
                        }
                    } else if (lItem.dataType.equalsIgnoreCase("2")) {
                        if (PreferenceUtil.getPreferenceValue("is_allow_null")
                                .equalsIgnoreCase("1")
                                && detailRecordValue.equals("&nbsp;"))
                            detailRecordValue = "--";
                        else {
                            int scale = lItem.decimalNum;
                            if (TextUtils.isBlank(lItem.listValueTemplate))
                                detailRecordValue = NumberFormatUtil
                                        .formatNumber(detailRecordValue, scale);
                            else {
                                currentUser.loadFrom((String[]) request.getSession()
                                        .getAttribute("userInfo"));
                                String formatParam = lItem.listValueTemplate;
                                if (formatParam.indexOf("[cuid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cuid]",
                                                    currentUser.userId);
                                if (formatParam.indexOf("[cuname]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cuname]",
                                                    currentUser.name);
                                if (formatParam.indexOf("[cubmid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[cubmid]",
                                                    currentUser.allowedIp);
                                if (formatParam.indexOf("[mid]") >= 0)
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(formatParam, "[mid]",
                                                    (String) request
                                                            .getParameter("modul_id"));
                                if (formatParam.indexOf("$|") >= 0) {
                                    String format = formatParam.substring(formatParam
                                            .indexOf("$|") + 2, formatParam.length());
                                    java.text.DecimalFormat mformat = new java.text.DecimalFormat(
                                            format);
                                    if (!TextUtils.isBlank(detailRecordValue))
                                        detailRecordValue = mformat
                                                .format(TextUtils
                                                        .parseDoubleSafe(NumberFormatUtil
                                                                .roundNumber(detailRecordValue,
                                                                        lItem.decimalNum)));
                                    else
                                        detailRecordValue = "--";

                                    formatParam.substring(0, formatParam
                                            .indexOf("$|"));
                                }
                            }
                        }
                    }

                    if (lItem.isRequiredSum.equalsIgnoreCase("1"))
                        showSum = true;

                    tableHtml.append(detailRecordValue + "\r\n");
                    tableHtml.append("\t\t    </td>" + "\r\n");
                    i++;
                }
                tableHtml.append("\t    </tr>" + "\r\n");
            }

            String endTableHtml = "";

            // 汇总行
            StringBuffer footerTotalHTML = new StringBuffer();
            if (showSum) {
                if (tmpSqlBak[3] != null && !tmpSqlBak[3].equals("")) {
                    String[] totalRecord = QueryUtil.query(tmpSqlBak[3]);
                    footerTotalHTML.append("\r\n      <tr>");
                    for (int col = 0; col < listPage.columns.size(); col++) {
                        ListItem item = (ListItem) listPage.columns.get(col);
                        if (item.isPrimaryKey.equalsIgnoreCase("1")
                                || item.selected.equalsIgnoreCase("1"))
                            continue;

                        if (item.isRequiredSum.equalsIgnoreCase("1")) {
                            String sumValue = "&nbsp;";
                            if (item.dataType.equalsIgnoreCase("6"))
                                sumValue = NumberFormatUtil.formatNumber(totalRecord[col], 0);
                            else if (item.dataType.equalsIgnoreCase("2"))
                                sumValue = NumberFormatUtil.formatNumber(totalRecord[col],
                                        item.decimalNum);
                            footerTotalHTML
                                    .append("\r\n          <td  align='right'   class=\"x_print_result_td00\" nowrap> "
                                            + sumValue + "</td>");
                        } else
                            footerTotalHTML
                                    .append("\r\n          <td  align='center'  class=\"x_print_result_td00\"  nowrap> &nbsp;</td>");
                    }
                    footerTotalHTML.append("\r\n      </tr>");
                }
            }

            endTableHtml = footerTotalHTML.toString();

            String table_end = "\r\n</table>";
            pageNavHTML
                    .append(" \t  <table width=\"100%\" border=\"0\" class='x_list_result_page_nav_table'>"
                            + "\r\n");
            pageNavHTML.append("        <tr>" + "\r\n");
            pageNavHTML
                    .append("          <td align=\"center\" class=\"x_list_result_page_nav_td1\">第&nbsp;"
                            + Integer.toString(pageNo)
                            + "&nbsp;页，&nbsp;&nbsp;&nbsp;&nbsp;共&nbsp;"
                            + Integer.toString(pageCount) + ""
                            + "&nbsp;页&nbsp;" + "\r\n");

            pageNavHTML.append("\t\t\t</td>" + "\r\n");
            pageNavHTML.append("       </tr>" + "\r\n");
            pageNavHTML.append("      </table>" + "\r\n");

            pageNo++;
            ret = ret + table_header + tableHtml.toString() + endTableHtml
                    + table_end + pageNavHTML.toString();
        }
        return ret;
    }

    /**
     * list page export Excel
     */

    public static void AllExportExcel(HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        ModulRecord modul;
        String columnDefineId = ModulRegistry.getModulTarget(request);
        String pageListValue = "";

        ListPageBuilder listPage = ListDefineCache.getDefineCopy(columnDefineId);
        modul = ModulRegistry.getModul(request.getParameter("modul_id"));

        if (modul != null)
            pageListValue = modul.returnAddress;

        listPage.init("", "", pageListValue, request.getParameter("modul_id"),
                request);
        ListItem.sortBySelected(listPage.columns, listPage.selectedItems);
        listPage.applyPermissions(request);

        String[] tmpSqlBak = SqlBakLoader.getSqlBak(request
                .getParameter("tempSqlId"));

        if (tmpSqlBak.length != 4) {
            return;
        }
        ArrayList selectedList = new ArrayList();
        for (int i = 0; i < listPage.columns.size(); i++) {
            if (tmpSqlBak[2].indexOf(((ListItem) listPage.columns.get(i)).id
                    + ",") >= 0)
                selectedList.add(listPage.columns.get(i));
        }
        listPage.columns.clear();
        String[] seq;
        if ((seq = tmpSqlBak[2].split(",")) != null && seq.length > 0) {
            int j;
            for (int k = 0; k < seq.length; k++) {
                if (!TextUtils.isBlank(seq[k])) {
                    for (j = 0; j < selectedList.size(); j++)
                        if (seq[k].equalsIgnoreCase(((ListItem) selectedList
                                .get(j)).id))
                            listPage.columns.add(selectedList.get(j));
                }
            }
        }

        String[] printRecord;
        if ((printRecord = QueryUtil.query(tmpSqlBak[0])) == null
                || printRecord.length == 0) {
            return;
        }
        WritableWorkbook book = Workbook.createWorkbook(response.getOutputStream());
        try {
            WritableFont title = new WritableFont(WritableFont
                    .createFont("宋体"), 12, WritableFont.BOLD);

            WritableFont normal = new WritableFont(WritableFont
                    .createFont("宋体"), 10, WritableFont.BOLD);
            WritableFont nofnormal = new WritableFont(WritableFont
                    .createFont("宋体"), 10);
            WritableCellFormat normalForalwaysRight = new WritableCellFormat(normal);
            WritableCellFormat dataForalwaysRight = new WritableCellFormat(nofnormal);
            WritableCellFormat dataformat = new WritableCellFormat(nofnormal);

            dataForalwaysRight.setWrap(false);
            dataformat.setWrap(false);
            dataformat.setAlignment(jxl.format.Alignment.CENTRE);

            WritableSheet sheet = book.createSheet(listPage.listTitle, 0);
            int colcount = listPage.getColumnCount();
            sheet.mergeCells(0, 0, colcount - 2, 0); // 合并标题行
            WritableCellFormat fortitle = new WritableCellFormat(title);
            fortitle.setWrap(false);
            fortitle.setAlignment(jxl.format.Alignment.CENTRE);
            Label lable00 = new Label(0, 0, listPage.listTitle, fortitle);
            sheet.addCell(lable00);
            Label lable0c = new Label(0, 1, "行 号", dataformat);
            lable0c.setCellFormat(normalForalwaysRight);
            sheet.addCell(lable0c);

            int i = 1;

            for (int col = 0; col < listPage.columns.size(); col++) {
                if (!((ListItem) (listPage.columns.get(col))).isPrimaryKey
                        .equalsIgnoreCase("1")
                        && !((ListItem) (listPage.columns.get(col))).selected
                        .equalsIgnoreCase("1")) {
                    Label label = new Label(i++, 1, ((ListItem) (listPage.columns
                            .get(col))).itemTitle, dataformat);
                    label.setCellFormat(normalForalwaysRight);
                    sheet.addCell(label);
                }
            }
            int row = 2;

            LoginUser currentUser = new LoginUser();

            for (int j = 0; j < printRecord.length; j = j + listPage.columns.size()) {
                Label label = new Label(0, row, Integer.toString(row - 1),
                        dataForalwaysRight);
                sheet.addCell(label);
                int columnCursor = 1;
                for (int col = 0; col < listPage.columns.size(); col++) {
                    ListItem lItem = (ListItem) listPage.columns.get(col);
                    if (lItem.isPrimaryKey.equalsIgnoreCase("1"))
                        continue;
                    if (lItem.selected.equalsIgnoreCase("1"))
                        continue;
                    String cellValue = (String) printRecord[j + col];
                    cellValue = lItem.formatValueOrBlank(cellValue);
                    if (lItem.dataType.equalsIgnoreCase("2")
                            || lItem.dataType.equalsIgnoreCase("6"))
                        if (PreferenceUtil.getPreferenceValue("is_allow_null")
                                .equalsIgnoreCase("1")
                                && cellValue.trim().equals("")) {
                            Label label2 = new Label(columnCursor,
                                    row, "--", dataForalwaysRight);
                            sheet.addCell(label2);
                        } else {
                            cellValue = NumberFormatUtil.formatNumber(
                                    cellValue, lItem.decimalNum);
                            if (TextUtils
                                    .isBlank(lItem.listValueTemplate)) {
                                jxl.write.Number label2 = new jxl.write.Number(
                                        columnCursor, row, TextUtils
                                        .parseDoubleSafe(cellValue));
                                sheet.addCell(label2);
                            } else {
                                currentUser.loadFrom((String[]) request
                                        .getSession().getAttribute(
                                                "userInfo"));
                                String formatParam = lItem.listValueTemplate;
                                if (formatParam.indexOf("[cuid]") >= 0) {
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(
                                                    formatParam, "[cuid]",
                                                    currentUser.userId);
                                }
                                if (formatParam.indexOf("[cuname]") >= 0) {
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(
                                                    formatParam,
                                                    "[cuname]",
                                                    currentUser.name);
                                }
                                if (formatParam.indexOf("[cubmid]") >= 0) {
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(
                                                    formatParam,
                                                    "[cubmid]",
                                                    currentUser.allowedIp);
                                }
                                if (formatParam.indexOf("[mid]") >= 0) {
                                    formatParam = TextUtils
                                            .replaceAllOccurrences(
                                                    formatParam,
                                                    "[mid]",
                                                    request
                                                            .getParameter("modul_id"));
                                }
                                if (formatParam.indexOf("$|") >= 0) {
                                    String format = formatParam
                                            .substring(
                                                    formatParam
                                                            .indexOf("$|") + 2,
                                                    formatParam.length());
                                    java.text.DecimalFormat mformat = new java.text.DecimalFormat(
                                            format);
                                    if (!TextUtils
                                            .isBlank(cellValue))
                                        cellValue = mformat
                                                .format(TextUtils
                                                        .parseDoubleSafe(cellValue));
                                    else
                                        cellValue = "--";
                                    formatParam
                                            .substring(0,
                                                    formatParam
                                                            .indexOf("$|"));
                                }

                                Label label2 = new Label(
                                        columnCursor, row, cellValue,
                                        dataForalwaysRight);
                                sheet.addCell(label2);
                            }
                        }
                    else {
                        Label label2 = new Label(columnCursor,
                                row, cellValue, dataForalwaysRight);
                        sheet.addCell(label2);
                    }
                    columnCursor++;
                }
                row++;
            }
            book.write();
        } catch (Exception e) {
            if (Api.getDebugStatus())
                e.printStackTrace();
            throw e;
        } finally {
            book.close();
        }
    }

    public static String[] getCopyListResult(HttpServletRequest request) {
        String[] res = new String[2];

        String moduleName = ModulRegistry.getModulTarget(request);
        BillCopyConfig billCopyObj = BillCopyCache.findBillCopyByKey(moduleName);
        if (billCopyObj == null)
            return res;

        String listDefineID = billCopyObj.listId;
        ListPageBuilder listPage = ListDefineCache.getDefineCopy(listDefineID);
        if (!TextUtils.isBlank(billCopyObj.defaultFilter))
            listPage.defaultFilter = billCopyObj.defaultFilter;
        listPage.showHeaderButtons = false;

        ModulRecord modul;
        String pageListValue = "";
        modul = ModulRegistry.getModul(request.getParameter("modul_id"));
        if (modul != null)
            pageListValue = modul.returnAddress;
        listPage.init("copy", "", pageListValue, request
                .getParameter("modul_id"), request);

        res[1] = listPage.renderList(request);
        res[0] = listPage.buildScripts(request);
        return res;
    }

    /* 获取下一步操作url */
    public static String getEditNextUrl(HttpServletRequest request) {
        String[] r = getNextPage(request);
        String id = request.getParameter("id");
        String url = request.getParameter("url");
        String retUrl = "";

        if (TextUtils.isBlank(url))
            url = r[0] + "?modul_id=" + r[1] + "&id=" + id;
        retUrl = url;
        if (!TextUtils.isBlank(MainRecordKey.buildQueryString(request, "")))
            retUrl = retUrl + "&"
                    + MainRecordKey.buildQueryString(request, "");
        return retUrl.trim();
    }

    /* 获取下一步操作url */
    public static String getNextUrl(HttpServletRequest request) {
        String[] r = getNextPage(request);
        String id = request.getParameter("id");
        String retUrl = "";
        String mid = request.getParameter("modul_id");

        retUrl = r[0] + "?modul_id=" + r[1];
        if (!TextUtils.isBlank(id))
            retUrl = retUrl + "&id=" + id;
        String listret = request.getParameter("listretid");
        if (!TextUtils.isBlank(listret))
            retUrl = retUrl + "&" + listret;
        if (!TextUtils.isBlank(MainRecordKey.buildQueryString(request, "")))
            retUrl = retUrl + "&"
                    + MainRecordKey.buildQueryString(request, "");
        if (!TextUtils.isBlank(mid))
            retUrl = retUrl + "&last_modul_id=" + mid;
        String url = request.getParameter("url");
        retUrl = retUrl + "&url=" + url;
        retUrl = retUrl + "&rand=" + TextUtils.nextSequenceId();
        retUrl = retUrl.trim();

        return retUrl;
    }

    public static String bMBillActionInsert(HttpServletRequest request) {
        String info = DeptPermissionUtil.updatePermissions(request);
        ViewCacheManager.refreshAllCaches();
        return info;
    }

    public static String bMgetSheetForModify(HttpServletRequest request) {
        return DeptPermissionUtil.createDeptForm(request);
    }

    public static String bMgetBillEditTemplate(HttpServletRequest request) {
        return DeptPermissionUtil.buildDeptEditHtml(request);
    }

    public static String BMBillActionupdate(HttpServletRequest request) {
        String info = DeptPermissionUtil.savePermissions(request);
        ViewCacheManager.refreshAllCaches();
        return info;
    }

    public static String getBmEditNextUrl(HttpServletRequest request) {
        String nextModule = getNextModule(request);
        String url = request.getParameter("url");

        if (TextUtils.isBlank(url))
            url = "detail.jsp?rf=1" + "&id=" + request.getParameter("id") + "&modul_id=" + nextModule;

        return url.trim();
    }

    public static String getBmTreeleft(HttpServletRequest request) {
        MenuTreeBuilder tree = new MenuTreeBuilder();
        tree.setConfig("xt_bm", "id", "name", "detail.jsp",
                "部门树", "id", "xt_bm_detailModul");
        return tree.buildMenuTree(request);
    }

    public static void XtRefreshAutoKeyWords() {

        AutoKeywordUpdater.updateAutoKeywords();
    }

}

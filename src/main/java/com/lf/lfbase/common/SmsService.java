/*
 * Builds the HTML for a cross-module keyword search, and sends and receives text messages through
 * SmsOperator. buildSearchResult keeps the business tables whose list module the user may access.
 * It then writes one select per table that tests each keyword against that table's search columns,
 * unions these selects into a derived table, and pages it through a stored procedure, five hits
 * per page. For each hit it loads the full bill, picks a title, shortens the visible fields, adds
 * a source line and finally appends the navigator. The SMS methods use the account given to the
 * two-argument constructor, and receiveReplies stores each parsed reply as a row of
 * xt_recemessagelist.
 */
package com.lf.lfbase.common;

import com.stongnet.sms.http.SmsOperator;

import com.lf.lfbase.db.ProcedureUtil;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.PageNavigator;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public class SmsService {
    /**
     * Credentials passed to SmsOperator on every call; both stay null after the no-argument
     * constructor.
     */
    private String account;
    private String password;

    public SmsService() {
    }

    public static String buildSearchResult(HttpServletRequest request) {
        // A missing or blank keyword returns an empty string before any database work.
        if (TextUtils.isBlank(request.getParameter("keyword"))) {
            return "";
        }

        String allBusSearchTable = "";
        if (TextUtils.isBlank(request.getParameter("keyword")) == true) {
            allBusSearchTable = "";
        } else {
            LoginUser loginUserInfo = new LoginUser();
            // Reads the login data and permission set from the session; userId makes the
            // derived-table alias unique per user.
            loginUserInfo.loadFrom((String[]) request.getSession().getAttribute("userInfo"));
            String[] userQxz = (String[]) request.getSession().getAttribute("userQxz");

            String viewName = "view_tmp_allBusiness_" + loginUserInfo.userId;
            String sql = "select name from view_table_type where name = '" + viewName + "'";
            String[] rs = null;
            // If a view with the per-user name exists it is dropped; after that the name serves
            // only as the alias of the derived table built below.
            if ((rs = QueryUtil.query(sql)) != null && rs.length == 1) {
                sql = " drop view  " + viewName;
                UpdateUtil.executeUpdate(sql);
            }

            sql = "select table_name from view_all_business_search_table ";
            String[] allBusinessSearchTable = QueryUtil.query(sql);


            String qxBusinessSearchTable = "";

            for (int i = 0; i < allBusinessSearchTable.length; i++) {
                // Keeps a table only when the user may access its <table>_listModul module.
                if (PermissionChecker.hasModuleAccess(userQxz, allBusinessSearchTable[i] + "_listModul")) {
                    qxBusinessSearchTable += allBusinessSearchTable[i] + ",";
                }
            }

            if (TextUtils.isBlank(qxBusinessSearchTable) == true) {
                allBusSearchTable = "";
            } else {
                // Drops the trailing comma left by the loop, so "a,b," becomes "a,b".
                qxBusinessSearchTable = qxBusinessSearchTable.substring(0, qxBusinessSearchTable.length() - 1);

                String[] alTables = TextUtils.splitTrimmed(qxBusinessSearchTable, ",");
                String sqlViewAll = "";

                StringBuilder builder = null;
                String tmpSql = "\r\n";

                // Keywords are split on whitespace and uppercased, and only the first
                // AppConfig.maxKeywordCount are used; with a limit of 3, "a b c d" searches A, B
                // and C.
                String[] words = TextUtils.splitWhitespace(request.getParameter("keyword"));
                for (int i = 0; i < words.length; i++) {
                    words[i] = words[i].toUpperCase();
                }
                int iLength = words.length > AppConfig.maxKeywordCount ? AppConfig.maxKeywordCount : words.length;

                for (int i = 0; i < alTables.length; i++) {
                    String tableName = alTables[i].trim();
                    TableDefine tableDef = TableMetaHelper.getTableInfo(tableName);

                    ListPageBuilder listDefFirst = ListDefineCache.getDefine(tableName + "_list");
                    // A table whose list definition has no search columns adds nothing to the
                    // union.
                    if (listDefFirst.searchItems == null || listDefFirst.searchItems.length <= 0) {
                        continue;
                    }

                    builder = new StringBuilder();

                    // Every select yields the same three columns, ywb (table name), id (key
                    // column) and sj (date column or empty), so they can be unioned and sorted by
                    // sj.
                    if (TextUtils.isBlank(tableDef.dateCol) == false) {
                        builder.append(" select '" + alTables[i] + "' ywb, " + listDefFirst.keyColumnName + " id," + tableDef.dateCol + " sj from " + tableName);
                    } else {
                        builder.append(" select '" + alTables[i] + "' ywb, " + listDefFirst.keyColumnName + " id,'' sj from " + alTables[i]);
                    }

                    String tmpPara = " 1=1 ";
                    // Row-level permission filter built from the list definition and the request;
                    // a blank result adds no condition.
                    String sqlQx = PermissionChecker.buildDataFilterFromRequest(listDefFirst.qxBmCols, listDefFirst.qxRyCols, listDefFirst.groupColFlags, listDefFirst.qxColFlags, request, listDefFirst.tableNames[0]);


                    if (false == TextUtils.isBlank(sqlQx))
                        tmpPara += "  and  " + sqlQx;
                    String msTableName = listDefFirst.tableNames[0];

                    // Each keyword adds an AND group of ORed LIKE tests, so a row must match every
                    // keyword in at least one column; keywords A and B give (c1 like '%A%' or c2
                    // like '%A%' or 1<>1) and (... B ...).
                    for (int m = 0; m < iLength; m++) {
                        tmpPara += " and  ( ";

                        for (int j = 0; j < listDefFirst.searchItems.length; j++) {
                            // Only columns whose name contains the list's first table name are
                            // tested, which leaves out columns of other tables; quotes in the
                            // keyword are doubled.
                            if (listDefFirst.searchItems[j].columnName.indexOf(msTableName) >= 0)
                                tmpPara += listDefFirst.searchItems[j].columnName + " like '%" + words[m].trim().replace("'", "''") + "%' or  ";
                        }

                        // 1<>1 is always false, so it closes the dangling or, and a group with no
                        // tested column excludes every row.
                        tmpPara += " 1<>1 ";
                        tmpPara += " ) ";
                    }

                    builder.append(" where " + tmpPara + tmpSql);

                    // After the first select, sqlViewAll starts with " select", so indexOf is 1
                    // and union is placed only between selects, never before the first.
                    if (sqlViewAll.indexOf("select") > 0)
                        sqlViewAll += " union " + tmpSql;
                    sqlViewAll += builder.toString();
                }

                allBusSearchTable = "(" + sqlViewAll + ") as " + viewName;
            }
        }


        PageNavigator pageNavigator = null;
        if (TextUtils.isBlank(allBusSearchTable) == true) {
            pageNavigator = null;
        } else {
            // Hits are ordered newest first by sj; the procedure returns the total count in
            // xrs[0][0] and the page's values flattened in xrs[1].
            String sql = " select  top 100 percent ywb,id,sj from  " + allBusSearchTable + " order by sj desc ";
            pageNavigator = new PageNavigator();
            pageNavigator.pageSize = 5;
            pageNavigator.rowsPerUnit = 1;
            // start_page defaults to 1; a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            pageNavigator.currentPage = request.getParameter("start_page") == null ? 1 : Integer.valueOf(request.getParameter("start_page")).intValue();
            // Any posted sum_count is replaced by the procedure's count below.
            pageNavigator.totalRows = request.getParameter("sum_count") == null ? -1 : Integer.valueOf(request.getParameter("sum_count")).intValue();


            String[][] xrs = ProcedureUtil.queryPageByProcedure(sql, pageNavigator.currentPage, pageNavigator.pageSize);
            pageNavigator.totalRows = TextUtils.parseIntSafe(xrs[0][0]);
            pageNavigator.items = xrs[1];
        }

        // An empty page shows the not-found message instead of a table.
        if (pageNavigator != null && pageNavigator.items != null && pageNavigator.items.length == 0) {
            return "<br/><br/><div class=\"x_all_search_notfound\">抱歉，没有查询到相关信息!</div>";
        }


        String tmpSql = "\r\n";
        String html = "";

        String[] rs = (String[]) pageNavigator.items;
        // Each hit takes four values: index 0 is skipped, and 1 to 3 hold ywb, id and sj, so the
        // second hit reads rs[5], rs[6] and rs[7].
        for (int k = 0; k < rs.length / 4; k++) {
            String businessTableName = rs[k * 4 + 1].trim();
            String busId = rs[k * 4 + 2].trim();
            String applyUserNameAndTime = rs[k * 4 + 3].trim();

            if (TextUtils.isBlank(businessTableName) || TextUtils.isBlank(busId))
                continue;

            String modulId = businessTableName + "_detailBill";
            // Loads this user's <table>_detailBill form and fills it with the bill's stored values
            // when any are returned.
            BillForm bForm = FunctionAccessCache.getPageForUser(modulId, request);
            String[][] tmprs = QueryItem.queryBillData(bForm, busId);
            if (tmprs.length > 0 && tmprs[0].length > 0)
                bForm.fillRecords(tmprs);


            TableDefine tmpDef = TableMetaHelper.getTableInfo(businessTableName);
            String tmpTitle = "&nbsp;&nbsp;无标题&nbsp;";
            // The title comes from the table's name column when one is defined, shown as
            // title：value; otherwise it comes from the first main item whose rowIndex is not 0.
            if (TextUtils.isBlank(tmpDef.nameCol) == false) {
                for (int j = 0; j < bForm.mainArea.items.length; j++) {
                    if (bForm.mainArea.items[j].tableColName.equalsIgnoreCase(tmpDef.nameCol)) {
                        tmpTitle = escapeHtml(bForm.mainArea.items[j].itemTitle + "：" + bForm.mainArea.items[j].value);
                        break;
                    }
                }
            } else {
                for (int j = 0; j < bForm.mainArea.items.length; j++) {
                    if (bForm.mainArea.items[j].rowIndex == 0)
                        continue;
                    tmpTitle = escapeHtml(bForm.mainArea.items[j].itemTitle + "——" + bForm.mainArea.items[j].value);
                    break;
                }
            }

            // The link's query values are escaped here, while tmpTitle was already escaped above.
            String tmpHtml = "<a href='" + "/emadmin/jsp/common/detail.jsp?modul_id=" + escapeHtml(businessTableName + "_detailModul") + "&id=" + escapeHtml(busId) + "' class=\"all_search_title_link\">" + tmpTitle + "</a>&nbsp;&nbsp;";

            html += "<tr>" + tmpSql;
            html += ("<td  style=\"background-color: #f4f4f4;\">" + tmpSql);
            html += tmpHtml;
            html += "</td>" + tmpSql;
            html += "</tr>" + tmpSql;

            tmpHtml = "";
            // Summary lists each main item not marked hidden as title：display value; it is cut to
            // 150 characters plus "......" before escaping, so no entity is ever split.
            for (int j = 0; j < bForm.mainArea.items.length; j++) {
                if (bForm.mainArea.items[j].isHidden.equalsIgnoreCase("1"))
                    continue;

                tmpHtml += "" + bForm.mainArea.items[j].itemTitle + "：" + bForm.mainArea.items[j].getDisplayValue() + ";   ";
            }

            if (tmpHtml.length() > 150)
                tmpHtml = tmpHtml.substring(0, 150) + "......";
            tmpHtml = escapeHtml(tmpHtml);
            html += "<tr>" + tmpSql;
            html += ("<td  class=\"all_search_content_td\">" + tmpSql);
            html += tmpHtml;
            html += "</td>" + tmpSql;
            html += "</tr>" + tmpSql;

            // Source line shows the table's display name followed by the sj value of the hit.
            String sourceInfo = "来源： " + escapeHtml(tmpDef.displayName + "   " + applyUserNameAndTime) + "<br/>";
            html += "<tr>" + tmpSql;
            html += ("<td  class=\"all_search_end_td\">" + tmpSql);
            html += sourceInfo;
            html += "</td>" + tmpSql;
            html += "</tr>" + tmpSql;
        }

        // Navigator links end the output as a final row.
        html += tmpSql + "<tr> <td>" + pageNavigator.toHtml() + "</td> </tr> ";
        return html;
    }

    private static String escapeHtml(String text) {
        // String.valueOf turns null into the text "null" instead of throwing; the switch escapes
        // the five characters that are special in HTML text and quoted attributes.
        String s = String.valueOf(text);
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


    public SmsService(String account, String password) {
        this.account = account;
        this.password = password;
    }


    public boolean sendSms(String mobile, String content) {
        // sendMulSms takes an array of numbers; only slot 0 is filled and the other 99 stay null.
        String[] str = new String[100];
        str[0] = mobile;
        String result = SmsOperator.getInstance().sendMulSms(account, password, "", content, str);
        // Success means "result=0" appears anywhere in the reply; any other reply is logged and
        // returns false.
        if (result.indexOf("result=0") >= 0) {
            System.out.println("华兴软通提醒您:短信成功发送至" + mobile);
            return true;
        } else {
            System.out.println("华兴软通提醒您:短息发送失败！");
            return false;
        }
    }

    public void receiveReplies() {
        SmsOperator smp = SmsOperator.getInstance();
        String smMo = smp.getMo(account, password);
        // Only the text before </DES> is parsed, so the reply must contain that marker.
        int iEndOffset = smMo.indexOf("</DES>");
        smMo = smMo.substring(0, iEndOffset);
        int idx = smMo.indexOf("result=");
        int nextIdx = 0;

        // Without &mobile= there are no replies to store.
        if (smMo.indexOf("&mobile=") == -1)
            return;

        // "result=" is 7 characters; if nothing lies between it and the first &mobile=, the reply
        // is logged as an error and nothing is stored.
        if (smMo.indexOf("&mobile=") - idx - 7 <= 0) {
            System.out.println("从服务器接收返回异常！异常消息：" + smMo);
            return;
        }

        boolean bEnd = false;

        // Each pass reads one mobile, content and recvtime triple, and nextIdx moves past every
        // field found; 8, 9 and 10 are the lengths of the three markers, so
        // "&mobile=138&content=hi" yields mobile "138".
        while (!bEnd) {
            int mobileIdx = smMo.indexOf("&mobile=", nextIdx);
            int contentIdx = smMo.indexOf("&content=", nextIdx);
            String mobile;
            // An empty field yields "" and leaves nextIdx where it was.
            if (contentIdx - mobileIdx - 8 <= 0) {
                mobile = "";
            } else {
                mobile = smMo.substring(mobileIdx + 8, contentIdx);
                nextIdx = contentIdx;
            }

            int contentStart = smMo.indexOf("&content=", nextIdx);
            int recvIdx = smMo.indexOf("&recvtime=", nextIdx);
            String content;
            if (recvIdx - contentStart - 9 <= 0) {
                content = "";
            } else {
                content = smMo.substring(contentStart + 9, recvIdx);
                nextIdx = recvIdx;
            }

            int recvStart = smMo.indexOf("&recvtime=", nextIdx);
            int nextMobileIdx = smMo.indexOf("&mobile=", nextIdx);
            String time;
            // recvtime runs up to the next &mobile=, or to the end of the text for the last
            // record, which ends the loop.
            if (nextMobileIdx != -1) {
                if (nextMobileIdx - recvStart - 10 <= 0) {
                    time = "";
                } else {
                    time = smMo.substring(recvStart + 10, nextMobileIdx);
                    nextIdx = nextMobileIdx;
                }
            } else {
                time = smMo.substring(recvStart + 10, smMo.length());
                bEnd = true;
            }

            // Each reply becomes one row of type sms with srcid -1 and a fresh id from
            // nextSequenceId; single quotes in stored values are doubled.
            String sql = "insert into xt_recemessagelist(id,type,title,content,attachement,address,recetime,srcid) "
                    + "values('" + TextUtils.nextSequenceId() + "','sms','','" + content.replace("'", "''") + "','','"
                    + mobile.replace("'", "''") + "','" + time.replace("'", "''") + "',-1)";
            UpdateUtil.executeUpdate(sql);
        }
    }
}

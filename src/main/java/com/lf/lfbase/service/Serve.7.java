package com.lf.lfbase.service;

import com.lf.lfbase.bill.BillFormBuilder;
import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.bill.TableCopyHelper;
import com.lf.lfbase.common.PopupHelper;
import com.lf.lfbase.common.PermissionChecker;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.UserRecord;
import com.lf.lfbase.common.BatchBillCache;
import com.lf.lfbase.common.ExcelImporter;
import com.lf.lfbase.common.FilterSchemeEntry;
import com.lf.lfbase.common.ListOrderItem;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ModulRecord;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.BillAreaOption;
import com.lf.lfbase.common.BillTreeNode;
import com.lf.lfbase.common.SmsService;
import com.lf.lfbase.common.WarnDefine;
import com.lf.lfbase.common.WarnDefineCache;
import com.lf.lfbase.common.WarnHelper;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class Serve {
    public static void XtBusinessSpecialDBScriptExecute(HttpServletRequest request) {
        try {
            String modul_id = request.getParameter("modul_id");
            if (modul_id.equalsIgnoreCase("specalbussinessexecute_modul")) {
                String id = request.getParameter("id");
                if (TextUtils.isBlank(id))
                    throw new Exception("没有需要执行的业务脚本！");
                SpecialDbScripts.runScriptsById(id);
            } else if (modul_id.equalsIgnoreCase("billsavepermanent_modul")) {
                String id = request.getParameter("id");
                if (TextUtils.isBlank(id))
                    throw new Exception("没有相关的表单ID");
                // quote-escaped for use inside SQL string literals
                String billid = id.replace("'", "''");
                String names_sql = "select modul_name +'('+ bill_name +')' +'模板'  from view_bill_manage  where id = '" + billid + "' ";
                String[] names = QueryUtil.query(names_sql);
                if (names == null || names.length <= 0) {
                    return;
                }
                String savetitle = names[0];
                String sql = "select bill_template from xt_bills where id = '" + billid + "'";
                String[] templates = QueryUtil.query(sql);
                String temp_sql = "";
                if (templates == null || templates.length <= 0) {
                    return;
                }
                String template = templates[0];
                temp_sql = "update  xt_bills set bill_template ='" + template + "' where id = '"
                        + billid + "'";
                SpecialDbScripts.deleteScriptByName(savetitle);
                SpecialDbScripts.insertScript(savetitle, savetitle, "", temp_sql);
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static String getExcelDefineSet(HttpServletRequest request) {
        return ExcelImporter.buildColumnTableHtml(request);
    }

    public static void saveExcelDefineSet(HttpServletRequest request) {
        ExcelImporter.createCustomBusiness(request);
    }

    public static void getBatchTableDefineScriptOuputBySql(String sql) {
        String[] result = QueryUtil.query(sql);
        String desScript = "";
        String n = "\r\n";
        for (int i = 0; i < result.length; i++) {
            desScript = desScript + TableCopyHelper.buildCopyScript(result[i]) + n;
        }

        String script_title = "表批量导出依据批量sql";
        SpecialDbScripts.deleteScriptByName(script_title);
        SpecialDbScripts.insertScript(script_title, script_title, "", desScript);   
    }

    public static void XtBusinessSpecialDBScriptDelete(HttpServletRequest request) {
        String id = request.getParameter("id");
        if (TextUtils.isBlank(id))
            return;
        String sql = "select del_script from xt_business_special_db_script  where id = '" + id.replace("'", "''") + "'";
        String[] dels = QueryUtil.query(sql);
        if (dels == null || dels.length <= 0)
            return;
        if (TextUtils.isBlank(dels[0]))
            return;
        String delsql = dels[0];
        UpdateUtil.executeUpdate(delsql);
    }

    public static String getTableDefineScriptOuput(HttpServletRequest request) {
        try {
            String id = request.getParameter("id");
            if (TextUtils.isBlank(id))
                throw new Exception("被导出的表不存在");
            String table = id.trim();
            String desScript = TableCopyHelper.buildCopyScript(table);
            return desScript;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static void saveSpecialUpdate(HttpServletRequest request) {
        BillFormBuilder.createBill(request);
    }

    public static String getAllBusinessTemplate(HttpServletRequest request) {
        return SmsService.buildSearchResult(request);
    }

    public static String getPopControlParameter(HttpServletRequest request) {
        return PopupHelper.buildExtraParams(request);
    }

    public static String billActionUpdate(HttpServletRequest request) {
        return QueryItem.deleteAndSaveBill(request);
    }

    public static void doSingleDsWarn(String id) {
        WarnDefine define = WarnDefineCache.getDefineById(id);
        if (define != null)
            define.runWarn("4", "");
    }

    public static void doAllDsWarn() {
        WarnHelper.resetWarnStatus();
    }

    public static void cleanNMonthAgoWarnResult(String count) {
        try {
            if (TextUtils.isBlank(count))
                throw new Exception("月份信息没有录入!");
            WarnHelper.deleteExpiredWarnResults(TextUtils.parseIntSafe(count));
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static String billDMBTYPEActionUpdate(HttpServletRequest request) {
        if (!ListOrderItem.checkTemplateFields(request))
            return "error103";
        String template = request.getParameter("template");
        String id = request.getParameter("lfbaseprimarykey");
        String paremtTemp = "";
        String query = "select template,group_name from xt_option_group where id = '"
                + String.valueOf(id).replace("'", "''") + "'";
        String[] result = QueryUtil.query(query);
        boolean tag = false;
        String group_name = "";
        if (result != null && result.length == 2) {
            String[] temps = TextUtils.splitTrimmed(result[0], ",");
            if (temps.length < 2 && temps[0].equalsIgnoreCase("0"))
                tag = false;
            else {
                paremtTemp = result[0];
                group_name = result[1];
                // a longer template is only accepted when the group's option source is unreferenced
                tag = (template.length() <= paremtTemp.length()
                        || OptionSourceService.findSourceByName(group_name).isUnreferenced())
                        && paremtTemp.equalsIgnoreCase(template.substring(0, paremtTemp.length()));
            }
        }
        if (!tag)
            return "error104";
        return QueryItem.deleteAndSaveBill(request);
    }

    public static String getListTemplate(HttpServletRequest request) {
        HttpServletRequest request2 = request;
        String res = "";
        String modul_id = ModulRegistry.getModulTarget(request2);
        String n = "\r\n";
        ListPageBuilder define = ListDefineCache.getDefineCopy(modul_id);
        ModulRecord model = ModulRegistry.getModul(request2.getParameter("modul_id"));
        String baseKey = "";
        if (model != null)
            baseKey = model.baseKey;
        define.init("", "", baseKey, request2.getParameter("modul_id"), request);

        if (!PermissionChecker.cacheEnabled)
            return "";
        String list = define.renderList(request2);
        String searcher = define.buildSearchBar(request2);
        res += " <table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" + n;
        res += "<form name=\"form1\" action=\"list.jsp\" method=\"get\">" + n;
        res += "  <tr>" + n;
        res += "    <td>" + n;
        res += searcher + n;
        res += "\t</td>" + n;
        res += "  </tr>" + "<input type=\"hidden\" name=\"modul_id\" value=\" " + request2.getParameter("modul_id") + "\">" + n;
        res += "</form> " + n;
        res += "  <tr>" + n;
        res += "    <td height=\"5\"></td>" + n;
        res += "  </tr>" + n;
        res += "  <tr>" + n;
        res += "    <td>" + n;
        res += list + n;
        res += "\t</td>" + n;
        res += "  </tr>" + n;
        res += "</table>" + n;
        res += "" + n;
        return res;
    }

    public static String[] getListResult(HttpServletRequest request) {
        HttpServletRequest request2 = request;
        String[] res = new String[5];

        String modul_id = ModulRegistry.getModulTarget(request2);
        ListPageBuilder define = ListDefineCache.getDefineCopy(modul_id);
        String isbatch = define.displayMode;
        if (!isbatch.equalsIgnoreCase("batch")) {
            request2.getSession().setAttribute("listUrl", request2.getRequestURI());
            request2.getSession().setAttribute("listParamters", TextUtils.serializeParamMap(request2.getParameterMap()));
        }
        ModulRecord model = ModulRegistry.getModul(request2.getParameter("modul_id"));
        String baseKey = "";
        if (model != null)
            baseKey = model.baseKey;
        define.init("", "", baseKey, request2.getParameter("modul_id"), request);
        String list = define.renderList(request2);
        String searcher = define.buildSearchBar(request2);
        String buttons = define.buildButtons(request2);

        res[1] = list;
        res[0] = searcher;
        res[2] = buttons;
        res[3] = define.extraHtml;
        res[4] = define.buildReportTitle(request);
        return res;
    }

    public static String getSelectContent(HttpServletRequest request) {
        String res = "";
        String value = request.getParameter("controlvalue");
        String oSourceId = request.getParameter("optionsourceid");
        String targetCol = request.getParameter("controltablecol");
        String[] optioncontent = OptionSourceService.searchOptions(oSourceId, request, targetCol, value,
                request.getParameter("controltype"));
        StringBuilder sb = new StringBuilder();
        sb.append("      <option value=''>请选择</option>");
        for (int i = 0; optioncontent != null && optioncontent.length > 0 && i < optioncontent.length; i = i + 2) {
            sb.append("      <option value=" + optioncontent[i]);
            sb.append(">" + optioncontent[i + 1] + "</option>");
        }
        res += sb.toString();
        return res;
    }

    public static String getBillRelateTemplate(HttpServletRequest request) {
        try {
            HttpServletRequest request2 = request;
            String n = "\r\n";
            String res = "";
            String table = request2.getParameter("table");
            String id = request2.getParameter("id");
            if (TextUtils.isBlank(table) || TextUtils.isBlank(id))
                throw new Exception("查找单据树当前单据的业务表名称或主键值不存在!");
            TableDefine table_info = TableMetaHelper.getTableInfo(table);
            if (table_info == null)
                throw new Exception("查找单据树当前单据的业务表在表定义中不存在!");

            String sql = "  select '" + table + "' table_name , " + table_info.nameColumn + " name_col_value,id pk_value,";
            boolean hasCzbm = table_info.czbmFlag.equalsIgnoreCase("1");
            if (hasCzbm)
                sql += " czbm,cz_id, ";
            else
                sql += " '' czbm,'' cz_id, ";
            sql += "'' zy ,'0'  from " + table + " where id = '" + id.replace("'", "''") + "'";
            String[] nodes = QueryUtil.query(sql);
            BillTreeNode root = new BillTreeNode();
            root.load(nodes);

            res += "<table width='100%'  border='0' cellpadding='0' cellspacing='0'>";
            res += "<tr><td  class='x_import_kh_left' style='vertical-align: bottom;'>";
            res += "&nbsp;&nbsp;&nbsp;&nbsp;<span class='index1_font' >";
            res += root.billName + "<font color=red>" + root.label + "</font>相关单据</span></td>";
            res += "<td  class='x_import_kh_right'>&nbsp;</td></tr></table>";

            res += "<table class='x_list_result_table' cellspacing='0' align='center' >" + n;

            ArrayList<BillTreeNode> children = root.buildTree();
            int count = children.size();
            res += "      <tr>" + n;
            res += "          <td class='x_list_result_title_td'>" + "操作" + "</td>" + n;
            res += "          <td class='x_list_result_title_td'>" + "行号" + "</td>" + n;
            res += "          <td class='x_list_result_title_td'>" + "单据名称" + "</td>" + n;
            res += "          <td class='x_list_result_title_td'>" + "标识" + "</td>" + n;
            res += "      </tr>" + n;

            for (int i = 0; i < children.size(); i++) {
                BillTreeNode node = children.get(i);
                String modulKeyId = node.tableName + "_detailModul";
                String pkValue = node.pkValue;
                String number = "" + node.billName;
                String name = "" + node.label;
                res += "      <tr>" + n;
                res += "          <td class='x_relate_list_result_td'  nowrap><a href='/emadmin/jsp/common/detail.jsp?modul_id=" + modulKeyId + "&id=" + pkValue + "' class=\"x_button_link\">详情</a>&nbsp;&nbsp;</td>" + n;
                String rowNumber = Integer.toString(i + 1);
                BillTreeNode oldNode = root;
                // highlight the row of the bill the tree was opened from
                if (node.tableName.equalsIgnoreCase(oldNode.tableName) && node.pkValue.equalsIgnoreCase(oldNode.pkValue)) {
                    rowNumber = "<font color=blue><Strong> " + rowNumber + " </Strong></font>";
                    number = "<font color=blue><Strong> " + number + " </Strong></font>";
                    name = "<font color=blue><Strong> " + name + " </Strong></font>";
                }
                res += "          <td class='x_relate_list_result_td' align='center'   nowrap>" + rowNumber + "</td>" + n;
                res += "          <td class='x_relate_list_result_td' >" + number + "</td>" + n;
                res += "          <td class='x_relate_list_result_td' >" + name + "</td>" + n;
                res += "      </tr>" + n;
            }
            res += "</table>" + n;
            res += "      <div class='x_relate_relate_list_sum_div'>" + "合计: " + Integer.toString(count) + " 条记录" + "</div>" + n;
            return res;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static String[] getBatchListResult(HttpServletRequest request) {
        HttpServletRequest request2 = request;
        String[] res = new String[2];
        String modul_id = ModulRegistry.getModulTarget(request2);
        UserRecord batchBill = BatchBillCache.getBatchBill(modul_id);
        ListPageBuilder define = ListDefineCache.getDefineCopy(batchBill.account);
        define.address = batchBill.password;
        define.defaultFilter = batchBill.remark;
        define.showHeaderButtons = false;
        ModulRecord model = ModulRegistry.getModul(request2.getParameter("modul_id"));
        String baseKey = "";
        if (model != null)
            baseKey = model.baseKey;
        define.init("batch", "", baseKey, request2.getParameter("modul_id"), request);
        String list = define.renderList(request2);
        String searcher = define.buildSearchBar(request2);
        res[1] = list;
        res[0] = searcher;
        return res;
    }

    public static void batchSave(HttpServletRequest request) {
        try {
            String modul_id = ModulRegistry.getModulTarget(request);
            UserRecord batchBill = BatchBillCache.getBatchBill(modul_id);
            ListPageBuilder define = ListDefineCache.getDefineCopy(batchBill.account);

            String id = define.idColumnName;
            if (TextUtils.isBlank(id))
                return;
            String table = define.tableNames[0];
            if (TextUtils.isBlank(table))
                return;
            if(TextUtils.isBlank(request.getParameter("bach_list_select_items")))
                return;
            String ids = "";
            ArrayList<String> idsList = new ArrayList<>();
            String bachIds = request.getParameter("bach_list_select_items");
            String[] bachIdsTemp = bachIds.split(",");
            for (int i = 0; i < bachIdsTemp.length; i++) {
                String currId = bachIdsTemp[i];
                if (TextUtils.isBlank(currId))
                    continue;
                String idquery = "select id from " + table + " where " + id + "=\'" + currId.replace("'", "''") + "\'";

                if (!TextUtils.isBlank(batchBill.remark))
                    idquery += " and " + batchBill.remark;
                String[] idResult = QueryUtil.query(idquery);
                if (idResult.length != 0)
                    idsList.add(bachIdsTemp[i]);
            }
            Collections.sort(idsList);
            if (batchBill.ip.indexOf("\'1\'") > 0) {
                for (int i = 0; i < idsList.size(); i++) {
                    ids += ",\'" + idsList.get(i).replace("'", "''") + "\'";
                }
            } else {
                for (int i = idsList.size() - 1; i >= 0; i--) {
                    ids += ",\'" + idsList.get(i).replace("'", "''") + "\'";
                }
            }
            if (TextUtils.isBlank(ids))
                return;
            ids = ids.substring(1);// 去掉首部的“，”
            String sql = batchBill.ip;
            String tablePlace = "[table_name]";
            int index = sql.indexOf(tablePlace);
            if (index < 3)
                return;
            sql = sql.substring(0, index) + table + sql.substring(index + tablePlace.length());
            LoginUser userInfo = new LoginUser();
            String[] userStrings = (String[]) request.getSession().getAttribute("userInfo");
            userInfo.loadFrom(userStrings);
            String userID = "[userid]";
            index = sql.indexOf(userID);
            if (index > 0) {
                sql = sql.substring(0, index) + userInfo.userId + sql.substring(index + userID.length());
            }
            String getDate = "[getdate]";
            String date = TextUtils.today();
            index = sql.indexOf(getDate);
            if (index > 0) {
                sql = sql.substring(0, index) + date + sql.substring(index + getDate.length());
            }
            String bmid = "[bmid]";
            index = sql.indexOf(bmid);
            if (index > 0) {
                sql = sql.substring(0, index) + userInfo.allowedIp + sql.substring(index + bmid.length());
            }
            String whereSql = "";
            if (!TextUtils.isBlank(batchBill.remark)) {
                whereSql = sql + " where " + batchBill.remark + " and ";
            } else
                whereSql = sql + " where ";
            String[] execSql = TextUtils.splitTrimmed(ids, ",");
            int failCount = 0;
            String failMessge = "";
            int total = execSql.length;
            for (int i = 0; execSql != null && i < execSql.length; i++) {
                if (TextUtils.isBlank(execSql[i]))
                    continue;
                try {

                    sql = whereSql.replaceAll("\\[id\\]", execSql[i]);
                    sql += id + "=" + execSql[i];
                    if (batchBill.id.endsWith("_psc"))
                        sql += FilterSchemeEntry.buildDeleteSql(table, execSql[i]);
                    ProcessBar.setCurrentProcess((i + 1) * 100 / total + "%");
                    ProcessBar.SetMessage((i + 1) * 100 / total + "%", "系统正在处理第" + (i + 1) + "条记录，请稍候...");
                    UpdateUtil.executeUpdate(sql);
                    ProcessBar.SetMessage((i + 1) * 100 / total + "%", "第" + (i + 1) + "条记录处理成功，请稍候...");
                } catch (Exception e) {
                    failMessge += e.getMessage() + ";<br> \r\n";
                    failCount++;
                    if (Api.getDebugStatus())
                        e.printStackTrace();
                }
            }
            ProcessBar.Clear();
            if (!TextUtils.isBlank(failMessge))
                throw new Exception("共有" + Integer.toString(failCount) + " 条未执行成功！<br>\r\n"
                        + " 以下为未执行成功的提示信息：<br>\r\n" + failMessge);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static String getbatchIds(HttpServletRequest request) {
        HttpServletRequest request2 = request;
        String res = ",";
        String ids = request2.getParameter("bach_list_select_items");
        if(TextUtils.isBlank(ids) || ids.equalsIgnoreCase(",")) return res;
        String[] idsList = ids.split(",");
        for (int i = 0; i < idsList.length; i++) {
            if (TextUtils.isBlank(idsList[i]))
                continue;
            else
                res = res + idsList[i] + ",";
        }
        return res;
    }

}

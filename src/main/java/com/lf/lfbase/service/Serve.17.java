package com.lf.lfbase.service;

import com.lf.lfbase.report.ReportBuilder;
import com.lf.lfbase.common.PermissionChecker;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.TxmLookup;
import com.lf.lfbase.common.StatSettings;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public class Serve {
    // 获取科目余额查询页面模板（按年/月范围、科目、项目）
    public static String getKm_XmyeQryTemplate(HttpServletRequest request) {
        String result;
        try {
            HttpServletRequest req = request;
            String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

            String result2 = "";
            String line = "</br>";
            String[] kjyfs = QueryUtil.query(sql);
            if ((kjyfs != null) && (kjyfs.length > 0)) {
                result2 += "      <table width=\"100%\" border=\"1\" >" + line;
                result2 += "        <tr>" + line;

                result2 += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + line;
                result2 += "        <tr >" + line;
                result2 += "月份：<select name=\"qsyf\"  > ";
                for (int p = 0; p < kjyfs.length; p++) {
                    result2 += "<option value=\"" + kjyfs[p] + "\" >" + "  " + "&nbsp;";
                    result2 += kjyfs[p];
                    result2 += "</option>";
                }
                result2 += "</select>";

                result2 += "&nbsp;——&nbsp;";

                result2 += "<select name=\"jsyf\"  > ";
                for (int p = 0; p < kjyfs.length; p++) {
                    result2 += "<option value=\"" + kjyfs[p] + "\" >" + "  " + "&nbsp;";
                    result2 += kjyfs[p];

                    result2 += "</option>";
                }
                result2 += "</select>";
                result2 += line;

                String sql2 = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where xmhs='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                kjyfs = QueryUtil.query(sql2);
                result2 += "会计科目：<select name=\"kjkm\"  > ";
                result2 += "<option value=\"" + "" + "\" >" + " 请选择： " + "</option>";
                for (int i = 0; i < (kjyfs.length / 2); i++) {
                    result2 += "<option value=\"" + kjyfs[(i << 1)] + "\" >" + " " + kjyfs[(i << 1) + 1] + " </option>";
                }
                result2 += "</select>";
                result2 += line;

                result2 += "项目：";
                result2 += "<input name=\"xm\"  type=text" + " value=\"" + "" + "\"" + " >";
                result2 += "<a href=# onClick=_doSelect_xm()>选择</a>";
                String modul_id = req.getParameter("modul_id");
                result2 += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";

                result2 += "        </tr>" + line;
                result2 += "          </table></td>" + line;
                result2 += "        </tr>" + line;
                result2 += "      </table>" + line;

                result = result2;
            } else {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }
        } catch (Throwable localThrowable) {
            throw rethrow$(localThrowable);
        }
        return result;
    }

    // 生成科目余额查询结果的 URL
    public static String getBm_XmyeResultUrl(HttpServletRequest request) {
        HttpServletRequest req = request;
        String modul_id = request.getParameter("modul_id");
        String qsyf = req.getParameter("qsyf");
        String jsyf = req.getParameter("jsyf");
        String kjkm = req.getParameter("kjkm");
        String xm = req.getParameter("xm");
        String qsnd = qsyf.substring(0, 4);
        String qsyf2 = qsyf.substring(5, 7);

        String jsnd = jsyf.substring(0, 4);
        String jsyf2 = jsyf.substring(5, 7);
        String url = "";
        String id = "";
        if ((!TextUtils.isBlank(xm))) {
            String sql2 = "select id from cw_xmxx where xmmc =  '" + xm.replace("'", "''") + "'";
            String sql3[] = QueryUtil.query(sql2);
            if ((sql3 != null) && (sql3.length > 0)) {
                id = sql3[0];
            }
        }
        url += "xmkmyeb.jsp?modul_id=" + modul_id + "&qsnd=" + qsnd + "&qsyf=" + qsyf2 + "&jsnd=" + jsnd + "&jsyf=" + jsyf2 + "&kjkm=" + kjkm + "&xm_id=" + id;
        return url;
    }

    // 公用接口的list_Result
    public static String getKm_XmyeResult(HttpServletRequest request) {
        return ReportBuilder.buildProjectBalanceReport(request);
    }

    public static String getKm_WbyeQryTemplate(HttpServletRequest request) {
        String result;
        try {
            HttpServletRequest req = request;
            String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

            String result2 = "";
            String line = "</br>";

            String[] kjyfs = QueryUtil.query(sql);

            if ((kjyfs != null) && (kjyfs.length > 0)) {
                result2 += "      <table width=\"100%\" border=\"1\" >" + line;
                result2 += "        <tr>" + line;

                result2 += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + line;
                result2 += "        <tr >" + line;
                result2 += "月份：<select name=\"qsyf\"  > ";
                for (int p = 0; p < kjyfs.length; p++) {
                    result2 += "<option value=\"" + kjyfs[p] + "\" >" + "  " + "&nbsp;";
                    result2 += kjyfs[p];
                    result2 += "</option>";
                }
                result2 += "</select>";

                result2 += "&nbsp;——&nbsp;";

                result2 += "<select name=\"jsyf\"  > ";
                for (int p = 0; p < kjyfs.length; p++) {
                    result2 += "<option value=\"" + kjyfs[p] + "\" >" + "  " + "&nbsp;";
                    result2 += kjyfs[p];

                    result2 += "</option>";
                }
                result2 += "</select>";
                result2 += line;

                String sql2 = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where wb<>'' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                kjyfs = QueryUtil.query(sql2);
                result2 += "会计科目：<select name=\"kjkm\"  > ";
                result2 += "<option value=\"" + "" + "\" >" + " 请选择： " + "</option>";
                for (int i = 0; i < (kjyfs.length / 2); i++) {
                    result2 += "<option value=\"" + kjyfs[(i << 1)] + "\" >" + " " + kjyfs[(i << 1) + 1] + " </option>";
                }
                result2 += "</select>";
                result2 += line;

                String modul_id = req.getParameter("modul_id");
                result2 += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";

                result2 += "        </tr>" + line;
                result2 += "          </table></td>" + line;
                result2 += "        </tr>" + line;
                result2 += "      </table>" + line;

                result = result2;
            } else {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }
        } catch (Throwable localThrowable) {
            throw rethrow$(localThrowable);
        }
        return result;
    }

    public static String getBm_WbyeResultUrl(HttpServletRequest request) {
        HttpServletRequest req = request;
        String modul_id = request.getParameter("modul_id");
        String qsyf = req.getParameter("qsyf");
        String jsyf = req.getParameter("jsyf");
        String kjkm = req.getParameter("kjkm");
        String qsnd = qsyf.substring(0, 4);
        String qsyf2 = qsyf.substring(5, 7);

        String jsnd = jsyf.substring(0, 4);
        String jsyf2 = jsyf.substring(5, 7);
        String url = "";
        url += "wbkmyeb.jsp?modul_id=" + modul_id + "&qsnd=" + qsnd + "&qsyf=" + qsyf2 + "&jsnd=" + jsnd + "&jsyf=" + jsyf2 + "&kjkm=" + kjkm;
        return url;
    }

    // 公用接口的list_Result
    public static String getKm_WbyeResult(HttpServletRequest request) {
        return ReportBuilder.buildForeignCurrencyBalanceReport(request);
    }

    public static String getKm_RjzQryTemplate(HttpServletRequest request) {
        String result;
        try {
            HttpServletRequest req = request;
            String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

            String result2 = "";
            String line = "</br>";

            String[] kjyfs = QueryUtil.query(sql);

            if ((kjyfs != null) && (kjyfs.length > 0)) {
                result2 += "      <table width=\"100%\" border=\"1\" >" + line;
                result2 += "        <tr>" + line;

                result2 += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + line;
                result2 += "        <tr >" + line;
                result2 += "开始日期" + ":" + "<input type=text name=\"" + "ksrq" + "\" value=\"" + TextUtils.today() + "\"";
                result2 += " regName =\"" + "开始日期" + "\" ";
                result2 += " reg = \"_r__date_\"  class=\"input_required\">";
                result2 += "<a href=\"#\" onclick=\"doSelectCalendar(" + "'ksrq'" + ")\">" + "选择" + "</a>";
                result2 += "<span style=\"color:red;\">&nbsp;*</span>";
                result2 += line;

                result2 += "结束日期" + ":" + "<input type=text name=\"" + "jsrq" + "\" value=\"" + TextUtils.today() + "\"";
                result2 += " regName =\"" + "结束日期" + "\" ";
                result2 += " reg = \"_r__date_\"  class=\"input_required\">";
                result2 += "<a href=\"#\" onclick=\"doSelectCalendar(" + "'jsrq'" + ")\">" + "选择" + "</a>";
                result2 += "<span style=\"color:red;\">&nbsp;*</span>";
                result2 += line;

                String sql2 = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where rjz='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                kjyfs = QueryUtil.query(sql2);
                result2 += "会计科目：<select name=\"kjkm\"  > ";
                for (int i = 0; i < kjyfs.length / 2; i++) {
                    result2 += "<option value=\"" + kjyfs[(i << 1)] + "\" >" + " " + kjyfs[(i << 1) + 1] + " </option>";
                }
                result2 += "</select>";
                result2 += line;

                String modul_id = req.getParameter("modul_id");
                result2 += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";

                result2 += "        </tr>" + line;
                result2 += "          </table></td>" + line;
                result2 += "        </tr>" + line;
                result2 += "      </table>" + line;

                result = result2;
            } else {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }
        } catch (Throwable localThrowable) {
            throw rethrow$(localThrowable);
        }
        return result;
    }

    public static String getBm_RjzResultUrl(HttpServletRequest request) {
        HttpServletRequest req = request;
        String modul_id = request.getParameter("modul_id");
        String ksrq = req.getParameter("ksrq");
        String jsrq = req.getParameter("jsrq");
        String kjkm = req.getParameter("kjkm");
        String url = "";
        url += "kmrjz.jsp?modul_id=" + modul_id + "&ksrq=" + ksrq + "&jsrq=" + jsrq + "&kjkm=" + kjkm;
        return url;
    }

    // 公用接口的list_Result
    public static String getKm_RjzResult(HttpServletRequest request) {
        HttpServletRequest req = request;
        String kjkm = request.getParameter("kjkm");

        String sql = "select wb from cw_kjkm where kmbh = '" + (kjkm == null ? null : kjkm.replace("'", "''")) + "'";
        String sql3[] = QueryUtil.query(sql);
        if ((sql3 == null) || (sql3.length <= 0) || (TextUtils.isBlank(sql3[0]))) {
            return ReportBuilder.buildDailyLedgerReport(req);
        }
        return ReportBuilder.buildForeignCurrencyDailyLedgerReport(req);
    }

    public static String getKm_YhzQryTemplate(HttpServletRequest request) {
        String result;
        try {
            HttpServletRequest req = request;
            String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

            String result2 = "";
            String line = "</br>";

            String[] kjyfs = QueryUtil.query(sql);

            if ((kjyfs != null) && (kjyfs.length > 0)) {
                result2 += "      <table width=\"100%\" border=\"1\" >" + line;
                result2 += "        <tr>" + line;

                result2 += "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + line;
                result2 += "        <tr >" + line;
                result2 += "开始日期" + ":" + "<input type=text name=\"" + "ksrq" + "\" value=\"" + TextUtils.today() + "\"";
                result2 += " regName =\"" + "开始日期" + "\" ";
                result2 += " reg = \"_r__date_\"  class=\"input_required\">";
                result2 += "<a href=\"#\" onclick=\"doSelectCalendar(" + "'ksrq'" + ")\">" + "选择" + "</a>";
                result2 += "<span style=\"color:red;\">&nbsp;*</span>";
                result2 += line;

                result2 += "结束日期" + ":" + "<input type=text name=\"" + "jsrq" + "\" value=\"" + TextUtils.today() + "\"";
                result2 += " regName =\"" + "结束日期" + "\" ";
                result2 += " reg = \"_r__date_\"  class=\"input_required\">";
                result2 += "<a href=\"#\" onclick=\"doSelectCalendar(" + "'jsrq'" + ")\">" + "选择" + "</a>";
                result2 += "<span style=\"color:red;\">&nbsp;*</span>";
                result2 += line;

                String sql2 = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where yxz='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                kjyfs = QueryUtil.query(sql2);
                result2 += "会计科目：<select name=\"kjkm\"  > ";
                for (int i = 0; i < kjyfs.length / 2; i++) {
                    result2 += "<option value=\"" + kjyfs[(i << 1)] + "\" >" + " " + kjyfs[(i << 1) + 1] + " </option>";
                }
                result2 += "</select>";
                result2 += line;

                String modul_id = req.getParameter("modul_id");
                result2 += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";

                result2 += "        </tr>" + line;
                result2 += "          </table></td>" + line;
                result2 += "        </tr>" + line;
                result2 += "      </table>" + line;

                result = result2;
            } else {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }
        } catch (Throwable localThrowable) {
            throw rethrow$(localThrowable);
        }
        return result;
    }

    public static String getBm_YhzResultUrl(HttpServletRequest request) {
        HttpServletRequest req = request;
        String modul_id = request.getParameter("modul_id");
        String ksrq = req.getParameter("ksrq");
        String jsrq = req.getParameter("jsrq");
        String kjkm = req.getParameter("kjkm");
        String url = "";
        url += "kmyhz.jsp?modul_id=" + modul_id + "&ksrq=" + ksrq + "&jsrq=" + jsrq + "&kjkm=" + kjkm;
        return url;
    }

    // 公用接口的list_Result
    public static String getKm_YhzResult(HttpServletRequest request) {
        HttpServletRequest req = request;
        String kjkm = request.getParameter("kjkm");
        String sql = "select wb from cw_kjkm where kmbh = '" + (kjkm == null ? null : kjkm.replace("'", "''")) + "'";
        String sql3[] = QueryUtil.query(sql);
        if ((sql3 == null) || (sql3.length <= 0) || (TextUtils.isBlank(sql3[0]))) 
        {
            return ReportBuilder.buildBankDailyLedgerReport(req);
        }
        return ReportBuilder.buildForeignCurrencyBankDailyLedgerReport(req);
    }

    public static String getProductInfoByTxm(HttpServletRequest request) {
        return TxmLookup.queryByTxm(request);
    }

    // 设置首选项
    public static void setPreference(HttpServletRequest request) {
        PreferenceUtil.savePreferences(request);
    }

    // 取桌面模板权限范围：最高级别 0 为个人，4 为全部，其余为其他
    public static String[] getDesktopMbqx(HttpServletRequest request) {
        HttpServletRequest req = request;
        String tn = "v_xs_mb_wc_gr_listModul";
        String[] sqx = (String[]) req.getSession().getAttribute("userQxz");
        LoginUser objUser = new LoginUser();
        String[] ui = (String[]) req.getSession().getAttribute("userInfo");
        objUser.loadFrom(ui);
        if (TextUtils.isBlank(objUser.userId)) {
            return null;
        }
        int mode = 0;
        StatSettings[] qxs = PermissionChecker.getQxEntries(sqx, tn);
        if ((qxs == null) || (qxs.length == 0)) {
            return null;
        }
        for (int i = 0; i < qxs.length; i++) {
            if (qxs[i].mode > mode) {
                mode = qxs[i].mode;
            }
        }
        String p = "other";
        if (mode == 0) {
            p = "person";
        }
        if (mode == 4) {
            p = "all";
        }
        String[] r = new String[4];
        r[0] = objUser.userId;
        r[1] = objUser.allowedIp;
        r[2] = p;
        return r;
    }

    public static String[] getBmQxResultForDesktop(String gsId, HttpServletRequest request) {
        return PermissionChecker.queryDeptList(gsId, request);
    }

    public static String[] getYhQxResultForDesktop(String bmId, HttpServletRequest request) {
        return QueryUtil.query("select id,name from xt_yh where bm_id='" + (bmId == null ? null : bmId.replace("'", "''")) + "' and enabled='1' order by bm_id");
    }

    public static String[] getAllDaiBanShenHe(HttpServletRequest request, int mode) {
        return com.lf.lfbase.common.ListOutFilter.listPendingAudits(request, mode);
    }
}

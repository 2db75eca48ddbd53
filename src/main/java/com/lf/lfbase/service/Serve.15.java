package com.lf.lfbase.service;

import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 数据处理的入口方法。<br/>
 * 实现从业务请求到数据库操作的过程。<br/>
 */
public class Serve {
    //更新仓库和货品对应数据
    public static void updateCkChResult(HttpServletRequest request) {
        String sql[] = null;
        ArrayList sqlList = new ArrayList();
        String sqlTemp;
        ArrayList chIdsNow = new ArrayList();
        ArrayList chIdsPrev = new ArrayList();
        Enumeration parameterNames = request.getParameterNames();
        String temp;
        while (parameterNames.hasMoreElements()) {
            temp = (String) parameterNames.nextElement();
            if (temp.indexOf("ch_id_") == 0) {
                chIdsNow.add(temp.substring("ch_id_".length()));
            } else if (temp.indexOf("old_ch_id_") == 0) {
                if (request.getParameter(temp).length() > 0) {
                    chIdsPrev.add(temp.substring("old_ch_id_".length()));
                }
            }
        }
        for (int i = 0; i < chIdsNow.size(); i++) {
            if (!chIdsPrev.contains(chIdsNow.get(i))) {
                //插入
                sqlTemp = "insert into kc_scs(id,chbm,chmc,ch_id,ggxh,dw,chpp,cd,chlx,xt_cpfz_yxq,"
                        + "xt_cpfz_sfbzqgl,xt_cpfz_sfpcgl,ck_id,kysl,scs,jchsl,bzdw,bzsl,hsl,sl,tp,ckcbj,cklsj,chsx,jjfs,bzq,bz,autokeyword,"
                        + "lrr,lrbm,lrsj,"
                        + "enabled,"
                        + "yjts,ybm,bizhong,jg1,jg2,jg3,jg4,jg5,bxq,ywy_mc,ywy_id,ywbm_mc,ywbm_id,jcdj,jcje)"
                        + "select '" + request.getParameter("ck_id") + chIdsNow.get(i) + "',a.chbm,a.chmc,a.id,a.ggxh,a.dw,a.chpp,a.cd,"
                        + "a.chlx,'',a.xt_cpfz_sfbzqgl,a.xt_cpfz_sfpcgl,"
                        + request.getParameter("ck_id")
                        + ",0,0,a.hsl,a.bzdw,"
                        + "0,a.hsl,a.sl,a.tp,a.ckcbj,a.cklsj,a.chsx,a.jjfs,a.bzq,a.bz,a.autokeyword,a.lrr,a.lrbm,a.lrsj,"
                        + "a.enabled,"
                        + "a.yjts,a.ybm,a.bizhong,a.jg1,a.jg2,a.jg3,a.jg4,a.jg5,a.bxq,"
                        + "a.ywy_mc,a.ywy_id,a.ywbm_mc,a.ywbm_id,0,0"
                        + " from jc_chda a "
                        + " where a.id='" + chIdsNow.get(i) + "'";
                sqlList.add(sqlTemp);
            }
        }
        for (int i = 0; i < chIdsPrev.size(); i++) {
            if (!chIdsNow.contains(chIdsPrev.get(i))) {
                //删除
                temp = request.getParameter("ck_id");
                temp = (String) chIdsPrev.get(i);
                sqlTemp = "delete from kc_scs "
                        + " where ck_id='" + request.getParameter("ck_id") + "' and ch_id='" + chIdsPrev.get(i) + "' ";
                sqlList.add(sqlTemp);
            }
        }
        //开始执行数据库操作
        sql = new String[sqlList.size()];
        for (int i = 0; i < sql.length; i++) {
            sql[i] = (String) sqlList.get(i);
        }
        UpdateUtil.executeBatch(sql);
    }

    public static String[] getKcspzInit(HttpServletRequest request) {
        String[] ret;
        try {
            //注意：在html标签中，换行应以 <br>作用，否则很多换行标识\r\n不能识别
            String lineSep = "\r\n";
            String temp = "请选择仓库：<select name='ck' >";
            String[] ck = OptionSourceService.getOptionsForUser("242", request);
            if (ck == null || ck.length == 0) {
                throw new LFException("没有权限查看任何仓库的信息，请进行相应授权。");
            }
            String ck_id = request.getParameter("ck");
            String str;

            if (ck_id == null) {
                ck_id = "";
            }
            for (int i = 0; i < ck.length; i += 2) {
                str = "selected";
                temp = temp + "<option value='" + ck[i] + "'" + (ck[i].equalsIgnoreCase(ck_id) ? str : "") + " >" + ck[i + 1] + "</option>";
            }
            temp += "</select> <input type='submit' value='确定'> ";
            ret = new String[2];
            ret[0] = temp;
            if (ck_id.length() == 0) {
                ck_id = ck[0];
            }
            String[] result = QueryUtil.query(
                    "select a.chlx,a.id,a.chbm,a.chmc,b.id,b.ch_id,a.ggxh,a.dw,case when c.jcdj is null then 0 else c.jcdj end as jcdj,case when c.jcsl is null then 0 else c.jcsl end as jcsl,case when c.jcje is null then 0 else c.jcje end as jcje  from jc_chda a, jc_ckchdz b,kc_kcspz c where a.id *=c.ch_id and b.ck*=c.ck_id and a.id = b.ch_id and b.ck='" + ck_id + "' order by a.chlx,a.id");

            //拼列表,采用html标签的方式
            temp = "<table class=\"ck_ch_table\">" + lineSep;
            temp += "<tr><td class=\"ck_ch_out_table_title_td1\" nowrap>货品编码</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>货品名称</td><td  class=\"ck_ch_out_table_title_td2\" nowrap>规格型号</td>" +
                    "<td align='center' class=\"ck_ch_out_table_title_td2\" nowrap>单位</td>" +
                    "<td  class=\"ck_ch_out_table_title_td2\" nowrap>期初数量</td>" +
                    "<td  class=\"ck_ch_out_table_title_td2\" nowrap>期初金额</td></tr>" + lineSep;
            for (int i = 0; i < result.length; i = i + 11) {
                temp += "<tr class='ck_ch_inner_table_tr" + i % 2 +
                        "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + i % 2 + "\";'>";
                temp = temp + "<td nowrap>" + result[i + 2] + "&nbsp;<input type=hidden readonly name='chbm_" + result[i + 1] + "' value='" + result[i + 2] + "'></td>";
                temp = temp + "<td nowrap>" + result[i + 3] + "&nbsp;<input type=hidden readonly name='chmc_" + result[i + 1] + "' value='" + result[i + 3] + "'></td>";
                temp = temp + "<td nowrap>" + result[i + 6] + "&nbsp;<input type=hidden readonly name='ggxh_" + result[i + 1] + "' value='" + result[i + 6] + "'></td>";
                temp = temp + "<td  align='center' nowrap>" + result[i + 7] + "&nbsp;<input type=hidden readonly name='dw_" + result[i + 1] + "' value='" + result[i + 7] + "'></td>";
                temp += "<td nowrap><input type=text onFocus=\"this.select()\"  regName =\"期初数量\"  reg = \"_int_\"  name='sl_" + result[i + 1] + "' value='" + result[i + 9] + "'></td>";
                temp += "<td nowrap><input type=text onFocus=\"this.select()\"  regName =\"期初金额\"  reg = \"_real_\"   name='je_" + result[i + 1] + "' value='" + result[i + 10] + "'></td>";
                temp += "</tr>";
            }
            temp += "</table><input type='hidden' name='ck_id' value='" + ck_id + "'>" + lineSep;
            ret[1] = temp;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
        return ret;
    }

    //更新仓库货品的期初数据
    public static void updateKcspzInit(HttpServletRequest request) {
        String sql[] = null;
        Enumeration parameterNames = request.getParameterNames();

        String temp, id;
        HttpSession session = request.getSession();
        LoginUser user = new LoginUser();
        user.loadFrom((String[]) session.getAttribute("userInfo"));
        double dj = 0, sl, je;
        ArrayList sqlList = new ArrayList();
        while (parameterNames.hasMoreElements()) {
            temp = (String) parameterNames.nextElement();
            if (temp.indexOf("chbm_") == 0) {
                id = temp.substring(5);
                //删除
                temp = "delete from kc_kcspz where ck_id='" + request.getParameter("ck_id") + "' ";
                sqlList.add(temp + "and ch_id='" + id + "'");
                temp = "insert into kc_kcspz (id,rls,ywlx,djlx,ck_id,ckmc,chbm,chmc,ch_id,ggxh,dw,jcdj,jcsl,jcje,"
                        + "jzzt,jiezbz,jzr,jzrq) values ";
                temp = temp + "('" + TextUtils.nextSequenceId() + request.getParameter("ck_id") + "',";
                temp = temp + "'000000000',";
                temp = temp + "'405','期初',";
                temp = temp + "'" + request.getParameter("ck_id") + "',";
                temp = temp + "'" + OptionSourceService.getOptionLabel("242", request.getParameter("ck_id")) + "',";

                temp = temp + "'" + request.getParameter("chbm_" + id) + "',";
                temp = temp + "'" + request.getParameter("chmc_" + id) + "',";
                temp = temp + "'" + id + "',";
                temp = temp + "'" + request.getParameter("ggxh_" + id) + "',";
                temp = temp + "'" + request.getParameter("dw_" + id) + "',";

                dj = 0;
                try {
                    je = new Double(request.getParameter("je_" + id)).doubleValue();
                    sl = new Double(request.getParameter("sl_" + id)).doubleValue();
                    if (sl > 0) {
                        dj = je / sl;
                    }
                } catch (Exception exx) {
                    // 数量或金额不是数字时单价按0计
                }
                temp = temp + "" + String.valueOf(dj) + ",";
                temp = temp + "" + request.getParameter("sl_" + id) + ",";
                temp = temp + "" + request.getParameter("je_" + id) + ",";

                temp = temp + "'1','1',";
                temp = temp + "'" + user.userId + "',";
                temp = temp + "'" + TextUtils.today() + "') ";
                sqlList.add(temp);
            }
        }

        //开始执行数据库操作
        sql = new String[sqlList.size()];
        for (int i = 0; i < sql.length; i++) {
            sql[i] = (String) sqlList.get(i);
        }
        UpdateUtil.executeBatch(sql);
    }

    /**
     * 安全库存
     */
    public static String[] getAQKC(HttpServletRequest request) {
        String[] ret;
        try {
            //注意：在html标签中，换行应以 <br>作用，否则很多换行标识\r\n不能识别
            String lineSep = "\r\n";
            String temp = "<span class='x_ck_ch_search_span1'>请选择仓库：</span><select name='ck'  regName =\"仓库\"  reg = \"_rs_\"  class='x_ck_ch_search_ck_select'>";
            String[] ck = OptionSourceService.getOptionsForUser("242", request);
            if (ck == null || ck.length == 0) {
                throw new LFException("没有权限查看任何仓库的信息，请进行相应授权。");
            }
            String ck_id = request.getParameter("ck");
            String str, keywords = request.getParameter("keywords");

            if (ck_id == null) {
                ck_id = "";
            }
            if (keywords == null) {
                keywords = "";
            }
            temp += "<option value=''>请选择</option>";
            for (int i = 0; i < ck.length; i += 2) {
                str = "selected";
                temp = temp + "<option value='" + ck[i] + "'" + (ck[i].equalsIgnoreCase(ck_id) ? str : "") + " >" + ck[i + 1] + "</option>";
            }
            temp += "</select><span class='x_ck_ch_search_span1'>&nbsp;<font color=\"#FF0000\">*</font>&nbsp;&nbsp;输入编码或名称：</span><input type='text' name='keywords' value='" + keywords + "'  class='x_ck_ch_search_chbm_input'>";
            ret = new String[2];
            ret[0] = temp;
            if (TextUtils.isBlank(ck_id)) {
                ret[1] = "";
                return ret;
            }
            String sql = "select a.id,a.ch_id,a.chbm,a.chmc,a.zgkc,a.zdkc,a.aqkc,b.ggxh,b.dw from jc_ckchdz a,jc_chda b  where a.ck='" + ck_id + "' and a.ch_id=b.id";

            if (keywords.length() > 0) {
                sql = sql + " and (a.chbm like '%" + keywords + "%' or b.autokeyword like '%" + keywords + "%' or  a.chmc like '%" + keywords + "%')";
            }
            sql += " order by a.chbm";
            String[] result = QueryUtil.query(sql);

            //拼列表,采用html标签的方式
            temp = "<table class=\"x_ck_ch_table\" cellspacing='0'>" + lineSep;
            temp += "<tr><td class=\"x_ck_ch_out_table_title_td\" nowrap>货品编码</td><td  class=\"x_ck_ch_out_table_title_td\" nowrap>货品名称</td><td  class=\"x_ck_ch_out_table_title_td\" nowrap>规格型号</td>" +
                    "<td  class=\"x_ck_ch_out_table_title_td\" nowrap>计量单位</td>" +
                    "<td  class=\"x_ck_ch_out_table_title_td\" nowrap>库存上限</td>" +
                    "<td  class=\"x_ck_ch_out_table_title_td\" nowrap>库存下限</td></tr>" + lineSep;
            for (int i = 0; i < result.length; i = i + 9) {
                temp += "<tr class='x_ck_ch_inner_table_tr" + i % 2 +
                        "' onMouseOver='javascript:this.className=\"mouse_over_td\";' onMouseOut='javascript:this.className=\"x_ck_ch_inner_table_tr" + i % 2 + "\";'>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap>" + result[i + 2] + "&nbsp;<input type=hidden readonly name='chbm_" + result[i + 2] + "' value='" + result[i + 2] + "'></td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap>" + result[i + 3] + "&nbsp;<input type=hidden readonly name='chmc_" + result[i + 2] + "' value='" + result[i + 3] + "'></td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap>" + result[i + 7] + "&nbsp;</td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap>" + result[i + 8] + "&nbsp;</td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap><input type=text onFocus=\"this.select()\"  regName =\"库存上限\"  reg = \"_int_\"  name='zgkc_" + result[i + 2] + "' value='" + TextUtils.parseIntSafe(result[i + 4]) + "'></td>";
                temp += "<td class=\"x_ck_ch_out_table_ch_td\" nowrap><input type=text onFocus=\"this.select()\"  regName =\"库存下限\"  reg = \"_int_\"   name='zdkc_" + result[i + 2] + "' value='" + TextUtils.parseIntSafe(result[i + 5]) + "'></td>";
                temp += "</tr>";
            }
            temp += "</table><input type='hidden' name='ck_id' value='" + ck_id + "'>" + lineSep;
            ret[1] = temp;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
        return ret;
    }

    /**
     * 安全库存
     */
    public static void updateAQKC(HttpServletRequest request) {
        String sql[] = null;
        Enumeration parameterNames = request.getParameterNames();
        String temp, id;
        HttpSession session = request.getSession();
        LoginUser user = new LoginUser();
        user.loadFrom((String[]) session.getAttribute("userInfo"));
        ArrayList sqlList = new ArrayList();
        while (parameterNames.hasMoreElements()) {
            temp = (String) parameterNames.nextElement();
            if (temp.indexOf("chbm_") == 0) {
                id = temp.substring(5);
                temp = "update kc_scs set ";
                temp = temp + " zgkc=" + (request.getParameter("zgkc_" + id).length() == 0 ? 0 : request.getParameter("zgkc_" + id)) + ",";
                temp = temp + " zdkc=" + (request.getParameter("zdkc_" + id).length() == 0 ? 0 : request.getParameter("zdkc_" + id)) + "";
                sqlList.add(temp + " where ck_id='" + request.getParameter("ck_id") + "' and chbm='" + id + "'");
            }
        }
        //开始执行数据库操作
        sql = new String[sqlList.size()];
        for (int i = 0; i < sql.length; i++) {
            sql[i] = (String) sqlList.get(i);
        }
        UpdateUtil.executeBatch(sql);
    }

    public static String getKmyeQryTemplate(HttpServletRequest request) {
        String result = "";
        try {
            String sql = "";

            sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";
            String[] qsrqs = QueryUtil.query(sql);

            if ((qsrqs == null || qsrqs.length <= 0)) {
                throw new Exception("财务系统还没有起用，不能执行统计查询！");
            }

            final String br = "</br>";
            //开始拼html代码
            result += "      <table " + "width=\"100%\" border=\"1\" >" + br;
            result += "        <tr>" + br;
            result += "          <td>" +
                    "<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + br;
            result += "        <tr >" + br;
            result +=
                    "月份：<select name=\"qsyf\"  > ";
            for (int i = 0; i < qsrqs.length; i++) {
                result +=
                        "<option value=\"" + qsrqs[i] + "\" >  " +
                                "&nbsp;" + qsrqs[i] + "</option>";
            }
            result += "</select>&nbsp;——&nbsp;";
            result +=
                    "<select name=\"jsyf\"  > ";
            for (int i = 0; i < qsrqs.length; i++) {
                result +=
                        "<option value=\"" + qsrqs[i] + "\" >  " +
                                "&nbsp;" + qsrqs[i] + "</option>";
            }
            result += "</select>" + br;
            result += "科目级次：<select name=\"kmjc\"  > ";
            result += "<option value=\"1\" > 1 </option>";
            result += "<option value=\"2\" > 2 </option>";
            result += "<option value=\"3\" > 3 </option>";
            result += "<option value=\"4\" > 4 </option>";
            result += "</select>" + br;
            String modul_id = request.getParameter("modul_id");
            result += "<input name=\"modul_id\" value=\"" + modul_id + "\" type=hidden readonly>";
            result += "        </tr>" + br;
            result += "          </table></td>" + br;
            result += "        </tr>" + br;
            result += "      </table>" + br;
        } catch (Throwable e) {
            throw rethrow$(e);
        }

        return result;
    }
}

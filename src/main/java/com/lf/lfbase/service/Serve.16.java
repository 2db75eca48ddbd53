package com.lf.lfbase.service;

import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public class Serve {

//  科目余额列表入口程序
  public static String getKmyeResultUrl(HttpServletRequest request ){

        String kmyebUrl="";
        String modulId = request.getParameter("modul_id");
        String qsyf = request.getParameter("qsyf");
        String jsyf = request.getParameter("jsyf");
        String kmjc = request.getParameter("kmjc");
        String qsnd = qsyf.substring(0,4) ;
        String qsMonth = qsyf.substring(5,7) ;
        String jsnd = jsyf.substring(0,4) ;
        String jsMonth = jsyf.substring(5,7) ;

      kmyebUrl = "kmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kmjc="+kmjc;


      return kmyebUrl;
  }

//科目余额表数据查询主程序入口
  public static String getKmyeResult(HttpServletRequest request ){
        return com.lf.lfbase.report.ReportBuilder.buildAccountBalanceReport(request);
  }

//科目——部门余额表查询模板
  public static String getKmBmyeQryTemplate(HttpServletRequest request ){
      try {
          StringBuilder kmyeQryTemplate = new StringBuilder();
          final String kmyeQryTemplate_tmp="";

          final String alin = "</br>";

          String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

          String[] retDatas;
          if ( (retDatas=QueryUtil.query(sql))!=null  && retDatas.length>0 ){
              kmyeQryTemplate.append(kmyeQryTemplate_tmp);
                      kmyeQryTemplate.append("      <table width=\"100%\" border=\"1\" >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("月份：<select name=\"qsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append("&nbsp;——&nbsp;");
                      kmyeQryTemplate.append("<select name=\"jsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);
                 //科目信息设置下拉框
                  String sqlh = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where bmhs='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                  String[] rsh = QueryUtil.query(sqlh);

                      kmyeQryTemplate.append("会计科目：<select name=\"kjkm\"  > ");
                      kmyeQryTemplate.append(
                              "<option value=\"" + "\" > " + "请选择："
                                      + " </option>");

                  for (int i = 0; i < rsh.length/2; i++) {
                      kmyeQryTemplate.append("<option value=\"").append(rsh[i<<1]).append("\" > ");
                      kmyeQryTemplate.append(rsh[(i<<1)+1]).append(" </option>");
                  }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);

                  //部门下拉框
                  String sql2 = "select id,name from xt_bm order by id";
                  String[] rs2 = QueryUtil.query(sql2);

                      kmyeQryTemplate.append("部门：<select name=\"bm\"  > ");
                      kmyeQryTemplate.append(OptionSourceService.buildOptionList("","cwbm",null,"","0","0","0"));
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);


                      kmyeQryTemplate.append("<input name=\"modul_id\" value=\"");
                      kmyeQryTemplate.append(escapeHtmlAttr(request.getParameter("modul_id"))).append("\" type=hidden readonly>");

                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          </table></td>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("      </table>");
                      kmyeQryTemplate.append(alin);
          }else{
              throw new Exception("财务系统还没有起用，不能执行统计查询！");
          }

          return kmyeQryTemplate.toString();
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
  }

//科目——部门余额表列表入口程序
  public static String getBm_KmyeResultUrl(HttpServletRequest request ){
        String bmkmyebUrl="";
        String modulId = request.getParameter("modul_id");
        String qsyf = request.getParameter("qsyf");
        String jsyf = request.getParameter("jsyf");
        String kjkm = request.getParameter("kjkm");
        String bm = request.getParameter("bm");
        String qsnd = qsyf.substring(0,4) ;
        String qsMonth = qsyf.substring(5,7) ;
        String jsnd = jsyf.substring(0,4) ;
        String jsMonth = jsyf.substring(5,7) ;

      bmkmyebUrl = "bmkmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kjkm="+kjkm+"&bm="+bm;

      return bmkmyebUrl;
  }

//科目——部门余额表数据查询主程序入口
  public static String getKm_bmyeResult(HttpServletRequest request ){
        return com.lf.lfbase.report.ReportBuilder.buildDepartmentBalanceReport(request);
  }

//科目——供应商余额表查询模板
  public static String getKm_GysyeQryTemplate(HttpServletRequest request ){
      try {
          StringBuilder kmyeQryTemplate = new StringBuilder();
          final String kmyeQryTemplate_tmp="";
          final String alin = "</br>";

          String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

          String[] retDatas;
          if ( (retDatas=QueryUtil.query(sql))!=null  && retDatas.length>0 ){
              kmyeQryTemplate.append(kmyeQryTemplate_tmp);
                      kmyeQryTemplate.append("      <table width=\"100%\" border=\"1\" >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("月份：<select name=\"qsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append("&nbsp;——&nbsp;");
                      kmyeQryTemplate.append("<select name=\"jsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);
                 //科目信息设置下拉框
                  String sqlh = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where gyswl='1' and kmbh in " +
                          "(select kmbh from view_cw_mjkmbh) order by kmbh";
                  String[] rsh = QueryUtil.query(sqlh);
                      kmyeQryTemplate.append("会计科目：<select name=\"kjkm\"  > ");
                      kmyeQryTemplate.append(
                              "<option value=\"" + "\" > " + "请选择："
                                      + " </option>");

                  for (int i = 0; i < rsh.length/2; i++) {
                      kmyeQryTemplate.append("<option value=\"").append(rsh[i<<1]).append("\" > ");
                      kmyeQryTemplate.append(rsh[(i<<1)+1]).append(" </option>");
                  }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);

                // 供应商选择
                  kmyeQryTemplate.append("供应商：<input name=gys  type=text value=\"\" >");
                  kmyeQryTemplate.append("<a href=# onClick=_doSelect_gys()>选择</a>");


                      kmyeQryTemplate.append("<input name=\"modul_id\" value=\"");
                      kmyeQryTemplate.append(escapeHtmlAttr(request.getParameter("modul_id"))).append("\" type=hidden readonly>");

                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          </table></td>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("      </table>");
                      kmyeQryTemplate.append(alin);
          }else{
              throw new Exception("财务系统还没有起用，不能执行统计查询！");
          }

          return kmyeQryTemplate.toString();
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
  }

//科目——供应商余额表列表入口程序
  public static String getBm_GysyeResultUrl(HttpServletRequest request ){

        String kmgysyebUrl="";
        String modulId = request.getParameter("modul_id");
        String qsyf = request.getParameter("qsyf");
        String jsyf = request.getParameter("jsyf");
        String kjkm = request.getParameter("kjkm");
        String gysMc = request.getParameter("gys");
        String qsnd = qsyf.substring(0,4) ;
        String qsMonth = qsyf.substring(5,7) ;
        String jsnd = jsyf.substring(0,4) ;
        String jsMonth = jsyf.substring(5,7) ;

        String gys_id = "";
        String[] rst;
        String sql;
        if (!TextUtils.isBlank(gysMc)){
        sql = "select id from gys_da where gysqc = '"+gysMc.replace("'", "''")+"'";
        if ( (rst=QueryUtil.query(sql))!=null  && rst.length>0 ){
            gys_id = rst[0];
        }}

      kmgysyebUrl = "gyskmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kjkm="+kjkm+"&gys_id="+gys_id;

      return kmgysyebUrl;
  }


//科目——供应商余额表数据查询主程序入口
  public static String getKm_GysyeResult(HttpServletRequest request ){
        return com.lf.lfbase.report.ReportBuilder.buildSupplierBalanceReport(request);
  }

//科目——客户余额表查询模板
  public static String getKm_KhyeQryTemplate(HttpServletRequest request ){
      try {
          StringBuilder kmyeQryTemplate = new StringBuilder();
          final String kmyeQryTemplate_tmp="";
          final String alin = "</br>";

          String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";

          String[] retDatas;
          if ( (retDatas=QueryUtil.query(sql))!=null  && retDatas.length>0 ){
              kmyeQryTemplate.append(kmyeQryTemplate_tmp);
                      kmyeQryTemplate.append("      <table width=\"100%\" border=\"1\" >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("月份：<select name=\"qsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append("&nbsp;——&nbsp;");
                      kmyeQryTemplate.append("<select name=\"jsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);
                 //科目信息设置下拉框
                  String sqlh = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where khwl='1' and kmbh in " +
                          "(select kmbh from view_cw_mjkmbh) order by kmbh";
                  String[] rsh = QueryUtil.query(sqlh);
                      kmyeQryTemplate.append("会计科目：<select name=\"kjkm\"  > ");
                      kmyeQryTemplate.append(
                              "<option value=\"" + "\" > " + "请选择："
                                      + " </option>");

                  for (int i = 0; i < rsh.length/2; i++) {
                      kmyeQryTemplate.append("<option value=\"").append(rsh[i<<1]).append("\" > ");
                      kmyeQryTemplate.append(rsh[(i<<1)+1]).append(" </option>");
                  }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);

                // 客户选择
                  kmyeQryTemplate.append("客户：<input name=\"kh\"  type=text value=\"\" >");
                  kmyeQryTemplate.append("<a href=# onClick=_doSelect_kh()>选择</a>");

                      kmyeQryTemplate.append("<input name=\"modul_id\" value=\"");
                      kmyeQryTemplate.append(escapeHtmlAttr(request.getParameter("modul_id"))).append("\" type=hidden readonly>");

                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          </table></td>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("      </table>");
                      kmyeQryTemplate.append(alin);
          }else{
              throw new Exception("财务系统还没有起用，不能执行统计查询！");
          }
          return kmyeQryTemplate.toString();
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
  }

//科目——客户余额表列表入口程序
  public static String getBm_KhyeResultUrl(HttpServletRequest request ){

        String kmkhyebUrl="";
        String modulId = request.getParameter("modul_id");
        String qsyf = request.getParameter("qsyf");
        String jsyf = request.getParameter("jsyf");
        String kjkm = request.getParameter("kjkm");
        String kh = request.getParameter("kh");
        String qsnd = qsyf.substring(0,4) ;
        String qsMonth = qsyf.substring(5,7) ;
        String jsnd = jsyf.substring(0,4) ;
        String jsMonth = jsyf.substring(5,7) ;

        String kh_id = "";
        String[] rst;
        String sql;
        if (!TextUtils.isBlank(kh)){
            sql = "select id from kh_da where khqc = '"+kh.replace("'", "''")+"'";
            if ( (rst=QueryUtil.query(sql))!=null  && rst.length>0 ){
                kh_id = rst[0];
            }}


      kmkhyebUrl = "khkmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kjkm="+kjkm+"&kh_id="+kh_id;

      return kmkhyebUrl;
  }


//科目——客户余额表数据查询主程序入口
  public static String getKm_KhyeResult(HttpServletRequest request ){
      return com.lf.lfbase.report.ReportBuilder.buildCustomerBalanceReport(request);
  }

//科目——个人余额表查询模板
  public static String getKm_GryeQryTemplate(HttpServletRequest request ){
      try {
          StringBuilder kmyeQryTemplate = new StringBuilder();
          final String kmyeQryTemplate_tmp="";
          final String alin = "</br>";

          String sql = "select distinct substring (qsrq,1,7) from jc_cw_kjrl where qsrq < getdate() order by substring (qsrq,1,7) desc";
          String[] retDatas;
          if ( (retDatas=QueryUtil.query(sql))!=null  && retDatas.length>0 ){
              kmyeQryTemplate.append(kmyeQryTemplate_tmp);
                      kmyeQryTemplate.append("      <table width=\"100%\" border=\"1\" >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        <tr >");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("月份：<select name=\"qsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }
                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append("&nbsp;——&nbsp;");
                      kmyeQryTemplate.append("<select name=\"jsyf\"  > ");

              for (int i = 0; i < retDatas.length; i++) {
                  kmyeQryTemplate.append("<option value=\"").append(retDatas[i]).append("\" >  ");
                  kmyeQryTemplate.append("&nbsp;").append(retDatas[i]).append("</option>");
              }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);
                 //科目信息设置下拉框
                  String sqlh = "select kmbh,kmbh + ' '+ltrim(kmmc) from cw_kjkm where grwl='1' and kmbh in (select kmbh from view_cw_mjkmbh) order by kmbh";
                  String[] rsh = QueryUtil.query(sqlh);

                      kmyeQryTemplate.append("会计科目：<select name=\"kjkm\"  > ");
                      kmyeQryTemplate.append(
                              "<option value=\"" + "\" > " + "请选择："
                                      + " </option>");

                  for (int i = 0; i < rsh.length/2; i++) {
                      kmyeQryTemplate.append("<option value=\"").append(rsh[i<<1]).append("\" > ");
                      kmyeQryTemplate.append(rsh[(i<<1)+1]).append(" </option>");
                  }

                      kmyeQryTemplate.append("</select>");
                      kmyeQryTemplate.append(alin);

                // 个人
                  kmyeQryTemplate.append("个人：<input name=\"gr\"  type=text value=\"\" >");
                  kmyeQryTemplate.append("<a href=# onClick=_doSelect_gr()>选择</a>");

                      kmyeQryTemplate.append("<input name=\"modul_id\" value=\"");
                      kmyeQryTemplate.append(escapeHtmlAttr(request.getParameter("modul_id"))).append("\" type=hidden readonly>");

                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                  kmyeQryTemplate.append("          </table></td>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("        </tr>");
                      kmyeQryTemplate.append(alin);
                      kmyeQryTemplate.append("      </table>");
                      kmyeQryTemplate.append(alin);
          }else{
              throw new Exception("财务系统还没有起用，不能执行统计查询！");
          }
          return kmyeQryTemplate.toString();
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
  }

//科目——个人余额表列表入口程序
  public static String getBm_GryeResultUrl(HttpServletRequest request ){

      String kmgryebUrl="";
      String modulId = request.getParameter("modul_id");
      String qsyf = request.getParameter("qsyf");
      String jsyf = request.getParameter("jsyf");
      String kjkm = request.getParameter("kjkm");
      String gr = request.getParameter("gr");  // 这里的 gr 其实是名字 传过来的......
      String qsnd = qsyf.substring(0,4) ;
      String qsMonth = qsyf.substring(5,7) ;
      String jsnd = jsyf.substring(0,4) ;
      String jsMonth = jsyf.substring(5,7) ;

      String[] rst;
      String sql;
      // 把对应的 名字 转变为用户表的id
      String gr_id = "";
      if (!TextUtils.isBlank(gr)){
          sql = "select id from xt_yh where name =  '"+gr.replace("'", "''")+"'";
          if ( (rst=QueryUtil.query(sql))!=null  && rst.length>0 ){
              gr_id = rst[0];
          }}

      kmgryebUrl = "grkmyeb.jsp?modul_id="+modulId+"&qsnd="+qsnd+"&qsyf="+qsMonth+"&jsnd="+jsnd+"&jsyf="+jsMonth+"&kjkm="+kjkm+"&gr_id="+gr_id;


      return kmgryebUrl;
  }

//科目——个人余额表数据查询主程序入口
  public static String getKm_GryeResult(HttpServletRequest request ){
        return com.lf.lfbase.report.ReportBuilder.buildPersonBalanceReport(request);
  }

  private static String escapeHtmlAttr(String value) {
      String text = String.valueOf(value);
      StringBuilder out = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
          char c = text.charAt(i);
          switch (c) {
              case '&': out.append("&amp;"); break;
              case '<': out.append("&lt;"); break;
              case '>': out.append("&gt;"); break;
              case '"': out.append("&quot;"); break;
              case '\'': out.append("&#39;"); break;
              default: out.append(c);
          }
      }
      return out.toString();
  }

}

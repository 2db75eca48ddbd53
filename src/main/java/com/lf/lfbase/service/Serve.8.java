package com.lf.lfbase.service;

import com.lf.lfbase.bill.SpecialDbScripts;
import com.lf.lfbase.common.ListPageBuilder;
import com.lf.lfbase.common.ListSqlBuilder;
import com.lf.lfbase.common.ListDefineCache;
import com.lf.lfbase.common.ModulRecord;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.CountConfig;
import com.lf.lfbase.common.CountPageRenderer;
import com.lf.lfbase.common.CountCache;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.ProcedureUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *系统基础应用类
 */
public class Serve{


    /**
     * 把选中的客户移交给新的业务员及部门
     */
    public static void saveKhYj(HttpServletRequest request){

        try {

            String ids = request.getParameter("ids");

            String ywyId = request.getParameter("ywy_id");  //移交接收人

            String ywbmId = request.getParameter("ywbm_id");

            if(TextUtils.isEmpty(ids)||ids.length() == 1){

                throw new Exception("你没有选择需要移交的客户!");

            }



            if(TextUtils.isEmpty(ywyId)){

                throw new Exception("你没有选择接收人!");

            }



            String sql = "update kh_da set ywy_id='"+ ywyId +"',ywbm_id='"+ ywbmId +"',ywy_mc=(select name from xt_yh where id='"+ ywyId +"'),ywbm_mc=(select name from xt_bm where id='"+ ywbmId +"')";

            sql += " where  ";


            sql += " '"+ ids +"' like '%,'+ id +',%'";




            sql += " update kh_da_lxr set ywy_id='"+ ywyId +"',ywbm_id='"+ ywbmId +"',ywy_mc=(select name from xt_yh where id='"+ ywyId +"'),ywbm_mc=(select name from xt_bm where id='"+ ywbmId +"')";

            sql += " where  ";


            sql += " '"+ ids +"' like '%,'+ kh_id +',%'";



            sql += " update kh_da_lxjl set ywy_id='"+ ywyId +"',ywbm_id='"+ ywbmId +"',ywy_mc=(select name from xt_yh where id='"+ ywyId +"'),ywbm_mc=(select name from xt_bm where id='"+ ywbmId +"')";

            sql += " where  ";


            sql += " '"+ ids +"' like '%,'+ kh_id +',%'";





           UpdateUtil.executeUpdate(sql);

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    /**
     * 保存清单默认的项目值到数据库
     */
    public static void saveListDefaultItems(HttpServletRequest request){

        /**
         * 参数
         *   id  清单标识
         *   selectitem 多个值(如aa,bb)
         */

        /**
         * 执行步骤
         *   1、拼装string，到数据库的xt_list表
         *   2、先删表 然后在加
         */

        try {

            String id = request.getParameter("id");

            String[] contents = request.getParameterValues("selectitem");

            if(contents == null || contents.length == 0){

                throw new Exception("你没有选择默认项目!");

            }

            String value = "";

            for(int i = 0;i < contents.length; i++){

                value += "," + contents[i];

            }

            value = value.substring(1);

            String sql = "select list_title from xt_list where id = '"+ id +"'";
            String[] xxbtdatas = QueryUtil.query(sql);

            String xxbt = "";
            if(xxbtdatas.length == 1){
                xxbt = xxbtdatas[0] + "[系统默认值设置]";
            }


            sql = "update xt_list set default_items = '"+ value +"' where id = '"+ id +"'";

           /**
            * 把sql脚本写入数据库，由脚本去执行sql
            */
            SpecialDbScripts.deleteScriptByName(id+"_default_set");
            SpecialDbScripts.insertScript(id+"_default_set",xxbt,"",sql);
            SpecialDbScripts.runScriptsByName(id+"_default_set");

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }



    /**
     * 保存清单模块，系统限制条件到数据库
     */
    public static void saveListSystemFilter(HttpServletRequest request){

        /**
         * 参数
         *   id  清单标识
         *   modul_id 模块标识号码
         *   xxbt  系统限制条件的主题
         *   default_filter 系统限制条件 (例如 cw_item.item_code='1006'  and  cw_item.bill_class='106')
         */

        /**
         * 执行步骤
         *
         *   1、把限制条件拼到清单的sql上，校验是否合法
         *   2、拼装sql，并保存到数据库xt_list_filter_item 表
         *
         */

        try {

            String id = request.getParameter("id");

            ListPageBuilder listPage = ListDefineCache.getDefineCopy(id);

            String modulId = request.getParameter("modul_id");

            ModulRecord modulRecord = ModulRegistry.getModul(modulId);

            String returnAddress = "";
            if(modulRecord != null){
                returnAddress = modulRecord.returnAddress;
            }

            listPage.init("","",returnAddress,modulId,request);


            String xxbt = request.getParameter("xxbt");  //限制的条件的主题


            String defaultFilter = request.getParameter("default_filter");//限制的条件的值

            boolean error = false;
            String sqlCur = ListSqlBuilder.buildListSql(listPage,request,true);
            // 去掉order子句后再拼上限制条件
            int oi = sqlCur.indexOf("order");
            String sqlTemp = sqlCur.substring(0,oi);
            sqlTemp = sqlTemp + " and "+defaultFilter;

            try{
                QueryUtil.queryChecked(sqlTemp);

            }catch(Exception ee){

               error = true;
            }

             if(error){

                 throw new Exception("你录入的筛选条件不合法！");

              }


            CodeConverter cc = new CodeConverter();

            String fieldPopupItemName = id + cc.toCode(xxbt); //生成的item_name(标识用)

            String tempId = id + "_xtxt_" + fieldPopupItemName;



            String rowIndex = "100000";


             /**
             * 把sql脚本写入数据库，由脚本去执行sql
             */

            String deleteSql = " delete xt_list_filter_item where id = '"+ tempId +"' \r\n";
            String sql = deleteSql;
            sql += "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name,";
            sql += " table_col_name,item_title,item_date_format,";
            sql += " item_popup_item_name,item_popup_value_index,";
            sql += " item_option_id,item_popup_id,default_filter)";
            sql += "values('"+ tempId +"','"+ id +"','"+ rowIndex +"','"+ fieldPopupItemName +"','table_name','table_col_name','"+ xxbt +"','1','','','','','"+ TextUtils.escapeSql(defaultFilter) +"')";

            SpecialDbScripts.deleteScriptByName(tempId+xxbt);
            SpecialDbScripts.insertScript(tempId+xxbt,tempId+xxbt,deleteSql,sql);
            SpecialDbScripts.runScriptsByName(tempId+xxbt);

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }



    /**
     * 模块的默认筛选菜单
     */
    public static String getListDefaultItems(HttpServletRequest request){


        String id = request.getParameter("id");

        ListPageBuilder listPage = ListDefineCache.getDefineCopy(id);


        String sql = "select default_items from xt_list where id = '"+ id +"'";


        String[] datas = QueryUtil.query(sql);

        String[] selectValues = new String[0];

        if(datas.length == 1){

            selectValues = TextUtils.split(datas[0],",");

        }

        String rstStr = listPage.buildAdvanceSelect(selectValues);


        return rstStr;

    }

    /**
     * 保存统计清单默认的项目值到数据库
     */
    public static void saveCountDefaultItems(HttpServletRequest request){

        /**
         * 参数
         *   id  统计清单标识
         *   selectheadgroup 多个值(如aa,bb)
         *   selecttarget
         *   selectleftgroup

         */

        /**
         * 执行步骤
         *   1、拼装string，到数据库的xt_count表
         *   2、先删表 然后在加
         */

        try {

            String id = request.getParameter("id");

            String defaultHeadGroup = request.getParameter("selectheadgroup");

            String[] defaultTargetIds = request.getParameterValues("selecttarget");

            String[] defaultLeftGroups = request.getParameterValues("selectleftgroup");

            if(TextUtils.isEmpty(defaultHeadGroup)){

                defaultHeadGroup = "";

            }


            if(defaultTargetIds == null || defaultTargetIds.length == 0){

                throw new Exception("统计指标不可以为空!");

            }


            if(defaultLeftGroups == null || defaultLeftGroups.length == 0){

                throw new Exception("左侧的统计项目不可以为空!");

            }



            String targetValue = TextUtils.join(defaultTargetIds,",");
            String headGroupValue = defaultHeadGroup;
            String leftGroupValue = TextUtils.join(defaultLeftGroups,",");



            String sql = "select count_title from xt_count where id = '"+ id +"'";
            String[] xxbtdatas = QueryUtil.query(sql);

            String xxbt = "";
            if(xxbtdatas.length == 1){
                xxbt = xxbtdatas[0] + "[系统默认值设置]";
            }


            sql = "update xt_count set default_target_ids='"+ targetValue +"',default_head_group='"+ headGroupValue +"',default_left_groups='"+ leftGroupValue +"'  where id = '"+ id +"'";

           /**
            * 把sql脚本写入数据库，由脚本去执行sql
            */
            SpecialDbScripts.deleteScriptByName(id+"_default_set");
            SpecialDbScripts.insertScript(id+"_default_set",xxbt,"",sql);
            SpecialDbScripts.runScriptsByName(id+"_default_set");

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    /**
     * 统计清单，默认筛选返回函数
     */
    public static String getCountDefaultItems(HttpServletRequest request){


        String id = request.getParameter("id");

        CountConfig countConfig = CountCache.getCountForRequest(id, request);

        countConfig.selectedHeadGroup = countConfig.defaultHeadGroup;
        countConfig.selectedLeftGroups = countConfig.defaultLeftGroups;
        countConfig.selectedTargetIds = countConfig.defaultTargetIds;


        String rstStr = CountPageRenderer.buildSelectorHtml(countConfig);


        return rstStr;

    }


     /**
     * 在仓库月结时执行的存储过程
     *
     */
    public static void execSpForCkMonthEndTreat(HttpServletRequest request) {


        String ywbm_id = request.getParameter("id");

        String sql = "{call ck_YMCL '"+ ywbm_id +"' }" ; //存储过程的sql语句

        ProcedureUtil.execute2(sql);

    }

    /**
     * 在仓库反月结时执行的存储过程
     *
     */
    public static void execSpForCkQxMonthEndTreat(HttpServletRequest request) {


        String ywbm_id = request.getParameter("id");

        String sql = "{call ck_QXYMCL '"+ ywbm_id +"' }" ; //存储过程的sql语句

        ProcedureUtil.execute2(sql);

    }

    /**
     * 总月结：仓库月结+成本扫描+系统月结
     *
     */
    public static void MonthTransfer(HttpServletRequest request) {

         //仓库月结存储过程
         String sql1 = "exec ck_YMCL ";
         String sql2 = "exec scan_cb ";
         String sql3 = "exec ck_db_cb ";
         String sql4 = "exec XTYJ";

        String sql = sql1 + sql2 +sql3 + sql4; //存储过程的sql语句

        UpdateUtil.executeUpdate(sql);

    }

      /**
     * 总反月结
     *
     */
    public static void ConcelMonthTransfer(HttpServletRequest request) {

        String sql = "{call XTQXYJ }";    //系统反月结存储过程
        ProcedureUtil.execute2(sql);

    }

    public static String getListModulOfCountList(HttpServletRequest request) {
        return CountPageRenderer.findModuleId(request);
    }

    public static String getCountListToNormalListUrl(HttpServletRequest request) {
        return CountPageRenderer.buildOutFilterUrl(request);
    }

    public static String[] getCountResult(HttpServletRequest request, HttpServletResponse response) {
        return CountPageRenderer.buildCountPage(request, response);

    }

    public static String getPrintListIndexResult(HttpServletRequest request) {

        String defaultStr = "";

        String lineChars = "\r\n";


        String modulId = request.getParameter("modul_id");
        String tempSqlId = request.getParameter("tempSqlId");
        String _mainCN = request.getParameter("_mainCN");
        String _mainID = request.getParameter("_mainID");
        String is_group = request.getParameter("is_group");


        defaultStr += "   <table cellspacing=\"0\" class=\"x_list_export_result_table\"> "+lineChars;
        defaultStr += "   \t\t<tr>"+lineChars;
        defaultStr += "   \t\t\t<td class=\"x_list_export_result_title_td\" >"+lineChars;
        defaultStr += "   \t\t\t\t\t<table border=\"0\"  cellspacing=\"0\" width=\"100%\">"+lineChars;
        defaultStr += "   \t\t\t\t\t\t<tr>"+lineChars;

            String currentPrintCaption = "打印(当前)页";
            String currentPrintUrl = "current_list_print.jsp";

        defaultStr += "   \t\t\t\t\t\t\t<td width=\"50%\" align=\"center\"><a class=\"x_list_print_link\" href='"+ currentPrintUrl +"?modul_id="+ modulId +"&tempSqlId="+ tempSqlId +"&_mainCN="+ _mainCN +"&_mainID="+ _mainID +"&is_group="+ is_group +"'  target= _blank><img src=\"/emadmin/images/c2/icon/list_print_current.gif\" border=\"0\"/><br/>";
        defaultStr += "   \t\t\t\t\t\t\t\t"+ currentPrintCaption +"</a>"+lineChars;
        defaultStr += "        \t\t\t\t\t\t</td>"+lineChars;

            String exportPrintCaption = "打印(全部)页";
            String exportPrintUrl = "all_list_print.jsp";
            
        defaultStr += "   \t\t\t\t\t\t\t<td width=\"50%\" align=\"center\"><a class=\"x_list_print_link\" href='"+ exportPrintUrl +"?modul_id="+ modulId +"&tempSqlId="+ tempSqlId +"&_mainCN="+ _mainCN +"&_mainID="+ _mainID +"&is_group="+ is_group +"'  target= _blank><img src=\"/emadmin/images/c2/icon/list_print_all.gif\" border=\"0\"/><br/>";
        defaultStr += "   \t\t\t\t\t\t\t\t"+ exportPrintCaption +"</a>"+lineChars;
        defaultStr += "        \t\t\t\t\t\t</td>"+lineChars;
        defaultStr += "   \t\t\t\t\t\t</tr>"+lineChars;
        defaultStr += "   \t\t\t\t\t</table>"+lineChars;
        defaultStr += "   \t</td></tr>"+lineChars;
        defaultStr += "   \t</table>"+lineChars;


        return defaultStr;


    }

     public static String getListExportExcelIndexResult(HttpServletRequest request) {

        String defaultStr = "";

        String lineChars = "\r\n";


        String modulId = request.getParameter("modul_id");
        String tempSqlId = request.getParameter("tempSqlId");
        String _mainCN = request.getParameter("_mainCN");
        String _mainID = request.getParameter("_mainID");
        String is_group = request.getParameter("is_group");


        defaultStr += "   <table cellspacing=\"0\" class=\"x_list_export_result_table\"> "+lineChars;
        defaultStr += "   \t\t<tr>"+lineChars;
        defaultStr += "   \t\t\t<td class=\"x_list_export_result_title_td\" >"+lineChars;
        defaultStr += "   \t\t\t\t\t<table border=\"0\"  cellspacing=\"0\" width=\"100%\">"+lineChars;
        defaultStr += "   \t\t\t\t\t\t<tr>"+lineChars;

            String currentExportCaption = "当前页导出EXCEL";
            String currentExportUrl = "current_export_execel.jsp";

        defaultStr += "   \t\t\t\t\t\t\t<td width=\"50%\" align=\"center\"><a class=\"x_list_print_link\" href='"+ currentExportUrl +"?modul_id="+ modulId +"&tempSqlId="+ tempSqlId +"&_mainCN="+ _mainCN +"&_mainID="+ _mainID +"&is_group="+ is_group +"'  target= _blank><img src=\"/emadmin/images/c2/icon/list_excel_current.gif\" border=\"0\"/><br/>";
        defaultStr += "   \t\t\t\t\t\t\t\t"+ currentExportCaption +"</a>"+lineChars;
        defaultStr += "        \t\t\t\t\t\t</td>"+lineChars;

            String exportExeclCaption = "全部导出EXCEL";
            String exportExeclUrl = "all_export_execel.jsp";

        defaultStr += "   \t\t\t\t\t\t\t<td width=\"50%\" align=\"center\"><a class=\"x_list_print_link\" href='"+ exportExeclUrl +"?modul_id="+ modulId +"&tempSqlId="+ tempSqlId +"&_mainCN="+ _mainCN +"&_mainID="+ _mainID +"&is_group="+ is_group +"'  target= _blank><img src=\"/emadmin/images/c2/icon/list_excel_all.gif\" border=\"0\"/><br/>";
        defaultStr += "   \t\t\t\t\t\t\t\t"+ exportExeclCaption +"</a>"+lineChars;
        defaultStr += "        \t\t\t\t\t\t</td>"+lineChars;
        defaultStr += "   \t\t\t\t\t\t</tr>"+lineChars;
        defaultStr += "   \t\t\t\t\t</table>"+lineChars;
        defaultStr += "   \t</td></tr>"+lineChars;
        defaultStr += "   \t</table>"+lineChars;


        return defaultStr;


    }





}

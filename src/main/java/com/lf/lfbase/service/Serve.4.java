package com.lf.lfbase.service;

import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.OptionSourceService;
import com.lf.lfbase.common.BillAreaOption;
import com.lf.lfbase.common.CountFavorite;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class Serve {
    public static String xtCountCollectionEditSave(HttpServletRequest request){
        String returnUrl="";
        HttpServletRequest hReq = (HttpServletRequest)request;
        String count_id=hReq.getParameter("count_id");
        String countjsp=hReq.getParameter("countjsp");
        String modul_id=hReq.getParameter("modul_id");
        returnUrl=countjsp+"?modul_id="+modul_id+"";
        String sql="";
        String er=" \r\n ";

        LoginUser user=LoginUser.currentUser(hReq);
        ArrayList fivcList=CountFavorite.loadFavorites(user.userId,count_id);

        //删除原有
        sql += " delete xt_count_favorite_user_face where count_id='"+sqlValue(count_id)+"' and yh_id = '"+user.userId+"'"+er;

        for(int i=0;i<fivcList.size();i++){
            CountFavorite icf=(CountFavorite)fivcList.get(i);
            if(icf.isSysDefault.equalsIgnoreCase("1")) continue;


            String delete=hReq.getParameter(icf.favoriteId+"_delete");
            if(TextUtils.isBlank(delete)){
                String hidden=hReq.getParameter(icf.favoriteId+"_hidden");
                if(TextUtils.isBlank(hidden)){
                    hidden="0";
                }else{
                    hidden="1";
                }
                //新建
                sql += " insert xt_count_favorite_user_face (id,count_id,yh_id,favorite_id,display_place,is_hidden,row_index)values"
                    +"('"+TextUtils.nextSequenceId()+"','"+sqlValue(count_id)+"','"+user.userId+"','"+icf.favoriteId+"','"+sqlValue(hReq.getParameter(icf.favoriteId+"_display_place"))+"','"+hidden+"','"+sqlValue(hReq.getParameter(icf.favoriteId+"_row_index"))+"')"+er;
            }else{
                sql += " delete xt_count_favorite where id = '"+icf.favoriteId+"'";
            }
            String title=hReq.getParameter(icf.favoriteId+"_title");
            sql += "update xt_count_favorite set title='"+sqlValue(title)+"' where id='"+icf.favoriteId+"'";

        }
        UpdateUtil.executeUpdate(sql);
        //更新当前用户的菜单
        MenuBuilder.clearUserMenu(user.userId);

        return returnUrl;
    }

    // 请求参数写入SQL字符串常量前转义单引号；null 照旧拼成 "null"
    private static String sqlValue(String value){
        return value == null ? null : value.replace("'", "''");
    }

    public static String getCwKmXgsxTemplate(HttpServletRequest request){
        HttpServletRequest hReq = (HttpServletRequest)request;
        String html="";
        String br="</br>";

        //****************** 是否保存  *******************************//
        //部门
        String sfbmhs=hReq.getParameter("sfbmhs");
        //客户
        String sfkhwl=hReq.getParameter("sfkhwl");
        //个人
        String sfgrwl=hReq.getParameter("sfgrwl");
        //供应商
        String sfgyswl=hReq.getParameter("sfgyswl");
        //项目
        String sfxmhs=hReq.getParameter("sfxmhs");
        //银行
        String sfyhz=hReq.getParameter("sfyhz");
        String ph=hReq.getParameter("ph");
        if(TextUtils.isBlank(ph)) ph="";
        String jsfs=hReq.getParameter("jsfs");
        TextUtils.isBlank(jsfs);
        String fsrq=hReq.getParameter("fsrq");
        if(TextUtils.isBlank(fsrq)) fsrq="";
        //************************ 获取数值**********************/
        //供应商
        String gys=hReq.getParameter("gys");
        if(TextUtils.isBlank(gys)) gys="";
        String gys_id=hReq.getParameter("gys_id");
        if(TextUtils.isBlank(gys_id)) gys_id="";
        //客户
        String kh=hReq.getParameter("kh");
        if(TextUtils.isBlank(kh)) kh="";
        String kh_id=hReq.getParameter("kh_id");
        if(TextUtils.isBlank(kh_id)) kh_id="";
        //部门
        String bm=hReq.getParameter("bm");
        if(TextUtils.isBlank(bm)) bm="";
        String bm_id=hReq.getParameter("bm_id");
        if(TextUtils.isBlank(bm_id)) bm_id="";
        //个人
        String gr=hReq.getParameter("gr");
        if(TextUtils.isBlank(gr)) gr="";
        String gr_id=hReq.getParameter("gr_id");
        if(TextUtils.isBlank(gr_id)) gr_id="";
        //项目
        String xm=hReq.getParameter("xm");
        if(TextUtils.isBlank(xm)) xm="";
        String xm_id=hReq.getParameter("xm_id");
        if(TextUtils.isBlank(xm_id)) xm_id="";
        html+="<input name=\"_subArea_num\" value=\"\" type=hidden readonly>\r\n";
        //外币体系
        String biz=hReq.getParameter("biz");
        if(TextUtils.isBlank(biz)) biz="";
        String huil=hReq.getParameter("huil");
        if(TextUtils.isBlank(huil)) huil="";
        String wbdfje=hReq.getParameter("wbdfje");
        if(TextUtils.isBlank(wbdfje)) wbdfje="";
        String wbjfje=hReq.getParameter("wbjfje");
        if(TextUtils.isBlank(wbjfje)) wbjfje="";
        String zsfs=hReq.getParameter("zsfs");
        if(TextUtils.isBlank(zsfs)) zsfs="";
        if(!TextUtils.isBlank(biz)){
            //加入外币NAME
            html+="币种:<input type=text name=\"biz\" value=\""+biz+"\" regName =\"币种\" " +
                " reg = \"_r_\"  readonly  class=\"input_normal\">"+br+"";
            html+="汇率:<input type=text name=\"huil\" value=\""+huil+"\" regName =\"汇率\" " +
                " reg = \"_real_\"  class=\"input_required\"><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="外币借方金额:<input type=text name=\"wbjfje\" value=\""+wbjfje+"\" regName =\"外币借方金额\" " +
                " reg = \"_real_\"    class=\"input_normal\">"+br+"";
            html+="外币贷方金额:<input type=text name=\"wbdfje\" value=\""+wbdfje+"\" regName =\"外币贷方金额\" " +
                " reg = \"_real_\"    class=\"input_normal\">"+br+"";
            html+="<input name=\"zsfs\" value= \""+zsfs+"\" type=hidden readonly>";
        }else{
            html+="<input name=\"biz\" value= \"\" type=hidden readonly>";
            html+="<input name=\"huil\" value= \"\" type=hidden readonly>";
            html+="<input name=\"wbdfje\" value= \"\" type=hidden readonly>";
            html+="<input name=\"wbjfje\" value= \"\" type=hidden readonly>";
            html+="<input name=\"zsfs\" value= \"\" type=hidden readonly>";
        }
        String[] jsfsOptions=null;
        if(!TextUtils.isBlank(sfyhz) && sfyhz.equalsIgnoreCase("1")){
            jsfsOptions=OptionSourceService.getDefaultOptions("915");
            //结算方式
            html+="结算方式：<select name=\"jsfsselect\" regName =\"结算方式\"  reg = \"_rs_\" class=\"select_required\" > ";
            html+="<option value=\"\">请选择</option>";
            for (int i = 0; jsfsOptions != null && i < jsfsOptions.length; i += 2) {
                String selected = "";
                if(bm_id.equalsIgnoreCase(jsfsOptions[i]))
                {selected="selected";}

                html += "<option value=\""+jsfsOptions[i]+"fg"+jsfsOptions[i+1].replaceAll("√","").replaceAll("&nbsp;","").replace("┕","")+"\" "+selected+">  "
                + "&nbsp;&nbsp; " + jsfsOptions[i + 1];
                html += "</option>";
            }
            html += "</select>";

            html +="<span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html += "票号:<input type=text name=\"ph\" value=\"" + ph + "\" regName =\"票号\" " + "  class=\"input_normal\">"+br+"";
            html += " 发生日期:<input type=text name=\"fsrq\" value=\"" + fsrq + "\" regName =\"发生日期\" "
                    + " reg = \"_r__date_\"  class=\"input_required\">"
                    + "<a href=\"#\" onclick=\"doSelectCalendar('fsrq')\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a>"
                        + "<span style=\"color:red;\">&nbsp;*</span>"+br+"";

        }else{
            html+="<input name=\"jsfsselect\" value= \"\" type=hidden readonly>";
            html+="<input name=\"ph\" value= \"\" type=hidden readonly>";
            html+="<input name=\"fsrq\" value= \"\" type=hidden readonly> ";
        }
        BillAreaOption billArea=null;
        String[] bmOptions=null;
        if(!TextUtils.isBlank(sfbmhs) && sfbmhs.equalsIgnoreCase("1")){
            //部门
            billArea=OptionSourceService.getSource("cwbm");
            bmOptions=OptionSourceService.getDefaultOptions("cwbm");
            html+="部门：<select name=\"bmselect\" regName =\"部门\"  reg = \"_rs_\" class=\"select_required\" > ";
            for (int i = 0; bmOptions != null && i < bmOptions.length; i += 2) {
                String selected = "";
                if(bm_id.equalsIgnoreCase(bmOptions[i]))
                {selected="selected";}

                String indent = TextUtils
                        .nbspIndent(billArea.countSegments(bmOptions[i]));
                html += "<option value=\""+bmOptions[i]+"fg"+bmOptions[i+1].replaceAll("√","").replaceAll("&nbsp;","").replace("┕","")+"\" "+selected+">  "
                        + "&nbsp;&nbsp; " + indent + bmOptions[i + 1];
                html += "</option>";
            }
            html += "</select>";
            html +="<span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"bm\" value= \""+bm+"\" type=hidden readonly>";
            html+="<input name=\"bm_id\" value= \""+bm_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"bmselect\" value= \"\" type=hidden readonly>";
            html+="<input name=\"bm\" value= \"\" type=hidden readonly>";
            html+="<input name=\"bm_id\" value= \"\" type=hidden readonly>";
        }
        if(!TextUtils.isBlank(sfkhwl) && sfkhwl.equalsIgnoreCase("1")){
            //客户
            html+="客户："+"<input name=\"kh\"  value= \""+kh+"\" type=text regName =\"客户\"  "
                    +"reg = \"_r_\"  readonly    class=\"input_normal\">";
            html +="<a href=\"#\" onClick=\"_doSelect_mainarea_kh()\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"kh_id\" value= \""+kh_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"kh\" value= \"\" type=hidden readonly>";
            html+="<input name=\"kh_id\" value= \"\" type=hidden readonly>";
        }
        if(!TextUtils.isBlank(sfgyswl) && sfgyswl.equalsIgnoreCase("1")){
            //供应商
            html+="供应商："+"<input name=\"gys\"  value= \""+gys+"\" type=text regName =\"供应商\"  "
                    +"reg = \"_r_\"  readonly    class=\"input_normal\">";
            html +="<a href=\"#\" onClick=\"_doSelect_mainarea_gys()\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"gys_id\" value= \""+gys_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"gys\" value= \"\" type=hidden readonly>";
            html+="<input name=\"gys_id\" value= \"\" type=hidden readonly>";
        }
        if(!TextUtils.isBlank(sfxmhs) && sfxmhs.equalsIgnoreCase("1")){
            //项目
            html+="项目："+"<input name=\"xm\"  value= \""+xm+"\" type=text regName =\"项目\"  "
                    +"reg = \"_r_\"  readonly    class=\"input_normal\">";
            html +="<a href=\"#\" onClick=\"_doSelect_mainarea_xm()\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"xm_id\" value= \""+xm_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"xm\" value= \"\" type=hidden readonly>";
            html+="<input name=\"xm_id\" value= \"\" type=hidden readonly>";
        }
        if(!TextUtils.isBlank(sfgrwl) && sfgrwl.equalsIgnoreCase("1")){
            //个人
            html+="个人："+"<input name=\"gr\"  value= \""+gr+"\" type=text regName =\"个人\"  "
                    +"reg = \"_r_\"  readonly    class=\"input_normal\">";
            html +="<a href=\"#\" onClick=\"_doSelect_mainarea_gr()\"><img src=\"/emadmin/images/c2/button/choose.gif\" border=0/></a><span style=\"color:red;\">&nbsp;*</span>"+br+"";
            html+="<input name=\"gr_id\" value= \""+gr_id+"\" type=hidden readonly>";
        }
        else{
            html+="<input name=\"gr\" value= \"\" type=hidden readonly>";
            html+="<input name=\"gr_id\" value= \"\" type=hidden readonly>";
        }
        return html;
    }

    public static String getBillEditTemplate(HttpServletRequest request){
        return QueryItem.getBillDetailHtml(request);
    }
}

package com.lf.lfbase.service;

import com.lf.lfbase.bill.ListSqlGenerator;
import com.lf.lfbase.common.LoginUser;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.ModulRegistry;
import com.lf.lfbase.common.PermissionHtmlBuilder;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.QxItemCache;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.QueryItem;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.NumberFormatUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务类
 */
public class Serve {
    /**
     * 构建和编辑权位信息
     *
     * @param request
     */
    @SuppressWarnings("unchecked")
    static public String getQxzForbidItemDefine(HttpServletRequest request) {
        String id = "";
        if (TextUtils.isBlank(id = request.getParameter("id"))) {
            return "没有找到岗位和表单的名称！";
        }
        String qxz_id = "", table_id = "";
        String[] result = TextUtils.splitTrimmed(id, AppConfig.tripleDollarMarker);
        if (result.length != 2) {
            return "没有找到岗位的名称！";
        }
        table_id = result[0];
        qxz_id = result[1];
        String tablename = "";
        String sql = "select name from xt_qxz  where id ='" + qxz_id + "'"; //sql取数据
        result = QueryUtil.query(sql); //取数据
        if (result != null && result.length == 1) {
            tablename = result[0];
        } else {
            return "没有找到岗位的名称！";
        }
        String tablecnname = "";
        sql = "select replace (display_name,'子表','内容') from xt_tables  where id ='" + table_id + "'";
        result = QueryUtil.query(sql); //取数据
        if (result != null && result.length == 1) {
            tablecnname = result[0];
        } else {
            return "没有找到表单的名称！";
        }
        sql = "select colume_name id,(case when user_define_name<>'' then user_define_name else display_name end) name from xt_tables_define where is_hidden='0' and table_name = '" + table_id + "'"; //取表单项目定义，id名称（系统或自定义)
        String[] define_result = QueryUtil.query(sql); //取数据
        if (define_result == null || define_result.length < 2) {
            return "没有找到表单的数据项目定义！";
        }
        String[] qxz_forbid_items = null; //目标项目，即禁止访问的项目
        sql = "select forbid_items from xt_qxz_qx_items where id = '" + id + "'";
        result = QueryUtil.query(sql);
        if (result != null && result.length == 1) {
            qxz_forbid_items = TextUtils.splitTrimmed(result[0], ",");
        }
        String nr = "\r\n";
        String sqlreturn = "";
        sqlreturn += "" + nr + "<table  cellspacing=\"0\" class=\"x_bill_main_table\">";
        sqlreturn += nr + "  <tr>";
        sqlreturn += nr + "<td  class=\"x_bill_td_00\" width=\"20%\" align=\"right\">当前岗位:</td>";
        sqlreturn += nr + "<td class=\"x_bill_td_01\" width=\"30%\" align=\"left\">" + tablename + "</td>";
        sqlreturn += nr + "<td  class=\"x_bill_td_00\" width=\"20%\" align=\"right\">当前表单:</td>";
        sqlreturn += nr + "<td class=\"x_bill_td_01\" width=\"30%\" align=\"left\">" + tablecnname + "</td>";
        sqlreturn += nr + "  </tr>";
        sqlreturn += nr + "</table>";
        sqlreturn += nr + "<input name=\"id\" value=\"" + id + "\" type=hidden readonly>";
        sqlreturn += nr + "<input name=\"modul_id\" value=\"view_qxz_date_qx_index_listModul\" type=hidden readonly>";
        //---------------------------------------------------------------------------------
        String selectitem1 = nr + "<td rowspan=\"2\" align=right  class='x_list_item_select_value_td'>";
        String notselectlistitems = selectitem1 + nr + "<select name=\"nonselectitem\" size=\"6\"  multiple  class=\"x_list_item_select_select_td\">";
        String selectitem3 = nr + "<td rowspan=\"2\" align=left  class='x_list_item_select_value_td'>";
        String selectlistitem = selectitem3 + nr + "<select name=\"selectitem\" size=\"6\"  multiple class=\"x_list_item_select_select_td\">";
        List no_post_items = new ArrayList(); //被禁止的子表项目
        if (qxz_forbid_items != null) {
			for (int i = 0; i < qxz_forbid_items.length; i++) {
				no_post_items.add(qxz_forbid_items[i]);
			}
        }
        // 禁止访问的项目放入右侧列表，其余放入左侧列表
        for (int i = 0; i < define_result.length; i += 2) {
			if (no_post_items.contains(define_result[i])) {
				selectlistitem += nr
				        + "\t<option value=\""
				        + define_result[i]
				        + "\" >"
				        + define_result[i + 1]
				        + "</option>";
			} else {
				notselectlistitems += nr
				        + "\t<option value=\""
				        + define_result[i]
				        + "\" >"
				        + define_result[i + 1]
				        + "</option>";
			}
        }
        notselectlistitems += nr + "</select>" + nr + "</td>";
        selectlistitem += nr + "</select>" + nr + "</td>";
        String buttonRight = "" + nr + "<td align=center  class='x_list_item_select_button_td'>";
        buttonRight += nr + "<img src=\"/emadmin/images/c2/button/list_item_select_right.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.nonselectitem,form1.selectitem)\"/>";
        buttonRight += nr + "</td>";
        String buttonLeft = "" + nr + "<tr>";
        buttonLeft += nr + "<td align=center  class='x_list_item_select_button_td'>";
        buttonLeft += nr + "<img src=\"/emadmin/images/c2/button/list_item_select_left.jpg\"  onMouseOver=\"this.style.cursor='hand'\" onClick=\"copySelectedListItem(form1.selectitem,form1.nonselectitem)\"/>";
        buttonLeft += nr + "</td>";
        buttonLeft += nr + "</tr>";
        sqlreturn += nr + "<table class='x_list_item_select_table' cellspacing=\"0\" >"
                + nr + " <tr>"
                + nr + "    <td  align=\"center\" class=\"x_list_item_select_title_td\" colspan = 3>表单项目授权</td>"
                + nr + " </tr>"
                + nr + " <tr>"
                + nr + "    <td align=center  class='x_list_item_select_title_td'>允许访问的表单项目</td>"
                + nr + "    <td align=right  class='x_list_item_select_title_td'>&nbsp;</td>"
                + nr + "    <td align=center  class='x_list_item_select_title_td'>禁止访问的表单项目</td>"
                + nr + " </tr>"
                + nr + "  <tr>"
                + nr + notselectlistitems
                + nr + buttonRight
                + nr + selectlistitem
                + nr + "  </tr>"
                + nr + buttonLeft
                + nr + "</table>";
        return sqlreturn;
    }

    /**
     * 保存设置岗位的数据禁止项目，加验证
     *
     * @param request
     */
    static public void saveQxzForbidItemDefine(HttpServletRequest request) {
        try {
            String id = "";
            if (TextUtils.isBlank(id = request.getParameter("id"))) {
                throw new Exception("没有找到需要修改的岗位和表单定义");
            }
            UpdateUtil.executeUpdate("delete xt_qxz_qx_items where id = '" + id + "'");
            String[] saveitem = request.getParameterValues("selectitem");
            if (saveitem == null || saveitem.length == 0)return;
            String forbidItem = "";
            for (int i = 0; i < saveitem.length; i++) {
                forbidItem += "," + saveitem[i];
            }
            forbidItem = forbidItem.substring(1);
            String sql = "insert xt_qxz_qx_items(id,forbid_items) values ('" + id + "','" + forbidItem + "')";
            UpdateUtil.executeUpdate(sql);
            QxItemCache.clearCache();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * 用户信息保存，并重新保存用户所属岗位
     *
     * @param request
     */
    static public String YhBillActionUpdate(HttpServletRequest request) {
        String id = "";
        id = QueryItem.deleteAndSaveBill(request);
        UpdateUtil.executeUpdate("delete xt_yh_qxz where yh_id = '" + id + "'");
        String[] saveitem = request.getParameterValues("selectitem");
        if (saveitem == null)return id;
        for (int i = 0; i < saveitem.length; i++) {
            String qxz_id = saveitem[i];
            String uporadd = TextUtils.nextSequenceId();
            String sql = "insert xt_yh_qxz (id,yh_id,qxz_id) values ('" + uporadd + "','" + id + "','" + qxz_id + "')";
            UpdateUtil.executeUpdate(sql);
        }
        MenuBuilder.clearUserMenu(id);
        return id;
    }

    /**
     * 获取用户信息编辑模版
     *
     * @param request
     */
    static public String getYhBillEditTemplate(HttpServletRequest request) {
        String s = "";
        String nr = "\r\n";
        String modulTarget = ModulRegistry.getModulTarget(request);
        // 构建bill_form类实例
        BillForm bill_form = FunctionAccessCache.getPageForUser(modulTarget, request);
        // 从数据库中取出单据数据
        String bill_datas[][] = QueryItem.queryBillDataFromRequest(bill_form, request);
        // 如果取到了数据，那么需要将数据填到模版当中
        if (bill_datas.length > 0) {
            bill_form.fillRecords(bill_datas);
        }
        // 权限控制脚本
        s += PermissionHtmlBuilder.buildPermissionHtml(request);
        s += "<input type=\"hidden\" name=\"url\" value=\" " + request.getParameter("url") + "\">" + nr;
        return s;
    }

    static public void createOtherRelateToMainTable() {
        ListSqlGenerator.rebuildAllCountGroups();
    }

    /**
     * 用户重置密码
     */
    static public void Userhfmm(HttpServletRequest request) {
        LoginUser.resetPassword(request);
    }

    /**
     * yh_bm部门树（手写）
     *
     * @param request
     * @return
     */
    static public String getYhBmTreeleft(HttpServletRequest request) {
        MenuTreeBuilder treeBuilder = new MenuTreeBuilder();
        treeBuilder.setConfig("xt_bm", "id", "name", "list.jsp", "部门树", "bm_id", "xt_yh_listModul");
        String sql = treeBuilder.buildMenuTree(request);
        return sql;
    }

    /**
     * scan_wlqd_sub树（手写）
     *
     * @param request
     * @return
     */
    static public String getWlqdTree(HttpServletRequest request) {
        String urlStr = "work";
        String nr = "\r\n";
        String id = request.getParameter("id");
        String sql = "";
        int decimal_num = TextUtils.parseIntSafe((PreferenceUtil.getPreferenceValue("decimal_num")));
        sql = "select chmc,sl,id From scan_wlqd where id='" + id + "'";
        String attrs[] = QueryUtil.query(sql);
        if (attrs == null || attrs.length == 0) {
            attrs = new String[3];
            attrs[0] = "未知产品";
            attrs[1] = "未知数量";
            attrs[2] = "未知ID";
        }
        String fid = attrs[2];
        String childTree = "   foldersTree=gFld(\"" + attrs[0] + "[<font color=red>"
                + NumberFormatUtil.formatDecimal(attrs[1], decimal_num) + "</font>]\", "
                + "\"/emadmin/jsp/common/detail.jsp?modul_id=scan_wlqd_detailModul&id=" + id
                + "&fid=" + fid
                + "&bom_id=" + id + "\","
                + "\"" + urlStr + "\"" + "); " + "\r\n";
        childTree += "   foldersTree.xID=\"" + "root" + "\"; " + "\r\n";
        sql = "select fid,chmc,dwyl,id From scan_wlqd_sub where bom_id='" + id + "'  order by row_index asc";
        attrs = QueryUtil.query(sql);
        if (attrs != null && attrs.length > 0) {
            for (int i = 0; i < attrs.length; i = i + 4) {
                childTree += "fld" + attrs[i + 3] + "=gFld(\""
                        + attrs[i + 1] + "[<font color=red>" + NumberFormatUtil.formatDecimal(attrs[i + 2], decimal_num)
                        + "</font>]\", "
                        + "\"/emadmin/jsp/scan/bom/detail.jsp?modul_id=scan_wlqd_detailModul&id=" + attrs[i + 3] + "&bom_id=" + id + "\","
                        + "\"" + urlStr + "\"" + ")" + ";" + nr;
                childTree += "fld" + attrs[i + 3] + ".xID = \"" + attrs[i + 3] + "\";" + nr;
                if (attrs[i].equalsIgnoreCase(id)) {
                    childTree += "node" + attrs[i + 3] + "=insFld(foldersTree, fld" + attrs[i + 3] + ");" + nr;
                } else {
                    childTree += "node" + attrs[i + 3] + "=insFld(node" + attrs[i] + ", fld" + attrs[i + 3] + ");" + nr;
                }
            }
        }
        return childTree;
    }

    /**
     * 保存产品结构数（手写）
     *
     * @param request
     * @param response
     * @return
     */
    @SuppressWarnings("unused")
    static public String saveWlqdTree(HttpServletRequest request, HttpServletResponse response) {
        String newId = TextUtils.nextSequenceId();
        String fid = request.getParameter("fid");
        String fwlbm = request.getParameter("fwlbm");
        String fwlmc = request.getParameter("fwlmc");
        String fwlggxh = request.getParameter("fwlggxh");
        String chbm = request.getParameter("chbm");
        String chmc = request.getParameter("chmc");
        String ggxh = request.getParameter("ggxh");
        String dw = request.getParameter("dw");
        String hsl = request.getParameter("hsl");
        String bzdw = request.getParameter("bzdw");
        String chsx = request.getParameter("chsx");
        String dwyl = request.getParameter("dwyl");
        String ch_id = request.getParameter("ch_id");
        String tuhao = request.getParameter("tuhao");
        String fj = request.getParameter("fj");
        String wlly = request.getParameter("wlly");
        String bz = request.getParameter("bz");
        String xt_cpfz_sfpcgl = request.getParameter("xt_cpfz_sfpcgl");
        String xt_cpfz_sfbzqgl = request.getParameter("xt_cpfz_sfbzqgl");
        String bom_id = request.getParameter("bom_id");
        //产品物料数据来源
        String attr[] = Api.sb("select wldh,wlmc,chbm,chmc,ggxh,dw from scan_wlqd where id='" + bom_id + "'");
        String attr2[] = Api.sb("select top 1 row_index From scan_wlqd_sub where id='" + fid + "'");
        String attr3[] = Api.sb("select max(row_index) From scan_wlqd_sub where fid='" + fid + "'");
        // 层级编码：每级3位，新节点在同级最大编码上加10
        String lsh = "010";
        if (attr2.length > 0) {
            lsh = attr2[0] + lsh;
        }
        if (attr3.length > 0 && !TextUtils.isBlank(attr3[0])) {
            String tem_lsh = String.valueOf(TextUtils.parseIntSafe(attr3[0].substring(attr3[0].length() - 3, attr3[0].length())) + 10);
            int num = 0;
            if (tem_lsh.length() != 3) {
                num = 3 - tem_lsh.length() % 3;
            }
            for (int i = 0; i < num; i++) {
                tem_lsh = "0" + tem_lsh;
            }
            lsh = attr3[0].substring(0, attr3[0].length() - 3) + tem_lsh;
        }
        //保存数据
        String sql = " insert into scan_wlqd_sub(id,fid,fwlbm,fwlmc,fwlggxh,chbm,chmc,ggxh,dw,hsl,bzdw,chsx,dwyl,ch_id,tuhao,fj,wlly,row_index,cengci,bz,xt_cpfz_sfpcgl,xt_cpfz_sfbzqgl,bom_id,bomdh,bommc,cpbm,cpmc,cpggxh,cpdw,sfmj)" +
                " values('" + newId + "',";
        sql += " '" + fid + "',";
        sql += " '" + fwlbm + "',";
        sql += " '" + fwlmc + "',";
        sql += " '" + fwlggxh + "',";
        sql += " '" + chbm + "',";
        sql += " '" + chmc + "',";
        sql += " '" + ggxh + "',";
        sql += " '" + dw + "',";
        sql += " '" + hsl + "',";
        sql += " '" + bzdw + "',";
        sql += " '" + chsx + "',";
        sql += " '" + TextUtils.parseFloatSafe(dwyl) + "',";
        sql += " '" + ch_id + "',";
        sql += " '" + tuhao + "',";
        sql += " '" + fj + "',";
        sql += " '" + wlly + "',";
        sql += " '" + lsh + "',";
        sql += " '" + lsh.length() / 3 + "',";
        sql += " '" + bz + "',";
        sql += " '" + xt_cpfz_sfpcgl + "',";
        sql += " '" + xt_cpfz_sfbzqgl + "',";
        sql += " '" + bom_id + "',";
        sql += " '" + attr[0] + "',";
        sql += " '" + attr[1] + "',";
        sql += " '" + attr[2] + "',";
        sql += " '" + attr[3] + "',";
        sql += " '" + attr[4] + "',";
        sql += " '" + attr[5] + "',";
        sql += " '1'";
        sql += ")";
        sql += "\r\n";
        sql += " update scan_wlqd_sub set sfmj='0' where id='" + fid + "'";
        UpdateUtil.executeUpdate(sql);
        return newId;
    }

    /**
     * 物料清单树被update（手写）
     *
     * @param request
     * @param response
     * @return
     */
    @SuppressWarnings("unused")
    static public String updateWlqdTree(HttpServletRequest request, HttpServletResponse response) {
        String nr = "\r\n";
        String id = request.getParameter("id");
        String chbm = request.getParameter("chbm");
        String chmc = request.getParameter("chmc");
        String ggxh = request.getParameter("ggxh");
        String dw = request.getParameter("dw");
        String hsl = request.getParameter("hsl");
        String bzdw = request.getParameter("bzdw");
        String chsx = request.getParameter("chsx");
        String dwyl = request.getParameter("dwyl");
        String ch_id = request.getParameter("ch_id");
        String tuhao = request.getParameter("tuhao");
        String fj = request.getParameter("fj");
        String wlly = request.getParameter("wlly");
        String bz = request.getParameter("bz");
        String xt_cpfz_sfpcgl = request.getParameter("xt_cpfz_sfpcgl");
        String xt_cpfz_sfbzqgl = request.getParameter("xt_cpfz_sfbzqgl");
        String sql = " update scan_wlqd_sub set chbm='" + chbm + "',chmc='" + chmc + "',ggxh='" + ggxh + "',dw='" + dw + "'" +
                ",hsl='" + hsl + "',bzdw='" + bzdw + "',chsx='" + chsx + "',dwyl='" + dwyl + "'," +
                "ch_id='" + ch_id + "',tuhao='" + tuhao + "',fj='" + fj + "',wlly='" + wlly + "',bz='" + bz + "'," +
                "xt_cpfz_sfpcgl='" + xt_cpfz_sfpcgl + "',xt_cpfz_sfbzqgl='" + xt_cpfz_sfbzqgl + "' ";
        sql += " where id='" + id + "'" + nr;
        UpdateUtil.executeUpdate(sql);
        return id;
    }

    /**
     * 物料清单树节点被delete（手写）
     *
     * @param request
     * @param response
     */
    @SuppressWarnings("unused")
    static public void deleteWlqdTree(HttpServletRequest request, HttpServletResponse response) {
        //删除节点及其下级节点，并更新上级的sfmj(是否末级)
        String id = request.getParameter("id");
        String attrs[] = QueryUtil.query(" select fid,bom_id,row_index from scan_wlqd_sub where id='" + id + "'");
        String sql = "delete from scan_wlqd_sub where row_index like '" + attrs[2] + "%' and bom_id='" + attrs[1] + "' ";
        if (attrs != null && attrs.length > 0) {
            sql += " update scan_wlqd_sub set sfmj='1' where id='" + attrs[0] + "'";
        } else {
            sql += " update scan_wlqd_sub set sfmj='0' where id='" + attrs[0] + "'";
        }
        UpdateUtil.executeUpdate(sql);
    }

    /**
     * 修改密码
     *
     * @param request
     */
    static public int changPassword(HttpServletRequest request) {
        return LoginUser.changePassword(request);
    }

    /**
     * 取出用户所属岗位 （手写）
     *
     * @param yh_id
     * @return
     */
    static public String[] getUserQxz(String yh_id) {
        return LoginUser.getRoleIds(yh_id);
    }

    /**
     * 取出用户信息
     *
     * @param yh_id
     * @param cgry_id
     * @return
     */
    static public String[] getUserInfo(String yh_id, String cgry_id) {
        return LoginUser.loadUserInfo(yh_id, cgry_id);
    }

    /**
     * 系统用户登陆验证
     */
    static public String userVerify(HttpServletRequest request, HttpServletResponse response) {
        return LoginUser.login(request, response);
    }

    /**
     * 得到用户所属部门名 （手写）
     *
     * @param yh_id
     * @return
     */
    static public String getUserBm(String yh_id) {
        return LoginUser.getDeptName(yh_id);
    }

}

package com.lf.lfbase.bill;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.PrintTemplateUtil;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.ViewCacheManager;
import java.io.FileWriter;
import java.util.ArrayList;
import com.lf.lfbase.common.BillForm;
import com.lf.lfbase.common.FunctionAccessCache;
import com.lf.lfbase.common.PreferenceUtil;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.util.TextUtils;
import java.util.HashMap;

/**
 * 档案配置工具类。
 * <p>
 * 入口方法 {@link #buildBillSql} 拼装单据、单据区域、列表、模块、菜单的 SQL 并写入数据库，
 * 随后生成列表脚本、更新默认条件、刷新缓存，需要打印时再生成默认打印模版。
 * </p>
 */
public final class ModulConfig {

    private String jspDir = "/emadmin/jsp/common/";
    private String idKey = "id";
    public TableDefine bill;
    public TableDefine altLabels;
    private String menuId="";
    private String baseName = "";
    private String deleteSql = "";
    private String addBillId = "";
    private String areaId = "";
    private String detailBillId = "";
    private String keyPrefix = "";
    private String addAreaId = "";
    private String mainTable = "";
    private String detailAreaId = "";
    private String orderBy = "";
    private String listId = "";
    private String[] itemArray = new String[0];
    // 要生成按钮的模块
    private String detailModulId="";
    private String listModulId="";
    private String addModulId="";
    private String deleteModulId="";
    private String modifyModulId="";
    private String printBillModulId="";
    private String modifyVisible="";
    private String exportBillModulId="";
    private String treeModulId="";
    private String addTreeModulId="";
    private String warnModulId="";
    private String adminModulId="";
    private String shenheModulId;//审核按钮
    private String qishenModulId;
    private String jizhangModulId;
    private String quxiaojizhangModulId;
    private String hezhunModulId;//核准
    private String quxiaohezhunModulId;
    private String guanbiModulId;//关闭
    private String quxiaoguanbiModulId;
    private String jinyongModulId;//禁用
    private String qiyongModulId;

    private String listPrintModulId;
    private String listExportModulId;

    private boolean isHaveItem;

    private boolean checked = false;

    /** 非空时追加执行的 SQL。 */
    private String extraSql = "";

    public final void buildBillSql(String billtableName, String menuName, boolean needMenu, boolean needListScript, boolean isChecked) {
        try {
            TableMetaHelper.clearCache();

            ArrayList<String> sqlList = new ArrayList<>();
            String windowHeight = "";
            String windowWidth = "";
            resetState();
            checked = isChecked;
            validateTable(billtableName);
            TableMetaHelper.clearCache();
            if (getConfig() != null) {
                this.bill.findSpecialColumn().closeFlag = "";
            }
            deleteSql = "";
            baseName = billtableName;
            if (!(needMenu) && !(needListScript)) {
                isHaveItem = false;
            }
            if (needMenu) {
                addBillId = "" + baseName + "_addBill";
                deleteSql = deleteSql + "   delete  from xt_bills where id =  '" + addBillId + "'" + "\r\n";
                String addBillHtml;
                String addTemplateHtml = loadBillTemplate(addBillId);
                if (!(com.lf.lfbase.util.TextUtils.isBlank(addTemplateHtml))) {
                    addBillHtml = applyBillTemplate(bill.getListColumns(), addTemplateHtml, "add");
                } else {
                    bill.displayName.indexOf("登记");
                    addBillHtml = "" + "<table id=\"bill_main_table\"  cellspacing=\"0\" class=\"x_bill_main_table\">" + "\r\n";
                    addBillHtml += buildBillTableRows(bill.getListColumns(), "add")[1];
                    addBillHtml += "</table>" + "\r\n";
                }
                String bm_cols = collectListColumns();
                String ry_cols = collectEditColumns();
                sqlList.add(" insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ('"
                        + addBillId + "','" + bill.tableName + "_add" + "','1','" + "\r\n" + "\r\n"
                        + com.lf.lfbase.util.TextUtils.escapeSingleQuote(addBillHtml) + "\r\n" + "','" + bm_cols + "','" + ry_cols
                        + "','0','')" + "\r\n" + "\r\n" + "\r\n");
                areaId = "" + baseName + "_updateBill";
                deleteSql = deleteSql + "   delete  from xt_bills where id =  '" + areaId + "'" + "\r\n";
                String updateBillHtml;
                String updateTemplateHtml = loadBillTemplate(areaId);
                if (!(com.lf.lfbase.util.TextUtils.isBlank(updateTemplateHtml))) {
                    updateBillHtml = applyBillTemplate(bill.getFilterColumns(), updateTemplateHtml, "update");
                } else {
                    updateBillHtml = "" + "<table id=\"bill_main_table\" cellspacing=\"0\" class=\"x_bill_main_table\">" + "\r\n";
                    updateBillHtml += buildBillTableRows(bill.getFilterColumns(), "update")[1];
                    updateBillHtml += "</table>" + "\r\n";
                }
                String escapedUpdateHtml = com.lf.lfbase.util.TextUtils.escapeSingleQuote(updateBillHtml);
                String updateBmCols = collectListColumns();
                String updateRyCols = collectEditColumns();
                sqlList.add(" insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ('"
                        + areaId + "','" + bill.tableName + "_update" + "','2','" + escapedUpdateHtml + "','" + updateBmCols
                        + "','" + updateRyCols + "','0' ,'' )" + "\r\n");
            }

            detailBillId = "" + baseName + "_detailBill";
            deleteSql = deleteSql + "   delete  from xt_bills where id =  '" + detailBillId + "'" + "\r\n";
            String detailBillHtml;
            String detailTemplateHtml = loadBillTemplate(detailBillId);
            if (!(com.lf.lfbase.util.TextUtils.isBlank(detailTemplateHtml))) {
                detailBillHtml = applyBillTemplate(bill.getSortableColumns(), detailTemplateHtml, "detail");
            } else {
                detailBillHtml = "" + "<div class=\"x_bill_detail_title_text\">" + bill.displayName + "</div>" + "\r\n";
                detailBillHtml += "<table id=\"bill_main_table\" cellspacing=\"0\" class=\"x_bill_main_table\">" + "\r\n";
                detailBillHtml += buildBillTableRows(bill.getSortableColumns(), "detail")[1];
                detailBillHtml += "</table>";
            }
            String escapedDetailHtml = com.lf.lfbase.util.TextUtils.escapeSingleQuote(detailBillHtml);
            String detailBmCols = collectListColumns();
            String detailRyCols = collectEditColumns();
            sqlList.add(" insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ('"
                    + detailBillId + "','" + bill.tableName + "_detail" + "','3','" + escapedDetailHtml + "','" + detailBmCols
                    + "','" + detailRyCols + "','0','')" + "\r\n" + "\r\n" + "\r\n");
            if (bill.printFlag.equalsIgnoreCase("1")) {
                keyPrefix = "" + baseName + "_printBill";
                deleteSql = deleteSql + "   delete  from xt_bills where id =  '" + keyPrefix + "'" + "\r\n";
                String escapedPrintHtml = com.lf.lfbase.util.TextUtils.escapeSingleQuote("");
                String printBmCols = collectListColumns();
                String printRyCols = collectEditColumns();
                sqlList.add(" insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ('"
                        + keyPrefix + "','" + bill.tableName + "_printBill" + "','4','" + escapedPrintHtml + "','" + printBmCols
                        + "','" + printRyCols + "','0','')" + "\r\n" + "\r\n" + "\r\n");
            }
            String areaSql = "";
            String initiator = bill.getSelectedColumns();
            if (!com.lf.lfbase.util.TextUtils.isBlank(addBillId)) {
                addAreaId = "" + baseName + "_add";
                deleteSql = deleteSql + "   delete  from xt_bill_area where id like  '" + addAreaId + "%'" + "\r\n";
                areaSql = areaSql + "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property,zj_table_col_names)";
                areaSql = areaSql + " values('" + addAreaId + "','" + addBillId + "','" + addAreaId + "','" + bill.tableName + "_addmainarea','0','" + bill.tableName + "','" + idKey + "','','','" + initiator + "')";
                areaSql = areaSql + "\r\n\r\n\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(areaId)) {
                mainTable = "" + baseName + "_update";
                deleteSql = deleteSql + "   delete  from xt_bill_area where id like  '" + mainTable + "%'" + "\r\n";
                areaSql = areaSql + "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property,zj_table_col_names)";
                areaSql = areaSql + " values('" + mainTable + "','" + areaId + "','" + mainTable + "','" + bill.tableName + "_updatemainarea','0','" + bill.tableName + "','" + idKey + "','','','" + initiator + "')";
                areaSql = areaSql + "\r\n\r\n\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(detailBillId)) {
                detailAreaId = "" + baseName + "_detail";
                deleteSql = deleteSql + "   delete  from xt_bill_area where id like  '" + detailAreaId + "%'" + "\r\n";
                areaSql = areaSql + "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
                areaSql = areaSql + " values('" + detailAreaId + "','" + detailBillId + "','" + detailAreaId + "','" + bill.tableName + "_detailmainarea','0','" + bill.tableName + "','" + idKey + "','','')";
                areaSql = areaSql + "\r\n\r\n\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(keyPrefix)) {
                orderBy = "" + baseName + "_print";
                deleteSql = deleteSql + "   delete  from xt_bill_area where id like  '" + orderBy + "%'" + "\r\n";
                areaSql = areaSql + "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
                areaSql = areaSql + " values('" + orderBy + "','" + keyPrefix + "','" + orderBy + "','" + bill.tableName + "_printmainarea','0','" + bill.tableName + "','" + idKey + "','','')";
                areaSql = areaSql + "\r\n\r\n\r\n";
            }
            sqlList.add(areaSql);
            if (needMenu) {
                String[] buildItems = com.lf.lfbase.util.TextUtils.splitTrimmed(billAreaItemSql(addAreaId), "\r\n");
                for (int i = 0; i < buildItems.length; i++) {
                    sqlList.add(buildItems[i]);
                }
                String[] altItems = com.lf.lfbase.util.TextUtils.splitTrimmed(billAreaItemSql(mainTable), "\r\n");
                for (int i = 0; i < altItems.length; i++) {
                    sqlList.add(altItems[i]);
                }
            }
            if (bill.printFlag.equalsIgnoreCase("1")) {
                String[] printItems = com.lf.lfbase.util.TextUtils.splitTrimmed(billAreaItemSql(orderBy), "\r\n");
                for (int i = 0; i < printItems.length; i++) {
                    sqlList.add(printItems[i]);
                }
            }
            String[] detailItems = com.lf.lfbase.util.TextUtils.splitTrimmed(billAreaItemSql(detailAreaId), "\r\n");
            for (int i = 0; i < detailItems.length; i++) {
                sqlList.add(detailItems[i]);
            }
            listId = baseName + "_list";
            sqlList.add(listSql(listId, windowWidth, windowHeight));
            String[] kwds = com.lf.lfbase.util.TextUtils.splitTrimmed(keywordItemSql(listId), "\r\n");
            for (int i = 0; i < kwds.length; i++) {
                sqlList.add(kwds[i]);
            }
            // 过滤条件（bill_id = listId）
            String[] filterSql = buildFilterScripts(bill, listId);
            deleteSql = deleteSql + filterSql[0];
            String[] filterItems = com.lf.lfbase.util.TextUtils.splitTrimmed(filterSql[1], "\r\n");
            for (int i = 0; i < filterItems.length; i++) {
                sqlList.add(filterItems[i]);
            }
            String[] orderItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildOrderScript(listId), "\r\n");
            for (int i = 0; i < orderItems.length; i++) {
                sqlList.add(orderItems[i]);
            }

            String[] listItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildListItemSql(listId), "\r\n");
            for (int i = 0; i < listItems.length; i++) {
                sqlList.add(listItems[i]);
            }

            if (itemArray.length > 0) { //只要有字段，就必须生成表头
                isHaveItem = true;
            }

            String[] modulItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildSql(), "\r\n");
            for (int i = 0; i < modulItems.length; i++) {
                sqlList.add(modulItems[i]);
            }
            String listModulSql = "";
            if (!com.lf.lfbase.util.TextUtils.isBlank(listId)) {
                deleteSql = deleteSql + "   delete  from xt_bill_modul_define where bill_id =  '" + listId + "'" + "\r\n";
                if (!com.lf.lfbase.util.TextUtils.isBlank(detailModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_detailModul" + "','" + listId + "','1','" + detailModulId + "','','0','0','0','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(modifyModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_modifyModul" + "','" + listId + "','1','" + modifyModulId + "','','0','0','0','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(modifyModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_deleteModul" + "','" + listId + "','1','" + deleteModulId + "','','0','0','0','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(addModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_addModul" + "','" + listId + "','1','" + addModulId + "','','0','1','1','0','0','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(warnModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_warn_define" + "','" + listId + "','1','" + warnModulId + "','预警定义','0','0','1','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(listPrintModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_listPrintModul" + "','" + listId + "','1','" + listPrintModulId + "','','0','0','1','1','1','" + listModulId + "')" + "\r\n";
                }
                if (!com.lf.lfbase.util.TextUtils.isBlank(listExportModulId)) {
                    listModulSql = listModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + listId + "_listExportExcelModul" + "','" + listId + "','1','" + listExportModulId + "','','0','0','1','1','1','" + listModulId + "')" + "\r\n";
                }
            }
            deleteSql = deleteSql + "   delete  from xt_bill_modul_define where bill_id =  '" + detailBillId + "'" + "\r\n";
            String detailModulSql = "";
            if (bill.isWorkflow.equals("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + adminModulId + "','" + detailBillId + "','0','" + adminModulId + "','审核记录','1','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(modifyModulId)) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_modifyModul" + "','" + detailBillId + "','0','" + modifyModulId + "','','0','0','0','1','0','" + detailModulId + "')" + "\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(modifyModulId)) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_deleteModul" + "','" + detailBillId + "','0','" + deleteModulId + "','','0','0','0','1','0','" + detailModulId + "')" + "\r\n";
            }
            if (!com.lf.lfbase.util.TextUtils.isBlank(printBillModulId) && bill.printFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id,row_index)values ('" + detailBillId + "_printBillModul" + "','" + detailBillId + "','0','" + printBillModulId + "','','1','0','0','1','1','" + detailModulId + "','105')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id,row_index)values ('" + detailBillId + "_printAgainBillModul" + "','" + detailBillId + "','0','" + modifyVisible + "','','1','0','0','1','1','" + detailModulId + "','110')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id,row_index)values ('" + detailBillId + "_exportBillModul" + "','" + detailBillId + "','0','" + exportBillModulId + "','导出EXCEL','1','0','0','1','1','" + detailModulId + "','115')" + "\r\n";
            }
            if (bill.auditFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_shenheModul" + "','" + detailBillId + "','0','" + shenheModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_qishenModul" + "','" + detailBillId + "','0','" + qishenModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            if (bill.enabledControl.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_jinyongModul" + "','" + detailBillId + "','0','" + jinyongModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_qiyongModul" + "','" + detailBillId + "','0','" + qiyongModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            if (bill.auditFlag.equalsIgnoreCase("1") && bill.accountFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_jizhangModul" + "','" + detailBillId + "','0','" + jizhangModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_quxiaojizhangModul" + "','" + detailBillId + "','0','" + quxiaojizhangModulId + "','','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            if (bill.auditFlag.equalsIgnoreCase("1") && bill.hzFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_hezhunModul" + "','" + detailBillId + "','0','" + hezhunModulId + "','','0','0','0',110,'1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_quxiaohezhunModul" + "','" + detailBillId + "','0','" + quxiaohezhunModulId + "','','0','0','0',110,'1','1','" + detailModulId + "')" + "\r\n";
            }
            if (bill.closeFlag.equalsIgnoreCase("1")) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_guanbiModul" + "','" + detailBillId + "','0','" + guanbiModulId + "','','0','0','0',120,'1','1','" + detailModulId + "')" + "\r\n";
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_quxiaoguanbiModul" + "','" + detailBillId + "','0','" + quxiaoguanbiModulId + "','','0','0','0',120,'1','1','" + detailModulId + "')" + "\r\n";
            }
            if (this.getConfig() != null) {
                detailModulSql = detailModulSql + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)values ('" + detailBillId + "_add_tree_Modul" + "','" + detailBillId + "','0','" + addTreeModulId + "','添加下级','0','0','0','1','1','" + detailModulId + "')" + "\r\n";
            }
            listModulSql = listModulSql + detailModulSql + "\r\n";
            String[] billModulItems = com.lf.lfbase.util.TextUtils.splitTrimmed(listModulSql, "\r\n");
            for (int i = 0; i < billModulItems.length; i++) {
                sqlList.add(billModulItems[i]);
            }
            String[] permItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildPermissionSql(), "\r\n");
            for (int i = 0; permItems != null && i < permItems.length; i++) {
                sqlList.add(permItems[i]);
            }
            String[] menuItems = com.lf.lfbase.util.TextUtils.splitTrimmed(buildMenuScript(menuName), "\r\n");
            for (int i = 0; menuItems != null && i < menuItems.length; i++) {
                sqlList.add(menuItems[i]);
            }
            if (needMenu) {
                String menuId = this.menuId;
                deleteSql += " delete from xt_menu_tree where id like '" + this.menuId + AppConfig.typeCode185 + "%' " + "\r\n";
                if (bill.auditFlag.equalsIgnoreCase("1") || bill.enabledControl.equalsIgnoreCase("1")) {
                    String deleteBatchMenu = "delete xt_menu_tree where id = '" + this.menuId + AppConfig.typeCode185 + "' ";
                    sqlList.add(deleteBatchMenu + "\r\n");
                    String insertBatchMenu = "";
                    insertBatchMenu = "insert into xt_menu_tree (id,name,modul_id) values('" + this.menuId + AppConfig.typeCode185 + "','" + "批量操作','')";
                    sqlList.add(insertBatchMenu + "\r\n");
                    menuId = menuId + AppConfig.typeCode185;
                }
                deleteSql += " delete from xt_menu_tree where id='" + this.menuId + AppConfig.typeCode200 + "' " + "\r\n";
                String sql;
                sql = BatchSqlBuilder.buildDeleteSql(bill.tableName, menuId + AppConfig.typeCode200);
                String[] builder1 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                for (int i = 0; i < builder1.length; i++) {
                    sqlList.add(builder1[i]);
                }
                if (bill.auditFlag.equalsIgnoreCase("1")) {
                    sql = BatchSqlBuilder.buildAuditSql(bill.tableName, menuId + AppConfig.typeCode140);
                    String[] builder2 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                    for (int i = 0; i < builder2.length; i++) {
                        sqlList.add(builder2[i]);
                    }
                    sql = BatchCancelAuditSql.buildBatchCancelAudit(bill.tableName, menuId + AppConfig.typeCode145);
                    String[] builder3 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                    for (int i = 0; i < builder3.length; i++) {
                        sqlList.add(builder3[i]);
                    }
                }
                if (bill.enabledControl.equalsIgnoreCase("1")) {
                    sql = BatchSqlBuilder.buildEnableSql(bill.tableName, menuId + AppConfig.typeCode190);
                    String[] builder4 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                    for (int i = 0; i < builder4.length; i++) {
                        sqlList.add(builder4[i]);
                    }
                    sql = BatchSqlBuilder.buildDisableSql(bill.tableName, menuId + AppConfig.typeCode195);
                    String[] builder5 = com.lf.lfbase.util.TextUtils.splitTrimmed(sql, "\r\n");
                    for (int i = 0; i < builder5.length; i++) {
                        sqlList.add(builder5[i]);
                    }
                }

            }
            if (needListScript && getConfig() == null) {
                String batchSql;
                if (checked) {
                    // 菜单ID传空，生成的sql就没有菜单
                    batchSql = CountSqlGenerator.buildScripts(billtableName, listId, collectListColumns(), collectEditColumns(), "");
                } else {
                    String menuIdx = this.menuId + AppConfig.typeCode800;
                    batchSql = CountSqlGenerator.buildScripts(billtableName, listId, collectListColumns(), collectEditColumns(), menuIdx);
                }
                String[] builder = com.lf.lfbase.util.TextUtils.splitTrimmed(batchSql, "\r\n");
                for (int i = 0; builder != null && i < builder.length; i++) {
                    sqlList.add(builder[i]);
                }
            }
            sqlList.add(this.bill.buildSchemaScript());
            sqlList.add("update xt_bill_area_item set default_value = '' where area_id like '%_update%'");
            if (extraSql.length() > 0) {
                sqlList.add(extraSql);
            }
            String[] sqlArray = com.lf.lfbase.util.TextUtils.splitTrimmed(deleteSql, "\r\n");
            com.lf.lfbase.db.UpdateUtil.executeBatch(sqlArray);
            int size = sqlList.size();
            sqlArray = new String[size];
            sqlList.toArray(sqlArray);
            for (int i = 0; i < sqlArray.length; i++) {
                com.lf.lfbase.db.UpdateUtil.executeUpdate(sqlArray[i]);
            }

            buildListScript(billtableName, listId);
            ListSqlGenerator.rebuildItemsFor(billtableName);
            updateDefaultItems(billtableName);

            String defaultWfItemsSql = "";
            String s = billtableName + "_List";
            defaultWfItemsSql = "update xt_list set default_items =(select default_items from xt_list where id='" + s + "') where id  like '" + billtableName + "_xt_wf_%'";
            com.lf.lfbase.db.UpdateUtil.executeUpdate(defaultWfItemsSql);
            ViewCacheManager.refreshAllCaches();
            if (bill.printFlag.equalsIgnoreCase("1")) {
                // 默认模版添加
                String bill_id = keyPrefix;
                String module_id = baseName + "_printBillModul";

                String content = buildPrintHtml();
                String rootPath = AppConfig.cachedPrimary;
                if (com.lf.lfbase.util.TextUtils.isBlank(rootPath)) {
                    rootPath = "D:\\projects\\jdl5\\distribute\\install\\product_template\\webapps\\ROOT\\";
                }
                String filePath = rootPath + "emadmin\\resource\\upload_print_template\\" + bill.tableName + "_default.doc";
                FileWriter writer = new FileWriter(filePath);
                writer.write(content, 0, content.length());
                writer.flush();
                writer.close();

                String docSql;

                docSql = "delete from xt_file_index where id='" + bill.tableName + "_default.doc'\r\n";
                docSql = docSql + " insert into xt_file_index (id,file_title,status,jsrq) values ('" + bill.tableName + "_default.doc','" + bill.displayName + "打印模版.doc','0','" + com.lf.lfbase.util.TextUtils.today() + "')";
                com.lf.lfbase.db.UpdateUtil.executeUpdate(docSql);

                PrintTemplateUtil.saveTemplate(bill_id, module_id, "10", content, "默认模版", "系统自动创建的默认模版", bill.tableName + "_default.doc", "admin", "", "1", "1", "1", "admin");
            }


        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private String commonJspPath = "/emadmin/jsp/common/";
    private String idColumn = "id";
    public TableDefine subBill;
    private String formHtml = "";
    private String itemHtml = "";
    private String mainHtml = "";
    private String subHtml = "";
    private String scriptHtml = "";
    private String styleHtml = "";
    private String printHtml;

    /**
     * 根据 config.dat 中的模板构建单据打印 HTML。
     */
    @SuppressWarnings("unchecked")
    private String buildPrintHtml() {
        final String br = "\r\n";
        String rootPath = AppConfig.cachedPrimary;
        if (TextUtils.isBlank(rootPath)) {
            rootPath = "D:\\projects\\jdl5\\distribute\\install\\product_template\\webapps\\ROOT\\";
        }
        String configPath = rootPath + "emadmin\\jsp\\print\\config.dat";
        String context = readFileText(configPath);
        HashMap<String, String> map = new HashMap<String, String>();
        // 首先取出代码模板的各项数据
        int indA = context.indexOf("<_template_>");
        int indB = context.indexOf("</_template_>");
        String template = context.substring(indA + 12, indB);
        map.put("template", template.trim());
        indA = context.indexOf("<_title_>");
        indB = context.indexOf("</_title_>");
        String title = context.substring(indA + 9, indB);
        map.put("title", title.trim());
        indA = context.indexOf("<_main_tr_>");
        indB = context.indexOf("</_main_tr_>");
        String mainTr = context.substring(indA + 11, indB);
        map.put("mainTR", mainTr.trim());
        indA = context.indexOf("<_main_left_td_title_>");
        indB = context.indexOf("</_main_left_td_title_>");
        String mainLeftTdTitle = context.substring(indA + 22, indB);
        map.put("mainLeftTdTitle", mainLeftTdTitle.trim());
        indA = context.indexOf("<_main_left_td_value_>");
        indB = context.indexOf("</_main_left_td_value_>");
        String mainLeftTdValue = context.substring(indA + 22, indB);
        map.put("mainLeftTdValue", mainLeftTdValue.trim());
        indA = context.indexOf("<_main_right_td_title_>");
        indB = context.indexOf("</_main_right_td_title_>");
        String mainRightTdTitle = context.substring(indA + 23, indB);
        map.put("mainRightTdTitle", mainRightTdTitle.trim());
        indA = context.indexOf("<_main_right_td_value_>");
        indB = context.indexOf("</_main_right_td_value_>");
        String mainRightTdValue = context.substring(indA + 23, indB);
        map.put("mainRightTdValue", mainRightTdValue.trim());
        indA = context.indexOf("<_main_total_line_td_>");
        indB = context.indexOf("</_main_total_line_td_>");
        String mainTotalLineTd = context.substring(indA + 22, indB);
        map.put("mainTotalLineTd", mainTotalLineTd.trim());
        indA = context.indexOf("<_foot_main_>");
        indB = context.indexOf("</_foot_main_>");
        String footMain = context.substring(indA + 13, indB);
        map.put("footMain", footMain.trim());
        indA = context.indexOf("<_foot_value_>");
        indB = context.indexOf("</_foot_value_>");
        String footValue = context.substring(indA + 14, indB);
        map.put("footValue", footValue.trim());
        indA = context.indexOf("<_sub_td_width_>");
        indB = context.indexOf("</_sub_td_width_>");
        String subTdWidth = context.substring(indA + 16, indB);
        map.put("subTdWidth", subTdWidth.trim());
        indA = context.indexOf("<_sub_td_title_>");
        indB = context.indexOf("</_sub_td_title_>");
        String subTdTitle = context.substring(indA + 16, indB);
        map.put("subTdTitle", subTdTitle.trim());
        indA = context.indexOf("<_sub_td_value_>");
        indB = context.indexOf("</_sub_td_value_>");
        String subTdValue = context.substring(indA + 16, indB);
        map.put("subTdValue", subTdValue.trim());
        indA = context.indexOf("<_sub_tr_title_>");
        indB = context.indexOf("</_sub_tr_title_>");
        String subTrTitle = context.substring(indA + 16, indB);
        map.put("subTrTitle", subTrTitle.trim());
        indA = context.indexOf("<_sub_tr_value_>");
        indB = context.indexOf("</_sub_tr_value_>");
        String subTrValue = context.substring(indA + 16, indB);
        map.put("subTrValue", subTrValue.trim());
        indA = context.indexOf("<_sub_td_sum_>");
        indB = context.indexOf("</_sub_td_sum_>");
        String subTdSum = context.substring(indA + 14, indB);
        map.put("subTdSum", subTdSum.trim());
        indA = context.indexOf("<_sub_tr_sum_>");
        indB = context.indexOf("</_sub_tr_sum_>");
        String subTrSum = context.substring(indA + 14, indB);
        map.put("subTrSum", subTrSum.trim());
        indA = context.indexOf("<_sub_td_hj_title_>");
        indB = context.indexOf("</_sub_td_hj_title_>");
        String subTdHjTitle = context.substring(indA + 19, indB);
        map.put("subTdHjTitle", subTdHjTitle.trim());
        // 获取代码模板的项目结束

        // 获取单据相关变量数据
        HashMap<String,String> model = map;
        ArrayList<TableDefine2> columns = bill.getDefaultFilterColumns();
        String tmpHtml = null; // 临时HTML
        template = (String) model.get("template");
        String noneBoder = "0"; // 打印类型为2时使用边框
        String TableBorder = "";
        String TdborderStyle = "";
        if (bill.printType.equalsIgnoreCase("2")) {
            noneBoder = "1";
            TableBorder = "border-collapse:collapse;border:none;";
            TdborderStyle = "border:solid windowtext 1.0pt;";

        }
        tmpHtml = template.replaceAll("<!--isBorder-->", noneBoder);
        tmpHtml = tmpHtml.replaceAll("<!--borderStyle-->", TableBorder);
        String titleTmp = (String) model.get("title");
        String title2 = titleTmp.replaceAll("<!--title-->", TextUtils.spaceNameEntities(PrintTemplateUtil.encodeEntities(bill.displayName),4));
        tmpHtml = tmpHtml.replaceAll("<!--titleArea-->", title2);
        //
        mainTr = (String)model.get("mainTR");
        String mainLeftTdTitleTmp = (String) model.get("mainLeftTdTitle");
        mainLeftTdTitle = mainLeftTdTitleTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);
        String mainLeftTdValueTmp = (String) model.get("mainLeftTdValue");
        mainLeftTdValue = mainLeftTdValueTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        String mainRightTdTitleTmp = (String) model.get("mainRightTdTitle");
        mainRightTdTitle = mainRightTdTitleTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);
        String mainRightTdValueTmp = (String) model.get("mainRightTdValue");
        mainRightTdValue = mainRightTdValueTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        String mainTotalLineTdTmp = (String) model.get("mainTotalLineTd");
        mainTotalLineTd = mainTotalLineTdTmp.replaceAll("<!--TdborderStyle-->",TdborderStyle);

        String lineData = "";
        String tabDiv = mainTr; // 单行HTML
        String rowHtml; // 单行处理中的临时HTML
        int total = 0;// 列数
        for (int moi = 0; moi < columns.size(); moi++) {
            TableDefine2 ev = columns.get(moi);
            TableDefine2 next = null;
            if (moi + 1 < columns.size()) {
                next = columns.get(moi + 1);
            }
            String enname = ev.label;
            enname = PrintTemplateUtil.encodeEntities(enname);
            if (next == null) {
                // 最后一列
                if (!ev.fullLine.equalsIgnoreCase("1")) {
                    if (total % 2 == 0) {
                        // 当前列是左列
                        String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->", tds);
                        rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                        String tdr = mainRightTdTitle.replaceAll(
                                "<!--right_td_title-->", "&nbsp;");
                        String tdrv = mainRightTdValue.replaceAll("\\[<!--right_td_value-->\\]", "&nbsp;");
                        rowHtml = rowHtml.replaceAll(
                                "<!--main_right_td_title-->", tdr);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdrv);
                        tabDiv = rowHtml;
                        total += 2;
                    } else {
                        // 当前列是右列
                        String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->",tds);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    }
                } else {
                    // 是总行
                    String tdt = mainTotalLineTd.replaceAll("<!--total_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;").replaceAll("<!--total_td_value-->", enname);
                    tabDiv = tabDiv.replaceAll("<!--main_total_line_td-->", tdt);
                    total += 2;
                }
            } else {
                // 当前列与下一列都不是总行
                if (!ev.fullLine.equalsIgnoreCase("1") && !next.fullLine.equalsIgnoreCase("1")) {
                    if (total % 2 == 0) {
                        // 当前列是左列
                        String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->",tds);
                        rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    } else {
                        // 当前列是右列
                        String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                        String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                        rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->", tds);
                        rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                        tabDiv = rowHtml;
                        total++;
                    }
                } else {
                    // 不是总行但下一列是总行
                    if (!ev.fullLine.equalsIgnoreCase("1") && next.fullLine.equalsIgnoreCase("1")) {
                        if (total % 2 == 0) {
                            // 当前列是左列
                            String tds = mainLeftTdTitle.replaceAll("<!--left_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                            String tdv = mainLeftTdValue.replaceAll("<!--left_td_value-->", enname);
                            rowHtml = tabDiv.replaceAll("<!--main_left_td_title-->", tds);
                            rowHtml = rowHtml.replaceAll("<!--main_left_td_value-->", tdv);
                            String tdr = mainRightTdTitle.replaceAll("<!--right_td_title-->", "&nbsp;");
                            String tdrv = mainRightTdValue.replaceAll("\\[<!--right_td_value-->\\]", "&nbsp;");
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_title-->", tdr);
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdrv);
                            tabDiv = rowHtml;
                            total += 2;
                        } else {
                            // 当前列是右列
                            String tds = mainRightTdTitle.replaceAll("<!--right_td_title-->",TextUtils.spaceNameEntities(enname, 4) + "&#65306;");
                            String tdv = mainRightTdValue.replaceAll("<!--right_td_value-->", enname);
                            rowHtml = tabDiv.replaceAll("<!--main_right_td_title-->", tds);
                            rowHtml = rowHtml.replaceAll("<!--main_right_td_value-->", tdv);
                            tabDiv = rowHtml;
                            total++;
                        }
                    } else if (ev.fullLine.equalsIgnoreCase("1")) {
                        // 是总行
                        String tdt = mainTotalLineTd.replaceAll("<!--total_td_title-->", TextUtils.spaceNameEntities(enname, 4) + "&#65306;").replaceAll("<!--total_td_value-->", enname);
                        tabDiv = tabDiv.replaceAll("<!--main_total_line_td-->", tdt);
                        total += 2;
                    }
                }
            }
            // 判断是否应该换行
            if (total % 2 == 0) {
                lineData = lineData + tabDiv + br;
                tabDiv = mainTr;
            }
        }
        //表头填写数据
        tmpHtml = tmpHtml.replaceAll("<!--mainArea-->", lineData);

        /**
         * 处理子表
         */
        BillForm form = FunctionAccessCache.getPage(bill.tableName + "_printBill");
        if (form.subAreas.length > 0) {
            String subArea = ""; // 子区域HTML
            model.get("subTdWidth");
            subTdTitle = (String) model.get("subTdTitle");
            subTdValue = (String) model.get("subTdValue");
            subTrTitle = (String) model.get("subTrTitle");
            subTrValue = (String) model.get("subTrValue");
            String subSumTr = (String)model.get("subTrSum");
            String subSumTd = (String)model.get("subTdSum");
            String subHjTitle = (String)model.get("subTdHjTitle");
            TableDefine infor = TableMetaHelper.getTableInfo(form.subAreas[0].auditFlag);
            ArrayList<TableDefine2> multitCols = infor.getDefaultFilterColumns();
            String sub_title = "";
            String sub_value = "";
            String sub_td_sum = "";
            boolean isSum = false;//是否有合计列

            String sub_col_width = PreferenceUtil.getPreferenceValue("sub_print_template_col_width");
            String subAreaName_dx = PrintTemplateUtil.getUppercaseSumColumn(infor.tableName);

            sub_title = subTdTitle.replaceAll("<!--sub_title-->", PrintTemplateUtil.encodeEntities("行号"));
            sub_title = sub_title.replace("<!--sub_td_width-->", "width:1%;") + br;

            sub_value = subTdValue.replaceAll("<!--sub_value-->", PrintTemplateUtil.encodeEntities("行号"));
            sub_value = sub_value.replaceAll("<!--is_nowrap-->", "nowrap") + br;

            // 合计行以“合计”标题开头
            sub_td_sum = subHjTitle.replace("<!--sub_sum_hj_title-->", PrintTemplateUtil.encodeEntities("合计"));
            sub_td_sum = sub_td_sum.replaceAll("<!--upper_col_span-->", "") + br;

            int capitalIndex = 0;

            for (int j = 0; j < multitCols.size(); j++) {
                TableDefine2 ei = multitCols.get(j);
                TableDefine2 nextitem = null;
                if (j < multitCols.size() - 1) {
                    nextitem = multitCols.get(j + 1);
                }
                String showName = ei.label;
                String areaName = ei.label;
                if (form.mainArea.copyColumn(ei.label) != null) {
                    areaName = infor.displayName + areaName;  //主子表同名时加子表名前缀
                }
                String sub_title_td = PrintTemplateUtil.encodeEntities(showName);
                String sub_value_td = PrintTemplateUtil.encodeEntities(areaName);

                sub_title += subTdTitle.replaceAll("<!--sub_title-->", sub_title_td);
                sub_title += br;

                if (ei.dataType.equalsIgnoreCase("2") || ei.dataType.equalsIgnoreCase("6")) {//类型为2或6时右对齐
                    sub_value += subTdValue.replaceAll("<!--sub_value-->", sub_value_td).replaceAll("3DMsoNormal", "3DMsoNormal  align=3Dright style=3D'text-align:right'").replaceAll("<!--is_nowrap-->", "nowrap");
                } else {
                    sub_value += subTdValue.replaceAll("<!--sub_value-->", sub_value_td).replaceAll("<!--is_nowrap-->", "");
                }
                sub_value += br;

                //最后一列不设宽度
                if (j == multitCols.size() - 1) {
                    sub_title = sub_title.replaceAll("<!--sub_td_width-->", "");
                } else {
                    String width = "1%"; //默认每列占比1%
                    String showwidth = TextUtils.lookupKeyValue(sub_col_width, ei.fieldName);
                    if (!TextUtils.isBlank(showwidth)) {
                        width = showwidth;
                    }
                    sub_title = sub_title.replaceAll("<!--sub_td_width-->", "width:" + width + ";");
                }

                if (ei.sumFlag.equalsIgnoreCase("1")) {  //需要合计
                    isSum = true;
                    sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "[" + sub_value_td + "(" + PrintTemplateUtil.encodeEntities("合计") + ")]").replaceAll("<!--upper_col_span-->", "");
                } else {//如果没设置合计在有大写列并且第一个设置大写合计则前面列显示大写合计
                    if (!TextUtils.isBlank(subAreaName_dx)) {
                        if (isSum == false) {
                            capitalIndex++;
                            if (nextitem != null && nextitem.sumFlag.equalsIgnoreCase("1")) {  //需要合计
                                sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", PrintTemplateUtil.encodeEntities(form.subAreas[0].uniqueTableName(subAreaName_dx).caption) + "(" + PrintTemplateUtil.encodeEntities("大写") + ")&#65306;[" + PrintTemplateUtil.encodeEntities(form.subAreas[0].uniqueTableName(subAreaName_dx).caption) + "(" + PrintTemplateUtil.encodeEntities("大写合计") + ")]").replaceAll("<!--upper_col_span-->", "colspan=3D" + capitalIndex).replaceAll("right", "left");
                            }
                        } else {
                            sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "&nbsp;").replaceAll("<!--upper_col_span-->", "");
                        }
                    } else {
                        sub_td_sum += subSumTd.replaceAll("<!--sub_sum-->", "&nbsp;").replaceAll("<!--upper_col_span-->", "");
                    }
                }
            }
            subArea = "";
            subArea += subTrTitle.replaceAll("<!--sub_td_title-->", sub_title);
            subArea += br;
            subArea += subTrValue.replaceAll("<!--sub_td_value-->", sub_value);
            subArea += br;
            if (isSum) {
                subArea += subSumTr.replaceAll("<!--sub_td_sum-->", sub_td_sum);
                subArea += br;
            } else {
                subArea += subSumTr.replaceAll("<!--sub_td_sum-->", "");
                subArea += br;
            }
            tmpHtml = tmpHtml.replaceAll("<!--subArea-->", subArea);
        }
        /*创建签字行*/
        String sj = "," + bill.footers + ",";
        if (!bill.businessFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",ywy_mc,", ",");
            sj = sj.replaceAll(",ywy_id,", ",");
            sj = sj.replaceAll(",ywbm_mc,", ",");
            sj = sj.replaceAll(",ywbm_id,", ",");
        }
        if (!bill.recordFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",lrr,", ",");
            sj = sj.replaceAll(",lrrq,", ",");
            sj = sj.replaceAll(",lrsj,", ",");
            sj = sj.replaceAll(",lrbm,", ",");
        }
        if (!bill.modifyFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",xgr,", ",");
            sj = sj.replaceAll(",xgrq,", ",");
            sj = sj.replaceAll(",xgsj,", ",");
            sj = sj.replaceAll(",xgbm,", ",");
        }
        if (!bill.auditFlag.equalsIgnoreCase("1")) {
            sj = sj.replaceAll(",shr,", ",");
            sj = sj.replaceAll(",shrq,", ",");
        }
        if (sj.startsWith(",")) {
            sj = sj.substring(1);
        }
        if (sj.endsWith(",")) {
            sj = sj.substring(0, sj.length() - 1);
        }

        //把字符串转成数组，并构建签字栏
        String footers = sj;
        if (!TextUtils.isBlank(footers)) {
            String footMain2 = (String) model.get("footMain");
            String footValue2 = (String) model.get("footValue");
            String fotTemp = "";
            String[] ss = footers.split(",");
            for (int i = 0; i < ss.length; i++) {
                String ftor = ss[i];
                String footerName = form.mainArea.uniqueTableName(ftor).caption;
                footerName = PrintTemplateUtil.encodeEntities(footerName);
                fotTemp += footValue2.replaceAll("<!--foot_td_title-->", TextUtils.spaceNameEntities(footerName, 4) + "&#65306;").replaceAll("<!--foot_td_value-->", footerName);
                fotTemp += br;
            }
            footMain2 = footMain2.replaceAll("<!--foot_value-->", fotTemp);
            tmpHtml = tmpHtml.replaceAll("<!--footArea-->", footMain2);
        }


        //替换可用项目部分
        tmpHtml = tmpHtml.replaceAll("<!--replace_items-->", form.buildFieldHelp(true));

        return tmpHtml;
    }

}

package com.lf.lfbase.bill;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.util.TextUtils;

public final class BillPrinter {
    private String jspDir = "/emadmin/jsp/common/";
    private String idKey = "id";
    public TableDefine bill;
    public TableDefine altLabels;
    private String menuId = "";
    private String baseName = "";
    private String deleteSql = "";
    private String addBillId = "";
    private String areaId = "";
    private String detailBillId = "";
    private String keyPrefix = "";
    private String mainTable = "";
    private String orderBy = "";
    private String listId = "";
    private String detailModulId = "";
    private String listModulId = "";
    private String importModulId = "";
    private String addModulId = "";
    private String deleteModulId = "";
    private String modifyModulId = "";
    private String printBillModulId = "";
    private String modifyVisible = "";
    private String exportBillModulId = "";
    private String treeModulId = "";
    private String addTreeModulId = "";
    private String billDefineModulId = "";
    private String wfDefineModulId = "";
    private String warnModulId = "";
    private String adminModulId = "";
    private String shenheModulId, qishenModulId, jizhangModulId, quxiaojizhangModulId, hezhunModulId, quxiaohezhunModulId, guanbiModulId;
    private String quxiaoguanbiModulId, jinyongModulId, qiyongModulId;
    private String listPrintModulId, exportExcelModulId, printTemplateDefineModulId;

    // Builds the xt_modul insert script; the matching delete statements are collected in deleteSql.
    private String buildSql() {
        Object db = null;
        String sql = "";

        treeModulId = baseName + "_treeModul";
        listModulId = baseName + "_listModul";
        listPrintModulId = baseName + "_listPrintModul";
        exportExcelModulId = baseName + "_listExportExcelModul";
        detailModulId = baseName + "_detailModul";
        importModulId = baseName + "_importModul";
        addModulId = baseName + "_addModul";
        deleteModulId = baseName + "_deleteModul";
        adminModulId = baseName + "_wflogModul";
        modifyModulId = baseName + "_modifyModul";
        printBillModulId = baseName + "_printBillModul";
        modifyVisible = baseName + "_printAgainBillModul";
        exportBillModulId = baseName + "_exportBillModul";

        addTreeModulId = baseName + "_addTreeModul";
        billDefineModulId = baseName + "_billDefineModul";
        wfDefineModulId = baseName + "_wfDefineModul";
        printTemplateDefineModulId = baseName + "_printTemplateDefineModul";
        Object templateHolder = null;
        warnModulId = baseName + "_warn_define_main";
        Object warnHolder = null;
        //列表
        if (!TextUtils.isBlank(listId)) {
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + listModulId + "\'" + "\r\n";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + warnModulId + "\'" + "\r\n";
            String modulName = bill.displayName;
            if (bill.displayName.indexOf("列表") < 0) modulName += "列表";
            String warnName = bill.displayName + "预警定义";
            this.jspDir = "/emadmin/jsp/common/";
            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
            }

            sql = sql + " insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx)" +
                    " values( \'" + listModulId +
                    "\',\'" + modulName +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "list.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.listId +
                    "\',\'" + "1" +
                    "\',\'" + "3" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";
            sql += " insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id," +
                    "display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + warnModulId +
                    "\',\'" + warnName +
                    "\',\'" + "" +
                    "\',\'" + "/emadmin/jsp/xtwh/warn_plate/warn_define_main.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.listId +
                    "\',\'" + "1" +
                    "\',\'" + "lbyjdy" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName + "')" + "\r\n";

            this.jspDir = "/emadmin/jsp/common/";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + listPrintModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx)" +
                    " values( \'" + listPrintModulId +
                    "\',\'" + bill.displayName + "打印" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "listprint.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.listId +
                    "\',\'" + "1" +
                    "\',\'" + "6" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

            this.jspDir = "/emadmin/jsp/common/";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + exportExcelModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx)" +
                    " values( \'" + exportExcelModulId +
                    "\',\'" + bill.displayName + "导出EXCEL" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "listexportexcel.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.listId +
                    "\',\'" + "1" +
                    "\',\'" + "7" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

        }
        this.jspDir = "/emadmin/jsp/common/";
        if (bill.isWorkflow.equals("1")) {
            this.jspDir = "/emadmin/jsp/wf/";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + adminModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + adminModulId +
                    "\',\'" + bill.displayName + "审核记录" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "workflow_log.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "shjl" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }

        if (!TextUtils.isBlank(detailBillId)) {
            this.jspDir = "/emadmin/jsp/common/";
            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
            }
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + detailModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx)" +
                    " values( \'" + detailModulId +
                    "\',\'" + bill.displayName + "详情" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "detail.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "4" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";


            this.jspDir = "/emadmin/jsp/xtwh/yw_table/bill_define.jsp";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + billDefineModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + billDefineModulId +
                    "\',\'" + "自定义设计" + bill.displayName +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "98" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            this.jspDir = "/emadmin/jsp/wf/xt_wf_define.jsp";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + wfDefineModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + wfDefineModulId +
                    "\',\'" + "多级审核定义" + bill.displayName +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "xt_wf_define" +
                    "\',\'" + "" +
                    "\',\'" + bill.tableName + "')" + "\r\n";

            this.jspDir = "/emadmin/jsp/print/print_index.jsp?type=createTemp&modul_id=" + printTemplateDefineModulId;
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + printTemplateDefineModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + printTemplateDefineModulId + "\',\'" +
                    bill.displayName + "打印/Excel导入模板\',\'" +
                    "\',\'" + this.jspDir + "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId + "\',\'" + "0" +
                    "\',\'" + "97\',\'" + "" + "\',\'" + bill.tableName + "')" + "\r\n";


        }

        //新增
        if (!TextUtils.isBlank(addBillId)) {
            this.jspDir = "/emadmin/jsp/common/";
            String parentId = this.listModulId;

            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
                parentId = this.treeModulId;
            }
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + addModulId + "\'" + "\r\n";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + importModulId + "\'" + "\r\n";
            String displayName;
            if (bill.displayName.indexOf("新增") >= 0) {
                displayName = "";
            } else {
                displayName = "新增";
            }
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name,is_bill_item_qx)" +
                    "values( \'" + addModulId +
                    "\',\'" + displayName + bill.displayName +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "add.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.addBillId +
                    "\',\'" + "0" +
                    "\',\'" + "0" +
                    "\',\'" + parentId +
                    "\',\'" + this.bill.controlFlag +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)" +
                    "values( \'" + importModulId + "\',\'" +
                    bill.displayName + "Excel导入" + "\',\'" +
                    "\',\'" + this.jspDir + "import.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.addBillId +
                    "\',\'" + "0" +
                    "\',\'" + "import" +
                    "\',\'" + parentId +
                    "\',\'" + this.bill.controlFlag + "\',\'" + bill.tableName + "')" + "\r\n";


        }

        //删除
        if (!TextUtils.isBlank(areaId)) {
            this.jspDir = "/emadmin/jsp/common/";
            String parentId = this.listModulId;

            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
                parentId = this.treeModulId;
            }
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + deleteModulId + "\'" + "\r\n";

            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)" +
                    "values( \'" + deleteModulId + "\',\'" +
                    bill.displayName + "删除" + "\',\'" +
                    "confirmDelete();" +
                    "\',\'" + this.jspDir + "delete.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "2" +
                    "\',\'" + parentId +
                    "\',\'" + this.bill.controlFlag + "\',\'" + bill.tableName + "')" + "\r\n";
        }

        //修改
        if (!TextUtils.isBlank(areaId)) {
            this.jspDir = "/emadmin/jsp/common/";
            String parentId = this.listModulId;

            if (this.getConfig() != null) {
                this.jspDir = "/emadmin/jsp/tree/";
                parentId = this.detailModulId;
            }
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + modifyModulId + "\'" + "\r\n";


            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz," +
                    "table_name,is_bill_item_qx)" +
                    "values( \'" + modifyModulId +
                    "\',\'" + bill.displayName + "修改" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "edit.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.areaId +
                    "\',\'" + "0" +
                    "\',\'" + "1" +
                    "\',\'" + parentId +
                    "\',\'" + bill.controlFlag + "\',\'" +
                    bill.tableName + "\',\'" + "1" + "')" + "\r\n";

        }
        //表单打印

        if (!TextUtils.isBlank(keyPrefix) && bill.printFlag.equalsIgnoreCase("1")) {
            this.jspDir = "/emadmin/jsp/common/";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + printBillModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name," +
                    "is_bill_item_qx)" +
                    "values( \'" + printBillModulId +
                    "\',\'" + bill.displayName + "表单打印" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "bill_print.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "(xt_bill_print_count=0 or xt_bill_print_count='''')" +
                    "\',\'" + this.keyPrefix +
                    "\',\'" + "0" +
                    "\',\'" + "6" +
                    "\',\'" + this.listModulId +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + modifyVisible + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name," +
                    "is_bill_item_qx)" +
                    "values( \'" + modifyVisible +
                    "\',\'" + bill.displayName + "表单重新打印" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "bill_print.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "xt_bill_print_count>0" +
                    "\',\'" + this.keyPrefix +
                    "\',\'" + "0" +
                    "\',\'" + "67" +
                    "\',\'" + this.listModulId +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";

            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + exportBillModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name" +
                    ",is_bill_item_qx)" +
                    "values( \'" + exportBillModulId +
                    "\',\'" + bill.displayName + "表单导出Excel" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "bill_export_excel.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.keyPrefix +
                    "\',\'" + "0" +
                    "\',\'" + "66" +
                    "\',\'" + this.listModulId +
                    "\',\'" + bill.tableName +
                    "\',\'" + "1" + "')" + "\r\n";
            //打印结束
        }


        //审核


        if (bill.auditFlag.equalsIgnoreCase("1")) {
            this.jspDir = "/emadmin/jsp/common/";
            this.shenheModulId = baseName + "_shenheModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + shenheModulId + "\'" + "\r\n";
            if (!bill.isWorkflow.equals("1")) {
                sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                        "values( \'" + shenheModulId +
                        "\',\'" + bill.displayName + "审核" +
                        "\',\'" + "" +
                        "\',\'" + this.jspDir + "shenhe.jsp" +
                        "\',\'" + "0" +
                        "\',\'" + "" +
                        "\',\'" + this.detailBillId +
                        "\',\'" + "0" +
                        "\',\'" + "9" +
                        "\',\'" + this.detailModulId +
                        "\',\'" + bill.tableName + "')" + "\r\n";
            }
            qishenModulId = baseName + "_qishenModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + qishenModulId + "\'" + "\r\n";
            if (!bill.isWorkflow.equals("1")) {
                sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                        "values( \'" + qishenModulId +
                        "\',\'" + bill.displayName + "取消审核" +
                        "\',\'" + "" +
                        "\',\'" + this.jspDir + "qishen.jsp" +
                        "\',\'" + "0" +
                        "\',\'" + "" +
                        "\',\'" + this.detailBillId +
                        "\',\'" + "0" +
                        "\',\'" + "10" +
                        "\',\'" + this.detailModulId +
                        "\',\'" + bill.tableName + "')" + "\r\n";
            }
        }

        //禁用

        if (bill.enabledControl.equalsIgnoreCase("1")) {
            this.jspDir = "/emadmin/jsp/common/";

            jinyongModulId = baseName + "_jinyongModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + jinyongModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + jinyongModulId +
                    "\',\'" + bill.displayName + "禁用" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "enable_false.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "29" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            qiyongModulId = baseName + "qiyongModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + qiyongModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + qiyongModulId +
                    "\',\'" + bill.displayName + "启用" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "enable_true.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "28" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }

        //记帐
        if (bill.accountFlag.equalsIgnoreCase("1")) {
            this.jspDir = "/emadmin/jsp/common/";
            jizhangModulId = baseName + "_jizhangModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + jizhangModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + jizhangModulId +
                    "\',\'" + bill.displayName + "记帐" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "jizhang.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "11" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            quxiaojizhangModulId = baseName + "_quxiaojizhangModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + quxiaojizhangModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + quxiaojizhangModulId +
                    "\',\'" + bill.displayName + "取消记帐" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "quxiaojizhang.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "12" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }
        //核准

        if (bill.hzFlag.equalsIgnoreCase("1")) {
            this.jspDir = "/emadmin/jsp/common/";
            hezhunModulId = baseName + "_hezhunModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + hezhunModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + hezhunModulId +
                    "\',\'" + bill.displayName + "核准" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "hezhun.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "40" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            quxiaohezhunModulId = baseName + "_quxiaohezhunModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + quxiaohezhunModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + quxiaohezhunModulId +
                    "\',\'" + bill.displayName + "取消核准" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "quxiaohezhun.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "41" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }

        //关闭

        if (bill.closeFlag.equalsIgnoreCase("1")) {
            this.jspDir = "/emadmin/jsp/common/";
            guanbiModulId = baseName + "_guanbiModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + guanbiModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + guanbiModulId +
                    "\',\'" + bill.displayName + "关闭" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "guanbi.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "42" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
            quxiaoguanbiModulId = baseName + "_quxiaoguanbiModul";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + quxiaoguanbiModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    "values( \'" + quxiaoguanbiModulId +
                    "\',\'" + bill.displayName + "取消关闭" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "quxiaoguanbi.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "43" +
                    "\',\'" + this.detailModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }


        //tree主索引

        if (this.getConfig() != null) {
            this.jspDir = "/emadmin/jsp/tree/";
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + treeModulId + "\'" + "\r\n";
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)" +
                    " values( \'" + treeModulId +
                    "\',\'" + bill.displayName + "主索引" +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir + "mainframe.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.detailBillId +
                    "\',\'" + "0" +
                    "\',\'" + "cds" +
                    "\',\'" + this.listModulId +
                    "\',\'" + bill.tableName + "')" + "\r\n";

            //加下级根节点
            deleteSql = deleteSql + "   delete  from xt_modul where id =  \'" + addTreeModulId + "\'" + "\r\n";
            String displayName2;
            if (bill.displayName.indexOf("添加下级") >= 0) {
                displayName2 = "";
            } else {
                displayName2 = "添加下级";
            }
            sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)" +
                    "values( \'" + addTreeModulId +
                    "\',\'" + bill.displayName + displayName2 +
                    "\',\'" + "" +
                    "\',\'" + this.jspDir +
                    "add.jsp" +
                    "\',\'" + "0" +
                    "\',\'" + "" +
                    "\',\'" + this.addBillId +
                    "\',\'" + "0" +
                    "\',\'" + "tjxj" +
                    "\',\'" + this.treeModulId +
                    "\',\'" + this.bill.controlFlag +
                    "\',\'" + bill.tableName + "')" + "\r\n";
        }


        sql = sql + "\r\n";
        return sql;
    }
}

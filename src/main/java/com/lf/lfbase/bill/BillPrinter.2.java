package com.lf.lfbase.bill;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.common.FormField;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefine2;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

/**
 * 根据表结构定义生成列表、模块与权限的配置脚本并执行
 */
public final class BillPrinter {

    /**
     * 列表类模块链接页面所在的目录
     */
    private String jspDir = "/emadmin/jsp/common/";

    /**
     * 主键字段名
     */
    private String idKey = "id";

    /**
     * 表结构原始数据对象
     */
    public TableDefine bill = null;

    public TableDefine altLabels = null;

    /**
     * 菜单id字符串
     */
    private String menuId = "";

    /**
     * 统计列表的基础名称，由表名加_for_count组成
     */
    private String baseName = "";

    /**
     * 需要先执行的删除sql语句
     */
    private String deleteSql = "";

    private String areaId = "";

    /**
     * 列表定义表主键值
     */
    private String listId = "";

    /**
     * 列表模块的id
     */
    private String listModulId = "";

    /**
     * 预警模块id
     */
    private String warnModulId = "";

    /**
     * 打印模块id
     */
    private String listPrintModulId;

    /**
     * 导出EXCEL模块id
     */
    private String listExportExcelModulId;

    /**
     * 为true时不生成菜单树节点
     */
    private boolean checked = false;

    /**
     * 额外的sql语句
     */
    private String extraSql = "";

    public final void generateListScript(String sql, TableDefine map, String str,
                                         boolean flag, boolean flag2) {
        TableMetaHelper.clearCache();
        ArrayList<String> list = new ArrayList<String>();

        resetState();
        checked = false;
        validateTable(sql);
        TableMetaHelper.clearCache();
        buildMenuScript(str);
        deleteSql = "";

        baseName = sql + "_for_count";
        listId = baseName + "_list";
        list.add(listSql(listId, "", ""));
        String list_sql = "";

        String scripts[] = TextUtils.splitTrimmed(keywordItemSql(listId), "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }

        String details[] = buildFilterScripts(bill, listId);
        deleteSql += details[0];//delete 语句
        list_sql = details[1];

        scripts = TextUtils.splitTrimmed(list_sql, "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }

        list_sql = buildOrderScript(listId);
        scripts = TextUtils.splitTrimmed(list_sql, "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }

        list_sql = buildListItemSql(listId);
        scripts = TextUtils.splitTrimmed(list_sql, "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }
        String moduleTypeListId = baseName + "_type_list";
        String moduleTypePrintId = baseName + "_type_print";
        String moduleTypeExportExcelId = baseName + "_type_export_excel";
        String moduleTypeWarnId = baseName + "_type_warn";

        //list_sql为创建功能模块定义的sql语句
        deleteSql += "   delete xt_modul_type where id like '" + baseName + "_type%'" + "\r\n";
        list_sql = "";
        list_sql += "insert into xt_modul_type( id ,name ,sfksq ,sfkgcd ,link_small_icon ,link_big_icon,code_order )";
        list_sql += " values ('" + moduleTypeListId + "','" + map.displayName + "','1','1','','',9999)" + "\r\n";
        list_sql += "insert into xt_modul_type( id ,name ,sfksq ,sfkgcd ,link_small_icon ,link_big_icon,code_order )";
        list_sql += " values ('" + moduleTypePrintId + "','" + map.displayName + "打印" + "','1','1','','',9999)" + "\r\n";
        list_sql += "insert into xt_modul_type( id ,name ,sfksq ,sfkgcd ,link_small_icon ,link_big_icon,code_order )";
        list_sql += " values ('" + moduleTypeExportExcelId + "','" + map.displayName + "导出Excel" + "','1','1','','',9999)" + "\r\n";
        list_sql += "insert into xt_modul_type( id ,name ,sfksq ,sfkgcd ,link_small_icon ,link_big_icon,code_order )";
        list_sql += " values ('" + moduleTypeWarnId + "','" + map.displayName + "预警定义" + "','1','1','','',9999)" + "\r\n";
        listModulId = baseName + "_listModul";

        warnModulId = baseName + "_warn_define_main";
        deleteSql += "   delete  from xt_modul where id =  '" + listModulId + "'" + "\r\n";
        deleteSql += "   delete  from xt_modul where id =  '" + warnModulId + "'" + "\r\n";
        String warnModulName = bill.displayName + "预警定义";
        list_sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx) "
                + "values( '" + listModulId + "','" + map.displayName + "','','" + jspDir + "list.jsp" + "','0','','"
                + listId + "','1','" + moduleTypeListId + "','','" + bill.tableName + "','1')" + "\r\n";

        list_sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) "
                + "values( '" + warnModulId + "','" + warnModulName + "','','/emadmin/jsp/xtwh/warn_plate/warn_define_main.jsp" + "','0','','"
                + listId + "','1','" + moduleTypeWarnId + "','','" + bill.tableName + "')" + "\r\n";
        listPrintModulId = baseName + "_listPrintModul";
        deleteSql += "   delete  from xt_modul where id =  '" + listPrintModulId + "'" + "\r\n";
        list_sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx) "
                + "values( '" + listPrintModulId + "','" + map.displayName + "打印','','" + jspDir + "listprint.jsp" + "','0','','"
                + listId + "','1','" + moduleTypePrintId + "','','" + bill.tableName + "','1')" + "\r\n";
        listExportExcelModulId = baseName + "_listExportExcelModul";
        deleteSql += "   delete  from xt_modul where id =  '" + listExportExcelModulId + "'" + "\r\n";
        list_sql += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name,is_bill_item_qx) "
                + "values( '" + listExportExcelModulId + "','" + map.displayName + "导出EXCEL','','" + jspDir + "listexportexcel.jsp" + "','0','','"
                + listId + "','1','" + moduleTypeExportExcelId + "','','" + bill.tableName + "','1')" + "\r\n";
        deleteSql += "   delete  from xt_bill_modul_define where bill_id =  '" + listId + "'" + "\r\n";
        if (listId.indexOf("_for_count_list") >= 0) {
            list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,id_table_col_name,is_depand,is_father)"
                    + "values ('" + listId + "_detailModul" + "','" + listId + "','1','" + bill.tableName + "_detailModul','','0','0','0','" + bill.tableName + "." + idKey + "','1','0')" + "\r\n";
        } else {
            list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father)"
                    + "values ('" + listId + "_detailModul" + "','" + listId + "','1','" + bill.tableName + "_detailModul','','0','0','0','1','1')" + "\r\n";
        }
        list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)"
                + "values ('" + listId + "_warn_define_main" + "','" + listId + "','1','" + warnModulId + "','预警定义','0','0','1','1','1','" + listModulId + "')" + "\r\n";
        list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)"
                + "values ('" + listId + "_listPrintModul" + "','" + listId + "','1','" + listPrintModulId + "','','0','0','1','1','1','" + listModulId + "')" + "\r\n";
        list_sql += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand,is_father,bill_modul_id)"
                + "values ('" + listId + "_listExportExcelModul" + "','" + listId + "','1','" + listExportExcelModulId + "','导出EXCEL','0','0','1','1','1','" + listModulId + "')" + "\r\n";
        deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listModulId + "' and qxz_id='admin' " + "\r\n";
        deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + warnModulId + "' and qxz_id='admin' " + "\r\n";
        list_sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName + "_admin_listModul" + "','admin','" + listModulId + "','4')" + "\r\n";
        list_sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName + "_admin_warnModul" + "','admin','" + warnModulId + "','4')" + "\r\n";
        deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listExportExcelModulId + "' and qxz_id='admin' " + "\r\n";
        list_sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName + "_admin_listExportExcelModul" + "','admin','" + listExportExcelModulId + "','4')" + "\r\n";
        deleteSql += "   delete  from xt_qxz_qx where modul_id =  '" + listPrintModulId + "' and qxz_id='admin' " + "\r\n";
        list_sql += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + baseName + "_admin_listPrintModul" + "','admin','" + listPrintModulId + "','4')" + "\r\n";
        if (!checked) {
            list_sql += "delete xt_menu_tree where id='" + menuId + AppConfig.typeCode180 + "'" + "\r\n";
            String menuName = bill.displayName;
            if (bill != null) {
                menuName = map.displayName;
            }
            list_sql += "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + AppConfig.typeCode180 + "','" + menuName + "','" + listModulId + "')";
            list_sql += "\r\n";
        }

        scripts = TextUtils.splitTrimmed(list_sql, "\r\n");
        for (int i = 0; i < scripts.length; i++) {
            list.add(scripts[i]);
        }

        /**
         * 先执行删除操作
         */
        String scripts1[] = TextUtils.splitTrimmed(deleteSql, "\r\n");
        UpdateUtil.executeBatch(scripts1);

        String listSqls[] = new String[list.size()];
        list.toArray(listSqls);
        for (int i = 0; i < listSqls.length; i++) {
            UpdateUtil.executeUpdate(listSqls[i]);
        }
        buildListConfig(sql, map.tableName, listId);
        ListSqlGenerator.rebuildItemsFor(sql);

        ViewCacheManager.refreshAllCaches();

    }

    /**
     * 重新生成表对应列表的默认显示字段
     *
     * @param tableName 表名
     */
    public static void updateDefaultItems(String tableName) {
        String sql = "select id,table_names from xt_list where id = '" + tableName + "_for_count_List'";
        String list[] = QueryUtil.query(sql);
        if (list != null && list.length > 1) {
            buildDefaultItems(tableName, list[0], TextUtils.splitTrimmed(list[1], ","));
        }
        sql = "select id,table_names from xt_list where id = '" + tableName + "_List'";
        list = QueryUtil.query(sql);
        if (list != null && list.length > 1) {
            buildDefaultItems(tableName, list[0], TextUtils.splitTrimmed(list[1], ","));
        }
    }

    /**
     * 根据list的id和表名重新生成列表的默认显示字段
     *
     * @param tableName
     * @param listId
     * @param tableNames
     */
    private static void buildDefaultItems(String tableName, String listId, String[] tableNames) {
        String columnNames = "";
        if (TextUtils.isBlank(tableName) || TextUtils.isBlank(listId) || tableNames.length <= 0) {
            return;
        }

        for (int i = 0; i < tableNames.length; i++) {
            if (tableNames[i].indexOf(tableName) >= 0) {
                String sql = "select colume_name from xt_tables_define where is_list = '1' and table_name = '" + tableNames[i] + "'  and is_hidden <> '1' ";
                if (listId.toLowerCase().indexOf("for_count_list") >= 0) {
                    if (!TextUtils.isBlank(tableNames[i]) && tableNames[i].equalsIgnoreCase(tableName)) {
                        sql = "select colume_name from xt_tables_define where is_sub_list = '1' and table_name = '" + tableNames[i] + "'  and is_hidden <> '1' and is_required_sum<>'1' ";
                    }
                    sql += " order by row_index ";
                } else {
                    sql = "select colume_name from xt_tables_define  where is_list = '1' and table_name = '" + tableNames[i] + "'  and is_hidden <> '1'  order by row_index ";
                }
                String list[] = QueryUtil.query(sql);
                for (int j = 0; j < list.length; j++) {
                    columnNames += "," + list[j];
                }
            }
        }
        String sql = "select table_col_name from xt_list_item  where list_id = '"
                + listId
                + "' and table_name = '" + tableName
                + "' "
                + " and (table_col_name in ('ywbm_id','ywy_id') "
                + " or table_col_name "
                + "in (select distinct upload_main_col_name "
                + " from xt_tables_define where upload_main_col_name <> '')) and item_title not like '%(%' "
                + "order by row_index ";

        String list[] = QueryUtil.query(sql);
        for (int i = 0; i < list.length; i++) {
            columnNames += "," + list[i];
        }
        sql = "update xt_list set default_items = '" + columnNames + "' where id = '" + listId + "'";
        UpdateUtil.executeUpdate(sql);

    }

    /**
     * 收集作为控制项的列表字段名，以逗号分隔
     *
     * @return
     */
    private String collectListColumns() {
        String script = "";

        for (int i = 0; i < bill.columns.size(); i++) {
            TableDefine2 map = (TableDefine2) bill.columns.get(i);

            if (map.qxBm.equalsIgnoreCase("1")) {
                script += "," + map.columnName;
            } else {
                if (TextUtils.isBlank(map.itemOptionSourceId) == false) {
                    if (map.itemOptionSourceId.equalsIgnoreCase("000")) {
                        script += "," + map.columnName;
                    }
                }
            }
        }
        return script;
    }

    /**
     * 收集作为控制项的人员相关字段名，以逗号分隔
     *
     * @return
     */
    private String collectEditColumns() {
        String script = "";

        for (int i = 0; i < bill.columns.size(); i++) {
            TableDefine2 map = (TableDefine2) bill.columns.get(i);

            if (map.qxRy.equalsIgnoreCase("1")) {
                script += "," + map.columnName;
            } else {
                if (TextUtils.isBlank(map.itemOptionSourceId) == false) {
                    if (map.itemOptionSourceId.equalsIgnoreCase("001") ||
                            map.itemOptionSourceId.equalsIgnoreCase("002") ||
                            map.itemOptionSourceId.equalsIgnoreCase("003")) {
                        script += "," + map.columnName;
                    }
                }
            }
        }
        return script;
    }

    /**
     * 读取调整后的bill模板内容
     *
     * @param tableName
     * @return
     */
    private static String loadBillTemplate(String tableName) {
        String sql = "select bill_template from xt_bills_after_adjust where id = '" + tableName + "'";
        String list[] = QueryUtil.query(sql);
        if (list != null && list.length > 0) {
            return list[0];
        }
        return "";
    }

    /**
     * 重复项控制追加项名称
     *
     * @param template
     * @param list
     * @param operatorType
     * @return
     */
    private String buildControlItems(ArrayList list, String template, String operatorType) {
        String temp = template;

        for (int i = 0; i < list.size(); i++) {
            TableDefine2 map = (TableDefine2) list.get(i);
            if (temp.indexOf("control_id_" + map.columnName) > 0) {

                continue;
            }

            FormField formField = new FormField(((TableDefine2) list.get(i)).columnName, TextUtils.spaceNameChars(((TableDefine2) list.get(i)).displayName, 4));

            temp += FormField.renderSpanRow(formField, i);
            if (operatorType.equalsIgnoreCase("add") ||
                    operatorType.equalsIgnoreCase("update")) {
                extraSql += " update xt_bill_area_item set is_total_line='1' where table_col_name='" + ((TableDefine2) list.get(i)).columnName + "' and area_id='" + ((TableDefine2) list.get(i)).tableName + "_" + operatorType + "' ";
            }
        }
        return temp;
    }


}

/*
 * Builds, without running it, a block of delete-then-insert SQL that registers a batch
 * cancel-audit function for one table. The block covers the batch definition in xt_batch_bill, a
 * module in xt_modul that opens the shared batch page, the admin permission in xt_qxz_qx and a
 * menu entry in xt_menu_tree. Every row id is derived from the table name or the given menu id, so
 * running the block again replaces the same rows.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import lombok.SneakyThrows;

/**
 * 生成批量取消审核的 xt_batch_bill、xt_modul、xt_qxz_qx、xt_menu_tree 语句，与 BatchSqlBuilder.buildAuditSql 相对
 */
public final class BatchCancelAuditSql {
   private static String newline = "\r\n";

   @SneakyThrows
   public static String buildBatchCancelAudit(String tableName, String menuId) {
      String sql = "";
      TableDefine template = TableMetaHelper.getTableInfo(tableName);
      // Only tables whose metadata has auditFlag "1" qualify; @SneakyThrows lets this checked
      // exception leave without a throws clause.
      if (!template.auditFlag.equalsIgnoreCase("1")) {
         throw new Exception("没有设置审核标志，不能进行批量取消审核");
      }
      String moduleType = "0";
      // The doubled quotes are needed because this filter and the update template below sit inside
      // a quoted literal of the xt_batch_bill insert; once that insert runs, the stored filter
      // reads <table>.shzt='1'.
      String where = " " + template.tableName + ".shzt=''1'' ";
      if (template.accountFlag.equalsIgnoreCase("1")) {
         where = where + " and " + template.tableName + ".jzzt<>''1'' ";
      }
      // Unlike the jzzt test, gbzt is written without a table prefix.
      if (template.closeFlag.equalsIgnoreCase("1")) {
         where = where + " and gbzt<>''1'' ";
      }
      // [table_name] stays as literal text in batch_sql_template; nothing here substitutes it.
      String active = "update [table_name] set shzt = ''0'' ,shr='''' ,shrq='''' ";
      // For table "ord" the ids are batch "ord_pqxs", module "ord_pqxsp_Modul" and permission
      // "ord_pqxsp_admin"; each delete clears the row that its insert then recreates.
      sql = sql + "delete xt_batch_bill where id = '" + tableName + "_pqxs'" + newline;
      sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('" + tableName + "_pqxs','" + tableName + "批量取消审核','" + tableName + "_List','" + template.displayName + "批量取消审核','" + active + "','" + " " + where + " ','" + tableName + "','" + moduleType + "') " + newline;
      sql = sql + "delete xt_modul where  id = '" + tableName + "_pqxsp_Modul'" + newline;
      sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('" + tableName + "_pqxsp_Modul','" + template.displayName + "批量取消审核','/emadmin/jsp/common/batch_bill.jsp','" + tableName + "_pqxs','4','" + "30','" + tableName + "')" + newline;
      sql = sql + "delete xt_qxz_qx where id = '" + tableName + "_pqxsp_admin' and qxz_id='admin' " + newline;
      sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + tableName + "_pqxsp_admin','admin','" + tableName + "_pqxsp_Modul','4')" + newline;
      sql = sql + "delete xt_menu_tree where id = '" + menuId + "' " + newline;
      sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + "','" + "批量取消审核','" + tableName + "_pqxsp_Modul')" + newline;
      return sql;
   }
}

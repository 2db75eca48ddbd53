/*
 * Builds and installs configuration SQL for batch actions on bill tables: enable, disable, audit,
 * delete, account, approve and close. Each build step reads table metadata through TableMetaHelper
 * and returns a script whose statements are joined by newline. Each script deletes and then
 * reinserts rows in xt_batch_bill, xt_modul, xt_qxz_qx and xt_menu_tree, so running it again
 * replaces those rows instead of adding copies. createBatchModules gets table names from four
 * views, builds one script per table, splits it and runs it through UpdateUtil.executeBatch, then
 * refreshes the view caches. The stored templates use doubled single quotes because they sit
 * inside string literals of the generated inserts.
 */
package com.lf.lfbase.bill;

import com.lf.lfbase.common.MenuBuilder;
import com.lf.lfbase.common.ViewCacheManager;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

public final class BatchSqlBuilder {
   /**
    * Joins statements here and is also the delimiter createBatchModules splits on, so no generated
    * statement may contain it internally, or it would be cut into two broken statements.
    */
   private static String newline = "\r\n";

   /**
    * Returns the script without running it. It throws, unchecked, when the table has no enabled
    * flag turned on.
    */
   public static String buildEnableSql(String tableName, String menuId) {
      try {
         String sql = "";
         TableDefine template = TableMetaHelper.getTableInfo(tableName);
         if (!template.enabledControl.equalsIgnoreCase("1")) {
            throw new Exception("没有设置有效标志，不能进行批量启用");
         } else {
            String moduleType = "1";
            // Inside the insert literal, each doubled quote becomes a single quote. For table
            // "orders" the stored list_filter is "  orders.enabled<>'1'   ", so only rows that are
            // not yet enabled are listed.
            String where = " " + tableName + ".enabled<>''1'' ";
            // [table_name] stays a literal placeholder in the stored template. It is filled in by
            // whatever later runs the batch bill, not here.
            String active = "update [table_name] set enabled= " + " ''1'' ";
            // Every row id comes from tableName plus a fixed suffix ("_pqy" for enabling). The
            // delete before each insert keeps reruns from failing on, or duplicating, an existing
            // id.
            sql = sql + "delete xt_batch_bill where id = '" + tableName + "_pqy'" + newline;
            sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('" + tableName + "_pqy','" + tableName + "批量启用','" + tableName + "_List','" + template.displayName + "批量启用','" + " " + active + "','" + " " + where + "  ','" + tableName + "','" + moduleType + "') " + newline;
            sql = sql + "delete xt_modul where  id = '" + tableName + "_pqyp_Modul'" + newline;
            // The module row refers back to the batch bill through display_bill_id, so both ids
            // must keep the same suffix if either one is changed.
            sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('" + tableName + "_pqyp_Modul','" + template.displayName + "批量启用','/emadmin/jsp/common/batch_bill.jsp','" + tableName + "_pqy','4','" + "31','" + tableName + "')" + newline;
            sql = sql + "delete xt_qxz_qx where id = '" + tableName + "_pqyp_admin' and qxz_id='admin' " + newline;
            // Grants the 'admin' group access to the new module. Other groups get no rows from
            // this script.
            sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + tableName + "_pqyp_admin','admin','" + tableName + "_pqyp_Modul','4')" + newline;
            // menuId comes from the caller, and any menu node with that id is dropped and pointed
            // at this module, whatever it referred to before.
            sql = sql + "delete xt_menu_tree where id = '" + menuId + "' " + newline;
            sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + "','" + "批量启用','" + tableName + "_pqyp_Modul')" + newline;
            return sql;
         }
      } catch (Throwable e) {
         // Wraps the metadata lookup and the flag check, so a failure reaches the caller as the
         // original throwable with no checked declaration.
         throw sneakyThrow(e);
      }
   }

   /**
    * Mirrors buildEnableSql with the "_pjy" suffix. It lists rows where enabled is '1' and sets
    * them to '0', with its own modul_type value.
    */
   public static String buildDisableSql(String tableName, String menuId) {
      try {
         String sql = "";
         TableDefine template = TableMetaHelper.getTableInfo(tableName);
         if (!template.enabledControl.equalsIgnoreCase("1")) {
            throw new Exception("没有设置有效标志，不能进行批量禁用");
         } else {
            String moduleType = "1";
            String where = " " + tableName + ".enabled=''1'' ";
            String active = "update [table_name] set enabled= " + " ''0'' ";
            sql = sql + "delete xt_batch_bill where id = '" + tableName + "_pjy'" + newline;
            sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('" + tableName + "_pjy','" + tableName + "批量禁用','" + tableName + "_List','" + template.displayName + "批量禁用','" + " " + active + "','" + " " + where + "  ','" + tableName + "','" + moduleType + "') " + newline;
            sql = sql + "delete xt_modul where  id = '" + tableName + "_pjyp_Modul'" + newline;
            sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('" + tableName + "_pjyp_Modul','" + template.displayName + "批量禁用','/emadmin/jsp/common/batch_bill.jsp','" + tableName + "_pjy','4','" + "39','" + tableName + "')" + newline;
            sql = sql + "delete xt_qxz_qx where id = '" + tableName + "_pjyp_admin' and qxz_id='admin' " + newline;
            sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + tableName + "_pjyp_admin','admin','" + tableName + "_pjyp_Modul','4')" + newline;
            sql = sql + "delete xt_menu_tree where id = '" + menuId + "' " + newline;
            sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + "','" + "批量禁用','" + tableName + "_pjyp_Modul')" + newline;
            return sql;
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Needs auditFlag "1". The filter starts with rows whose shzt is not '1' and is narrowed
    * further by the close and enabled flags.
    */
   public static String buildAuditSql(String tableName, String menuId) {
      try {
         String sql = "";
         TableDefine template = TableMetaHelper.getTableInfo(tableName);
         if (!template.auditFlag.equalsIgnoreCase("1")) {
            throw new Exception("没有设置审核标志，不能进行批量审核");
         } else {
            String moduleType = "0";
            String where = " " + template.tableName + ".shzt<>''1'' ";
            // The gbzt condition is added without the table prefix, unlike the shzt and enabled
            // conditions around it.
            if (template.closeFlag.equalsIgnoreCase("1")) {
               where = where + " and gbzt<>''1'' ";
            }

            // Example: with closeFlag and enabledControl both "1" on table "orders", the stored
            // filter reads " orders.shzt<>'1'  and gbzt<>'1'  and orders.enabled='1' ".
            if (template.enabledControl.equalsIgnoreCase("1")) {
               where = where + " and " + template.tableName + ".enabled=''1''";
            }

            String active = "update [table_name] set shzt = ''1'' ";
            // [userid] and [getdate] are placeholders like [table_name]. They record who audited
            // the row and when, at the time the batch runs.
            active = active + ",shr=''[userid]'' ,shrq=''[getdate]'' ";
            sql = sql + "delete xt_batch_bill where id = '" + tableName + "_ps'" + newline;
            // Here the active template is inserted without the leading space that the other
            // builders add.
            sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('" + tableName + "_ps','" + tableName + "批量审核','" + tableName + "_List','" + template.displayName + "批量审核','" + active + "','" + " " + where + " ','" + tableName + "','" + moduleType + "') " + newline;
            sql = sql + "delete xt_modul where  id = '" + tableName + "_psp_Modul'" + newline;
            sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('" + tableName + "_psp_Modul','" + template.displayName + "批量审核','/emadmin/jsp/common/batch_bill.jsp','" + tableName + "_ps','4','" + "30','" + tableName + "')" + newline;
            sql = sql + "delete xt_qxz_qx where id = '" + tableName + "_psp_admin' and qxz_id='admin' " + newline;
            sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + tableName + "_psp_admin','admin','" + tableName + "_psp_Modul','4')" + newline;
            sql = sql + "delete xt_menu_tree where id = '" + menuId + "' " + newline;
            sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + "','" + "批量审核','" + tableName + "_psp_Modul')" + newline;
            // Removes any row keyed by the list id plus the module id. This method inserts no
            // replacement row for it.
            sql = sql + "delete xt_bill_modul_define where id = '" + tableName + "_list_" + tableName + "_psp_Modul'" + newline;
            return sql;
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Has no try block and no flag precondition, so an exception from the metadata lookup
    * propagates unchanged.
    */
   public static String buildDeleteSql(String tableName, String menuId) {
      String sql = "";
      TableDefine template = TableMetaHelper.getTableInfo(tableName);
      String moduleType = "0";
      // " 1=1" lets each optional condition be appended with " and ". Example: with only auditFlag
      // "1", the filter becomes " 1=1 and T.shzt<>'1'".
      String where = " 1=1";
      if (template.auditFlag.equalsIgnoreCase("1")) {
         where = where + " and " + template.tableName + ".shzt<>''1''";
      }

      if (template.enabledControl.equalsIgnoreCase("1")) {
         where = where + " and " + template.tableName + ".enabled=''1''";
      }

      if (template.operateFlag.equalsIgnoreCase("1")) {
         where = where + " and " + template.tableName + ".czlx<>''1''";
      }

      // Deletes every listed row that passes the filter, so the conditions above are all that keep
      // audited, disabled or czlx-flagged rows out of the delete.
      String active = "delete from [table_name] ";
      sql = sql + "delete xt_batch_bill where id = '" + tableName + "_psc'" + newline;
      sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('" + tableName + "_psc','" + tableName + "批量删除','" + tableName + "_List','" + template.displayName + "批量删除','" + active + "','" + where + "','" + tableName + "','" + moduleType + "') " + newline;
      sql = sql + "delete xt_modul where  id = '" + tableName + "_pscp_Modul'" + newline;
      sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('" + tableName + "_pscp_Modul','" + template.displayName + "批量删除','/emadmin/jsp/common/batch_bill.jsp','" + tableName + "_psc','4','" + "35','" + tableName + "')" + newline;
      sql = sql + "delete xt_qxz_qx where id = '" + tableName + "_pscp_admin' and qxz_id='admin' " + newline;
      sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + tableName + "_pscp_admin','admin','" + tableName + "_pscp_Modul','4')" + newline;
      sql = sql + "delete xt_menu_tree where id = '" + menuId + "' " + newline;
      sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + "','" + "批量删除','" + tableName + "_pscp_Modul')" + newline;
      return sql;
   }

   /**
    * Runs four passes in a fixed order: audit, account, approve and close. Each pass takes its
    * table list from a view.
    */
   public static void createBatchModules() {
      try {
         String query = "select * from view_need_creat_batch_shpi_tables";
         // Each returned string is used as a table name. A null result skips the loop.
         String[] dataS = QueryUtil.query(query);

         int i;
         String tableName;
         String parentId;
         // Each table's script is executed before the next table is read. An exception stops the
         // whole method, but the scripts already executed stay applied and the caches are not
         // refreshed.
         for (i = 0; dataS != null && i < dataS.length; ++i) {
            tableName = dataS[i];
            // The list module's parent id is the prefix for the menu id. Without it no menu id can
            // be formed, so the method stops.
            parentId = MenuBuilder.getListModulParentId(tableName);
            if (TextUtils.isBlank(parentId)) {
               throw new Exception("主功能模块还没有创建，不能创建批量功能！");
            }

            // The menu id is the parent id followed by a fixed suffix per pass: 160130 audit,
            // 160140 account, 160150 approve, 160160 close.
            String sql_ = buildAuditSql(tableName, parentId + "160130");
            // Splits the script back into single statements so executeBatch receives one statement
            // per element.
            String[] sqls = TextUtils.splitTrimmed(sql_, newline);
            UpdateUtil.executeBatch(sqls);
         }

         query = "select * from view_need_creat_batch_jizhang_tables";
         dataS = QueryUtil.query(query);

         for (i = 0; dataS != null && i < dataS.length; ++i) {
            tableName = dataS[i];
            parentId = MenuBuilder.getListModulParentId(tableName);
            if (TextUtils.isBlank(parentId)) {
               throw new Exception("主功能模块还没有创建，不能创建批量功能！");
            }

            // The account pass is built inline instead of through a builder method, and it checks
            // two flags before building anything.
            String menuId = parentId + "160140";
            String sql = "";
            TableDefine template = TableMetaHelper.getTableInfo(tableName);
            if (!template.auditFlag.equalsIgnoreCase("1")) {
               throw new Exception("没有设置审核标志，不能进行批量记帐");
            }

            if (!template.accountFlag.equalsIgnoreCase("1")) {
               throw new Exception("没有设置记帐标志，不能进行批量记帐");
            }

            String moduleType = "1";
            // These column names carry no table prefix, unlike the filters buildAuditSql produces.
            String where = " shzt=''1'' and jzzt=''0'' ";
            if (template.closeFlag.equalsIgnoreCase("1")) {
               where = where + " and gbzt=''0'' ";
            }

            String active = "update [table_name] set jzzt= " + " ''1'' ";
            // Records the accounting user and date through the same placeholders the audit
            // template uses.
            active = active + ",jzr=''[userid]'' ,jzrq=''[getdate]'' ";
            sql = sql + "delete xt_batch_bill where id = '" + tableName + "_pjz'" + newline;
            sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('" + tableName + "_pjz','" + tableName + "批量记账','" + tableName + "_List','" + template.displayName + "批量记账','" + " " + active + "','" + " " + where + "  ','" + tableName + "','" + moduleType + "') " + newline;
            sql = sql + "delete xt_modul where  id = '" + tableName + "_pjzp_Modul'" + newline;
            sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('" + tableName + "_pjzp_Modul','" + template.displayName + "批量记账','/emadmin/jsp/common/batch_bill.jsp','" + tableName + "_pjz','4','" + "31','" + tableName + "')" + newline;
            sql = sql + "delete xt_qxz_qx where id = '" + tableName + "_pjzp_admin' and qxz_id='admin' " + newline;
            sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + tableName + "_pjzp_admin','admin','" + tableName + "_pjzp_Modul','4')" + newline;
            String modulId = tableName + "_pjzp_Modul";
            // Unlike the audit pass, which always replaces its menu node, this adds a menu node
            // only when none exists yet for the module, so an existing entry and its placement are
            // kept.
            if (!MenuBuilder.hasMenuForModul(modulId)) {
               sql = sql + "delete xt_menu_tree where id = '" + menuId + "' " + newline;
               sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + "','" + "批量记账','" + tableName + "_pjzp_Modul')" + newline;
            }

            String[] sqls = TextUtils.splitTrimmed(sql, newline);
            UpdateUtil.executeBatch(sqls);
         }

         query = "select * from view_need_creat_batch_hezhun_tables";
         dataS = QueryUtil.query(query);

         for (i = 0; dataS != null && i < dataS.length; ++i) {
            tableName = dataS[i];
            parentId = MenuBuilder.getListModulParentId(tableName);
            if (TextUtils.isBlank(parentId)) {
               throw new Exception("主功能模块还没有创建，不能创建批量功能！");
            }

            // Approve pass: no flag is checked here, so any table listed by the view gets the
            // module.
            String menuId = parentId + "160150";
            String sql = "";
            TableDefine template = TableMetaHelper.getTableInfo(tableName);
            String moduleType = "2";
            String where = "shzt=''1'' and hzzt=''0'' ";
            if (template.closeFlag.equalsIgnoreCase("1")) {
               where = where + " and gbzt=''0'' ";
            }

            // Only the approving user is recorded. No date placeholder is set.
            String active = "update [table_name] set hzzt= " + " ''1'' ,hzr=''[userid]''  ";
            sql = sql + "delete xt_batch_bill where id = '" + tableName + "_phz'" + newline;
            sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('" + tableName + "_phz','" + tableName + "批量核准','" + tableName + "_List','" + template.displayName + "批量核准','" + " " + active + "','" + " " + where + "  ','" + tableName + "','" + moduleType + "') " + newline;
            sql = sql + "delete xt_modul where  id = '" + tableName + "_phzp_Modul'" + newline;
            // modul_type here is the text "phz" rather than a number like the other passes use.
            sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('" + tableName + "_phzp_Modul','" + template.displayName + "批量核准','/emadmin/jsp/common/batch_bill.jsp','" + tableName + "_phz','4','" + "phz','" + tableName + "')" + newline;
            sql = sql + "delete xt_qxz_qx where id = '" + tableName + "_phzp_admin' and qxz_id='admin' " + newline;
            sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + tableName + "_phzp_admin','admin','" + tableName + "_phzp_Modul','4')" + newline;
            String modulId = tableName + "_phzp_Modul";
            if (!MenuBuilder.hasMenuForModul(modulId)) {
               sql = sql + "delete xt_menu_tree where id = '" + menuId + "' " + newline;
               sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + "','" + "批量核准','" + tableName + "_phzp_Modul')" + newline;
            }

            String[] sqls = TextUtils.splitTrimmed(sql, newline);
            UpdateUtil.executeBatch(sqls);
         }

         query = "select * from view_need_creat_batch_GuanBi_tables";
         dataS = QueryUtil.query(query);

         for (i = 0; dataS != null && i < dataS.length; ++i) {
            tableName = dataS[i];
            parentId = MenuBuilder.getListModulParentId(tableName);
            if (TextUtils.isBlank(parentId)) {
               throw new Exception("主功能模块还没有创建，不能创建批量功能！");
            }

            // Close pass: the filter lists rows whose gbzt is '0', and the template sets gbzt to
            // '1' along with the closing user.
            String menuId = parentId + "160160";
            String sql = "";
            TableDefine template = TableMetaHelper.getTableInfo(tableName);
            String moduleType = "3";
            String where = "   gbzt=''0''  ";
            String active = "update [table_name] set gbzt= " + " ''1'' ,gbr=''[userid]'' ";
            sql = sql + "delete xt_batch_bill where id = '" + tableName + "_pgb'" + newline;
            // The filter is stored without a leading space, so the text before it in the list
            // query must supply its own separator.
            sql = sql + "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('" + tableName + "_pgb','" + tableName + "批量关闭','" + tableName + "_List','" + template.displayName + "批量关闭','" + " " + active + "','" + where + "','" + tableName + "','" + moduleType + "') " + newline;
            sql = sql + "delete xt_modul where  id = '" + tableName + "_pgbp_Modul'" + newline;
            sql = sql + "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('" + tableName + "_pgbp_Modul','" + template.displayName + "批量关闭','/emadmin/jsp/common/batch_bill.jsp','" + tableName + "_pgb','4','" + "pgb','" + tableName + "')" + newline;
            sql = sql + "delete xt_qxz_qx where id = '" + tableName + "_pgbp_admin' and qxz_id='admin' " + newline;
            sql = sql + "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + tableName + "_pgbp_admin','admin','" + tableName + "_pgbp_Modul','4')" + newline;
            String modulId = tableName + "_pgbp_Modul";
            // Same menu check as the account and approve passes. A menu node that already exists
            // is left untouched.
            if (!MenuBuilder.hasMenuForModul(modulId)) {
               sql = sql + "delete xt_menu_tree where id = '" + menuId + "' " + newline;
               sql = sql + "insert into xt_menu_tree (id,name,modul_id) values('" + menuId + "','" + "批量关闭','" + tableName + "_pgbp_Modul')" + newline;
            }

            String[] sqls = TextUtils.splitTrimmed(sql, newline);
            UpdateUtil.executeBatch(sqls);
         }

         // Reached only when all four passes finish, so the caches show the new modules and menus
         // only after a full run.
         ViewCacheManager.refreshAllCaches();
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked, and erasure makes it a plain rethrow at runtime. Callers write
      // "throw sneakyThrow(e)" so the compiler treats the call as ending the method, even though
      // it never returns.
      throw (T) thrown;
   }
}

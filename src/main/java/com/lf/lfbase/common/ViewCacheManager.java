/*
 * Clears in-memory caches after table data changes. refreshTableCache trims and lowercases the
 * changed table name. A name starting with xt_ clears every cache through refreshAllCaches.
 * Otherwise only OptionSourceService is cleared, and only when the table appears in
 * xt_option_source; those table names are loaded once into tableNameCache. deleteListUserSettings
 * removes users' saved list filters, orderings, column choices and count settings for a table in
 * one batch.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.common.ListPageBuilder.FilterSchemeCache;

import java.util.ArrayList;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * 表数据变更时刷新相关缓存。
 */
public final class ViewCacheManager
{

  public static void refreshTableCache(String changedTableName)
  {
	  if (TextUtils.isBlank(changedTableName))
		  return ;
	  
	  // The table list is loaded on first use and whenever it is empty. Names are lowercased so
	  // the contains check below matches the lowercased input.
	  if (tableNameCache==null || tableNameCache.size()==0)
	  {
		  tableNameCache = new ArrayList();
		  String sql=" select distinct table_name from xt_option_source ";
		  
		  String[] tmp = QueryUtil.query(sql);
		  for (int i=0; i<tmp.length; i++)
			{
			   String tableName = tmp[i].toLowerCase();
			   tableNameCache.add(tableName);
			}
	  }
     
	  // The name is normalized before any comparison, so "XT_Foo " is treated as "xt_foo".
	  changedTableName = changedTableName.trim().toLowerCase() ;

	  if (changedTableName.indexOf("xt_")==0)
	  {
		  refreshAllCaches();
		  return ;
	  }
	  if (changedTableName.equalsIgnoreCase("xt_tables") ||
			 changedTableName.equalsIgnoreCase("xt_tables_define") )
		    TableMetaHelper.clearCache();
	  else 
	  {
		  if (tableNameCache.contains(changedTableName) )
			 OptionSourceService.clearCache();
	  }
	  
  }
  
  public static void refreshAllCaches()
  {
	  FunctionAccessCache.clearCache();
	  PopupHelper.clearCache();
	  BillCopyCache.clear();
	  CountCache.clear();
	  ListDefineCache.clearCache();
	  
	  ModulRegistry.clearCaches();
      ModulTypeRegistry.clearCache();
      OptionSourceService.clearCache();
	  TableMetaHelper.clearCache();
	  TableRelationRegistry.resetLoaded();
      TableDefineCache.clearCache();
 
	  
	  CacheHolder.clear();
	
	  MenuBuilder.reloadMenus();
	  PermissionChecker.clearCaches();
	  QxItemCache.clearCache();
	  
	  BillRelationCache.clearRelations();
	  OtherRelationRegistry.clearCache();
	  BatchBillCache.clear();
	  
	  PreferenceUtil.clearCache();
	  TimeQxCache.clearCache();
      BusinessControlValidator.clearCache();
      YwzdTemplateCache.clearCache();

	  TriggerCache.clearTriggers();
	  TreeRelationRegistry.clearRelations();
	  
	  SysNameRegistry.clearCache();
      DynamicTableCache.clear();
      
	  WarnDefineCache.clearCache();
	  WarnLevelCache.clearCache();
	  FilterSchemeCache.clearCache();
	  BillPermissionManager.clearCache();
	  
	  PromptCache.clear();

	  MenuBuilder.reloadMenus();
	  WorkflowHelper.clearDefineCache();
	 
	  // A failure in MessageServer.refresh is printed and not rethrown, so the caches cleared
	  // above stay cleared.
	  try
	  {
	     MessageServer.refresh(); 
	  } catch(Exception ex){ex.printStackTrace();}
  }
  
  
  public static void deleteListUserSettings(String tableName)
  {
	  ArrayList buffer = new ArrayList();
	  // list_id is matched by prefix on the table name.
	  buffer.add("delete from xt_list_user_filter_value where list_id like  '"+tableName+"%'");
      buffer.add("delete from xt_list_user_order_item where list_id like  '"+tableName+"%'");
      buffer.add("delete from xt_list_user_select_item where list_id like  '"+tableName+"%'");
      
      String []  tmp1= QueryUtil.query("select xt_count.id from xt_count ,xt_list where "+
    	"xt_count.list_id = xt_list.id and xt_list.table_names like '%"+tableName+"%'");
         
      // The leading literal lets each count id be appended after a comma and keeps the IN list
      // valid when no count matches.
      String tmp = "''";
      for (int i=0; tmp1!= null && i<tmp1.length; i++)
    	 tmp = tmp + ",'"+tmp1[i]+"'";
      buffer.add("delete xt_count_user where count_id in ("+tmp+")");
      
      String [] tmp2 = new String[buffer.size()];
      buffer.toArray(tmp2);
     // The four deletes run together in one executeBatch call.
     UpdateUtil.executeBatch(tmp2);
  }
  
 
  //xt_option_source中引用的表名（小写）
  private static ArrayList  tableNameCache  = null ;

}

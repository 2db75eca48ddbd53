/*
 * Caches bill table relations from view_bill_relate in a static list. It uses them to stop changes
 * to, or deletion of, a bill that other bills point to, and to find a table's bill number column.
 * Lookups reload the list on every call unless AppConfig.statusFlag is "1", in which case they
 * load only while the list is empty. loadRelations appends to the list without clearing it first.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;

public final class BillRelationCache
{
  private static ArrayList relations = new ArrayList();
  /**
   * Row width of the union query built in assertNotReferenced; loadRelations uses its own local
   * count of 6.
   */
  private static int columnCount = 4;
  
  public static void clearRelations()
  {
    relations.clear();
  }
  
  private static void loadRelations()
  {
    String sql = " select source_table,source_title,target_table,target_title,target_no_item,source_no_item from view_bill_relate ";
    
    int columnCount = 6;
    String[] values = new String[columnCount];
    String[] records = QueryUtil.query(sql);
    int recordsLength = records.length / columnCount;
    for (int i = 0; i < recordsLength; i++)
    {
      for (int j = 0; j < columnCount; j++) {
        values[j] = records[(i * columnCount + j)];
      }
      BillRelation relation = new BillRelation();
      // source_title (index 1) is not stored; detailModul names the target table's detail module.
      if (values.length >= columnCount)
      {
        relation.sourceTable = values[0];
        relation.targetTable = values[2];
        relation.targetTitle = values[3];
        relation.targetNoItem = values[4];
        relation.sourceNoItem = values[5];
        String sourceDetailModul = relation.sourceTable + "_detailModul";
        relation.detailModul = (relation.targetTable + "_detailModul");
      }
      relations.add(relation);
    }
  }
  
  public static void checkRelatedBills(BillForm billForm, String id)
  {
    if (TextUtils.isBlank(id)) {
      return;
    }
    String billTable = billForm.mainArea.tableName;
    assertNotReferenced(billTable, id);
  }
  
  /**
   * Throws when a target table of any relation whose source is billTable has a row with czbm equal
   * to billTable, cz_id equal to id and czlx 1 or 2. Each matching relation adds one select to a
   * union, returning detail module, id, target title and number column, or '' when there is no
   * number column.
   */
  public static void assertNotReferenced(String billTable, String id)
  {
    try
    {
      if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
        loadRelations();
      } else if (relations.size() == 0) {
        loadRelations();
      }
      String quotedId = (id == null) ? null : id.replace("'", "''");
      String sql = "";
      for (int i = 0; i < relations.size(); i++)
      {
        BillRelation relation = (BillRelation)relations.get(i);
        if (relation.sourceTable.equalsIgnoreCase(billTable))
        {
          if (!TextUtils.isBlank(sql)) {
            sql = sql + " union ";
          }
          String noItem = relation.targetNoItem;
          if (TextUtils.isBlank(noItem)) {
            noItem = "''";
          }
          sql = sql + " select '" + relation.detailModul + "', id,'" + 
            relation.targetTitle + "'," + noItem + " from " + 
            relation.targetTable + " " + "where " + "czbm" + " = '" + 
            relation.sourceTable + "' and " + "cz_id" + " ='" + 
            quotedId + "' and (" + "czlx" + " = '1' or " + "czlx" + 
            "='2' )";
        }
      }
      if (TextUtils.isBlank(sql)) {
        return;
      }
      String[] records;
      if ((records = QueryUtil.query(sql)) != null)
      {
        if (records.length > 0)
        {
          String message = "";
          // The message joins the title and number of each referencing bill: rows (Order, A01) and
          // (Ship, B02) give ",OrderA01,ShipB02", and substring(1) drops the leading comma.
          for (int i = 0; i < records.length / columnCount; i++) {
            message = message + "," + records[(i * columnCount + 2)] + 
              records[(i * columnCount + 3)];
          }
          message = message.substring(1);
          // The catch below takes this checked Exception and rethrows it unchecked.
          throw new Exception(
            "本单据存在相关单据：" + message + ";不能修改和删除！");
        }
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Returns the number column from the first relation that names tableName as target, or as source
   * if that same relation names it there. When a table is in several relations, list order
   * decides. A blank or unknown name gives "".
   */
  public static String findNoItemColumn(String tableName)
  {
    if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
      loadRelations();
    } else if (relations.size() == 0) {
      loadRelations();
    }
    if (!TextUtils.isBlank(tableName)) {
      for (int i = 0; i < relations.size(); i++)
      {
        BillRelation relation = (BillRelation)relations.get(i);
        if (relation.targetTable.equalsIgnoreCase(tableName)) {
          return relation.targetNoItem;
        }
        if (relation.sourceTable.equalsIgnoreCase(tableName)) {
          return relation.sourceNoItem;
        }
      }
    }
    return "";
  }
  
  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // Under erasure the cast is unchecked, so the original throwable propagates unchanged.
    throw (T)thrown;
  }
}

/*
 * Loads bill-copy rules from the xt_bill_copy table into two static maps and uses them to prefill
 * a bill form from an existing bill. loadBillCopies stores one BillCopyConfig per row under the
 * row's first column. For a rule whose source and target tables are the same, it also stores a
 * query that finds a negative source bill, keyed by the lower-cased source table list. canCopy and
 * findBillCopyByKey reload the maps on every call unless AppConfig.statusFlag is "1", in which
 * case they load only while the config map is empty. prepareCopy maps the rule's source
 * expressions onto the form's columns, queries the master and detail rows, fills the form and
 * returns its buttons and rendered HTML.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import javax.servlet.http.HttpServletRequest;

public final class BillCopyCache
{
  /**
   * Maps a module id (the trimmed first column) to its BillCopyConfig; loadBillCopies writes it
   * and findBillCopyByKey reads it.
   */
  private static CaseInsensitiveMap billCopies = new CaseInsensitiveMap();
  /**
   * Maps a lower-cased source table list to a query prefix ending in "id = ", which canCopy
   * completes with a quoted bill id.
   */
  private static CaseInsensitiveMap copyQueries = new CaseInsensitiveMap();
  
  private static void loadBillCopies()
  {
    String sql = "select * from xt_bill_copy ";
    // The query returns one flat array of values, 17 per row, so row ri, column pi is at ri*17+pi;
    // row 2, column 5 is index 39. Integer division drops any values left over after the last full
    // row.
    int paramCount = 17;
    String[] param = new String[paramCount];
    String[] records = QueryUtil.query(sql);
    int recordCount = records.length / paramCount;
    for (int ri = 0; ri < recordCount; ri++)
    {
      for (int pi = 0; pi < paramCount; pi++) {
        param[pi] = records[(ri * paramCount + pi)];
      }
      String modulId = records[(ri * paramCount)];
      BillCopyConfig copyConfig = new BillCopyConfig();
      // copyValues is the same param array reused for every row, so each row's values must go into
      // the config before the next pass overwrites it.
      String[] copyValues = param;
      if (copyValues.length >= paramCount)
      {
        copyConfig.listId = copyValues[2];
        copyConfig.sourceTables = copyValues[3];
        copyConfig.targetTables = copyValues[4];
        // Column lists are split on commas, and source and target lists pair up by position, so
        // the nth source expression fills the nth target column. Column 8 is not read.
        copyConfig.mainSourceItems = TextUtils.splitTrimmed(copyValues[5], ",");
        copyConfig.mainTargetItems = TextUtils.splitTrimmed(copyValues[6], ",");
        copyConfig.subSourceTables = copyValues[7];
        copyConfig.subSourceItems = TextUtils.splitTrimmed(copyValues[9], ",");
        copyConfig.subTargetItems = TextUtils.splitTrimmed(copyValues[10], ",");
        copyConfig.pageId = copyValues[11];
        copyConfig.defaultFilter = copyValues[12];
        copyConfig.copyLabel = copyValues[13];
        copyConfig.displayedFields = copyValues[14];
        
        copyConfig.subDisplayedFields = copyValues[15];
        copyConfig.subCondition = copyValues[16];
        
        // With more than one source table, bare column names get the first table as prefix: for
        // sources "a,b" the item "qty" becomes "a.qty", while "b.qty" and a literal such as "'x'"
        // stay as they are.
        String[] tables = TextUtils.splitTrimmed(copyConfig.sourceTables, ",");
        if ((tables != null) && (tables.length > 1))
        {
          String masterTableName = tables[0];
          for (int bi = 0; (copyConfig.mainSourceItems != null) && (bi < copyConfig.mainSourceItems.length); bi++) {
            if ((copyConfig.mainSourceItems[bi].indexOf(".") < 0) && (copyConfig.mainSourceItems[bi].indexOf("'") < 0)) {
              copyConfig.mainSourceItems[bi] = (masterTableName + "." + copyConfig.mainSourceItems[bi]);
            }
          }
        }
        // Detail items get the same prefixing, using the first detail table.
        tables = TextUtils.splitTrimmed(copyConfig.subSourceTables, ",");
        if ((tables != null) && (tables.length > 1))
        {
          String detailTableName = tables[0];
          for (int di = 0; (copyConfig.subSourceItems != null) && (di < copyConfig.subSourceItems.length); di++) {
            if ((copyConfig.subSourceItems[di].indexOf(".") < 0) && (copyConfig.subSourceItems[di].indexOf("'") < 0)) {
              copyConfig.subSourceItems[di] = (detailTableName + "." + copyConfig.subSourceItems[di]);
            }
          }
        }
      }
      // A later row with the same trimmed module id replaces the earlier config.
      billCopies.put(modulId.trim(), copyConfig);
      // copying within the same table: remember a query that finds reversed (negative) bills
      if (copyConfig.sourceTables.trim().equalsIgnoreCase(copyConfig.targetTables.trim()))
      {
        String key = copyConfig.sourceTables.trim().toLowerCase();
        // Only the first source item is checked. An item like "-1*amount" splits on "*" into "-1"
        // and "amount", which gives the query " select id from T where amount<0 and id = ".
        if (copyConfig.mainSourceItems[0].indexOf("-1*") >= 0)
        {
          String backItem = TextUtils.splitTrimmed(copyConfig.mainSourceItems[0], "*")[1];
          String subBillCheck = " select id from " + copyConfig.sourceTables + " where " + 
            backItem + 
            "<0 and id = ";
          copyQueries.put(key.trim(), subBillCheck);
        }
        else if ((copyConfig.subSourceItems != null) && (copyConfig.subSourceItems.length > 0) && (copyConfig.subSourceItems[0].indexOf("-1*") >= 0))
        {
          String backItem = TextUtils.splitTrimmed(copyConfig.subSourceItems[0], "*")[1];
          String subBillCheck = " select a.id from " + copyConfig.subSourceTables + " a ," + 
            copyConfig.sourceTables + " b where a.fid = b.id and a." + 
            backItem + 
            "<0 and b.id = ";
          copyQueries.put(key.trim(), subBillCheck);
        }
      }
    }
  }
  
  /**
   * Returns true only when the stored same-table query for modulTarget finds at least one row for
   * id; blank arguments or no stored query give false. It is synchronized on the class, as
   * findBillCopyByKey is, so the two methods never reload at the same time.
   */
  public static synchronized boolean canCopy(String modulTarget, String id)
  {
    if ((TextUtils.isBlank(modulTarget)) || (TextUtils.isBlank(id))) {
      return false;
    }
    if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
      loadBillCopies();
    } else if (billCopies.isEmpty()) {
      loadBillCopies();
    }
    String canCopyQuery = (String)copyQueries.get(modulTarget.toLowerCase().trim());
    if (TextUtils.isBlank(canCopyQuery)) {
      return false;
    }
    String[] records;
    // Single quotes in id are doubled before the id is wrapped in quotes and appended to the
    // stored prefix.
    if ((records = QueryUtil.query(canCopyQuery + "'" + id.replace("'", "''") + "'")).length > 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Once both maps are empty, the next lookup reloads them whatever statusFlag holds, because an
   * empty config map triggers a load in both branches.
   */
  public static void clear()
  {
    billCopies.clear();
    copyQueries.clear();
  }
  
  /**
   * Converts the module id to its target through ModulRegistry and looks the rule up under that
   * target.
   */
  public static BillCopyConfig getBillCopy(String modulId)
  {
    String modulTarget = ModulRegistry.getModulTargetById(modulId);
    return findBillCopyByKey(modulTarget);
  }
  
  /**
   * Returns null when no rule is stored under the trimmed key; the map lookup always replaces the
   * new BillCopyConfig created first.
   */
  public static synchronized BillCopyConfig findBillCopyByKey(String modulTarget)
  {
    if (!AppConfig.statusFlag.equalsIgnoreCase("1")) {
      loadBillCopies();
    } else if (billCopies.isEmpty()) {
      loadBillCopies();
    }
    BillCopyConfig billCopy = new BillCopyConfig();
    billCopy = (BillCopyConfig)billCopies.get(modulTarget.trim());
    return billCopy;
  }
  
  /**
   * Returns {buttons HTML, rendered form HTML}; both entries stay null when there is no rule, no
   * page for the user, or no id parameter. Any exception, checked ones included, leaves unchecked
   * through rethrow.
   */
  public static String[] prepareCopy(HttpServletRequest request)
  {
    try
    {
      String[] result = new String[2];
      String modulTarget = ModulRegistry.getModulTarget(request);
      BillCopyConfig billCopy = findBillCopyByKey(modulTarget);
      if (billCopy == null) {
        return result;
      }
      String pageId = billCopy.pageId;
      
      BillForm billForm = FunctionAccessCache.getPageForUser(pageId, request);
      if (billForm == null) {
        return result;
      }
      String billId = request.getParameter("id");
      if (TextUtils.isBlank(billId)) {
        return result;
      }
      String modulId = request.getParameter("modul_id");
      String quotedBillId = billId.replace("'", "''");

      String[][] records = new String[2][];
      String selectItems = "";
      
      // Each main-area item takes the source expression paired with its column in mainTargetItems,
      // or the literal '' when there is no match. Example: items [code, qty, memo] with targets
      // [code, qty] and sources [t.code, -1*t.qty] give select t.code,-1*t.qty,''.
      String[] fillValues = new String[billForm.mainArea.items.length];
      for (int i = 0; i < fillValues.length; i++)
      {
        int ii = TextUtils.indexOfTrimmed(billForm.mainArea.items[i].tableColName, billCopy.mainTargetItems);
        if (ii != -1) {
          fillValues[i] = billCopy.mainSourceItems[ii];
        } else {
          fillValues[i] = "''";
        }
      }
      for (int i = 0; i < fillValues.length; i++) {
        selectItems = selectItems + fillValues[i] + ",";
      }
      // Drops the trailing comma; with no items the list stays empty.
      if (!TextUtils.isBlank(selectItems)) {
        selectItems = selectItems.substring(0, selectItems.length() - 1);
      }
      String[] mainTables = TextUtils.splitTrimmed(billCopy.sourceTables, ",");
      String mainSql;
      // With several source tables, the id filter uses the first table as prefix and TableDefine
      // adds the join conditions.
      if (mainTables.length > 1)
      {
        String sql = 
          "select " + selectItems + " from " + billCopy.sourceTables + " where " + mainTables[0] + ".id='" + 
          quotedBillId + "'";
        mainSql = sql + " and " + TableDefine.buildJoinWhere(mainTables);
      }
      else
      {
        mainSql = "select " + selectItems + " from " + billCopy.sourceTables + " where id='" + quotedBillId + 
          "'";
      }
      // Pipes become commas only here, after the lists were split on commas, so an expression can
      // hold commas, for example in function arguments.
      if (mainSql.indexOf("|") >= 0) {
        mainSql = mainSql.replaceAll("\\|", ",");
      }
      records[0] = QueryUtil.query(mainSql);
      // When no master row is found, records becomes empty, so fillRecords is skipped and the form
      // renders without copied values.
      if (records[0].length <= 0)
      {
        records = new String[0][0];
      }
      else if ((!TextUtils.isBlank(billCopy.subSourceTables)) && (billForm.subAreas.length == 1))
      {
        SubBillArea subArea = billForm.subAreas[0];
        String orderItem = "";
        String orderItemCol = "";
        String orderAttr = "";
        // Only the first orderBy column is used: "seq desc, id" gives orderItem seq and orderAttr
        // desc. They take effect only if a source expression is mapped to seq.
        if (!TextUtils.isBlank(subArea.orderBy))
        {
          String[] orderCols = TextUtils.splitTrimmed(subArea.orderBy, ",");
          if ((orderCols != null) && (orderCols.length > 0))
          {
            String[] orderColParts = TextUtils.splitTrimmed(orderCols[0], " ");
            if ((orderColParts != null) && (orderColParts.length > 0))
            {
              orderItem = orderColParts[0];
              if (orderColParts.length == 2) {
                orderAttr = orderColParts[1];
              }
            }
          }
        }
        fillValues = new String[subArea.items.length];
        for (int i = 0; i < fillValues.length; i++)
        {
          int ii = TextUtils.indexOfTrimmed(subArea.items[i].tableColName, 
            billCopy.subTargetItems);
          if (ii != -1)
          {
            fillValues[i] = billCopy.subSourceItems[ii];
            if (subArea.items[i].tableColName.equalsIgnoreCase(orderItem)) {
              orderItemCol = billCopy.subSourceItems[ii];
            }
          }
          else
          {
            fillValues[i] = "''";
          }
        }
        selectItems = "";
        for (int i = 0; i < fillValues.length; i++) {
          selectItems = selectItems + fillValues[i] + ",";
        }
        if (!TextUtils.isBlank(selectItems)) {
          selectItems = selectItems.substring(0, selectItems.length() - 1);
        }
        String[] subTables = TextUtils.splitTrimmed(billCopy.subSourceTables, ",");
        // Detail rows are found through the field that links the first detail table to the first
        // master table; without that link the copy fails with an exception.
        String mainSubField = TableRelationRegistry.getSubField(mainTables[0], subTables[0]);
        if (TextUtils.isBlank(mainSubField)) {
          throw new Exception("被复制表的主子关系没有建立，请重新启用系统！");
        }
        String subSql = 
          "select " + selectItems + " from " + billCopy.subSourceTables + " where " + mainSubField + 
          "='" + quotedBillId + "'";
        if (!TextUtils.isBlank(billCopy.subCondition)) {
          subSql = subSql + " and (" + billCopy.subCondition + ")";
        }
        if (subTables.length > 1) {
          subSql = subSql + " and " + TableDefine.buildJoinWhere(subTables);
        }
        if (!TextUtils.isBlank(orderItemCol)) {
          subSql = subSql + " order by " + orderItemCol + " " + orderAttr;
        }
        if (subSql.indexOf("|") >= 0) {
          subSql = subSql.replaceAll("\\|", ",");
        }
        // records[1] stays null when no detail query runs.
        records[1] = QueryUtil.query(subSql);
      }
      if (records.length > 0) {
        billForm.fillRecords(records);
      }
      billForm.setDisplayedFields(billCopy.displayedFields);
      
      billForm.setSubAreaDisplayedFields(billCopy.subDisplayedFields);
      // A target containing "_ch_" gets no buttons and is marked with redSeal.
      if (modulTarget.indexOf("_ch_") < 0)
      {
        String buttons = billForm.describeStatusField();
        result[0] = billForm.buildButtons(request, buttons);
      }
      else
      {
        result[0] = "";
        billForm.redSeal = true;
      }
      String czbm = "";String czid = "";
      // The last items named czbm and cz_id (case-insensitive) supply the operation code and id.
      // Sub areas receive them only when both are non-blank.
      for (int i = 0; i < billForm.mainArea.items.length; i++) {
        if (billForm.mainArea.items[i].itemName.equalsIgnoreCase("czbm")) {
          czbm = billForm.mainArea.items[i].value;
        } else if (billForm.mainArea.items[i].itemName.equalsIgnoreCase("cz_id")) {
          czid = billForm.mainArea.items[i].value;
        }
      }
      if ((!TextUtils.isBlank(czbm)) && (!TextUtils.isBlank(czid))) {
        for (int i = 0; (billForm.subAreas != null) && (i < billForm.subAreas.length); i++)
        {
          billForm.subAreas[i].operationCode = czbm;
          billForm.subAreas[i].operationId = czid;
        }
      }
      result[1] = billForm.render(request);
      return result;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // Under erasure the cast to T is unchecked, so the original throwable is thrown unchanged. The
    // RuntimeException return type only lets callers write throw rethrow(...).
    throw (T)thrown;
  }
}

/*
 * Serves two purposes. addUserColumn turns request parameters into a new user column definition in
 * xt_tables_define, picking a free column name and the next row index, then clears caches and
 * reloads. Instances hold one user's saved list scheme from xt_list_user_later_scheme: the
 * three-argument constructor loads it, and saveScheme replaces it with a delete followed by an
 * insert.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.bill.TableCleaner;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.TextUtils;

import javax.servlet.http.HttpServletRequest;

public class ListUserScheme {

  public String listId;
  public String userId;
  public String templateId;
  public String defaultValue;
  public String moduleId;

  /**
   * Leaves all fields null, so saveScheme returns "" until listId and userId are set.
   */
  public ListUserScheme() {}

  /**
   * display_name is required; every is_* flag and the column type default to "1" when blank. The
   * definition is written for add_table_name, while table_name is the one passed to cleanupTable.
   */
  public static void addUserColumn(HttpServletRequest req) {
    try {
      String chr10 = " \r\n ";
      String tableName = req.getParameter("table_name");
      String addTableName = req.getParameter("add_table_name");
      String displayName = req.getParameter("display_name");
      if (TextUtils.isBlank(displayName)) {
        throw new LFException("请输入项目名称!");
      }
      String coluType = req.getParameter("colume_type");
      if (TextUtils.isBlank(coluType)) {
        coluType = "1";
      }
      String isAdd = req.getParameter("is_add");
      if (TextUtils.isBlank(isAdd)) {
        isAdd = "1";
      }
      String isUpdate = req.getParameter("is_update");
      if (TextUtils.isBlank(isUpdate)) {
        isUpdate = "1";
      }
      String isDetail = req.getParameter("is_detail");
      if (TextUtils.isBlank(isDetail)) {
        isDetail = "1";
      }
      String isPrint = req.getParameter("is_print");
      if (TextUtils.isBlank(isPrint)) {
        isPrint = "1";
      }
      String isList = req.getParameter("is_list");
      if (TextUtils.isBlank(isList)) {
        isList = "1";
      }

      String valDisplayName = displayName;
      // Existing column names are kept in a case-insensitive map, so "USER_AB" and "user_ab" count
      // as the same name.
      String[] cols = QueryUtil.query(
          "select colume_name from xt_tables_define where table_name = '" + addTableName + "'");
      CaseInsensitiveMap colNames = new CaseInsensitiveMap();
      for (int i = 0; i < cols.length; i++) {
        colNames.put(cols[i], cols[i]);
      }
      CodeConverter cc = new CodeConverter();
      // A name longer than 10 characters is cut to its first 9; for example, "user_abcdefg" (12)
      // becomes "user_abcd". A name of exactly 10 is kept.
      String valColumeName = "user_" + cc.convert(valDisplayName).toLowerCase();
      if (valColumeName.length() > 10) {
        valColumeName = valColumeName.substring(0, 9);
      }
      // append the first free numeric suffix when the column name is already taken
      if (!TextUtils.isBlank((String) colNames.get(valColumeName))) {
        // Example: if "user_abcd" and "user_abcd0" are taken, the result is "user_abcd1". The
        // suffix can take the name past 9 characters.
        int i = 0;
        while (!TextUtils.isBlank((String) colNames.get(valColumeName + String.valueOf(i)))) {
          i++;
        }
        valColumeName = valColumeName + String.valueOf(i);
      }

      String tabName;
      String columeName;
      tabName = addTableName;
      columeName = valColumeName;
      String id = tabName + columeName;
      String decimalNum = "2";
      // The new row index is 10 above the largest index among rows whose sys_item_type is empty;
      // for example, 120 gives 130, and a max that parses to 0 gives 10.
      String sql =
          "select max(row_index) from xt_tables_define where table_name = '" + tabName + "' and sys_item_type=''";
      String[] rets = QueryUtil.query(sql);
      int row = TextUtils.parseIntSafe(rets[0]);
      row = row + 10;
      String index = String.valueOf(row);
      String list_keyword_item = "1";
      String listFilter = "2";
      String length = "020";
      String total_line = "0";
      String requiredSum = "0";
      if (coluType.equals("3")) {
        length = "130";
      }
      if (coluType.equals("2") || coluType.equals("6")) {
        requiredSum = "1";
      }

      if (coluType.equals("4")) {
        length = "090";
        decimalNum = "3000";
        total_line = "1";
      }

      // Type 7 is stored as type "1", so only its length of 080 sets it apart afterwards.
      if (coluType.equals("7")) {
        coluType = "1";
        length = "080";
      }

      // The delete and the insert are sent as one batch in a single executeUpdate.
      String sql0 =
          " delete xt_tables_define where table_name = '"
              + tabName
              + "' and colume_name = '"
              + columeName
              + "' "
              + chr10;

      sql0 =
          sql0
              + "insert into xt_tables_define (id,table_name,display_name,colume_name,colume_type,decimal_num,row_index,is_add,is_update,is_detail,is_print,is_list,is_list_keyword_item,is_list_filter,bdxmlx,is_total_line,is_hidden,is_required,is_required_sum,is_unique,is_index,is_primary,is_readonly,is_qx_bm,is_qx_ry)values('"
              + id
              + "','"
              + tabName
              + "','"
              + TextUtils.escapeSingleQuote(displayName)
              + "','"
              + columeName
              + "','"
              + coluType
              + "','"
              + decimalNum
              + "','"
              + index
              + "','"
              + isAdd
              + "','"
              + isUpdate
              + "','"
              + isDetail
              + "','"
              + isPrint
              + "','"
              + isList
              + "','"
              + list_keyword_item
              + "','"
              + listFilter
              + "','"
              + length
              + "','"
              + total_line
              + "','0','0','"
              + requiredSum
              + "','0','0','0','0','0','0')"
              + chr10;

      UpdateUtil.executeUpdate(sql0);

      // These run only after the insert succeeds; a failure skips them and is rethrown unchanged
      // through sneakyThrow.
      TableMetaHelper.clearCache();
      TableCleaner.cleanupTable(tableName, true);
      Serve.reloadAll();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * The "" assignments are overwritten at once, so a null argument leaves its field null.
   */
  public ListUserScheme(
      String listId, String userId, String templateId, String defaultValue, String moduleId) {
    this.listId = "";
    this.userId = "";
    this.templateId = "";
    this.defaultValue = "";
    this.moduleId = "";
    this.listId = listId;
    this.userId = userId;
    this.templateId = templateId;
    this.defaultValue = defaultValue;
    this.moduleId = moduleId;
  }

  /**
   * Loads the row for this list, user and module; when no row matches, every field stays "".
   */
  public ListUserScheme(String listId, String userId, String modulId) {
    this.listId = "";
    this.userId = "";
    this.templateId = "";
    this.defaultValue = "";
    this.moduleId = "";
    String[] result =
        QueryUtil.query(
            "select list_id,yh_id,template_id,default_value,modul_id from xt_list_user_later_scheme  "
                + "where list_id = '"
                + listId
                + "' and yh_id = '"
                + userId
                + "' and modul_id = '"
                + modulId
                + "'");
    if (result != null && result.length > 0) {
      this.listId = result[0];
      this.userId = result[1];
      this.templateId = result[2];
      this.defaultValue = result[3];
      this.moduleId = result[3];
    }
  }

  /**
   * A sequence id is taken even when nothing is saved. If listId or userId is blank, it returns ""
   * without writing. Otherwise it deletes any row for the same list, user and module, inserts a
   * new one and returns the new id.
   */
  public String saveScheme() {
    String sql;
    String id = TextUtils.nextSequenceId();
    if (TextUtils.isBlank(listId) || TextUtils.isBlank(userId)) {
      return "";
    }
    sql =
        " delete xt_list_user_later_scheme where list_id = '"
            + listId
            + "' and yh_id = '"
            + userId
            + "' and modul_id = '"
            + moduleId
            + "' ";
    sql = sql + "\r\n";
    sql =
        sql
            + "insert xt_list_user_later_scheme (id,list_id,yh_id,template_id,default_value,modul_id) "
            + " values "
            + "("
            + "'"
            + id
            + "',"
            + "'"
            + listId
            + "',"
            + "'"
            + userId
            + "',"
            + "'"
            + templateId
            + "',"
            + "'"
            + TextUtils.escapeSingleQuote(defaultValue)
            + "',"
            + "'"
            + moduleId
            + "'"
            + ") ";
    UpdateUtil.executeUpdate(sql);
    return id;
  }

  /**
   * Rethrows any throwable unchanged and undeclared; callers write throw sneakyThrow(e) only to
   * satisfy the compiler.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

/*
 * Holds one row of a user's layout for a list filter scheme: its id, display place, hidden flag
 * and row index. loadUserFaces reads these rows for a user and list, ordered by row_index.
 * buildDeleteSql walks the registered table relations and builds cascade statements as text.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

/** 过滤视图实体类 */
public class FilterSchemeEntry {
  public FilterSchemeEntry() {
  }

  /** 创建 过滤视图实体类 */
  public FilterSchemeEntry(String schemeId, String displayPlace, String isHidden,
      String rowIndex) {
    this.schemeId = schemeId;
    this.displayPlace = displayPlace;
    this.isHidden = isHidden;
    this.rowIndex = TextUtils.parseIntSafe(rowIndex);
  }

  /** 编号 */
  public String schemeId;

  /** 位置 */
  public String displayPlace;

  /** 是否隐藏 */
  public String isHidden;

  /** 行号 */
  public int rowIndex;



  /**
   * 构建“删除”sql
   * 
   * @param itemId
   *          项目编号
   */
  public static String buildDeleteSql(String itemId, String keyField) {
    // The text starts with CRLF; for each relation whose mainTable equals itemId and whose
    // deleteFlag is "1", it adds an update setting enabled to '0' when the subtable's
    // enabledControl is "1", then a delete. keyField is inserted unquoted, so "'A1'" with subTable
    // t_sub and subField pid gives " delete from t_sub where pid='A1'". With no matching relations
    // only the CRLF is returned.
    String crlf = "\r\n";
    String strsql = crlf;
    ColumnMapping mapping[] = TableRelationRegistry.getAllRelations();
    for (int i = 0; mapping != null && i < mapping.length; i++) {
      if (!mapping[i].mainTable.equalsIgnoreCase(itemId)) {
        continue;
      }
      /** 查询级联删除的表 * */
      if (!mapping[i].deleteFlag.equalsIgnoreCase("1")) {
        continue;
      }
      /** 查询是否可以控制删除启停 * */
      TableDefine table = TableMetaHelper.getTableInfo(mapping[i].subTable);
      if (table.enabledControl.equalsIgnoreCase("1")) {
        /** 构建sql并返回，可以控制的改为启用0 * */
        strsql += " update " + mapping[i].subTable + " set enabled= '0'  where ";
        strsql += mapping[i].subField + "=" + keyField + crlf;
      }
      strsql += " delete from " + mapping[i].subTable + " where ";
      strsql += mapping[i].subField + "=" + keyField + crlf;
    }
    return strsql;
  }

  /**
   * 读取过滤方案
   */
  public static ArrayList loadUserFaces(String userId, String schemeId) {
    ArrayList faces = new ArrayList();
    // A blank user or scheme returns an empty list without querying.
    if (TextUtils.isBlank(userId) || TextUtils.isBlank(schemeId)) {
      return faces;
    }

    String sql = "select  xt_list_filter_scheme_id,display_place,is_hidden,row_index  from  xt_list_filter_scheme_user_face where yh_id = '"
        + userId + "' and list_id = '" + schemeId + "' order by row_index";

    String[] items = null;
    items = QueryUtil.query(sql);
    if (items == null) {
      return faces;
    }
    // The result is flat with four values per row; i<<2 is i*4, so row 2 reads indexes 8 to 11,
    // and an incomplete trailing group is dropped.
    for (int i = 0; i < items.length / 4; i++) {
      faces.add(new FilterSchemeEntry(items[i << 2], items[(i << 2) + 1], items[(i << 2) + 2],
          items[(i << 2) + 3]));
    }

    return faces;
  }
}

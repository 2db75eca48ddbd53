/*
 * Models one warning definition and turns it into warning results and notifications for individual
 * records. loadFromRow fills the fields from a query row, turns the filter scheme into a where
 * clause, detects kh and gys columns on the table, and sets flags to '0' when their prerequisites
 * are blank, so it must run before generateWarnResults. That method selects records through the
 * cached list definition, fills the four templates for each record, notifies recipients through
 * the nested notifier, and stores an xt_warn_result row keyed by warning id plus record id. The
 * refresh methods swap template tokens between forms, and the static finders pick a chart level.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.common.ListPageBuilder.FilterSchemeCache;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.TextUtils;

import java.util.ArrayList;

public final class WarnDefine
{
  public String id = "";
  public String tableName = "";
  public String listId = "";
  public String warnTitle = "";
  private String warnLevel = "";

  private String yAxisTitle = "";

  private String dataSourceName = "";

  private String footnote = "";

  private String footer = "";
  public String filterSchemeId = "";
  public String schemeFlag = "";

  /**
   * A channel counts as enabled only when its flag equals '1', ignoring case. loadFromRow sets the
   * flag to '0' when that channel's template is blank.
   */
  public String txEnabled = "";
  public String txSetting = "";

  public String dxEnabled = "";

  public String dxSetting = "";

  public String yjEnabled = "";

  public String yjSetting = "";

  private String columnTitles = "";

  private String txTemplate = "";

  private String dxTemplate = "";

  private String yjTitleTemplate = "";

  private String yjTemplate = "";

  public String permissionIds = "";

  public String runType = "";
  public String runCycle = "";

  public String runTime = "";

  public String runDays = "";
  public String activeFlag = "";
  /**
   * Names of list fields whose values in a result row are added as extra receivers. They are read
   * from row position 30, split on commas.
   */
  public String[] paramFields = new String[0];

  ListFilterScheme filterScheme;
  private FilterTemplate filterTemplate;
  /**
   * Set only when the scheme, its template, a non-blank default value and the list definition are
   * all found; otherwise it stays null.
   */
  private String filterWhere;
  boolean hasCustomer = false;
  boolean hasSupplier = false;

  /**
   * Reads row positions 0 to 27 and 30, so a non-empty row needs at least 31 entries or an
   * ArrayIndexOutOfBoundsException follows; positions 28 and 29 are unused. A null or empty row
   * leaves every field at its default.
   */
  public final void loadFromRow(String[] row)
  {
    if ((row == null) || (row.length == 0)) {
      return;
    }
    this.id = row[0];
    this.tableName = row[1];
    this.listId = row[2];
    this.warnTitle = row[3];
    this.warnLevel = row[4];
    this.yAxisTitle = row[5];
    this.dataSourceName = row[6];
    this.footnote = row[7];
    this.footer = row[8];
    this.filterSchemeId = row[9];
    this.schemeFlag = row[10];
    this.txEnabled = row[11];
    this.txSetting = row[12];
    this.dxEnabled = row[13];
    this.dxSetting = row[14];
    this.yjEnabled = row[15];
    this.yjSetting = row[16];
    this.columnTitles = row[17];
    this.txTemplate = row[18];
    this.dxTemplate = row[19];
    this.yjTitleTemplate = row[20];
    this.yjTemplate = row[21];
    this.permissionIds = row[22];
    this.runType = row[23];
    this.runCycle = row[24];
    this.runTime = row[25];
    this.runDays = row[26];
    this.activeFlag = row[27];

    if (!TextUtils.isBlank(row[30])) {
      this.paramFields = TextUtils.splitTrimmed(row[30], ",");
    }

    // Each step feeds the next: the scheme id gives the scheme, its templateId gives the cached
    // template, and the template filled with the scheme's default values gives filterWhere.
    if (!TextUtils.isBlank(this.filterSchemeId)) {
      this.filterScheme = ListFilterScheme.findById(this.filterSchemeId);
    }

    if ((this.filterScheme != null) && (!TextUtils.isBlank(this.filterScheme.templateId))) {
      this.filterTemplate = FilterSchemeCache.getScheme(this.filterScheme.templateId);
    }

    if ((this.filterTemplate != null) && (!TextUtils.isBlank(this.filterScheme.defaultValue))) {
      ListPageBuilder listDefine = ListDefineCache.getDefine(this.listId);
      if (listDefine != null) {
        this.filterTemplate.bindDefinitions(listDefine);
        this.filterTemplate.applyFilterValues(this.filterScheme.defaultValue);
        this.filterWhere = this.filterTemplate.buildWhereClause(null);
      }
    }

    // the table counts as having a customer/supplier column when both the name and the *_id column exist
    String[] ids = null;
    // Example: a table that defines only kh_id returns one id, so hasCustomer stays false.
    if (TextUtils.isBlank(this.tableName))
      this.hasCustomer = false;
    else if (((ids = QueryUtil.query("select id from xt_tables_define where table_name = '" + sqlText(this.tableName) + "' and (colume_name = 'kh' or colume_name = 'kh_id')")) == null) || (ids.length != 2)) {
      this.hasCustomer = false;
    }
    else {
      this.hasCustomer = true;
    }

    // The same two-row rule is applied to the gys and gys_id columns.
    if (TextUtils.isBlank(this.tableName))
      this.hasSupplier = false;
    else if (((ids = QueryUtil.query("select id from xt_tables_define where table_name = '" + sqlText(this.tableName) + "' and (colume_name = 'gys' or colume_name = 'gys_id') ")) == null) || (ids.length != 2)) {
      this.hasSupplier = false;
    }
    else {
      this.hasSupplier = true;
    }

    // Once loaded, a definition without a filter scheme has schemeFlag and activeFlag '0',
    // whatever the row held.
    if (TextUtils.isBlank(this.filterSchemeId)) {
      this.schemeFlag = "0";
      this.activeFlag = "0";
    }

    // activeFlag depends on yjTitleTemplate, while the yj channel below is switched off by a blank
    // yjTemplate.
    if ((TextUtils.isBlank(this.txTemplate)) && (TextUtils.isBlank(this.dxTemplate)) && (TextUtils.isBlank(this.yjTitleTemplate)))
      this.activeFlag = "0";
    if (TextUtils.isBlank(this.txTemplate))
      this.txEnabled = "0";
    if (TextUtils.isBlank(this.dxTemplate))
      this.dxEnabled = "0";
    if (TextUtils.isBlank(this.yjTemplate))
      this.yjEnabled = "0";
  }

  /**
   * With a blank recordId it selects every list record that has no stored result for this warning;
   * with a recordId it selects that record only, at most one row. Unless type is '4', an existing
   * result with the same id is deleted before the new insert. Any exception ends the whole run,
   * skipping the remaining rows, and is printed only in debug mode.
   */
  public final void generateWarnResults(String type, String recordId) {
    try {
      ListPageBuilder listDefine = ListDefineCache.getDefine(this.listId);
      if (listDefine == null) {
        return;
      }
      String columns = "";
      String where = "";
      String sql;

      if (!PermissionChecker.cacheEnabled)
      {
        sql = "";
      }
      else
      {
        for (int i = 0; i < listDefine.columns.size(); i++) {
          // count_row has no source column, so the constant 0 is aliased to that name. This keeps
          // one select column per list column, which the row arithmetic below relies on.
          if (((ListItem)listDefine.columns.get(i)).tableColName.equalsIgnoreCase("count_row")) {
            columns = columns + " 0 ";
            columns = columns + ((ListItem)listDefine.columns.get(i)).tableColName + " ,";
          } else {
            columns = columns + ((ListItem)listDefine.columns.get(i)).tableName + ".";
            columns = columns + ((ListItem)listDefine.columns.get(i)).tableColName + " ,";
          }
        }

        if (columns.endsWith(",")) {
          columns = columns.substring(0, 
            columns.length() - 1);
        }
        if (!TextUtils.isBlank(listDefine.defaultFilter)) {
          where = where + "   " + listDefine.defaultFilter + " and ";
        }
        if (listDefine.enabledControl.equalsIgnoreCase("1")) {
          where = where + " enabled='1' and ";
        }
        TableDefine tableDefine = TableMetaHelper.getTableInfo(listDefine.tableNames[0]);
        if (tableDefine.closeFlag.equalsIgnoreCase("1")) {
          where = where + " gbzt='0' and ";
        }
        // The stored result id is the warning id joined to the record id, as notifier.id is below,
        // so warning W1 and record 100 are compared as W1100.
        if (!TextUtils.isBlank(recordId)) {
          where = where + listDefine.tableNames[0] + ".id='" + sqlText(recordId) + "'  and ";
        }
        else {
          // only records that have no result for this warning yet
          where = where + " '" + sqlText(this.id) + "'+" + listDefine.tableNames[0] + ".id not in ( select id from xt_warn_result  where yj_id = '" + sqlText(this.id) + "' ) and ";
        }
        where = where.trim();
        // Each condition ends in ' and ', so after trim the clause ends in 'and', which is cut
        // here. The record clause is always added, so where is never empty at this point.
        if (where.endsWith("and")) {
          where = where.substring(0, 
            where.length() - 3);
        }
        String from = TableDefine.buildJoinCondition(listDefine.listModule, listDefine.tableNames);
        if (!TextUtils.isBlank(recordId)) {
          sql = "select top 1 " + columns + " from " + from + "  ";
        }
        else {
          sql = "select " + columns + " from " + from + "  ";
        }
        if (!TextUtils.isBlank(where)) {
          sql = sql + "where " + where;
        }
      }

      // Joined with and because the select built above always carries a where clause.
      if (!TextUtils.isBlank(this.filterWhere)) {
        sql = sql + " and  " + this.filterWhere;
      }

      String[] values = QueryUtil.query(sql);

      // values is flat with one entry per list column, so 12 values over 4 columns give 3 records,
      // and a partial trailing group is dropped.
      int columnCount = listDefine.columns.size();

      for (int rowIndex = 0; (values != null) && (rowIndex < values.length / columnCount); rowIndex++)
      {
        WarnNotifier2 notifier = new WarnNotifier2();

        notifier.tableName = this.tableName;
        notifier.warnTitle = this.warnTitle;
        notifier.warnLevel = this.warnLevel;

        notifier.txTemplate = WarnHelper.fillPlaceholders(this.txTemplate, listDefine, values, rowIndex);
        notifier.dxTemplate = WarnHelper.fillPlaceholders(this.dxTemplate, listDefine, values, rowIndex);
        notifier.yjTitleTemplate = WarnHelper.fillPlaceholders(this.yjTitleTemplate, listDefine, values, rowIndex);
        notifier.yjTemplate = WarnHelper.fillPlaceholders(this.yjTemplate, listDefine, values, rowIndex);
        notifier.type = type;
        notifier.bmIds = WarnHelper.getGroupFieldValues(listDefine, values, rowIndex);
        notifier.ryIds = WarnHelper.getFieldValues(listDefine, values, rowIndex);
        notifier.paramValues = WarnHelper.getValuesForFields(listDefine, values, rowIndex, this.paramFields);

        if (this.hasCustomer) {
          notifier.khId = WarnHelper.getFieldValue(listDefine, values, rowIndex, "kh_id");
        }
        if (this.hasSupplier) {
          notifier.gysId = WarnHelper.getFieldValue(listDefine, values, rowIndex, "gys_id");
        }
        notifier.ywId = WarnHelper.getFieldValue(listDefine, values, rowIndex, "id");

        notifier.ywbmId = WarnHelper.getFieldValue(listDefine, values, rowIndex, "ywbm_id");
        notifier.ywyId = WarnHelper.getFieldValue(listDefine, values, rowIndex, "ywy_id");
        notifier.ywbmMc = WarnHelper.getFieldValue(listDefine, values, rowIndex, "ywbm_mc");
        notifier.ywyMc = WarnHelper.getFieldValue(listDefine, values, rowIndex, "ywy_mc");

        notifier.yjId = this.id;
        notifier.warnDefine = this;

        // Notifications are sent before the result row is written, so a failure here skips this
        // row's insert and every later row. Permissions come from permissionIds for this table's
        // detail module.
        notifier.sendNotifications(ModulePermission.loadPermissions(this.permissionIds, 
          this.tableName + "_detailModul"));

        // This id matches the NOT IN check in the select, so a later run without recordId does not
        // pick the record again.
        notifier.id = (notifier.yjId + notifier.ywId);
        notifier.yjDate = TextUtils.today();
        notifier.yjTime = TextUtils.nowDateTime();
        String resultSql = "";

        if (!notifier.type.equalsIgnoreCase("4")) {
          resultSql = resultSql + " delete xt_warn_result where id = '" + sqlText(notifier.id) + "' \r\n";
        }
        // resultSql runs only inside this branch, so when all three templates are blank neither
        // the delete nor an insert happens for the record.
        if ((!TextUtils.isBlank(notifier.txTemplate)) || (!TextUtils.isBlank(notifier.dxTemplate)) || (!TextUtils.isBlank(notifier.yjTitleTemplate)))
        {
          resultSql = resultSql + " insert xt_warn_result (id,table_name,warn_title,warn_level,yjrq,yjsj,tx_template,dx_template,yj_title_template,yj_template,type,bmids,ryids,kh_id,gys_id,yw_id,yj_id,ywbm_mc,ywy_mc,ywbm_id,ywy_id) values('" + sqlText(notifier.id) + "','" + sqlText(notifier.tableName) + "','" + sqlText(notifier.warnTitle) + "','" + sqlText(notifier.warnLevel) + "','" + sqlText(notifier.yjDate) + "','" + sqlText(notifier.yjTime) + "','" + TextUtils.escapeSingleQuote(notifier.txTemplate) + "','" + TextUtils.escapeSingleQuote(notifier.dxTemplate) + "','" + TextUtils.escapeSingleQuote(notifier.yjTitleTemplate) + "','" + TextUtils.escapeSingleQuote(notifier.yjTemplate) + "','" + sqlText(notifier.type) + "','" + sqlText(notifier.bmIds) + "','" + sqlText(notifier.ryIds) + "','" + sqlText(notifier.khId) + "','" + sqlText(notifier.gysId) + "','" + sqlText(notifier.ywId) + "','" + sqlText(notifier.yjId) + "','" + sqlText(notifier.ywbmMc) + "','" + sqlText(notifier.ywyMc) + "','" + sqlText(notifier.ywbmId) + "','" + sqlText(notifier.ywyId) + "')";

          UpdateUtil.executeUpdate(resultSql);
          String insertedId = notifier.id;
        }
      }
    }
    catch (Exception exception) {
      if (Api.getDebugStatus())
        exception.printStackTrace();
    }
  }

  /**
   * Rewrites the four templates from [title] form to <column id> form, then stores all four in one
   * update; columnTitles is not written.
   */
  public final void refreshTemplates()
  {
    ListPageBuilder listDefine = ListDefineCache.getDefine(this.listId);

    this.txTemplate = resolveBracketTokens(this.txTemplate, listDefine);
    this.dxTemplate = resolveBracketTokens(this.dxTemplate, listDefine);
    this.yjTitleTemplate = resolveBracketTokens(this.yjTitleTemplate, listDefine);
    this.yjTemplate = resolveBracketTokens(this.yjTemplate, listDefine);

    String str = "update xt_warn_define set tx_template = '" + sqlText(this.txTemplate) + "',dx_template ='" + sqlText(this.dxTemplate) + "',yj_title_template='" + sqlText(this.yjTitleTemplate) + "',yj_template='" + sqlText(this.yjTemplate) + "' where id = '" + sqlText(this.id) + "'";

    UpdateUtil.executeUpdate(str);
  }

  private static String sqlText(Object value) {
    return TextUtils.escapeSingleQuote(String.valueOf(value));
  }

  /**
   * Does the reverse conversion to [title] form and also saves the list's current column titles in
   * xtkcythxx.
   */
  public final void refreshTemplatesWithStock() {
    ListPageBuilder listDefine = ListDefineCache.getDefine(this.listId);
    this.columnTitles = listDefine.getColumnTitles();

    this.txTemplate = resolveAngleTokens(this.txTemplate, listDefine);
    this.dxTemplate = resolveAngleTokens(this.dxTemplate, listDefine);
    this.yjTitleTemplate = resolveAngleTokens(this.yjTitleTemplate, listDefine);
    this.yjTemplate = resolveAngleTokens(this.yjTemplate, listDefine);

    String str = "update xt_warn_define set tx_template = '" + sqlText(this.txTemplate) + "',dx_template ='" + sqlText(this.dxTemplate) + "',yj_title_template='" + sqlText(this.yjTitleTemplate) + "',yj_template='" + sqlText(this.yjTemplate) + "',xtkcythxx ='" + sqlText(this.columnTitles) + "' where id = '" + sqlText(this.id) + "'";

    UpdateUtil.executeUpdate(str);
  }

  // replaces every [title] token with <column id>
  private static String resolveBracketTokens(String template, ListPageBuilder listDefine) {
    // Each pass scans from the start and rewrites the first bracket pair, stopping when no '[' or
    // no later ']' remains; an unmatched '[' and the text after it stay as they are. Example: 'Due
    // [Date]' with Date mapped to d1 becomes 'Due <d1>'.
    int start = 0;
    int end = 0;
    while (true) {
      start = template.indexOf("[");
      end = template.indexOf("]", start);
      if ((start < 0) || (end < 0))
        return template;
      String head = template.substring(0, start);
      String tail = template.substring(end + 1);
      String title = template.substring(start + 1, end);
      String columnId = listDefine.getColumnIdByTitle(title);
      template = head + "<" + columnId + ">" + tail;
    }
  }

  // replaces every <column id> token with [title]
  private static String resolveAngleTokens(String template, ListPageBuilder listDefine)
  {
    // Same loop with angle brackets: 'Due <d1>' becomes 'Due [Date]'. A '>' before the first '<'
    // is ignored because the search for it starts at the '<'.
    int start = 0;
    int end = 0;
    while (true) {
      start = template.indexOf("<");
      end = template.indexOf(">", start);
      if ((start < 0) || (end < 0)) {
        return template;
      }
      String head = template.substring(0, start);
      String tail = template.substring(end + 1);
      String columnId = template.substring(start + 1, end);
      String title = listDefine.getColumnTitleById(columnId);
      template = head + "[" + title + "]" + tail;
    }
  }

  /**
   * Only fields that are non-blank here override the level, so blank ones keep the level's own
   * settings; a null level is ignored.
   */
  private void copyTemplateFilters(ChartServlet level) {
    if (level == null) {
      return;
    }
    if (!TextUtils.isBlank(this.yAxisTitle)) {
      level.yAxisTitle = this.yAxisTitle;
    }
    if (!TextUtils.isBlank(this.dataSourceName)) {
      level.dataSourceName = this.dataSourceName;
    }
    if (!TextUtils.isBlank(this.footnote)) {
      level.footnote = this.footnote;
    }
    if (!TextUtils.isBlank(this.footer))
      level.footer = this.footer;
  }

  /**
   * Appends each definition's filterWhere with and, so sql must already end in a where clause.
   * Returns the level of the first definition whose query returns any row; if getLevel gives null
   * for it, null is returned and later definitions are not tried. A failing query is skipped and
   * the search moves on, and no match returns null.
   */
  public static ChartServlet findMatchingWarn(ArrayList<WarnDefine> warnDefines, String sql)
  {
    for (int i = 0; i < warnDefines.size(); i++) {
      WarnDefine warnDefine = (WarnDefine)warnDefines.get(i);
      try {
        String str = sql;
        if (!TextUtils.isBlank(warnDefine.filterWhere)) {
          str = str + " and " + warnDefine.filterWhere;
        }
        String[] rows = QueryUtil.query(str);
        if ((rows != null) && (rows.length > 0))
        {
          ChartServlet level = WarnLevelCache.getLevel(warnDefine.warnLevel);
          warnDefine.copyTemplateFilters(level);
          return level;
        }
      } catch (Exception exception) {
        if (Api.getDebugStatus())
          exception.printStackTrace(); 
      }
    }
    return null;
  }

  /**
   * Only schemes of type '2' are matched. The first definition whose warnTitle equals the scheme
   * title, ignoring case, supplies the level.
   */
  public static ChartServlet findByRule(ArrayList<WarnDefine> warnDefines, ListFilterScheme scheme) {
    if (!scheme.type.equalsIgnoreCase("2")) {
      return null;
    }
    for (int i = 0; i < warnDefines.size(); i++) {
      WarnDefine warnDefine = (WarnDefine)warnDefines.get(i);
      if (warnDefine.warnTitle.equalsIgnoreCase(scheme.title)) {
        ChartServlet level = WarnLevelCache.getLevel(warnDefine.warnLevel);
        warnDefine.copyTemplateFilters(level);
        return level;
      }
    }
    return null;
  }

  // 一条预警结果：写入 xt_warn_result，并向有权查看该记录的岗位人员发送提醒、短信、邮件
  static final class WarnNotifier2
  {
    String id = "";
    String tableName = "";
    String warnTitle = "";
    String warnLevel = "";
    String txTemplate = "";
    String dxTemplate = "";
    String yjTitleTemplate = "";
    String yjTemplate = "";
    String type = "";
    String bmIds = "";
    String ryIds = "";
    String paramValues = "";
    String khId = "";
    String gysId = "";
    String ywId = "";
    String ywbmId = "";
    String ywyId = "";
    String ywbmMc = "";
    String ywyMc = "";
    String yjId = "";
    String yjDate = "";
    String yjTime = "";
    WarnDefine warnDefine;

    final void sendNotifications(ArrayList permissions) throws Exception
    {
      // 接收人：有权查看该记录的用户，加上预警定义中指定人员字段里的用户
      ArrayList receivers = ModulePermission.filterPermissions(permissions, this.bmIds, this.ryIds);
      // Blank entries, and names already in receivers, are skipped when the extra recipients are
      // added.
      String[] persons = TextUtils.splitTrimmed(this.paramValues, ",");
      for (int i = 0; i < persons.length; i++) {
        if (!TextUtils.isBlank(persons[i]) && !receivers.contains(persons[i]))
          receivers.add(persons[i]);
      }
      if (receivers.size() == 0) {
        return;
      }
      // The leading empty string keeps the IN list non-empty, so receivers u1 and u2 give id in
      // ('','u1','u2').
      String idCondition = " id in (''";
      for (int i = 0; i < receivers.size(); i++) {
        idCondition = idCondition + ",'" + sqlText(receivers.get(i)) + "'";
      }
      idCondition = idCondition + ")";

      // txTemplate alerts go straight to receiver ids. dx and yj messages go to the distinct
      // non-empty numbers and addresses of enabled receivers in view_xt_yh_have_qx, with dxSetting
      // or yjSetting parsed to an int.
      if (this.warnDefine.txEnabled.equalsIgnoreCase("1")) {
        WarnNotifier.insertAlertForUsers(receivers, this.txTemplate, 3, this.tableName, this.ywId);
      }
      if (this.warnDefine.dxEnabled.equalsIgnoreCase("1")) {
        String[] mobiles = QueryUtil.query("select distinct sj from view_xt_yh_have_qx where sj<>'' and enabled='1' and " + idCondition);
        for (int i = 0; i < mobiles.length; i++) {
          WarnNotifier.queueSmsAlert(mobiles[i], this.dxTemplate, TextUtils.parseIntSafe(this.warnDefine.dxSetting));
        }
      }
      if (this.warnDefine.yjEnabled.equalsIgnoreCase("1")) {
        String[] emails = QueryUtil.query("select distinct email from view_xt_yh_have_qx where email<>'' and enabled='1' and " + idCondition);
        for (int i = 0; i < emails.length; i++) {
          WarnNotifier.queueEmailAlert(emails[i], this.yjTitleTemplate, this.yjTemplate, TextUtils.parseIntSafe(this.warnDefine.yjSetting));
        }
      }
    }
  }
}

package com.lf.lfbase.common;

/**
 * 单据复制（参照生成）定义，对应 xt_bill_copy 的一行，由 BillCopyCache 载入
 */
public final class BillCopyConfig
{
  public String listId;              // 源头列表 source_list_id
  public String sourceTables;        // 源表 source_table
  public String targetTables;        // 目标表 target_table
  public String[] mainSourceItems;   // 源字段 source_cols
  public String[] mainTargetItems;   // 目标字段 target_cols
  public String subSourceTables;     // 源子表 source_sub_table
  public String[] subSourceItems;    // 源子表字段 source_sub_cols
  public String[] subTargetItems;    // 目标子表字段 target_sub_cols
  public String pageId;              // 目标新增表单 target_bill_id
  public String defaultFilter;       // 源列表过滤条件 source_list_filter
  public String copyLabel;           // 源列表上的链接名称 source_list_link_name
  public String displayedFields;     // 主表显示字段
  public String subDisplayedFields;  // 子表显示字段
  public String subCondition;        // 子表过滤条件
}

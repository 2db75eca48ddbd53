package com.lf.lfbase.common;

/**
 * 子母表关联关系，对应 xt_table_relation 的一行
 */
public final class ColumnMapping
{
    // 主表名称
    public String mainTable;
    // 主表关联字段
    public String mainField;
    // 子表名称
    public String subTable;
    // 子表关联字段
    public String subField;
    // 关联条件
    public String relationCondition;
    // 关系显示标题
    public String relationTitle;
    // 主表向子表传递的字段
    public String[] mainItems;
    // 子表接收的字段
    public String[] subItems;
    // 删除主表记录时是否级联删除子表记录
    public String deleteFlag;
}

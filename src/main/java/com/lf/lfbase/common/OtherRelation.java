package com.lf.lfbase.common;

/**
 * 表与表之间除了子母表关联、单据与单据的自动关联以外的其它关联
 * 
 */
public final class OtherRelation
{
    /**
     * 显示按钮的标题
     */
    public String label;
    
    /**
     * 主表名称
     */
    public String mainTable;
    
    /**
     * 主表中字段名
     */
    public String keyColumn;
    
    /**
     * 值的条件设置
     */
    public String[] values;
    
    /**
     * 录入界面地址及参数
     */
    public String extraInfo;
    
    /**
     * 要显示的界面模块ID
     */
    public String detailModulName;
    
    /**
     * 含关联字段的表名称
     */
    public String[] relatedTables;


}

/*
 * Holds what the import assigned to one Excel column: its position, whether to import it, and the
 * matching table and bill item.
 */
package com.lf.lfbase.report;

import com.lf.lfbase.common.BillAreaItem;
import com.lf.lfbase.common.TableDefine;

/**
 * Excel表头列与单据项目的对应关系（导入时使用）
 */
public class ColumnMapping {
    public int index;               //Excel中的列序号
    public boolean selected;        //是否为需要导入的列
    public TableDefine table;       //所属数据表，null表示不属于本界面
    public boolean mainArea;        //是否为主表的列
    public BillAreaItem item;       //对应的单据项目
}

package com.lf.lfbase.report;

import com.lf.lfbase.common.BillAreaItem;

/**
 * 弹出字段及其依赖层次（导入时按层次更新弹出带出的字段）
 */
public class ColumnOrder {
    public BillAreaItem item;       //弹出字段
    public int level;               //依赖层次，-1 表示尚未计算，0 表示不依赖其他弹出字段
}

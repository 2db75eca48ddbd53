/*
 * Describes one filter condition of a list definition and loads all conditions of a list from
 * xt_list_filter_item. The query result is read as a flat array of 15 cells per row, in row_index
 * order. Each item whose two related-control fields are both set is marked linked.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

/**
 * list定义中的条件选项信息
 */
public final class ListFilterItem {
    public String id;
    /**列表标识*/
    public String listId;
    /**序号,短排前*/
    int rowIndex;
    /**名称*/
    public String itemName;
    /**映射表名*/
    public String tableName;
    /**映射字段名称*/
    public String colName;
    /**条件标题名称*/
    public String label;
    /**日期格式*/
    public String itemDateFormat;
    /**选项id*/
    public String optionId;
    /**弹出id*/
    public String popId;
    /**弹出项名*/
    public String itemPopupItemName;
    /**引用值序号*/
    public String itemPopupValueIndex;
    /**默认筛选条件*/
    public String defaultFilter;
    /**
     * queryItems sets neither enabled nor inputValue, so loaded items keep these initial values.
     */
    public String enabled = "1";
    public String inputValue = "";
    /**是否设置了联动控件*/
    boolean linked = false;
    /**联动控件ITEM名称*/
    public String relateSelCtlItem = "";
    /**联动控件映射值字段信息*/
    public String relateSelCtlTableCol = "";

    /**
     * 获取一个列表表单定义中的条件信息
     *
     * @param listId
     *            String
     * @return ListFilterItem[]
     */
    public static ListFilterItem[] queryItems(String listId) {
        String sql = "";
        String[] ts;

        sql = "select id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_option_id,item_popup_id,item_popup_item_name,item_popup_value_index,default_filter,relate_sel_ctl_item,relate_sel_ctl_table_col from xt_list_filter_item where list_id='" +
                listId + "' order by row_index";
        // A null result or fewer than 15 cells yields an empty array, never null.
        if ((ts = QueryUtil.query(sql)) == null || ts.length < 15) {
            return new ListFilterItem[0];
        }
        // Each row fills 15 cells in select-list order; for example, 30 cells give 2 items, read
        // at i = 0 and i = 15.
        ListFilterItem[] items = new ListFilterItem[ts.length / 15];
        for (int i = 0; i < ts.length; i += 15) {
            items[ (int) (i / 15)] = new ListFilterItem();
            items[ (int) (i / 15)].id = ts[i]; //ID
            items[ (int) (i / 15)].listId = ts[i + 1];
            // A blank row_index becomes 1000; otherwise TextUtils.parseIntSafe converts it.
            if (!TextUtils.isBlank(ts[i + 2])) {
                items[ (int) (i / 15)].rowIndex = TextUtils.parseIntSafe(ts[i + 2]);
            }
            else {
                items[ (int) (i / 15)].rowIndex = 1000;
            }
            items[ (int) (i / 15)].itemName = ts[i + 3];
            items[ (int) (i / 15)].tableName = ts[i + 4];
            items[ (int) (i / 15)].colName = ts[i + 5];
            items[ (int) (i / 15)].label = ts[i + 6];
            items[ (int) (i / 15)].itemDateFormat = ts[i + 7];
            items[ (int) (i / 15)].optionId = ts[i + 8];
            items[ (int) (i / 15)].popId = ts[i + 9];
            items[ (int) (i / 15)].itemPopupItemName = ts[i + 10];
            items[ (int) (i / 15)].itemPopupValueIndex = ts[i + 11];
            items[ (int) (i / 15)].defaultFilter = ts[i + 12];
            items[ (int) (i / 15)].relateSelCtlItem = ts[i + 13];
            items[ (int) (i / 15)].relateSelCtlTableCol = ts[i + 14];
            // linked becomes true only when the related control item and its table-column mapping
            // are both non-blank; either one alone leaves it false.
            if (!TextUtils.isBlank(ts[i + 13]) && !TextUtils.isBlank(ts[i + 14])) {
                items[ (int) (i / 15)].linked = true;
            }
        }
        return items;
    }

}

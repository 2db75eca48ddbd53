/*
 * Looks up the pop-up control row for one form area item and copies its five columns, in select
 * order, onto the public fields, returning null when no row matches.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;

public final class AreaItemPopCtrl {
	public String popCtrlId;// 弹窗控制表记录id
	public String billAreaItemId;// 表单区域项目id
	public String popCtrlFromAreaType;// 弹窗控制来源区域类型
	public String sourceField;// 弹窗控制表，来源区域项目的字段名
	public String filterColumn;// 弹窗控制表，字段名称

	// 查找弹窗控制表记录
	public static AreaItemPopCtrl findByAreaItem(BillAreaItem areaItem) {
		AreaItemPopCtrl popCtrl = null;
		String sql = "select id,bill_area_item_id,pop_ctrl__from_area_type,pop_ctrl_tb_col_name_from_area_item,pop_ctrl_tb_col_name from xt_bill_area_item_popctrl where bill_area_item_id='"
				+ String.valueOf(areaItem.itemId).replace("'", "''") + "'";
		String[] recode = QueryUtil.query(sql);
		// Only the first five values are read, so if several rows match, the first row wins.
		if (recode.length > 0) {
			popCtrl = new AreaItemPopCtrl();
			popCtrl.popCtrlId = recode[0];
			popCtrl.billAreaItemId = recode[1];
			popCtrl.popCtrlFromAreaType = recode[2];
			popCtrl.sourceField = recode[3];
			popCtrl.filterColumn = recode[4];
		}
		return popCtrl;
	}
}

package com.lf.lfbase.common;

/**
 * 时间权限的一项，对应 xt_time_qx 的一行
 */
public final class TimeQxItem {
	public String itemName = "";  // 模块id
	public String itemFlag = "";  // 不受时间限制的权限组id
	public String itemValue = ""; // 可操作的期限：day、week、month、year 或天数
	public String itemId = "";    // 受时间限制的权限组id
}

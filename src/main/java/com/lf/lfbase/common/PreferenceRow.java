/*
 * Public-field holder for one popup dynamic filter row, with no behaviour.
 */
package com.lf.lfbase.common;

/**
 * 弹出窗口的一个动态过滤条件，对应表xt_popups_dynamic_filter的一行
 */
public final class PreferenceRow {
	public String id;
	// 过滤参数名称，打开弹出窗口时按该名称从请求中取值
	public String paramName;
	public String description;
	public String value;
	public String flag;
}

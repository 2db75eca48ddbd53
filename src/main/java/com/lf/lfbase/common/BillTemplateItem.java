/*
 * Holds one print-template item as plain public string fields: its template and area, its title
 * and order, its styling values, and a print flag.
 */
package com.lf.lfbase.common;

// 打印模板项目，对应 xt_bills_template_item 的一行
public final class BillTemplateItem {
	public String templateId;// 模板id
	public String itemName;// 项目名称
	public String itemTitle;// 打印标题
	public String itemOrder;// 顺序
	public String area;// 区域：title,head,main,sub,foot
	public String fontFamily;
	public String fontSize;
	public String fontWeight;
	public String letterSpacing;
	public String paddingLeft;
	public String paddingRight;
	public String lineHeight;
	public String color;
	public String width;
	public String whiteSpace;
	public String isPrint;// 1:打印
}

/*
 * Builds HTML table rows that show form fields as a caption cell followed by a text input cell, in
 * a screen layout and a print layout. Each render method takes one or two FormField instances and
 * chooses CSS classes, from AppConfig by row parity on screen or from a class-name suffix for
 * print. It then concatenates the cells. A null field yields blank cells with the same classes, so
 * the column count does not change. Every piece of field text is passed through escapeHtml before
 * it is inserted.
 */
package com.lf.lfbase.common;

/**
 * Pairs a control id with its value; both fields are public and are read directly by the static
 * renderers below.
 */
public class FormField {
	public String controlId;
	public String value;

    public FormField() {

    }

	public FormField(String pControlId,String pValue){
		controlId = pControlId;
		value = pValue;
	}

	/**
	 * 生成4列表格行
	 * @param pFormField1
	 * @param pFormField2
	 * @param pIndex
	 */
	public static String renderRowPair(FormField pFormField1,FormField pFormField2,int pIndex){
		// CRLF is empty here, so the returned row comes out as a single line with no breaks.
		String CRLF = "";
		String tHtmlString = "";

		tHtmlString += CRLF+"<tr>";

		String tFitstColClass = "";
		String tSecondColClass = "";
		if(pIndex % 2 == 0){
			tFitstColClass = AppConfig.billTdCell00;
			tSecondColClass = AppConfig.billTdCell01;
		}else{
			tFitstColClass = AppConfig.billTdCell10;
			tSecondColClass = AppConfig.billTdCell11;
		}

		if(pFormField1!=null){
			tHtmlString += CRLF+"<td  class=\"" + tFitstColClass + "\" width=\"20%\" align=\"right\">" + escapeHtml(pFormField1.value) + ":</td>";
			// Only the first field's value cell gets an id ("td_" plus the control id); the second
			// field's cell below has none.
			tHtmlString += CRLF+"<td  class=\"" + tSecondColClass + "\" width=\"30%\" align=\"left\" id=\"td_"+ escapeHtml(pFormField1.controlId) +"\">";
			// The input is submitted as "control_id_" plus the control id, with the field's value
			// as its initial text.
			tHtmlString += "<input type=\"text\" name=\"control_id_" + escapeHtml(pFormField1.controlId) + "\"  value=\"" + escapeHtml(pFormField1.value) + "\">"+ "</td>";
		}else{
			// Blank cells for a null field keep the row at four columns, matching rows that have
			// both fields.
			tHtmlString += CRLF+"<td  class=\"" + tFitstColClass + "\" >&nbsp;</td>";
			tHtmlString += CRLF+"<td  class=\"" + tSecondColClass + "\" >&nbsp;</td>";
		}

		if(pFormField2!=null){
			tHtmlString += CRLF+"<td  class=\"" + tFitstColClass + "\" width=\"20%\" align=\"right\">" + escapeHtml(pFormField2.value) + ":</td>";
			tHtmlString += CRLF+"<td  class=\"" + tSecondColClass + "\" width=\"30%\" align=\"left\">";
			tHtmlString += "<input type=\"text\" name=\"control_id_" + escapeHtml(pFormField2.controlId) + "\"  value=\"" + escapeHtml(pFormField2.value) + "\">"+ "</td>";
		}else{
			tHtmlString += CRLF+"<td  class=\"" + tFitstColClass + "\" >&nbsp;</td>";
			tHtmlString += CRLF+"<td  class=\"" + tSecondColClass + "\" >&nbsp;</td>";
		}
		tHtmlString += "</tr>"+CRLF;

		return tHtmlString;
	}

	/**
	 * 生成合并2列表格行（一个标题，一个值(colspan))
	 * @param pFormField
	 * @param pIndex
	 */
	public static String renderSpanRow(FormField pFormField,int pIndex){
		String CRLF = "";
		String tHtmlString = "";

		tHtmlString += CRLF+"<tr>";

		String tFitstColClass = "";
		String tSecondColClass = "";
		if(pIndex % 2 == 0){
			tFitstColClass = AppConfig.billTdCell00;
			tSecondColClass = AppConfig.billTdCell01;
		}else{
			tFitstColClass = AppConfig.billTdCell10;
			tSecondColClass = AppConfig.billTdCell11;
		}

		if(pFormField!=null){
			tHtmlString += CRLF+"<td  class=\"" + tFitstColClass + "\" width=\"20%\" align=\"right\">" + escapeHtml(pFormField.value) + ":</td>";
			tHtmlString += CRLF+"<td  class=\"" + tSecondColClass + "\"  align=\"left\"  colspan=\"3\"  >";
			tHtmlString += "<input type=\"text\" name=\"control_id_" + escapeHtml(pFormField.controlId) + "\"  value=\"" + escapeHtml(pFormField.value) + "\">"+ "</td>";
		}else{
			tHtmlString += CRLF+"<td  class=\"" + tFitstColClass + "\" >&nbsp;</td>";
			tHtmlString += CRLF+"<td class=\"" + tSecondColClass + "\"colspan=\"3\" >&nbsp;</td>";
		}
		tHtmlString += "</tr>";

		return tHtmlString;
	}

	/**
	 * 生成4列表格行（打印用）
	 * @param pFormField1
	 * @param pFormField2
	 * @param pIndex
	 */
	public static String renderPrintRowPair(FormField pFormField1,FormField pFormField2,String pIndex){
		String CRLF = " \r\n ";
		String tHtmlString = "";

		tHtmlString += "<tr>";

		String tFitstColClass = "x_bill_print_body_title_td_" + pIndex;
		String tSecondColClass = "x_bill_print_body_value_td_" + pIndex;
		if(pFormField1!=null){
			tHtmlString += "<td  class=\"" + tFitstColClass + "\" >" + escapeHtml(pFormField1.value) + ":</td>"+CRLF;
			tHtmlString += "<td  class=\"" + tSecondColClass + "\" >";
			tHtmlString += "<input type=\"text\" name=\"control_id_" + escapeHtml(pFormField1.controlId) + "\"  value=\"" + escapeHtml(pFormField1.value) + "\">"+ "</td>";
		}else{
			tHtmlString += "<td  class=\"" + tFitstColClass + "\" >&nbsp;</td>"+CRLF;
			tHtmlString += "<td  class=\"" + tSecondColClass + "\" >&nbsp;</td>";
		}

		if(pFormField2!=null){
			tHtmlString += "<td  class=\"" + tFitstColClass + "\" >" + escapeHtml(pFormField2.value) + ":</td>"+CRLF;
			tHtmlString += "<td  class=\"" + tSecondColClass + "\" >";
			tHtmlString += "<input type=\"text\" name=\"control_id_" + escapeHtml(pFormField2.controlId) + "\"  value=\"" + escapeHtml(pFormField2.value) + "\">"+ "</td>";
		}else{
			tHtmlString += "<td  class=\"" + tFitstColClass + "\" >&nbsp;</td>"+CRLF;
			tHtmlString += "<td  class=\"" + tSecondColClass + "\" >&nbsp;</td>";
		}
		tHtmlString += "</tr>";

		return tHtmlString;
	}

	/**
	 * 生成合并2列表格行（一个标题，一个值(colspan))（打印用）
	 * @param pFormField
	 * @param pIndex
	 */
	public static String renderPrintSpanRow(FormField pFormField,String pIndex){
		String CRLF = " \r\n ";
		String tHtmlString = "";

		tHtmlString += "<tr>";

		String tFitstColClass = "x_bill_print_body_title_td_" + pIndex;
		String tSecondColClass = "x_bill_print_body_value_td_" + pIndex;

		if(pFormField!=null){
			tHtmlString += "<td  class=\"" + tFitstColClass + "\" >" + escapeHtml(pFormField.value) + ":</td>"+CRLF;
			tHtmlString += "<td  class=\"" + tSecondColClass + "\"  colspan=\"3\"  >";
			tHtmlString += "<input type=\"text\" name=\"control_id_" + escapeHtml(pFormField.controlId) + "\"  value=\"" + escapeHtml(pFormField.value) + "\">"+ "</td>";
		}else{
			tHtmlString += "<td  class=\"" + tFitstColClass + "\" >&nbsp;</td>"+CRLF;
			tHtmlString += "<td class=\"" + tSecondColClass + "\" colspan=\"3\" >&nbsp;</td>";
		}
		tHtmlString += "</tr>";

		return tHtmlString;
	}

	/**
	 * String.valueOf turns a null argument into the text "null", so a null controlId or value
	 * renders as "null" rather than throwing. Five characters are replaced: a<b&"c' becomes
	 * a&lt;b&amp;&quot;c&#39;.
	 */
	private static String escapeHtml(String pText) {
		String tText = String.valueOf(pText);
		StringBuilder tBuf = new StringBuilder(tText.length());
		for (int i = 0; i < tText.length(); i++) {
			char c = tText.charAt(i);
			switch (c) {
				case '&': tBuf.append("&amp;"); break;
				case '<': tBuf.append("&lt;"); break;
				case '>': tBuf.append("&gt;"); break;
				case '"': tBuf.append("&quot;"); break;
				case '\'': tBuf.append("&#39;"); break;
				default: tBuf.append(c);
			}
		}
		return tBuf.toString();
	}
}
